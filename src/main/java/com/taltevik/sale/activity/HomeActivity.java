/*
 * Shows the home screen for the shop currently held in AppGlobal: the shop name, its small logo,
 * the app version, and buttons that open the other screens. refreshUI reads the shop from
 * AppGlobal and either shows the small logo bitmap already cached by ImageManager or starts a
 * download and sets the image once the download reports SUCCESS. Only the change-shop screen is
 * started for a result, and a RESULT_OK coming back re-runs refreshUI so the header follows the
 * newly chosen shop. Pressing back finishes this screen and sends a local "ExitEvent", on which
 * MainActivity finishes too.
 */
package com.taltevik.sale.activity;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.ImageManager;
import com.taltevik.sale.R;
import com.taltevik.sale.activity.cart.CartActivity;
import com.taltevik.sale.activity.customer.CustomerActivity;
import com.taltevik.sale.activity.monitor.MonitorItemActivity;
import com.taltevik.sale.activity.note.NoteActivity;
import com.taltevik.sale.activity.order.SearchOrderActivity;
import com.taltevik.sale.activity.settings.SettingsActivity;
import com.taltevik.sale.activity.shop.ChangeShopActivity;
import com.taltevik.sale.activity.shop.ShopActivity;
import com.taltevik.sale.activity.user.UserActivity;
import com.taltevik.sale.data.ShopItem;

public class HomeActivity extends BasicActivity {
    private TextView shopNameText;
    private ImageView shopLogoImageView;
    private TextView versionText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_home);

        shopNameText = findViewById(R.id.homeShopNameText);
        shopLogoImageView = findViewById(R.id.homeShopLogoImageView);
        versionText = findViewById(R.id.homeVersionText);

        PackageInfo pInfo = null;
        try {
            // Flags 0 asks for the basic package record only; the label is joined with " v" and
            // the versionName.
            pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionText.setText(getString(R.string.home_app_version) + " v" + pInfo.versionName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        refreshUI();
    }

    @Override
    public void onBackPressed() {
        // MainActivity listens for "ExitEvent" and finishes, so back closes both screens instead
        // of returning to the login screen below.
        finish();
        LocalBroadcastManager.getInstance(HomeActivity.this).sendBroadcast(new Intent("ExitEvent"));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code is not checked, so any child returning RESULT_OK refreshes; only the
        // change-shop button starts an activity for a result.
        if (resultCode == RESULT_OK) {
            refreshUI();
        }
    }

    private void refreshUI() {
        ShopItem item = AppGlobal.getInstance().getShop();
        // A null bitmap means the small logo is not cached yet, so it is downloaded first.
        if (ImageManager.getInstance().localShopImageBitmap(item.getShopLogo(), ImageManager.ImageSize.ImageSizeSmall) == null) {
            ImageManager.getInstance().downloadShopImage(item.getShopLogo(), ImageManager.ImageSize.ImageSizeSmall, new ImageManager.ImageDownloadListener() {
                @Override
                public void onComplete(String resultCode) {
                    // The callback re-reads the shop from AppGlobal rather than using item, and
                    // checks the bitmap again, so the image is only set if the current shop's logo
                    // is now cached.
                    if (resultCode.equals("SUCCESS")) {
                        if (ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo(), ImageManager.ImageSize.ImageSizeSmall) != null) {
                            shopLogoImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo(), ImageManager.ImageSize.ImageSizeSmall));
                        }
                    }
                }
            });
        } else {
            shopLogoImageView.setImageBitmap(ImageManager.getInstance().localShopImageBitmap(AppGlobal.getInstance().getShop().getShopLogo(), ImageManager.ImageSize.ImageSizeSmall));
        }
        // The name is set at once, whether or not the logo still has to be downloaded.
        shopNameText.setText(item.getShopName());
    }

    public void userButtonPress(View v) {
        startActivity(new Intent(HomeActivity.this, UserActivity.class));
    }

    public void changeShopButtonPress(View v) {
        // Request code 0 is not examined in onActivityResult; only the result code matters.
        startActivityForResult(new Intent(HomeActivity.this, ChangeShopActivity.class), 0);
    }

    public void createButtonPress(View v) {
        startActivity(new Intent(HomeActivity.this, CartActivity.class));
    }

    public void searchButtonPress(View v) {
        startActivity(new Intent(HomeActivity.this, SearchOrderActivity.class));
    }

    public void shopButtonPress(View v) {
        startActivity(new Intent(HomeActivity.this, ShopActivity.class));
    }

    public void customerButtonPress(View v) {
        startActivity(new Intent(HomeActivity.this, CustomerActivity.class));
    }

    public void monitorButtonPress(View v) {
        startActivity(new Intent(HomeActivity.this, MonitorItemActivity.class));
    }

    public void notesButtonPress(View v) {
        startActivity(new Intent(HomeActivity.this, NoteActivity.class));
    }

    public void settingButtonPress(View v) {
        startActivity(new Intent(HomeActivity.this, SettingsActivity.class));
    }
}
