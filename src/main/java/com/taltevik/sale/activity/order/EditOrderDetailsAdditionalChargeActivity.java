/*
 * Edits an order's additional charge. onCreate prefills the field with the order's current charge,
 * formatted by AppGlobal.getLocalizedStringFromDouble, and limits input to digits and the decimal
 * point. saveButtonPress checks that the text is a number, locks the form and sends the parsed
 * value to the update endpoint. Only when "return_data" equals "SUCCESS" does it write the same
 * value into the local OrderItem, recompute the order amount and return the order to the caller
 * under "orderItem". Every other reply shows a failure toast and unlocks the form.
 */
package com.taltevik.sale.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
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

//额外费用
public class EditOrderDetailsAdditionalChargeActivity extends BasicActivity {
    /**
     * Order from the launching intent. It is changed in place and handed back only after the
     * server accepts the new charge.
     */
    private OrderItem orderItem;

    private EditText additionalChargeEdit;
    private Button saveButton;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_additional_charge);

        orderItem = (OrderItem)getIntent().getExtras().getSerializable("orderItem");

        additionalChargeEdit = findViewById(R.id.editOrderDetailsAdditionalChargeEdit);
        saveButton = findViewById(R.id.editOrderDetailsAdditionalChargeSaveButton);

        // Allow only digits and the decimal point in the charge edit
        additionalChargeEdit.setKeyListener(DigitsKeyListener.
                getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
        // Prefilling means that saving without edits resends the current charge.
        additionalChargeEdit.setText(AppGlobal.getLocalizedStringFromDouble(orderItem.getAdditionalCharge(), 2));
    }

    public void backButtonPress(View view) {
        finish();
    }
    //保存按钮
    public void saveButtonPress(View view) {
        // Check that the value is a valid double
        if(!AppGlobal.isDouble(additionalChargeEdit.getText().toString())) {
            // The check relies only on AppGlobal.isDouble. How an empty field is treated therefore
            // depends on that helper.
            Toast.makeText(getApplicationContext(), getString(R.string.order_the_other_fee_value_is_invalid), Toast.LENGTH_LONG).show();
            return;
        }

        // The field stays disabled until the reply, so the text parsed again on success is the
        // same as the text that was sent.
        additionalChargeEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText(getString(R.string.saving));

        ServiceAdapter connector = new ServiceAdapter("edit_order_details_additional_charge/update_additional_charge", true,
                new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject JSONResult) {
                        // Check if returned successfully
                        if(result.equals("SUCCESS")) {
                            try {
                                // "return_data" is read as a string here. If it is missing,
                                // getString throws and the catch shows the failure toast.
                                if(JSONResult.getString("return_data").equals("SUCCESS")) {
                                    // The value is parsed again from the field, with the same
                                    // helper and arguments as the request, so the local order gets
                                    // exactly what was sent.
                                    orderItem.setAdditionalCharge(
                                            AppGlobal.getDoubleFromLocalizedString(additionalChargeEdit.getText().toString(), 2));
                                    // Must follow setAdditionalCharge so the recomputed order
                                    // amount includes the new charge; if the two calls were
                                    // swapped, the old charge would be used.
                                    orderItem.updateOrderAmount();

                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("orderItem", orderItem);

                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtras(bundle);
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

                        // Unlocks the form for every outcome, so the user can correct the value
                        // and retry.
                        additionalChargeEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText(getString(R.string.save));
                    }
                });
        // The charge is sent as a number, not as the localized text shown in the field.
        connector.execute(
                new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, Object>("order_id", orderItem.getOrderId()),
                new Pair<String, Object>("additional_charge",
                        AppGlobal.getDoubleFromLocalizedString(additionalChargeEdit.getText().toString(), 2))
        );
    }
}
