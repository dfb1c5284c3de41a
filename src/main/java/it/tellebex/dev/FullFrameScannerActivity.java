/*
 * Runs a full-screen camera barcode scan and returns the first confirmed code to the caller as the
 * "barcode" and "format" result extras, or a cancelled result with an "error" extra. onCreate
 * builds the views in code, then asynchronously gets the CameraX provider. It lists the logical
 * cameras and, on API 28 and later, their extra physical cameras, restores the last choice and
 * calls bindCamera. bindCamera binds preview and analysis together with an ML Kit scanner, and
 * tags each binding with a generation number so analyze, which runs on a background executor, can
 * drop frames and results from older bindings. The finished flag lets exactly one success or
 * failure set the result.
 */
package it.tellebex.dev;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.camera2.interop.Camera2CameraInfo;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class FullFrameScannerActivity extends AppCompatActivity {
    /**
     * A single thread analyzes frames one at a time, so the frames counter is only ever touched
     * from this thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Whichever path first flips this from false to true delivers the result; later successes or
     * failures are ignored.
     */
    private final AtomicBoolean finished = new AtomicBoolean(false);
    private PreviewView preview;
    private ProcessCameraProvider provider;
    private BarcodeScanner scanner;
    /**
     * cameras and physicalIds are parallel lists, and index i is one selectable choice; an empty
     * physical ID means the logical camera itself.
     */
    private List<CameraInfo> cameras = new ArrayList<>();
    private final List<String> physicalIds = new ArrayList<>();
    private int cameraIndex;
    private boolean torchOn;
    private Button cameraSwitch, torch;
    private final BarcodeReadConfirmation confirmation = new BarcodeReadConfirmation();
    private int frames;
    private ScannerCameraAssist cameraAssist;
    /**
     * Incremented on the main thread by every bindCamera and read from the analysis thread and ML
     * Kit callbacks, hence volatile.
     */
    private volatile int cameraGeneration;

    @Override public void onCreate(Bundle bundle) {
        CashDevice.lockOrientation(this);
        super.onCreate(bundle);
        // Default result, so leaving through Annulla or the back button returns RESULT_CANCELED
        // with no extras.
        setResult(RESULT_CANCELED);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // FIT_CENTER scales the whole camera frame to fit the view, letterboxing it instead of
        // cropping.
        preview = new PreviewView(this); preview.setScaleType(PreviewView.ScaleType.FIT_CENTER);
        root.addView(preview, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        View overlay = new View(this) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            @Override protected void onDraw(Canvas c) {
                paint.setColor(Color.rgb(255, 69, 69)); paint.setStrokeWidth(dp(2));
                // A purely visual guide line across the vertical middle, from 8% to 92% of the
                // width; analysis still uses the full frame.
                c.drawLine(getWidth() * .08f, getHeight() / 2f, getWidth() * .92f, getHeight() / 2f, paint);
            }
        };
        overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); root.addView(overlay, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        TextView instructions = new TextView(this);
        instructions.setText(getIntent().getStringExtra("instructions") != null ? getIntent().getStringExtra("instructions") : "Inquadra il codice a barre");
        instructions.setTextColor(Color.WHITE); instructions.setTextSize(18); instructions.setGravity(Gravity.CENTER); instructions.setBackgroundColor(0x99000000);
        root.addView(instructions, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, dp(64), Gravity.TOP));
        Button cancel = new Button(this); cancel.setText("Annulla"); cancel.setOnClickListener(v -> finish());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(132), dp(56), Gravity.BOTTOM | Gravity.START); params.setMargins(dp(16), 0, dp(16), dp(16)); root.addView(cancel, params);
        cameraSwitch = new Button(this); cameraSwitch.setText("Cambia fotocamera"); cameraSwitch.setVisibility(View.GONE);
        FrameLayout.LayoutParams switchParams = new FrameLayout.LayoutParams(dp(180), dp(56), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL); switchParams.setMargins(0, 0, 0, dp(80));
        // Wraps around, e.g. with 3 choices index 2 goes back to 0; the button is only visible
        // when there is more than one choice, so the modulus is never zero.
        root.addView(cameraSwitch, switchParams); cameraSwitch.setOnClickListener(v -> { cameraIndex = (cameraIndex + 1) % cameras.size(); bindCamera(); });
        torch = new Button(this); torch.setText("Torcia"); torch.setVisibility(View.GONE);
        FrameLayout.LayoutParams torchParams = new FrameLayout.LayoutParams(dp(132), dp(56), Gravity.BOTTOM | Gravity.END); torchParams.setMargins(dp(16), 0, dp(16), dp(16)); root.addView(torch, torchParams);
        // Padding the root by the system bar insets keeps the buttons and instructions clear of
        // the status and navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return insets;
        });
        setContentView(root);

        ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(this);
        // Runs on the main executor so view and CameraX calls happen on the UI thread; it stops
        // early if the activity closed while the provider was loading.
        future.addListener(() -> {
            if (isFinishing() || isDestroyed()) return;
            try {
                provider = future.get();
                cameras = new ArrayList<>(provider.getAvailableCameraInfos());
                // One empty physical ID per logical camera keeps the two lists aligned before any
                // physical entries are appended.
                for (CameraInfo ignored : cameras) physicalIds.add("");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // Expose the physical cameras behind each logical camera as extra choices
                    CameraManager manager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                    // Iterating a copy allows appending to cameras inside the loop without a
                    // ConcurrentModificationException.
                    List<CameraInfo> logical = new ArrayList<>(cameras);
                    // Seeded with the logical IDs, so a physical ID that is also listed as a
                    // logical camera is not added twice. E.g. logical "0" with physical "2" and
                    // "3", where "2" is also logical, adds only (camera "0", physical "3").
                    Set<String> seen = new HashSet<>();
                    for (CameraInfo info : logical)
                        seen.add(Camera2CameraInfo.from(info).getCameraId());
                    for (CameraInfo info : logical)
                        for (String physical : manager.getCameraCharacteristics(
                                Camera2CameraInfo.from(info).getCameraId()).getPhysicalCameraIds())
                            if (seen.add(physical)) { cameras.add(info); physicalIds.add(physical); }
                }
                // The saved key is "cameraId:physicalId", e.g. "0:" for logical camera 0 or "0:3"
                // for its physical camera 3; if several entries match, the last one wins.
                String saved = getPreferences(MODE_PRIVATE).getString("camera", "");
                for (int i = 0; i < cameras.size(); i++)
                    if ((Camera2CameraInfo.from(cameras.get(i)).getCameraId() + ":" + physicalIds.get(i)).equals(saved))
                        cameraIndex = i;
                // Only when nothing was saved does it prefer the first back-facing camera; a saved
                // key that no longer matches leaves index 0.
                if (saved.isEmpty()) for (int i = 0; i < cameras.size(); i++) if (cameras.get(i).getLensFacing() == CameraSelector.LENS_FACING_BACK) { cameraIndex = i; break; }
                // Thrown inside the try, so an empty list ends the activity through fail.
                if (cameras.isEmpty()) throw new IllegalStateException("Nessuna fotocamera disponibile");
                cameraSwitch.setVisibility(cameras.size() > 1 ? View.VISIBLE : View.GONE);
                bindCamera();
            } catch (Exception e) { fail("Impossibile aprire la fotocamera.", e); }
        }, ContextCompat.getMainExecutor(this));
    }

    private void bindCamera() {
        try {
            // Bumped before anything else, so frames or ML Kit callbacks still in flight from the
            // previous binding see a stale generation and are dropped.
            cameraGeneration++;
            if (cameraAssist != null) cameraAssist.close();
            if (scanner != null) scanner.close();
            provider.unbindAll();
            // Reads gathered on the previous camera must not count toward confirming a code on the
            // new one.
            confirmation.reset();
            // The torch flag and label are reset to match the new binding.
            torchOn = false; torch.setText("Torcia");
            String cameraId = Camera2CameraInfo.from(cameras.get(cameraIndex)).getCameraId();
            // The filter picks the camera by its Camera2 ID; a physical camera is then chosen
            // within it through setPhysicalCameraId.
            CameraSelector.Builder builder = new CameraSelector.Builder().addCameraFilter(available -> {
                List<CameraInfo> selected = new ArrayList<>();
                for (CameraInfo info : available)
                    if (Camera2CameraInfo.from(info).getCameraId().equals(cameraId)) selected.add(info);
                return selected;
            });
            if (!physicalIds.get(cameraIndex).isEmpty())
                builder.setPhysicalCameraId(physicalIds.get(cameraIndex));
            CameraSelector selector = builder.build();
            Preview previewCase = new Preview.Builder().build();
            previewCase.setSurfaceProvider(preview.getSurfaceProvider());
            // The pdf417 extra selects both the analysis resolution and the scanner options.
            boolean pdf417 = getIntent().getBooleanExtra("pdf417", false);
            ImageAnalysis analyzer = new ImageAnalysis.Builder()
                    .setResolutionSelector(ScannerCameraAssist.resolution(pdf417))
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
            Camera camera;
            try {
                camera = provider.bindToLifecycle(this, selector, previewCase, analyzer);
            } catch (IllegalArgumentException tooLarge) {
                // Retry with the default resolution when the requested one can't be bound
                provider.unbindAll();
                // The retry reuses the selector and preview but builds a new analysis use case
                // with resolution(false).
                analyzer = new ImageAnalysis.Builder()
                        .setResolutionSelector(ScannerCameraAssist.resolution(false))
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
                camera = provider.bindToLifecycle(this, selector, previewCase, analyzer);
            }
            cameraAssist = new ScannerCameraAssist(camera, preview, this);
            scanner = BarcodeScanning.getClient(cameraAssist.options(pdf417));
            // Copied into locals so the analyzer keeps this binding's scanner and generation even
            // after the fields change on a later rebind.
            BarcodeScanner activeScanner = scanner;
            int generation = cameraGeneration;
            analyzer.setAnalyzer(executor, image -> analyze(image, activeScanner, generation));
            // The choice is saved only after a successful bind, so a camera that fails to open is
            // not restored next time.
            getPreferences(MODE_PRIVATE).edit().putString("camera", cameraId + ":" + physicalIds.get(cameraIndex)).apply();
            cameraSwitch.setText("Fotocamera " + (cameraIndex + 1) + " / " + cameras.size());
            torch.setVisibility(camera.getCameraInfo().hasFlashUnit() ? View.VISIBLE : View.GONE);
            Camera boundCamera = camera;
            // The listener captures this binding's camera, and each rebind replaces it.
            torch.setOnClickListener(v -> { torchOn = !torchOn; boundCamera.getCameraControl().enableTorch(torchOn); torch.setText(torchOn ? "Spegni torcia" : "Torcia"); });
        } catch (Exception first) {
            // Falling back to index 0 cannot loop, because logical cameras come first and index 0
            // always has an empty physical ID; a second failure there goes to fail.
            if (!physicalIds.get(cameraIndex).isEmpty()) {
                Toast.makeText(this, "Questa fotocamera non supporta la scansione: ripristino la principale", Toast.LENGTH_LONG).show();
                cameraIndex = 0;
                bindCamera();
            } else fail("Impossibile aprire questa fotocamera.", first);
        }
    }

    private void analyze(ImageProxy image, BarcodeScanner barcodeScanner, int generation) {
        // Every path must close the image; with KEEP_ONLY_LATEST CameraX delivers no further
        // frames until the current one is closed.
        if (finished.get() || generation != cameraGeneration || image.getImage() == null) { image.close(); return; }
        InputImage input = InputImage.fromMediaImage(image.getImage(), image.getImageInfo().getRotationDegrees());
        // Logs the first frame and then every 120th, e.g. frames 1, 120 and 240.
        if (++frames == 1 || frames % 120 == 0)
            Log.d("FullFrameScanner", "frames=" + frames + " image=" + image.getWidth()
                    + "x" + image.getHeight() + " rotation=" + image.getImageInfo().getRotationDegrees());
        try {
            // Processing is asynchronous; the complete listener closes the image after success or
            // failure, so the next frame only arrives once ML Kit is done. The success and failure
            // listeners are tied to the activity.
            barcodeScanner.process(input)
                    .addOnSuccessListener(this, barcodes -> {
                        if (!finished.get() && generation == cameraGeneration) {
                            // Keyed by raw value, so a code seen twice in one frame counts once
                            // and keeps its last Barcode; null and empty values are dropped.
                            Map<String, Barcode> found = new LinkedHashMap<>();
                            for (Barcode barcode : barcodes)
                                if (barcode.getRawValue() != null && !barcode.getRawValue().isEmpty())
                                    found.put(barcode.getRawValue(), barcode);
                            // The set of values seen in this frame and a monotonic timestamp go to
                            // the confirmation; a non-null return is treated as the confirmed
                            // code.
                            String code = confirmation.accept(found.keySet(), SystemClock.elapsedRealtime());
                            // compareAndSet keeps a late failure or a second success from
                            // overwriting a result already set.
                            if (code != null && finished.compareAndSet(false, true)) {
                                Barcode barcode = found.get(code); setResult(RESULT_OK, new Intent().putExtra("barcode", code).putExtra("format", webFormat(barcode.getFormat())));
                                finish();
                            }
                        }
                    })
                    .addOnFailureListener(this, failure -> {
                        // Failures from an older binding are ignored; a failure on the current one
                        // ends the scan.
                        if (generation == cameraGeneration)
                            fail("Il lettore non riesce ad analizzare la fotocamera. Riprova.", failure);
                    })
                    .addOnCompleteListener(task -> image.close());
        } catch (Exception e) { image.close(); fail("Impossibile analizzare il fotogramma.", e); }
    }

    /**
     * Builds options that enable every barcode format ML Kit supports.
     */
    static BarcodeScannerOptions scannerOptions() {
        return new BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_ALL_FORMATS).build();
    }
    /**
     * Converts dp to pixels, e.g. at density 2.5 dp(56) becomes 140.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * Can be called from the analysis thread, so the result is set on the UI thread; every error
     * is logged, but only the first one becomes the result.
     */
    private void fail(String message, Exception e) {
        Log.e("FullFrameScanner", message, e);
        runOnUiThread(() -> {
            if (finished.compareAndSet(false, true)) {
                setResult(RESULT_CANCELED, new Intent().putExtra("error", message)); finish();
            }
        });
    }
    @Override protected void onResume() { super.onResume(); CashDevice.lockOrientation(this); }
    @Override protected void onDestroy() {
        // Setting finished first makes frames and callbacks that arrive during teardown drop out
        // before the scanner and camera are released.
        finished.set(true);
        if (cameraAssist != null) cameraAssist.close();
        if (provider != null) provider.unbindAll(); if (scanner != null) scanner.close(); executor.shutdown();
        super.onDestroy();
    }

    // Maps ML Kit barcode formats to the format codes returned to the caller; -1 if unsupported
    private int webFormat(int mlkitFormat) {
        // Formats not listed here, such as Codabar or Code 39, fall through to -1.
        switch (mlkitFormat) {
            case Barcode.FORMAT_CODE_128: return 5;
            case Barcode.FORMAT_DATA_MATRIX: return 6;
            case Barcode.FORMAT_EAN_13: return 9;
            case Barcode.FORMAT_EAN_8: return 10;
            case Barcode.FORMAT_ITF: return 8;
            case Barcode.FORMAT_QR_CODE: return 0;
            case Barcode.FORMAT_UPC_A: return 14;
            case Barcode.FORMAT_UPC_E: return 15;
            case Barcode.FORMAT_PDF417: return 11;
            case Barcode.FORMAT_AZTEC: return 1;
            default: return -1;
        }
    }
}
