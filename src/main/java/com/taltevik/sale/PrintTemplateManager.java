/*
 * Renders an order as print-ready bitmaps in two forms: invoice pages of a page size the caller
 * gives, and one continuous receipt strip sized from the receipt printer settings. Both renderers
 * work in two passes. First they walk the order and the template, building a list of
 * PrintItemLayout entries (placed StaticLayout text or separator rows) while a running lastY
 * tracks the next free vertical position. Then they paint that list onto white ARGB_8888 canvases.
 * The template fetched from AppGlobal decides which sections appear (each flag compared with "1"),
 * whether quantity is folded into the item name or given its own column, and which labels replace
 * the built-in defaults through getReplaceText.
 */
package com.taltevik.sale;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Pair;

import com.taltevik.sale.data.CurrencyItem;
import com.taltevik.sale.data.OrderCustomFieldItem;
import com.taltevik.sale.data.OrderDetailItem;
import com.taltevik.sale.data.OrderItem;
import com.taltevik.sale.data.OrderPrintTemplateItem;
import com.taltevik.sale.data.OrderSpecialItem;
import com.taltevik.sale.data.OrderTaxItem;

import java.util.ArrayList;

/**
 * Holds only static members and keeps no state between calls. Each renderer re-reads its template
 * and settings from AppGlobal on every call, so a changed template shows up on the next render
 * without any reset.
 */
public class PrintTemplateManager {

    /**
     * Scans the template's replacement pairs in list order and returns the second value of the
     * first pair whose first value equals type. It returns "" when no pair matches. Every caller
     * treats "" as "use the built-in default label", so a pair whose replacement is itself empty
     * behaves exactly like a missing pair. With duplicate keys, only the earliest pair counts.
     */
    private static String getReplaceText(String type, OrderPrintTemplateItem template) {
        for (Pair<String, String> pair : template.getReplaceText()) {
            if (pair.first.equals(type)) {
                return pair.second;
            }
        }
        return "";
    }

    /**
     * Builds a fixed demonstration order that can be passed to either renderer. It has two detail
     * lines, one counted and one weighed, so both quantity formats appear. The currency, tax rule
     * and fee values are literals chosen only to exercise the fee rows and the per-line tax
     * column.
     */
    public static OrderItem getSampleOrderItem() {
        OrderItem orderItem = new OrderItem();
        orderItem.setOrderId("10012");
        orderItem.setOrderTime("2018-01-01 12:23:00");
        orderItem.setPostage(12);
        // The discount is stored as a negative number. The fee rows print it as stored and only
        // test it against zero, so the sign shown comes straight from this value.
        orderItem.setDiscount(-20);
        orderItem.setAdditionalCharge(5);
        // This tax rule string is later passed to OrderDetailItem.getTax together with the
        // currency's decimal places when the per-line tax column is enabled.
        orderItem.setTaxRule("ITEM_PRICE_INCLUDE_TAX");
        orderItem.setTaxName("VAT");
        orderItem.setTaxRate(0.1);
        // The amount is set as a literal. Nothing in this method derives it from the line prices,
        // fees or tax, and the renderers print it as given.
        orderItem.setAmount(109);
        orderItem.setOrderCurrency("USD");
        orderItem.setCustomerName("Smith");
        orderItem.setPhone("1234567890");
        orderItem.setAddress("Unit 2033, 123 Street Name, City, County");
        orderItem.setCourierName("DHL");
        orderItem.setCourierWebsite("https://www.ups.com");
        orderItem.setTrackingId("203943827942X");
        orderItem.setOrderComment("Please send as soon as possible, thank you.");
        ArrayList<OrderDetailItem> orderDetails = new ArrayList<OrderDetailItem>();
        OrderDetailItem orderDetailItem1 = new OrderDetailItem();
        orderDetailItem1.setItemName("Item 1");
        orderDetailItem1.setItemVariation("");
        orderDetailItem1.setQuantity(1);
        // Sell-by-weight is a string flag. The renderers compare it only with "1", so "0" selects
        // the plain counted format for this line.
        orderDetailItem1.setSellByWeight("0");
        orderDetailItem1.setPrice(12);
        orderDetailItem1.setTaxName("增值税");
        orderDetailItem1.setTaxRate(0.1);
        orderDetails.add(orderDetailItem1);
        OrderDetailItem orderDetailItem2 = new OrderDetailItem();
        orderDetailItem2.setItemName("Item 2");
        orderDetailItem2.setItemVariation("");
        // A fractional quantity together with the "1" flag below makes this line render with the
        // weight suffix, which shows how quantities are formatted with three-place precision.
        orderDetailItem2.setQuantity(2.3);
        orderDetailItem2.setSellByWeight("1");
        orderDetailItem2.setPrice(50);
        orderDetailItem2.setTaxName("VAT");
        orderDetailItem2.setTaxRate(0.1);
        orderDetails.add(orderDetailItem2);
        orderItem.setOrderDetails(orderDetails);
        // Custom fields are set to an empty list, so the custom-field section draws nothing for
        // this sample. No specials or tax entries are set here, so what those loops see depends on
        // OrderItem's own defaults.
        orderItem.setCustomFields(new ArrayList<OrderCustomFieldItem>());
        return orderItem;
    }

    /**
     * One placed entry of the display list. A text entry carries x, y and a prebuilt StaticLayout.
     * A separator entry carries only y and a style, and the painters draw it across the full
     * content width. y is an absolute position in the unpaged document. The invoice painter
     * subtracts its page offset at draw time, while the receipt painter uses y directly.
     */
    public static class PrintItemLayout {
        /**
         * Type codes are compared only with the type field, and style codes only with
         * separatorStyle. The two sets can therefore reuse the same numbers; they only need to
         * differ within one set.
         */
        private static final int PRINT_ITEM_TYPE_TEXT = 89;
        private static final int PRINT_ITEM_TYPE_SEPARATOR = 90;

        private static final int PRINT_ITEM_SEPARATOR_STYLE_BOLD = 89;
        private static final int PRINT_ITEM_SEPARATOR_STYLE_DASH = 90;

        /**
         * These fields are public and mutable but are set only by the two constructors. The
         * painters read them once, in list order.
         */
        public int type;
        public int y;
        public int separatorStyle;
        public int x;
        public StaticLayout textLayout;

        /**
         * Builds a text entry. separatorStyle keeps its default 0 and is never read for text
         * entries.
         */
        public PrintItemLayout(int x, int y, StaticLayout textLayout) {
            type = PRINT_ITEM_TYPE_TEXT;
            this.x = x;
            this.y = y;
            this.textLayout = textLayout;
        }

        /**
         * Builds a separator entry. x stays 0 and textLayout stays null, which is why both
         * painters check type before touching textLayout.
         */
        public PrintItemLayout(int y, int separatorStyle) {
            type = PRINT_ITEM_TYPE_SEPARATOR;
            this.y = y;
            this.separatorStyle = separatorStyle;
        }
    }

    /**
     * Lays the order out for pages of pageWidth by pageHeight pixels and returns one bitmap per
     * page, in order. Font size, margins and column widths all scale with pageWidth, so the same
     * template keeps its proportions at any resolution. The whole document is laid out at absolute
     * y positions first. Only then is it cut into pages, so page breaks never change the layout,
     * only where each item is painted.
     */
    public static ArrayList<Bitmap> getInvoiceBitmap(OrderItem orderItem, int pageWidth, int pageHeight) {
        ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
        // Worked example for pageWidth 1240: margin = 82 (1240/15 truncated), editLineSpace = 103,
        // fontSize = 23. editLineSpace also serves as the top offset of the first block and as the
        // bottom reserve used by the page-break test.
        final int margin = pageWidth / 15;
        final int editLineSpace = pageWidth / 12;
        final int fontSize = pageWidth / 52;
        // The usable width between the left and right margins; 1076 for pageWidth 1240. Every
        // full-width block and the sum of all table columns fit inside it.
        final int minBlockWidth = (pageWidth - margin * 2);
        // Uses the default print template, whereas the receipt renderer below reads AppGlobal's
        // separate receipt template.
        OrderPrintTemplateItem orderPrintTemplate = AppGlobal.getInstance().getDefaultPrintTemplate();
        ArrayList<PrintItemLayout> layouts = new ArrayList<PrintItemLayout>();
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        // Header text is 1.2 times the body size, rounded: 23 * 1.2 = 27.6 gives 28.
        textPaint.setTextSize(Math.round(fontSize * 1.2));
        TextPaint textPaint1 = new TextPaint();
        textPaint1.setColor(Color.BLACK);
        textPaint1.setTextSize(fontSize);
        // This paint draws the bold rule under the table header. Its 3 px stroke, drawn twice one
        // pixel apart, gives a thick solid line.
        TextPaint textPaintLine = new TextPaint();
        textPaintLine.setColor(Color.BLACK);
        textPaintLine.setTextSize(fontSize);
        textPaintLine.setStrokeWidth(3f);
        Paint paintLine = new Paint();
        paintLine.setColor(Color.BLACK);
        paintLine.setStyle(Paint.Style.FILL_AND_STROKE);
        // Dashed rules between rows use dashes 5 px on and 6 px off, with the pattern shifted by a
        // phase of 50.
        paintLine.setPathEffect(new DashPathEffect(new float[]{5, 6}, 50));
        // The bold paint at header size is used only for the final amount line.
        TextPaint textPaint2 = new TextPaint();
        Typeface tp = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        textPaint2.setTypeface(tp);
        textPaint2.setColor(Color.BLACK);
        textPaint2.setTextSize(Math.round(fontSize * 1.2));
        int contentWidth = minBlockWidth;
        // The item-name column starts at the full width and loses each enabled column's width plus
        // a 5 px gap. Whatever remains is the name width, so it shrinks as more columns are turned
        // on.
        int detailNameWidth = minBlockWidth;
        int quantityWidth = 0;
        int taxWidth = 0;
        int taxRateWidth = 0;
        // The price and line-total columns are always present and each takes 12 percent of the
        // usable width: ceil(1076 * 0.12) = 130.
        int priceWidth = (int) Math.ceil(minBlockWidth * 0.12);
        int totalWidth = (int) Math.ceil(minBlockWidth * 0.12);
        // A separate quantity column exists only when quantity is not folded into the item name.
        // When the flag is "1", quantityWidth stays 0 and is never subtracted.
        if (!orderPrintTemplate.getShowItemQuantityAtFront().equals("1")) {
            quantityWidth = (int) Math.ceil(minBlockWidth * 0.1);
            detailNameWidth -= quantityWidth;
            detailNameWidth -= 5;
        }
        // The optional tax-amount column takes 12 percent (130 at width 1076), and the tax-rate
        // column below takes 8 percent (ceil(86.08) = 87).
        if (orderPrintTemplate.getShowItemTax().equals("1")) {
            taxWidth = (int) Math.ceil(minBlockWidth * 0.12);
            detailNameWidth -= taxWidth;
            detailNameWidth -= 5;
        }
        if (orderPrintTemplate.getShowItemTaxRate().equals("1")) {
            taxRateWidth = (int) Math.ceil(minBlockWidth * 0.08);
            detailNameWidth -= taxRateWidth;
            detailNameWidth -= 5;
        }
        // With every column on and width 1076: 1076 - (108+5) - (130+5) - (87+5) - (130+5) -
        // (130+5) = 466 px left for item names. The header and row loops later walk the same
        // columns in the same order, so their x positions match this arithmetic.
        detailNameWidth -= priceWidth;
        detailNameWidth -= 5;
        detailNameWidth -= totalWidth;
        detailNameWidth -= 5;
        int lastY = 0;
        // draw company info
        StaticLayout staticLayout = StaticLayout.Builder.obtain(orderPrintTemplate.getCompanyInfo(), 0, orderPrintTemplate.getCompanyInfo().length(), textPaint, contentWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        // Company info is centred across the full usable width and placed editLineSpace below the
        // top. The next block starts 30 px under it.
        layouts.add(new PrintItemLayout(margin, editLineSpace, staticLayout));
        lastY = editLineSpace + staticLayout.getHeight() + 30;

        // draw order id & order time
        if (orderPrintTemplate.getShowOrderId().equals("1") || orderPrintTemplate.getShowOrderTime().equals("1")) {
            // The order id is left-aligned and the order time below is right-aligned, both across
            // the same width at the same lastY. When both are enabled, they share one visual row.
            if (orderPrintTemplate.getShowOrderId().equals("1")) {
                staticLayout = StaticLayout.Builder.obtain((getReplaceText("order_id", orderPrintTemplate).equals("") ? "订单编号" : getReplaceText("order_id", orderPrintTemplate)) + " #" + orderItem.getOrderId(), 0, ((getReplaceText("order_id", orderPrintTemplate).equals("") ? "订单编号" : getReplaceText("order_id", orderPrintTemplate)) + " #" + orderItem.getOrderId()).length(), textPaint1, contentWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
            }
            if (orderPrintTemplate.getShowOrderTime().equals("1")) {
                staticLayout = StaticLayout.Builder.obtain((getReplaceText("order_time", orderPrintTemplate).equals("") ? "下单时间" : getReplaceText("order_time", orderPrintTemplate)) + " " + orderItem.getOrderTime(), 0, ((getReplaceText("order_time", orderPrintTemplate).equals("") ? "下单时间" : getReplaceText("order_time", orderPrintTemplate)) + " " + orderItem.getOrderTime()).length(), textPaint1, contentWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
            }
            // Advances by the height of whichever layout was built last: the time when it is
            // shown, otherwise the id. This leaves 50 px of space before the table.
            lastY += staticLayout.getHeight() + 50;
        }

        // draw order items
        String nameString;
        // In this branch, quantity is written into the name cell (for example "2 x Item"), so the
        // table has no quantity column. The else branch below gives quantity its own centred
        // column instead.
        if (orderPrintTemplate.getShowItemQuantityAtFront().equals("1")) {
            // draw item title
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("item", orderPrintTemplate).equals("") ? "商品" : getReplaceText("item", orderPrintTemplate)), 0, ((getReplaceText("item", orderPrintTemplate).equals("") ? "商品" : getReplaceText("item", orderPrintTemplate)).length()), textPaint1, detailNameWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
            int lineHeight = staticLayout.getHeight();
            // Each following column starts at the previous column's right edge plus the same 5 px
            // gap that was subtracted when detailNameWidth was computed.
            int itemLeftX = margin + detailNameWidth;
            itemLeftX += 5;
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("price", orderPrintTemplate).equals("") ? "单价" : getReplaceText("price", orderPrintTemplate)), 0, ((getReplaceText("price", orderPrintTemplate).equals("") ? "单价" : getReplaceText("price", orderPrintTemplate)).length()), textPaint1, priceWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
            layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
            // Row height is the tallest cell, so a label that wraps to two lines pushes the whole
            // row down instead of overlapping the rule.
            lineHeight = Math.max(lineHeight, staticLayout.getHeight());
            itemLeftX += priceWidth;
            itemLeftX += 5;
            if (orderPrintTemplate.getShowItemTax().equals("1")) {
                staticLayout = StaticLayout.Builder.obtain((getReplaceText("tax", orderPrintTemplate).equals("") ? "税" : getReplaceText("tax", orderPrintTemplate)), 0, ((getReplaceText("tax", orderPrintTemplate).equals("") ? "税" : getReplaceText("tax", orderPrintTemplate)).length()), textPaint1, taxWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                itemLeftX += taxWidth;
                itemLeftX += 5;
            }
            if (orderPrintTemplate.getShowItemTaxRate().equals("1")) {
                staticLayout = StaticLayout.Builder.obtain((getReplaceText("tax_rate", orderPrintTemplate).equals("") ? "税率" : getReplaceText("tax_rate", orderPrintTemplate)), 0, ((getReplaceText("tax_rate", orderPrintTemplate).equals("") ? "税率" : getReplaceText("tax_rate", orderPrintTemplate)).length()), textPaint1, taxRateWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                itemLeftX += taxRateWidth;
                itemLeftX += 5;
            }
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("line_total", orderPrintTemplate).equals("") ? "金额" : getReplaceText("line_total", orderPrintTemplate)), 0, ((getReplaceText("line_total", orderPrintTemplate).equals("") ? "金额" : getReplaceText("line_total", orderPrintTemplate)).length()), textPaint1, totalWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
            layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
            lineHeight = Math.max(lineHeight, staticLayout.getHeight());
            lastY += lineHeight;

            // draw line
            lastY += 10;
            layouts.add(new PrintItemLayout(lastY, PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_BOLD));
            lastY += 20;

            // draw order details
            for (OrderDetailItem orderDetailItem : orderItem.getOrderDetails()) {
                // draw name
                nameString = AppGlobal.getLocalizedStringFromDouble(orderDetailItem.getQuantity(), 3) + " x " + orderDetailItem.getItemName();
                // Weighed lines get a "kg" suffix on the quantity. For quantity 2.3 with flag "1",
                // the name becomes the formatted 2.3 followed by "kg x " and the item name.
                // Counted lines use " x " with no unit.
                if (orderDetailItem.getSellByWeight().equals("1")) {
                    nameString = AppGlobal.getLocalizedStringFromDouble(orderDetailItem.getQuantity(), 3) + "kg x " + orderDetailItem.getItemName();
                }
                // The variation is appended after a space only when it is non-empty.
                // TextUtils.isEmpty also treats null as empty.
                if (!TextUtils.isEmpty(orderDetailItem.getItemVariation())) {
                    nameString += (" " + orderDetailItem.getItemVariation());
                }
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, detailNameWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lineHeight = staticLayout.getHeight();
                // draw price
                itemLeftX = margin + detailNameWidth;
                itemLeftX += 5;
                String priceString = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderDetailItem.getPrice());
                staticLayout = StaticLayout.Builder.obtain(priceString, 0, priceString.length(), textPaint1, priceWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                itemLeftX += priceWidth;
                itemLeftX += 5;
                if (orderPrintTemplate.getShowItemTax().equals("1")) {
                    // draw tax
                    CurrencyItem currencyItem = AppGlobal.getInstance().getCurrencyByCode(orderItem.getOrderCurrency());
                    String taxString = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderDetailItem.getTax(orderItem.getTaxRule(), currencyItem.getDecimalPlaces()));
                    staticLayout = StaticLayout.Builder.obtain(taxString, 0, taxString.length(), textPaint1, taxWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                    layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                    lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                    itemLeftX += taxWidth;
                    itemLeftX += 5;
                }
                if (orderPrintTemplate.getShowItemTaxRate().equals("1")) {
                    // draw tax rate
                    String taxRateString = AppGlobal.getLocalizedStringFromDouble(orderDetailItem.getTaxRate() * 100, 2) + "%";
                    staticLayout = StaticLayout.Builder.obtain(taxRateString, 0, taxRateString.length(), textPaint1, taxRateWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                    layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                    lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                    itemLeftX += taxRateWidth;
                    itemLeftX += 5;
                }
                // draw total
                String totalString = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderDetailItem.getLineTotal());
                staticLayout = StaticLayout.Builder.obtain(totalString, 0, totalString.length(), textPaint1, totalWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                // Each item row is followed by 20 px, a dashed rule, and another 20 px before the
                // next row.
                lastY += (lineHeight + 20);
                // draw line
                layouts.add(new PrintItemLayout(lastY, PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_DASH));
                lastY += 20;
            }
            // draw special details
            for (OrderSpecialItem orderSpecialItem : orderItem.getOrderSpecials()) {
                // draw name
                nameString = orderSpecialItem.getItemName();
                // A special row has no price, tax or quantity cells. Its name spans everything
                // except the total column and the 5 px gap before it.
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, minBlockWidth - 5 - totalWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lineHeight = staticLayout.getHeight();
                // draw total
                String totalString = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderSpecialItem.getDiscount());
                staticLayout = StaticLayout.Builder.obtain(totalString, 0, totalString.length(), textPaint1, totalWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                // pageWidth - margin - totalWidth equals margin + minBlockWidth - totalWidth,
                // which is the same x the item rows reach for their total column. For example,
                // 1240 - 82 - 130 = 1028 = 82 + 1076 - 130. Discounts therefore line up under line
                // totals.
                layouts.add(new PrintItemLayout(pageWidth - margin - totalWidth, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                lastY += (lineHeight + 20);
                // draw line
                layouts.add(new PrintItemLayout(lastY, PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_DASH));
                lastY += 20;
            }
        } else {
            // draw item title
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("item", orderPrintTemplate).equals("") ? "商品" : getReplaceText("item", orderPrintTemplate)), 0, ((getReplaceText("item", orderPrintTemplate).equals("") ? "商品" : getReplaceText("item", orderPrintTemplate)).length()), textPaint1, detailNameWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
            int lineHeight = staticLayout.getHeight();
            int itemLeftX = margin + detailNameWidth;
            itemLeftX += 5;
            // The quantity header is centred in its column, like the quantity values, while the
            // price, tax and total headers are right-aligned like their numbers.
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("quantity", orderPrintTemplate).equals("") ? "数量" : getReplaceText("quantity", orderPrintTemplate)), 0, ((getReplaceText("quantity", orderPrintTemplate).equals("") ? "数量" : getReplaceText("quantity", orderPrintTemplate)).length()), textPaint1, quantityWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
            lineHeight = Math.max(lineHeight, staticLayout.getHeight());
            itemLeftX += quantityWidth;
            itemLeftX += 5;
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("price", orderPrintTemplate).equals("") ? "单价" : getReplaceText("price", orderPrintTemplate)), 0, ((getReplaceText("price", orderPrintTemplate).equals("") ? "单价" : getReplaceText("price", orderPrintTemplate)).length()), textPaint1, priceWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
            layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
            lineHeight = Math.max(lineHeight, staticLayout.getHeight());
            itemLeftX += priceWidth;
            itemLeftX += 5;
            if (orderPrintTemplate.getShowItemTax().equals("1")) {
                staticLayout = StaticLayout.Builder.obtain((getReplaceText("tax", orderPrintTemplate).equals("") ? "税" : getReplaceText("tax", orderPrintTemplate)), 0, ((getReplaceText("tax", orderPrintTemplate).equals("") ? "税" : getReplaceText("tax", orderPrintTemplate)).length()), textPaint1, taxWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                itemLeftX += taxWidth;
                itemLeftX += 5;
            }
            if (orderPrintTemplate.getShowItemTaxRate().equals("1")) {
                staticLayout = StaticLayout.Builder.obtain((getReplaceText("tax_rate", orderPrintTemplate).equals("") ? "税率" : getReplaceText("tax_rate", orderPrintTemplate)), 0, ((getReplaceText("tax_rate", orderPrintTemplate).equals("") ? "税率" : getReplaceText("tax_rate", orderPrintTemplate)).length()), textPaint1, taxRateWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                itemLeftX += taxRateWidth;
                itemLeftX += 5;
            }
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("line_total", orderPrintTemplate).equals("") ? "金额" : getReplaceText("line_total", orderPrintTemplate)), 0, ((getReplaceText("line_total", orderPrintTemplate).equals("") ? "金额" : getReplaceText("line_total", orderPrintTemplate)).length()), textPaint1, totalWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
            layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
            lineHeight = Math.max(lineHeight, staticLayout.getHeight());
            lastY += lineHeight;

            // draw line
            lastY += 10;
            layouts.add(new PrintItemLayout(lastY, PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_BOLD));
            lastY += 20;

            // draw order details
            for (OrderDetailItem orderDetailItem : orderItem.getOrderDetails()) {
                // draw name
                nameString = orderDetailItem.getItemName();
                if (!TextUtils.isEmpty(orderDetailItem.getItemVariation())) {
                    nameString += (" " + orderDetailItem.getItemVariation());
                }
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, detailNameWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lineHeight = staticLayout.getHeight();
                // draw quantity
                itemLeftX = margin + detailNameWidth;
                itemLeftX += 5;
                // nameString is reused for the quantity cell text. It is plain formatted quantity,
                // with "kg" appended for weighed lines.
                nameString = AppGlobal.getLocalizedStringFromDouble(orderDetailItem.getQuantity(), 3);
                if (orderDetailItem.getSellByWeight().equals("1")) {
                    nameString = AppGlobal.getLocalizedStringFromDouble(orderDetailItem.getQuantity(), 3) + "kg";
                }
                // The quantity cell is as wide as its header, so a long weighed quantity wraps
                // inside quantityWidth rather than spilling into the price column.
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, quantityWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                itemLeftX += quantityWidth;
                itemLeftX += 5;
                // draw price
                String priceString = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderDetailItem.getPrice());
                staticLayout = StaticLayout.Builder.obtain(priceString, 0, priceString.length(), textPaint1, priceWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                itemLeftX += priceWidth;
                itemLeftX += 5;
                if (orderPrintTemplate.getShowItemTax().equals("1")) {
                    // draw tax
                    CurrencyItem currencyItem = AppGlobal.getInstance().getCurrencyByCode(orderItem.getOrderCurrency());
                    String taxString = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderDetailItem.getTax(orderItem.getTaxRule(), currencyItem.getDecimalPlaces()));
                    staticLayout = StaticLayout.Builder.obtain(taxString, 0, taxString.length(), textPaint1, taxWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                    layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                    lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                    itemLeftX += taxWidth;
                    itemLeftX += 5;
                }
                if (orderPrintTemplate.getShowItemTaxRate().equals("1")) {
                    // draw tax rate
                    String taxRateString = AppGlobal.getLocalizedStringFromDouble(orderDetailItem.getTaxRate() * 100, 2) + "%";
                    staticLayout = StaticLayout.Builder.obtain(taxRateString, 0, taxRateString.length(), textPaint1, taxRateWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                    layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                    lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                    itemLeftX += taxRateWidth;
                    itemLeftX += 5;
                }
                // draw total
                String totalString = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderDetailItem.getLineTotal());
                staticLayout = StaticLayout.Builder.obtain(totalString, 0, totalString.length(), textPaint1, totalWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                lastY += (lineHeight + 20);
                // draw line
                layouts.add(new PrintItemLayout(lastY, PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_DASH));
                lastY += 20;
            }
            // draw special details
            for (OrderSpecialItem orderSpecialItem : orderItem.getOrderSpecials()) {
                // draw name
                nameString = orderSpecialItem.getItemName();
                // The special-row layout matches the other branch: the name spans everything
                // except the total column, and the discount sits at the right edge.
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, minBlockWidth - 5 - totalWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lineHeight = staticLayout.getHeight();
                // draw total
                String totalString = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderSpecialItem.getDiscount());
                staticLayout = StaticLayout.Builder.obtain(totalString, 0, totalString.length(), textPaint1, totalWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(pageWidth - margin - totalWidth, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                lastY += (lineHeight + 20);
                // draw line
                layouts.add(new PrintItemLayout(lastY, PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_DASH));
                lastY += 20;
            }
        }
        // show total fees
        lastY += 30;
        // Each fee line appears only when its value is non-zero, so an order with no postage,
        // discount or additional charge skips straight to taxes. Each line is right-aligned across
        // the usable width as label, space, formatted value.
        if (orderItem.getPostage() != 0) {
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("postage", orderPrintTemplate).equals("") ? "运费" : getReplaceText("postage", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getPostage()), 0, ((getReplaceText("postage", orderPrintTemplate).equals("") ? "运费" : getReplaceText("postage", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getPostage())).length(), textPaint1, minBlockWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
            layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
            lastY += staticLayout.getHeight();
        }
        if (orderItem.getDiscount() != 0) {
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("discount", orderPrintTemplate).equals("") ? "折扣" : getReplaceText("discount", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getDiscount()), 0, ((getReplaceText("discount", orderPrintTemplate).equals("") ? "折扣" : getReplaceText("discount", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getDiscount())).length(), textPaint1, minBlockWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
            layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
            lastY += staticLayout.getHeight();
        }
        if (orderItem.getAdditionalCharge() != 0) {
            // contentWidth equals minBlockWidth, so this line and the tax lines align with the
            // postage and discount lines even though they pass a different variable.
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("additional_charge", orderPrintTemplate).equals("") ? "其它费用" : getReplaceText("additional_charge", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getAdditionalCharge()), 0, ((getReplaceText("additional_charge", orderPrintTemplate).equals("") ? "其它费用" : getReplaceText("additional_charge", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getAdditionalCharge())).length(), textPaint1, contentWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
            layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
            lastY += staticLayout.getHeight();
        }
        // Only tax entries with a non-zero amount print. The label comes from the entry's own tax
        // name when that is non-empty, otherwise from the template's "tax" replacement or the
        // built-in default.
        for (OrderTaxItem orderTaxItem : orderItem.getTaxes()) {
            if (orderTaxItem.getTax() != 0) {
                String taxName = getReplaceText("tax", orderPrintTemplate).equals("") ? "税" : getReplaceText("tax", orderPrintTemplate);
                if (!TextUtils.isEmpty(orderTaxItem.getTaxName())) {
                    taxName = orderTaxItem.getTaxName();
                }
                // The text reads label, rate in parentheses (fraction times 100, precision 2, then
                // "%"), a space, and the formatted tax amount.
                staticLayout = StaticLayout.Builder.obtain(taxName + "(" + AppGlobal.getLocalizedStringFromDouble(orderTaxItem.getTaxRate() * 100, 2) + "%) " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderTaxItem.getTax()), 0, (taxName + "(" + AppGlobal.getLocalizedStringFromDouble(orderTaxItem.getTaxRate() * 100, 2) + "%) " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderTaxItem.getTax())).length(), textPaint1, contentWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
        }
        // The amount line is always printed, in bold at header size, right-aligned.
        nameString = (getReplaceText("amount", orderPrintTemplate).equals("") ? "金额" : getReplaceText("amount", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getAmount());
        staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint2, contentWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
        // The amount is drawn 20 px below lastY, while lastY advances by its height plus 50. That
        // leaves 30 px under the amount before the customer block.
        layouts.add(new PrintItemLayout(margin, lastY + 20, staticLayout));
        lastY += (staticLayout.getHeight() + 50);
        // show customer info
        if (orderPrintTemplate.getShowCustomerInfo().equals("1")) {
            if (!orderItem.getCustomerName().equals("")) {
                nameString = (getReplaceText("customer_name", orderPrintTemplate).equals("") ? "客户姓名" : getReplaceText("customer_name", orderPrintTemplate)) + ": " + orderItem.getCustomerName();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, minBlockWidth).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
            if (!orderItem.getPhone().equals("")) {
                nameString = (getReplaceText("phone", orderPrintTemplate).equals("") ? "联系方式" : getReplaceText("phone", orderPrintTemplate)) + ": " + orderItem.getPhone();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, minBlockWidth).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
        }
        // show custom fields
        if (orderPrintTemplate.getShowCustomFields().equals("1")) {
            // Custom fields print as "label: value" with no empty-value check, so a field with an
            // empty value still takes a line.
            for (OrderCustomFieldItem orderCustomFieldItem : orderItem.getCustomFields()) {
                nameString = orderCustomFieldItem.getLabel() + ": " + orderCustomFieldItem.getValue();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, minBlockWidth).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
        }
        // show shipping address
        if (orderPrintTemplate.getShowShippingAddress().equals("1")) {
            // The shipping address line wraps across the full usable width, so a long address
            // simply adds lines and pushes later sections down.
            if (!orderItem.getAddress().equals("")) {
                nameString = (getReplaceText("address", orderPrintTemplate).equals("") ? "地址" : getReplaceText("address", orderPrintTemplate)) + ": " + orderItem.getAddress();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, minBlockWidth).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
        }
        // show courier company
        if (orderPrintTemplate.getShowCourierInfo().equals("1")) {
            // The three courier lines are independent. Any of them can be omitted on its own when
            // empty while the others still print under the one courier flag.
            if (!orderItem.getCourierName().equals("")) {
                nameString = (getReplaceText("courier_name", orderPrintTemplate).equals("") ? "快递公司" : getReplaceText("courier_name", orderPrintTemplate)) + ": " + orderItem.getCourierName();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, minBlockWidth).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
            if (!orderItem.getCourierWebsite().equals("")) {
                nameString = (getReplaceText("courier_website", orderPrintTemplate).equals("") ? "快递网站" : getReplaceText("courier_website", orderPrintTemplate)) + ": " + orderItem.getCourierWebsite();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, minBlockWidth).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
            if (!orderItem.getTrackingId().equals("")) {
                nameString = (getReplaceText("tracking_id", orderPrintTemplate).equals("") ? "运单号" : getReplaceText("tracking_id", orderPrintTemplate)) + ": " + orderItem.getTrackingId();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, minBlockWidth).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
        }

        // show order notes
        if (orderPrintTemplate.getShowOrderNotes().equals("1")) {
            // The order comment prints only when the notes flag is on and the comment is
            // non-empty.
            if (!orderItem.getOrderComment().equals("")) {
                nameString = (getReplaceText("order_comment", orderPrintTemplate).equals("") ? "订单备注" : getReplaceText("order_comment", orderPrintTemplate)) + ": " + orderItem.getOrderComment();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, minBlockWidth).build();
                layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
        }

        lastY += 30;
        // The template's print notes are always laid out, 30 px below the last section, with no
        // flag and no empty check.
        String thankYouString = orderPrintTemplate.getPrintNotes();
        staticLayout = StaticLayout.Builder.obtain(thankYouString, 0, thankYouString.length(), textPaint1, minBlockWidth).build();
        layouts.add(new PrintItemLayout(margin, lastY, staticLayout));
        lastY += staticLayout.getHeight();

        // The first page is created before painting starts, so the result always holds at least
        // one bitmap even if every entry fits on it.
        Bitmap bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        bitmaps.add(bitmap);
        // startY is the absolute document y that maps to the top of the current page. Every draw
        // subtracts it.
        int startY = 0;
        for (PrintItemLayout layout : layouts) {
            if (layout.type == PrintItemLayout.PRINT_ITEM_TYPE_TEXT) {
                // start a new page when the text would run past the bottom margin
                if (layout.y + layout.textLayout.getHeight() - startY > pageHeight - editLineSpace) {
                    startY = layout.y - editLineSpace;
                    bitmap = Bitmap.createBitmap(pageWidth, pageHeight, Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(Color.WHITE);
                    canvas = new Canvas(bitmap);
                    bitmaps.add(bitmap);
                }
                // The canvas is shifted so the StaticLayout, which draws at its own origin, lands
                // at (x, y - startY). The inverse translate afterwards returns the matrix to
                // identity for the next entry.
                canvas.translate(layout.x, layout.y - startY);
                layout.textLayout.draw(canvas);
                canvas.translate(-layout.x, -(layout.y - startY));
                canvas.save();
            } else if (layout.type == PrintItemLayout.PRINT_ITEM_TYPE_SEPARATOR) {
                // Separators are painted at the current page offset and never trigger a page
                // break; only text entries do.
                if (layout.separatorStyle == PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_BOLD) {
                    // The bold rule is two 3 px-stroked lines one pixel apart, spanning the usable
                    // width from the left margin.
                    canvas.drawLine(margin, layout.y - startY, margin + contentWidth, layout.y - startY, textPaintLine);
                    canvas.drawLine(margin, layout.y + 1 - startY, margin + contentWidth, layout.y + 1 - startY, textPaintLine);
                } else {
                    // Dashed rules use the same two-line pattern with the dashed paint, which
                    // keeps its default stroke width.
                    canvas.drawLine(margin, layout.y - startY, margin + contentWidth, layout.y - startY, paintLine);
                    canvas.drawLine(margin, layout.y + 1 - startY, margin + contentWidth, layout.y + 1 - startY, paintLine);
                }
            }
        }
        return bitmaps;
    }

    /**
     * Lays the order out as one receipt-width strip and returns a single bitmap exactly as tall as
     * its content. Paper width and font size come from the receipt printer settings. Columns are
     * sized from the measured widths of the texts, not from fixed percentages alone. There are no
     * side margins: every entry starts at x 0 and full-width blocks span the whole print width.
     */
    public static Bitmap getReceiptBitmap(OrderItem orderItem) {
        ReceiptPrinterSettings receiptPrinterSettings = AppGlobal.getInstance().getReceiptPrinterSettings();
        // Base font sizes are 23, 27 and 32 for small, medium and large. Any unrecognised size
        // string keeps the small value.
        int normalFontSize = 23;
        if (receiptPrinterSettings.getFontSize().equals("medium")) {
            normalFontSize = 27;
        } else if (receiptPrinterSettings.getFontSize().equals("large")) {
            normalFontSize = 32;
        }
        // paperSize stays 50 when the setting is not an integer. In that case the narrow-paper
        // font reduction below never runs, so the default width keeps the larger 23/27/32 sizes.
        int paperSize = 50;
        if (AppGlobal.isInteger(receiptPrinterSettings.getPaperSize())) {
            paperSize = Integer.valueOf(receiptPrinterSettings.getPaperSize());
            // Paper narrower than 65 uses the smaller set of 20, 23 and 27. A width of exactly 65
            // keeps the larger set.
            if (paperSize < 65) {
                normalFontSize = 20;
                if (receiptPrinterSettings.getFontSize().equals("medium")) {
                    normalFontSize = 23;
                } else if (receiptPrinterSettings.getFontSize().equals("large")) {
                    normalFontSize = 27;
                }
            }
        }
        OrderPrintTemplateItem orderPrintTemplate = AppGlobal.getInstance().getReceiptPrintTemplate();
        // Converts the paper width from millimetres to dots at 180 dpi. Examples: 80 gives
        // round(566.93) = 567, 58 gives 411, and the default 50 gives 354.
        int printWidth = (int) Math.round((paperSize / 25.4) * 180); // dpi 180
        // Rounds down to a multiple of 8: 567 becomes 560, 411 becomes 408, 354 becomes 352. The
        // strip width is therefore always whole bytes of eight pixels.
        printWidth = printWidth - (printWidth % 8);
        ArrayList<PrintItemLayout> layouts = new ArrayList<PrintItemLayout>();
        TextPaint textPaint = new TextPaint();
        textPaint.setColor(Color.BLACK);
        // Header size is 1.2 times the body size, rounded: for body 23 it is 28, for body 20 it is
        // 24.
        textPaint.setTextSize(Math.round(normalFontSize * 1.2));
        TextPaint textPaint1 = new TextPaint();
        textPaint1.setColor(Color.BLACK);
        textPaint1.setTextSize(normalFontSize);
        Paint paintLine = new Paint();
        paintLine.setAlpha(0xff);
        paintLine.setColor(Color.BLACK);
        paintLine.setStyle(Paint.Style.FILL_AND_STROKE);
        paintLine.setPathEffect(new DashPathEffect(new float[]{5, 6}, 50));
        TextPaint textPaint2 = new TextPaint();
        Typeface tp = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);
        textPaint2.setTypeface(tp);
        textPaint2.setColor(Color.BLACK);
        textPaint2.setTextSize(Math.round(normalFontSize * 1.2));
        int contentWidth = printWidth;
        int detailNameWidth = printWidth;
        int quantityWidth = 0;
        // The price column is capped at 25 percent of the print width, or 20 percent on paper
        // wider than 65. Paper of exactly 65 therefore gets the 25 percent cap.
        double columnWidthPercent1 = 0.25;
        if (paperSize > 65) {
            columnWidthPercent1 = 0.20;
        }
        // The price column starts at the measured width of its header label, rounded up, and is
        // then capped. For width 560 with the 20 percent cap, the cap is round(112.0) = 112.
        int priceWidth = (int) Math.ceil(StaticLayout.getDesiredWidth((getReplaceText("price", orderPrintTemplate).equals("") ? "单价" : getReplaceText("price", orderPrintTemplate)), textPaint1));
        if (priceWidth > Math.round(printWidth * columnWidthPercent1)) {
            priceWidth = (int) Math.round(printWidth * columnWidthPercent1);
        }
        String formattedPrice = "";
        // Widens the price column to the widest formatted price or special discount. Each
        // candidate is capped like the header, so priceWidth never exceeds the cap.
        for (OrderDetailItem orderDetailItem : orderItem.getOrderDetails()) {
            formattedPrice = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderDetailItem.getPrice());
            // Example with cap 112: a price measuring 129.4 px becomes 130, which exceeds the cap
            // and counts as 112; a price measuring 70.2 becomes 71. The wider of that and the
            // current width is kept.
            priceWidth = Math.max(priceWidth, (int) Math.ceil((int) Math.ceil(StaticLayout.getDesiredWidth(formattedPrice, textPaint1)) > Math.round(printWidth * columnWidthPercent1) ? Math.round(printWidth * columnWidthPercent1) : (int) Math.ceil(StaticLayout.getDesiredWidth(formattedPrice, textPaint1))));
        }
        for (OrderSpecialItem orderSpecialItem : orderItem.getOrderSpecials()) {
            formattedPrice = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderSpecialItem.getDiscount());
            // Special discounts go through the same measure-and-cap step, because they are printed
            // in the price column too.
            priceWidth = Math.max(priceWidth, (int) Math.ceil((int) Math.ceil(StaticLayout.getDesiredWidth(formattedPrice, textPaint1)) > Math.round(printWidth * columnWidthPercent1) ? Math.round(printWidth * columnWidthPercent1) : (int) Math.ceil(StaticLayout.getDesiredWidth(formattedPrice, textPaint1))));
        }
        // A quantity column exists only when quantity is not folded into the name. It takes 18
        // percent, or 15 percent on paper wider than 65: ceil(560 * 0.15) = 84.
        if (!orderPrintTemplate.getShowItemQuantityAtFront().equals("1")) {
            double columnWidthPercent = 0.18;
            if (paperSize > 65) {
                columnWidthPercent = 0.15;
            }
            quantityWidth = (int) Math.ceil(printWidth * columnWidthPercent);
            // The row is name | 8 | quantity | 8 | price and sums exactly to printWidth. For 560
            // with price 112 and quantity 84, the name gets 560 - 112 - 8 - 84 - 8 = 348.
            detailNameWidth -= priceWidth;
            detailNameWidth -= 8;
            detailNameWidth -= quantityWidth;
            detailNameWidth -= 8;
        } else {
            // Without a quantity column the row is name | 8 | price. For 560 with price 112, the
            // name gets 440.
            detailNameWidth -= priceWidth;
            detailNameWidth -= 8;
        }

        int lastY = 0;
        // draw company info
        StaticLayout staticLayout = StaticLayout.Builder.obtain(orderPrintTemplate.getCompanyInfo(), 0, orderPrintTemplate.getCompanyInfo().length(), textPaint, contentWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
        // Company info is centred across the whole print width at the very top. The next line
        // starts 15 px below it.
        layouts.add(new PrintItemLayout(0, 0, staticLayout));
        lastY = staticLayout.getHeight() + 15;

        // draw order id
        if (orderPrintTemplate.getShowOrderId().equals("1")) {
            // Order id and order time are each centred on their own line, id first, with 5 px and
            // 10 px of space after them.
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("order_id", orderPrintTemplate).equals("") ? "订单编号" : getReplaceText("order_id", orderPrintTemplate)) + " " + orderItem.getOrderId(), 0, ((getReplaceText("order_id", orderPrintTemplate).equals("") ? "订单编号" : getReplaceText("order_id", orderPrintTemplate)) + " " + orderItem.getOrderId()).length(), textPaint1, contentWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            layouts.add(new PrintItemLayout(0, lastY, staticLayout));
            lastY += (staticLayout.getHeight() + 5);
        }
        // draw order time
        if (orderPrintTemplate.getShowOrderTime().equals("1")) {
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("order_time", orderPrintTemplate).equals("") ? "下单时间" : getReplaceText("order_time", orderPrintTemplate)) + " " + orderItem.getOrderTime(), 0, ((getReplaceText("order_time", orderPrintTemplate).equals("") ? "下单时间" : getReplaceText("order_time", orderPrintTemplate)) + " " + orderItem.getOrderTime()).length(), textPaint1, contentWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            layouts.add(new PrintItemLayout(0, lastY, staticLayout));
            lastY += (staticLayout.getHeight() + 10);
        }

        String nameString;
        // In this branch, quantity is folded into the item name, so only the name and price
        // columns exist. The else branch adds a centred quantity column.
        if (orderPrintTemplate.getShowItemQuantityAtFront().equals("1")) {
            // draw item title
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("item", orderPrintTemplate).equals("") ? "商品" : getReplaceText("item", orderPrintTemplate)), 0, ((getReplaceText("item", orderPrintTemplate).equals("") ? "商品" : getReplaceText("item", orderPrintTemplate)).length()), textPaint1, detailNameWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            layouts.add(new PrintItemLayout(0, lastY, staticLayout));
            int lineHeight = staticLayout.getHeight();
            // The price column starts 8 px after the name column, so its right edge lands exactly
            // on printWidth: detailNameWidth + 8 + priceWidth = printWidth.
            int itemLeftX = detailNameWidth + 8;
            nameString = (getReplaceText("price", orderPrintTemplate).equals("") ? "单价" : getReplaceText("price", orderPrintTemplate));
            staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, priceWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
            layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
            lineHeight = Math.max(lineHeight, staticLayout.getHeight());
            lastY += lineHeight;

            // draw line
            lastY += 8;
            layouts.add(new PrintItemLayout(lastY, PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_BOLD));
            lastY += 10;

            // draw order details
            for (OrderDetailItem orderDetailItem : orderItem.getOrderDetails()) {
                // draw name
                nameString = AppGlobal.getLocalizedStringFromDouble(orderDetailItem.getQuantity(), 3) + " x " + orderDetailItem.getItemName();
                if (orderDetailItem.getSellByWeight().equals("1")) {
                    nameString = AppGlobal.getLocalizedStringFromDouble(orderDetailItem.getQuantity(), 3) + "kg x " + orderDetailItem.getItemName();
                }
                if (!TextUtils.isEmpty(orderDetailItem.getItemVariation())) {
                    nameString += (" " + orderDetailItem.getItemVariation());
                }
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, detailNameWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lineHeight = staticLayout.getHeight();
                // draw price
                String priceString = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderDetailItem.getPrice());
                staticLayout = StaticLayout.Builder.obtain(priceString, 0, priceString.length(), textPaint1, priceWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                // Each item row is followed by 10 px, a dashed rule, and another 10 px.
                lastY += (lineHeight + 10);
                // draw line
                layouts.add(new PrintItemLayout(lastY, PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_DASH));
                lastY += 10;
            }
            // draw special details
            for (OrderSpecialItem orderSpecialItem : orderItem.getOrderSpecials()) {
                // draw name
                nameString = orderSpecialItem.getItemName();
                // A special row reuses the two-column layout: its name wraps in the name column
                // and its discount is right-aligned in the price column.
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, detailNameWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lineHeight = staticLayout.getHeight();
                // draw total
                String totalString = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderSpecialItem.getDiscount());
                staticLayout = StaticLayout.Builder.obtain(totalString, 0, totalString.length(), textPaint1, priceWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                lastY += (lineHeight + 10);
                // draw line
                layouts.add(new PrintItemLayout(lastY, PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_DASH));
                lastY += 10;
            }
        } else {
            // draw item title
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("item", orderPrintTemplate).equals("") ? "商品" : getReplaceText("item", orderPrintTemplate)), 0, ((getReplaceText("item", orderPrintTemplate).equals("") ? "商品" : getReplaceText("item", orderPrintTemplate)).length()), textPaint1, detailNameWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
            layouts.add(new PrintItemLayout(0, lastY, staticLayout));
            int lineHeight = staticLayout.getHeight();
            // itemLeftX first marks the quantity column and is then advanced by quantityWidth + 8
            // to the price column, where it stays for the rows below.
            int itemLeftX = detailNameWidth + 8;
            nameString = (getReplaceText("quantity", orderPrintTemplate).equals("") ? "数量" : getReplaceText("quantity", orderPrintTemplate));
            staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, quantityWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
            layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
            lineHeight = Math.max(lineHeight, staticLayout.getHeight());
            itemLeftX += quantityWidth;
            itemLeftX += 8;
            nameString = (getReplaceText("price", orderPrintTemplate).equals("") ? "单价" : getReplaceText("price", orderPrintTemplate));
            staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, priceWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
            layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
            lineHeight = Math.max(lineHeight, staticLayout.getHeight());
            lastY += lineHeight;

            // draw line
            lastY += 8;
            layouts.add(new PrintItemLayout(lastY, PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_BOLD));
            lastY += 10;

            // draw order details
            for (OrderDetailItem orderDetailItem : orderItem.getOrderDetails()) {
                // draw name
                nameString = orderDetailItem.getItemName();
                if (!TextUtils.isEmpty(orderDetailItem.getItemVariation())) {
                    nameString += (" " + orderDetailItem.getItemVariation());
                }
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, detailNameWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lineHeight = staticLayout.getHeight();
                // draw quantity
                nameString = AppGlobal.getLocalizedStringFromDouble(orderDetailItem.getQuantity(), 3);
                if (orderDetailItem.getSellByWeight().equals("1")) {
                    nameString = AppGlobal.getLocalizedStringFromDouble(orderDetailItem.getQuantity(), 3) + "kg";
                }
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, quantityWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
                // Since itemLeftX now points at the price column, subtracting quantityWidth and
                // the 8 px gap puts the quantity cell back at detailNameWidth + 8, under its
                // header.
                layouts.add(new PrintItemLayout(itemLeftX - quantityWidth - 8, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                // draw price
                String priceString = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderDetailItem.getPrice());
                staticLayout = StaticLayout.Builder.obtain(priceString, 0, priceString.length(), textPaint1, priceWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                lastY += (lineHeight + 10);
                // draw line
                layouts.add(new PrintItemLayout(lastY, PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_DASH));
                lastY += 10;
            }
            // draw special details
            for (OrderSpecialItem orderSpecialItem : orderItem.getOrderSpecials()) {
                // draw name
                nameString = orderSpecialItem.getItemName();
                // A special row has no quantity, so its name also spans the quantity column:
                // detailNameWidth + 8 + quantityWidth, ending 8 px before the price column.
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, detailNameWidth + 8 + quantityWidth).setAlignment(Layout.Alignment.ALIGN_NORMAL).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lineHeight = staticLayout.getHeight();
                // draw total
                String totalString = AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderSpecialItem.getDiscount());
                staticLayout = StaticLayout.Builder.obtain(totalString, 0, totalString.length(), textPaint1, priceWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(itemLeftX, lastY, staticLayout));
                lineHeight = Math.max(lineHeight, staticLayout.getHeight());
                lastY += (lineHeight + 10);
                // draw line
                layouts.add(new PrintItemLayout(lastY, PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_DASH));
                lastY += 10;
            }
        }
        // show total fees
        lastY += 15;
        // As on the invoice, each fee line prints only when non-zero and is right-aligned across
        // the whole print width.
        if (orderItem.getPostage() != 0) {
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("postage", orderPrintTemplate).equals("") ? "运费" : getReplaceText("postage", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getPostage()), 0, ((getReplaceText("postage", orderPrintTemplate).equals("") ? "运费" : getReplaceText("postage", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getPostage())).length(), textPaint1, printWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
            layouts.add(new PrintItemLayout(0, lastY, staticLayout));
            lastY += staticLayout.getHeight();
        }
        if (orderItem.getDiscount() != 0) {
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("discount", orderPrintTemplate).equals("") ? "折扣" : getReplaceText("discount", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getDiscount()), 0, ((getReplaceText("discount", orderPrintTemplate).equals("") ? "折扣" : getReplaceText("discount", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getDiscount())).length(), textPaint1, printWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
            layouts.add(new PrintItemLayout(0, lastY, staticLayout));
            lastY += staticLayout.getHeight();
        }
        if (orderItem.getAdditionalCharge() != 0) {
            staticLayout = StaticLayout.Builder.obtain((getReplaceText("additional_charge", orderPrintTemplate).equals("") ? "其它费用" : getReplaceText("additional_charge", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getAdditionalCharge()), 0, ((getReplaceText("additional_charge", orderPrintTemplate).equals("") ? "其它费用" : getReplaceText("additional_charge", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getAdditionalCharge())).length(), textPaint1, printWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
            layouts.add(new PrintItemLayout(0, lastY, staticLayout));
            lastY += staticLayout.getHeight();
        }
        // Tax entries print only when their amount is non-zero. The label is the entry's own name
        // when non-empty, otherwise the template replacement or the default.
        for (OrderTaxItem orderTaxItem : orderItem.getTaxes()) {
            if (orderTaxItem.getTax() != 0) {
                String taxName = getReplaceText("tax", orderPrintTemplate).equals("") ? "税" : getReplaceText("tax", orderPrintTemplate);
                if (!TextUtils.isEmpty(orderTaxItem.getTaxName())) {
                    taxName = orderTaxItem.getTaxName();
                }
                staticLayout = StaticLayout.Builder.obtain(taxName + "(" + AppGlobal.getLocalizedStringFromDouble(orderTaxItem.getTaxRate() * 100, 2) + "%) " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderTaxItem.getTax()), 0, (taxName + "(" + AppGlobal.getLocalizedStringFromDouble(orderTaxItem.getTaxRate() * 100, 2) + "%) " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderTaxItem.getTax())).length(), textPaint1, printWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
        }
        lastY += 15;
        // The amount line is always printed, bold at header size, 15 px below the fees and
        // followed by another 15 px.
        nameString = (getReplaceText("amount", orderPrintTemplate).equals("") ? "金额" : getReplaceText("amount", orderPrintTemplate)) + " " + AppGlobal.getLocalizedPriceWithCurrencySymbol(orderItem.getOrderCurrency(), orderItem.getAmount());
        staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint2, printWidth).setAlignment(Layout.Alignment.ALIGN_OPPOSITE).build();
        layouts.add(new PrintItemLayout(0, lastY, staticLayout));
        lastY += (staticLayout.getHeight() + 15);
        // show customer info
        if (orderPrintTemplate.getShowCustomerInfo().equals("1")) {
            if (!orderItem.getCustomerName().equals("")) {
                nameString = (getReplaceText("customer_name", orderPrintTemplate).equals("") ? "客户姓名" : getReplaceText("customer_name", orderPrintTemplate)) + ": " + orderItem.getCustomerName();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, printWidth).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
            if (!orderItem.getPhone().equals("")) {
                nameString = (getReplaceText("phone", orderPrintTemplate).equals("") ? "联系方式" : getReplaceText("phone", orderPrintTemplate)) + ": " + orderItem.getPhone();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, printWidth).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
        }
        // show custom fields
        if (orderPrintTemplate.getShowCustomFields().equals("1")) {
            // Custom fields print every entry as "label: value", including entries with an empty
            // value.
            for (OrderCustomFieldItem orderCustomFieldItem : orderItem.getCustomFields()) {
                nameString = orderCustomFieldItem.getLabel() + ": " + orderCustomFieldItem.getValue();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, printWidth).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
        }
        // show shipping address
        if (orderPrintTemplate.getShowShippingAddress().equals("1")) {
            if (!orderItem.getAddress().equals("")) {
                nameString = (getReplaceText("address", orderPrintTemplate).equals("") ? "地址" : getReplaceText("address", orderPrintTemplate)) + ": " + orderItem.getAddress();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, printWidth).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
        }
        // show courier company
        if (orderPrintTemplate.getShowCourierInfo().equals("1")) {
            if (!orderItem.getCourierName().equals("")) {
                nameString = (getReplaceText("courier_name", orderPrintTemplate).equals("") ? "快递公司" : getReplaceText("courier_name", orderPrintTemplate)) + ": " + orderItem.getCourierName();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, printWidth).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
            if (!orderItem.getCourierWebsite().equals("")) {
                nameString = (getReplaceText("courier_website", orderPrintTemplate).equals("") ? "快递网站" : getReplaceText("courier_website", orderPrintTemplate)) + ": " + orderItem.getCourierWebsite();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, printWidth).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
            if (!orderItem.getTrackingId().equals("")) {
                nameString = (getReplaceText("tracking_id", orderPrintTemplate).equals("") ? "运单号" : getReplaceText("tracking_id", orderPrintTemplate)) + ": " + orderItem.getTrackingId();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, printWidth).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
        }
        // show order notes
        if (orderPrintTemplate.getShowOrderNotes().equals("1")) {
            if (!orderItem.getOrderComment().equals("")) {
                nameString = (getReplaceText("order_comment", orderPrintTemplate).equals("") ? "订单备注" : getReplaceText("order_comment", orderPrintTemplate)) + ": " + orderItem.getOrderComment();
                staticLayout = StaticLayout.Builder.obtain(nameString, 0, nameString.length(), textPaint1, printWidth).build();
                layouts.add(new PrintItemLayout(0, lastY, staticLayout));
                lastY += staticLayout.getHeight();
            }
        }

        lastY += 20;
        // The template's print notes are always laid out, 20 px below the last section, with no
        // flag or empty check.
        String thankYouString = orderPrintTemplate.getPrintNotes();
        staticLayout = StaticLayout.Builder.obtain(thankYouString, 0, thankYouString.length(), textPaint1, printWidth).build();
        layouts.add(new PrintItemLayout(0, lastY, staticLayout));
        lastY += staticLayout.getHeight();
        // 60 px of blank space is added under the notes and included in the bitmap height.
        lastY += 60;

        // The bitmap is exactly printWidth by lastY, so its height always fits the laid-out
        // content and no paging is needed. A longer order simply produces a taller strip.
        Bitmap bitmap = Bitmap.createBitmap(printWidth, lastY, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Canvas canvas = new Canvas(bitmap);
        for (PrintItemLayout layout : layouts) {
            if (layout.type == PrintItemLayout.PRINT_ITEM_TYPE_TEXT) {
                // Entries are drawn at their absolute positions, since the whole receipt is one
                // canvas with no page offset.
                canvas.translate(layout.x, layout.y);
                layout.textLayout.draw(canvas);
                canvas.translate(-layout.x, -(layout.y));
                canvas.save();
            } else if (layout.type == PrintItemLayout.PRINT_ITEM_TYPE_SEPARATOR) {
                // The bold rule is two lines one pixel apart using the body text paint. Dashed
                // rules use the dashed paint. Both span the full print width from x 0.
                if (layout.separatorStyle == PrintItemLayout.PRINT_ITEM_SEPARATOR_STYLE_BOLD) {
                    canvas.drawLine(0, layout.y, printWidth, layout.y, textPaint1);
                    canvas.drawLine(0, layout.y + 1, printWidth, layout.y + 1, textPaint1);
                } else {
                    canvas.drawLine(0, layout.y, printWidth, layout.y, paintLine);
                    canvas.drawLine(0, layout.y + 1, printWidth, layout.y + 1, paintLine);
                }
            }
        }
        return bitmap;
    }

}
