/*
 * Sends a byte array through a bulk transfer in chunks of at most 16384 bytes, advancing by
 * whatever each call reports as written.
 */
package it.tellebex.dev;

import java.io.IOException;

final class UsbBulkWriter {
    interface Transfer {
        int write(byte[] source, int offset, int length);
    }

    static void write(Transfer transfer, byte[] data) throws IOException {
        for (int offset = 0; offset < data.length;) {
            int length = Math.min(16384, data.length - offset);
            int written = transfer.write(data, offset, length);
            // A non-positive or oversized count aborts with an IOException giving the bytes
            // already sent; for example, 40000 bytes go out as 16384, 16384 and 7232.
            if (written <= 0 || written > length) {
                throw new IOException(
                    "Invio USB interrotto dopo " + offset +
                    " byte. Controlla il foglio prima di riprovare."
                );
            }
            offset += written;
        }
    }
}
