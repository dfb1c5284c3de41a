/* Stand-in for CameraX (not served here): the metadata of a frame. */
package androidx.camera.core;

public interface ImageInfo {
    int getRotationDegrees();
}
