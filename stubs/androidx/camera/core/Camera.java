/* Stand-in for CameraX (not served here): a bound camera. */
package androidx.camera.core;

public interface Camera {
    CameraInfo getCameraInfo();
    CameraControl getCameraControl();
}
