/*
 * Stand-in for ML Kit barcode scanning (served, but it runs only on a phone): the scanner hands the
 * luminance plane of each frame to ZXing on its own thread and answers through a Task, with ML
 * Kit's format constants, reading only the formats of its options.
 */
package com.google.mlkit.vision.barcode;

import android.media.Image;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.common.InputImage;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BarcodeScanner implements AutoCloseable {
    private static final Map<BarcodeFormat, Integer> FORMATS = new EnumMap<>(BarcodeFormat.class);

    static {
        FORMATS.put(BarcodeFormat.CODE_128, Barcode.FORMAT_CODE_128);
        FORMATS.put(BarcodeFormat.CODE_39, Barcode.FORMAT_CODE_39);
        FORMATS.put(BarcodeFormat.CODE_93, Barcode.FORMAT_CODE_93);
        FORMATS.put(BarcodeFormat.CODABAR, Barcode.FORMAT_CODABAR);
        FORMATS.put(BarcodeFormat.DATA_MATRIX, Barcode.FORMAT_DATA_MATRIX);
        FORMATS.put(BarcodeFormat.EAN_13, Barcode.FORMAT_EAN_13);
        FORMATS.put(BarcodeFormat.EAN_8, Barcode.FORMAT_EAN_8);
        FORMATS.put(BarcodeFormat.ITF, Barcode.FORMAT_ITF);
        FORMATS.put(BarcodeFormat.QR_CODE, Barcode.FORMAT_QR_CODE);
        FORMATS.put(BarcodeFormat.UPC_A, Barcode.FORMAT_UPC_A);
        FORMATS.put(BarcodeFormat.UPC_E, Barcode.FORMAT_UPC_E);
        FORMATS.put(BarcodeFormat.PDF_417, Barcode.FORMAT_PDF417);
        FORMATS.put(BarcodeFormat.AZTEC, Barcode.FORMAT_AZTEC);
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final MultiFormatReader reader = new MultiFormatReader();

    BarcodeScanner(int formats) {
        List<BarcodeFormat> read = new ArrayList<>();
        for (Map.Entry<BarcodeFormat, Integer> entry : FORMATS.entrySet())
            if (formats == Barcode.FORMAT_ALL_FORMATS || (formats & entry.getValue()) != 0) read.add(entry.getKey());
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.POSSIBLE_FORMATS, read);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public Task<List<Barcode>> process(InputImage input) {
        TaskCompletionSource<List<Barcode>> answer = new TaskCompletionSource<>();
        worker.execute(() -> {
            try {
                answer.setResult(decode(input.getMediaImage()));
            } catch (RuntimeException error) {
                answer.setException(error);
            }
        });
        return answer.getTask();
    }

    private List<Barcode> decode(Image image) {
        Image.Plane luma = image.getPlanes()[0];
        ByteBuffer buffer = luma.getBuffer();
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        // Only the luminance plane is read, and the frame is assumed upright; ML Kit also uses the
        // rotation given to InputImage, which this stub drops.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(bytes, luma.getRowStride(), image.getHeight(), 0, 0, image.getWidth(), image.getHeight(), false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            // Only one code per frame is returned here, the first that ZXing decodes, while ML Kit
            // returns every code it finds in the frame.
            return Collections.singletonList(new Barcode(result.getText(), FORMATS.get(result.getBarcodeFormat())));
        } catch (NotFoundException none) {
            return Collections.emptyList();
        } finally {
            reader.reset();
        }
    }

    @Override public void close() { worker.shutdown(); }
}
