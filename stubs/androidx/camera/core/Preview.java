/* Stand-in for CameraX (not served here): the use case that shows the camera's picture. */
package androidx.camera.core;

public final class Preview extends UseCase {
    /** Told when the camera starts or stops sending pictures to it. */
    public interface SurfaceProvider {
        void onStreaming(boolean streaming);
    }

    private SurfaceProvider surfaceProvider;

    public void setSurfaceProvider(SurfaceProvider provider) { surfaceProvider = provider; }

    public SurfaceProvider getSurfaceProvider() { return surfaceProvider; }

    public static final class Builder {
        public Preview build() { return new Preview(); }
    }
}
