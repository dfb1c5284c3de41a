/*
 * Stand-in for CameraX (not served here): the camera provider of a stand-in device with a back
 * camera "0" that has a flash unit and a front camera "1". What both cameras see is the picture
 * file named by the system property camera.picture: once analysis is bound, it is sent as YUV
 * frames to the analyzer, one at a time and only after the previous frame is closed, while the
 * lifecycle owner is started.
 */
package androidx.camera.lifecycle;

import android.content.Context;
import android.graphics.ImageFormat;
import android.media.Image;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.core.UseCase;
import androidx.camera.core.ZoomState;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/**
 * Imitates CameraX's camera provider with two fixed cameras that replay one still picture. Unlike
 * CameraX, the future from getInstance is already done, and bindToLifecycle and unbindAll run on
 * any thread, where CameraX requires the main thread. The camera controls act at once and throw,
 * instead of returning a future that fails.
 */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();
    private final List<CameraInfo> cameras = Arrays.asList(
        new PictureCamera("0", CameraSelector.LENS_FACING_BACK, true, 8f),
        new PictureCamera("1", CameraSelector.LENS_FACING_FRONT, false, 1f));
    private final List<Preview> previews = new ArrayList<>();

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        return Futures.immediateFuture(INSTANCE);
    }

    public List<CameraInfo> getAvailableCameraInfos() { return new ArrayList<>(cameras); }

    public synchronized Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        List<CameraInfo> selected = selector.filter(cameras);
        if (selected.isEmpty()) throw new IllegalArgumentException("No camera matches the selector");
        PictureCamera camera = (PictureCamera) selected.get(0);
        for (UseCase useCase : useCases) {
            if (useCase instanceof ImageAnalysis) camera.start(owner, (ImageAnalysis) useCase);
            if (useCase instanceof Preview && ((Preview) useCase).getSurfaceProvider() != null) {
                previews.add((Preview) useCase);
                ((Preview) useCase).getSurfaceProvider().onStreaming(true);
            }
        }
        return camera;
    }

    public synchronized void unbindAll() {
        for (CameraInfo camera : cameras) ((PictureCamera) camera).stop();
        for (Preview preview : previews) preview.getSurfaceProvider().onStreaming(false);
        previews.clear();
    }

    /** Luminance of the picture file, or a grey frame when none is set or readable. */
    static Frame picture() {
        String path = System.getProperty("camera.picture");
        try {
            BufferedImage image = path == null ? null : ImageIO.read(new File(path));
            if (image != null) {
                int width = image.getWidth() & ~1, height = image.getHeight() & ~1;
                byte[] luminance = new byte[width * height];
                for (int y = 0; y < height; y++)
                    for (int x = 0; x < width; x++) {
                        int rgb = image.getRGB(x, y);
                        luminance[y * width + x] = (byte) ((((rgb >> 16) & 255) * 299 + ((rgb >> 8) & 255) * 587 + (rgb & 255) * 114) / 1000);
                    }
                return new Frame(width, height, luminance);
            }
        } catch (Exception unreadable) {
            // A picture that cannot be read is a camera that sees nothing.
        }
        byte[] grey = new byte[640 * 480];
        Arrays.fill(grey, (byte) 128);
        return new Frame(640, 480, grey);
    }

    /** One of the stand-in cameras: its info, its controls and its frame loop. */
    public static final class PictureCamera implements Camera, CameraInfo, CameraControl {
        public final String id;
        private final int lensFacing;
        private final boolean flash;
        private final MutableLiveData<ZoomState> zoom;
        private Thread frames;

        PictureCamera(String id, int lensFacing, boolean flash, float maxZoom) {
            this.id = id;
            this.lensFacing = lensFacing;
            this.flash = flash;
            zoom = new MutableLiveData<>(zoomState(1f, maxZoom));
        }

        private static ZoomState zoomState(float min, float max) {
            return new ZoomState() {
                @Override public float getMinZoomRatio() { return min; }
                @Override public float getMaxZoomRatio() { return max; }
            };
        }

        @Override public CameraInfo getCameraInfo() { return this; }

        @Override public CameraControl getCameraControl() { return this; }

        @Override public int getLensFacing() { return lensFacing; }

        @Override public boolean hasFlashUnit() { return flash; }

        @Override public LiveData<ZoomState> getZoomState() { return zoom; }

        @Override public boolean isFocusMeteringSupported(FocusMeteringAction action) { return lensFacing == CameraSelector.LENS_FACING_BACK; }

        /**
         * Only checks for a flash unit and keeps no torch state, whereas CameraX lights the torch,
         * reports it through the camera info and signals a missing flash by failing the returned
         * future.
         */
        @Override public void enableTorch(boolean torch) {
            if (!flash) throw new IllegalStateException("No flash unit");
        }

        /**
         * Only checks the range: nothing is zoomed and the zoom state holds no current ratio,
         * while CameraX records the new ratio in its zoom state and fails the returned future on a
         * ratio out of range.
         */
        @Override public void setZoomRatio(float ratio) {
            ZoomState state = zoom.getValue();
            if (ratio < state.getMinZoomRatio() || ratio > state.getMaxZoomRatio()) throw new IllegalArgumentException("Zoom out of range");
        }

        /**
         * Does nothing and gives no result, where CameraX returns a future that completes with the
         * outcome of the focus and metering.
         */
        @Override public void startFocusAndMetering(FocusMeteringAction action) {}

        synchronized void start(LifecycleOwner owner, ImageAnalysis analysis) {
            stop();
            Frame picture = picture();
            frames = new Thread(() -> {
                try {
                    while (!Thread.currentThread().isInterrupted()) {
                        Frame frame = picture.copy();
                        if (owner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED) && analysis.deliver(frame)) frame.closed.await();
                        Thread.sleep(100);
                    }
                } catch (InterruptedException | RejectedExecutionException stopped) {
                    // Unbound, or the analyzer's executor is shut down.
                }
            }, "camera-" + id);
            frames.setDaemon(true);
            frames.start();
        }

        synchronized void stop() {
            if (frames != null) frames.interrupt();
            frames = null;
        }
    }

    /** A YUV 4:2:0 frame whose chroma is neutral. */
    static final class Frame extends Image implements ImageProxy {
        private final int width;
        private final int height;
        private final byte[] luminance;
        final CountDownLatch closed = new CountDownLatch(1);

        Frame(int width, int height, byte[] luminance) {
            this.width = width;
            this.height = height;
            this.luminance = luminance;
        }

        Frame copy() { return new Frame(width, height, luminance); }

        @Override public Image getImage() { return this; }

        /**
         * The rotation is always 0, whereas CameraX reports how far the frame must be turned to
         * match the target rotation.
         */
        @Override public ImageInfo getImageInfo() { return () -> 0; }

        @Override public int getFormat() { return ImageFormat.YUV_420_888; }

        @Override public int getWidth() { return width; }

        @Override public int getHeight() { return height; }

        @Override public long getTimestamp() { return TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis()); }

        @Override public int getTransform() { return 0; }

        @Override public int getScalingMode() { return 0; }

        @Override public Plane[] getPlanes() {
            byte[] chroma = new byte[(width / 2) * (height / 2)];
            Arrays.fill(chroma, (byte) 128);
            return new Plane[] {plane(luminance, width), plane(chroma, width / 2), plane(chroma, width / 2)};
        }

        private static Plane plane(byte[] bytes, int rowStride) {
            return new Plane() {
                @Override public int getRowStride() { return rowStride; }
                @Override public int getPixelStride() { return 1; }
                @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes).asReadOnlyBuffer(); }
            };
        }

        @Override public void close() { closed.countDown(); }
    }
}
