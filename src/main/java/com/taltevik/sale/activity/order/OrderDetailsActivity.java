/*
 * Shows one order in full and lets the user edit parts of it, change its status, print it and open
 * related screens. onCreate builds a ListView with a header (ID, status, time, print, mark and
 * refund buttons) and a footer (comments, courier, attachments, source). It then fetches the order
 * from the order_details/get_order_details service, and only after that succeeds is the list shown
 * and refreshOrderDetailsTable run. refreshOrderDetailsTable pushes orderItem into the header,
 * footer and a fresh OrderDetailItemListAdapter, and edit results, status changes and refunds call
 * it afterwards. The print and mark buttons share one context menu chosen through selectedMenu,
 * print jobs report back through mHandler, and leaving the screen hands the current orderItem back
 * to the caller as the result.
 */
package com.taltevik.sale.activity.order;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.text.TextUtils;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.ImageManager;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.PrintPdfDocumentAdapter;
import com.taltevik.sale.PrintTemplateManager;
import com.taltevik.sale.R;
import com.taltevik.sale.ReceiptPrintJobSender;
import com.taltevik.sale.ReceiptPrinterSettings;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.SunmiPrintHelper;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.data.OrderCustomFieldItem;
import com.taltevik.sale.data.OrderDetailItem;
import com.taltevik.sale.data.OrderItem;
import com.taltevik.sale.data.OrderSpecialItem;
import com.taltevik.sale.data.OrderTaxItem;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * State lives in orderItem and orderTaxItems; the list adapter reads orderTaxItems from the
 * activity rather than from its own order, so both fields must be updated together before
 * refreshOrderDetailsTable runs.
 */
public class OrderDetailsActivity extends BasicActivity {

    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Starts as the copy passed in the intent extra, which supplies the order ID for the fetch; it
     * is replaced by the server copy on success and by whole returned copies from the fee editors,
     * while other editors only patch single fields on it.
     */
    private OrderItem orderItem;
    private ListView orderDetailsListView;
    /**
     * Starts empty so the row arithmetic in getCount and in the click listener works before the
     * fetch completes; it is reassigned from orderItem.getTaxes() whenever orderItem is replaced
     * as a whole, not when a single field is edited.
     */
    private ArrayList<OrderTaxItem> orderTaxItems = new ArrayList<>();
    private TextView idText;
    private TextView statusText;
    private TextView orderTimeText;
    private TextView customerCommentText;
    private TextView sellerCommentText;
    private TextView courierNameText;
    private TextView courierWebsiteText;
    private TextView trackingIdText;
    private TextView attachmentText;
    private TextView sourceText;
    private Button printButton;
    private Button markButton;
    private Button refundButton;
    /**
     * Built in onCreate around mHandler, which receives the job sent or job failed messages and
     * restores printButton.
     */
    private ReceiptPrintJobSender printJobSender;
    /**
     * Decides which entries the next context menu gets: MENU_PRINT or MENU_ORDER_STATUS, set by
     * the button press handler just before openContextMenu; the initial 0 builds an empty menu.
     */
    private int selectedMenu = 0;
    /**
     * Status picked in the mark menu; it is sent with the update request and read again in the
     * reply callback, where it is applied to orderItem, so the value applied locally is whatever
     * it holds when the reply arrives.
     */
    private String markStatus = "";
    /**
     * Footer section made visible only when the order status is REFUNDED.
     */
    private LinearLayout refundSection;

    /**
     * Values stored in selectedMenu; they only need to differ from each other and from the initial
     * 0.
     */
    private static final int MENU_ORDER_STATUS = 562;
    private static final int MENU_PRINT = 563;

    /**
     * Request codes for startActivityForResult, each routed through the single switch in
     * onActivityResult, so they must stay distinct from one another.
     */
    private static final int ACTIVITY_EDIT_ADDITIONAL_CHARGE = 99;
    private static final int ACTIVITY_EDIT_ADDRESS = 90;
    private static final int ACTIVITY_EDIT_COURIER = 93;
    private static final int ACTIVITY_EDIT_CUSTOMER_COMMENT = 91;
    private static final int ACTIVITY_EDIT_CUSTOMER_NAME = 100;
    private static final int ACTIVITY_EDIT_CUSTOM_FIELD = 102;
    private static final int ACTIVITY_EDIT_DISCOUNT = 97;
    private static final int ACTIVITY_EDIT_PHONE = 101;
    private static final int ACTIVITY_EDIT_POSTAGE = 98;
    private static final int ACTIVITY_EDIT_SELLER_COMMENT = 92;
    private static final int ACTIVITY_ENTER_COURIER = 95;
    private static final int ACTIVITY_ORDER_REFUND = 103;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Android needs this static call before any WebView is created in the process, so it comes
        // before super.onCreate and setContentView inflate anything; it makes WebViews draw the
        // whole document instead of only the visible part, which matters when content is captured
        // off screen.
        WebView.enableSlowWholeDocumentDraw();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_details);

        // getExtras() is dereferenced directly, so the launching screen must always supply an
        // orderItem extra; until the fetch below replaces it, this copy provides the order ID for
        // the request.
        this.orderItem = (OrderItem)this.getIntent().getExtras().getSerializable("orderItem");

        this.orderDetailsListView = findViewById(R.id.orderDetailsListView);
        this.loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.orderDetailsContentContainer), this.getLayoutInflater());

        // setup header
        View headerView = this.getLayoutInflater().inflate(R.layout.listview_order_details_header, null);
        // The header and footer are attached here, before refreshOrderDetailsTable ever calls
        // setAdapter.
        this.orderDetailsListView.addHeaderView(headerView);
        this.printButton = headerView.findViewById(R.id.orderDetailsPrintButton);
        this.markButton = headerView.findViewById(R.id.orderDetailsMarkOrderButton);
        this.refundButton = headerView.findViewById(R.id.orderDetailsRefundOrderButton);
        // Both buttons are registered so openContextMenu can show a menu for them; the entries
        // themselves are picked from selectedMenu in onCreateContextMenu.
        this.registerForContextMenu(printButton);
        this.registerForContextMenu(markButton);
        this.idText = headerView.findViewById(R.id.orderDetailsOrderIDText);
        this.statusText = headerView.findViewById(R.id.orderDetailsOrderStatusText);
        this.orderTimeText = headerView.findViewById(R.id.orderDetailsOrderTimeText);

        // setup footer
        View footerView = this.getLayoutInflater().inflate(R.layout.listview_order_details_footer, null);
        this.refundSection = footerView.findViewById(R.id.orderDetailsRefundSection);
        this.orderDetailsListView.addFooterView(footerView);
        this.customerCommentText = footerView.findViewById(R.id.orderDetailsCustomerCommentText);
        this.sellerCommentText = footerView.findViewById(R.id.orderDetailsSellerCommentText);
        this.courierNameText = footerView.findViewById(R.id.orderDetailsCourierNameText);
        this.courierWebsiteText = footerView.findViewById(R.id.orderDetailsCourierWebsiteText);
        this.trackingIdText = footerView.findViewById(R.id.orderDetailsTrackingIdText);
        this.attachmentText = footerView.findViewById(R.id.orderDetailsAttachmentText);
        this.sourceText = footerView.findViewById(R.id.orderDetailsSourceText);

        // Kept hidden until the fetch succeeds, so no row can be tapped while orderItem is still
        // the intent copy and no adapter has been set.
        this.orderDetailsListView.setVisibility(View.GONE);
        this.orderDetailsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // list positions are shifted by one because of the header view
                if (position > 0 && position < orderItem.getOrderDetails().size() + 1) {
                    // With n order details, list positions 1 to n map to detail indexes 0 to n -
                    // 1; for example with n = 3, a tap at position 2 opens detail index 1.
                    OrderDetailItem orderDetailItem = orderItem.getOrderDetails().get(position - 1);

                    Intent intent = new Intent(OrderDetailsActivity.this, OrderDetailsItemActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("orderItem", orderItem);
                    bundle.putSerializable("orderDetailItem", orderDetailItem);
                    intent.putExtras(bundle);
                    OrderDetailsActivity.this.startActivity(intent);
                } else if (position >= (orderItem.getOrderDetails().size() + orderTaxItems.size() + 5) && position < (orderItem.getOrderDetails().size() + orderItem.getCustomFields().size() + orderTaxItems.size() + 5)) {
                    // Custom field rows start at adapter position n + t + 4 (n details, t taxes),
                    // plus one for the header, hence the 5. Example: 2 details, 1 tax and 2 fields
                    // put the fields at list positions 8 and 9, and position 8 gives index 8 - 2 -
                    // 1 - 5 = 0. Taps on any other row do nothing in this listener.
                    int customFieldPosition = position - orderItem.getOrderDetails().size() - orderTaxItems.size() - 5;
                    OrderCustomFieldItem orderCustomFieldItem = orderItem.getCustomFields().get(customFieldPosition);
                    Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsCustomFieldActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("orderCustomFieldItem", orderCustomFieldItem);
                    intent.putExtras(bundle);
                    // The edited field comes back under ACTIVITY_EDIT_CUSTOM_FIELD and is matched
                    // to the held order by field ID in onActivityResult.
                    OrderDetailsActivity.this.startActivityForResult(intent, ACTIVITY_EDIT_CUSTOM_FIELD);
                }
            }
        });

        // mHandler is a field initialised when the activity object is constructed, so it already
        // exists by the time onCreate runs.
        this.printJobSender = new ReceiptPrintJobSender(mHandler);

        this.loadingIndicatorHelper.showLoadingIndicator();

        ServiceAdapter fetchOrderDetails = new ServiceAdapter("order_details/get_order_details", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(final String result, final JSONObject data) {
                // Any result other than SUCCESS, or any exception while reading return_data, swaps
                // the spinner for a failure message and leaves the list hidden, so the screen
                // stays empty.
                if (result.equals("SUCCESS")) {
                    try {
                        JSONObject orderDetail = data.getJSONObject("return_data");
                        orderItem = new OrderItem(orderDetail);
                        // Reassigned together with orderItem because the adapter counts and
                        // indexes tax rows through this field, not through the order.
                        orderTaxItems = orderItem.getTaxes();
                        orderDetailsListView.setVisibility(View.VISIBLE);
                        // Runs only after both fields hold the fetched order, so the first adapter
                        // is built from server data.
                        refreshOrderDetailsTable();
                        loadingIndicatorHelper.hideLoadingIndicator();
                    } catch (Exception e) {
                        loadingIndicatorHelper.showLoadingIndicator(getString(R.string.failed_to_load), false);
                    }
                } else {
                    loadingIndicatorHelper.showLoadingIndicator(getString(R.string.failed_to_load), false);
                }
            }
        });
        // Parameters are the shop ID of the app-wide shop and the order ID taken from the intent
        // copy of the order.
        fetchOrderDetails.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("order_id", this.orderItem.getOrderId()));
    }

    @Override
    public void onCreateContextMenu(final ContextMenu menu, final View v, final ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Every entry uses the button's view ID as its item ID, so onContextItemSelected tells
        // entries apart by their title text alone.
        switch (this.selectedMenu) {
            case MENU_PRINT:
                menu.setHeaderTitle(getString(R.string.order_print_order));
                menu.add(0, v.getId(), 0, getString(R.string.order_print_system_printer));
                // On devices AppGlobal reports as Sunmi, the local printer entry takes the place
                // of the receipt printer entry, so only one of the two ever appears.
                if (AppGlobal.isSunmiDevice()) {
                    menu.add(0, v.getId(), 0, getString(R.string.order_print_local_printer));
                } else {
                    menu.add(0, v.getId(), 0, getString(R.string.order_print_receipt_printer));
                }
                menu.add(0, v.getId(), 0, getString(R.string.order_print_remote_print));
                // Cancel matches no branch in onContextItemSelected, so choosing it just closes
                // the menu and returns true.
                menu.add(0, v.getId(), 0, getString(R.string.cancel));
                break;
            case MENU_ORDER_STATUS:
                menu.add(0, v.getId(), 0, getString(R.string.order_order_mark_as_unpaid));
                menu.add(0, v.getId(), 0, getString(R.string.order_order_mark_as_paid));
                menu.add(0, v.getId(), 0, getString(R.string.order_order_mark_as_completed));
                menu.add(0, v.getId(), 0, getString(R.string.order_order_mark_as_canceled));
                // Back matches no status title, so onContextItemSelected returns false for it and
                // sends nothing.
                menu.add(0, v.getId(), 0, getString(R.string.back));
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // Reads the same selectedMenu that built the menu, which is why titles are compared
        // against the same string resources used in onCreateContextMenu.
        switch (this.selectedMenu) {
            case MENU_PRINT:
                if (item.getTitle().equals(getString(R.string.order_print_system_printer))) {
                    // Hands the order to the Android print framework with default attributes; the
                    // job is named with a hash before the order ID, e.g. #A17 for order ID A17,
                    // and PrintPdfDocumentAdapter supplies the pages.
                    PrintManager printManager = (PrintManager)this.getSystemService(Context.PRINT_SERVICE);
                    String jobName = "#" + this.orderItem.getOrderId();
                    PrintDocumentAdapter printAdapter = new PrintPdfDocumentAdapter(this, this.orderItem);
                    PrintAttributes printAttributes = new PrintAttributes.Builder().build();
                    printManager.print(jobName, printAdapter, printAttributes);
                } else if (item.getTitle().equals(getString(R.string.order_print_receipt_printer))) {
                    ReceiptPrinterSettings settings = AppGlobal.getInstance().getReceiptPrinterSettings();
                    // The connection value bluetooth picks the Bluetooth path; any other value is
                    // treated as a network printer that needs both an IP address and a port.
                    if (settings.getConnection().equals("bluetooth")) {
                        // An unset device address shows a setup prompt and sends no job.
                        if (TextUtils.isEmpty(settings.getBtDeviceAddress())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailsActivity.this);
                            builder.setMessage(getString(R.string.order_print_setup_receipt_printer)).setNegativeButton(getString(R.string.ok), null).show();
                        } else {
                            this.printJobSender.sendBluetoothPrintJob(settings.getBtDeviceAddress(), PrintTemplateManager.getReceiptBitmap(orderItem));
                            // The button is relabelled and disabled until mHandler gets a message
                            // from printJobSender, which restores both.
                            printButton.setText(getText(R.string.order_printing));
                            printButton.setEnabled(false);
                        }
                    } else {
                        // Both fields must be non-empty; if either is missing the user gets the
                        // same setup prompt and nothing is sent.
                        if (TextUtils.isEmpty(settings.getIpAddress()) || TextUtils.isEmpty(settings.getPort())) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(OrderDetailsActivity.this);
                            builder.setMessage(getString(R.string.order_print_setup_receipt_printer)).setNegativeButton(getString(R.string.ok), null).show();
                        } else {
                            this.printJobSender.sendEthernetPrintJob(AppGlobal.getInstance().getReceiptPrinterSettings().getIpAddress(),
                                                                     AppGlobal.getInstance().getReceiptPrinterSettings().getPort(),
                                                                     PrintTemplateManager.getReceiptBitmap(orderItem));
                            printButton.setText(getText(R.string.order_printing));
                            printButton.setEnabled(false);
                        }
                    }
                } else if (item.getTitle().equals(getString(R.string.order_print_local_printer))) {
                    // Prints the same receipt bitmap on the built-in printer and feeds paper;
                    // printButton is left alone because no message comes back through mHandler on
                    // this path.
                    SunmiPrintHelper.getInstance().printBitmap(PrintTemplateManager.getReceiptBitmap(orderItem));
                    SunmiPrintHelper.getInstance().feedPaper();
                } else if (item.getTitle().equals(getString(R.string.order_print_remote_print))) {
                    // Disabled while the request is in flight; the callback below restores text
                    // and state whatever the outcome.
                    printButton.setText(getText(R.string.order_sending));
                    printButton.setEnabled(false);

                    ServiceAdapter remotePrint = new ServiceAdapter("order_details/remote_print", true, new ServiceAdapter.Listener() {
                        @Override
                        public void onComplete(final String result, final JSONObject data) {
                            // Success needs two levels: a service result of SUCCESS and a
                            // return_data string that is itself SUCCESS; anything else, including
                            // a missing return_data, shows the failure toast.
                            if (result.equals("SUCCESS")) {
                                try {
                                    String success = data.getString("return_data");
                                    if (success.equals("SUCCESS")) {
                                        Toast.makeText(getApplicationContext(), getString(R.string.order_sent_successfully), Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_send), Toast.LENGTH_LONG).show();
                                    }
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_send), Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.failed_to_send), Toast.LENGTH_LONG).show();
                            }
                            printButton.setText(getText(R.string.order_print));
                            printButton.setEnabled(true);
                        }
                    });
                    // Asks the service to print the order elsewhere, identified by shop ID and
                    // order ID; nothing is printed locally.
                    remotePrint.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("order_id", this.orderItem.getOrderId()));
                }
                break;
            case MENU_ORDER_STATUS:
                // Cleared first so a status from an earlier choice cannot survive an unmatched
                // title; an unmatched title returns false before any request is made.
                this.markStatus = "";
                if (item.getTitle().equals(getString(R.string.order_order_mark_as_unpaid))) {
                    this.markStatus = "UNPAID";
                } else if (item.getTitle().equals(getString(R.string.order_order_mark_as_paid))) {
                    this.markStatus = "PAID";
                } else if (item.getTitle().equals(getString(R.string.order_order_mark_as_completed))) {
                    this.markStatus = "COMPLETED";
                } else if (item.getTitle().equals(getString(R.string.order_order_mark_as_canceled))) {
                    this.markStatus = "CANCELED";
                } else {
                    return false;
                }

                // COMPLETED and CANCELED first ask for confirmation with a warning that the change
                // cannot be reversed; choosing cancel leaves the button and the order untouched.
                // UNPAID and PAID are sent at once.
                if (this.markStatus.equals("COMPLETED") || this.markStatus.equals("CANCELED")) {
                    String title = getString(R.string.order_complete_order_is_not_reversible);
                    if (this.markStatus.equals("CANCELED")) {
                        title = getString(R.string.order_cancel_order_is_not_reversible);
                    }
                    new androidx.appcompat.app.AlertDialog.Builder(this).setTitle(getString(R.string.confirm)).
                        setMessage(title).
                        setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int whichButton) {
                                // The button stays disabled until the reply callback in
                                // updateOrderStatus enables it again.
                                markButton.setEnabled(false);
                                markButton.setText(getString(R.string.processing));
                                updateOrderStatus();
                            }
                        }).
                        setNegativeButton(getString(R.string.cancel), null).show();
                } else {
                    this.markButton.setEnabled(false);
                    this.markButton.setText(getString(R.string.processing));
                    this.updateOrderStatus();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onBackPressed() {
        // Returns RESULT_OK with the current orderItem even on a plain back press, so the caller
        // receives any edits or status change made on this screen.
        Bundle data = new Bundle();
        data.putSerializable("orderItem", this.orderItem);
        Intent intent = new Intent();
        intent.putExtras(data);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every case acts only on RESULT_OK; editors that return any other code leave orderItem
        // unchanged.
        switch (requestCode) {
            case ACTIVITY_EDIT_ADDRESS:
                if (resultCode == RESULT_OK) {
                    // Only the address is copied from the returned order into the held one, so
                    // other fields already changed on orderItem are kept.
                    OrderItem newOrderItem = (OrderItem)data.getExtras().getSerializable("orderItem");
                    this.orderItem.setAddress(newOrderItem.getAddress());
                    this.refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_EDIT_CUSTOMER_COMMENT:
                if (resultCode == RESULT_OK) {
                    OrderItem newOrderItem = (OrderItem)data.getExtras().getSerializable("orderItem");
                    this.orderItem.setOrderComment(newOrderItem.getOrderComment());
                    this.refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_EDIT_SELLER_COMMENT:
                if (resultCode == RESULT_OK) {
                    OrderItem newOrderItem = (OrderItem)data.getExtras().getSerializable("orderItem");
                    this.orderItem.setSellerComment(newOrderItem.getSellerComment());
                    this.refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_EDIT_POSTAGE:
            // Unlike the other edits, the whole returned order replaces the held one here, so its
            // amount and fee values are shown too; orderTaxItems is reread because the adapter
            // takes tax rows from that field.
            case ACTIVITY_EDIT_DISCOUNT:
            case ACTIVITY_EDIT_ADDITIONAL_CHARGE:
                if (resultCode == RESULT_OK) {
                    this.orderItem = (OrderItem)data.getExtras().getSerializable("orderItem");
                    this.orderTaxItems = this.orderItem.getTaxes();
                    this.refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_EDIT_COURIER:
                if (resultCode == RESULT_OK) {
                    // Courier name, website and tracking ID are copied together; the footer shows
                    // all three after the refresh.
                    OrderItem newOrderItem = (OrderItem)data.getExtras().getSerializable("orderItem");
                    this.orderItem.setCourierName(newOrderItem.getCourierName());
                    this.orderItem.setCourierWebsite(newOrderItem.getCourierWebsite());
                    this.orderItem.setTrackingId(newOrderItem.getTrackingId());
                    this.refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_ENTER_COURIER:
                if (resultCode == RESULT_OK) {
                    // Both known actions close this screen and pass action MARK to the caller:
                    // NOT_NOW returns the held order, UPDATE returns the order sent back by the
                    // courier screen. Any other action does nothing.
                    Bundle bundle = data.getExtras();
                    String action = bundle.getString("action");
                    OrderItem newOrderItem = (OrderItem)bundle.getSerializable("orderItem");
                    if (action.equals("NOT_NOW")) {
                        Bundle orderBundle = new Bundle();
                        orderBundle.putString("action", "MARK");
                        orderBundle.putSerializable("orderItem", this.orderItem);
                        Intent intent = new Intent();
                        intent.putExtras(orderBundle);
                        this.setResult(RESULT_OK, intent);
                        this.finish();
                    } else if (action.equals("UPDATE")) {
                        Bundle orderBundle = new Bundle();
                        orderBundle.putString("action", "MARK");
                        orderBundle.putSerializable("orderItem", newOrderItem);
                        Intent intent = new Intent();
                        intent.putExtras(orderBundle);
                        this.setResult(RESULT_OK, intent);
                        this.finish();
                    }
                }
                break;
            case ACTIVITY_EDIT_CUSTOMER_NAME:
                if (resultCode == RESULT_OK) {
                    OrderItem newOrderItem = (OrderItem)data.getExtras().getSerializable("orderItem");
                    this.orderItem.setCustomerName(newOrderItem.getCustomerName());
                    this.refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_EDIT_PHONE:
                if (resultCode == RESULT_OK) {
                    OrderItem newOrderItem = (OrderItem)data.getExtras().getSerializable("orderItem");
                    this.orderItem.setPhone(newOrderItem.getPhone());
                    this.refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_EDIT_CUSTOM_FIELD:
                if (resultCode == RESULT_OK) {
                    // Matched by fieldId and only the value is copied, to the first match because
                    // of the break; if no ID matches nothing changes, but the table is still
                    // redrawn.
                    OrderCustomFieldItem customField = (OrderCustomFieldItem)data.getSerializableExtra("orderCustomFieldItem");
                    for (OrderCustomFieldItem oldCustomField : this.orderItem.getCustomFields()) {
                        if (customField.getFieldId().equals(oldCustomField.getFieldId())) {
                            oldCustomField.setValue(customField.getValue());
                            break;
                        }
                    }
                    this.refreshOrderDetailsTable();
                }
                break;
            case ACTIVITY_ORDER_REFUND:
                if (resultCode == RESULT_OK) {
                    // A missing extra counts as false. The status is set to REFUNDED locally
                    // without a new fetch; the refresh then hides both header buttons and shows
                    // the refund section.
                    boolean hasRefund = data.getBooleanExtra("hasRefund", false);
                    if (hasRefund) {
                        this.orderItem.setStatus("REFUNDED");
                        this.refreshOrderDetailsTable();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sends markStatus for this order to order_details/update_status. The local status changes
     * only when both the service result and return_data are SUCCESS; any other reply or an
     * exception shows a failure toast and keeps the old status. The mark button is enabled and
     * relabelled in every outcome, undoing the disable done before the call.
     */
    private void updateOrderStatus() {
        ServiceAdapter updateOrderStatus = new ServiceAdapter("order_details/update_status", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(final String result, final JSONObject data) {
                if (result.equals("SUCCESS")) {
                    try {
                        String success = data.getString("return_data");
                        if (success.equals("SUCCESS")) {
                            orderItem.setStatus(markStatus);
                            refreshOrderDetailsTable();
                        } else {
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_update), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_update), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_update), Toast.LENGTH_LONG).show();
                }
                markButton.setEnabled(true);
                markButton.setText(getString(R.string.order_update_status));
            }
        });
        updateOrderStatus.execute(new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()), new Pair<>("order_id", this.orderItem.getOrderId()), new Pair<>("status", this.markStatus));
    }

    /**
     * Copies every shown part of orderItem into the header, footer and list, and has to be called
     * after orderItem or orderTaxItems change because these views are only set here. Button
     * visibility follows status: COMPLETED shows only refund, REFUNDED or CANCELED show neither,
     * and any other status shows only mark.
     */
    private void refreshOrderDetailsTable() {
        if (this.orderItem.getStatus().equals("COMPLETED")) {
            this.markButton.setVisibility(View.GONE);
            this.refundButton.setVisibility(View.VISIBLE);
        } else if (this.orderItem.getStatus().equals("REFUNDED") || this.orderItem.getStatus().equals("CANCELED")) {
            this.markButton.setVisibility(View.GONE);
            this.refundButton.setVisibility(View.GONE);
        } else {
            this.markButton.setVisibility(View.VISIBLE);
            this.refundButton.setVisibility(View.GONE);
        }

        this.idText.setText(this.orderItem.getOrderId());

        // Set to unknown first so a status outside the six known values still replaces text left
        // from an earlier refresh.
        this.statusText.setText(getString(R.string.unknown));
        if (this.orderItem.getStatus().equals("UNPAID")) {
            this.statusText.setText(getString(R.string.order_status_value_unpaid));
        } else if (this.orderItem.getStatus().equals("PAID")) {
            this.statusText.setText(getString(R.string.order_status_value_paid));
        } else if (this.orderItem.getStatus().equals("COMPLETED")) {
            this.statusText.setText(getString(R.string.order_status_value_completed));
        } else if (this.orderItem.getStatus().equals("CANCELED")) {
            this.statusText.setText(getString(R.string.order_status_value_cancel));
        } else if (this.orderItem.getStatus().equals("REFUNDED")) {
            this.statusText.setText(getString(R.string.order_status_value_refunded));
        } else if (this.orderItem.getStatus().equals("PLACED")) {
            this.statusText.setText(getString(R.string.order_status_value_placed));
        }

        this.orderTimeText.setText(this.orderItem.getOrderTime());

        this.customerCommentText.setText(this.orderItem.getOrderComment());
        this.sellerCommentText.setText(this.orderItem.getSellerComment());
        this.courierNameText.setText(this.orderItem.getCourierName());
        this.courierWebsiteText.setText(this.orderItem.getCourierWebsite());
        this.trackingIdText.setText(this.orderItem.getTrackingId());
        // Shows how many attachments there are, e.g. 2, not their names.
        this.attachmentText.setText(String.valueOf(this.orderItem.getAttachments().size()));

        // Same unknown default as the status; only SALES_APP and WEBSITE get their own labels.
        this.sourceText.setText(getString(R.string.unknown));
        if (this.orderItem.getSource().equals("SALES_APP")) {
            this.sourceText.setText(getString(R.string.order_from_sales_app));
        } else if (this.orderItem.getSource().equals("WEBSITE")) {
            this.sourceText.setText(getString(R.string.order_from_web));
        }

        // A new adapter is built on each call, so it holds the current orderItem and its row count
        // reflects the current detail, tax and field lists.
        this.orderDetailsListView.setAdapter(new OrderDetailItemListAdapter(this.orderItem));
        if (this.orderItem.getStatus().equals("REFUNDED")) {
            this.refundSection.setVisibility(View.VISIBLE);
        } else {
            this.refundSection.setVisibility(View.GONE);
        }
    }

    /**
     * Lays out rows by position range. With n details, t taxes and f custom fields: details 0 to n
     * - 1, fees at n, taxes n + 1 to n + t, amount n + t + 1, shipping method n + t + 2, customer
     * name and phone n + t + 3, custom fields n + t + 4 to n + t + 3 + f, and the address last at
     * n + t + f + 4. Details and fields come from the order given to the constructor, taxes from
     * the activity's orderTaxItems.
     */
    public class OrderDetailItemListAdapter extends BaseAdapter {
        private OrderItem oItem;
        private ArrayList<OrderDetailItem> itemList;
        private ArrayList<OrderCustomFieldItem> fieldList;

        public OrderDetailItemListAdapter(final OrderItem orderItem) {
            this.oItem = orderItem;
            this.itemList = orderItem.getOrderDetails();
            this.fieldList = orderItem.getCustomFields();
        }

        public int getCount() {
            // Example: 3 details, 2 taxes and 1 field give 3 + 1 + 2 + 5 = 11 rows, with the
            // address at index 10.
            return (this.itemList.size() + this.fieldList.size() + orderTaxItems.size() + 5); // 1: Order details fees cell, 1: order amount cell, 1: customer name/phone cell, 1: address cell, 1: shipping cell
        }

        public Object getItem(final int position) {
            // Row data is looked up by position in getView and in the click listener, so no item
            // object is returned here.
            return null;
        }

        public long getItemId(final int position) {
            return position;
        }

        public View getView(final int position, final View convertView, final ViewGroup parent) {
            View view;

            LayoutInflater inflater = getLayoutInflater();
            // Each call inflates a new row, picking the layout from the position range in the
            // order the class comment lists.
            if (position < this.itemList.size()) {
                view = inflater.inflate(R.layout.listview_order_detail_item_cell, parent, false);
                TextView name = view.findViewById(R.id.orderDetailItemCellNameText);
                TextView priceQuantity = view.findViewById(R.id.orderDetailItemCellPriceQtyText);
                TextView variation = view.findViewById(R.id.orderDetailItemCellVariationText);
                ImageView thumbnail = view.findViewById(R.id.orderDetailItemCellThumbnailImageView);

                OrderDetailItem item = this.itemList.get(position);
                name.setText(item.getItemName());
                priceQuantity.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(this.oItem.getOrderCurrency(), item.getPrice()) + " x " + AppGlobal.getLocalizedStringFromDouble(item.getQuantity(), 3));

                variation.setText(item.getItemVariation());

                // A null or empty thumbnail name leaves whatever image the row layout itself
                // provides.
                if (item.getItemThumbnail() != null && !item.getItemThumbnail().equals("")) {
                    Bitmap bitmap = ImageManager.getInstance().localItemImageBitmap(item.getItemThumbnail(), ImageManager.ImageSize.ImageSizeSmall);
                    // When no bitmap is available locally a download starts and this row is drawn
                    // without an image; on SUCCESS notifyDataSetChanged makes the list call
                    // getView again, which asks localItemImageBitmap once more. A failed download
                    // is not retried here.
                    if (bitmap == null) {
                        ImageManager.getInstance().downloadItemImage(item.getItemThumbnail(), ImageManager.ImageSize.ImageSizeSmall, new ImageManager.ImageDownloadListener() {
                            @Override
                            public void onComplete(final String result) {
                                if (result.equals("SUCCESS")) {
                                    notifyDataSetChanged();
                                }
                            }
                        });
                    } else {
                        thumbnail.setImageBitmap(bitmap);
                    }
                }
            } else if (position == this.itemList.size()) {
                view = inflater.inflate(R.layout.listview_order_detail_fees_cell, parent, false);
                TextView specialText = view.findViewById(R.id.orderDetailsSpecialText);
                TextView discountLabel = view.findViewById(R.id.orderDetailsDiscountLabel);
                TextView discountText = view.findViewById(R.id.orderDetailsDiscountText);
                TextView postageLabel = view.findViewById(R.id.orderDetailsPostageLabel);
                TextView postageText = view.findViewById(R.id.orderDetailsPostageText);
                TextView additionalChargeLabel = view.findViewById(R.id.orderDetailsAdditionalChargeLabel);
                TextView additionalChargeText = view.findViewById(R.id.orderDetailsAdditionalChargeText);

                // Completed, canceled and refunded orders grey out discount, postage and
                // additional charge, the same three statuses in which the press handlers refuse to
                // open those editors.
                if (orderItem.getStatus().equals("COMPLETED") || orderItem.getStatus().equals("CANCELED") || orderItem.getStatus().equals("REFUNDED")) {
                    discountLabel.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDisabledText));
                    discountText.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDisabledText));
                    postageLabel.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDisabledText));
                    postageText.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDisabledText));
                    additionalChargeLabel.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDisabledText));
                    additionalChargeText.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDisabledText));
                } else {
                    discountLabel.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDarkText));
                    discountText.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppLightText));
                    postageLabel.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDarkText));
                    postageText.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppLightText));
                    additionalChargeLabel.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppDarkText));
                    additionalChargeText.setTextColor(ContextCompat.getColor(OrderDetailsActivity.this, R.color.colorAppLightText));
                }

                // Specials show the sum of each special's discount, e.g. discounts 2.00 and 3.50
                // show as 5.50 in the order currency; with no specials the text is the none
                // string.
                if (this.oItem.getOrderSpecials().size() == 0) {
                    specialText.setText(getString(R.string.none));
                } else {
                    double sum = 0;
                    for (OrderSpecialItem item : this.oItem.getOrderSpecials()) {
                        sum += item.getDiscount();
                    }
                    specialText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(this.oItem.getOrderCurrency(), sum));
                }
                discountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(this.oItem.getOrderCurrency(), this.oItem.getDiscount()));

                postageText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(this.oItem.getOrderCurrency(), this.oItem.getPostage()));

                additionalChargeText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(this.oItem.getOrderCurrency(), this.oItem.getAdditionalCharge()));
            } else if (position > this.itemList.size() && position < this.itemList.size() + orderTaxItems.size() + 1) {
                view = inflater.inflate(R.layout.listview_order_detail_tax_cell, parent, false);
                TextView labelText = view.findViewById(R.id.orderDetailsTaxLabelText);
                TextView amountText = view.findViewById(R.id.orderDetailsTaxValueText);
                // Rule DISABLED shows the generic tax label and a dash instead of each tax's
                // amount.
                if (oItem.getTaxRule().equals("DISABLED")) {
                    labelText.setText(getString(R.string.order_tax));
                    amountText.setText("-");
                } else {
                    // Example: with 3 details, position 4 is tax index 0 and position 5 is tax
                    // index 1.
                    OrderTaxItem taxItem = orderTaxItems.get(position - this.itemList.size() - 1);
                    double taxAmount = taxItem.getTax();
                    // A tax with an empty name falls back to the generic tax label.
                    labelText.setText(TextUtils.isEmpty(taxItem.getTaxName()) ? getString(R.string.order_tax) : taxItem.getTaxName());
                    amountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(this.oItem.getOrderCurrency(), taxAmount));
                }
            } else if (position == this.itemList.size() + orderTaxItems.size() + 1) {
                view = inflater.inflate(R.layout.listview_order_detail_amount_cell, parent, false);
                TextView amount = view.findViewById(R.id.orderDetailsAmountText);
                amount.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(this.oItem.getOrderCurrency(), this.oItem.getAmount()));
            } else if (position == this.itemList.size() + orderTaxItems.size() + 2) {
                view = inflater.inflate(R.layout.listview_order_detail_shipping_method_cell, parent, false);

                LinearLayout orderDetailShippingMethodTopMarginSection = view.findViewById(R.id.orderDetailShippingMethodTopMarginSection);
                LinearLayout orderDetailPickupSection = view.findViewById(R.id.orderDetailPickupSection);
                View orderDetailShippingMethodSeparator = view.findViewById(R.id.orderDetailShippingMethodSeparator);
                LinearLayout orderDetailDeliveryRegionNameSection = view.findViewById(R.id.orderDetailDeliveryRegionNameSection);
                LinearLayout orderDetailPickupLocationNameSection = view.findViewById(R.id.orderDetailPickupLocationNameSection);

                TextView orderDetailPickupText = view.findViewById(R.id.orderDetailPickupText);
                TextView orderDetailDeliveryRegionNameText = view.findViewById(R.id.orderDetailDeliveryRegionNameText);
                TextView orderDetailPickupLocationNameText = view.findViewById(R.id.orderDetailPickupLocationNameText);

                // Every optional section starts hidden and is shown below only when needed; the
                // top margin appears as soon as any section is visible.
                orderDetailShippingMethodTopMarginSection.setVisibility(View.GONE);
                orderDetailPickupSection.setVisibility(View.GONE);
                orderDetailShippingMethodSeparator.setVisibility(View.GONE);
                orderDetailDeliveryRegionNameSection.setVisibility(View.GONE);
                orderDetailPickupLocationNameSection.setVisibility(View.GONE);

                boolean separator = false;

                // The pickup or delivery line appears if this order is flagged for pickup or the
                // shop allows pickup at all; it reads pickup only when the order's flag is 1,
                // otherwise delivery.
                if (orderItem.getPickUp().equals("1") || AppGlobal.getInstance().getShop().getEnablePickUp().equals("1")) {
                    orderDetailShippingMethodTopMarginSection.setVisibility(View.VISIBLE);
                    orderDetailPickupSection.setVisibility(View.VISIBLE);
                    orderDetailPickupText.setText(orderItem.getPickUp().equals("1") ? getString(R.string.order_pickup) : getString(R.string.order_delivery));
                    separator = true;
                }

                // A delivery region name takes priority over a pickup location name, so at most
                // one of the two is shown, and the separator only when the pickup or delivery line
                // above is visible too.
                if (!TextUtils.isEmpty(orderItem.getDeliveryRegionName())) {
                    orderDetailShippingMethodTopMarginSection.setVisibility(View.VISIBLE);
                    if (separator) {
                        orderDetailShippingMethodSeparator.setVisibility(View.VISIBLE);
                    }
                    orderDetailDeliveryRegionNameSection.setVisibility(View.VISIBLE);
                    orderDetailDeliveryRegionNameText.setText(orderItem.getDeliveryRegionName());
                } else if (!TextUtils.isEmpty(orderItem.getPickupLocationName())) {
                    orderDetailShippingMethodTopMarginSection.setVisibility(View.VISIBLE);
                    if (separator) {
                        orderDetailShippingMethodSeparator.setVisibility(View.VISIBLE);
                    }
                    orderDetailPickupLocationNameSection.setVisibility(View.VISIBLE);
                    orderDetailPickupLocationNameText.setText(orderItem.getPickupLocationName());
                }

            } else if (position == this.itemList.size() + orderTaxItems.size() + 3) {
                view = inflater.inflate(R.layout.listview_order_detail_customer_name_phone_cell, parent, false);
                TextView customerName = view.findViewById(R.id.orderDetailCustomerNameText);
                TextView customerPhone = view.findViewById(R.id.orderDetailCustomerPhoneText);
                customerName.setText(this.oItem.getCustomerName());
                customerPhone.setText(this.oItem.getPhone());
            } else if (position >= this.itemList.size() + orderTaxItems.size() + 4 && position < this.itemList.size() + orderTaxItems.size() + this.fieldList.size() + 4) {
                // Example: with 3 details and 2 taxes, position 9 gives field index 9 - 3 - 2 - 4
                // = 0.
                int fieldPosition = position - this.itemList.size() - orderTaxItems.size() - 4;
                OrderCustomFieldItem orderCustomFieldItem = this.fieldList.get(fieldPosition);
                view = inflater.inflate(R.layout.listview_order_detail_custom_field_cell, parent, false);
                ((TextView)view.findViewById(R.id.orderDetailCustomFieldLabelText)).setText(orderCustomFieldItem.getLabel());
                ((TextView)view.findViewById(R.id.orderDetailCustomFieldValueText)).setText(orderCustomFieldItem.getValue());
            } else {
                // The only position left, count minus one, is the address row.
                view = inflater.inflate(R.layout.listview_order_detail_address_cell, parent, false);
                TextView addressText = view.findViewById(R.id.orderDetailAddressText);
                addressText.setText(this.oItem.getAddress());
            }

            return view;
        }
    }

    /**
     * Gives the same result as onBackPressed: RESULT_OK with the current orderItem, then finish.
     */
    public void backButtonPress(@SuppressWarnings("unused") final View view) {
        Bundle data = new Bundle();
        data.putSerializable("orderItem", this.orderItem);
        Intent intent = new Intent();
        intent.putExtras(data);
        this.setResult(RESULT_OK, intent);
        this.finish();
    }

    /**
     * Opens the specials screen with no status check and no result, so nothing returned from it
     * changes this screen.
     */
    public void specialsTextViewPress(@SuppressWarnings("unused") final View view) {
        Intent intent = new Intent(this, OrderDetailsSpecialActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", this.orderItem);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * The fee editors open only for statuses other than COMPLETED, CANCELED and REFUNDED; their
     * result replaces the whole order in onActivityResult.
     */
    public void postageTextViewPress(@SuppressWarnings("unused") final View view) {
        if (this.orderItem.getStatus().equals("COMPLETED") || this.orderItem.getStatus().equals("CANCELED") || this.orderItem.getStatus().equals("REFUNDED")) {
            return;
        }
        Intent intent = new Intent(this, EditOrderDetailsPostageActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", this.orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_POSTAGE);
    }

    /**
     * Same status guard as postage; the result comes back under ACTIVITY_EDIT_DISCOUNT and
     * replaces the whole order.
     */
    public void discountTextViewPress(@SuppressWarnings("unused") final View view) {
        if (this.orderItem.getStatus().equals("COMPLETED") || this.orderItem.getStatus().equals("CANCELED") || this.orderItem.getStatus().equals("REFUNDED")) {
            return;
        }

        Intent intent = new Intent(this, EditOrderDetailsDiscountActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", this.orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_DISCOUNT);
    }

    /**
     * Same status guard again; the result comes back under ACTIVITY_EDIT_ADDITIONAL_CHARGE and
     * replaces the whole order.
     */
    public void additionalChargeTextViewPress(@SuppressWarnings("unused") final View view) {
        if (this.orderItem.getStatus().equals("COMPLETED") || this.orderItem.getStatus().equals("CANCELED") || this.orderItem.getStatus().equals("REFUNDED")) {
            return;
        }

        Intent intent = new Intent(this, EditOrderDetailsAdditionalChargeActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", this.orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_ADDITIONAL_CHARGE);
    }

    /**
     * Customer name, phone and address editors have no status check; each result copies only its
     * own field onto the held order.
     */
    public void customerNamePress(@SuppressWarnings("unused") final View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsCustomerNameActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", this.orderItem);
        intent.putExtras(bundle);
        OrderDetailsActivity.this.startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_NAME);
    }

    public void customerPhonePress(@SuppressWarnings("unused") final View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsPhoneActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", this.orderItem);
        intent.putExtras(bundle);
        OrderDetailsActivity.this.startActivityForResult(intent, ACTIVITY_EDIT_PHONE);
    }

    public void addressPress(@SuppressWarnings("unused") final View view) {
        Intent intent = new Intent(OrderDetailsActivity.this, EditOrderDetailsAddressActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", this.orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_ADDRESS);
    }

    /**
     * Comment editors have no status guard; only the matching comment field is copied back on
     * RESULT_OK.
     */
    public void customerCommentTextViewPress(@SuppressWarnings("unused") final View view) {
        Intent intent = new Intent(this, EditOrderDetailsCustomerCommentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", this.orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_CUSTOMER_COMMENT);
    }

    public void sellerCommentTextViewPress(@SuppressWarnings("unused") final View view) {
        Intent intent = new Intent(this, EditOrderDetailsSellerCommentActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", this.orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_SELLER_COMMENT);
    }

    /**
     * The courier editor's result updates courier name, website and tracking ID in one step.
     */
    public void courierInfoTextViewPress(@SuppressWarnings("unused") final View view) {
        Intent intent = new Intent(this, EditOrderDetailsCourierActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("orderItem", this.orderItem);
        intent.putExtras(bundle);
        startActivityForResult(intent, ACTIVITY_EDIT_COURIER);
    }

    /**
     * selectedMenu must be set before openContextMenu, because onCreateContextMenu reads it to
     * choose the entries.
     */
    public void printOrderButtonPress(final View view) {
        this.selectedMenu = MENU_PRINT;
        this.openContextMenu(view);
    }

    public void markOrderButtonPress(final View view) {
        this.selectedMenu = MENU_ORDER_STATUS;
        this.openContextMenu(view);
    }

    /**
     * This and refundRecordsPress share ACTIVITY_ORDER_REFUND, so a refund made from either screen
     * entry marks the order REFUNDED locally.
     */
    public void refundOrderButtonPress(@SuppressWarnings("unused") final View view) {
        Intent intent = new Intent(this, OrderDetailsRefundActivity.class);
        intent.putExtra("orderItem", this.orderItem);
        startActivityForResult(intent, ACTIVITY_ORDER_REFUND);
    }

    /**
     * Payment, customer and attachment screens are opened without a request code, so nothing they
     * do comes back to this screen.
     */
    public void paymentDetailsPress(@SuppressWarnings("unused") final View view) {
        Intent intent = new Intent(this, OrderDetailsPaymentActivity.class);
        intent.putExtra("orderItem", this.orderItem);
        startActivity(intent);
    }
    
    public void refundRecordsPress(@SuppressWarnings("unused") final View view) {
        Intent intent = new Intent(this, OrderDetailsRefundActivity.class);
        intent.putExtra("orderItem", this.orderItem);
        startActivityForResult(intent, ACTIVITY_ORDER_REFUND);
    }
    
    public void customerDetailsPress(@SuppressWarnings("unused") final View view) {
        Intent intent = new Intent(this, OrderDetailsCustomerActivity.class);
        intent.putExtra("orderItem", this.orderItem);
        startActivity(intent);
    }
    
    public void orderAttachmentPress(@SuppressWarnings("unused") final View view) {
        Intent intent = new Intent(this, OrderDetailsAttachmentActivity.class);
        intent.putExtra("orderItem", this.orderItem);
        startActivity(intent);
    }

    /**
     * Built with the no-argument Handler constructor while the activity object is created on the
     * main thread, so handleMessage runs on the UI thread and may change printButton.
     */
    @SuppressLint("HandlerLeak")
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            // 1: print job sent, 2: print job failed
            switch (msg.what) {
                case ReceiptPrintJobSender.MSG_JOB_FAILED:
                    Toast.makeText(getApplicationContext(), getString(R.string.order_print_job_failed), Toast.LENGTH_SHORT).show();
                    break;
                case ReceiptPrintJobSender.MSG_JOB_SENT:
                    Toast.makeText(getApplicationContext(), getString(R.string.order_print_job_sent), Toast.LENGTH_SHORT).show();
                    break;
                default:
            }

            // Runs after every message, unknown codes included, so any report from printJobSender
            // enables the print button again.
            printButton.setText(getText(R.string.order_print));
            printButton.setEnabled(true);
        }
    };
}
