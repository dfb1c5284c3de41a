/*
 * Renders a PDF into one Base64 PNG per page, returned in a JSArray. The bytes go to a temporary
 * cache file because PdfRenderer reads from a file descriptor, and that file is deleted however
 * rendering ends.
 */
package it.tellebex.dev;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.getcapacitor.JSArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

final class NativePdfPreview {
    static JSArray render(Context context, byte[] data) throws IOException {
        // Accepts 5 bytes to 10 MiB of data that begins with %P.
        if (data.length < 5 || data.length > 10 * 1024 * 1024 || data[0] != '%' || data[1] != 'P') throw new IOException("PDF non valido");
        File file = File.createTempFile("cash-preview-", ".pdf", context.getCacheDir());
        try {
            try (FileOutputStream output = new FileOutputStream(file)) { output.write(data); }
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY); PdfRenderer renderer = new PdfRenderer(descriptor)) {
                // Only documents of 1 to 10 pages are rendered.
                if (renderer.getPageCount() < 1 || renderer.getPageCount() > 10) throw new IOException("Troppe pagine"); JSArray result = new JSArray(); int total = 0;
                for (int i = 0; i < renderer.getPageCount(); i++) {
                    try (PdfRenderer.Page page = renderer.openPage(i)) {
                        // Width is the page width times 1.5, capped at 1000, and height follows
                        // the aspect ratio. For example, a 595 by 842 page gives 893 by 1264.
                        int width = Math.max(1, Math.min(1000, Math.round(page.getWidth() * 1.5f)));
                        int height = Math.max(1, Math.round((float) page.getHeight() * width / page.getWidth()));
                        // Bitmaps taller than 20000 pixels or above 8 million pixels fail.
                        if (height > 20000 || (long) width * height > 8_000_000L) throw new IOException("Pagina troppo grande");
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        try {
                            // The white fill gives transparent areas of the page a white
                            // background in the PNG.
                            bitmap.eraseColor(Color.WHITE); page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                            ByteArrayOutputStream output = new ByteArrayOutputStream(); if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, output)) throw new IOException("Anteprima non disponibile");
                            // PNG sizes across all pages must total at most 20 MiB. The bitmap is
                            // recycled after each page.
                            total += output.size(); if (total > 20 * 1024 * 1024) throw new IOException("Anteprima troppo grande"); result.put(Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP));
                        } finally { bitmap.recycle(); }
                    }
                }
                return result;
            }
        } finally { file.delete(); }
    }
}
