/* Stand-in for CameraX (not served here): the controls of a bound camera. */
package androidx.camera.core;

public interface CameraControl {
    void enableTorch(boolean torch);
    void setZoomRatio(float ratio);
    void startFocusAndMetering(FocusMeteringAction action);
}
