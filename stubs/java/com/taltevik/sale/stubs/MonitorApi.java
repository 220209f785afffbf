// Stand-in for the sales API server, which can't be had here: the "monitor_order" actions.
package com.taltevik.sale.stubs;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * seed "monitor_installs" holds the monitoring installs given MQTT keys ({shop_id, install_token,
 * mqtt_key, mqtt_secret}); a shop's "monitor_install_limit" caps how many it may have.
 */
public class MonitorApi {
    public static void register(ApiServer server) {
        // params: shop_id, install_token; return_data {"state": "SUCCESS", "mqtt_key", "mqtt_secret"} or {"state": "LIMIT"}
        server.post("monitor_order/get_mqtt_key", true, request -> {
            String shopId = request.param("shop_id");
            String installToken = request.param("install_token");
            JSONObject shop = server.find("shops", "shop_id", shopId);
            if (shop == null) {
                throw new ApiServer.Failure("SHOP_NOT_FOUND");
            }
            JSONArray installs = server.seed().getJSONArray("monitor_installs");
            int count = 0;
            for (int i = 0; i < installs.length(); i++) {
                JSONObject install = installs.getJSONObject(i);
                if (install.getString("shop_id").equals(shopId)) {
                    if (install.getString("install_token").equals(installToken)) {
                        return keyReply(install);
                    }
                    count++;
                }
            }
            if (count >= shop.getInt("monitor_install_limit")) {
                return new JSONObject().put("state", "LIMIT");
            }
            JSONObject install = new JSONObject()
                    .put("shop_id", shopId)
                    .put("install_token", installToken)
                    .put("mqtt_key", UUID.randomUUID().toString().replace("-", ""))
                    .put("mqtt_secret", UUID.randomUUID().toString().replace("-", ""));
            installs.put(install);
            return keyReply(install);
        });

        // params: shop_id, order_id; return_data {OrderItem}, or {"order_id": "-1"} when the shop has no such order
        server.post("monitor_order/get_order", true, request -> {
            JSONObject order = server.find("orders", "order_id", request.param("order_id"));
            if (order == null || !order.getString("shop_id").equals(request.param("shop_id"))) {
                return new JSONObject().put("order_id", "-1");
            }
            return order;
        });
    }

    private static JSONObject keyReply(JSONObject install) throws Exception {
        return new JSONObject()
                .put("state", "SUCCESS")
                .put("mqtt_key", install.getString("mqtt_key"))
                .put("mqtt_secret", install.getString("mqtt_secret"));
    }
}
