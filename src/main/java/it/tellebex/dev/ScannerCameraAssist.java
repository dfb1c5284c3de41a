/*
 * Adds tap-to-focus, focus on the center when streaming starts, and ML Kit zoom suggestions to a
 * CameraX camera shown in a PreviewView, and picks a capture resolution. The constructor installs
 * a touch listener that tracks whether a gesture stayed within touch slop, a click listener that
 * focuses on the tapped point or the center, and an observer that focuses the center whenever the
 * preview begins streaming. options builds barcode scanner options whose zoom callback drives the
 * camera within bounded ratios. close sets a flag that focus and the zoom callback check, then
 * detaches every listener.
 */
package it.tellebex.dev;

import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.camera.core.Camera;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ZoomState;
import androidx.camera.core.resolutionselector.AspectRatioStrategy;
import androidx.camera.core.resolutionselector.ResolutionSelector;
import androidx.camera.core.resolutionselector.ResolutionStrategy;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.ZoomSuggestionOptions;
import com.google.mlkit.vision.barcode.common.Barcode;

import java.util.concurrent.TimeUnit;

final class ScannerCameraAssist implements AutoCloseable {
    private final Camera camera;
    private final PreviewView preview;
    private final Observer<PreviewView.StreamState> streamObserver;
    private boolean closed;
    /**
     * Shared by the touch and click listeners: the touch listener records the down point and
     * whether the finger stayed put, and the click listener reads them.
     */
    private boolean tapping;
    private float tapX;
    private float tapY;

    ScannerCameraAssist(Camera camera, PreviewView preview, LifecycleOwner owner) {
        this.camera = camera;
        this.preview = preview;
        // The touch slop is the pixel distance a finger may drift before a touch counts as a move
        // rather than a tap.
        int slop = ViewConfiguration.get(preview.getContext()).getScaledTouchSlop();
        // A click coming from performClick below uses the recorded point; any other click, while
        // tapping is false, focuses the center.
        preview.setOnClickListener(view -> focus(
            tapping ? tapX : preview.getWidth() / 2f,
            tapping ? tapY : preview.getHeight() / 2f
        ));
        preview.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    tapping = true;
                    tapX = event.getX();
                    tapY = event.getY();
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (Math.abs(event.getX() - tapX) > slop ||
                        Math.abs(event.getY() - tapY) > slop) {
                        tapping = false;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // performClick runs while tapping is still true, so the click listener sees
                    // the tap coordinates; the flag is reset only afterwards.
                    if (tapping) view.performClick();
                    tapping = false;
                    break;
                case MotionEvent.ACTION_CANCEL:
                    tapping = false;
                    break;
                default:
                    break;
            }
            // Returning true consumes every event, so clicks come only from the performClick call
            // above.
            return true;
        });
        streamObserver = state -> {
            if (state == PreviewView.StreamState.STREAMING) {
                focus(preview.getWidth() / 2f, preview.getHeight() / 2f);
            }
        };
        preview.getPreviewStreamState().observe(owner, streamObserver);
    }

    /**
     * Asks for 16:9 frames near 1920x1080 for PDF417 and 1280x720 otherwise, falling back to the
     * closest lower size first and then a higher one.
     */
    static ResolutionSelector resolution(boolean pdf417) {
        return new ResolutionSelector.Builder()
            .setAspectRatioStrategy(AspectRatioStrategy.RATIO_16_9_FALLBACK_AUTO_STRATEGY)
            .setResolutionStrategy(new ResolutionStrategy(
                pdf417 ? new Size(1920, 1080) : new Size(1280, 720),
                ResolutionStrategy.FALLBACK_RULE_CLOSEST_LOWER_THEN_HIGHER
            ))
            .build();
    }

    BarcodeScannerOptions options(boolean pdf417) {
        BarcodeScannerOptions.Builder builder = baseOptions(pdf417);
        // Reads the zoom state once; the callback below keeps using this snapshot's minimum and
        // maximum.
        ZoomState zoomState = camera.getCameraInfo().getZoomState().getValue();
        // Zoom suggestions are added only for PDF417 scanning on a camera that can zoom past
        // 1x.
        if (pdf417 && zoomState != null && zoomState.getMaxZoomRatio() > 1f) {
            builder.setZoomSuggestionOptions(new ZoomSuggestionOptions.Builder(ratio -> {
                // After close, the callback leaves the camera alone and returns false, meaning no
                // zoom was applied.
                if (closed) return false;
                float bounded = boundedZoom(ratio, zoomState.getMinZoomRatio(), zoomState.getMaxZoomRatio());
                if (!Float.isFinite(bounded)) return false;
                try {
                    camera.getCameraControl().setZoomRatio(bounded);
                    return true;
                } catch (RuntimeException error) {
                    Log.d("FullFrameScanner", "Zoom unavailable", error);
                    return false;
                }
            })
                .setMaxSupportedZoomRatio(Math.min(3f, zoomState.getMaxZoomRatio()))
                .build());
        }
        return builder.build();
    }

    /**
     * With pdf417 set only PDF417 is detected; otherwise all formats are enabled.
     */
    static BarcodeScannerOptions.Builder baseOptions(boolean pdf417) {
        return new BarcodeScannerOptions.Builder()
            .setBarcodeFormats(pdf417 ? Barcode.FORMAT_PDF417 : Barcode.FORMAT_ALL_FORMATS);
    }

    /**
     * Returns NaN for non-finite or non-positive requests, which the caller treats as a rejection.
     * Otherwise it clamps to the range from max(1, minimum) to min(3, maximum): with a camera
     * range of 0.6 to 10, a request of 5 gives 3 and 0.5 gives 1.
     */
    static float boundedZoom(float requested, float minimum, float maximum) {
        if (!Float.isFinite(requested) || requested <= 0f) return Float.NaN;
        float floor = Math.max(1f, minimum);
        float ceiling = Math.min(3f, maximum);
        return Math.max(floor, Math.min(ceiling, requested));
    }

    private void focus(float x, float y) {
        // Does nothing while the view has zero size, because metering points are computed from the
        // view's dimensions.
        if (closed || preview.getWidth() == 0 || preview.getHeight() == 0) return;
        try {
            FocusMeteringAction action = new FocusMeteringAction.Builder(
                preview.getMeteringPointFactory().createPoint(x, y),
                FocusMeteringAction.FLAG_AF | FocusMeteringAction.FLAG_AE
            )
                .setAutoCancelDuration(3, TimeUnit.SECONDS)
                .build();
            // Metering starts only if the camera reports support for this action; runtime failures
            // are logged and ignored.
            if (camera.getCameraInfo().isFocusMeteringSupported(action)) {
                camera.getCameraControl().startFocusAndMetering(action);
            }
        } catch (RuntimeException error) {
            Log.d("FullFrameScanner", "Focus unavailable", error);
        }
    }

    @Override
    public void close() {
        // closed is set first, so any later focus or zoom callback becomes a no-op.
        closed = true;
        preview.setOnTouchListener(null);
        preview.setOnClickListener(null);
        preview.getPreviewStreamState().removeObserver(streamObserver);
    }
}
