/*
 * Lets the user edit the receipt printer's network IP address and port, with both fields prefilled
 * from the receipt printer settings held by AppGlobal. Saving checks the IP text against
 * Patterns.IP_ADDRESS first and the port second, and shows a toast for whichever check fails
 * first. Only when both pass are the values written to the in-memory settings, persisted to the
 * default SharedPreferences, and the screen closed with RESULT_OK.
 */
package com.taltevik.sale.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.BasicActivity;

public class SettingsReceiptPrinterIPPortActivity extends BasicActivity {
    private EditText ipEditText;
    private EditText portEditText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_receipt_printer_i_p_port);

        ipEditText=findViewById(R.id.settingsReceiptPrinterIPEdit);
        portEditText=findViewById(R.id.settingsReceiptPrinterPortEdit);

        //Load data into views
        ipEditText.setText(AppGlobal.getInstance().getReceiptPrinterSettings().getIpAddress());
        portEditText.setText(AppGlobal.getInstance().getReceiptPrinterSettings().getPort());
    }

    public void backButtonPress(View view){
        // No result is set, so the caller gets the Android default of RESULT_CANCELED and nothing
        // is saved.
        finish();
    }
    public void saveButtonPress(View view){
        if(!ipEditText.getText().toString().equals("") && Patterns.IP_ADDRESS.matcher(ipEditText.getText().toString()).matches()){
            // The && chain short-circuits, so parseInt only runs after the empty and isInteger
            // checks have passed. For example, "9100" is accepted, while "0" or "70000" fails the
            // 1 to 65535 range and shows the port toast.
            if(!portEditText.getText().toString().equals("")&&AppGlobal.isInteger(portEditText.getText().toString())&&Integer.parseInt(portEditText.getText().toString())>0&&Integer.parseInt(portEditText.getText().toString())<=65535){
                //Save to static data class
                AppGlobal.getInstance().getReceiptPrinterSettings().setIpAddress(ipEditText.getText().toString());
                // The port is stored as the entered text, a whole number from 1 to 65535.
                AppGlobal.getInstance().getReceiptPrinterSettings().setPort(portEditText.getText().toString());

                //Save to device SharedPreferences
                AppGlobal.getInstance().getReceiptPrinterSettings().persistData(PreferenceManager.getDefaultSharedPreferences(this));

                //Go back
                setResult(RESULT_OK);
                // setResult comes before finish so the caller sees RESULT_OK.
                finish();
            }else{
                Toast.makeText(getApplicationContext(),getString(R.string.settings_receipt_printer_network_port_invalid),Toast.LENGTH_LONG).show();
            }
        }else{
            Toast.makeText(getApplicationContext(),getString(R.string.settings_receipt_printer_network_ip_invalid),Toast.LENGTH_LONG).show();
        }
    }
}
