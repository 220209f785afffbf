/*
 * Edits the cart's additional charge. The field is prefilled from the global cart with 2 decimals,
 * and on save it is parsed into the activity's cart clone and sent through validateCart. Both a
 * valid and an invalid outcome store the server's cart globally and close. A failed request keeps
 * the screen open with the save button enabled again.
 */
package com.taltevik.sale.activity.cart;

import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.data.CartValidationResultItem;

import java.util.ArrayList;

public class CartAdditionalChargeActivity extends CartBasicActivity {

    private EditText additionalChargeEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_additional_charge);

        additionalChargeEdit = findViewById(R.id.cartAdditionalChargeEdit);
        saveButton = findViewById(R.id.cartAdditionalChargeSaveButton);

        // Only digits and the app's decimal point can be typed, so a negative charge cannot be
        // entered.
        additionalChargeEdit.setKeyListener(DigitsKeyListener.getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        additionalChargeEdit.setText(AppGlobal.getLocalizedStringFromDouble(AppGlobal.getInstance().getCart().getAdditionalCharge(), 2));
    }

    @Override
    protected void preValidate() {
        saveButton.setEnabled(false);
        saveButton.setText(getString(R.string.saving));
    }

    @Override
    protected void postValidate() {
        saveButton.setEnabled(true);
        saveButton.setText(getString(R.string.save));
    }

    @Override
    protected void cartIsValid() {
        AppGlobal.getInstance().setCart(currentCartItem);
        finish();
    }

    @Override
    protected void cartValidationResults(ArrayList<CartValidationResultItem> cartValidationResultItems) {
        // Validation problems are not shown on this screen; the returned cart is accepted as it
        // is.
        AppGlobal.getInstance().setCart(currentCartItem);
        finish();
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // An empty field becomes "0" first, so clearing it sets the charge to zero instead of
        // showing the invalid-value toast.
        if (TextUtils.isEmpty(additionalChargeEdit.getText().toString())) {
            additionalChargeEdit.setText("0");
        }

        if (AppGlobal.isDouble(additionalChargeEdit.getText().toString())) {
            // The value is parsed to 2 decimals, matching the precision used to prefill the field.
            currentCartItem.setAdditionalCharge(AppGlobal.getDoubleFromLocalizedString(additionalChargeEdit.getText().toString(), 2));
            validateCart();
        } else {
            Toast.makeText(getApplicationContext(), getString(R.string.cart_the_other_fee_value_is_invalid), Toast.LENGTH_LONG).show();
        }
    }
}
