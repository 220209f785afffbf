package com.taltevik.sale.activity.user;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.data.UserItem;

import org.json.JSONObject;

/**
 * Changes the signed-in user's password. On success the auth token is recomputed from the new
 * password (as at login) and saved, the server's new password expiry date is kept, and the screen
 * closes with RESULT_OK. Started with the extra "passwordExpired" by MainActivity when the password
 * has expired: then leaving without a change returns RESULT_CANCELED, and MainActivity logs out.
 */
public class ChangePasswordActivity extends BasicActivity {
    private EditText oldPasswordEdit;
    private EditText newPasswordEdit;
    private EditText confirmPasswordEdit;
    private Button saveButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        oldPasswordEdit = findViewById(R.id.changePasswordOldPasswordEdit);
        newPasswordEdit = findViewById(R.id.changePasswordNewPasswordEdit);
        confirmPasswordEdit = findViewById(R.id.changePasswordConfirmPasswordEdit);
        saveButton = findViewById(R.id.changePasswordSaveButton);

        if (getIntent().getBooleanExtra("passwordExpired", false)) {
            findViewById(R.id.changePasswordExpiredText).setVisibility(View.VISIBLE);
        }

        setResult(RESULT_CANCELED);
    }

    public void backButtonPress(View v) {
        setResult(RESULT_CANCELED);
        finish();
    }

    public void saveButtonPress(View v) {
        final String oldPassword = oldPasswordEdit.getText().toString();
        final String newPassword = newPasswordEdit.getText().toString();
        String confirmPassword = confirmPasswordEdit.getText().toString();

        if (oldPassword.equals("") || newPassword.equals("") || confirmPassword.equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.change_password_please_fill_in_all_fields), Toast.LENGTH_LONG).show();
            return;
        }
        if (!newPassword.equals(confirmPassword)) {
            Toast.makeText(getApplicationContext(), getString(R.string.change_password_passwords_do_not_match), Toast.LENGTH_LONG).show();
            return;
        }

        setInputEnabled(false);
        saveButton.setText(getString(R.string.saving));

        new ServiceAdapter("change_password/update_password", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String resultCode, JSONObject json) {
                if (resultCode.equals("SUCCESS")) {
                    // The request went out with the old token; from now on the server expects
                    // the one made from the new password.
                    UserItem user = AppGlobal.getInstance().getUser();
                    String token = AppGlobal.md5(user.getUserId() + AppGlobal.md5(newPassword));
                    user.setToken(token);
                    // The server sets a new expiry date along with the new password.
                    user.setPasswordExpiryDate(json.optJSONObject("return_data").optString("password_expiry_date"));

                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ChangePasswordActivity.this).edit();
                    editor.putString("userToken", token);
                    editor.apply();

                    Toast.makeText(getApplicationContext(), getString(R.string.change_password_password_changed), Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                    return;
                }

                if (resultCode.equals("INCORR_PASSWORD")) {
                    Toast.makeText(getApplicationContext(), getString(R.string.change_password_old_password_is_incorrect), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_save), Toast.LENGTH_LONG).show();
                }
                setInputEnabled(true);
                saveButton.setText(getString(R.string.save));
            }
        }).execute(new Pair<String, String>("old_password", oldPassword),
                new Pair<String, String>("new_password", newPassword));
    }

    private void setInputEnabled(boolean enabled) {
        oldPasswordEdit.setEnabled(enabled);
        newPasswordEdit.setEnabled(enabled);
        confirmPasswordEdit.setEnabled(enabled);
        saveButton.setEnabled(enabled);
    }
}
