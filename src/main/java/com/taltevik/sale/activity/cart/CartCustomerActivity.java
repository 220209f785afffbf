/*
 * Chooses the cart's customer and edits the name and phone. A context menu offers the choice:
 * guest resets the id to "0" and clears the email, while selecting a customer opens
 * CustomerActivity in selection mode and copies the returned customer's id, email, name and phone
 * into the activity's cart clone. refreshUI redraws the fields from the clone after each change.
 * saveButtonPress copies the id and email, plus the edited name and phone, onto the global cart
 * before closing.
 */
package com.taltevik.sale.activity.cart;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.customer.CustomerActivity;
import com.taltevik.sale.data.ShopCustomerItem;

public class CartCustomerActivity extends CartBasicActivity {

    private TextView selectCustomerText;
    private EditText customerNameEdit;
    private Button saveButton;
    private EditText phoneEdit;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_customer);

        selectCustomerText = findViewById(R.id.cartCustomerSelectText);
        customerNameEdit = findViewById(R.id.cartCustomerNameEdit);
        saveButton = findViewById(R.id.cartCustomerSaveButton);
        phoneEdit = findViewById(R.id.cartCustomerPhoneEdit);
        refreshUI();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.cart_customer_guest));
        menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.cart_customer_select_customer));
        // The back item matches neither branch in onContextItemSelected, so choosing it only
        // closes the menu.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.back));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getTitle().equals(getString(R.string.cart_customer_guest))) {
            // Guest keeps the name and phone already in the clone. refreshUI then reloads the
            // edits from the clone, so unsaved typing in them is lost.
            currentCartItem.setCustomerId("0");
            currentCartItem.setCustomerEmail("");
            refreshUI();
        } else if (item.getTitle().equals(getString(R.string.cart_customer_select_customer))) {
            Intent intent = new Intent(this, CustomerActivity.class);
            intent.putExtra("selectCustomer", true);
            // Request code 0 is never checked in onActivityResult; only RESULT_OK matters there.
            startActivityForResult(intent, 0);
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            // The result must carry extras holding a Serializable ShopCustomerItem under
            // "shopCustomerItem".
            ShopCustomerItem shopCustomerItem = (ShopCustomerItem) data.getExtras().getSerializable("shopCustomerItem");
            currentCartItem.setCustomerId(shopCustomerItem.getShopCustomerId());
            currentCartItem.setCustomerEmail(shopCustomerItem.getCustomerEmail());
            currentCartItem.setCustomerName(shopCustomerItem.getCustomerName());
            currentCartItem.setPhone(shopCustomerItem.getCustomerPhone());

            // The name and phone edits are overwritten with the selected customer's values.
            refreshUI();
        }
    }

    private void refreshUI() {
        // An empty id and "0" both count as a guest.
        if (TextUtils.isEmpty(currentCartItem.getCustomerId()) || currentCartItem.getCustomerId().equals("0")) {
            selectCustomerText.setText(getString(R.string.cart_customer_guest));
        } else {
            // For a chosen customer the label shows the email.
            selectCustomerText.setText(currentCartItem.getCustomerEmail());
        }

        customerNameEdit.setText(currentCartItem.getCustomerName());
        phoneEdit.setText(currentCartItem.getPhone());
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void customerSelectPress(View view) {
        registerForContextMenu(view);
        openContextMenu(view);
        unregisterForContextMenu(view);
    }

    public void saveButtonPress(View view) {
        // An empty id is stored as "0", matching how the guest option and refreshUI represent a
        // guest.
        if (TextUtils.isEmpty(currentCartItem.getCustomerId())) {
            AppGlobal.getInstance().getCart().setCustomerId("0");
        } else {
            AppGlobal.getInstance().getCart().setCustomerId(currentCartItem.getCustomerId());
        }

        AppGlobal.getInstance().getCart().setCustomerEmail(currentCartItem.getCustomerEmail());
        // Name and phone come from the edits, so anything typed replaces the selected customer's
        // values in the saved cart.
        AppGlobal.getInstance().getCart().setCustomerName(customerNameEdit.getText().toString());
        AppGlobal.getInstance().getCart().setPhone(phoneEdit.getText().toString());
        finish();
    }
}
