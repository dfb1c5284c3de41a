/*
 * Stand-in for Android's PdfDocument writer, which has no implementation under Robolectric: a
 * Robolectric shadow whose pages are drawn on bitmaps at twice the page's resolution in points,
 * each written as an image page of a PDF made by Apache PDFBox. Registered in
 * robolectric.properties.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    private static final float SCALE = 2f;
    private final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    private PDDocument document;
    private PdfDocument.Page current;
    private Bitmap bitmap;

    @Implementation
    protected void __constructor__() { document = new PDDocument(); }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        if (current != null) throw new IllegalStateException("current page not finished!");
        // The page is kept only as a bitmap at twice its size in points, so text and shapes reach
        // the PDF as pixels, unlike Android, which writes them as vector content.
        bitmap = Bitmap.createBitmap(Math.round(info.getPageWidth() * SCALE), Math.round(info.getPageHeight() * SCALE), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale(SCALE, SCALE);
        current = ReflectionHelpers.callConstructor(PdfDocument.Page.class,
            ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
        return current;
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {
        if (page == null || page != current) throw new IllegalStateException("invalid page");
        int width = bitmap.getWidth(), height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        PdfDocument.PageInfo info = page.getInfo();
        PDPage written = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        document.addPage(written);
        try (PDPageContentStream content = new PDPageContentStream(document, written)) {
            content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, info.getPageWidth(), info.getPageHeight());
        } catch (IOException error) {
            throw new IllegalStateException("Pagina PDF non scritta", error);
        }
        pages.add(info);
        current = null;
        bitmap.recycle();
    }

    /**
     * Android's writeTo throws IllegalStateException while a page is unfinished or after close;
     * this shadow makes neither check.
     */
    @Implementation
    protected void writeTo(OutputStream out) throws IOException { document.save(out); }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() { return Collections.unmodifiableList(pages); }

    @Implementation
    protected void close() throws IOException { document.close(); }
}
