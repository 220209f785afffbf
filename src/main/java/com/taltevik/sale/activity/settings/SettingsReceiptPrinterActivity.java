/*
 * Shows and edits the receipt printer settings held in the shared AppGlobal ReceiptPrinterSettings
 * object, and prints a test receipt. refreshUI is the one place that copies those settings into
 * the views; it runs in onCreate, after each change made from a context menu, and after any child
 * screen returns. Font size and connection type come from a context menu whose items depend on
 * selectedMenu, which the pressed button sets first. Paper size, DPI, IP/port and the Bluetooth
 * device are edited in child activities started for a result. A test print goes either to the
 * built-in Sunmi printer or through ReceiptPrintJobSender, whose outcome comes back through
 * mHandler.
 */
package com.taltevik.sale.activity.settings;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.PrintTemplateManager;
import com.taltevik.sale.R;
import com.taltevik.sale.ReceiptPrintJobSender;
import com.taltevik.sale.ReceiptPrinterSettings;
import com.taltevik.sale.SunmiPrintHelper;
import com.taltevik.sale.activity.BasicActivity;

/**
 * 小票打印机设置
 */
public class SettingsReceiptPrinterActivity extends BasicActivity {
    /**
     * Request code for the system prompt that asks to turn Bluetooth on. onActivityResult does not
     * inspect it.
     */
    private static final int REQUEST_ENABLE_BT = 91;

    /**
     * These are values for selectedMenu, not menu item ids; the items themselves all use the
     * pressed view's id.
     */
    private static final int MENU_FONT_SIZE = 562;
    private static final int MENU_CONNECTION = 563;

	/**
	 * Stays 0 until a menu button is pressed. While it is 0, onCreateContextMenu adds no items.
	 */
	private int selectedMenu = 0;

    private LinearLayout deviceSection;
    private LinearLayout connectionSection;
    private LinearLayout btSection;
    private LinearLayout ethernetSection;
    private TextView fontSizeText;
    private TextView paperSizeText;
    private TextView printerDPIText;
    private TextView connectionText;
    private TextView networkAddressText;
    private TextView btDeviceText;
    private Button printTestButton;

    /**
     * Created in onCreate with mHandler and reports each job's result as a message.
     * testButtonPress needs it to exist.
     */
    private ReceiptPrintJobSender printJobSender;

    /**
     * A Handler built with no arguments binds to the looper of the thread that creates the
     * activity, which is the main thread, so handleMessage may touch views.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case ReceiptPrintJobSender.MSG_JOB_SENT: // 打印任务已发送
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_receipt_printer_print_job_sent), Toast.LENGTH_SHORT)
                            .show();
                    break;
                case ReceiptPrintJobSender.MSG_JOB_FAILED: // 打印任务失败
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_receipt_printer_print_job_failed), Toast.LENGTH_SHORT)
                            .show();
                    break;
            }

            // Runs for every message, including unknown codes. It undoes the disabled "printing"
            // state that testButtonPress sets before sending a job.
            printTestButton.setEnabled(true);
            printTestButton.setText(getString(R.string.settings_receipt_printer_print_test_page));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This has to run before any WebView is created, so it comes before super.onCreate and
        // setContentView. It makes a WebView draw its whole document instead of only the visible
        // part.
        WebView.enableSlowWholeDocumentDraw();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_receipt_printer);

        deviceSection = findViewById(R.id.settingsReceiptPrinterDeviceSection);
        connectionSection = findViewById(R.id.settingsReceiptPrinterConnectionSection);
        btSection = findViewById(R.id.settingsReceiptPrinterBTSection);
        ethernetSection = findViewById(R.id.settingsReceiptPrinterEthernetSection);
        fontSizeText = findViewById(R.id.settingsReceiptPrinterFontSizeTextView);
        paperSizeText = findViewById(R.id.settingsReceiptPrinterPaperSizeTextView);
        printerDPIText = findViewById(R.id.settingsReceiptPrinterDPITextView);
        connectionText = findViewById(R.id.settingsReceiptPrinterConnectionTextView);
        networkAddressText = findViewById(R.id.settingsReceiptPrinterIPPortTextView);
        btDeviceText = findViewById(R.id.settingsReceiptPrinterBTDeviceTextView);
        printTestButton = findViewById(R.id.settingsReceiptPrinterTestButton);

        printJobSender = new ReceiptPrintJobSender(mHandler);

        refreshUI();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

		// The button that opened the menu decides its items. For example, fontSizePress sets
		// MENU_FONT_SIZE, which gives small, medium, large and cancel.
		if (selectedMenu == MENU_FONT_SIZE) {
			menu.add(0, v.getId(), 0, getString(R.string.small));
			menu.add(0, v.getId(), 0, getString(R.string.medium));
			menu.add(0, v.getId(), 0, getString(R.string.large));
			menu.add(0, v.getId(), 0, getString(R.string.cancel));
		} else if (selectedMenu == MENU_CONNECTION) {
            menu.add(0, v.getId(), 0, getString(R.string.settings_receipt_printer_connection_ethernet));
            menu.add(0, v.getId(), 0, getString(R.string.settings_receipt_printer_connection_bluetooth));
            menu.add(0, v.getId(), 0, getString(R.string.cancel));
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
		if (item.getTitle().equals(R.string.cancel)) {
			//取消
		} else {
			// Each choice sets one field on the shared settings, saves it to the default
			// SharedPreferences, and redraws. Titles are matched against the same string resources
			// added in onCreateContextMenu.
			if (selectedMenu == MENU_FONT_SIZE) {
				if (item.getTitle().equals(getString(R.string.small))) {
					// "small", "medium" and "large" are the exact values that refreshUI checks.
					AppGlobal.getInstance().getReceiptPrinterSettings().setFontSize("small");
					AppGlobal.getInstance().getReceiptPrinterSettings().persistData(PreferenceManager.getDefaultSharedPreferences(this));
					refreshUI();
				} else if (item.getTitle().equals(getString(R.string.medium))) {
					AppGlobal.getInstance().getReceiptPrinterSettings().setFontSize("medium");
					AppGlobal.getInstance().getReceiptPrinterSettings().persistData(PreferenceManager.getDefaultSharedPreferences(this));
					refreshUI();
				} else if (item.getTitle().equals(getString(R.string.large))) {
					AppGlobal.getInstance().getReceiptPrinterSettings().setFontSize("large");
					AppGlobal.getInstance().getReceiptPrinterSettings().persistData(PreferenceManager.getDefaultSharedPreferences(this));
					refreshUI();
				}
			} else if (selectedMenu == MENU_CONNECTION) {
                if (item.getTitle().equals(getString(R.string.settings_receipt_printer_connection_bluetooth))) {
                    // "bluetooth" and "ethernet" are the exact values that refreshUI and
                    // testButtonPress compare against.
                    AppGlobal.getInstance().getReceiptPrinterSettings().setConnection("bluetooth");
                    AppGlobal.getInstance().getReceiptPrinterSettings().persistData(PreferenceManager.getDefaultSharedPreferences(this));
                    refreshUI();
                } else if (item.getTitle().equals(getString(R.string.settings_receipt_printer_connection_ethernet))) {
                    AppGlobal.getInstance().getReceiptPrinterSettings().setConnection("ethernet");
                    AppGlobal.getInstance().getReceiptPrinterSettings().persistData(PreferenceManager.getDefaultSharedPreferences(this));
                    refreshUI();
                }
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Redraws whatever the request or result code. Child screens save straight into the shared
        // settings, so a cancelled child just redraws unchanged values. Returning from the
        // Bluetooth enable prompt also lands here.
        refreshUI();
    }

    private void refreshUI() {
        ReceiptPrinterSettings settings = AppGlobal.getInstance().getReceiptPrinterSettings();

        // Starts from the small label, so any stored value other than "medium" or "large" is shown
        // as small.
        fontSizeText.setText(getString(R.string.small));
        if (settings.getFontSize().equals("medium")) {
            fontSizeText.setText(getString(R.string.medium));
        } else if (settings.getFontSize().equals("large")) {
            fontSizeText.setText(getString(R.string.large));
        }

        // Paper size and DPI are shown exactly as the strings stored in the settings.
        paperSizeText.setText(settings.getPaperSize());
        printerDPIText.setText(settings.getPrinterDPI());

        // On Sunmi devices only the device section shows, because test prints go to the built-in
        // printer and no connection settings are used.
        if (AppGlobal.isSunmiDevice()) {
            deviceSection.setVisibility(View.VISIBLE);
            connectionSection.setVisibility(View.GONE);
            btSection.setVisibility(View.GONE);
            ethernetSection.setVisibility(View.GONE);
        } else {
            deviceSection.setVisibility(View.GONE);
            connectionSection.setVisibility(View.VISIBLE);

            // Shown as the IP address and port joined by " : ".
            networkAddressText.setText(settings.getIpAddress() + " : " + settings.getPort());
            if (TextUtils.isEmpty(settings.getBtDeviceAddress())) {
                btDeviceText.setText(getString(R.string.settings_receipt_printer_not_selected));
            } else {
                btDeviceText.setText(settings.getBtDeviceAddress());
            }

            // Both sections are hidden first and then only the one matching the connection is
            // shown. An unrecognised connection value leaves both hidden and connectionText as it
            // was.
            btSection.setVisibility(View.GONE);
            ethernetSection.setVisibility(View.GONE);

            if (settings.getConnection().equals("bluetooth")) {
                connectionText.setText(getString(R.string.settings_receipt_printer_connection_bluetooth));
                btSection.setVisibility(View.VISIBLE);
            } else if (settings.getConnection().equals("ethernet")) {
                connectionText.setText(getString(R.string.settings_receipt_printer_connection_ethernet));
                ethernetSection.setVisibility(View.VISIBLE);
            }
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * The view is registered only while the menu opens, so a long press on it does nothing.
     * selectedMenu must be set before openContextMenu, because onCreateContextMenu reads it.
     */
    public void fontSizePress(View v) {
        selectedMenu = MENU_FONT_SIZE;
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void paperSizePress(View v) {
        // All child screens share request code 0, which is fine because onActivityResult only
        // redraws.
        startActivityForResult(new Intent(this, SettingsReceiptPrinterPaperSizeActivity.class), 0);
    }

    public void printerDPIPress(View v) {
        startActivityForResult(new Intent(this, SettingsReceiptPrinterDPIActivity.class), 0);
    }

    public void connectionPress(View v) {
        selectedMenu = MENU_CONNECTION;
        registerForContextMenu(v);
        openContextMenu(v);
        unregisterForContextMenu(v);
    }

    public void ipPortPress(View v) {
        startActivityForResult(new Intent(this, SettingsReceiptPrinterIPPortActivity.class), 0);
    }

    public void btDevicePress(View v) {
        startActivityForResult(new Intent(this, SettingsReceiptPrinterBTDevicesActivity.class), 0);
    }

    public void testButtonPress(View v) {
        // The Sunmi path prints the sample receipt bitmap and feeds paper directly. It does not
        // disable the button and posts no message to mHandler.
        if (AppGlobal.isSunmiDevice()) {
            SunmiPrintHelper.getInstance().printBitmap(
                    PrintTemplateManager.getReceiptBitmap(PrintTemplateManager.getSampleOrderItem())
            );
            SunmiPrintHelper.getInstance().feedPaper();
        } else {
            if (AppGlobal.getInstance().getReceiptPrinterSettings().getConnection().equals("bluetooth")) {
                // With no device address saved, only a toast asking the user to pick a device is
                // shown.
                if (!TextUtils.isEmpty(AppGlobal.getInstance().getReceiptPrinterSettings().getBtDeviceAddress())) {
                    BluetoothAdapter mBtAdapter = BluetoothAdapter.getDefaultAdapter();
                    // A null default adapter means the device has no Bluetooth hardware.
                    if (mBtAdapter == null) {
                        // 设备不支持蓝牙
                        Toast.makeText(getApplicationContext(), getString(R.string.settings_receipt_printer_bt_not_available), Toast.LENGTH_LONG).show();
                    } else {
                        // If Bluetooth is off, the app only asks to enable it and no job is sent.
                        // The user has to press test again after returning.
                        if (!mBtAdapter.isEnabled()) {
                            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                            startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
                        } else {
                            // The button stays disabled with "printing" text until mHandler
                            // receives the sender's result.
                            printTestButton.setEnabled(false);
                            printTestButton.setText(getString(R.string.settings_receipt_printer_printing_test_page));

                            printJobSender.sendBluetoothPrintJob(
                                    AppGlobal.getInstance().getReceiptPrinterSettings().getBtDeviceAddress(),
                                    PrintTemplateManager.getReceiptBitmap(PrintTemplateManager.getSampleOrderItem())
                            );
                        }
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_receipt_printer_please_select_bt_device), Toast.LENGTH_SHORT).show();
                }
            } else if (AppGlobal.getInstance().getReceiptPrinterSettings().getConnection().equals("ethernet")) {
                // Both the IP address and the port must be non-empty before a job is sent. A
                // connection value other than the two handled here does nothing.
                if (TextUtils.isEmpty(AppGlobal.getInstance().getReceiptPrinterSettings().getIpAddress()) || TextUtils.isEmpty(AppGlobal.getInstance().getReceiptPrinterSettings().getPort())) {
                    Toast.makeText(getApplicationContext(), getString(R.string.settings_receipt_printer_please_setup_ethernet_printer), Toast.LENGTH_SHORT).show();
                } else {
                    printTestButton.setEnabled(false);
                    printTestButton.setText(getString(R.string.settings_receipt_printer_printing_test_page));

                    printJobSender.sendEthernetPrintJob(
                            AppGlobal.getInstance().getReceiptPrinterSettings().getIpAddress(),
                            AppGlobal.getInstance().getReceiptPrinterSettings().getPort(),
                            PrintTemplateManager.getReceiptBitmap(PrintTemplateManager.getSampleOrderItem())
                    );
                }
            }
        }
    }
}
