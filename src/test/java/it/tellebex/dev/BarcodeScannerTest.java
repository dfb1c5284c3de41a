/*
 * Drives FullFrameBarcodeScanner's scanBarcode end to end under Robolectric. picture renders a
 * zxing code into a PNG and names it in the camera.picture property, scan grants the camera and
 * starts the call, scanner builds the FullFrameScannerActivity from the intent the plugin
 * launched, and finish waits until it closes and hands its result back to MainActivity. A test
 * must call picture before scan, and @After clears the property so no picture leaks into the next
 * test.
 */
package it.tellebex.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.getcapacitor.JSObject;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class BarcodeScannerTest {
    private MainActivity activity;
    private ShadowActivity shadow;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadow = shadowOf(activity);
        CameraManager cameras = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
        // Two cameras are registered so the switch button reads "1 / 2" and then "2 / 2".
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics());
        shadowOf(cameras).addCamera("1", ShadowCameraCharacteristics.newCameraCharacteristics());
    }

    @After
    public void noPicture() {
        System.clearProperty("camera.picture");
    }

    /** Puts a code in front of the stand-in camera. */
    private static void picture(String text, BarcodeFormat format, int width, int height) throws Exception {
        BitMatrix bits = new MultiFormatWriter().encode(text, format, width, height);
        // Adds a 40-pixel white margin on every side; an encoded 400×200 matrix becomes a 480×280
        // image.
        BufferedImage image = new BufferedImage(bits.getWidth() + 80, bits.getHeight() + 80, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++) {
                // A pixel is black only inside the margin and where the matrix bit is set; the
                // range checks keep bits.get inside the matrix.
                boolean black = x >= 40 && y >= 40 && x - 40 < bits.getWidth() && y - 40 < bits.getHeight() && bits.get(x - 40, y - 40);
                image.setRGB(x, y, black ? 0 : 0xFFFFFF);
            }
        File file = File.createTempFile("camera-", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        System.setProperty("camera.picture", file.getPath());
    }

    /** Opens the scanner screen that the plugin started, as Android does. */
    private ActivityController<FullFrameScannerActivity> scanner() {
        // Peek leaves the started intent queued, so finish can later take it with
        // getNextStartedActivityForResult and pair the result with its request.
        Intent intent = shadow.peekNextStartedActivityForResult().intent;
        ActivityController<FullFrameScannerActivity> screen = Robolectric.buildActivity(FullFrameScannerActivity.class, intent).setup();
        // Idling the main looper runs work the screen posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /** Lets the camera run until the screen finishes, then hands its result back to the app. */
    private PluginCalls finish(PluginCalls call, ActivityController<FullFrameScannerActivity> screen) throws Exception {
        // Polls for at most 200 × 50 ms, about 10 s, idling the main looper each time so the
        // screen's posted work can run and finish it.
        for (int i = 0; i < 200 && !screen.get().isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("scanner still open", screen.get().isFinishing());
        ShadowActivity finished = shadowOf(screen.get());
        // Delivers the scanner's result code and intent to MainActivity as Android would when the
        // scanner closes, which lets the plugin answer the call.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, finished.getResultCode(), finished.getResultIntent());
        // The screen is torn down so the next scan in the same test starts fresh.
        screen.pause().stop().destroy();
        return call.await();
    }

    private PluginCalls scan(JSObject options) {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        return PluginCalls.start(activity, "FullFrameBarcodeScanner", "scanBarcode", options);
    }

    @Test
    public void scansAnEan13AndAnAztecCode() throws Exception {
        picture("4006381333931", BarcodeFormat.EAN_13, 400, 200);
        PluginCalls call = scan(new JSObject());
        JSObject result = finish(call, scanner()).data;
        assertEquals("4006381333931", result.getString("ScanResult"));
        assertEquals(9, result.getInt("format"));

        picture("CASSA-AZTEC", BarcodeFormat.AZTEC, 200, 200);
        assertEquals(1, finish(scan(new JSObject()), scanner()).data.getInt("format"));
    }

    @Test
    public void hint11ReadsPdf417Only() throws Exception {
        picture("CASSA-PDF417-0001", BarcodeFormat.PDF_417, 600, 200);
        // With hint 11 a PDF417 code is read and reported as format 11.
        assertEquals(11, finish(scan(new JSObject().put("hint", 11)), scanner()).data.getInt("format"));

        picture("4006381333931", BarcodeFormat.EAN_13, 400, 200);
        PluginCalls call = scan(new JSObject().put("hint", 11));
        ActivityController<FullFrameScannerActivity> screen = scanner();
        // Gives the camera a full second of frames, so the cancel shows that the EAN-13 code was
        // not read under hint 11.
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        screen.get().onBackPressed();
        PluginCalls cancelled = finish(call, screen);
        assertEquals("Scan cancelled", cancelled.message);
        assertEquals("OS-PLUG-BARC-0006", cancelled.code);
    }

    @Test
    public void deniedCameraPermissionRejects() throws Exception {
        // The camera is not granted here, so the plugin has to ask for it.
        PluginCalls call = PluginCalls.start(activity, "FullFrameBarcodeScanner", "scanBarcode", new JSObject());
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        // The denial goes straight into the activity's permission callback, as Android would
        // deliver it.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("OS-PLUG-BARC-0007", call.await().code);
    }

    @Test
    public void cameraSwitchAndTorch() throws Exception {
        scan(new JSObject());
        ActivityController<FullFrameScannerActivity> controller = scanner();
        FullFrameScannerActivity screen = controller.get();
        ViewGroup root = (ViewGroup) screen.findViewById(android.R.id.content);
        ViewGroup frame = (ViewGroup) root.getChildAt(0);
        // Relies on the screen's view order: children 4 and 5 of the first frame are the camera
        // switch and the torch, so reordering the layout breaks this test.
        Button cameraSwitch = (Button) frame.getChildAt(4), torch = (Button) frame.getChildAt(5);
        assertEquals("Fotocamera 1 / 2", cameraSwitch.getText().toString());
        assertEquals(View.VISIBLE, torch.getVisibility());
        torch.performClick();
        assertEquals("Spegni torcia", torch.getText().toString());
        cameraSwitch.performClick();
        assertEquals("Fotocamera 2 / 2", cameraSwitch.getText().toString());
        // After switching to the second camera, the test expects the torch button to be hidden.
        assertEquals(View.GONE, torch.getVisibility());
        controller.pause().stop().destroy();
    }
}
