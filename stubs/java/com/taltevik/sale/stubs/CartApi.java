// Stand-in for the sales API server, which can't be had here: the cart actions (pricing, placing orders, shipping, fields).
package com.taltevik.sale.stubs;

import static com.taltevik.sale.stubs.SearchItemApi.find;
import static com.taltevik.sale.stubs.SearchItemApi.findItem;
import static com.taltevik.sale.stubs.SearchItemApi.shopList;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class CartApi {
    public static void register(ApiServer server) {
        // params: shop_id (one of the user's shops, else NO_PERMISSION), cart (the app's cart JSON);
        // return_data {"state": "CART_VALID"|"CART_INVALID", "cart": {the whole cart}, "cart_validation_results": [...]}
        server.post("cart/validate_cart", true, request -> {
            JSONObject checked = checkCart(server, ShopApi.userShopId(request), new JSONObject(request.param("cart")));
            return checked.put("state", checked.getJSONArray("cart_validation_results").length() == 0 ? "CART_VALID" : "CART_INVALID");
        });

        // params: shop_id, cart; a cart that passes becomes an order (status PLACED) in seed "orders",
        // takes its stock and a voucher use; return_data {"state": "ORDER_PLACED", "order": {...}}
        // or {"state": "CART_INVALID", "cart_validation_results": [...]}
        server.post("cart/place_order", true, request -> {
            String shopId = ShopApi.userShopId(request);
            JSONObject checked = checkCart(server, shopId, new JSONObject(request.param("cart")));
            JSONArray results = checked.getJSONArray("cart_validation_results");
            if (results.length() > 0) {
                return new JSONObject().put("state", "CART_INVALID").put("cart_validation_results", results);
            }
            JSONObject order = placeOrder(server, shopId, checked.getJSONObject("cart"));
            server.publish(shopId, "newOrder", order.getString("order_id"));
            return new JSONObject().put("state", "ORDER_PLACED").put("order", order);
        });

        // params: shop_id; return_data {"delivery_regions": [...], "pickup_locations": [...]}
        server.post("cart_shipping/load", true, request -> {
            String shopId = ShopApi.userShopId(request);
            JSONArray regions = new JSONArray();
            for (JSONObject region : shopList(server, "delivery_regions", shopId)) {
                regions.put(new JSONObject(region, new String[]{"delivery_region_id", "shop_id", "region_name"}));
            }
            return new JSONObject().put("delivery_regions", regions).put("pickup_locations", new JSONArray(shopList(server, "pickup_locations", shopId)));
        });

        // params: shop_id, custom_field_template_id; return_data {"custom_field_options": [...]} ([] = free text)
        server.post("cart_custom_field/load", true, request -> {
            JSONObject template = find(shopList(server, "custom_field_templates", ShopApi.userShopId(request)),
                    "order_custom_field_template_id", request.param("custom_field_template_id"));
            if (template == null) {
                throw new ApiServer.Failure("CUSTOM_FIELD_NOT_FOUND");
            }
            return new JSONObject().put("custom_field_options", template.getJSONArray("options"));
        });
    }

    /**
     * Prices the cart the app sent: each line at its item's or variation's current price (the sale
     * price until on_sale_expiry_date), with the item's tax or else the shop's; the special offers
     * it earns; the voucher's discount, else the manual one; postage (none for pick-up, typed, or
     * the region's fee plus its rate per kg); the additional charge; and the amount as the app's
     * OrderItem.updateOrderAmount sums it, in the shop's currency. Returns {"cart", "cart_validation_results"}.
     */
    static JSONObject checkCart(ApiServer server, String shopId, JSONObject cart) throws Exception {
        JSONObject shop = server.find("shops", "shop_id", shopId);
        if (shop == null) {
            throw new ApiServer.Failure("SHOP_NOT_FOUND");
        }
        String rule = shop.getString("tax_rule");
        String currency = shop.getString("sale_currency");
        int decimals = Integer.parseInt(server.find("currencies", "currency_code", currency).getString("decimal_places"));
        JSONArray results = new JSONArray();
        JSONArray lines = new JSONArray();
        // item_id + "|" + variation -> the stocked record and the quantity the cart asks of it
        Map<String, JSONObject> stocked = new LinkedHashMap<>();
        Map<String, Double> asked = new LinkedHashMap<>();
        double subtotal = 0;
        double productTax = 0;
        double weight = 0;
        JSONArray details = cart.optJSONArray("details") != null ? cart.getJSONArray("details") : new JSONArray();
        for (int i = 0; i < details.length(); i++) {
            JSONObject line = details.getJSONObject(i);
            String itemId = line.getString("item_id");
            String variation = line.optString("item_variation", "");
            double quantity = line.getDouble("quantity");
            JSONObject item = findItem(server, shopId, itemId);
            JSONObject known = item != null ? item : new JSONObject();
            JSONObject priced = item == null || variation.isEmpty() ? item : find(variations(item), "variation_value", variation);
            if (priced == null || known.getString("suspended").equals("1")) {
                results.put(new JSONObject().put("code", "ITEM_SUSPENDED").put("item_id", itemId));
            } else {
                stocked.put(itemId + "|" + variation, priced);
                asked.merge(itemId + "|" + variation, quantity, Double::sum);
                weight += quantity * Double.parseDouble(priced.getString("weight"));
            }
            double price = priced != null ? currentPrice(priced) : 0;
            double taxRate = known.optDouble("tax_rate", shop.getDouble("tax_rate"));
            lines.put(new JSONObject().put("item_id", itemId).put("item_name", known.optString("item_name", ""))
                    .put("item_thumbnail", known.optString("thumbnail", "")).put("sell_by_weight", known.optString("sell_by_weight", "0"))
                    .put("quantity", quantity).put("item_variation", variation).put("price", price)
                    .put("tax_name", known.optString("tax_name", shop.getString("tax_name"))).put("tax_rate", taxRate)
                    .put("item_sku", priced != null ? priced.getString("sku") : ""));
            subtotal += price * quantity;
            productTax += tax(price * quantity, taxRate, rule);
        }
        for (Map.Entry<String, Double> entry : asked.entrySet()) {
            double stock = stocked.get(entry.getKey()).getDouble("stock");
            if (entry.getValue() > stock) {
                String[] key = entry.getKey().split("\\|", -1);
                results.put(new JSONObject().put("code", "NOT_ENOUGH_STOCK").put("item_id", key[0]).put("item_variation", key[1]).put("stock", stock));
            }
        }

        // an offer takes its discount off for every min_quantity of its item in the cart
        JSONArray specials = new JSONArray();
        for (JSONObject offer : shopList(server, "special_offers", shopId)) {
            double quantity = 0;
            for (Map.Entry<String, Double> entry : asked.entrySet()) {
                quantity += entry.getKey().startsWith(offer.getString("item_id") + "|") ? entry.getValue() : 0;
            }
            int times = (int) Math.floor(quantity / offer.getDouble("min_quantity"));
            if (times > 0) {
                JSONObject item = findItem(server, shopId, offer.getString("item_id"));
                double discount = round(-times * offer.getDouble("discount"), decimals);
                double taxRate = item.optDouble("tax_rate", shop.getDouble("tax_rate"));
                specials.put(new JSONObject().put("item_id", item.getString("item_id")).put("item_name", offer.getString("offer_name"))
                        .put("discount", discount).put("tax_name", item.optString("tax_name", shop.getString("tax_name")))
                        .put("tax_rate", taxRate).put("offer_type", offer.getString("offer_type")));
                subtotal += discount;
                productTax += tax(discount, taxRate, rule);
            }
        }

        String voucherCode = cart.optString("voucher_code", "");
        double discount = cart.optDouble("discount", 0);
        if (!voucherCode.isEmpty()) {
            JSONObject voucher = find(shopList(server, "vouchers", shopId), "voucher_code", voucherCode);
            String failure = voucher == null ? "VOUCHER_NOT_FOUND"
                    : LocalDate.parse(voucher.getString("expiry_date")).isBefore(LocalDate.now()) ? "VOUCHER_EXPIRED"
                    : voucher.getDouble("stock") <= 0 ? "VOUCHER_OUT_OF_STOCK"
                    : !voucher.getString("currency").equals(currency) ? "VOUCHER_CURRENCY_NOT_MATCH"
                    : subtotal < voucher.getDouble("minimum_purchase") ? "VOUCHER_MINIMUM_PURCHASE" : null;
            discount = failure == null ? -voucher.getDouble("discount") : 0;
            if (failure != null) {
                JSONObject result = new JSONObject().put("code", failure);
                results.put(failure.equals("VOUCHER_MINIMUM_PURCHASE") ? result.put("minimum_purchase", voucher.getDouble("minimum_purchase")) : result);
            }
        }

        String pickUp = cart.optString("pick_up", "1");
        String postageRule = cart.optString("postage_calculate_rule", "");
        JSONObject location = pickUp.equals("1") ? find(shopList(server, "pickup_locations", shopId), "pickup_location_id", cart.optString("pickup_location_id", "0")) : null;
        JSONObject region = pickUp.equals("1") ? null : find(shopList(server, "delivery_regions", shopId), "delivery_region_id", cart.optString("delivery_region_id", "0"));
        double postage = 0;
        if (!pickUp.equals("1")) {
            postage = !postageRule.equals("SHOP_POSTAGE_CALCULATE_METHOD") ? cart.optDouble("postage", 0)
                    : region == null ? 0 : round(region.getDouble("postage") + region.getDouble("postage_per_kg") * weight, decimals);
        }

        double additionalCharge = cart.optDouble("additional_charge", 0);
        double other = additionalCharge + discount + postage;
        double amount = subtotal + other + (rule.equals("ITEM_PRICE_EXCLUDE_TAX") ? productTax + shop.getDouble("tax_rate") * other : 0);

        // one field per template of the shop, with the value the cart holds for it
        JSONArray fields = new JSONArray();
        JSONArray sentFields = cart.optJSONArray("custom_fields") != null ? cart.getJSONArray("custom_fields") : new JSONArray();
        for (JSONObject template : shopList(server, "custom_field_templates", shopId)) {
            String id = template.getString("order_custom_field_template_id");
            String value = "";
            for (int i = 0; i < sentFields.length(); i++) {
                if (sentFields.getJSONObject(i).optString("order_custom_field_template_id").equals(id)) {
                    value = sentFields.getJSONObject(i).optString("value", "");
                }
            }
            fields.put(new JSONObject().put("order_custom_field_template_id", id).put("label", template.getString("label")).put("value", value));
        }

        JSONObject checked = new JSONObject().put("shop_id", shopId).put("cart_currency", currency)
                .put("cart_currency_decimal_place", String.valueOf(decimals))
                .put("additional_charge", additionalCharge).put("discount", discount).put("pick_up", pickUp)
                .put("pickup_location_id", location != null ? location.getString("pickup_location_id") : "0")
                .put("pickup_location_name", location != null ? location.getString("location_name") : "")
                .put("tax_rule", rule).put("tax_name", shop.getString("tax_name")).put("tax_rate", shop.getDouble("tax_rate"))
                .put("delivery_region_id", region != null ? region.getString("delivery_region_id") : "0")
                .put("delivery_region_name", region != null ? region.getString("region_name") : "")
                .put("amount", round(amount, decimals)).put("postage", postage).put("postage_calculate_rule", postageRule)
                .put("voucher_code", voucherCode);
        for (String key : new String[]{"customer_email", "customer_name", "address", "phone", "order_comment"}) {
            checked.put(key, cart.optString(key, ""));
        }
        checked.put("customer_id", cart.optString("customer_id", "0"))
                .put("details", lines).put("special_offers", specials).put("custom_fields", fields);
        return new JSONObject().put("cart", checked).put("cart_validation_results", results);
    }

    // Stores the checked cart as a new order, in the shape the app's OrderItem reads, and takes
    // its stock and voucher use.
    private static JSONObject placeOrder(ApiServer server, String shopId, JSONObject cart) throws Exception {
        JSONArray orders = server.seed().getJSONArray("orders");
        String orderId = String.valueOf(maxId(orders, null, "order_id") + 1);
        String time = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        JSONArray details = new JSONArray();
        long detailId = maxId(orders, "details", "order_detail_id");
        JSONArray lines = cart.getJSONArray("details");
        for (int i = 0; i < lines.length(); i++) {
            JSONObject line = lines.getJSONObject(i);
            details.put(new JSONObject(line, new String[]{"item_name", "item_thumbnail", "quantity", "sell_by_weight",
                    "item_variation", "item_sku", "price", "tax_name", "tax_rate"})
                    .put("order_detail_id", String.valueOf(++detailId)).put("order_id", orderId).put("order_time", time).put("shop_id", shopId));
            JSONObject item = findItem(server, shopId, line.getString("item_id"));
            takeStock(item, line.getDouble("quantity"));
            if (!line.getString("item_variation").isEmpty()) {
                takeStock(find(variations(item), "variation_value", line.getString("item_variation")), line.getDouble("quantity"));
            }
        }
        JSONArray specials = new JSONArray();
        JSONArray offers = cart.getJSONArray("special_offers");
        for (int i = 0; i < offers.length(); i++) {
            specials.put(new JSONObject(offers.getJSONObject(i), new String[]{"item_name", "offer_type", "discount", "tax_name", "tax_rate"})
                    .put("order_id", orderId));
        }
        JSONArray fields = new JSONArray();
        long fieldId = maxId(orders, "custom_fields", "order_custom_field_id");
        JSONArray cartFields = cart.getJSONArray("custom_fields");
        for (int i = 0; i < cartFields.length(); i++) {
            fields.put(new JSONObject(cartFields.getJSONObject(i), new String[]{"label", "value"})
                    .put("order_custom_field_id", String.valueOf(++fieldId)).put("order_id", orderId));
        }
        if (!cart.getString("voucher_code").isEmpty()) {
            takeStock(find(shopList(server, "vouchers", shopId), "voucher_code", cart.getString("voucher_code")), 1);
        }
        JSONObject order = new JSONObject(cart, new String[]{"additional_charge", "discount", "tax_rule", "tax_name", "tax_rate",
                "amount", "postage", "pick_up", "delivery_region_name", "pickup_location_name", "customer_id", "customer_name",
                "address", "phone", "order_comment"})
                .put("order_id", orderId).put("shop_id", shopId).put("order_time", time).put("status", "PLACED")
                .put("order_currency", cart.getString("cart_currency")).put("exchange_currency", "").put("exchange_rate", "")
                .put("seller_comment", "").put("courier_name", "").put("courier_website", "").put("tracking_id", "")
                .put("source", "SALES_APP").put("details", details).put("specials", specials).put("custom_fields", fields)
                .put("attachments", new JSONArray());
        orders.put(order);
        return order;
    }

    // the sale price until the day of on_sale_expiry_date, as the app's ItemItem.getCurrentPrice
    static double currentPrice(JSONObject priced) throws Exception {
        return LocalDate.parse(priced.getString("on_sale_expiry_date")).isAfter(LocalDate.now())
                ? priced.getDouble("on_sale_price") : priced.getDouble("price");
    }

    private static List<JSONObject> variations(JSONObject item) throws Exception {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < item.getJSONArray("item_variations").length(); i++) {
            list.add(item.getJSONArray("item_variations").getJSONObject(i));
        }
        return list;
    }

    private static void takeStock(JSONObject record, double quantity) throws Exception {
        record.put("stock", round(record.getDouble("stock") - quantity, 3));
    }

    // the largest numeric id among the orders (list == null) or the elements of their list
    private static long maxId(JSONArray orders, String list, String key) throws Exception {
        long max = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONArray elements = list == null ? new JSONArray().put(orders.getJSONObject(i)) : orders.getJSONObject(i).getJSONArray(list);
            for (int j = 0; j < elements.length(); j++) {
                max = Math.max(max, elements.getJSONObject(j).optLong(key));
            }
        }
        return max;
    }

    // tax in (ITEM_PRICE_INCLUDE_TAX) or on (ITEM_PRICE_EXCLUDE_TAX) an amount, as the app's CartItem
    private static double tax(double amount, double rate, String rule) {
        return rule.equals("ITEM_PRICE_INCLUDE_TAX") ? amount - amount / (1 + rate) : rule.equals("ITEM_PRICE_EXCLUDE_TAX") ? amount * rate : 0;
    }

    private static double round(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }
}
