/*
 * Pins down the receipt bitmap's width for each paper size and the exact bytes
 * ESCPOSUtils.bitmapToBytes emits. Those bytes are a GS v 0 header carrying the width in bytes and
 * the height in rows, each little-endian, then one bit per dot. The most significant bit is the
 * leftmost dot, and a set bit prints black.
 */
package com.taltevik.sale;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.taltevik.sale.data.CurrencyItem;
import com.taltevik.sale.data.OrderPrintTemplateItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules a receipt print rests on: its width from the paper size, and its ESC/POS raster bytes. */
@RunWith(RobolectricTestRunner.class)
public class ReceiptRasterTest {

    @Test
    public void receiptWidthFollowsThePaperSizeAt180DpiInWholeBytes() throws Exception {
        ArrayList<CurrencyItem> currencies = new ArrayList<>();
        currencies.add(new CurrencyItem(new JSONObject("{\"currency_code\":\"USD\",\"currency_symbol\":\"$\",\"decimal_places\":\"2\"}")));
        // The global currency, decimal point and template are set before any render, so every
        // paper size draws the same sample order.
        AppGlobal.getInstance().setCurrencies(currencies);
        AppGlobal.getInstance().setDecimalPoint(".");
        AppGlobal.getInstance().setCurrencySymbolBeforeAmount("1");
        AppGlobal.getInstance().setReceiptPrintTemplate(new OrderPrintTemplateItem(new JSONObject(
                "{\"version\":\"1\",\"data\":{\"show_order_id\":\"1\",\"company_info\":\"Shop\",\"replace_text\":{}}}")));
        ReceiptPrinterSettings settings = new ReceiptPrinterSettings();
        AppGlobal.getInstance().setReceiptPrinterSettings(settings);

        // 80 mm → 567 dots → 560; 58 mm → 411 → 408; anything not a number counts as 50 mm → 354 → 352
        for (String[] paperAndWidth : new String[][]{{"80", "560"}, {"58", "408"}, {"wide", "352"}}) {
            // The same settings object registered above is changed in place, so each pass renders
            // at the new paper size.
            settings.setPaperSize(paperAndWidth[0]);
            Bitmap receipt = PrintTemplateManager.getReceiptBitmap(PrintTemplateManager.getSampleOrderItem());
            // The paper size is the assert message, so a failure names which width broke.
            assertEquals(paperAndWidth[0], Integer.parseInt(paperAndWidth[1]), receipt.getWidth());
        }
    }

    @Test
    public void rasterOfASmallBitmap() {
        // row 0 all black; row 1 white left of x = 5
        Bitmap bitmap = Bitmap.createBitmap(10, 2, Bitmap.Config.ARGB_8888);
        // At 10 px wide, each row rounds up to 2 bytes and its last 6 bits stay 0 as padding. Row
        // 0 gives 0x7F 0xC0, dots 1 to 9 black. Row 1 gives 0x07 0xC0, dots 5 to 9 black.
        bitmap.eraseColor(Color.BLACK);
        for (int x = 0; x < 5; x++) {
            bitmap.setPixel(x, 1, Color.WHITE);
        }

        // GS v 0, 2 bytes wide, 2 rows; the ordered dither leaves the very first dot white
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 2, 0, 2, 0,
                        0x7F, (byte) 0xC0,
                        0x07, (byte) 0xC0},
                ESCPOSUtils.bitmapToBytes(bitmap));
    }

    @Test
    public void rasterSizesAreLittleEndianAndWhiteStaysBlank() {
        Bitmap bitmap = Bitmap.createBitmap(2400, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);

        byte[] raster = ESCPOSUtils.bitmapToBytes(bitmap);

        // 2400 dots make 300 bytes per row, 0x012C, sent low byte first as 0x2C 0x01; the single
        // row is 1, 0.
        assertArrayEquals(new byte[]{0x1D, 0x76, 0x30, 0x00, 0x2C, 0x01, 1, 0}, Arrays.copyOf(raster, 8));
        // An all-white input leaves every data byte at 0.
        assertArrayEquals(new byte[300], Arrays.copyOfRange(raster, 8, raster.length));
    }
}
