package com.taltevik.sale;

/**
 * Endpoints class is intended for defining end point paths for the server
 *
 */
public class Endpoints {
    /**
     * Eager singleton. The resource URLs stay null until their setters are called.
     */
    private static Endpoints ourInstance = new Endpoints();

    private String shopResURL;
    private String itemResURL;
    private String orderResURL;

    // API Portal address:
    public static String getRestfulAPIEndpoint() {
        // DEBUG is read on every call, not cached, so it must be set before the first request.
        // Debug hosts use plain http; release hosts use https.
        // The system property sale.apiEndpoint, when set, points the app at another server.
        if (System.getProperty("sale.apiEndpoint") != null) {
            return System.getProperty("sale.apiEndpoint");
        } else if (AppGlobal.DEBUG) {
            return "http://apiportal.sales-dev.example/restful/salesapp/v2";
        } else {
            return "https://apiportal.sales-app.example/restful/salesapp/v2";
        }
    }

    public static String getWebConsoleURL() {
        if (AppGlobal.DEBUG) {
            return "http://console.sales-dev.example";
        } else {
            return "https://console.sales-app.example";
        }
    }

    public static String getWebShopURL() {
        if (AppGlobal.DEBUG) {
            return "http://shop.sales-dev.example";
        } else {
            return "https://shop.sales-app.example";
        }
    }

    public static String getOfficialWebsiteURL() {
        if (AppGlobal.DEBUG) {
            return "http://www.sales-dev.example";
        } else {
            return "https://www.sales-app.example";
        }
    }

    public static Endpoints getInstance() {
        return ourInstance;
    }

    public String getOrderResURL() {
        return orderResURL;
    }

    public String getItemResURL() {
        return itemResURL;
    }

    public String getShopResURL() {
        return shopResURL;
    }

    public void setItemResURL(String itemResURL) {
        this.itemResURL = itemResURL;
    }

    public void setOrderResURL(String orderResURL) {
        this.orderResURL = orderResURL;
    }

    public void setShopResURL(String shopResURL) {
        this.shopResURL = shopResURL;
    }

    private Endpoints() {
    }
}
