/*
 * Edits an order's address. The current address is prefilled from the OrderItem passed under
 * "orderItem" and sent unchanged to the update endpoint when the user saves, with no validation.
 * Only when "return_data" equals "SUCCESS" is the new address written into the local order, which
 * is returned to the caller with RESULT_OK. Every other outcome shows a failure toast and unlocks
 * the form.
 */
package com.taltevik.sale.activity.order;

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
import com.taltevik.sale.data.OrderItem;

import org.json.JSONObject;

public class EditOrderDetailsAddressActivity extends BasicActivity {
    /**
     * Order from the launching intent; it is changed in place only after a successful save.
     */
    private OrderItem orderItem;

    private EditText addressEdit;
    private Button saveButton;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_address);

        orderItem = (OrderItem)getIntent().getExtras().getSerializable("orderItem");

        addressEdit = findViewById(R.id.editOrderDetailsAddressEdit);
        saveButton = findViewById(R.id.editOrderDetailsAddressSaveButton);
        // Prefills the field so an untouched save resends the existing address.
        addressEdit.setText(orderItem.getAddress());
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view) {
        // Locking the field keeps its text equal to the sent value until the reply copies it into
        // the order.
        addressEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText(getString(R.string.saving));

        ServiceAdapter connector = new ServiceAdapter("edit_order_details_address/update_address", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject JSONResult) {
                // Check if returned successfully
                if(result.equals("SUCCESS")) {
                    try {
                        // A missing "return_data" throws here and is handled by the catch as a
                        // failed save.
                        if(JSONResult.getString("return_data").equals("SUCCESS")) {
                            // Read from the still-disabled field, so it matches the address that
                            // was sent.
                            orderItem.setAddress(addressEdit.getText().toString());

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderItem", orderItem);

                            Intent returnIntent = new Intent();
                            returnIntent.putExtras(bundle);
                            // The caller gets the updated order back under "orderItem" in its
                            // onActivityResult.
                            setResult(RESULT_OK, returnIntent);

                            finish();
                        }
                        else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(),
                                getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                }

                // Runs whether the save failed or succeeded, so a failure can be retried.
                addressEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText(getString(R.string.save));
            }
        });
        // The address is not checked, so an empty string is sent as-is.
        connector.execute(
                new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, Object>("order_id", orderItem.getOrderId()),
                new Pair<String, Object>("address", addressEdit.getText().toString())
        );
    }
}
