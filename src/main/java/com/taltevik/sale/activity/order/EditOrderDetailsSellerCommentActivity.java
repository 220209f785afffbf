/*
 * Lets the user edit the seller comment on an order, save it to the server and return the updated
 * order to the caller. onCreate reads the order from the "orderItem" extra and prefills the
 * comment. saveButtonPress locks the form and sends the shop id, order id and comment. On a
 * confirmed save the listener updates the order, sets RESULT_OK and finishes. Otherwise it shows a
 * failure toast. It unlocks the form after every reply.
 */
package com.taltevik.sale.activity.order;

import android.content.Context;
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

public class EditOrderDetailsSellerCommentActivity extends BasicActivity {

    private EditText commentEdit;
    private Button saveButton;

    /**
     * Shared by onCreate and the save callback. It is changed only after a confirmed save and is
     * then sent back as the result.
     */
    private OrderItem orderItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_seller_comment);

        // The caller must supply an OrderItem under "orderItem". If the intent has no extras, this
        // line throws.
        orderItem = (OrderItem) getIntent().getExtras().getSerializable("orderItem");

        commentEdit = findViewById(R.id.editOrderDetailsSellerCommentEdit);
        saveButton = findViewById(R.id.editOrderDetailsSellerCommentSaveButton);

        commentEdit.setText(orderItem.getSellerComment());
    }


    public void backButtonPress(View view) {
        finish();
    }

    public void saveButtonPress(View view){

        // Disabling the controls keeps the comment unchanged while the request runs and prevents a
        // second request from a repeated tap.
        commentEdit.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText(getString(R.string.saving));

        ServiceAdapter serviceAdapter = new ServiceAdapter("edit_order_details_seller_comment/update_seller_comment", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String serviceStatus, JSONObject jsonData) {

                // Both the service status and "return_data" must equal "SUCCESS". A non-success
                // value or a JSON error leads to the failed_to_save toast.
                if (serviceStatus.equals("SUCCESS")){
                    try{
                        if(jsonData.getString("return_data").equals("SUCCESS")){

                            // The comment field was disabled during the request, so the text
                            // stored here matches the text the server saved.
                            orderItem.setSellerComment(commentEdit.getText().toString());

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderItem", orderItem);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            // The caller receives the updated order under the same "orderItem"
                            // key.
                            setResult(RESULT_OK, intent);

                            EditOrderDetailsSellerCommentActivity.this.finish();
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

                // Runs on every path, including after finish(), and returns the controls to their
                // editable state.
                commentEdit.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText(getString(R.string.save));
            }
        });

        // The comment is read from the field at send time, and the shop id comes from the global
        // current shop.
        serviceAdapter.execute(new Pair<String, String>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, String>("order_id", orderItem.getOrderId()),
                new Pair<String, String>("comment", commentEdit.getText().toString()));
    }
}
