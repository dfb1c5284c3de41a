/* Stand-in for CameraX (not served here): a camera's zoom range. */
package androidx.camera.core;

public interface ZoomState {
    float getMinZoomRatio();
    float getMaxZoomRatio();
}
