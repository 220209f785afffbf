/*
 * Lists the special offers attached to the current cart, inherited from CartBasicActivity as
 * currentCartItem, with one row per offer showing its item name and its discount formatted in the
 * cart's currency. The adapter reads the offer list straight from the cart on every call rather
 * than holding a list of its own. When the cart has no offers, the list area shows a help message
 * instead.
 */
package com.taltevik.sale.activity.cart;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.R;
import com.taltevik.sale.data.CartSpecialItem;

public class CartSpecialActivity extends CartBasicActivity {

    private ListView specialListView;
    private CartSpecialListAdapter specialListAdapter = null;
    private LoadingIndicatorHelper loadingIndicatorHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the layout according to the Activity
        setContentView(R.layout.activity_cart_special);

        // Initialize UI elements
        specialListView = findViewById(R.id.cartSpecialListView);
        // The helper wraps the content container so it can either show nothing when offers exist
        // or overlay the static help text when the offer list is empty.
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout)findViewById(R.id.cartSpecialContentContainer), getLayoutInflater());

        // Connect the list view to its adapter
        specialListAdapter = new CartSpecialListAdapter();
        specialListView.setAdapter(specialListAdapter);

        // Initialize UI logic
        if (currentCartItem.getSpecialOffers().size() > 0) loadingIndicatorHelper.hideLoadingIndicator();
        else loadingIndicatorHelper.showStaticMessage(getString(R.string.cart_specials_help_message));
    }

    // Initialize list view
    public class CartSpecialListAdapter extends BaseAdapter {

        public CartSpecialListAdapter() {

        }

        public int getCount() {
            // Count, item and row all index into the same cart offer list, so positions stay in
            // step with it.
            return currentCartItem.getSpecialOffers().size();
        }

        public Object getItem(int position) {
            return currentCartItem.getSpecialOffers().get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Get cell UI objects
            View v = getLayoutInflater().inflate(R.layout.listview_cart_special_cell, parent, false);
            TextView nameText = v.findViewById(R.id.cartSpecialCellNameText);
            TextView discountText = v.findViewById(R.id.cartSpecialCellDiscountText);

            CartSpecialItem s = (CartSpecialItem)getItem(position);

            // Initialize the list cell
            nameText.setText(s.getItemName());
            // The discount is formatted with the currency of the whole cart, so every row uses the
            // same symbol.
            discountText.setText(AppGlobal.getLocalizedPriceWithCurrencySymbol(currentCartItem.getCartCurrency(), s.getDiscount()));

            return v;
        }

    }

    public void backButtonPress(View v) {
        finish();
    }
}
