/*
 * Base for the cart editing screens. Each instance works on its own clone of the global cart, and
 * validateCart posts that clone with the shop id to "cart/validate_cart". The hooks run in a fixed
 * order: preValidate before the request, then cartIsValid or cartValidationResults depending on
 * the returned state, then postValidate after every outcome, errors included. All four hooks are
 * empty here, so subclasses override only the ones they need.
 */
package com.taltevik.sale.activity.cart;

import android.os.Bundle;
import android.util.Pair;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.taltevik.sale.AppGlobal;
import com.taltevik.sale.R;
import com.taltevik.sale.ServiceAdapter;
import com.taltevik.sale.data.CartItem;
import com.taltevik.sale.data.CartValidationResultItem;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartBasicActivity extends AppCompatActivity {

    /**
     * The clone is taken at construction, so edits stay local until a subclass writes back through
     * AppGlobal. The global cart must exist before any cart activity is created.
     */
    protected CartItem currentCartItem = AppGlobal.getInstance().getCart().cloneItem();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cart_basic);
    }

    protected void preValidate() { }
    protected void postValidate() { }
    protected void cartIsValid() { }
    protected void cartValidationResults(ArrayList<CartValidationResultItem> cartValidationResultItems) { }

    protected void validateCart() {
        preValidate();

        ServiceAdapter serviceAdapter = new ServiceAdapter("cart/validate_cart", true, new ServiceAdapter.Listener() {
            @Override
            public void onComplete(String status, JSONObject returnData) {
                if (status.equals("SUCCESS")) {
                    try {
                        JSONObject returnDataObj = returnData.getJSONObject("return_data");

                        String state = returnDataObj.getString("state");
                        JSONObject shopCartItemObj = returnDataObj.getJSONObject("cart");
                        // The server's cart replaces the local clone before either hook runs, so
                        // subclasses that save currentCartItem store the server's version.
                        currentCartItem = new CartItem(shopCartItemObj);

                        if (state.equals("CART_VALID")) {
                            cartIsValid();
                        } else if (state.equals("CART_INVALID")) {
                            JSONObject cartItemObj = returnDataObj.getJSONObject("cart");
                            currentCartItem = new CartItem(cartItemObj);

                            JSONArray cartValidationResultsArray = returnDataObj.getJSONArray("cart_validation_results");
                            ArrayList<CartValidationResultItem> cartValidationResultItems = new ArrayList<CartValidationResultItem>();
                            // Each entry becomes a CartValidationResultItem, kept in the order of
                            // the response.
                            for (int i = 0; i < cartValidationResultsArray.length(); ++i) {
                                JSONObject cartValidationResultObject = cartValidationResultsArray.getJSONObject(i);
                                cartValidationResultItems.add(new CartValidationResultItem(cartValidationResultObject));
                            }

                            cartValidationResults(cartValidationResultItems);
                        } else {
                            // An unknown state, a JSON error or a non-SUCCESS status all show the
                            // same failure toast, and no result hook is called.
                            Toast.makeText(getApplicationContext(), getString(R.string.cart_validate_failed), Toast.LENGTH_LONG).show();
                        }
                    } catch(Exception e) {
                        Toast.makeText(getApplicationContext(), getString(R.string.cart_validate_failed), Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.cart_validate_failed), Toast.LENGTH_LONG).show();
                }

                // This runs on every path so subclasses can restore the UI they disabled in
                // preValidate.
                postValidate();
            }
        });
        // The JSON is built from currentCartItem at the moment of the call, which includes the
        // subclass's edits.
        serviceAdapter.execute(
                new Pair("shop_id", AppGlobal.getInstance().getShop().getShopId()),
                new Pair("cart", currentCartItem.toJSONObject()));
    }
}
