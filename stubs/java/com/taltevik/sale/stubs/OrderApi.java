// Stand-in for the sales API server, which can't be had here: the order actions (search, details,
// status, remote print, payment, customer) on the seed's "orders".
package com.taltevik.sale.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderApi {
    public static void register(ApiServer server) {
        server.post("search_order/search_orders", true, request -> searchOrders(server, request));
        // params: shop_id, order_id; return_data {OrderItem}
        server.post("order_details/get_order_details", true, request -> order(server, request));
        // params: shop_id, order_id; the shop's monitor screens get a remotePrintOrder event
        server.post("order_details/remote_print", true, request -> {
            JSONObject order = order(server, request);
            server.publish(order.getString("shop_id"), "remotePrintOrder", order.getString("order_id"));
            return "SUCCESS";
        });
        server.post("order_details/update_status", true, request -> updateStatus(server, request));
        server.post("order_details_payment/get_order_payment", true, request -> payment(server, request));
        server.post("order_details_customer/get_customer", true, request -> customer(server, request));
    }

    // The order of the request's order_id in its shop_id, else Failure "ORDER_NOT_FOUND".
    static JSONObject order(ApiServer server, ApiServer.Request request) throws Exception {
        JSONObject order = server.find("orders", "order_id", request.param("order_id"));
        if (order == null || !order.getString("shop_id").equals(request.param("shop_id"))) {
            throw new ApiServer.Failure("ORDER_NOT_FOUND");
        }
        return order;
    }

    // params: shop_id, keywords (each word must occur in the order id, customer name, phone or an
    // item name), offset, count; newest first; return_data {"order_count": total, "orders": [OrderItem]}
    static Object searchOrders(ApiServer server, ApiServer.Request request) throws Exception {
        String shopId = request.param("shop_id");
        String[] words = request.param("keywords").trim().toLowerCase(Locale.ROOT).split("\\s+");
        JSONArray all = server.seed().getJSONArray("orders");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject order = all.getJSONObject(i);
            if (order.getString("shop_id").equals(shopId) && matches(order, words)) {
                found.add(order);
            }
        }
        found.sort((a, b) -> b.optString("order_time").compareTo(a.optString("order_time")));
        int offset = Integer.parseInt(request.param("offset"));
        int count = Integer.parseInt(request.param("count"));
        JSONArray orders = new JSONArray();
        for (int i = offset; i < Math.min(found.size(), offset + count); i++) {
            orders.put(found.get(i));
        }
        return new JSONObject().put("order_count", found.size()).put("orders", orders);
    }

    private static boolean matches(JSONObject order, String[] words) throws Exception {
        StringBuilder text = new StringBuilder(order.getString("order_id")).append(' ')
                .append(order.getString("customer_name")).append(' ').append(order.getString("phone"));
        JSONArray details = order.getJSONArray("details");
        for (int i = 0; i < details.length(); i++) {
            text.append(' ').append(details.getJSONObject(i).getString("item_name"));
        }
        String haystack = text.toString().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (!haystack.contains(word)) {
                return false;
            }
        }
        return true;
    }

    // params: shop_id, order_id, status (UNPAID|PAID|COMPLETED|CANCELED); completed, cancelled and
    // refunded orders keep their status.
    static Object updateStatus(ApiServer server, ApiServer.Request request) throws Exception {
        JSONObject order = order(server, request);
        String status = request.param("status");
        if (!status.matches("UNPAID|PAID|COMPLETED|CANCELED")) {
            throw new ApiServer.Failure("INVALID_STATUS");
        }
        if (order.getString("status").matches("COMPLETED|CANCELED|REFUNDED")) {
            throw new ApiServer.Failure("ORDER_FINISHED");
        }
        order.put("status", status);
        return "SUCCESS";
    }

    // params: shop_id, order_id; return_data {"payment": {PaymentItem} (payment_id "-1" when the
    // order has none), "paypal_payment": {PaypalPaymentItem} when the payment has one}
    static Object payment(ApiServer server, ApiServer.Request request) throws Exception {
        String orderId = order(server, request).getString("order_id");
        JSONArray payments = server.seed().getJSONArray("payments");
        for (int i = 0; i < payments.length(); i++) {
            JSONObject payment = payments.getJSONObject(i);
            if (payment.getString("associate_type").equals("ORDER") && payment.getString("associate_id").equals(orderId)) {
                JSONObject data = new JSONObject().put("payment", new JSONObject(payment, new String[]{"payment_id",
                        "payment_method", "associate_id", "associate_type", "status", "start_time", "last_update_time"}));
                if (payment.has("paypal_payment")) {
                    data.put("paypal_payment", payment.getJSONObject("paypal_payment"));
                }
                return data;
            }
        }
        return new JSONObject().put("payment", new JSONObject().put("payment_id", "-1").put("payment_method", "")
                .put("associate_id", orderId).put("associate_type", "ORDER").put("status", "")
                .put("start_time", "").put("last_update_time", ""));
    }

    // params: shop_id, customer_id (a shop_customer_id); return_data {ShopCustomerItem},
    // shop_customer_id "-1" when the shop has no such customer
    static Object customer(ApiServer server, ApiServer.Request request) throws Exception {
        JSONObject customer = server.find("customers", "shop_customer_id", request.param("customer_id"));
        if (customer == null || !customer.getString("shop_id").equals(request.param("shop_id"))) {
            return new JSONObject().put("shop_customer_id", "-1");
        }
        return customer;
    }
}
