/*
 * Capacitor plugin that obtains camera permission if needed and opens FullFrameScannerActivity
 * with a PDF417 flag and instruction text. It turns the activity's result intent into a resolved
 * object holding the code and format, or into a rejection. The permission and activity callbacks
 * are reached through the names passed to the request calls.
 */
package it.tellebex.dev;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

@CapacitorPlugin(
    name = "FullFrameBarcodeScanner",
    permissions = {
        @Permission(alias = "camera", strings = {Manifest.permission.CAMERA})
    }
)
public class FullFrameBarcodeScannerPlugin extends Plugin {
    @PluginMethod
    public void scanBarcode(PluginCall call) {
        if (getPermissionState("camera") != PermissionState.GRANTED) {
            requestPermissionForAlias("camera", call, "cameraPermission");
        } else {
            openScanner(call);
        }
    }

    @PermissionCallback
    private void cameraPermission(PluginCall call) {
        // Re-checks after the prompt; a denial rejects with its own code instead of opening the
        // scanner.
        if (getPermissionState("camera") == PermissionState.GRANTED) {
            openScanner(call);
        } else {
            call.reject("Camera permission denied", "OS-PLUG-BARC-0007");
        }
    }

    private void openScanner(PluginCall call) {
        startActivityForResult(call, new Intent(getActivity(), FullFrameScannerActivity.class)
                .putExtra("pdf417", call.getInt("hint", 17) == 11)
                .putExtra("instructions", call.getString("scanInstructions", "Inquadra il codice a barre")),
                "scanResult");
    }

    @ActivityCallback
    private void scanResult(PluginCall call, ActivityResult result) {
        // Without a call there is nothing to resolve or reject.
        if (call == null) return;
        Intent data = result.getData();
        // An error extra wins regardless of result code, so activity failures are not reported as
        // cancellations.
        if (data != null && data.hasExtra("error")) {
            call.reject(data.getStringExtra("error"));
            return;
        }
        if (result.getResultCode() != Activity.RESULT_OK || data == null) {
            call.reject("Scan cancelled", "OS-PLUG-BARC-0006");
            return;
        }

        JSObject resultObject = new JSObject();
        resultObject.put("ScanResult", data.getStringExtra("barcode"));
        // The format is -1 when the activity supplied none.
        resultObject.put("format", data.getIntExtra("format", -1));
        call.resolve(resultObject);
    }
}
