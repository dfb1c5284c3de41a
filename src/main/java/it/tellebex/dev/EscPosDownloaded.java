/*
 * Encodes a small bitmap as a column-major downloaded image. A header gives width and height in
 * bytes. Each column is then written top to bottom, eight rows per byte with the top row in the
 * high bit, followed by three fixed trailer bytes.
 */
package it.tellebex.dev;

import java.io.IOException;
import java.io.OutputStream;

final class EscPosDownloaded {
    private static final int BAND_BYTES = 10 * 1024;

    static int maxRows(int dots) throws IOException {
        if (dots != 384 && dots != 576) throw new IOException("Larghezza termica non valida");
        // Keeps dots times bytes high within 10 KiB: 384 dots give 26 x 8 = 208 rows, and 576 dots
        // give 17 x 8 = 136 rows.
        return Math.min(255, BAND_BYTES / dots) * 8;
    }

    static void write(OutputStream out, int dots, int rows, int[] pixels) throws IOException {
        if (rows < 1 || rows > maxRows(dots) || pixels.length != dots * rows) throw new IOException("Dimensioni immagine non valide");
        int bytesHigh = (rows + 7) / 8, bytesWide = dots / 8;
        byte[] packed = EscPosRaster.pack(dots, rows, pixels);
        out.write(new byte[]{0x1D, 0x2A, (byte)bytesWide, (byte)bytesHigh});
        for (int x = 0; x < dots; x++)
            for (int y = 0; y < bytesHigh; y++) {
                int value = 0;
                for (int bit = 0; bit < 8; bit++) {
                    int row = y * 8 + bit;
                    if (row < rows && (packed[row * bytesWide + x / 8] & (0x80 >> (x % 8))) != 0) value |= 0x80 >> bit;
                }
                out.write(value);
            }
        out.write(new byte[]{0x1D, 0x2F, 0x00});
    }
}
