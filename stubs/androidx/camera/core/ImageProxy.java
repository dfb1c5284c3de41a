/* Stand-in for CameraX (not served here): one camera frame, handed to the analyzer until it is closed. */
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {
    Image getImage();
    ImageInfo getImageInfo();
    int getWidth();
    int getHeight();
    @Override void close();
}
