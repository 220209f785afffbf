// Stand-in for the sales API server, which can't be had here: the "search_item" actions (categories, item search).
package com.taltevik.sale.stubs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchItemApi {
    // the item keys the app reads; category_id, suspended and tax_* stay here
    static final String[] ITEM_KEYS = {"item_id", "item_name", "thumbnail", "shop_id", "price", "on_sale_price",
            "on_sale_expiry_date", "postage", "weight", "sell_by_weight", "stock", "sku", "item_variations"};

    public static void register(ApiServer server) {
        // params: shop_id; return_data {"categories": [{category_id, category_name, parent_category_id}]}
        server.post("search_item/load", true, request -> {
            JSONArray categories = new JSONArray();
            for (JSONObject category : shopList(server, "categories", ShopApi.userShopId(request))) {
                categories.put(new JSONObject(category, new String[]{"category_id", "category_name", "parent_category_id"}));
            }
            return new JSONObject().put("categories", categories);
        });

        // params: shop_id, keywords (every word in the name or a SKU; a leading "[label] " as a scan
        // leaves it is dropped), category_id ("-1" all, "0" uncategorized, else it and its
        // subcategories), offset, count; return_data {"item_count": total, "items": [the page]}
        server.post("search_item/search_items", true, request -> {
            String shopId = ShopApi.userShopId(request);
            String categoryId = request.param("category_id");
            String keywords = request.param("keywords").replaceFirst("^\\[[^\\]]*\\]\\s*", "").trim().toLowerCase(Locale.ROOT);
            List<JSONObject> matches = new ArrayList<>();
            for (JSONObject item : shopList(server, "items", shopId)) {
                String text = item.getString("item_name").toLowerCase(Locale.ROOT) + " " + skus(item).toLowerCase(Locale.ROOT);
                boolean found = categoryId.equals("-1") || inCategory(server, shopId, item, categoryId);
                for (String word : keywords.split("\\s+")) {
                    found = found && text.contains(word);
                }
                if (found) {
                    matches.add(item);
                }
            }
            int offset = Integer.parseInt(request.param("offset"));
            int end = Math.min(matches.size(), offset + Integer.parseInt(request.param("count")));
            JSONArray items = new JSONArray();
            for (int i = offset; i < end; i++) {
                items.put(publicItem(matches.get(i)));
            }
            return new JSONObject().put("item_count", matches.size()).put("items", items);
        });

        // params: shop_id, sku; return_data {"items": [items whose own or a variation's SKU is sku]}
        server.post("search_item/search_items_by_sku", true, request -> {
            String sku = request.param("sku").trim();
            JSONArray items = new JSONArray();
            for (JSONObject item : shopList(server, "items", ShopApi.userShopId(request))) {
                if ((" " + skus(item) + " ").contains(" " + sku + " ")) {
                    items.put(publicItem(item));
                }
            }
            return new JSONObject().put("items", items);
        });
    }

    // The elements of seed[list] that belong to the shop.
    static List<JSONObject> shopList(ApiServer server, String list, String shopId) throws Exception {
        JSONArray all = server.seed().getJSONArray(list);
        List<JSONObject> mine = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("shop_id").equals(shopId)) {
                mine.add(all.getJSONObject(i));
            }
        }
        return mine;
    }

    static JSONObject find(List<JSONObject> list, String key, String value) throws Exception {
        for (JSONObject element : list) {
            if (element.getString(key).equals(value)) {
                return element;
            }
        }
        return null;
    }

    static JSONObject findItem(ApiServer server, String shopId, String itemId) throws Exception {
        return find(shopList(server, "items", shopId), "item_id", itemId);
    }

    static JSONObject publicItem(JSONObject item) throws Exception {
        return new JSONObject(item, ITEM_KEYS);
    }

    private static String skus(JSONObject item) throws Exception {
        StringBuilder skus = new StringBuilder(item.getString("sku"));
        JSONArray variations = item.getJSONArray("item_variations");
        for (int i = 0; i < variations.length(); i++) {
            skus.append(' ').append(variations.getJSONObject(i).getString("sku"));
        }
        return skus.toString();
    }

    private static boolean inCategory(ApiServer server, String shopId, JSONObject item, String categoryId) throws Exception {
        String own = item.getString("category_id");
        JSONObject category = find(shopList(server, "categories", shopId), "category_id", own);
        return own.equals(categoryId) || !categoryId.equals("0") && category != null && category.getString("parent_category_id").equals(categoryId);
    }
}
