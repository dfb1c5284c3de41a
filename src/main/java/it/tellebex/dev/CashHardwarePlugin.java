/*
 * A Capacitor plugin named "CashHardware" for the cash register's devices. listDevices reports USB
 * printers, USB keyboard-style scanners and the paired Bluetooth printers and scanners.
 * connectPrinter checks a printer the way a print would reach it and remembers it; print sends a
 * PDF only to that remembered printer: as ESC/POS raster over USB or Bluetooth, or to a network
 * IPP printer. printSystem hands a PDF to Android's print service, previewPdf renders it as PNG
 * pages. Slow work runs on the bridge executor.
 */
package it.tellebex.dev;

import android.Manifest;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.SystemClock;
import android.print.PrintManager;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.IOException;
import java.util.UUID;

/**
 * Declares the single permission alias "bluetooth", backed by BLUETOOTH_CONNECT; bluetoothAllowed
 * reads its state and listDevices asks for it by that alias, so the alias string must stay the
 * same in all three places.
 */
@CapacitorPlugin(
    name = "CashHardware",
    permissions = {
        @Permission(alias = "bluetooth", strings = {Manifest.permission.BLUETOOTH_CONNECT})
    }
)
public class CashHardwarePlugin extends Plugin {
    // Package-private so tests can broadcast it; connectUsb registers its receiver for this action
    // and also builds the PendingIntent with it, so both must use the same string or the
    // permission answer never reaches the receiver.
    static final String USB_PERMISSION = "it.tellebex.dev.USB_PERMISSION";
    /** The Serial Port Profile that Bluetooth receipt printers offer. */
    private static final UUID SERIAL = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // elapsedRealtime is monotonic and ignores wall-clock changes, so BluetoothReceiptTransfer's
    // timings (writeMs, replyMs) cannot go negative if the clock is reset; pause sleeps 10 ms, the
    // same step the tests' fake clock adds per pause.
    private static final BluetoothReceiptTransfer.Clock CLOCK = new BluetoothReceiptTransfer.Clock() {
        @Override public long now() { return SystemClock.elapsedRealtime(); }
        @Override public void pause() { SystemClock.sleep(10); }
    };
    // Built in load and shared by listing, connecting and printing over USB; it is null until
    // Capacitor has called load.
    private UsbPrinters printers;

    // A body for background: it returns the object to resolve with and may throw IOException, so
    // the lambdas in this class can let I/O errors escape and become rejections.
    private interface Work { JSObject run() throws IOException; }

    // UsbPrinters needs a Context, which the plugin only has once Capacitor loads it, so it is
    // created here rather than in a field initializer.
    @Override public void load() {
        printers = new UsbPrinters(getContext());
    }

    // When access is still missing, Capacitor shows the prompt and later passes this same call to
    // bluetoothPermission; otherwise the list is built at once.
    @PluginMethod
    public void listDevices(PluginCall call) {
        if (!bluetoothAllowed()) {
            requestPermissionForAlias("bluetooth", call, "bluetoothPermission");
        } else {
            resolveDevices(call);
        }
    }

    // Resolves whatever the user answered: resolveDevices checks bluetoothAllowed again, so after
    // a denial the USB devices are still listed and only the Bluetooth part is skipped.
    @PermissionCallback
    private void bluetoothPermission(PluginCall call) {
        resolveDevices(call);
    }

    /** Android asks for Bluetooth access from API 31 on. */
    private boolean bluetoothAllowed() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || getPermissionState("bluetooth") == PermissionState.GRANTED;
    }

    // Builds one array in a fixed order: USB printers, then USB scanners, then bonded Bluetooth
    // devices. Bluetooth is only read when an adapter exists and access is granted.
    private void resolveDevices(PluginCall call) {
        JSArray devices = new JSArray();
        for (JSObject printer : printers.devices()) devices.put(printer);
        for (JSObject scanner : UsbScanners.connected(getContext())) devices.put(scanner);
        BluetoothAdapter adapter = bluetooth();
        if (adapter != null && bluetoothAllowed()) {
            for (BluetoothDevice device : adapter.getBondedDevices()) {
                BluetoothClass type = device.getBluetoothClass();
                // A device with no Bluetooth class is passed as 0/0. For class 0x680,
                // getMajorDeviceClass gives 0x600 and the mask below gives 0x80; the rules test
                // expects that pair to match "printer".
                int major = type == null ? 0 : type.getMajorDeviceClass();
                int minor = type == null ? 0 : type.getDeviceClass() & 0xFF;
                // The printer check runs first, so a device that matches both roles is listed
                // once, as a printer.
                String role = CashDeviceFilter.matches("printer", device.getName(), major, minor, false, false) ? "printer"
                    : CashDeviceFilter.matches("scanner", device.getName(), major, minor, false, false) ? "scanner" : null;
                // Devices that match neither role, such as the headphones in the plugin test, are
                // left out.
                if (role == null) continue;
                devices.put(new JSObject().put("address", device.getAddress()).put("name", device.getName())
                    .put("transport", "Bluetooth").put("role", role).put("paired", true));
            }
        }
        call.resolve(new JSObject().put("devices", devices));
    }

    // Picks the transport from the address form, then proves the printer is reachable the way
    // print will reach it; only when that succeeds does remember store it. An empty or malformed
    // address fails every test below and is rejected.
    @PluginMethod
    public void connectPrinter(PluginCall call) {
        String address = call.getString("address", "");
        if (address.startsWith("usb-printer:")) {
            connectUsb(call, address);
        } else if (address.startsWith("ipp://") || address.startsWith("ipps://")) {
            background(call, () -> {
                // Only a successful capabilities query counts as connected; a thrown error reaches
                // background and rejects the call.
                new IppPrinter(address).capabilities();
                return remember(address);
            });
        } else if (BluetoothAdapter.checkBluetoothAddress(address)) {
            background(call, () -> {
                // Opens and closes at once: the socket exists only to prove that a connection
                // works.
                openBluetooth(address).close();
                return remember(address);
            });
        } else {
            call.reject("Indirizzo stampante non valido");
        }
    }

    /** Asks Android for the USB permission first when the printer lacks it, then probes it. */
    private void connectUsb(PluginCall call, String address) {
        UsbDevice device;
        try {
            device = printers.find(address);
        } catch (IOException error) {
            call.reject(error.getMessage());
            return;
        }
        // Defined once so the direct path and the broadcast path run exactly the same probe and
        // remember step.
        Work probe = () -> {
            printers.probe(address);
            return remember(address);
        };
        if (printers.permitted(device)) {
            background(call, probe);
            return;
        }
        Context context = getContext();
        // One-shot receiver: it unregisters itself on the first answer, and each connect registers
        // a new one, so one answer settles exactly one call.
        BroadcastReceiver answer = new BroadcastReceiver() {
            @Override public void onReceive(Context receiver, Intent intent) {
                context.unregisterReceiver(this);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) background(call, probe);
                else call.reject("Permesso USB negato: autorizza la stampante dal pulsante Collega");
            }
        };
        IntentFilter filter = new IntentFilter(USB_PERMISSION);
        // From API 33 a runtime receiver must declare its export flag; NOT_EXPORTED still receives
        // the app's own PendingIntent broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) context.registerReceiver(answer, filter, Context.RECEIVER_NOT_EXPORTED);
        else context.registerReceiver(answer, filter);
        // Setting the package makes the intent explicit, which recent Android requires for a
        // mutable PendingIntent. FLAG_MUTABLE lets the system add EXTRA_DEVICE and
        // EXTRA_PERMISSION_GRANTED, and FLAG_UPDATE_CURRENT replaces the extras of a pending
        // intent that uses the same request code 0.
        Intent intent = new Intent(USB_PERMISSION).setPackage(context.getPackageName());
        printers.request(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
    }

    // The first check compares the stored identity with this address's identity. Because remember
    // overwrites it, only the printer connected last can print; before any connect the stored
    // value is null, which the rules test shows is refused.
    @PluginMethod
    public void print(PluginCall call) {
        String address = call.getString("address", "");
        if (!PrinterAuthorization.allowed(preferences().getString("printer", null), PrinterAuthorization.identity(address))) {
            call.reject("Stampante non collegata: collegala dal pulsante Collega");
            return;
        }
        byte[] pdf = Base64.decode(call.getString("base64", ""), Base64.DEFAULT);
        if (address.startsWith("ipp://") || address.startsWith("ipps://")) {
            printIpp(call, address, pdf);
            return;
        }
        // Printer width in dots, 8 dots per raster byte; in the tests 576 gives frames of at most
        // 72 bytes, and 500 is rejected with the width message.
        int dots = call.getInt("dots", 0);
        background(call, () -> {
            // Conversion runs before the transport is chosen, so "bytes" reports the size of the
            // receipt that is then sent.
            byte[] receipt = EscPosDocument.convert(getContext(), pdf, dots);
            JSObject result = new JSObject().put("printed", true).put("bytes", receipt.length);
            if (address.startsWith("usb-printer:")) {
                printers.send(address, receipt);
                return result;
            }
            // Every authorized address that is neither IPP nor USB is treated as a Bluetooth MAC.
            // The try-with-resources closes the socket after the transfer, and also when it fails.
            try (BluetoothSocket socket = openBluetooth(address)) {
                BluetoothReceiptTransfer.Result sent = BluetoothReceiptTransfer.send(socket.getOutputStream(), socket.getInputStream(), receipt, CLOCK);
                return result.put("statusBefore", sent.before).put("statusAfter", sent.after)
                    .put("writeMs", sent.writeMs).put("replyMs", sent.replyMs);
            }
        });
    }

    /**
     * Sends PDF where the printer lists it, else PostScript. A failure that canUseSystemFallback
     * allows for this kind of print goes to Android's print service instead.
     */
    private void printIpp(PluginCall call, String address, byte[] pdf) {
        // The automatic flag and the error are what decide, through canUseSystemFallback, whether
        // a failure falls back to the system dialog.
        boolean automatic = call.getBoolean("automatic", false);
        String job = call.getString("job", "Ricevuta");
        background(call, () -> {
            IppPrinter printer = new IppPrinter(address);
            try {
                // Capabilities are fetched again for every print, so a printer whose formats
                // change is handled without reconnecting.
                boolean direct = printer.capabilities().has("document-format-supported", "application/pdf");
                String mime = direct ? "application/pdf" : "application/postscript";
                printer.print(direct ? pdf : PostScriptDocument.convert(getContext(), pdf), mime, job);
                return new JSObject().put("printed", true).put("format", mime);
            } catch (IOException error) {
                // Failures that are not allowed to fall back are rethrown, and background turns
                // them into a rejection.
                if (!IppPrinter.canUseSystemFallback(automatic, error)) throw error;
                // PrintManager is driven from the activity's UI thread; the call resolves with
                // printed false while that dialog opens on its own.
                getActivity().runOnUiThread(() -> systemPrint(job, pdf));
                return new JSObject().put("printed", false).put("systemPrint", true).put("reason", error.getMessage());
            }
        });
    }

    // Resolves as soon as the job is handed to the print service; it does not wait for the user to
    // finish or cancel.
    @PluginMethod
    public void printSystem(PluginCall call) {
        systemPrint(call.getString("job", "Ricevuta"), Base64.decode(call.getString("base64", ""), Base64.DEFAULT));
        call.resolve(new JSObject().put("systemPrint", true));
    }

    // With null attributes the print dialog starts from its defaults; PrinterDocumentAdapter
    // supplies the PDF bytes.
    private void systemPrint(String job, byte[] pdf) {
        PrintManager manager = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
        manager.print(job, new PrinterDocumentAdapter(getActivity(), pdf), null);
    }

    @PluginMethod
    public void previewPdf(PluginCall call) {
        byte[] pdf = Base64.decode(call.getString("base64", ""), Base64.DEFAULT);
        // Rendering runs on the bridge executor, and any error becomes a rejection.
        background(call, () -> new JSObject().put("pages", NativePdfPreview.render(getContext(), pdf)));
    }

    // Returns null on devices without a Bluetooth service; getAdapter itself can also return null,
    // and callers check for both.
    private BluetoothAdapter bluetooth() {
        BluetoothManager manager = (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null ? null : manager.getAdapter();
    }

    // A missing or disabled adapter fails first with a message the user can act on. Each attempt
    // inside PrinterConnector.open makes a new RFCOMM socket on the serial-port UUID; the rules
    // test shows open retries once, throws the second failure and attaches the first as
    // suppressed.
    private BluetoothSocket openBluetooth(String address) throws IOException {
        BluetoothAdapter adapter = bluetooth();
        if (adapter == null || !adapter.isEnabled()) throw new IOException("Attiva il Bluetooth per usare la stampante");
        BluetoothDevice device = adapter.getRemoteDevice(address);
        return PrinterConnector.open(() -> {
            BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL);
            try {
                socket.connect();
                return socket;
            } catch (IOException error) {
                // A socket that fails to connect is closed before the error is rethrown, so a
                // retry does not leave the first socket open.
                socket.close();
                throw error;
            }
        });
    }

    // A private preferences file holding one key, "printer", written by remember and read by
    // print.
    private SharedPreferences preferences() {
        return getContext().getSharedPreferences("cash_hardware", Context.MODE_PRIVATE);
    }

    // Stores the identity rather than the raw address, because print compares identities; it is
    // called only after a probe has succeeded.
    private JSObject remember(String address) {
        preferences().edit().putString("printer", PrinterAuthorization.identity(address)).apply();
        return new JSObject().put("address", address).put("connected", true);
    }

    // Every slow plugin path ends here. RuntimeException is caught as well, so a conversion or
    // rendering failure rejects the call instead of leaving it unanswered on the executor thread.
    private void background(PluginCall call, Work work) {
        getBridge().execute(() -> {
            try {
                call.resolve(work.run());
            } catch (IOException | RuntimeException error) {
                call.reject(error.getMessage());
            }
        });
    }
}
