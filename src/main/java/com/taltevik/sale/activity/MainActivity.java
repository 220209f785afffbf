/*
 * Entry screen that signs a user in and loads the session data before opening HomeActivity.
 * onCreate points ImageManager at the cache folder, starts the printer helper, loads receipt
 * printer settings from default shared preferences into AppGlobal, and then either resumes with a
 * stored userId and userToken or shows the login form. loginButtonPress posts the credentials to
 * "main/login", stores a derived token and calls loadInitData, which fills AppGlobal with the
 * user, currencies, shop, number format, an empty cart, print templates and resource URLs, then
 * goes through an optional update dialog to checkValidShop. checkValidShop opens HomeActivity, the
 * change-password screen when the password has expired, or logs out when there is no valid shop.
 * Local "LogoutEvent" and "ExitEvent" broadcasts trigger logout and finish.
 */
package com.taltevik.sale.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.Endpoints;
import com.taltevik.sale.ImageManager;
import com.taltevik.sale.R;
import com.taltevik.sale.ReceiptPrinterSettings;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.SunmiPrintHelper;
import com.taltevik.sale.activity.user.ChangePasswordActivity;
import com.taltevik.sale.data.AppVersionItem;
import com.taltevik.sale.data.CartItem;
import com.taltevik.sale.data.CurrencyItem;
import com.taltevik.sale.data.OrderPrintTemplateItem;
import com.taltevik.sale.data.ShopItem;
import com.taltevik.sale.data.UserItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends BasicActivity {
    /**
     * Request code for the forced password change; onActivityResult acts only on this code.
     */
    private static final int ACTIVITY_CHANGE_PASSWORD = 322;

    private LinearLayout loginView;
    private LinearLayout loadingView;
    private EditText usernameEdit;
    private EditText passwordEdit;
    private Button loginButton;
    /**
     * Holds the typed password from the button press until the asynchronous login reply, where it
     * is hashed into the token, so later edits to the field do not change it.
     */
    private String passwordCache;

    /**
     * Registered in onCreate and unregistered in onDestroy, so other screens can return the app to
     * the login form by broadcasting "LogoutEvent".
     */
    BroadcastReceiver mLogoutEventMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            logout();
        }
    };

    /**
     * HomeActivity sends "ExitEvent" when back is pressed, so this closes the login screen left
     * underneath it.
     */
    BroadcastReceiver mExitEventMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            finish();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        getWindow().setStatusBarColor(Color.WHITE);

        // init the image manager
        String absPath = getCacheDir().getAbsolutePath();
        // The app cache directory is handed to ImageManager here, before this activity opens any
        // screen that reads shop logos.
        ImageManager.getInstance().init(absPath);
        // bind the built-in printer service of SUNMI devices (does nothing elsewhere)
        SunmiPrintHelper.getInstance().init(this);

        loginView = findViewById(R.id.mainLoginView);
        loadingView = findViewById(R.id.mainLoadingView);
        usernameEdit = findViewById(R.id.mainUsernameEdit);
        passwordEdit = findViewById(R.id.mainPasswordEdit);
        loginButton = findViewById(R.id.mainLoginButton);
        // Both receivers live for the whole life of this activity; onDestroy removes the same two.
        LocalBroadcastManager.getInstance(this).registerReceiver(mLogoutEventMessageReceiver, new IntentFilter("LogoutEvent"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mExitEventMessageReceiver, new IntentFilter("ExitEvent"));
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Printer settings come from the same default preferences as the login data and are put in
        // AppGlobal for other screens to read.
        ReceiptPrinterSettings rps = new ReceiptPrinterSettings();
        rps.loadData(prefs);
        AppGlobal.getInstance().setReceiptPrinterSettings(rps);

        // An empty string stands for a missing key; both values must be non-empty to resume
        // without logging in.
        String userId = prefs.getString("userId", "");
        String userToken = prefs.getString("userToken", "");

        UserItem item = new UserItem();

        // On resume the user holds only id and token; loadInitData later swaps in the server's
        // full user while keeping this token.
        if (!userId.equals("") && !userToken.equals("")) {
            item.setUserId(userId);
            item.setToken(userToken);
            AppGlobal.getInstance().setUser(item);

            loginView.setVisibility(View.GONE);
            loadingView.setVisibility(View.VISIBLE);

            loadInitData();
        } else {
            loginView.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mLogoutEventMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mExitEventMessageReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_OK means the expired password was changed, so the user goes home; any other
        // result, including backing out, logs out.
        if (requestCode == ACTIVITY_CHANGE_PASSWORD) {
            if (resultCode == RESULT_OK) {
                startActivity(new Intent(MainActivity.this, HomeActivity.class));
            } else {
                logout();
            }
        }
    }

    /**
     * Joins device, model, product and kernel version with single spaces, sent as device_info; an
     * exception keeps only what was built so far, possibly an empty string.
     */
    private String getDeviceInfo() {
        String deviceInfo = "";

        try {
            deviceInfo = Build.DEVICE;
            deviceInfo += " " + Build.MODEL;
            deviceInfo += " " + Build.PRODUCT;

            deviceInfo += " " + System.getProperty("os.version");
        } catch (Exception e) {
        }

        return deviceInfo;
    }

    /**
     * Writing empty strings makes onCreate show the login form on the next start; the button is
     * reset because a login attempt leaves it disabled with the logging-in text.
     */
    private void logout() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
        editor.putString("userId", "");
        editor.putString("userToken", "");
        editor.apply();
        loginView.setVisibility(View.VISIBLE);
        loginButton.setText(getString(R.string.main_login));
        loginButton.setEnabled(true);
        loadingView.setVisibility(View.GONE);
    }

    // loads user, currencies, shop and print templates from the server
    private void loadInitData() {
        ServiceAdapter sa = new ServiceAdapter("main/load_init_data", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String resultCode, JSONObject jsonObjectResult) {
                if (resultCode.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = jsonObjectResult.getJSONObject("return_data");
                        // A null "user" in the reply is handled like a failed load: logout and a
                        // toast.
                        if (!returnData.isNull("user")) {
                            // Base URLs for item, shop and order resources come from this reply
                            // and are stored in Endpoints.
                            Endpoints.getInstance().setItemResURL(returnData.getString("item_res_url"));
                            Endpoints.getInstance().setShopResURL(returnData.getString("shop_res_url"));
                            Endpoints.getInstance().setOrderResURL(returnData.getString("order_res_url"));

                            // The server's user replaces the stored one, but the token is copied
                            // from the previous AppGlobal user, set either at startup or at login.
                            UserItem item = new UserItem(returnData.getJSONObject("user"));
                            item.setToken(AppGlobal.getInstance().getUser().getToken());
                            AppGlobal.getInstance().setUser(item);

                            // The currency list is rebuilt in full each load; an empty array gives
                            // an empty list.
                            ArrayList<CurrencyItem> currencyArray = new ArrayList<>();
                            JSONArray jsonArray = returnData.getJSONArray("currencies");
                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                currencyArray.add(new CurrencyItem(object));
                            }
                            AppGlobal.getInstance().setCurrencies(currencyArray);
                            AppGlobal.getInstance().setShop(new ShopItem(returnData.getJSONObject("shop")));

                            JSONObject configuration = returnData.getJSONObject("shop_configuration");
                            AppGlobal.getInstance().setDecimalPoint(configuration.getString("decimal_point"));
                            AppGlobal.getInstance().setCurrencySymbolBeforeAmount(configuration.getString("currency_symbol_before_amount"));

                            // Every load starts with a new empty cart.
                            AppGlobal.getInstance().setCart(new CartItem());

                            // Print templates are read only for a positive shop id; "-1" skips
                            // them and later leads checkValidShop to log out, while a non-numeric
                            // id throws and falls into the catch below.
                            if (Integer.valueOf(AppGlobal.getInstance().getShop().getShopId()) > 0) {
                                AppGlobal.getInstance().setDefaultPrintTemplate(new OrderPrintTemplateItem(returnData.getJSONObject("order_default_print_template")));
                                AppGlobal.getInstance().setReceiptPrintTemplate(new OrderPrintTemplateItem(returnData.getJSONObject("order_receipt_print_template")));
                            }

                            // Without an update notice the flow goes straight to the shop and
                            // password checks.
                            if (!returnData.has("app_version_update")) {
                                checkValidShop();
                            } else {
                                final AppVersionItem versionItem = new AppVersionItem(returnData.getJSONObject("app_version_update"));
                                // With forceUpdate "1" the dialog has only the update button and
                                // cannot be cancelled, so checkValidShop is never reached; any
                                // other value also offers Skip, which continues to checkValidShop.
                                if (versionItem.getForceUpdate().equals("1")) {
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle(getString(R.string.main_new_version_available))
                                            .setMessage(versionItem.getWhatsNew())
                                            .setCancelable(false)
                                            .setPositiveButton(getString(R.string.main_update), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // getExtra1 is parsed as a URI and opened by
                                                    // whatever app handles ACTION_VIEW for it.
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(versionItem.getExtra1()));
                                                    startActivity(intent);
                                                }
                                            }).show();
                                } else {
                                    new AlertDialog.Builder(MainActivity.this)
                                            .setTitle(getString(R.string.main_new_version_available))
                                            .setMessage(versionItem.getWhatsNew())
                                            .setCancelable(false)
                                            .setPositiveButton(getString(R.string.main_update), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(versionItem.getExtra1()));
                                                    startActivity(intent);
                                                }
                                            }).setNegativeButton(getString(R.string.main_skip), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            checkValidShop();
                                        }
                                    }).show();
                                }
                            }
                        } else {
                            logout();
                            Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // Any missing key or wrong type in the reply ends here, returning the user
                        // to the login form.
                        logout();
                        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                    }
                } else {
                    logout();
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_load), Toast.LENGTH_LONG).show();
                }
            }
        });
        // Each pair is one request parameter; app_version is always sent as the string "36".
        sa.execute(new Pair("platform", "android"),
                new Pair("device_info", getDeviceInfo()),
                new Pair("app_version", String.valueOf(36)));
    }

    /**
     * Shop id "-1" means no valid shop. Otherwise the password expiry date must be after today to
     * reach HomeActivity; if not, the change-password screen opens with passwordExpired true and
     * its result is handled in onActivityResult.
     */
    private void checkValidShop() {
        if (!AppGlobal.getInstance().getShop().getShopId().equals("-1")) {
            if (AppGlobal.isDateAfterToday(AppGlobal.getInstance().getUser().getPasswordExpiryDate())) {
                startActivity(new Intent(MainActivity.this, HomeActivity.class));
            } else {
                Intent intent = new Intent(MainActivity.this, ChangePasswordActivity.class);
                intent.putExtra("passwordExpired", true);
                startActivityForResult(intent, ACTIVITY_CHANGE_PASSWORD);
            }
        } else {
            logout();
            Toast.makeText(getApplicationContext(), getString(R.string.main_no_valid_shop), Toast.LENGTH_LONG).show();
        }
    }

    public void loginButtonPress(View v) {
        // Both fields must be filled before any request is sent.
        if (usernameEdit.getText().toString().equals("") || passwordEdit.getText().toString().equals("")) {
            Toast.makeText(getApplicationContext(), getString(R.string.main_please_enter_username_and_password), Toast.LENGTH_LONG).show();
            return;
        }

        // The button stays disabled while the request runs; every failure path below re-enables it
        // and restores its text.
        loginButton.setEnabled(false);
        loginButton.setText(getString(R.string.main_logging_in));

        passwordCache = passwordEdit.getText().toString();

        ServiceAdapter sa = new ServiceAdapter("main/login", false, new ServiceAdapter.Listener() {

            @Override
            public void onComplete(String resultCode, JSONObject jsonObjectResult) {
                if (resultCode.equals("SUCCESS")) {
                    try {
                        JSONObject returnData = jsonObjectResult.getJSONObject("return_data");

                        // "INCORR_LOGIN_INFO" gives the wrong-credentials message, "SUCCESS" signs
                        // in, and any other state gives the general failure message.
                        String loginResultCode = returnData.getString("login_state");
                        if (loginResultCode.equals("INCORR_LOGIN_INFO")) {
                            loginButton.setText(getString(R.string.main_login));
                            loginButton.setEnabled(true);
                            Toast.makeText(getApplicationContext(), getString(R.string.main_username_or_password_is_incorrect), Toast.LENGTH_LONG).show();
                        } else if (loginResultCode.equals("SUCCESS")) {
                            UserItem item = new UserItem(returnData);
                            // The token is md5 of the user id followed by md5 of the password; for
                            // user id "7" and password "pw" it is md5("7" + md5("pw")).
                            String token = AppGlobal.md5(item.getUserId() + AppGlobal.md5(passwordCache));
                            item.setToken(token);
                            AppGlobal.getInstance().setUser(item);

                            // Saving id and token lets the next launch resume in onCreate without
                            // the login form.
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(MainActivity.this).edit();
                            editor.putString("userId", String.valueOf(item.getUserId()));
                            editor.putString("userToken", String.valueOf(item.getToken()));
                            editor.apply();

                            // loadInitData runs with the user just placed in AppGlobal, whose
                            // token it carries over.
                            loadInitData();
                        } else {
                            loginButton.setText(getString(R.string.main_login));
                            loginButton.setEnabled(true);
                            Toast.makeText(getApplicationContext(), getString(R.string.main_failed_to_login), Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        loginButton.setText(getString(R.string.main_login));
                        loginButton.setEnabled(true);
                        Toast.makeText(getApplicationContext(), getString(R.string.main_failed_to_login), Toast.LENGTH_LONG).show();
                    }
                } else {
                    loginButton.setText(getString(R.string.main_login));
                    loginButton.setEnabled(true);
                    Toast.makeText(getApplicationContext(), getString(R.string.main_failed_to_login), Toast.LENGTH_LONG).show();
                }
            }
        });
        // The password is sent as typed; only the stored token is hashed.
        sa.execute(new Pair("username", usernameEdit.getText().toString()),
                new Pair("password", passwordCache));
    }
}
