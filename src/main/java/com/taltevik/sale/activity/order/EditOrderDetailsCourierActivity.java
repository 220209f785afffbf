/*
 * Edits an order's courier name, courier website and tracking id. onCreate prefills the three
 * fields from the OrderItem under "orderItem" and starts loading the shop's couriers. Until that
 * load succeeds, the select button is disabled and shows loading text. Choosing a courier from the
 * select button's context menu fills the name and website. The scan button opens ScannerActivity,
 * whose result fills the tracking id. Saving locks all controls and sends the three fields. On
 * success it copies them into the order and returns it to the caller; otherwise it shows a failure
 * toast and unlocks the controls.
 */
package com.taltevik.sale.activity.order;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.activity.ScannerActivity;
import com.taltevik.sale.data.CourierItem;
import com.taltevik.sale.data.OrderItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditOrderDetailsCourierActivity extends BasicActivity {
    private OrderItem orderItem;
    /**
     * Remains null until loadCouriers parses a full list; the menu code and selectButtonPress
     * check for null before using it.
     */
    private ArrayList<CourierItem> couriers = null;

    private EditText nameEdit;
    private EditText websiteEdit;
    private EditText trackingEdit;
    private Button selectButton;
    private Button scanButton;
    private Button saveButton;

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_order_details_courier);

        orderItem = (OrderItem) getIntent().getExtras().getSerializable("orderItem");

        nameEdit = findViewById(R.id.editOrderDetailsCourierNameEdit);
        websiteEdit = findViewById(R.id.editOrderDetailsCourierWebsiteEdit);
        trackingEdit = findViewById(R.id.editOrderDetailsCourierTrackingEdit);
        selectButton = findViewById(R.id.editOrderDetailsCourierSelectButton);
        scanButton = findViewById(R.id.editOrderDetailsCourierScanButton);
        saveButton = findViewById(R.id.editOrderDetailsCourierSaveButton);

        nameEdit.setText(orderItem.getCourierName());
        websiteEdit.setText(orderItem.getCourierWebsite());
        trackingEdit.setText(orderItem.getTrackingId());

        // Registering the button lets selectButtonPress open its menu with openContextMenu.
        registerForContextMenu(selectButton);
        // The load is asynchronous, so the menu can only list couriers after the reply arrives.
        loadCouriers();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle(getString(R.string.order_courier_select_courier));

        if(couriers != null) {
            for(CourierItem courier : couriers) {
                // Every entry gets the button's id as its item id, so entries differ only by
                // title. onContextItemSelected therefore matches couriers by name.
                menu.add(Menu.NONE, v.getId(), Menu.NONE, courier.getCourierName());
            }
        }

        // Cancel is always the last entry, and appears even when no couriers are loaded.
        menu.add(Menu.NONE, v.getId(), Menu.NONE, getString(R.string.cancel));
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Title matching means a courier whose name equals the cancel string would be treated as
        // cancel.
        if(item.getTitle().equals(getString(R.string.cancel))) {return false;}
        for(CourierItem courier : couriers) {
            // When several couriers share a name, the first one in the list wins. The tracking id
            // is left unchanged.
            if(courier.getCourierName().equals(item.getTitle())) {
                nameEdit.setText(courier.getCourierName());
                websiteEdit.setText(courier.getCourierWebsite());
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is not checked; the scanner, started with code 0, is the only activity
        // this screen starts for a result.
        super.onActivityResult(requestCode, resultCode, data);

        // Check if a valid result was returned
        if(resultCode == RESULT_OK) {
            // On RESULT_OK the intent is expected to carry the scanned text under
            // ScannerActivity.EXTRA_SCAN_RESULT.
            String result = data.getStringExtra(ScannerActivity.EXTRA_SCAN_RESULT);

            // Set the text of the tracking id
            trackingEdit.setText(result);
        }
    }

    private void loadCouriers() {
        // Disable select button and show the loading text
        selectButton.setEnabled(false);
        // The loading text stays until the load succeeds; on failure the button keeps it and stays
        // disabled.
        selectButton.setText(getString(R.string.loading));

        ServiceAdapter connector = new ServiceAdapter("edit_order_details_courier/load", true,
                new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String result, JSONObject JSONResult) {
                        // Check if returned successfully
                        if(result.equals("SUCCESS")) {
                            try {
                                // A missing "return_data" or "couriers" entry throws and ends in
                                // the failure toast.
                                JSONObject returnData = JSONResult.getJSONObject("return_data");

                                JSONArray returnCouriers = returnData.getJSONArray("couriers");
                                // The list is built in a temporary copy and assigned only after
                                // every entry parses. An error partway through therefore leaves
                                // couriers null rather than half-filled.
                                ArrayList<CourierItem> tempCouriers = new ArrayList<>();
                                for(int i = 0; i < returnCouriers.length(); i++) {
                                    tempCouriers.add(new CourierItem(returnCouriers.getJSONObject(i)));
                                }
                                couriers = tempCouriers;

                                // Enabled only on success, which is what keeps the menu
                                // unreachable before a list exists.
                                selectButton.setEnabled(true);
                                selectButton.setText(getString(R.string.order_courier_select));
                            } catch (Exception e) {
                                Toast.makeText(getApplicationContext(),
                                        getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        }
                    }
                });
        // The courier list is requested for the current shop only, not for a particular order.
        connector.execute(
                new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId())
        );
    }

    public void backButtonPress(View view) {
        finish();
    }

    public void selectButtonPress(View view) {
        // The save handler enables this button again even if couriers never loaded, so this null
        // check is what keeps an empty menu closed.
        if(couriers != null) {
            openContextMenu(view);
        }
    }

    public void scanButtonPress(View view) {
        Intent scannerIntent = new Intent(this, ScannerActivity.class);
        // Request code 0 is what onActivityResult receives; the result is read there.
        startActivityForResult(scannerIntent, 0);
    }

    public void saveButtonPress(View view) {
        // All six controls are disabled, not just the fields, so neither a menu pick nor a scan
        // can change the text while the save is pending.
        nameEdit.setEnabled(false);
        websiteEdit.setEnabled(false);
        trackingEdit.setEnabled(false);
        selectButton.setEnabled(false);
        scanButton.setEnabled(false);
        saveButton.setEnabled(false);
        saveButton.setText(getString(R.string.saving));

        ServiceAdapter connector = new ServiceAdapter("edit_order_details_courier/update_courier", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String result, JSONObject JSONResult) {
                // Check if returned successfully
                if(result.equals("SUCCESS")) {
                    try {
                        if(JSONResult.getString("return_data").equals("SUCCESS")) {
                            // The fields are still disabled here, so the copied values equal the
                            // ones that were sent.
                            orderItem.setCourierName(nameEdit.getText().toString());
                            orderItem.setCourierWebsite(websiteEdit.getText().toString());
                            orderItem.setTrackingId(trackingEdit.getText().toString());

                            Bundle bundle = new Bundle();
                            bundle.putSerializable("orderItem", orderItem);

                            Intent returnIntent = new Intent();
                            returnIntent.putExtras(bundle);
                            // The caller receives the updated order under "orderItem".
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

                nameEdit.setEnabled(true);
                websiteEdit.setEnabled(true);
                trackingEdit.setEnabled(true);
                // Re-enabled for every outcome, regardless of whether the courier list loaded.
                selectButton.setEnabled(true);
                scanButton.setEnabled(true);
                saveButton.setEnabled(true);
                saveButton.setText(getString(R.string.save));
            }
        });
        // All three values are sent as plain text with no validation, so empty strings are
        // allowed.
        connector.execute(
                new Pair<String, Object>("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair<String, Object>("order_id", orderItem.getOrderId()),
                new Pair<String, Object>("courier_name", nameEdit.getText().toString()),
                new Pair<String, Object>("courier_website", websiteEdit.getText().toString()),
                new Pair<String, Object>("tracking_id", trackingEdit.getText().toString())
        );
    }
}
