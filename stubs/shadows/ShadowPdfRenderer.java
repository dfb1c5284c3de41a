/*
 * Stand-in for Android's PdfRenderer, which has no implementation under Robolectric: a Robolectric
 * shadow that hands the page count, the page sizes (in points) and the pixels of each page on to
 * Apache PDFBox. Registered in robolectric.properties.
 */
package shadows;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject private PdfRenderer realRenderer;
    private PDDocument document;
    private PDFRenderer renderer;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream stream = new FileInputStream(input.getFileDescriptor());
        byte[] buffer = new byte[8192];
        for (int read; (read = stream.read(buffer)) != -1;) bytes.write(buffer, 0, read);
        try {
            document = Loader.loadPDF(bytes.toByteArray());
        } catch (IOException error) {
            throw new IOException("file not in PDF format or corrupted", error);
        }
        renderer = new PDFRenderer(document);
    }

    @Implementation
    protected int getPageCount() { return document.getNumberOfPages(); }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Only the index is checked; Android's openPage also throws IllegalStateException while
        // another page is open or after close.
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
            ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    /**
     * Only the PDFBox document is closed; Android's close also closes the ParcelFileDescriptor
     * given to the constructor.
     */
    @Implementation
    protected void close() throws IOException { document.close(); }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer owner;
        private int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
        }

        private PDRectangle box() { return owner.document.getPage(index).getCropBox(); }

        @Implementation
        protected int getIndex() { return index; }

        @Implementation
        protected int getWidth() { return Math.round(box().getWidth()); }

        @Implementation
        protected int getHeight() { return Math.round(box().getHeight()); }

        /** Draws the page over the bitmap's pixels; with no transform it fills the whole bitmap. */
        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) {
            // renderMode is ignored and the bitmap's config is not checked; Android throws
            // IllegalArgumentException for an unknown mode or a bitmap that is not ARGB_8888.
            int width = destination.getWidth(), height = destination.getHeight();
            AffineTransform placement = AffineTransform.getScaleInstance((double) width / getWidth(), (double) height / getHeight());
            if (transform != null) {
                float[] m = new float[9];
                transform.getValues(m);
                placement = new AffineTransform(m[Matrix.MSCALE_X], m[Matrix.MSKEW_Y], m[Matrix.MSKEW_X], m[Matrix.MSCALE_Y], m[Matrix.MTRANS_X], m[Matrix.MTRANS_Y]);
            }
            float scale = (float) Math.max(Math.abs(placement.getScaleX()), Math.abs(placement.getScaleY()));
            BufferedImage page;
            try {
                page = owner.renderer.renderImage(index, scale, ImageType.ARGB);
            } catch (IOException error) {
                throw new IllegalStateException("Pagina PDF non disegnabile", error);
            }
            int[] pixels = new int[width * height];
            destination.getPixels(pixels, 0, width, 0, 0, width, height);
            BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            image.setRGB(0, 0, width, height, pixels, 0, width);
            Graphics2D graphics = image.createGraphics();
            if (destClip != null) graphics.clipRect(destClip.left, destClip.top, destClip.width(), destClip.height());
            placement.scale(1 / scale, 1 / scale);
            graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            graphics.drawImage(page, placement, null);
            graphics.dispose();
            image.getRGB(0, 0, width, height, pixels, 0, width);
            destination.setPixels(pixels, 0, width, 0, 0, width, height);
        }

        @Implementation
        protected void close() {}
    }
}
