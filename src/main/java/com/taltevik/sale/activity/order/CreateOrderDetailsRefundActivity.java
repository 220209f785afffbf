/*
 * Records a refund against the order passed in through the "orderItem" extra. onCreate restricts
 * the amount field to digits and the app's decimal point. saveButtonPress checks the amount, locks
 * the form and posts shop, order, amount and notes to the refund endpoint. The reply's refund id
 * decides the outcome: a positive id returns the new OrderRefundItem to the caller with RESULT_OK,
 * -2 and -3 show specific messages, and anything else shows a generic failure. The form is
 * unlocked again after every reply.
 */
package com.taltevik.sale.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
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
import com.taltevik.sale.data.OrderRefundItem;

import org.json.JSONObject;

public class CreateOrderDetailsRefundActivity extends BasicActivity {
    /**
     * Order deserialized from the launching intent; only its id is used here.
     */
    private OrderItem orderItem;

    private EditText amountEdit;
    private EditText notesEdit;
    private Button saveButton;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_order_details_refund);

        // The intent must carry extras with an "orderItem" entry; there is no fallback if it is
        // absent.
        orderItem = (OrderItem)getIntent().getExtras().getSerializable("orderItem");

        amountEdit = findViewById(R.id.createOrderDetailsRefundAmountEdit);
        notesEdit = findViewById(R.id.createOrderDetailsRefundNotesEdit);
        saveButton = findViewById(R.id.createOrderDetailsRefundSaveButton);

        // Allow only digits and the decimal point in the amount edit
        amountEdit.setKeyListener(DigitsKeyListener.
                getInstance("0123456789" + AppGlobal.getInstance().getDecimalPoint()));
    }

    public void backButtonPress(View view) {
        finish();
    }
    //保存按钮
    public void saveButtonPress(View view) {
        // Check if the amount is entered and valid
        if(TextUtils.isEmpty(amountEdit.getText().toString()) || !AppGlobal.isDouble(amountEdit.getText().toString())) {
            // Empty text, or text that AppGlobal.isDouble rejects, stops here before any request
            // is sent.
            Toast.makeText(getApplicationContext(), getString(R.string.order_enter_refund_amount), Toast.LENGTH_LONG).show();
            return;
        }

        // Locking the inputs keeps the same refund from being submitted twice while the request is
        // pending, and keeps the text fixed until the reply arrives.
        amountEdit.setEnabled(false);
        notesEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText(getString(R.string.saving));

       ServiceAdapter connector = new ServiceAdapter("create_order_details_refund/create_refund", true,
                new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject JSONResult) {
                        // Check if returned successfully
                        if(result.equals("SUCCESS")) {
                            try {
                                // A missing or non-object "return_data" throws, which falls into
                                // the catch below and shows the generic failure.
                                JSONObject refundObject = JSONResult.getJSONObject("return_data");

                                OrderRefundItem refund = new OrderRefundItem(refundObject);
                                // The id arrives as a string, so it is parsed before the sign
                                // check. For example, "15" gives 15 and succeeds, while "-2" gives
                                // -2 and falls through to the checks below. A non-numeric id
                                // throws NumberFormatException, which is caught below.
                                int nRefundID = Integer.valueOf(refund.getOrderRefundId());
                                if( nRefundID>0)
                                {
                                    Bundle bundle = new Bundle();
                                    bundle.putSerializable("orderRefundItem", refund);

                                    Intent returnIntent = new Intent();
                                    returnIntent.putExtras(bundle);
                                    // The caller receives the created refund in its
                                    // onActivityResult under the "orderRefundItem" key.
                                    setResult(RESULT_OK, returnIntent);

                                    // finish() does not end this method, so the unlock steps below
                                    // still run.
                                    finish();
                                }
                                else  if (refund.getOrderRefundId().equals("-2") ){
                                    // For -2 and -3 the screen stays open with the entered values,
                                    // so the user can change the amount and try again.
                                    Toast.makeText(getApplicationContext(), getString(R.string.order_max_number_refund_records_reached), Toast.LENGTH_LONG).show();
                                } else  if (refund.getOrderRefundId().equals("-3") ){
                                    Toast.makeText(getApplicationContext(), getString(R.string.order_failed_added_refund_exceed_amount), Toast.LENGTH_LONG).show();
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

                        // Runs for every outcome, so a failed save can be retried.
                        amountEdit.setEnabled(true);
                        notesEdit.setEnabled(true);
                        saveButton.setEnabled(true);
                        saveButton.setText(getString(R.string.save));
                    }
        });

        // The amount goes out as a number parsed from the localized text by
        // AppGlobal.getDoubleFromLocalizedString with 2. The notes are sent as typed, including an
        // empty string.
        connector.execute(
                new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, Object>("order_id", orderItem.getOrderId()),
                new Pair<String, Object>("refund_amount", AppGlobal.getDoubleFromLocalizedString(amountEdit.getText().toString(), 2)),
                new Pair<String, Object>("notes", notesEdit.getText().toString())
        );
    }
}
