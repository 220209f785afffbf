/*
 * Supplies an order's invoice to the Android print framework as a pre-rendered PDF. onStart asks
 * PrintTemplateManager for page bitmaps and draws each one onto a page of a PdfDocument kept in a
 * field. onLayout reports the document info, onWrite streams that same document to the printer's
 * destination, and onFinish closes it. The framework calls onStart before layout and write, and
 * onFinish last, so pdfDocument exists whenever the other callbacks use it.
 */
package com.taltevik.sale;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;

import com.taltevik.sale.data.OrderItem;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class PrintPdfDocumentAdapter extends PrintDocumentAdapter {

    private OrderItem printItem;
    private PdfDocument pdfDocument;
    /**
     * Page size in PDF points. It is used both to render the invoice bitmaps and for every PDF
     * page, so each bitmap fills its page exactly.
     */
    private static final int PAGE_WIDTH = 1680;
    private static final int PAGE_HEIGHT = 2376;
    private Context context;

    public PrintPdfDocumentAdapter(Context context, OrderItem printItem) {
        this.context = context;
        this.printItem = printItem;
    }

    @Override
    public void onStart() {
        super.onStart();
        ArrayList<Bitmap> pages = PrintTemplateManager.getInvoiceBitmap(printItem, PAGE_WIDTH, PAGE_HEIGHT);
        pdfDocument = new PdfDocument();
        // One PageInfo is reused for every page, so all pages share this size and page number 1.
        PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, 1).create();
        for(int i=0;i<pages.size();i++)
        {
            Bitmap image = pages.get(i);
            PdfDocument.Page page = pdfDocument.startPage(pageInfo); android.graphics.Canvas canvas = page.getCanvas();
            RectF rect = new RectF(0,0,PAGE_WIDTH,PAGE_HEIGHT);
            // A null source rect draws the whole bitmap, scaled into the full page rectangle.
            canvas.drawBitmap(image, null, rect, null);
            pdfDocument.finishPage(page);
        }
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes, CancellationSignal cancellationSignal, LayoutResultCallback callback, Bundle extras) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled(); return;
        }
        PrintDocumentInfo.Builder builder = new PrintDocumentInfo.Builder("#"+this.printItem.getOrderId());
        // The page count is reported as unknown. The build() result on this line is discarded, and
        // the info is built again for the callback.
        builder.setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).setPageCount(PrintDocumentInfo.PAGE_COUNT_UNKNOWN).build();
        // The layout-changed flag is true only when the print attributes differ, which tells the
        // framework its previous output is stale.
        callback.onLayoutFinished(builder.build(), !newAttributes.equals(oldAttributes)); }


    @Override
    public void onWrite(PageRange[] pageRanges, android.os.ParcelFileDescriptor destination, CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // The requested page ranges are not consulted: the whole document is written and ALL_PAGES
        // is reported. Any exception is turned into onWriteFailed carrying its message.
        try { FileOutputStream fos = new FileOutputStream(destination.getFileDescriptor()); pdfDocument.writeTo(fos); fos.close();
            callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES}); }
        catch (Exception e) {
            callback.onWriteFailed(e.getMessage());
        }
    }

    @Override
    public void onFinish() {
        super.onFinish();
        // Closing releases the document, so no write can follow this call.
        pdfDocument.close();
    }
}
