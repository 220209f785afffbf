package com.taltevik.sale.activity.user;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.activity.MainActivity;
import com.taltevik.sale.data.ShopItem;
import com.taltevik.sale.data.UserItem;

/**
 * The signed-in account: who is signed in and to which shop, with change password and log out.
 */
public class UserActivity extends BasicActivity {
    private TextView userIdText;
    private TextView shopText;
    private LinearLayout passwordExpiryView;
    private TextView passwordExpiryText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);

        userIdText = findViewById(R.id.userUserIdText);
        shopText = findViewById(R.id.userShopText);
        passwordExpiryView = findViewById(R.id.userPasswordExpiryView);
        passwordExpiryText = findViewById(R.id.userPasswordExpiryText);
    }

    // Also on coming back from a password change, which sets a new expiry date.
    @Override
    protected void onResume() {
        super.onResume();
        refreshUI();
    }

    private void refreshUI() {
        UserItem user = AppGlobal.getInstance().getUser();
        userIdText.setText(user != null ? user.getUserId() : "");

        // The shop shows as "name (code)", or the name alone when there is no code.
        ShopItem shop = AppGlobal.getInstance().getShop();
        if (shop == null) {
            shopText.setText("");
        } else if (TextUtils.isEmpty(shop.getShopCode()) || shop.getShopCode().equals("null")) {
            shopText.setText(shop.getShopName());
        } else {
            shopText.setText(shop.getShopName() + " (" + shop.getShopCode() + ")");
        }

        // A JSON null arrives as the text "null"; such a date is not shown.
        String expiry = user != null ? user.getPasswordExpiryDate() : null;
        if (TextUtils.isEmpty(expiry) || expiry.equals("null")) {
            passwordExpiryView.setVisibility(View.GONE);
        } else {
            passwordExpiryView.setVisibility(View.VISIBLE);
            passwordExpiryText.setText(expiry);
        }
    }

    public void backButtonPress(View v) {
        finish();
    }

    public void changePasswordPress(View v) {
        startActivity(new Intent(this, ChangePasswordActivity.class));
    }

    public void logoutButtonPress(View v) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.user_are_you_sure_you_want_to_log_out))
                .setPositiveButton(getString(R.string.user_log_out), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        logout();
                    }
                })
                .setNegativeButton(getString(R.string.cancel), null)
                .show();
    }

    /**
     * MainActivity clears the saved session and shows its login form on LogoutEvent. Bringing it
     * back to the top closes this screen and Home above it.
     */
    private void logout() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("LogoutEvent"));

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
}
