/*
 * Holds app-wide session state in one eagerly created singleton (user, shop, cart, currency list,
 * printing settings and the decimal-mark and symbol preferences) and offers static helpers for
 * hashing, date checks, keyboard hiding and money formatting. The money helpers read that
 * singleton, so setCurrencies, setDecimalPoint and setCurrencySymbolBeforeAmount must be called
 * before any formatting, and setShop must also be called before the one-argument price overload. A
 * price flows from getLocalizedPriceWithCurrencySymbol through getShopMoneyDecimalValue, which
 * rounds to the currency's places, into getLocalizedStringFromDouble, which applies the "," or "."
 * decimal mark. The date checks parse "yyyy-MM-dd" strings and compare the result with the current
 * time.
 */
package com.taltevik.sale;

import android.content.Context;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.taltevik.sale.data.CartItem;
import com.taltevik.sale.data.CurrencyItem;
import com.taltevik.sale.data.OrderPrintTemplateItem;
import com.taltevik.sale.data.ShopItem;
import com.taltevik.sale.data.ShopSubscriptionItem;
import com.taltevik.sale.data.UserItem;

import java.security.MessageDigest;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class AppGlobal {
    /**
     * Created when the class loads, so getInstance never returns null, but every field below stays
     * null until its setter runs.
     */
    private static AppGlobal ourInstance = new AppGlobal();

    /**
     * build types related
     */
    public static boolean DEBUG = false;
    public static boolean SHOW_LOG = false;

    /**
     * Searched by getCurrencyByCode; while this is null, that method and every formatter that
     * calls it throw NullPointerException.
     */
    private ArrayList<CurrencyItem> currencies;

    /**
     * The price formatters compare this with "1": that value puts the currency symbol before the
     * amount, and any other value puts it after.
     */
    private String currencySymbolBeforeAmount;
    /**
     * Only "," switches formatting and parsing to German number symbols; any other value uses US
     * symbols.
     */
    private String decimalPoint;
    private UserItem user;
    private ShopItem shop;
    private CartItem cart;
    private ReceiptPrinterSettings receiptPrinterSettings;
    private OrderPrintTemplateItem defaultPrintTemplate;
    private OrderPrintTemplateItem receiptPrintTemplate;

    public CartItem getCart() {
        return cart;
    }

    public ArrayList<CurrencyItem> getCurrencies() {
        return currencies;
    }

    public String getCurrencySymbolBeforeAmount() {
        return currencySymbolBeforeAmount;
    }

    public String getDecimalPoint() {
        return decimalPoint;
    }

    public OrderPrintTemplateItem getDefaultPrintTemplate() {
        return defaultPrintTemplate;
    }

    public OrderPrintTemplateItem getReceiptPrintTemplate() {
        return receiptPrintTemplate;
    }

    public ReceiptPrinterSettings getReceiptPrinterSettings() {
        return receiptPrinterSettings;
    }

    public ShopItem getShop() {
        return shop;
    }

    public UserItem getUser() {
        return user;
    }

    public void setCart(CartItem cart) {
        this.cart = cart;
    }

    public void setCurrencies(ArrayList<CurrencyItem> currencies) {
        this.currencies = currencies;
    }

    public void setCurrencySymbolBeforeAmount(String currencySymbolBeforeAmount) {
        this.currencySymbolBeforeAmount = currencySymbolBeforeAmount;
    }

    public void setDecimalPoint(String decimalPoint) {
        this.decimalPoint = decimalPoint;
    }

    public void setDefaultPrintTemplate(OrderPrintTemplateItem defaultPrintTemplate) {
        this.defaultPrintTemplate = defaultPrintTemplate;
    }

    public void setReceiptPrintTemplate(OrderPrintTemplateItem receiptPrintTemplate) {
        this.receiptPrintTemplate = receiptPrintTemplate;
    }

    public void setReceiptPrinterSettings(ReceiptPrinterSettings receiptPrinterSettings) {
        this.receiptPrinterSettings = receiptPrinterSettings;
    }

    public void setShop(ShopItem shop) {
        this.shop = shop;
    }

    public void setUser(UserItem user) {
        this.user = user;
    }

    private AppGlobal() {
    }

    /**
     * Returns the lowercase hex MD5 of the string's bytes in the platform default charset, 32
     * characters long; any exception, including a null argument, is printed and yields an empty
     * string.
     */
    public static final String md5(final String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());
            byte[] digest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest) {
                String h = Integer.toHexString(0xFF & aDigest);
                // Pads a single hex digit so each byte takes two characters, e.g. byte 0x0A gives
                // "a" and then "0a".
                while (h.length() < 2) {
                    h = "0" + h;
                }
                hexString.append(h);
            }
            return hexString.toString();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Accepts only strings that Integer.parseInt reads: "12" and "-3" give true, while "1.5", ""
     * and "3000000000" (beyond int range) give false.
     */
    public static boolean isInteger(String s) {
        if (s == null) {
            return false;
        }
        try {
            Integer.parseInt(s);
        } catch (NumberFormatException nfe) {
            return false;
        }
        return true;
    }

    /**
     * The parsed date is midnight at the start of that day, so today's date already returns false;
     * a parse failure is printed and returns true.
     */
    public static boolean isDateAfterToday(String dateStr) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date today = new Date();
        Date expDate;
        try {
            expDate = df.parse(dateStr);
            return expDate.after(today);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Linear scan returning the first currency whose code equals the argument, or null when none
     * matches; the formatters below use the result without a null check.
     */
    public CurrencyItem getCurrencyByCode(String currencyCode) {
        for (CurrencyItem item : this.getCurrencies()) {
            if (item.getCurrencyCode().equals(currencyCode)) {
                return item;
            }
        }
        return null;
    }

    /**
     * Hides the soft keyboard for the field's window; flag 0 sets no extra hide conditions.
     */
    public static void dismissKeyboard(Context context, EditText textBox){
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(textBox.getWindowToken(), 0);
    }

    /**
     * Valid only while the enterprise expiry date lies after now; an unparseable date is printed
     * and counts as not valid.
     */
    public static boolean shopHasEnterpriseValidSubscription(ShopSubscriptionItem subscription) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date expDate;
        try {
            expDate = df.parse(subscription.getEnterpriseExpiry());
            return expDate.after(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Same rule as the subscription check, applied to the trial expiry date.
     */
    public static boolean shopHasEnterpriseValidTrial(ShopSubscriptionItem subscription) {
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date expDate;
        try {
            expDate = df.parse(subscription.getEnterpriseTrialExpiry());
            return expDate.after(new Date());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Parses in the formatter's default time zone; because the parsed midnight precedes now, today
     * and earlier dates return true, and a parse failure returns false without logging.
     */
    public static boolean dateBeforeCurrentUTC(String dateStrUTC) {
        Date date = new Date();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        Date dateUTC;
        try {
            dateUTC = df.parse(dateStrUTC);
            return dateUTC.before(date);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Null or empty input gives false. DecimalFormat.parse only needs a number at the start, so
     * "12abc" counts as a double while "abc" does not; with "," as the decimal point, "1,5"
     * parses.
     */
    public static boolean isDouble(String str) {
        if (TextUtils.isEmpty(str)) {
            return false;
        } else {
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            if (AppGlobal.getInstance().getDecimalPoint().equals(",")) {
                otherSymbols = new DecimalFormatSymbols(Locale.GERMANY);
            }
            DecimalFormat df = new DecimalFormat("#.##", otherSymbols);
            try {
                df.parse(str);
            } catch (ParseException e) {
                return false;
            }
        }
        return true;
    }

    // decimal place counts depend on shop currency configuration
    // NOT on Locale
    public static double getShopMoneyDecimalValue(String currencyCode, double originalValue) {
        // Any decimal-places setting other than "0" yields two places, so a currency configured
        // with "3" still rounds to 2; an unknown code throws at the lookup.
        int decimalPlaces = 2;
        String currencyDecimalPlaces = AppGlobal.getInstance().getCurrencyByCode(currencyCode).getDecimalPlaces();
        if (currencyDecimalPlaces.equals("0")) {
            decimalPlaces = 0;
        }
        return roundDoubleValue(originalValue, decimalPlaces);
    }

    // decimal place counts depend on shop currency configuration
    // NOT on Locale
    public static double roundDoubleValue(double originalValue, int decimalPlaces) {
        // Zero or negative places use Math.round, which rounds halves up: 2.5 becomes 3.0.
        if (decimalPlaces <= 0) {
            return Math.round(originalValue);
        } else {
            // US symbols keep "." as the separator so that Double.valueOf can read the formatted
            // text back; the pattern has no grouping, so no thousands commas appear.
            DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
            String pattern = "#.";
            for (int i = 0; i < decimalPlaces; i++) {
                pattern = pattern + "#";
            }
            DecimalFormat df = new DecimalFormat(pattern, otherSymbols);
            // Formats and then re-parses, rounding in DecimalFormat's default half-even mode:
            // 12.3456 with 2 places gives "12.35" and then 12.35.
            return Double.valueOf(df.format(originalValue));
        }
    }

    // Add localized decimal point
    // decimal place counts depend on Locale configuration
    // NOT on shop currency
    public static String getLocalizedStringFromDouble(double originalValue, int decimalPlaces) {
        // "#." followed by one "#" per place makes the fraction digits optional, so with 2 places
        // 12.5 prints "12.5" and 12.0 prints "12"; with "," as the decimal point, 12.5 prints
        // "12,5".
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        if (AppGlobal.getInstance().getDecimalPoint().equals(",")) {
            otherSymbols = new DecimalFormatSymbols(Locale.GERMANY);
        }
        String pattern = "#.";
        for (int i = 0; i < decimalPlaces; i++) {
            pattern = pattern + "#";
        }
        DecimalFormat df = new DecimalFormat(pattern, otherSymbols);
        return df.format(originalValue);
    }

    // get parse the localized string to double
    // decimal place counts depend on Locale configuration
    // NOT on shop currency
    public static double getDoubleFromLocalizedString(String localizedStr, int decimalPlaces) {
        // Uses the same symbols and pattern as getLocalizedStringFromDouble, so text that method
        // produced parses back; text with no leading number returns 0 rather than an error.
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.US);
        if (AppGlobal.getInstance().getDecimalPoint().equals(",")) {
            otherSymbols = new DecimalFormatSymbols(Locale.GERMANY);
        }
        String pattern = "#.";
        for (int i = 0; i < decimalPlaces; i++) {
            pattern = pattern + "#";
        }
        DecimalFormat df = new DecimalFormat(pattern, otherSymbols);
        try {
            Number number = df.parse(localizedStr);
            return number.doubleValue();
        } catch (ParseException e) {
            return 0;
        }
    }

    /**
     * Rounds the absolute value to the currency's places, formats it with at most two fraction
     * digits and puts the minus sign ahead of the symbol. With symbol "$" placed before, -5.5
     * gives "-$5.5"; with the symbol after and a zero-place currency, 1234.6 gives "1235$".
     */
    public static String getLocalizedPriceWithCurrencySymbol(String currencyCode, double currencyValue) {
        CurrencyItem currencyItem = AppGlobal.getInstance().getCurrencyByCode(currencyCode);
        if (AppGlobal.getInstance().getCurrencySymbolBeforeAmount().equals("1")) {
            // symbol before value
            if (currencyValue < 0) {
                return "-" + currencyItem.getCurrencySymbol() + getLocalizedStringFromDouble(AppGlobal.getShopMoneyDecimalValue(currencyCode, Math.abs(currencyValue)), 2);
            } else {
                return currencyItem.getCurrencySymbol() + getLocalizedStringFromDouble(getShopMoneyDecimalValue(currencyCode, currencyValue), 2);
            }
        } else {
            if (currencyValue < 0) {
                return "-" + getLocalizedStringFromDouble(AppGlobal.getShopMoneyDecimalValue(currencyCode, Math.abs(currencyValue)), 2) + currencyItem.getCurrencySymbol();
            } else {
                return getLocalizedStringFromDouble(getShopMoneyDecimalValue(currencyCode, currencyValue), 2) + currencyItem.getCurrencySymbol();
            }
        }
    }

    /**
     * Same layout as the two-argument overload, but it reads the shop's sale currency on every
     * call, so the shop must be set; an unknown sale currency makes the lookup return null and the
     * symbol access throw.
     */
    public static String getLocalizedPriceWithCurrencySymbol(double currencyValue) {
        CurrencyItem currencyItem = AppGlobal.getInstance().getCurrencyByCode(AppGlobal.getInstance().getShop().getSaleCurrency());
        if (AppGlobal.getInstance().getCurrencySymbolBeforeAmount().equals("1")) {
            // symbol before value
            if (currencyValue < 0) {
                return "-" + currencyItem.getCurrencySymbol() + getLocalizedStringFromDouble(AppGlobal.getShopMoneyDecimalValue(AppGlobal.getInstance().getShop().getSaleCurrency(), Math.abs(currencyValue)), 2);
            } else {
                return currencyItem.getCurrencySymbol() + getLocalizedStringFromDouble(getShopMoneyDecimalValue(AppGlobal.getInstance().getShop().getSaleCurrency(), currencyValue), 2);
            }
        } else {
            if (currencyValue < 0) {
                return "-" + getLocalizedStringFromDouble(AppGlobal.getShopMoneyDecimalValue(AppGlobal.getInstance().getShop().getSaleCurrency(), Math.abs(currencyValue)), 2) + currencyItem.getCurrencySymbol();
            } else {
                return getLocalizedStringFromDouble(getShopMoneyDecimalValue(AppGlobal.getInstance().getShop().getSaleCurrency(), currencyValue), 2) + currencyItem.getCurrencySymbol();
            }
        }
    }

    /**
     * The whole sequence must match the platform email pattern, not just a part of it.
     */
    public static boolean isEmailValid(CharSequence email) {
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * An unset property yields an empty string and therefore false; the brand comparison is
     * case-sensitive.
     */
    public static boolean isSunmiDevice() {
        String brand = SystemProperties.get("ro.product.brand");
        return brand.equals("SUNMI");
    }

    public static AppGlobal getInstance() {
        return ourInstance;
    }
}
