/*
 * Plain JUnit checks, without Android, of the pure helpers behind the plugin: Bluetooth transfer
 * framing, USB chunking, printer identity, connection retry, device filters and ESC/POS image
 * encoding. A fake clock moves 10 ms forward on each pause, so timeouts run out without real
 * waiting.
 */
package it.tellebex.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CashHardwareRulesTest {
    /**
     * Static and shared, so its time carries over from one test to the next; the transfer only
     * looks at differences between readings.
     */
    private static final BluetoothReceiptTransfer.Clock CLOCK = new BluetoothReceiptTransfer.Clock() {
        long now;
        @Override public long now() { return now; }
        @Override public void pause() { now += 10; }
    };

    @Test
    public void bluetoothTransferDrainsStaleBytesAndSendsWhenThePrinterIsSilent() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The two bytes are already waiting before any request and must be drained; after that
        // nothing answers, so both statuses come back as -1. The output is the three-byte request
        // that the plugin tests answer with a status, followed by the receipt.
        BluetoothReceiptTransfer.Result result = BluetoothReceiptTransfer.send(out, new ByteArrayInputStream(new byte[] {0x1A, 0x1A}), new byte[] {1, 2}, CLOCK);
        assertEquals(-1, result.before);
        assertEquals(-1, result.after);
        assertArrayEquals(new byte[] {0x10, 0x04, 0x01, 1, 2}, out.toByteArray());
    }

    @Test
    public void usbBulkWriterSendsChunksAndStopsOnAShortCount() throws IOException {
        List<Integer> lengths = new ArrayList<>();
        // 40000 bytes go out as 16384 + 16384 + 7232, where 7232 = 40000 − 32768.
        UsbBulkWriter.write((source, offset, length) -> { lengths.add(length); return length; }, new byte[40000]);
        assertEquals(List.of(16384, 16384, 7232), lengths);
        try {
            // This writer accepts only the chunk at offset 0 and then reports 0 bytes, so the
            // write stops after 16384 bytes with an error.
            UsbBulkWriter.write((source, offset, length) -> offset == 0 ? length : 0, new byte[40000]);
            fail();
        } catch (IOException error) {
            assertTrue(error.getMessage().startsWith("Invio USB interrotto dopo 16384 byte"));
        }
    }

    @Test
    public void printerAuthorizationKeepsPartsApartAndRefusesEmptyRequests() {
        // The parts must stay apart: joining "ab"+"c" and "a"+"bc" would produce the same text,
        // but their identities must differ.
        assertNotEquals(PrinterAuthorization.identity("ab", "c"), PrinterAuthorization.identity("a", "bc"));
        assertTrue(PrinterAuthorization.allowed(PrinterAuthorization.identity("x"), PrinterAuthorization.identity("x")));
        assertFalse(PrinterAuthorization.allowed("", ""));
        assertFalse(PrinterAuthorization.allowed(null, null));
    }

    @Test
    public void printerConnectorRetriesOnceAndKeepsTheFirstFailure() throws IOException {
        int[] attempts = {0};
        // First call: attempt 0 throws "busy" and the retry returns "ok", leaving the counter at
        // 2. Second call: "down 2" then "down 3", so the thrown error is the second failure and
        // the first is attached as suppressed.
        assertEquals("ok", PrinterConnector.open(() -> { if (attempts[0]++ == 0) throw new IOException("busy"); return "ok"; }));
        try {
            PrinterConnector.open(() -> { throw new IOException("down " + attempts[0]++); });
            fail();
        } catch (IOException error) {
            assertEquals("down 3", error.getMessage());
            assertEquals("down 2", error.getSuppressed()[0].getMessage());
        }
    }

    @Test
    public void deviceFiltersTellPrintersFromScanners() {
        assertTrue(CashDeviceFilter.matches("printer", "XPrinter 58", 0x1f00, 0, false, false));
        assertTrue(CashDeviceFilter.matches("printer", "", 0x600, 0x80, false, false));
        // A name can outweigh the class numbers: a printer-class device named "Barcode printer" is
        // not taken as a printer, and a scanner-class device named "POS-58 printer" is not taken
        // as a scanner.
        assertFalse(CashDeviceFilter.matches("printer", "Barcode printer", 0x600, 0x80, false, false));
        assertFalse(CashDeviceFilter.matches("scanner", "POS-58 printer", 0x500, 0x40, false, false));
        assertTrue(CashDeviceFilter.matches("scanner", "Tastiera", 0x500, 0x40, false, false));
        assertFalse(CashDeviceFilter.matches("scanner", "Mouse", 0x500, 0x80, false, false));
        assertFalse(CashDeviceFilter.matches("scanner", "Honeywell", 0x400, 0, false, false));
        assertTrue(CashDeviceFilter.matches("printer", "Cassa", 0, 0, false, true));
        assertFalse(CashDeviceFilter.matches("printer", "", 0, 0, false, true));
        assertTrue(UsbScannerFilter.matches("Lettore codici", true, false, false));
        assertFalse(UsbScannerFilter.matches("Barcode Scanner", false, true, true));
        assertFalse(UsbScannerFilter.matches("Mouse", true, false, false));
    }

    @Test
    public void downloadedImageIsDefinedThenPrinted() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 384×8 pixels at one bit each make 384 data bytes; 48 and 1 in the header equal 384/8 and
        // 8/8, and the three bytes after the data are the print command.
        EscPosDownloaded.write(out, 384, 8, new int[384 * 8]);
        byte[] data = out.toByteArray();
        assertArrayEquals(new byte[] {0x1D, 0x2A, 48, 1}, java.util.Arrays.copyOf(data, 4));
        assertArrayEquals(new byte[] {0x1D, 0x2F, 0}, java.util.Arrays.copyOfRange(data, 4 + 384, data.length));
    }

    @Test
    public void compactRasterMergesShortGapsAndSplitsLongOnes() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        EscPosRaster.Compact raster = new EscPosRaster.Compact(out);
        int[] pixels = new int[16 * 40];
        java.util.Arrays.fill(pixels, 0xFFFFFFFF);
        // Black pixels sit in column 0 of rows 0, 10 and 39, leaving 9 blank rows between the
        // first two and 28 between the last two.
        for (int row : new int[] {0, 10, 39}) pixels[row * 16] = 0xFF000000;
        raster.append(16, 40, pixels);
        raster.endPage();
        byte[] data = out.toByteArray();
        // Rows 0 to 10 are one frame of 11 rows, 1 byte wide; the 28 blank rows get their own frame, then row 39.
        assertArrayEquals(new byte[] {0x1D, 0x76, 0x30, 0, 1, 0, 11, 0}, java.util.Arrays.copyOf(data, 8));
        assertEquals(8 + 11 + 8 + 28 + 8 + 1, data.length);
    }
}
