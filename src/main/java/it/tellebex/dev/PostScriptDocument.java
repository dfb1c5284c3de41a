/*
 * Turns PDF bytes into a PostScript Level 3 program by rasterizing each page. The PDF is written
 * to a temporary cache file because PdfRenderer reads from a file descriptor, and the file is
 * deleted on every exit. Each page is drawn on a white bitmap, reduced to RGB rows, deflated and
 * hex-encoded after a per-page program that fits the image inside the device clip path. Page count
 * and total size are limited, and either limit ends the conversion with an IOException.
 */
package it.tellebex.dev;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.DeflaterOutputStream;

final class PostScriptDocument {
    /**
     * MAX_PIXELS caps the longer side of each page bitmap.
     */
    private static final int MAX_PAGES = 40, MAX_PIXELS = 4096;
    private static final int MAX_OUTPUT = 64 * 1024 * 1024;

    private static void text(ByteArrayOutputStream output, String value) throws IOException {
        output.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The factor is the smaller of the two clip-to-image ratios, so the image keeps its
     * proportions. It is centred across the width and placed at the top. The negative height in
     * ImageMatrix makes the first data row the top row, and the data runs through hex and Flate
     * decoding to match the Deflater output written after this text.
     */
    static String pageProgram(int width, int height) {
        return "gsave\n" +
            "clippath pathbbox /top exch def /right exch def /bottom exch def /left exch def\n" +
            "/bw " + width + " def /bh " + height + " def\n" +
            "/sx right left sub bw div def /sy top bottom sub bh div def\n" +
            "/factor sx sy lt { sx } { sy } ifelse def\n" +
            "left right left sub bw factor mul sub 2 div add top bh factor mul sub translate\n" +
            "bw factor mul bh factor mul scale /DeviceRGB setcolorspace\n" +
            "/pixels currentfile /ASCIIHexDecode filter /FlateDecode filter def\n" +
            "<< /ImageType 1 /Width bw /Height bh /BitsPerComponent 8 /Decode [0 1 0 1 0 1] " +
            "/ImageMatrix [bw 0 0 bh neg 0 bh] /DataSource pixels >> image\n";
    }

    static byte[] convert(Context context, byte[] pdf) throws IOException {
        File source = File.createTempFile("cash-postscript-", ".pdf", context.getCacheDir());
        try {
            try (FileOutputStream output = new FileOutputStream(source)) { output.write(pdf); }
            // Close the descriptor and the renderer even if an I/O operation throws.
            try (ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
                 PdfRenderer renderer = new PdfRenderer(descriptor)) {
                int pages = renderer.getPageCount();
                if (pages < 1 || pages > MAX_PAGES) throw new IOException("Numero pagine non supportato");
                ByteArrayOutputStream program = new ByteArrayOutputStream();
                // DSC header with the page count; Clean7Bit holds because every later byte is
                // ASCII text or a hex digit.
                text(program, "%!PS-Adobe-3.0\n%%LanguageLevel: 3\n%%DocumentData: Clean7Bit\n%%Pages: " + pages + "\n%%EndComments\n");
                for (int index = 0; index < pages; index++) {
                    try (PdfRenderer.Page page = renderer.openPage(index)) {
                        // A 612×792 page gives min(2.5, 5.17) = 2.5, so 1530×1980 pixels. A
                        // 2000×3000 page gives 4096/3000 ≈ 1.365, so 2731×4096.
                        float scale = Math.min(2.5f, (float) MAX_PIXELS / Math.max(page.getWidth(), page.getHeight()));
                        int width = Math.max(1, Math.round(page.getWidth() * scale));
                        int height = Math.max(1, Math.round(page.getHeight() * scale));
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                        try {
                            // Alpha is dropped when the RGB bytes are built, so a white fill makes
                            // empty areas print white.
                            bitmap.eraseColor(Color.WHITE);
                            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
                            ByteArrayOutputStream compressedOutput = new ByteArrayOutputStream();
                            DeflaterOutputStream compressed = new DeflaterOutputStream(compressedOutput);
                            try {
                                int[] row = new int[width]; byte[] rgb = new byte[width * 3];
                                for (int y = 0; y < height; y++) {
                                    bitmap.getPixels(row, 0, width, 0, y, width, 1);
                                    for (int x = 0; x < width; x++) {
                                        int color = row[x]; int j = x * 3;
                                        // Red, green and blue are bits 16–23, 8–15 and 0–7 of the
                                        // ARGB int; the byte cast keeps only the low eight bits.
                                        rgb[j] = (byte)(color >> 16); rgb[j + 1] = (byte)(color >> 8); rgb[j + 2] = (byte)color;
                                    }
                                    compressed.write(rgb);
                                }
                            } finally { compressed.close(); }
                            // The page text is written only after the deflate stream is closed in
                            // the finally block, so compressedOutput then holds the complete
                            // stream.
                            text(program, "%%Page: " + (index + 1) + " " + (index + 1) + "\n" +
                                pageProgram(width, height));
                            byte[] deflated = compressedOutput.toByteArray(); byte[] digits = "0123456789ABCDEF".getBytes(StandardCharsets.US_ASCII);
                            for (byte value : deflated) {
                                // Each byte becomes two uppercase digits, high nibble first, and
                                // masking with 15 removes the sign of negative bytes.
                                program.write(digits[(value >> 4) & 15]); program.write(digits[value & 15]);
                            }
                            // The ">" marks the end of the ASCIIHex data, after which the filter
                            // is closed and the page printed.
                            text(program, ">\npixels closefile grestore showpage\n");
                            // The size is checked after each whole page, so output can pass
                            // MAX_OUTPUT by up to one page before it is rejected.
                            if (program.size() > MAX_OUTPUT) throw new IOException("Documento troppo grande per la stampa diretta");
                        } finally { bitmap.recycle(); }
                    }
                }
                text(program, "%%EOF\n");
                return program.toByteArray();
            }
        } finally { source.delete(); }
    }
}
