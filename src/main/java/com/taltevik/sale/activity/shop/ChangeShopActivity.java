/*
 * Fetches the user's shops from the change_shop/get_shops service, lists them, and lets the user
 * switch the active shop held in AppGlobal. The response handler fills four collections side by
 * side. Every shop goes into shopList, and each shop whose id is not "-1" also adds a subscription
 * entry, its default and receipt print templates, and its decimal point and currency position
 * strings, all keyed by shop id. Rows for shops without a valid enterprise subscription or trial
 * are greyed out and cannot be chosen. Tapping an eligible shop copies its data into AppGlobal,
 * starts an empty cart and finishes with RESULT_OK.
 */
package com.taltevik.sale.activity.shop;

import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.LoadingIndicatorHelper;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.activity.BasicActivity;
import com.taltevik.sale.data.CartItem;
import com.taltevik.sale.data.OrderPrintTemplateItem;
import com.taltevik.sale.data.ShopItem;
import com.taltevik.sale.data.ShopSubscriptionItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChangeShopActivity extends BasicActivity {
    /**
     * Holds all shops in response order. Rows and click handlers look shops up by list position.
     */
    private ArrayList<ShopItem> shopList = new ArrayList<>();
    /**
     * Only shops whose id is not "-1" have entries here.
     */
    private ArrayList<ShopSubscriptionItem> shopSubscriptionList = new ArrayList<>();
    /**
     * Keyed by shop id plus "_DEFAULT" or "_RECEIPT", e.g. "12_DEFAULT".
     */
    private HashMap<String,OrderPrintTemplateItem> orderPrintTemplateItems = new HashMap<>();
    /**
     * Keyed by shop id plus "_DECIMAL_POINT" or "_CURRENCY_SYMBOL_BEFORE_AMOUNT", e.g.
     * "12_DECIMAL_POINT".
     */
    private HashMap<String,String> localizations = new HashMap<>();
    private ShopListAdapter shopListAdapter;
    private ListView shopListView;
    private LoadingIndicatorHelper loadingIndicatorHelper;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_shop);

        shopListView = findViewById(R.id.changeShopListView);

        //Create a new loading indicator helper
        loadingIndicatorHelper = new LoadingIndicatorHelper((RelativeLayout) findViewById(R.id.changeShopContentContainer),getLayoutInflater());

        loadShops();
    }
    @Override
    public void onBackPressed() {
        // RESULT_OK is returned whether or not the shop changed, the same as backButtonPress.
        setResult(RESULT_OK);
        super.onBackPressed();
    }

    //Load items from server
    private void loadShops(){
        ArrayList<Pair> params = new ArrayList<>();
        // The old adapter is removed so no stale rows show while loading.
        shopListView.setAdapter(null);
        loadingIndicatorHelper.showLoadingIndicator();
        (new ServiceAdapter("change_shop/get_shops", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject data) {
                if (status.equals("SUCCESS")) {
                    try {
                        // A missing key or a malformed entry throws into the catch below, which
                        // shows the failure message.
                        JSONArray shops=data.getJSONArray("return_data");
                        for(int x=0;x<shops.length();x++){
                            ShopItem item=new ShopItem(shops.getJSONObject(x));
                            shopList.add(item);
                            // A shop with id "-1" gets only a list entry. With no subscription
                            // entry, checkShopValidSubscription returns false for it, so its row
                            // is greyed and a tap only shows a toast.
                            if(!item.getShopId().equals("-1")){
                                shopSubscriptionList.add(new ShopSubscriptionItem(shops.getJSONObject(x).getJSONObject("subscription")));
                                orderPrintTemplateItems.put((item.getShopId()+"_"+"DEFAULT"),new OrderPrintTemplateItem(shops.getJSONObject(x).getJSONObject("order_default_print_template")));
                                orderPrintTemplateItems.put((item.getShopId()+"_"+"RECEIPT"),new OrderPrintTemplateItem(shops.getJSONObject(x).getJSONObject("order_receipt_print_template")));
                                localizations.put((item.getShopId()+"_"+"DECIMAL_POINT"),shops.getJSONObject(x).getString("decimal_point"));
                                localizations.put((item.getShopId()+"_"+"CURRENCY_SYMBOL_BEFORE_AMOUNT"),shops.getJSONObject(x).getString("currency_symbol_before_amount"));
                            }
                        }
                        // A successful response with no shops shows the failure message instead of
                        // an empty list.
                        if(shopList.size()==0){
                            shopListView.setVisibility(View.GONE);
                            loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                        }else{
                            shopListAdapter=new ShopListAdapter(shopList);
                            shopListView.setAdapter(shopListAdapter);
                            shopListView.setVisibility(View.VISIBLE);
                            loadingIndicatorHelper.hideLoadingIndicator();
                        }
                    } catch (Exception e) {
                        loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                    }
                } else {
                    loadingIndicatorHelper.showStaticMessage(getString(R.string.failed_to_load));
                }
            }
        })).execute(params.toArray(new Pair[]{}));
    }

    /**
     * Scans the subscription list for the first entry of this shop whose subscription id is not
     * "-1". The result is true only when AppGlobal reports a valid enterprise subscription or
     * trial for that entry. With no such entry it returns false.
     */
    private boolean checkShopValidSubscription(String shopId){
        boolean result=false;

        for(ShopSubscriptionItem item:shopSubscriptionList){
            if(!item.getShopSubscriptionId().equals("-1") && item.getShopId().equals(shopId)){
                if(AppGlobal.shopHasEnterpriseValidSubscription(item) || AppGlobal.shopHasEnterpriseValidTrial(item)){
                    result=true;
                }
                // Only the first matching entry decides, even if a later one for the same shop
                // would pass.
                break;
            }
        }

        return result;
    }
    /**
     * mList is the same list object as shopList, so row rendering and click handling see the same
     * positions.
     */
    public class ShopListAdapter extends BaseAdapter {
        private ArrayList<ShopItem> mList;

        public ShopListAdapter(ArrayList<ShopItem> list) {
            mList=list;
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
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = getLayoutInflater().inflate(R.layout.listview_shop_cell,parent,false);
            // The position is kept in the tag so the click handler can find the shop without the
            // adapter.
            view.setTag(position);

            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int position=(int)view.getTag();
                    ShopItem shop=shopList.get(position);

                    // Only shops with a valid subscription or trial can be selected. Others just
                    // show a toast.
                    if(checkShopValidSubscription(shop.getShopId())){
                        AppGlobal.getInstance().setShop(shop);
                        AppGlobal.getInstance().setDefaultPrintTemplate(orderPrintTemplateItems.get(shop.getShopId()+"_"+"DEFAULT"));
                        AppGlobal.getInstance().setReceiptPrintTemplate(orderPrintTemplateItems.get(shop.getShopId()+"_"+"RECEIPT"));
                        AppGlobal.getInstance().setDecimalPoint(localizations.get(shop.getShopId()+"_"+"DECIMAL_POINT"));
                        AppGlobal.getInstance().setCurrencySymbolBeforeAmount(localizations.get(shop.getShopId()+"_"+"CURRENCY_SYMBOL_BEFORE_AMOUNT"));
                        // The cart is replaced with a new CartItem, so items from the previous
                        // shop are dropped.
                        AppGlobal.getInstance().setCart(new CartItem());

                        setResult(RESULT_OK);
                        finish();
                    }else{
                        Toast.makeText(getApplicationContext(),getString(R.string.change_shop_has_no_valid_subscription),Toast.LENGTH_LONG).show();
                    }
                }
            });

            TextView nameText = view.findViewById(R.id.shopCellNameText);
            TextView codeText = view.findViewById(R.id.shopCellCodeText);
            ImageView tickImageView = view.findViewById(R.id.shopCellTickImageView);

            ShopItem item = (ShopItem) getItem(position);

            // The same eligibility check as the click handler decides the text colours, so greyed
            // rows are exactly the unselectable ones.
            if(checkShopValidSubscription(item.getShopId())){
                nameText.setTextColor(ContextCompat.getColor(ChangeShopActivity.this,R.color.colorAppDarkText));
                codeText.setTextColor(ContextCompat.getColor(ChangeShopActivity.this, R.color.colorAppLightText));
            }else{
                nameText.setTextColor(ContextCompat.getColor(ChangeShopActivity.this,R.color.colorAppDisabledText));
                codeText.setTextColor(ContextCompat.getColor(ChangeShopActivity.this,R.color.colorAppDisabledText));
            }



            nameText.setText(item.getShopName());
            codeText.setText(getString(R.string.change_shop_code) + ": " + item.getShopCode());

            // The tick marks the shop currently set in AppGlobal. This needs AppGlobal to already
            // hold a shop.
            if (AppGlobal.getInstance().getShop().getShopId().equals(item.getShopId())) {
                tickImageView.setVisibility(View.VISIBLE);
            }else{
                tickImageView.setVisibility(View.GONE);
            }

            // For the user's default shop, the default label is appended to the code line in
            // parentheses after two spaces.
            if (item.getShopId().equals(AppGlobal.getInstance().getUser().getDefaultShopId())) {
                codeText.setText(codeText.getText() + "  (" + getString(R.string.change_shop_default_shop) + ")");
            }

            return view;
        }
    }

    //Back button
    public void backButtonPress(View view){
        // RESULT_OK is returned whether or not the shop changed, matching onBackPressed.
        setResult(RESULT_OK);
        finish();
    }
}
