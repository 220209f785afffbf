// Stand-in for the sales API server, which can't be had here: a shop's customers (customers,
// create_customer, edit_customer) on seed "customers".
package com.taltevik.sale.stubs;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class CustomerApi {
    // the ShopCustomerItem keys; a record's "password" (set when its account is created here) stays on the server
    static final String[] KEYS = {"shop_customer_id", "shop_id", "customer_email", "customer_name", "customer_phone", "notes", "points", "create_time"};
    private static final SecureRandom RANDOM = new SecureRandom();

    public static void register(ApiServer server) {
        // params: shop_id, keyword (matches e-mail, name or phone), offset, count;
        // return_data {"shop_customer_count": matches, "shop_customers": [count matches from offset, newest first]}
        server.post("customers/load", true, request -> {
            String shopId = ShopApi.userShopId(request);
            String keyword = request.param("keyword").trim().toLowerCase(Locale.ROOT);
            int offset = Integer.parseInt(request.param("offset"));
            int count = Integer.parseInt(request.param("count"));
            JSONArray all = server.seed().getJSONArray("customers");
            JSONArray page = new JSONArray();
            int matches = 0;
            for (int i = all.length() - 1; i >= 0; i--) {
                JSONObject customer = all.getJSONObject(i);
                String text = (customer.getString("customer_email") + " " + customer.getString("customer_name") + " " + customer.getString("customer_phone")).toLowerCase(Locale.ROOT);
                if (customer.getString("shop_id").equals(shopId) && text.contains(keyword)) {
                    if (matches >= offset && page.length() < count) {
                        page.put(shopCustomer(customer));
                    }
                    matches++;
                }
            }
            return new JSONObject().put("shop_customer_count", matches).put("shop_customers", page);
        });
        // params: shop_id, customer_email, customer_name, customer_phone, notes. An e-mail the shop
        // knows gives its record; a new one gets a record, and a new account (one in no shop yet) a
        // customer_temporary_password.
        server.post("create_customer/create_customer", true, request -> {
            String shopId = ShopApi.userShopId(request);
            String email = request.param("customer_email").trim();
            JSONArray all = server.seed().getJSONArray("customers");
            boolean hasAccount = false;
            int lastId = 0;
            for (int i = 0; i < all.length(); i++) {
                JSONObject customer = all.getJSONObject(i);
                if (customer.getString("customer_email").equalsIgnoreCase(email)) {
                    if (customer.getString("shop_id").equals(shopId)) {
                        return shopCustomer(customer);
                    }
                    hasAccount = true;
                }
                lastId = Math.max(lastId, Integer.parseInt(customer.getString("shop_customer_id")));
            }
            JSONObject customer = new JSONObject()
                    .put("shop_customer_id", String.valueOf(lastId + 1))
                    .put("shop_id", shopId)
                    .put("customer_email", email)
                    .put("customer_name", request.param("customer_name"))
                    .put("customer_phone", request.param("customer_phone"))
                    .put("notes", request.param("notes"))
                    .put("points", "0")
                    .put("create_time", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")));
            all.put(customer);
            JSONObject reply = shopCustomer(customer);
            if (!hasAccount) {
                String password = Long.toString(RANDOM.nextLong() & Long.MAX_VALUE, 36).substring(0, 8);
                customer.put("password", password);
                reply.put("customer_temporary_password", password);
            }
            return reply;
        });
        // params: shop_id, shop_customer_id, customer_name, customer_phone, notes
        server.post("edit_customer/update_customer", true, request -> {
            String shopId = ShopApi.userShopId(request);
            JSONObject customer = server.find("customers", "shop_customer_id", request.param("shop_customer_id"));
            if (customer == null || !customer.getString("shop_id").equals(shopId)) {
                throw new ApiServer.Failure("NOT_FOUND");
            }
            customer.put("customer_name", request.param("customer_name"))
                    .put("customer_phone", request.param("customer_phone"))
                    .put("notes", request.param("notes"));
            return "SUCCESS";
        });
    }

    static JSONObject shopCustomer(JSONObject customer) throws Exception {
        JSONObject item = new JSONObject();
        for (String key : KEYS) {
            item.put(key, customer.getString(key));
        }
        return item;
    }
}
