/*
 * Shows the details of a newly created customer passed in under the "shopCustomerItem" extra.
 * CreateCustomerActivity starts this screen for result, and closing it makes that screen return
 * the customer to its own caller.
 */
package com.taltevik.sale.activity.customer;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.taltevik.sale.R;
import com.taltevik.sale.data.ShopCustomerItem;

public class CreateCustomerSucceedActivity extends AppCompatActivity {

    private TextView labelText;
    private TextView emailText;
    private TextView nameText;
    private TextView phoneText;
    private TextView notesText;
    private TextView passwordText;
    private TextView hintText;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_customer_succeed);

        ShopCustomerItem shopCustomerItem = (ShopCustomerItem) getIntent().getExtras().getSerializable("shopCustomerItem");

        emailText = findViewById(R.id.createCustomerSucceedEmailText);
        nameText = findViewById(R.id.createCustomerSucceedNameText);
        phoneText = findViewById(R.id.createCustomerSucceedPhoneText);
        notesText = findViewById(R.id.createCustomerSucceedNotesText);

        labelText = findViewById(R.id.createCustomerSucceedLabelText);
        passwordText = findViewById(R.id.createCustomerSucceedPasswordText);
        hintText = findViewById(R.id.createCustomerSucceedHintText);

        emailText.setText(shopCustomerItem.getCustomerEmail());
        nameText.setText(shopCustomerItem.getCustomerName());
        phoneText.setText(shopCustomerItem.getCustomerPhone());
        notesText.setText(shopCustomerItem.getNotes());

        // A non-null temporary password is shown under the temp-password label together with the
        // hint. When it is null, the exists label is used and both the password and hint views are
        // hidden, leaving only the contact details.
        if (shopCustomerItem.getCustomerTemporaryPassword() != null){
            labelText.setText(getString(R.string.create_customer_succeed_temp_password));
            passwordText.setText(shopCustomerItem.getCustomerTemporaryPassword());
        } else {
            labelText.setText(getString(R.string.create_customer_succeed_exist));
            passwordText.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
        }


    }

    /**
     * Finishing sets no result, but CreateCustomerActivity's onActivityResult ignores the result
     * code, so it still returns the customer.
     */
    public void backButtonPress(View view){
        finish();
    }
}
