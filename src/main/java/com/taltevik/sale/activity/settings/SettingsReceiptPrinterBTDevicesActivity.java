/*
 * Lists the Bluetooth devices already paired with the phone and saves the tapped one's address as
 * the receipt printer's Bluetooth device. Devices load only once the permission is held: either
 * right away in onCreate, or after the user grants both requested permissions. Picking a device
 * saves the setting, sets RESULT_OK and finishes, so the settings screen redraws with the new
 * address. No discovery is run, so unpaired printers never show up here.
 */
package com.taltevik.sale.activity.settings;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;

import java.util.ArrayList;
import java.util.Set;

public class SettingsReceiptPrinterBTDevicesActivity extends AppCompatActivity {
    /**
     * Request code sent with the permission request and matched in onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_BLUETOOTH = 100;

    private BluetoothAdapter mBtAdapter;
    private ListView pairedListView;
    private TextView noDeviceTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_receipt_printer_b_t_devices);

        pairedListView = findViewById(R.id.settingsReceiptPrinterBTDeviceListView);
        noDeviceTextView = findViewById(R.id.settingsReceiptPrinterBTDevicesNoDeviceTextView);

        // 检查蓝牙权限
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT)
                != PackageManager.PERMISSION_GRANTED) {
            // Requests connect and scan together. The result handler then loads devices only if
            // both were granted.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN},
                    MY_PERMISSIONS_REQUEST_BLUETOOTH);
        } else {
            loadDevices();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_BLUETOOTH: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    loadDevices();
                } else {
                    // no permission
                    Toast.makeText(getApplicationContext(), getString(R.string.scanner_failed_to_grant_permission), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    private void loadDevices() {
        mBtAdapter = BluetoothAdapter.getDefaultAdapter();
        // Without Bluetooth hardware, the "no device" text is shown and the list is left
        // untouched.
        if (mBtAdapter == null) {
            // 设备不支持蓝牙
            noDeviceTextView.setVisibility(View.VISIBLE);
            return;
        }
        Set<BluetoothDevice> pairedDevices = mBtAdapter.getBondedDevices();
        ArrayList<BluetoothDevice> list = new ArrayList<>();
        // The bonded set is copied into a list because the adapter needs access by position.
        if (pairedDevices.size() > 0) {
            pairedListView.setVisibility(View.VISIBLE);
            for (BluetoothDevice device : pairedDevices) {
                list.add(device);
            }
            ItemListAdapter adapter = new ItemListAdapter(this, list);
            pairedListView.setAdapter(adapter);
            pairedListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // getItemAtPosition goes through ItemListAdapter.getItem, so it returns the
                    // BluetoothDevice at that position.
                    BluetoothDevice item = (BluetoothDevice) parent.getItemAtPosition(position);
                    if (item != null) {
                        AppGlobal.getInstance().getReceiptPrinterSettings().setBtDeviceAddress(item.getAddress());
                        AppGlobal.getInstance().getReceiptPrinterSettings().persistData(PreferenceManager.getDefaultSharedPreferences(SettingsReceiptPrinterBTDevicesActivity.this));
                        // The caller redraws on any result, so RESULT_OK only marks that a device
                        // was chosen.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            });
        } else {
            noDeviceTextView.setVisibility(View.VISIBLE);
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    /**
     * Adapter over a fixed list of paired devices. getView inflates a fresh row on every call
     * instead of reusing convertView.
     */
    public class ItemListAdapter extends BaseAdapter {
        private ArrayList<BluetoothDevice> mList;
        private Context context;

        public ItemListAdapter(Context context, ArrayList<BluetoothDevice> list) {
            mList = list;
            this.context = context;
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the row id, since devices have no numeric id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = inflater.inflate(R.layout.listview_settings_receipt_printer_bt_devices_cell, parent, false);

            TextView textView = rowView.findViewById(R.id.settingsReceiptPrinterBTDeviceNameText);

            BluetoothDevice item = (BluetoothDevice) getItem(position);
            // The device name goes on the first line and its address on the second.
            textView.setText(item.getName() + "\n" + item.getAddress());

            return rowView;
        }
    }

}
