/*
 * Edits the name, phone and notes of the customer passed in the "shopCustomerItem" extra and sends
 * them to the "edit_customer/update_customer" service. On success it finishes with action "update"
 * and the changed item. The email field is filled in but never read back.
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

public class EditCustomerActivity extends BasicActivity {
    private ShopCustomerItem customerItem;

    private EditText emailEdit;
    private EditText nameEdit;
    private EditText phoneEdit;
    private EditText notesEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_edit_customer);

        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // The caller must supply this extra; there is no fallback if it is absent.
        customerItem = (ShopCustomerItem) extras.getSerializable("shopCustomerItem");

        emailEdit = findViewById(R.id.editCustomerEmailEdit);
        nameEdit = findViewById(R.id.editCustomerNameEdit);
        phoneEdit = findViewById(R.id.editCustomerPhoneEdit);
        notesEdit = findViewById(R.id.editCustomerNotesEdit);

        saveButton = findViewById(R.id.editCustomerSaveButton);

        emailEdit.setText(customerItem.getCustomerEmail());
        nameEdit.setText(customerItem.getCustomerName());
        phoneEdit.setText(customerItem.getCustomerPhone());
        notesEdit.setText(customerItem.getNotes());
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // Only the name is required; phone and notes may be sent empty.
        if (nameEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.edit_customer_name_empty), Toast.LENGTH_LONG).show();

            return;
        }

        // Disabled until the reply arrives so a second tap cannot send a concurrent save.
        saveButton.setEnabled(false);
        saveButton.setText(getString(R.string.saving));

        // The local item is changed before the request, but it is returned to the caller only on
        // success.
        customerItem.setCustomerName(nameEdit.getText().toString());
        customerItem.setCustomerPhone(phoneEdit.getText().toString());
        customerItem.setNotes(notesEdit.getText().toString());

        new ServiceAdapter("edit_customer/update_customer", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnData) {
                if (status.equals("SUCCESS")) {
                    Bundle bundle = new Bundle();
                    bundle.putString("action", "update");
                    bundle.putSerializable("shopCustomerItem", customerItem);

                    Intent intent = new Intent();
                    intent.putExtras(bundle);
                    setResult(RESULT_OK, intent);

                    finish();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_update), Toast.LENGTH_LONG).show();
                }

                // Runs after either outcome; after success the activity is already finishing, so
                // this matters only when the save failed and the user may retry.
                saveButton.setEnabled(true);
                saveButton.setText(getString(R.string.save));
            }
        }).execute(
                new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("shop_customer_id", customerItem.getShopCustomerId()),
                new Pair<String, String>("customer_name", customerItem.getCustomerName()),
                new Pair<String, String>("customer_phone", customerItem.getCustomerPhone()),
                new Pair<String, String>("notes", customerItem.getNotes())
        );
    }
}
