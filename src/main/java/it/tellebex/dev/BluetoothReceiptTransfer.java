/*
 * Sends a receipt to a Bluetooth printer between two status queries. Stale input is drained and a
 * status byte is read first; bit 0x08 in that reply aborts with an offline error. After the write,
 * a second query waits up to 30000 clock units. The result carries both status bytes plus the
 * write and reply durations.
 */
package it.tellebex.dev;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class BluetoothReceiptTransfer {
    interface Clock { long now(); void pause() throws IOException; }
    static final class Result { final int before; final int after; final long writeMs; final long replyMs;
        Result(int before, int after, long writeMs, long replyMs) { this.before = before; this.after = after; this.writeMs = writeMs; this.replyMs = replyMs; } }
    /**
     * Returns the first reply byte that matches the fixed-bit pattern, skipping all others, or -1
     * once the deadline passes.
     */
    private static int status(OutputStream out, InputStream in, Clock clock, long timeoutMs) throws IOException {
        out.write(new byte[] {0x10, 0x04, 0x01}); out.flush();
        long deadline = clock.now() + timeoutMs;
        while (clock.now() < deadline)
            if (in.available() > 0) {
                int value = in.read();
                if (value < 0) throw new EOFException("Stampante Bluetooth scollegata");
                if ((value & 0x93) == 0x12) return value;
            } else clock.pause();
        return -1;
    }
    static Result send(OutputStream out, InputStream in, byte[] data, Clock clock) throws IOException {
        // Drain stale bytes, at most 4096 of them.
        for (int i = 0; i < 4096 && in.available() > 0; i++)
            if (in.read() < 0) throw new EOFException("Stampante Bluetooth scollegata");
        int before = status(out, in, clock, 1500);
        if (before >= 0 && (before & 0x08) != 0)
            throw new IOException("Stampante Bluetooth offline: controlla carta e coperchio");
        long start = clock.now(); out.write(data); out.flush(); long end = clock.now();
        // Skipped when the first query went unanswered, so after is also -1.
        int after = before >= 0 ? status(out, in, clock, 30000) : -1;
        return new Result(before, after, end - start, clock.now() - end);
    }
}
