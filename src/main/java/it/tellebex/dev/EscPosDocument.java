/*
 * Rasterizes a PDF into printer bytes for a 384- or 576-dot thermal head. The PDF goes to a temp
 * cache file for PdfRenderer. Each page is scaled to the head width and rendered in white-backed
 * bands of at most 256 rows, and all bands feed one Compact encoder. The temp file is deleted even
 * on failure.
 */
package it.tellebex.dev;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class EscPosDocument {
    static byte[] convert(Context context, byte[] pdf, int dots) throws IOException {
        if (dots != 384 && dots != 576) throw new IOException("Configura la larghezza della termica");
        File input = File.createTempFile("cash-escpos-", ".pdf", context.getCacheDir());
        try {
            try (FileOutputStream out = new FileOutputStream(input)) { out.write(pdf); }
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                if (renderer.getPageCount() < 1 || renderer.getPageCount() > 30) throw new IOException("Troppe pagine");
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                output.write(new byte[]{0x1B, 0x40});
                // One encoder serves the whole document, so its blank-row and group state carries
                // across the bands of a page.
                EscPosRaster.Compact raster = new EscPosRaster.Compact(output);
                for (int index = 0; index < renderer.getPageCount(); index++) {
                    try (PdfRenderer.Page page = renderer.openPage(index)) {
                        // Example: a 288-point page at 576 dots gives scale 2.0, so 400 points of
                        // height become 800 rows, rendered as bands of 256, 256, 256 and 32.
                        float scale = (float) dots / page.getWidth();
                        int height = Math.max(1, Math.round(page.getHeight() * scale));
                        if (height > 20000) throw new IOException("Pagina troppo lunga");
                        for (int top = 0; top < height; top += 256) {
                            int bandHeight = Math.min(256, height - top);
                            Bitmap band = Bitmap.createBitmap(dots, bandHeight, Bitmap.Config.ARGB_8888);
                            try {
                                band.eraseColor(Color.WHITE);
                                Matrix matrix = new Matrix();
                                matrix.setScale(scale, scale);
                                // Shifting up by top makes page row top land on band row 0.
                                matrix.postTranslate(0, -top);
                                page.render(band, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                                int[] pixels = new int[dots * bandHeight];
                                band.getPixels(pixels, 0, dots, 0, 0, dots, bandHeight);
                                raster.append(dots, bandHeight, pixels);
                            } finally {
                                band.recycle();
                            }
                        }
                        // Flushing at each page end keeps groups from spanning pages and lets the
                        // next page start with a fresh width.
                        raster.endPage();
                        output.write(new byte[]{0x0A, 0x0A});
                        // The limit is checked only after a whole page, so one page can push the
                        // output past 8 MiB before it is refused.
                        if (output.size() > 8 * 1024 * 1024) throw new IOException("Documento troppo grande");
                    }
                }
                output.write(new byte[]{0x0A, 0x0A, 0x0A});
                return output.toByteArray();
            }
        } finally {
            input.delete();
        }
    }
}
