// Stand-in for the sales API server, which can't be had here: an order's refunds (seed "refunds").
package com.taltevik.sale.stubs;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

public class RefundApi {
    // refunds one order may have
    static final int MAX_REFUNDS = 3;

    public static void register(ApiServer server) {
        // params: shop_id, order_id; return_data [OrderRefundItem]
        server.post("order_details_refund/get_refunds", true, request -> {
            String orderId = OrderApi.order(server, request).getString("order_id");
            JSONArray all = server.seed().getJSONArray("refunds");
            JSONArray refunds = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("order_id").equals(orderId)) {
                    refunds.put(all.getJSONObject(i));
                }
            }
            return refunds;
        });
        server.post("create_order_details_refund/create_refund", true, request -> createRefund(server, request));
        // params: shop_id, order_id, refund_id, notes
        server.post("edit_order_details_refund/update_notes", true, request -> {
            String orderId = OrderApi.order(server, request).getString("order_id");
            JSONObject refund = server.find("refunds", "order_refund_id", request.param("refund_id"));
            if (refund == null || !refund.getString("order_id").equals(orderId)) {
                throw new ApiServer.Failure("REFUND_NOT_FOUND");
            }
            refund.put("notes", request.param("notes"));
            return "SUCCESS";
        });
    }

    // params: shop_id, order_id, refund_amount, notes; return_data {OrderRefundItem}, whose
    // order_refund_id is "-2" when the order has MAX_REFUNDS already, "-3" when the refunds would
    // pass the order's amount, "-1" for an amount not above 0. A refunded order becomes REFUNDED.
    static Object createRefund(ApiServer server, ApiServer.Request request) throws Exception {
        JSONObject order = OrderApi.order(server, request);
        double amount = Double.parseDouble(request.param("refund_amount"));
        JSONObject refund = new JSONObject().put("order_id", order.getString("order_id")).put("refund_amount", amount)
                .put("notes", request.param("notes")).put("refund_time", "");
        JSONArray refunds = server.seed().getJSONArray("refunds");
        int count = 0;
        double refunded = 0;
        int lastId = 0;
        for (int i = 0; i < refunds.length(); i++) {
            JSONObject other = refunds.getJSONObject(i);
            lastId = Math.max(lastId, Integer.parseInt(other.getString("order_refund_id")));
            if (other.getString("order_id").equals(order.getString("order_id"))) {
                count++;
                refunded += other.getDouble("refund_amount");
            }
        }
        if (amount <= 0) {
            return refund.put("order_refund_id", "-1");
        }
        if (count >= MAX_REFUNDS) {
            return refund.put("order_refund_id", "-2");
        }
        // cent-level tolerance for sums of doubles
        if (refunded + amount > order.getDouble("amount") + 0.005) {
            return refund.put("order_refund_id", "-3");
        }
        refund.put("order_refund_id", String.valueOf(lastId + 1))
                .put("refund_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        refunds.put(refund);
        order.put("status", "REFUNDED");
        return refund;
    }
}
