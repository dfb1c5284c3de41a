/* Stand-in for CameraX (not served here): the Camera2 id behind a camera. */
package androidx.camera.camera2.interop;

import androidx.camera.core.CameraInfo;
import androidx.camera.lifecycle.ProcessCameraProvider;

public final class Camera2CameraInfo {
    private final String cameraId;

    private Camera2CameraInfo(String cameraId) { this.cameraId = cameraId; }

    public static Camera2CameraInfo from(CameraInfo info) {
        return new Camera2CameraInfo(((ProcessCameraProvider.PictureCamera) info).id);
    }

    public String getCameraId() { return cameraId; }
}
