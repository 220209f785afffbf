/*
 * Edits the printer DPI as text and saves it only when it is an integer from 100 to 300 inclusive.
 * A valid value is saved to the shared settings, returns RESULT_OK and closes the screen; any
 * other input shows a toast and keeps the screen open.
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

/**
 * 打印机DPI设置
 */
public class SettingsReceiptPrinterDPIActivity extends BasicActivity {

	private EditText editText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_receipt_printer_d_p_i);

		editText = findViewById(R.id.settingsReceiptPrinterDPIEdit);
		editText.setText(AppGlobal.getInstance().getReceiptPrinterSettings().getPrinterDPI());
	}

	public void backButtonPress(View v) {
		finish();
	}

	public void saveButtonPress(View v) {

		// Because && stops at the first false test, Integer.valueOf runs only on text that passed
		// isInteger. For example, "203" is saved, while "99", "301" and "abc" are rejected.
		if (AppGlobal.isInteger(editText.getText().toString()) && Integer.valueOf(editText.getText().toString()) >= 100
				&& Integer.valueOf(editText.getText().toString()) <= 300) {
			// The value is stored as the typed string, not as a number.
			AppGlobal.getInstance().getReceiptPrinterSettings().setPrinterDPI(editText.getText().toString());
			AppGlobal.getInstance().getReceiptPrinterSettings().persistData(PreferenceManager.getDefaultSharedPreferences(this));
			setResult(RESULT_OK);
			finish();
		} else {
			Toast.makeText(getApplicationContext(), getString(R.string.settings_receipt_printer_dpi_must_between_100_300), Toast.LENGTH_LONG)
					.show();
		}

	}

}
