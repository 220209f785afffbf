/*
 * Edits the cart's address text, prefilled from the activity's cart clone. Save writes it straight
 * onto the global cart with no server validation.
 */
package com.taltevik.sale.activity.cart;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;

public class CartAddressActivity extends CartBasicActivity {

    private EditText contentEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_address);

        contentEdit = findViewById(R.id.cartAddressEdit);
        contentEdit.setText(currentCartItem.getAddress());
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // The value is written to the global cart rather than currentCartItem, so the clone is
        // simply discarded.
        AppGlobal.getInstance().getCart().setAddress(contentEdit.getText().toString());
        finish();
    }
}
