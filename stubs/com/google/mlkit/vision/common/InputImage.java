/* Stand-in for ML Kit barcode scanning (served, but it runs only on a phone): a camera frame to scan. */
package com.google.mlkit.vision.common;

import android.media.Image;

public final class InputImage {
    private final Image image;

    private InputImage(Image image) { this.image = image; }

    /** The stand-in cameras send upright frames, so the rotation is always 0. */
    public static InputImage fromMediaImage(Image image, int rotationDegrees) { return new InputImage(image); }

    public Image getMediaImage() { return image; }
}
