// Stand-in for the sales API server, which can't be had here: the "main" actions (login and the
// start-up data).
package com.taltevik.sale.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainApi {
    public static void register(ApiServer server) {
        server.post("main/login", false, request -> login(server, request));
        server.post("main/load_init_data", true, request -> loadInitData(server, request));
    }

    // params: username, password
    static Object login(ApiServer server, ApiServer.Request request) throws Exception {
        JSONObject user = server.find("users", "username", request.param("username"));
        if (user == null || !user.getString("password").equals(request.param("password"))) {
            return new JSONObject().put("login_state", "INCORR_LOGIN_INFO");
        }
        return publicUser(user).put("login_state", "SUCCESS");
    }

    // params: platform, device_info, app_version
    static Object loadInitData(ApiServer server, ApiServer.Request request) throws Exception {
        JSONObject shop = server.find("shops", "shop_id", request.user.getString("default_shop_id"));
        String resURL = server.url() + ImageApi.PATH;
        JSONObject data = new JSONObject()
                .put("user", publicUser(request.user))
                .put("item_res_url", resURL + "/item")
                .put("shop_res_url", resURL + "/shop")
                .put("order_res_url", resURL + "/order")
                .put("currencies", server.seed().getJSONArray("currencies"))
                .put("shop", shop != null ? shop : new JSONObject().put("shop_id", "-1"))
                .put("shop_configuration", new JSONObject()
                        .put("decimal_point", shop != null ? shop.getString("decimal_point") : ".")
                        .put("currency_symbol_before_amount", shop != null ? shop.getString("currency_symbol_before_amount") : "1"))
                .put("order_default_print_template", shop != null ? shop.getJSONObject("order_default_print_template") : new JSONObject())
                .put("order_receipt_print_template", shop != null ? shop.getJSONObject("order_receipt_print_template") : new JSONObject());
        JSONObject newest = newestVersion(server, request.param("platform"));
        if (newest != null && Integer.parseInt(newest.getString("version_value")) > Integer.parseInt(request.param("app_version"))) {
            data.put("app_version_update", newest);
        }
        return data;
    }

    // the user keys the app reads; the password stays here
    static JSONObject publicUser(JSONObject user) throws Exception {
        return new JSONObject()
                .put("user_id", user.getString("user_id"))
                .put("default_shop_id", user.getString("default_shop_id"))
                .put("password_expiry_date", user.getString("password_expiry_date"));
    }

    private static JSONObject newestVersion(ApiServer server, String platform) throws Exception {
        JSONArray versions = server.seed().getJSONArray("app_versions");
        JSONObject newest = null;
        for (int i = 0; i < versions.length(); i++) {
            JSONObject version = versions.getJSONObject(i);
            if (version.getString("platform").equals(platform)
                    && (newest == null || Integer.parseInt(version.getString("version_value")) > Integer.parseInt(newest.getString("version_value")))) {
                newest = version;
            }
        }
        return newest;
    }
}
