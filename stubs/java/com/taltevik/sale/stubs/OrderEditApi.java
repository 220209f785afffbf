// Stand-in for the sales API server, which can't be had here: the edits of an order's details
// (edit_order_details_*), each stored on the seed's order.
package com.taltevik.sale.stubs;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderEditApi {
    public static void register(ApiServer server) {
        // params: shop_id, order_id, the fee and, if the app has it, amount; else the amount is worked out again
        server.post("edit_order_details_discount/update_discount", true, request -> updateFee(server, request, "discount"));
        server.post("edit_order_details_postage/update_postage", true, request -> updateFee(server, request, "postage"));
        server.post("edit_order_details_additional_charge/update_additional_charge", true,
                request -> updateFee(server, request, "additional_charge"));
        // params: shop_id, order_id and the value, kept under the order's key
        server.post("edit_order_details_customer_comment/update_customer_comment", true,
                request -> updateText(server, request, "comment", "order_comment"));
        server.post("edit_order_details_seller_comment/update_seller_comment", true,
                request -> updateText(server, request, "comment", "seller_comment"));
        server.post("edit_order_details_customer_name/update_customer_name", true,
                request -> updateText(server, request, "customer_name", "customer_name"));
        server.post("edit_order_details_phone/update_phone", true, request -> updateText(server, request, "phone", "phone"));
        server.post("edit_order_details_address/update_address", true, request -> updateText(server, request, "address", "address"));
        // params: shop_id; return_data {"couriers": [CourierItem]}
        server.post("edit_order_details_courier/load", true, request -> {
            String shopId = request.param("shop_id");
            JSONArray all = server.seed().getJSONArray("couriers");
            JSONArray couriers = new JSONArray();
            for (int i = 0; i < all.length(); i++) {
                JSONObject courier = all.getJSONObject(i);
                if (courier.getString("shop_id").equals(shopId)) {
                    couriers.put(new JSONObject(courier, new String[]{"courier_id", "courier_name", "courier_website"}));
                }
            }
            return new JSONObject().put("couriers", couriers);
        });
        // params: shop_id, order_id, courier_name, courier_website, tracking_id
        server.post("edit_order_details_courier/update_courier", true, request -> {
            JSONObject order = OrderApi.order(server, request);
            order.put("courier_name", request.param("courier_name"))
                    .put("courier_website", request.param("courier_website"))
                    .put("tracking_id", request.param("tracking_id"));
            return "SUCCESS";
        });
        // params: shop_id, order_id, field_id (an order_custom_field_id of the order), value
        server.post("edit_order_details_custom_field/update_custom_field", true, request -> {
            JSONArray fields = OrderApi.order(server, request).getJSONArray("custom_fields");
            for (int i = 0; i < fields.length(); i++) {
                if (fields.getJSONObject(i).getString("order_custom_field_id").equals(request.param("field_id"))) {
                    fields.getJSONObject(i).put("value", request.param("value"));
                    return "SUCCESS";
                }
            }
            throw new ApiServer.Failure("FIELD_NOT_FOUND");
        });
    }

    private static Object updateText(ApiServer server, ApiServer.Request request, String param, String key) throws Exception {
        OrderApi.order(server, request).put(key, request.param(param));
        return "SUCCESS";
    }

    // Completed, cancelled and refunded orders keep their fees, as the app has it.
    private static Object updateFee(ApiServer server, ApiServer.Request request, String key) throws Exception {
        JSONObject order = OrderApi.order(server, request);
        if (order.getString("status").matches("COMPLETED|CANCELED|REFUNDED")) {
            throw new ApiServer.Failure("ORDER_FINISHED");
        }
        order.put(key, Double.parseDouble(request.param(key)));
        order.put("amount", request.params.containsKey("amount") ? Double.parseDouble(request.param("amount")) : amount(server, order));
        return "SUCCESS";
    }

    // The order's amount as the app works it out (OrderItem.updateOrderAmount): lines, specials and
    // fees, plus the taxes on them under ITEM_PRICE_EXCLUDE_TAX; whole units for a currency without
    // decimals.
    static double amount(ApiServer server, JSONObject order) throws Exception {
        String taxRule = order.getString("tax_rule");
        double productTotal = 0;
        double productTax = 0;
        JSONArray details = order.getJSONArray("details");
        for (int i = 0; i < details.length(); i++) {
            JSONObject detail = details.getJSONObject(i);
            productTotal += detail.getDouble("price") * detail.getDouble("quantity");
            productTax += detail.getDouble("price") * detail.getDouble("quantity") * detail.getDouble("tax_rate");
        }
        JSONArray specials = order.getJSONArray("specials");
        for (int i = 0; i < specials.length(); i++) {
            productTotal += specials.getJSONObject(i).getDouble("discount");
            productTax += specials.getJSONObject(i).getDouble("discount") * specials.getJSONObject(i).getDouble("tax_rate");
        }
        double otherTotal = order.getDouble("additional_charge") + order.getDouble("discount") + order.getDouble("postage");
        double total = productTotal + otherTotal;
        if (taxRule.equals("ITEM_PRICE_EXCLUDE_TAX")) {
            total = productTotal + otherTotal + (productTax + order.getDouble("tax_rate") * otherTotal);
        }
        JSONObject currency = server.find("currencies", "currency_code", order.getString("order_currency"));
        if (currency.getString("decimal_places").equals("0")) {
            total = Math.round(total);
        }
        return total;
    }
}
