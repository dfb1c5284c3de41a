/* Stand-in for ML Kit barcode scanning (served, but it runs only on a phone): the callback that may zoom the camera. */
package com.google.mlkit.vision.barcode;

public final class ZoomSuggestionOptions {
    public interface ZoomCallback {
        boolean setZoom(float zoomRatio);
    }

    private ZoomSuggestionOptions() {}

    public static final class Builder {
        public Builder(ZoomCallback callback) {}

        public Builder setMaxSupportedZoomRatio(float ratio) { return this; }

        public ZoomSuggestionOptions build() { return new ZoomSuggestionOptions(); }
    }
}
