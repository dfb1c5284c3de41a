/* Stand-in for ML Kit barcode scanning (served, but it runs only on a phone): makes scanners. */
package com.google.mlkit.vision.barcode;

public final class BarcodeScanning {
    private BarcodeScanning() {}

    public static BarcodeScanner getClient(BarcodeScannerOptions options) { return new BarcodeScanner(options.formats); }
}
