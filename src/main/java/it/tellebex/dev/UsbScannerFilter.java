/*
 * Decides whether a USB device looks like a keyboard-style barcode scanner: a HID interface is
 * required, then any keyboard signal or a matching product name suffices.
 */
package it.tellebex.dev;

import java.util.Locale;

final class UsbScannerFilter {
  static boolean matches(String productName, boolean hidInterface, boolean bootKeyboard, boolean hasInputDevice) {
    if (!hidInterface) return false;
    String name = productName == null ? "" : productName.toLowerCase(Locale.ROOT);
    return bootKeyboard || hasInputDevice || name.matches(".*(barcode|scanner|lettore).*");
  }
}
