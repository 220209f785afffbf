package com.taltevik.sale;

import android.content.SharedPreferences;

/**
 * Receipt printer configuration, held in AppGlobal and kept in the default shared preferences.
 * Every value is a String and never null, so callers can call equals on it and hand it to
 * TextView.setText directly.
 */
public class ReceiptPrinterSettings {
    public static final String CONNECTION_BLUETOOTH = "bluetooth";
    public static final String CONNECTION_ETHERNET = "ethernet";

    // Preference keys. They all share the "receiptPrinter" prefix, so they cannot meet the other
    // keys of the same file (userId, userToken, monitorOrder*, installToken_*).
    private static final String KEY_FONT_SIZE = "receiptPrinterFontSize";
    private static final String KEY_PAPER_SIZE = "receiptPrinterPaperSize";
    private static final String KEY_PRINTER_DPI = "receiptPrinterDPI";
    private static final String KEY_CONNECTION = "receiptPrinterConnection";
    private static final String KEY_IP_ADDRESS = "receiptPrinterIpAddress";
    private static final String KEY_PORT = "receiptPrinterPort";
    private static final String KEY_BT_DEVICE_ADDRESS = "receiptPrinterBtDeviceAddress";

    // Defaults: small font on 80 mm paper at 203 dpi, a Bluetooth printer not chosen yet.
    private static final String DEFAULT_FONT_SIZE = "small";
    private static final String DEFAULT_PAPER_SIZE = "80";
    private static final String DEFAULT_PRINTER_DPI = "203";
    private static final String DEFAULT_CONNECTION = CONNECTION_BLUETOOTH;

    private String fontSize = DEFAULT_FONT_SIZE;
    private String paperSize = DEFAULT_PAPER_SIZE;
    private String printerDPI = DEFAULT_PRINTER_DPI;
    private String connection = DEFAULT_CONNECTION;
    private String ipAddress = "";
    private String port = "";
    private String btDeviceAddress = "";

    /**
     * Fills every field from the preferences; a key that was never written gives the default.
     */
    public void loadData(SharedPreferences prefs) {
        setFontSize(prefs.getString(KEY_FONT_SIZE, DEFAULT_FONT_SIZE));
        setPaperSize(prefs.getString(KEY_PAPER_SIZE, DEFAULT_PAPER_SIZE));
        setPrinterDPI(prefs.getString(KEY_PRINTER_DPI, DEFAULT_PRINTER_DPI));
        setConnection(prefs.getString(KEY_CONNECTION, DEFAULT_CONNECTION));
        setIpAddress(prefs.getString(KEY_IP_ADDRESS, ""));
        setPort(prefs.getString(KEY_PORT, ""));
        setBtDeviceAddress(prefs.getString(KEY_BT_DEVICE_ADDRESS, ""));
    }

    /**
     * Writes all fields, since each caller changes just one of them.
     */
    public void persistData(SharedPreferences prefs) {
        prefs.edit()
                .putString(KEY_FONT_SIZE, fontSize)
                .putString(KEY_PAPER_SIZE, paperSize)
                .putString(KEY_PRINTER_DPI, printerDPI)
                .putString(KEY_CONNECTION, connection)
                .putString(KEY_IP_ADDRESS, ipAddress)
                .putString(KEY_PORT, port)
                .putString(KEY_BT_DEVICE_ADDRESS, btDeviceAddress)
                .apply();
    }

    public String getFontSize() {
        return fontSize;
    }

    public void setFontSize(String fontSize) {
        this.fontSize = fontSize == null ? DEFAULT_FONT_SIZE : fontSize;
    }

    public String getPaperSize() {
        return paperSize;
    }

    public void setPaperSize(String paperSize) {
        this.paperSize = paperSize == null ? DEFAULT_PAPER_SIZE : paperSize;
    }

    public String getPrinterDPI() {
        return printerDPI;
    }

    public void setPrinterDPI(String printerDPI) {
        this.printerDPI = printerDPI == null ? DEFAULT_PRINTER_DPI : printerDPI;
    }

    /**
     * "bluetooth" or "ethernet".
     */
    public String getConnection() {
        return connection;
    }

    public void setConnection(String connection) {
        this.connection = connection == null ? DEFAULT_CONNECTION : connection;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress == null ? "" : ipAddress;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port == null ? "" : port;
    }

    /**
     * MAC address of the bonded printer; empty means none chosen.
     */
    public String getBtDeviceAddress() {
        return btDeviceAddress;
    }

    public void setBtDeviceAddress(String btDeviceAddress) {
        this.btDeviceAddress = btDeviceAddress == null ? "" : btDeviceAddress;
    }
}
