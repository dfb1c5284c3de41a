/*
 * Classifies a Bluetooth device as a scanner or printer from its lowercased name and class codes;
 * computers, phones, audio/video, wearables and toys are always rejected.
 */
package it.tellebex.dev;

import android.bluetooth.BluetoothClass.Device.Major;

import java.util.Locale;

final class CashDeviceFilter {
    static boolean matches(String kind, String name, int major, int minor, boolean builtIn, boolean trustedUnknownName) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (major == Major.COMPUTER || major == Major.PHONE || major == Major.AUDIO_VIDEO || major == Major.WEARABLE || major == Major.TOY) return false;
        boolean noisy = lower.matches(".*(barcode|scanner|lettore|honeywell|datalogic|symbol|socket.?scan|netum|eyoyo|inateck|tera.?scan).*");
        boolean printerLike = lower.matches(".*(printer|stampante|pos[-_ ]|epson|bixolon|star micronics|rongta|xprinter|munbyn|goojprt|peripage|esc.?pos|rpp[0-9]|pt[-_ ]?[0-9]|mpt[-_ ]?[0-9]).*");
        if (kind.equals("scanner")) {
            if (printerLike) return false;
            if (noisy || builtIn) return true;
            // A peripheral qualifies when minor bit 0x40 is set or minor is 0.
            if (major == Major.PERIPHERAL) return (minor & 0x40) != 0 || minor == 0;
        } else {
            // Any kind other than "scanner" or "printer" is rejected here.
            if (!kind.equals("printer") || noisy || builtIn) return false;
            if (printerLike || (major == Major.IMAGING && (minor & 0x80) != 0)) return true;
        }
        // Fallback for both kinds: misc or uncategorized devices pass only when trusted and named,
        // and a null name counts as empty.
        return (major == Major.MISC || major == Major.UNCATEGORIZED) && trustedUnknownName && !lower.isEmpty();
    }
}
