/*
 * Shows a refund's amount and time as read-only text and lets the user edit its notes, save them
 * to the server and hand the updated refund back to the caller. onCreate reads the refund from the
 * launching intent and fills the views. saveButtonPress locks the form and sends the shop, order
 * and refund ids with the notes through ServiceAdapter. Its listener either returns the refund
 * with RESULT_OK and finishes, or shows a failure toast, and then unlocks the form in every case.
 */
package com.taltevik.sale.activity.order;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.data.OrderRefundItem;

import org.json.JSONObject;

public class EditOrderDetailsRefundActivity extends AppCompatActivity {

    private TextView amountText;
    private TextView timeText;
    private EditText notesEdit;
    private Button saveButton;

    /**
     * The refund passed in by the caller. The save callback changes its notes in place and returns
     * this same object as the result.
     */
    private OrderRefundItem orderRefundItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_refund);

        // The caller must put an OrderRefundItem under the "orderRefundItem" extra. If the intent
        // has no extras, this line throws.
        orderRefundItem = (OrderRefundItem) getIntent().getExtras().getSerializable("orderRefundItem");

        amountText = findViewById(R.id.editOrderDetailsRefundAmountText);
        timeText = findViewById(R.id.editOrderDetailsRefundTimeText);
        notesEdit = findViewById(R.id.editOrderDetailsRefundNotesEdit);
        saveButton = findViewById(R.id.editOrderDetailsRefundSaveButton);

        // The amount is shown with two fraction digits, localized by AppGlobal.
        amountText.setText(AppGlobal.getLocalizedStringFromDouble(orderRefundItem.getRefundAmount(), 2));
        timeText.setText(orderRefundItem.getRefundTime());
        notesEdit.setText(orderRefundItem.getNotes());
    }


    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view){

        // Locking the field and button while the request runs keeps the notes fixed during the
        // save and stops a double tap from sending a second request.
        notesEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText(getString(R.string.saving));

        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_order_details_refund/update_notes", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String serviceStatus, JSONObject jsonData) {

                // Success needs two checks: the service status and the "return_data" string must
                // both be "SUCCESS". Any other value, or a missing key that makes getString throw,
                // ends in the same failed_to_save toast.
                if (serviceStatus.equals("SUCCESS")){
                    try{
                        if(jsonData.getString("return_data").equals("SUCCESS")){

                            // The notes are copied only after the server confirms the save. The
                            // field was disabled during the request, so this is the text that was
                            // sent.
                            orderRefundItem.setNotes(notesEdit.getText().toString());

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderRefundItem", orderRefundItem);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            // The result goes back under the same "orderRefundItem" key the caller
                            // used, and it must be set before finish().
                            setResult(RESULT_OK, intent);

                            EditOrderDetailsRefundActivity.this.finish();
                        } else {
                            Context context = getApplicationContext();
                            CharSequence text = getString(R.string.failed_to_save);
                            int duration = Toast.LENGTH_LONG;

                            Toast toast = Toast.makeText(context, text, duration);
                            toast.show();
                        }
                    }catch (Exception ex){
                        Context context = getApplicationContext();
                        CharSequence text = getString(R.string.failed_to_save);
                        int duration = Toast.LENGTH_LONG;

                        Toast toast = Toast.makeText(context, text, duration);
                        toast.show();
                    }
                } else{
                    Context context = getApplicationContext();
                    CharSequence text = getString(R.string.failed_to_save);
                    int duration = Toast.LENGTH_LONG;

                    Toast toast = Toast.makeText(context, text, duration);
                    toast.show();
                }

                // Runs after every outcome, even after finish() has been called, and restores the
                // field, the button and the button label.
                notesEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText(getString(R.string.save));
            }
        });

        // The shop id comes from the global current shop. The notes are read from the field when
        // the request is built.
        serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("order_id", orderRefundItem.getOrderId()),
                new Pair<String, String>("refund_id", orderRefundItem.getOrderRefundId()),
                new Pair<String, String>("notes", notesEdit.getText().toString()));
    }
}
