/*
 * Lets the user edit the receipt printer paper size, prefilled from AppGlobal's receipt printer
 * settings. Saving accepts only whole numbers from 40 to 120 inclusive. Any other input shows a
 * toast and keeps the screen open. Valid input is stored as text in the in-memory settings,
 * persisted to the default SharedPreferences, and the screen closes with RESULT_OK.
 */
package com.taltevik.sale.activity.settings;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.BasicActivity;

public class SettingsReceiptPrinterPaperSizeActivity extends BasicActivity {
    private EditText editText;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_receipt_printer_paper_size);

        editText=findViewById(R.id.settingsReceiptPrinterPaperSizeEdit);

        //Load data into views
        editText.setText(AppGlobal.getInstance().getReceiptPrinterSettings().getPaperSize());
    }

    public void backButtonPress(View view){
        // Leaves without saving or setting a result.
        finish();
    }
    public void saveButtonPress(View view){
        // isInteger is checked first and the || short-circuits, so valueOf only parses text that
        // has passed it. "40" and "120" are accepted, while "39", "121" or "abc" show the toast.
        if(!AppGlobal.isInteger(editText.getText().toString())
                ||Integer.valueOf(editText.getText().toString())<40
                ||Integer.valueOf(editText.getText().toString())>120){
            Toast.makeText(getApplicationContext(),getString(R.string.settings_receipt_printer_paper_size_must_between_40_120),Toast.LENGTH_LONG).show();
        }else{
            //Save to static data class
            AppGlobal.getInstance().getReceiptPrinterSettings().setPaperSize(editText.getText().toString());

            //Save to device SharedPreferences
            AppGlobal.getInstance().getReceiptPrinterSettings().persistData(PreferenceManager.getDefaultSharedPreferences(this));

            //Go back
            setResult(RESULT_OK);
            finish();
        }
    }
}
