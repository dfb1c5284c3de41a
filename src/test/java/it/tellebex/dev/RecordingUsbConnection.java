package it.tellebex.dev;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/** Robolectric's USB connection, keeping all it sends: its pipe is read from the claim to the release. */
@Implements(UsbDeviceConnection.class)
public class RecordingUsbConnection extends ShadowUsbDeviceConnection {
    static final ByteArrayOutputStream SENT = new ByteArrayOutputStream();
    private InputStream outgoing;

    @Implementation
    @Override
    protected boolean claimInterface(UsbInterface item, boolean force) {
        boolean claimed = super.claimInterface(item, force);
        outgoing = getOutgoingDataStream();
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[4096];
            try {
                for (int read; (read = outgoing.read(buffer)) != -1;) synchronized (SENT) { SENT.write(buffer, 0, read); }
            } catch (IOException closed) {
                // The sender is gone.
            }
        });
        reader.setDaemon(true);
        reader.start();
        return claimed;
    }

    /** Robolectric drops what is still in the pipe on release, so the reader empties it first. */
    @Implementation
    @Override
    protected boolean releaseInterface(UsbInterface item) {
        try {
            while (outgoing.available() > 0) Thread.sleep(5);
        } catch (IOException | InterruptedException ignored) {
            // Nothing more to read.
        }
        return super.releaseInterface(item);
    }

    static byte[] sent() {
        synchronized (SENT) { return SENT.toByteArray(); }
    }
}
