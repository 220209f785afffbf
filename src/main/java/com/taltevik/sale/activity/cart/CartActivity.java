/*
 * Shows the cart held in AppGlobal as one list, opens editor screens for its parts, and places it
 * as an order through the cart/place_order service. onCreate builds the list with a header and a
 * footer, and refreshUI rebuilds the adapter from the global cart; editor screens other than the
 * specials one are started for a result, so onActivityResult calls refreshUI when they return.
 * CartListAdapter lays out rows in a fixed order, and the click listener repeats those offsets
 * shifted by one for the header row. submitOrder posts the cart and then either opens the placed
 * order, whose return closes this screen, or hands server validation results to
 * showInvalidCartMessage. The processing flag blocks the button handlers while a submission is in
 * flight.
 */
package com.taltevik.sale.activity.cart;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.ImageManager;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.order.OrderDetailsActivity;
import com.taltevik.sale.data.CartCustomFieldItem;
import com.taltevik.sale.data.CartItem;
import com.taltevik.sale.data.CartItemItem;
import com.taltevik.sale.data.CartSpecialItem;
import com.taltevik.sale.data.CartTaxItem;
import com.taltevik.sale.data.CartValidationResultItem;
import com.taltevik.sale.data.OrderItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The screen edits the cart object in AppGlobal directly rather than a copy, so child activities
 * that change the global cart are picked up by the next refreshUI.
 */
public class CartActivity extends AppCompatActivity {
    /**
     * Request code for the order details screen; onActivityResult finishes this activity only for
     * this code, and every other request (all started with 0) triggers a refresh instead.
     */
    private static final int ORDER_ACTIVITY = 757;

    private LinearLayout submitButtonView;
    private TextView submitButtonText;

    /**
     * Rebuilt on every refreshUI so that its row count matches the current cart.
     */
    private CartListAdapter cartListAdapter;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    /**
     * Read both by the adapter's getCount and getView and by the click listener to work out where
     * the tax rows end; it is reassigned in refreshUI before a new adapter is created, so both
     * sides see the same size.
     */
    private ArrayList<CartTaxItem> cartTaxItems;

    /**
     * Set while a place_order request is pending; each button handler checks it and does nothing
     * while it is true.
     */
    private boolean processing;

    private ListView cartListView;
    private TextView addressText;
    private TextView notesText;

    public CartActivity()
    {
        // Starts empty so the field is never null before refreshUI first replaces it.
        cartTaxItems = new ArrayList<>();
        processing = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart);

        submitButtonView = findViewById(R.id.cartSubmitButtonView);
        submitButtonText = findViewById(R.id.cartSubmitButtonText);
        cartListView = findViewById(R.id.cartListView);

        // loading indicator
        RelativeLayout contentContainer = findViewById(R.id.cartContentContainer);
        // The same helper shows the empty-cart message in refreshUI, in place of the list.
        loadingIndicatorHelper = new LoadingIndicatorHelper(contentContainer, getLayoutInflater());

        // listview header
        View header = getLayoutInflater().inflate(R.layout.listview_cart_header, null);
        // The header takes list position 0, so every adapter row sits one position later in the
        // click listener than in getView.
        cartListView.addHeaderView(header);
        // listview footer
        View cartFooter = getLayoutInflater().inflate(R.layout.listview_cart_footer, null);
        addressText = cartFooter.findViewById(R.id.cartAddressText);
        notesText = cartFooter.findViewById(R.id.cartNotesText);
        // The footer comes after the last adapter row; clicks on it match neither branch of the
        // listener below and are ignored.
        cartListView.addFooterView(cartFooter);

        cartListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Item rows are list positions 1 to n for n cart items, i.e. adapter positions 0
                // to n-1; with 3 items, tapping position 2 opens the editor for details.get(1).
                if (position > 0 && position < AppGlobal.getInstance().getCart().getDetails().size()+1)
                {
                    CartItemItem cartItemItem = AppGlobal.getInstance().getCart().getDetails().get(position-1);
                    Intent i = new Intent(CartActivity.this, EditItemActivity.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("cartItemItem", cartItemItem);
                    i.putExtras(extras);
                    startActivityForResult(i, 0);
                }
                else if ( position >= AppGlobal.getInstance().getCart().getDetails().size()+cartTaxItems.size()+5 && position < AppGlobal.getInstance().getCart().getDetails().size()+ AppGlobal.getInstance().getCart().getCustomFields().size()+cartTaxItems.size()+5) {
                    int i = position - AppGlobal.getInstance().getCart().getDetails().size() - cartTaxItems.size() - 5;
                    CartCustomFieldItem cartCustomFieldItem = AppGlobal.getInstance().getCart().getCustomFields().get(i);
                    Intent intent = new Intent(CartActivity.this, CartCustomFieldActivity.class);
                    Bundle extras = new Bundle();
                    extras.putSerializable("customFieldItem", cartCustomFieldItem);
                    intent.putExtras(extras);
                    startActivityForResult(intent, 0);
                }
            }
        });

        // First fill of the list, or the empty-cart message if the global cart has no items.
        refreshUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the placed order closes the cart, whose global state submitOrder has
        // already replaced with an empty CartItem.
        if (requestCode == ORDER_ACTIVITY) {
            this.finish();
        }
        else {
            refreshUI();
        }
    }

    @Override
    public void onBackPressed() {
        // Leaving a non-empty cart asks whether to discard it: "yes" swaps in a fresh CartItem,
        // while "no" closes the screen and leaves the cart in AppGlobal untouched. An empty cart
        // is reset and closed without asking.
        if (AppGlobal.getInstance().getCart().getDetails().size() > 0) {
            new AlertDialog.Builder(CartActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.cart_delete_order_confirm))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AppGlobal.getInstance().setCart(new CartItem());
                            CartActivity.this.finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            CartActivity.this.finish();
                        }
                    })
                    .show();
        }
        else {
            AppGlobal.getInstance().setCart(new CartItem());
            this.finish();
        }
    }

    /**
     * Reads everything from AppGlobal each time, so it also reflects changes made by the child
     * editor screens.
     */
    private void refreshUI() {
        // Tax
        cartTaxItems = AppGlobal.getInstance().getCart().getTaxes();
        // Cart Items
        if (AppGlobal.getInstance().getCart().getDetails().size() > 0) {
            // A new adapter is built on each refresh; it captures the cart's details and custom
            // field lists at this point.
            cartListAdapter = new CartListAdapter(AppGlobal.getInstance().getCart());
            cartListView.setAdapter(cartListAdapter);
            addressText.setText(AppGlobal.getInstance().getCart().getAddress());
            notesText.setText(AppGlobal.getInstance().getCart().getOrderComment());
            submitButtonView.setVisibility(View.VISIBLE);
            loadingIndicatorHelper.hideLoadingIndicator();
            cartListView.setVisibility(View.VISIBLE);
        } else {
            // With no items, the list and submit button are hidden and the loading-indicator area
            // shows a prompt to add items.
            submitButtonView.setVisibility(View.GONE);
            loadingIndicatorHelper.showLoadingIndicator(getString(R.string.cart_add_item_msg), false);
            cartListView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows at most one dialog: the first result whose code is handled below, and for item codes
     * whose item is found in the cart, produces a dialog and returns. Later results are ignored,
     * and if nothing matches, only the generic error toast appears.
     */
    private void showInvalidCartMessage(ArrayList<CartValidationResultItem> aResultItems) {
        for (CartValidationResultItem resultItem : aResultItems) {
            // If the suspended item id is not found in the cart, the inner loop ends without
            // returning and the next validation result is tried.
            if (resultItem.getCode().equals("ITEM_SUSPENDED")) {
                for (CartItemItem item : AppGlobal.getInstance().getCart().getDetails()) {
                    if (item.getItemId().equals(resultItem.getItemId())) {
                        new AlertDialog.Builder(this)
                                .setTitle(getString(R.string.warning))
                                .setMessage(item.getItemName() + getString(R.string.cart_item_not_available))
                                .setNegativeButton(getString(R.string.back), null)
                                .show();
                        return;
                    }
                }
            } else if (resultItem.getCode().equals("NOT_ENOUGH_STOCK")) {
                for (CartItemItem item : AppGlobal.getInstance().getCart().getDetails()) {
                    if (item.getItemId().equals(resultItem.getItemId())) {
                        // Stock is printed with 3 decimal places; the message includes the
                        // variation only when the result names one.
                        if (TextUtils.isEmpty(resultItem.getItemVariation())) {
                            new AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.warning))
                                    .setMessage(String.format(getString(R.string.cart_stock_warning_no_variation), item.getItemName(), AppGlobal.getLocalizedStringFromDouble(resultItem.getStock(), 3)))
                                    .setNegativeButton(getString(R.string.back), null)
                                    .show();
                        } else {
                            new AlertDialog.Builder(this)
                                    .setTitle(getString(R.string.warning))
                                    .setMessage(String.format(getString(R.string.cart_stock_warning), item.getItemName(), resultItem.getItemVariation(), AppGlobal.getLocalizedStringFromDouble(resultItem.getStock(), 3)))
                                    .setNegativeButton(getString(R.string.back), null)
                                    .show();
                        }
                        return;
                    }
                }
            } else if (resultItem.getCode().equals("VOUCHER_NOT_FOUND")) {
                // Each voucher code shows its own message text, but the "yes" handlers all do the
                // same thing.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.cart_voucher_not_found_confirm_resubmit))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Every voucher result offers the same way out: clear the voucher
                                // code and its discount and resubmit the whole cart at once, without
                                // a second confirmation. "Back" leaves the cart unchanged.
                                AppGlobal.getInstance().getCart().setVoucherCode("");
                                AppGlobal.getInstance().getCart().setDiscount(0);
                                submitOrder();
                            }
                        })
                        .setNegativeButton(getString(R.string.back), null)
                        .show();
                return;
            } else if (resultItem.getCode().equals("VOUCHER_EXPIRED")) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.cart_voucher_expired_confirm_resubmit))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AppGlobal.getInstance().getCart().setVoucherCode("");
                                AppGlobal.getInstance().getCart().setDiscount(0);
                                submitOrder();
                            }
                        })
                        .setNegativeButton(getString(R.string.back), null)
                        .show();
                return;
            } else if (resultItem.getCode().equals("VOUCHER_OUT_OF_STOCK")) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.cart_voucher_out_stock_confirm_resubmit))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AppGlobal.getInstance().getCart().setVoucherCode("");
                                AppGlobal.getInstance().getCart().setDiscount(0);
                                submitOrder();
                            }
                        })
                        .setNegativeButton(getString(R.string.back), null)
                        .show();
                return;
            } else if (resultItem.getCode().equals("VOUCHER_CURRENCY_NOT_MATCH")) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.warning))
                        .setMessage(getString(R.string.cart_voucher_currency_not_match_confirm_resubmit))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AppGlobal.getInstance().getCart().setVoucherCode("");
                                AppGlobal.getInstance().getCart().setDiscount(0);
                                submitOrder();
                            }
                        })
                        .setNegativeButton(getString(R.string.back), null)
                        .show();
                return;
            } else if (resultItem.getCode().equals("VOUCHER_MINIMUM_PURCHASE")) {
                // This message is the only voucher message with an argument, the required minimum
                // purchase formatted as a price.
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.warning))
                        .setMessage(String.format(getString(R.string.cart_voucher_min_purchase_confirm_resubmit), AppGlobal.getLocalizedPriceWithCurrencySymbol(resultItem.getMinimumPurchase())))
                        .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                AppGlobal.getInstance().getCart().setVoucherCode("");
                                AppGlobal.getInstance().getCart().setDiscount(0);
                                submitOrder();
                            }
                        })
                        .setNegativeButton(getString(R.string.back), null)
                        .show();
                return;
            }
        }
        // Reached when the list is empty or no result matched a handled code together with a cart
        // item.
        Toast.makeText(getApplicationContext(),getString(R.string.unknown_error),Toast.LENGTH_LONG).show();
    }

    /**
     * Also called from the voucher dialogs in showInvalidCartMessage, which bypass the processing
     * check in submitButtonPress.
     */
    private void submitOrder() {
        // Raised before the request and lowered in onComplete whatever the outcome, so the buttons
        // stay blocked until the response arrives.
        processing = true;
        submitButtonText.setText(getString(R.string.cart_submitting));
        // The request sends two form pairs: the current shop id and the whole cart serialised with
        // toJSONObject.
        new ServiceAdapter("cart/place_order", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject responseObject) {
                // Any non-SUCCESS status, any other state value, and any JSON error while reading
                // the reply all end in the same "submit failed" toast.
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject return_data = responseObject.getJSONObject("return_data");
                        String state = return_data.getString("state");
                        // The cart is cleared before opening the order details, and it is opened
                        // with ORDER_ACTIVITY so that coming back closes this screen.
                        if (state.equals("ORDER_PLACED")) {
                            AppGlobal.getInstance().setCart(new CartItem());
                            OrderItem orderItem = new OrderItem(return_data.getJSONObject("order"));
                            Bundle extras = new Bundle();
                            extras.putSerializable("orderItem", orderItem);
                            Intent i = new Intent(CartActivity.this, OrderDetailsActivity.class);
                            i.putExtras(extras);
                            startActivityForResult(i, ORDER_ACTIVITY);
                        } else if (state.equals("CART_INVALID")) {
                            // Each entry of cart_validation_results becomes a
                            // CartValidationResultItem, keeping the server's order, which decides
                            // which message is shown.
                            JSONArray resultArray = return_data.getJSONArray("cart_validation_results");
                            ArrayList<CartValidationResultItem> aResultItems = new ArrayList<CartValidationResultItem>();
                            for (int i = 0; i < resultArray.length(); i++) {
                                JSONObject resultObject = resultArray.getJSONObject(i);
                                CartValidationResultItem resultItem = new CartValidationResultItem(resultObject);
                                aResultItems.add(resultItem);
                            }
                            showInvalidCartMessage(aResultItems);
                        } else {
                            Toast.makeText(getApplicationContext(),getString(R.string.cart_submit_order_failed),Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // Covers missing keys or wrong types in return_data as well as errors
                        // thrown while building the order or result items.
                        Toast.makeText(getApplicationContext(),getString(R.string.cart_submit_order_failed),Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(),getString(R.string.cart_submit_order_failed),Toast.LENGTH_LONG).show();
                }
                // Runs after every branch above, including the exception one, so the flag and
                // button label are always restored.
                processing = false;
                submitButtonText.setText(getString(R.string.cart_submit));
            }
        }).execute(
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("cart", AppGlobal.getInstance().getCart().toJSONObject().toString()));
    }

    /**
     * Row order for n items, t tax items and f custom fields: items 0 to n-1, fees n, taxes n+1 to
     * n+t, amount n+t+1, shipping method n+t+2, customer n+t+3, and custom fields from n+t+4. The
     * click listener in onCreate depends on these offsets.
     */
    public class CartListAdapter extends BaseAdapter {
        private CartItem cItem;
        private ArrayList<CartItemItem> itemList;
        private ArrayList<CartCustomFieldItem> fieldList;

        public CartListAdapter(CartItem aItem) {
            this.cItem = aItem;
            this.itemList = aItem.getDetails();
            this.fieldList = aItem.getCustomFields();
        }

        @Override
        public int getCount() {
            // Items, taxes and custom fields plus the four fixed rows (fees, amount, shipping,
            // customer); with n=2, t=1 and f=2 this is 9.
            return itemList.size()+fieldList.size()+cartTaxItems.size()+4;
        }

        @Override
        public Object getItem(int position) {
            // Rows are looked up by position inside getView, so no item object is returned.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = getLayoutInflater();
            // A new cell is inflated on every call and convertView is ignored; the non-item
            // branches below replace this cell with their own layout.
            View cellView = inflater.inflate(R.layout.listview_cart_item_cell, parent, false);
            if (position < itemList.size())
            {
                TextView nameText = cellView.findViewById(R.id.cartItemCellNameText);
                TextView priceText = cellView.findViewById(R.id.cartItemCellPriceQtyText);
                TextView variationText = cellView.findViewById(R.id.cartItemCellVariationText);
                ImageView iconImageView = cellView.findViewById(R.id.cartItemCellThumbnailImageView);
                CartItemItem item = itemList.get(position);
                nameText.setText(item.getItemName());
                priceText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(item.getPrice()) + " x " + AppGlobal.getLocalizedStringFromDouble(item.getQuantity(), 3));
                variationText.setText(item.getItemVariation());
                // A row without a thumbnail name keeps whatever image the cell layout defines.
                if (item.getItemThumbnail() != null) {
                    if(!item.getItemThumbnail().equals("")) {
                        Bitmap itemBitmap = ImageManager.getInstance().localItemImageBitmap(item.getItemThumbnail(), ImageManager.ImageSize.ImageSizeSmall);
                        if (itemBitmap == null) {
                            // When the small image is not available locally, it is downloaded;
                            // until then the row shows no thumbnail.
                            ImageManager.getInstance().downloadItemImage(item.getItemThumbnail(), ImageManager.ImageSize.ImageSizeSmall,
                                    new ImageManager.ImageDownloadListener() {
                                        @Override
                                        public void onComplete(String status) {
                                            if (status.equals("SUCCESS")) {
                                                // Redraws the list so that getView runs again for
                                                // this row and repeats the local lookup for the
                                                // thumbnail.
                                                notifyDataSetChanged();
                                            }
                                        }
                                    });
                        } else {
                            iconImageView.setImageBitmap(itemBitmap);
                        }
                    }
                }
            }
            else if(position == itemList.size())
            {
                // Specials, discount, postage and additional charge all share one row.
                cellView = inflater.inflate(R.layout.listview_cart_fees_cell, parent, false);
                LinearLayout cartPostageSection = cellView.findViewById(R.id.cartPostageSection);
                TextView cartSpecialsText = cellView.findViewById(R.id.cartSpecialsText);
                TextView cartPostageText = cellView.findViewById(R.id.cartPostageText);
                TextView cartDiscountText = cellView.findViewById(R.id.cartDiscountText);
                TextView cartAdditionalChargeText = cellView.findViewById(R.id.cartAdditionalChargeText);
                // The specials total is the sum of the discounts of every special offer, shown in
                // the cart's currency; with none, the text reads "none" instead of a zero amount.
                if (cItem.getSpecialOffers().size() == 0) {
                    cartSpecialsText.setText(getString(R.string.none));
                }else {
                    double disc = 0;
                    for (CartSpecialItem oItem : cItem.getSpecialOffers()) {
                        disc += oItem.getDiscount();
                    }
                    cartSpecialsText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(cItem.getCartCurrency(), disc));
                }
                // For pickup orders ("1"), the postage section is hidden, but the postage text is
                // still filled below.
                if (AppGlobal.getInstance().getCart().getPickUp().equals("1")) {
                    cartPostageSection.setVisibility(View.GONE);
                }
                cartDiscountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(cItem.getDiscount()));
                cartPostageText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(cItem.getPostage()));
                cartAdditionalChargeText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(cItem.getAdditionalCharge()));
            }
            else if(position > itemList.size() && position < itemList.size() + cartTaxItems.size() + 1)
            {
                // One row per tax item. When the tax rule is DISABLED, every one of these rows
                // shows the generic label with "-", and if there are no tax items, there are no
                // tax rows at all.
                cellView = inflater.inflate(R.layout.listview_order_detail_tax_cell, parent, false);
                TextView taxLabelText = cellView.findViewById(R.id.orderDetailsTaxLabelText);
                TextView taxValueText = cellView.findViewById(R.id.orderDetailsTaxValueText);
                double tax;
                if (AppGlobal.getInstance().getCart().getTaxRule().equals("DISABLED")) {
                    taxLabelText.setText(getString(R.string.cart_tax));
                    taxValueText.setText("-");
                } else {
                    // Tax rows start right after the fees row at n, so position n+1 maps to index
                    // 0.
                    CartTaxItem item = cartTaxItems.get(position - itemList.size() - 1);
                    tax = item.getTax();
                    String taxLabel;
                    // An empty tax name falls back to the generic tax label.
                    if (TextUtils.isEmpty(item.getTaxName())) {
                        taxLabel = getString(R.string.cart_tax);
                    } else {
                        taxLabel = item.getTaxName();
                    }
                    taxLabelText.setText(taxLabel);
                    taxValueText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(AppGlobal.getInstance().getCart().getCartCurrency(), tax));
                }
            }
            else if(position == itemList.size()+cartTaxItems.size()+1)
            {
                // Total amount of the cart, using the default currency form of the price
                // formatter.
                cellView = inflater.inflate(R.layout.listview_order_detail_amount_cell, parent, false);
                TextView amountText = cellView.findViewById(R.id.orderDetailsAmountText);
                amountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(cItem.getAmount()));
            }
            else if(position == itemList.size()+cartTaxItems.size()+2)
            {
                // Shows pickup or delivery, plus at most one detail line.
                cellView = inflater.inflate(R.layout.listview_cart_shipping_method_cell, parent, false);
                LinearLayout cartPickupSection = cellView.findViewById(R.id.cartPickupSection);
                View cartShippingMethodSeparator = cellView.findViewById(R.id.cartShippingMethodSeparator);
                LinearLayout cartDeliveryRegionNameSection = cellView.findViewById(R.id.cartDeliveryRegionNameSection);
                LinearLayout cartPickupLocationNameSection = cellView.findViewById(R.id.cartPickupLocationNameSection);
                TextView cartPickupText = cellView.findViewById(R.id.cartPickupText);
                TextView cartDeliveryRegionNameText = cellView.findViewById(R.id.cartDeliveryRegionNameText);
                TextView cartPickupLocationNameText = cellView.findViewById(R.id.cartPickupLocationNameText);
                // Separator and detail sections start hidden and are shown only for the one detail
                // that applies.
                cartShippingMethodSeparator.setVisibility(View.GONE);
                cartDeliveryRegionNameSection.setVisibility(View.GONE);
                cartPickupLocationNameSection.setVisibility(View.GONE);
                cartPickupText.setText((AppGlobal.getInstance().getCart().getPickUp().equals("1"))?getString(R.string.order_pickup):getString(R.string.order_delivery));
                // A pickup with a location name shows that name. Otherwise a non-empty delivery
                // region name is shown, which also covers a pickup without a location name.
                if (AppGlobal.getInstance().getCart().getPickUp().equals("1") && !TextUtils.isEmpty(AppGlobal.getInstance().getCart().getPickupLocationName())) {
                    cartShippingMethodSeparator.setVisibility(View.VISIBLE);
                    cartPickupLocationNameSection.setVisibility(View.VISIBLE);
                    cartPickupLocationNameText.setText(AppGlobal.getInstance().getCart().getPickupLocationName());
                } else if (!TextUtils.isEmpty(AppGlobal.getInstance().getCart().getDeliveryRegionName())) {
                    cartShippingMethodSeparator.setVisibility(View.VISIBLE);
                    cartDeliveryRegionNameSection.setVisibility(View.VISIBLE);
                    cartDeliveryRegionNameText.setText(AppGlobal.getInstance().getCart().getDeliveryRegionName());
                }
            }
            else if(position == itemList.size()+cartTaxItems.size()+3)
            {
                // Name and phone share one row; the activity's customerNamePress and
                // customerPhonePress both open the same customer screen.
                cellView = inflater.inflate(R.layout.listview_cart_customer_name_phone_cell, parent, false);
                TextView customerNameText = cellView.findViewById(R.id.cartCustomerNameText);
                TextView customerPhoneText = cellView.findViewById(R.id.cartCustomerPhoneText);
                customerNameText.setText(cItem.getCustomerName());
                customerPhoneText.setText(cItem.getPhone());
            }
            else if(position >= itemList.size()+cartTaxItems.size()+4 && position < itemList.size()+fieldList.size()+cartTaxItems.size()+4) {
                // For example, with n=2 and t=1, position 7 gives index 7-2-1-4 = 0; the click
                // listener uses +5 for the same row because of the header.
                int i = position - itemList.size() - cartTaxItems.size() - 4;
                CartCustomFieldItem customFieldItem = fieldList.get(i);
                cellView = inflater.inflate(R.layout.listview_cart_custom_field_cell, parent, false);
                TextView cartCustomFieldLabelText = cellView.findViewById(R.id.cartCustomFieldLabelText);
                TextView cartCustomFieldValueText = cellView.findViewById(R.id.cartCustomFieldValueText);
                cartCustomFieldLabelText.setText(customFieldItem.getLabel());
                cartCustomFieldValueText.setText(customFieldItem.getValue());
            }
            return cellView;
        }
    }

    /**
     * Same flow as onBackPressed, used by the on-screen back button.
     */
    public void backButtonPress(View view) {
        if (AppGlobal.getInstance().getCart().getDetails().size() > 0) {
            new AlertDialog.Builder(CartActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setMessage(getString(R.string.cart_delete_order_confirm))
                    .setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            AppGlobal.getInstance().setCart(new CartItem());
                            CartActivity.this.finish();
                        }
                    })
                    .setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            CartActivity.this.finish();
                        }
                    })
                    .show();
        }
        else {
            AppGlobal.getInstance().setCart(new CartItem());
            this.finish();
        }
    }

    public void addButtonPress(View view) {
        // Like the other press handlers, this is ignored while an order is being submitted.
        if (!processing) {
            Intent i = new Intent(CartActivity.this, SearchItemActivity.class);
            startActivityForResult(i, 0);
        }
    }

    public void submitButtonPress(View view) {
        // The flag is checked when the dialog opens, not when OK is tapped.
        if (!processing) {
            new AlertDialog.Builder(this)
                    .setTitle(getString(R.string.confirm))
                    .setMessage(getString(R.string.cart_submit_confirm))
                    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            submitOrder();
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .show();
        }
    }

    public void specialsViewPress(View view) {
        if (!processing) {
            Intent intent = new Intent(CartActivity.this, CartSpecialActivity.class);
            // Started without a result, so returning from it does not pass through
            // onActivityResult or refreshUI.
            startActivity(intent);
        }
    }

    public void shippingViewPress(View view) {
        if (!processing) {
            Intent i = new Intent(CartActivity.this, CartShippingActivity.class);
            startActivityForResult(i, 0);
        }
    }

    public void discountTextViewPress(View view) {
        if (!processing) {
            Intent i = new Intent(CartActivity.this, CartDiscountActivity.class);
            startActivityForResult(i, 0);
        }
    }

    public void additionalChargeTextViewPress(View view) {
        if (!processing) {
            Intent intent = new Intent(CartActivity.this, CartAdditionalChargeActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    public void customerNamePress(View view) {
        if (!processing) {
            Intent intent = new Intent(CartActivity.this, CartCustomerActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    /**
     * Opens the same customer screen as customerNamePress.
     */
    public void customerPhonePress(View view) {
        if (!processing) {
            Intent intent = new Intent(CartActivity.this, CartCustomerActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    public void addressPress(View view) {
        if (!processing) {
            Intent intent = new Intent(CartActivity.this, CartAddressActivity.class);
            startActivityForResult(intent, 0);
        }
    }

    public void notesPress(View view) {
        if (!processing) {
            Intent intent = new Intent(CartActivity.this, CartNoteActivity.class);
            startActivityForResult(intent, 0);
        }
    }
}
