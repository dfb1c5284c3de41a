package it.tellebex.dev;

import java.util.Locale;

final class CashDeviceFilter {
    static boolean matches(String kind, String name, int major, int minor, boolean builtIn, boolean trustedUnknownName) {
        String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        if (major == 0x100 || major == 0x200 || major == 0x400 || major == 0x700 || major == 0x800) return false;
        boolean noisy = lower.matches(".*(barcode|scanner|lettore|honeywell|datalogic|symbol|socket.?scan|netum|eyoyo|inateck|tera.?scan).*");
        boolean printerLike = lower.matches(".*(printer|stampante|pos[-_ ]|epson|bixolon|star micronics|rongta|xprinter|munbyn|goojprt|peripage|esc.?pos|rpp[0-9]|pt[-_ ]?[0-9]|mpt[-_ ]?[0-9]).*");
        if (kind.equals("scanner")) {
            if (printerLike) return false;
            if (noisy || builtIn) return true;
            if (major == 0x500) return (minor & 0x40) != 0 || minor == 0;
        } else {
            if (!kind.equals("printer") || noisy || builtIn) return false;
            if (printerLike || (major == 0x600 && (minor & 0x80) != 0)) return true;
        }
        return (major == 0 || major == 0x1f00) && trustedUnknownName && !lower.isEmpty();
    }
}
