/*
 * Collects a new customer's email, name, phone and notes, checks them, and posts them with the
 * current shop id to the "create_customer/create_customer" service. A usable reply is parsed into
 * shopCustomerItem and shown on CreateCustomerSucceedActivity, which is started for result. When
 * that screen closes, onActivityResult hands shopCustomerItem back to this screen's caller with
 * RESULT_OK and finishes. The caller therefore only receives a customer after the user has left
 * the success screen.
 */
package com.taltevik.sale.activity.customer;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.data.ShopCustomerItem;

import org.json.JSONObject;

public class CreateCustomerActivity extends BasicActivity {

    /**
     * Starts as an empty item so it is never null; it is replaced by the parsed reply before the
     * success screen opens.
     */
    private ShopCustomerItem shopCustomerItem = new ShopCustomerItem();

    private EditText emailEdit;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText notesEdit;

    private Button saveButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_customer);

        emailEdit = findViewById(R.id.createCustomerEmailEdit);
        nameEdit = findViewById(R.id.createCustomerNameEdit);
        phoneEdit = findViewById(R.id.createCustomerPhoneEdit);
        notesEdit = findViewById(R.id.createCustomerNotesEdit);

        saveButton = findViewById(R.id.createCustomerSaveButton);
    }

    /**
     * Runs whenever the started screen returns, whatever its request or result code, so leaving
     * the success screen by any route returns the created customer.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // pass item info back to parent activity
        Bundle bundle = new Bundle();
        bundle.putSerializable("shopCustomerItem", shopCustomerItem);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);

        finish();
    }

    public void backButtonPress(View view){
        finish();
    }

    /**
     * Checks run in order and stop at the first failure: empty email, then email format per
     * AppGlobal.isEmailValid, then empty name. Phone and notes may be empty.
     */
    public void saveButtonPress(View view){
        if(emailEdit.getText().toString().equals("")){
            Toast.makeText(getApplicationContext(), getString(R.string.create_customer_email_empty), Toast.LENGTH_LONG).show();
        } else if (!AppGlobal.isEmailValid(emailEdit.getText().toString())) {
            Toast.makeText(getApplicationContext(), getString(R.string.create_customer_invalid_email_format), Toast.LENGTH_LONG).show();
        } else if (nameEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.create_customer_customer_name_empty), Toast.LENGTH_LONG).show();
        } else {
            // The button stays disabled while the request runs so further taps do not send it
            // again. onComplete re-enables it on every outcome.
            saveButton.setEnabled(false);
            saveButton.setText(getString(R.string.saving));
            new ServiceAdapter("create_customer/create_customer", true, new ServiceAdapter.Listener() {
                @Override
                public void onComplete(String status, JSONObject result) {
                    if (status.equals("SUCCESS")){
                        try{
                            JSONObject returnData = result.getJSONObject("return_data");
                            shopCustomerItem = new ShopCustomerItem(returnData);
                            // A SUCCESS status with a null id or an id of "-1" is still treated as
                            // a failed creation.
                            if (shopCustomerItem.getShopCustomerId() != null && !shopCustomerItem.getShopCustomerId().equals("-1")){
                                Intent intent = new Intent(CreateCustomerActivity.this, CreateCustomerSucceedActivity.class);
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("shopCustomerItem", shopCustomerItem);
                                intent.putExtras(bundle);
                                startActivityForResult(intent, 0);
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.create_customer_failed_to_create), Toast.LENGTH_LONG).show();
                            }

                        } catch (Exception e){
                            Toast.makeText(getApplicationContext(), getString(R.string.create_customer_failed_to_create), Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(getApplicationContext(), getString(R.string.create_customer_failed_to_create), Toast.LENGTH_LONG).show();
                    }

                    // The button is restored even on success, while the success screen sits on
                    // top, so the form works again if the user returns to it.
                    saveButton.setEnabled(true);
                    saveButton.setText(getString(R.string.save));
                }
            }).execute(
                    new Pair<>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                    new Pair<>("customer_email", emailEdit.getText().toString()),
                    new Pair<>("customer_name", nameEdit.getText().toString()),
                    new Pair<>("customer_phone", phoneEdit.getText().toString()),
                    new Pair<>("notes", notesEdit.getText().toString()));
        }
    }

}
