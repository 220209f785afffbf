/*
 * Shows the current shop's name, sale currency and whether it is the user's default shop, and lets
 * the user make it the default. The default-shop button does something only when the current shop
 * is not already the default, and then it opens a one-off context menu. Choosing the set-default
 * item updates the local user record at once, refreshes the screen, and sends
 * shop/update_default_shop with the shop id. showingMenu records which menu was requested, so both
 * context menu callbacks know how to build and read it.
 */
package com.taltevik.sale.activity.shop;

import android.os.Bundle;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.BasicActivity;

import org.json.JSONObject;

public class ShopActivity extends BasicActivity {
    /**
     * This value is compared with showingMenu to decide which menu items to build and handle.
     */
    private static final int MENU_DEFAULT_SHOP = 973;
    /**
     * Zero means no menu has been requested yet, so onCreateContextMenu adds no items.
     */
    private int showingMenu = 0;

    private ProgressBar loadingProgressBar;
    private ImageButton backButton;
    private TextView nameText;
    private TextView currencyText;
    private TextView defaultShopLabel;
    private TextView defaultShopText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shop);

        //Find views
        loadingProgressBar = findViewById(R.id.shopProgressBar);
        backButton = findViewById(R.id.shopBackButton);
        nameText = findViewById(R.id.shopNameText);
        currencyText = findViewById(R.id.shopStockText);
        defaultShopLabel = findViewById(R.id.shopDefaultShopLabel);
        defaultShopText = findViewById(R.id.shopDefaultShopText);

        //Populate the UI
        refreshUI();
    }
    //Context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(showingMenu==MENU_DEFAULT_SHOP){
            // Both items carry the clicked view's id, so onContextItemSelected tells them apart
            // only by title.
            menu.add(0, v.getId(), 0, getString(R.string.store_set_as_default_shop));
            menu.add(0, v.getId(), 0, getString(R.string.cancel));
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        super.onContextItemSelected(item);

        // Cancel is not handled and returns false. Any other title ends in returning true.
        if(item.getTitle().equals(getString(R.string.cancel))){
            return false;
        }else{
            if(showingMenu==MENU_DEFAULT_SHOP && item.getTitle().equals(getString(R.string.store_set_as_default_shop))) {
                // The local user record changes before the request is sent. The listener restores
                // the progress bar and back button, and the old default if the server refuses.
                final String oldDefaultShopId = AppGlobal.getInstance().getUser().getDefaultShopId();
                AppGlobal.getInstance().getUser().setDefaultShopId(AppGlobal.getInstance().getShop().getShopId());

                //Save default shop on server
                loadingProgressBar.setVisibility(View.VISIBLE);
                backButton.setVisibility(View.GONE);
                (new ServiceAdapter("shop/update_default_shop", true, new ServiceAdapter.Listener() {
                    @Override
                    public void onComplete(String status, JSONObject data) {
                        loadingProgressBar.setVisibility(View.GONE);
                        backButton.setVisibility(View.VISIBLE);
                        if (!status.equals("SUCCESS")) {
                            AppGlobal.getInstance().getUser().setDefaultShopId(oldDefaultShopId);
                            refreshUI();
                        }
                    }
                })).execute(new Pair("shop_id",AppGlobal.getInstance().getShop().getShopId()));
                // This runs right after the request starts, so the screen shows the shop as
                // default before the server answers.
                refreshUI();
            }
        }
        return true;
    }

    /**
     * The screen first shows the "yes" text with disabled colours, then switches to "no" with
     * light colours when the ids differ. For example, shop "7" with default "3" shows "no".
     */
    private void refreshUI(){
        //Populate shop info
        nameText.setText(AppGlobal.getInstance().getShop().getShopName());
        currencyText.setText(AppGlobal.getInstance().getShop().getSaleCurrency());

        //Show default shop status
        defaultShopText.setText(getString(R.string.store_default_shop_yes));
        defaultShopLabel.setTextColor(getResources().getColor(R.color.colorAppDisabledText));
        defaultShopText.setTextColor(getResources().getColor(R.color.colorAppDisabledText));

        if(!AppGlobal.getInstance().getShop().getShopId().equals(AppGlobal.getInstance().getUser().getDefaultShopId())){
            defaultShopText.setText(getString(R.string.no));
            defaultShopLabel.setTextColor(getResources().getColor(R.color.colorAppLightText));
            defaultShopText.setTextColor(getResources().getColor(R.color.colorAppLightText));
        }
    }
    //Back button
    public void backButtonPress(View view){
        finish();
    }
    //Default shop button
    public void defaultShopButtonPress(View view){
        // If the shop is already the default, pressing does nothing.
        if(!AppGlobal.getInstance().getShop().getShopId().equals(AppGlobal.getInstance().getUser().getDefaultShopId())){
            showingMenu=MENU_DEFAULT_SHOP;
            // Registering, opening and unregistering in a row lets only this button press open the
            // menu, not a later long press on the view.
            registerForContextMenu(view);
            openContextMenu(view);
            unregisterForContextMenu(view);
        }
    }
}
