/*
 * Turns ARGB pixels into 1-bit raster frames. pack thresholds pixels to bits, and frame writes a
 * header with little-endian byte width and row count, then rows copied from a strided buffer.
 * write emits one frame per image and Linewise one per row. Compact merges rows across append
 * calls into cropped groups and collapses blank runs.
 */
package it.tellebex.dev;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

final class EscPosRaster {
    static void write(OutputStream output, int dots, int rows, int[] pixels) throws IOException {
        if (dots < 8 || dots > 832 || dots % 8 != 0 || rows < 1 || rows > Compact.MAX_ROWS || pixels.length != dots * rows)
            throw new IOException("Dimensioni raster non valide");
        byte[] raster = pack(dots, rows, pixels); frame(output, dots / 8, rows, raster, 0, dots / 8);
    }

    static byte[] pack(int dots, int rows, int[] pixels) {
        int bytes = dots / 8;
        byte[] raster = new byte[bytes * rows];
        for (int y = 0; y < rows; y++) for (int x = 0; x < dots; x += 8) {
            int value = 0; for (int bit = 0; bit < 8; bit++) { int color = pixels[y * dots + x + bit];
                // Integer luma with weights 299, 587 and 114; ink needs alpha above 127 and luma
                // below 160, and the leftmost of each eight pixels takes the high bit.
                int gray = (((color >> 16) & 255) * 299 + ((color >> 8) & 255) * 587 + (color & 255) * 114) / 1000;
                if (((color >>> 24) & 255) > 127 && gray < 160) value |= 128 >> bit; }
            raster[y * bytes + x / 8] = (byte)value;
        }
        return raster;
    }

    /**
     * Reads each row from first + y * stride, so a width smaller than stride crops the right side.
     */
    private static void frame(OutputStream output, int bytes, int rows, byte[] raster, int first, int stride)
            throws IOException {
        output.write(new byte[]{0x1D,0x76,0x30,0x00,(byte)bytes,(byte)(bytes>>8),(byte)rows,(byte)(rows>>8)});
        for (int y = 0; y < rows; y++) output.write(raster, first + y * stride, bytes);
    }

    // One GS v 0 frame per source line.
    static final class Linewise {
        private final OutputStream output;
        Linewise(OutputStream output) { this.output = output; }
        void append(int dots, int rows, int[] pixels) throws IOException {
            if (dots < 8 || dots > 832 || dots % 8 != 0 || rows < 1 || rows > Compact.MAX_ROWS || pixels.length != dots * rows)
                throw new IOException("Dimensioni raster non valide");
            int bytes = dots / 8; byte[] raster = pack(dots, rows, pixels);
            for (int y = 0; y < rows; y++) frame(output, bytes, 1, raster, y * bytes, bytes);
        }
    }

    /**
     * Buffers inked rows into a group and counts blank rows, keeping that state between append
     * calls until endPage.
     */
    static final class Compact {
        private static final int MERGE_GAP = 16, MAX_ROWS = 256;
        private final OutputStream out; private final boolean linewise;
        private final ByteArrayOutputStream group = new ByteArrayOutputStream();
        private int blankRows, groupRows, stride, columns;
        Compact(OutputStream output) { this(output, false); }
        Compact(OutputStream output, boolean lineMode) { out = output; linewise = lineMode; }

        void append(int dots, int rows, int[] pixels) throws IOException {
            if (dots < 8 || dots > 832 || dots % 8 != 0 || rows < 1 || rows > MAX_ROWS || pixels.length != dots * rows)
                throw new IOException("Dimensioni raster non valide");
            int bytes = dots / 8;
            if (stride != 0 && bytes != stride) throw new IOException("Larghezza raster cambiata");
            stride = bytes; byte[] raster = pack(dots, rows, pixels);
            for (int y = 0; y < rows; y++) {
                // With stride 48 and the last non-zero byte at index 10, right becomes 11; a
                // result of 0 marks a blank row.
                int right = stride - 1; while (right >= 0 && raster[y * stride + right] == 0) right--; right++;
                if (right == 0) { blankRows++; continue; }
                // A gap of more than 16 blank rows, or a group that would exceed 256 rows, closes
                // the current group first.
                if (blankRows > MERGE_GAP || groupRows + blankRows + 1 > MAX_ROWS) flushGroup();
                // A fresh group first emits pending blanks as separate frames; inside a group,
                // short gaps become zero rows.
                if (groupRows == 0) flushBlank();
                else { for (int i = 0; i < blankRows; i++) group.write(new byte[stride]); groupRows += blankRows; blankRows = 0; }
                group.write(raster, y * stride, stride); groupRows++; columns = Math.max(columns, right);
                if (groupRows == MAX_ROWS) flushGroup();
            }
        }

        private void flushGroup() throws IOException {
            if (groupRows > 0) { byte[] data = group.toByteArray();
                // Line mode writes each row at full stride; otherwise a single frame, cropped to
                // the widest used width, holds every row.
                if (linewise) for (int y = 0; y < groupRows; y++) frame(out, stride, 1, data, y * stride, stride);
                else frame(out, columns, groupRows, data, 0, stride); }
            group.reset(); groupRows = 0; columns = 0;
        }

        private void flushBlank() throws IOException {
            while (blankRows > 0) {
                // Blank runs go out in chunks of at most 256 rows, as one-byte-wide zero frames
                // or, in line mode, full-width single rows.
                int rows = Math.min(MAX_ROWS, blankRows);
                if (linewise) for (int y = 0; y < rows; y++)
                    frame(out, stride, 1, new byte[stride], 0, stride);
                else frame(out, 1, rows, new byte[rows], 0, 1);
                blankRows -= rows;
            }
        }

        /**
         * Blank rows after the last inked row of a page are dropped rather than emitted.
         */
        void endPage() throws IOException { flushGroup(); blankRows = 0; stride = 0; }
    }
}
