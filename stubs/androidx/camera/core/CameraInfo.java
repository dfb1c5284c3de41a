/* Stand-in for CameraX (not served here): what a camera is and can do. */
package androidx.camera.core;

import androidx.lifecycle.LiveData;

public interface CameraInfo {
    int getLensFacing();
    boolean hasFlashUnit();
    LiveData<ZoomState> getZoomState();
    boolean isFocusMeteringSupported(FocusMeteringAction action);
}
