/*
 * Prints a PDF held as bytes through the Android print framework by turning each page into a
 * bitmap and redrawing it, scaled, into the printer's content area. onLayout copies the bytes once
 * into a temp file in the cache, counts pages with PdfRenderer and keeps the accepted attributes.
 * onWrite reopens that file, renders each requested page onto a white bitmap and writes a new PDF
 * sized for the printer. onFinish deletes the file. The framework calls onLayout before onWrite,
 * so writing depends on the input, attributes and pageCount set during layout.
 */
package it.tellebex.dev;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

final class PrinterDocumentAdapter extends PrintDocumentAdapter {
    private final Context context;
    private final byte[] source;
    /**
     * Temp copy of source, created on the first layout and reused by later layouts until onFinish
     * clears it.
     */
    private File input;
    private PrintAttributes attributes;
    /**
     * Page count of the source PDF; it is refreshed on every layout and bounds the page loop in
     * onWrite.
     */
    private int pageCount;

    PrinterDocumentAdapter(Context context, byte[] source) {
        this.context = context;
        this.source = source;
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal, LayoutResultCallback callback,
                         Bundle metadata) {
        if (cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }
        try {
            // Rejects attributes that lack media size, resolution or margins, which
            // PrintedPdfDocument needs to size pages in onWrite; the exception is caught below and
            // reported as a layout failure.
            if (newAttributes.getMediaSize() == null ||
                newAttributes.getResolution() == null ||
                newAttributes.getMinMargins() == null) {
                throw new IllegalStateException("Printer capabilities unavailable");
            }
            // Because the bytes are written only once, a paper or printer change that triggers
            // another layout rereads the same file.
            if (input == null) {
                input = File.createTempFile("cash-print-", ".pdf", context.getCacheDir());
                try (FileOutputStream out = new FileOutputStream(input)) {
                    out.write(source);
                }
            }
            try (ParcelFileDescriptor descriptor =
                    ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                pageCount = renderer.getPageCount();
            }
            attributes = newAttributes;
            PrintDocumentInfo info = new PrintDocumentInfo.Builder("ricevuta.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                .setPageCount(pageCount)
                .build();
            // Content is reported as changed only when the attributes differ from the previous
            // ones, so a repeated layout with the same settings need not cause a rewrite.
            callback.onLayoutFinished(info, !newAttributes.equals(oldAttributes));
        } catch (Exception error) {
            callback.onLayoutFailed("Impossibile leggere il documento o le capacita della stampante");
        }
    }

    @Override
    public void onWrite(PageRange[] requestedPages, ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal, WriteResultCallback callback) {
        // Page size and margins come from the attributes saved during layout.
        PrintedPdfDocument output = new PrintedPdfDocument(context, attributes);
        try {
            try (ParcelFileDescriptor descriptor =
                    ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor);
                 FileOutputStream stream = new FileOutputStream(destination.getFileDescriptor())) {
                List<PageRange> rendered = new ArrayList<>();
                // Walks every source page in order and skips those outside requestedPages, so each
                // output page keeps its source index.
                for (int pageIndex = 0; pageIndex < pageCount; pageIndex++) {
                    // Checking before each page lets a long job stop between pages; the early
                    // return still closes the renderer and streams, and the finally closes output.
                    if (cancellationSignal.isCanceled()) {
                        callback.onWriteCancelled();
                        return;
                    }
                    if (!includes(requestedPages, pageIndex)) continue;
                    PdfDocument.Page page = output.startPage(pageIndex);
                    try (PdfRenderer.Page source = renderer.openPage(pageIndex)) {
                        Rect target = page.getInfo().getContentRect();
                        // Caps the bitmap's longest side near 2048 pixels and at twice the
                        // content-rect size. For example, a 500x700 rect gives min(2, 2048/700 ≈
                        // 2.93) = 2, while a 1200-wide rect gives 2048/1200 ≈ 1.71.
                        float scale = Math.min(2f, 2048f /
                            Math.max(target.width(), target.height()));
                        // imageBounds is where the page lands inside the content rect. Its size
                        // times scale sets the bitmap size, and Math.max(1, ...) keeps each side
                        // at least one pixel.
                        RectF imageBounds = fit(source.getWidth(), source.getHeight(), target);
                        Bitmap image = Bitmap.createBitmap(
                            Math.max(1, Math.round(imageBounds.width() * scale)),
                            Math.max(1, Math.round(imageBounds.height() * scale)),
                            Bitmap.Config.ARGB_8888);
                        try {
                            // A fresh ARGB bitmap is transparent, so filling it with white makes
                            // areas the PDF leaves unpainted come out as paper white.
                            image.eraseColor(Color.WHITE);
                            source.render(image, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                            // A null source rect draws the whole bitmap stretched into
                            // imageBounds, scaling the larger raster down onto the page canvas.
                            page.getCanvas().drawBitmap(image, null, imageBounds, null);
                        } finally {
                            image.recycle();
                        }
                    } finally {
                        // Calling finishPage in finally closes the page even when rendering
                        // throws.
                        output.finishPage(page);
                    }
                    // Records each written page as a single-page range; onWriteFinished reports
                    // exactly these.
                    rendered.add(new PageRange(pageIndex, pageIndex));
                }
                if (cancellationSignal.isCanceled()) {
                    callback.onWriteCancelled();
                    return;
                }
                output.writeTo(stream);
                callback.onWriteFinished(rendered.toArray(new PageRange[0]));
            }
        } catch (Exception error) {
            callback.onWriteFailed("Impossibile adattare il documento alla stampante");
        } finally {
            output.close();
        }
    }

    /**
     * Passes the content rect as its four edges to PrintPageGeometry.fit and reads the returned
     * floats as left, top, right and bottom.
     */
    static RectF fit(int width, int height, Rect target) {
        float[] bounds = PrintPageGeometry.fit(
            width, height, target.left, target.top, target.right, target.bottom);
        return new RectF(bounds[0], bounds[1], bounds[2], bounds[3]);
    }

    /**
     * Ranges include both ends, so page 3 matches a range of 3..3; an empty array matches no page.
     */
    static boolean includes(PageRange[] ranges, int page) {
        for (PageRange range : ranges) {
            if (page >= range.getStart() && page <= range.getEnd()) return true;
        }
        return false;
    }

    @Override
    public void onFinish() {
        // Deleting the file and nulling input means a later layout on this adapter would write a
        // fresh copy.
        if (input != null) {
            input.delete();
            input = null;
        }
    }
}
