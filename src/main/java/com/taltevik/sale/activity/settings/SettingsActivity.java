/*
 * Shows the main settings screen: it reads the saved language from the "CommonPrefs" preferences
 * and shows its name, and it labels the receipt printer entry differently on Sunmi devices. The
 * language is changed through a context menu. After the user confirms, the new value is committed
 * and the whole app process is ended, so the next launch starts from a fresh process. The screen
 * also sends a sample order to the system print service and opens the receipt printer settings
 * screen.
 */
package com.taltevik.sale.activity.settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.print.PrintManager;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.PrintPdfDocumentAdapter;
import com.taltevik.sale.PrintTemplateManager;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.BasicActivity;

/**
 * 程序设置
 */
public class SettingsActivity extends BasicActivity {
	/**
	 * Registered for the context menu in onCreate, so a long press on it opens the language menu.
	 */
	private LinearLayout changeLanguageLayout;
	private TextView languageText;
	private TextView receiptPrinterText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);

		changeLanguageLayout = findViewById(R.id.settingsChangeLanguageView);
		languageText = findViewById(R.id.settingsLanguageText);
		receiptPrinterText = findViewById(R.id.settingsReceiptPrinterTextView);

		// 显示当前语言
		SharedPreferences settings = getSharedPreferences("CommonPrefs", MODE_PRIVATE);
		// Falls back to "zh_CN" when nothing has been stored yet. Any value other than "en" shows
		// the Simplified Chinese label.
		String language = settings.getString("Language", "zh_CN");
		if (language.equals("en")) {
			languageText.setText("English");
		} else {
			languageText.setText("简体中文");
		}

		if (AppGlobal.isSunmiDevice()) {
			receiptPrinterText.setText(getString(R.string.settings_thermal_printer_settings_sunmi));
		} else {
			receiptPrinterText.setText(getString(R.string.settings_thermal_printer_settings));
		}

		// changeLanguagePress opens the same menu on a normal tap.
		registerForContextMenu(changeLanguageLayout);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		// All three items share the view's id, so onContextItemSelected can tell them apart only
		// by title. These literal titles must stay identical to the strings compared there.
		menu.add(0, v.getId(), 0, "简体中文"); // zh_CN
		menu.add(0, v.getId(), 0, "English"); // en
		menu.add(0, v.getId(), 0, getString(R.string.cancel));
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The Cancel item matches neither title, so the menu just closes. Returning true marks the
		// selection as handled either way.
		if (item.getTitle().equals("简体中文")) {
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.settings_language_app_will_be_restarted_after_language_is_changed))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferences settings = getSharedPreferences("CommonPrefs", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("Language", "zh_CN");
							// commit() writes synchronously, so the new language is stored before
							// System.exit ends the process a few lines below.
							editor.commit();

							// finishAffinity closes this activity and the ones below it in the
							// task, then System.exit ends the process itself.
							finishAffinity();
							System.exit(0);
						}
					}).setNegativeButton(getString(R.string.cancel), null).show();
		} else if (item.getTitle().equals("English")) {
			new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_alert)
					.setMessage(getString(R.string.settings_language_app_will_be_restarted_after_language_is_changed))
					.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							SharedPreferences settings = getSharedPreferences("CommonPrefs", MODE_PRIVATE);
							SharedPreferences.Editor editor = settings.edit();
							editor.putString("Language", "en");
							editor.commit();

							finishAffinity();
							System.exit(0);
						}
					}).setNegativeButton(getString(R.string.cancel), null).show();
		}
		return true;
	}

	public void backButtonPress(View v) {
		finish();
	}

	public void changeLanguagePress(View v) {
		openContextMenu(v);
	}

	public void printerTestPress(View v) {

		// 发送测试打印数据
		PrintManager mgr = (PrintManager) getSystemService(Context.PRINT_SERVICE);
		// The job name is "#" followed by the sample order id, so an id of 1001 gives "#1001".
		// Default print attributes leave paper and printer choices to the system print dialog.
		mgr.print("#" + PrintTemplateManager.getSampleOrderItem().getOrderId(),
				new PrintPdfDocumentAdapter(this, PrintTemplateManager.getSampleOrderItem()),
				new PrintAttributes.Builder().build());
	}

	/**
	 * Receipt printer details are edited on their own screen rather than here.
	 */
	public void receiptSettingsPress(View v) {
		startActivity(new Intent(this, SettingsReceiptPrinterActivity.class));
	}

}
