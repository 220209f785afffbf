// Stand-in for the sales API server, which can't be had here: the user's shops (change_shop, shop).
package com.taltevik.sale.stubs;

import org.json.JSONArray;

public class ShopApi {
    public static void register(ApiServer server) {
        // no params; return_data [shop records with subscription, both print templates, decimal_point, currency_symbol_before_amount]
        server.post("change_shop/get_shops", true, request -> {
            JSONArray ids = request.user.getJSONArray("shop_ids");
            JSONArray shops = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                shops.put(server.find("shops", "shop_id", ids.getString(i)));
            }
            return shops;
        });
        // params: shop_id; stores it as the user's default shop
        server.post("shop/update_default_shop", true, request -> {
            request.user.put("default_shop_id", userShopId(request));
            return "SUCCESS";
        });
    }

    // The request's shop_id, if it is one of the user's shops, else Failure("NO_PERMISSION").
    static String userShopId(ApiServer.Request request) throws Exception {
        String shopId = request.param("shop_id");
        JSONArray ids = request.user.getJSONArray("shop_ids");
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getString(i).equals(shopId)) {
                return shopId;
            }
        }
        throw new ApiServer.Failure("NO_PERMISSION");
    }
}
