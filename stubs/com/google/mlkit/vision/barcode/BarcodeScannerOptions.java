/* Stand-in for ML Kit barcode scanning (served, but it runs only on a phone): the formats a scanner reads. */
package com.google.mlkit.vision.barcode;

public final class BarcodeScannerOptions {
    final int formats;

    private BarcodeScannerOptions(int formats) { this.formats = formats; }

    public static final class Builder {
        private int formats;

        public Builder setBarcodeFormats(int format, int... moreFormats) {
            formats = format;
            for (int more : moreFormats) formats |= more;
            return this;
        }

        public Builder setZoomSuggestionOptions(ZoomSuggestionOptions options) { return this; }

        public BarcodeScannerOptions build() { return new BarcodeScannerOptions(formats); }
    }
}
