/*
 * Runs CashHardware plugin calls through MainActivity under Robolectric. @Before adds one USB
 * thermal printer, and each test builds its own paired Bluetooth devices. The
 * RecordingUsbConnection shadow captures the bytes sent over USB, printerSocket makes the next
 * Bluetooth socket behave like a printer that answers status requests, and raster parses the
 * ESC/POS output to count rows and measure frame widths. Connecting must come before printing,
 * because print refuses any printer that connectPrinter has not remembered.
 */
package it.tellebex.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.IUsbSerialReader;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingUsbConnection.class)
public class CashHardwareTest {
    private static final String PRINTER_MAC = "00:11:22:33:44:55";
    private MainActivity activity;
    private UsbManager usb;
    private UsbDevice usbPrinter;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Granted up front so listDevices lists Bluetooth devices without a permission prompt.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
        // Vendor 1208, product 514 and this path match the address
        // "usb-printer:1208:514:/dev/bus/usb/001/003" used below. The device is added without
        // permission, so connecting has to go through the permission broadcast.
        usbPrinter = usbDevice("/dev/bus/usb/001/003", 1208, 514, "TM-T20", UsbConstants.USB_CLASS_PRINTER, 0, true);
        shadowOf(usb).addOrUpdateUsbDevice(usbPrinter, false);
        // SENT is static, so it is cleared to keep one test's USB bytes out of the next.
        RecordingUsbConnection.SENT.reset();
    }

    /**
     * Builds a device with one interface and one endpoint: bulk OUT at address 0x01 when bulkOut
     * is set, otherwise interrupt IN at 0x81, the high bit marking the IN direction. Its serial is
     * "S" plus the product id.
     */
    static UsbDevice usbDevice(String path, int vendor, int product, String name, int interfaceClass, int protocol, boolean bulkOut) {
        UsbInterface item = new UsbInterface(0, 0, name, interfaceClass, 0, protocol);
        item.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(bulkOut ? 0x01 : 0x81, bulkOut ? UsbConstants.USB_ENDPOINT_XFER_BULK : UsbConstants.USB_ENDPOINT_XFER_INT, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "c", 0, 0);
        configuration.setInterfaces(new UsbInterface[] {item});
        return new UsbDevice.Builder(path, vendor, product, 0, 0, 0, "Maker", name, "2.0",
            new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
            @Override public String getSerial(String packageName) { return "S" + product; }
        });
    }

    /**
     * Enables the adapter and names and classes the device; the device is bonded only when a test
     * adds it to the adapter's bonded set.
     */
    private BluetoothDevice paired(String mac, String name, int deviceClass) {
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(mac);
        shadowOf(device).setName(name);
        shadowOf(device).setBluetoothClass(new BluetoothClass(deviceClass));
        return device;
    }

    private PluginCalls call(String method, JSObject arguments) throws InterruptedException {
        return PluginCalls.call(activity, "CashHardware", method, arguments);
    }

    /**
     * Wraps a test PDF of the given page count as single-line base64 with the printer address and
     * width in dots.
     */
    private JSObject receipt(String address, int pages, int dots) throws IOException {
        return new JSObject().put("address", address).put("dots", dots)
            .put("base64", Base64.encodeToString(TestPdfs.pages(pages, 200, 300), Base64.NO_WRAP));
    }

    @Test
    public void listsUsbPrintersScannersAndPairedBluetoothDevices() throws Exception {
        shadowOf(usb).addOrUpdateUsbDevice(usbDevice("/dev/bus/usb/001/004", 1234, 1, "Barcode Scanner", UsbConstants.USB_CLASS_HID, 1, false), false);
        Set<BluetoothDevice> bonded = new HashSet<>();
        bonded.add(paired(PRINTER_MAC, "MTP-II", 0x680));
        bonded.add(paired("00:11:22:33:44:66", "Tastiera", 0x540));
        // The third bonded device must not appear in the listed set.
        bonded.add(paired("00:11:22:33:44:77", "Cuffie", 0x404));
        BluetoothAdapter adapter = ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setBondedDevices(bonded);

        JSONArray devices = call("listDevices", new JSObject()).data.getJSONArray("devices");

        Set<String> found = new HashSet<>();
        for (int i = 0; i < devices.length(); i++)
            found.add(devices.getJSONObject(i).getString("transport") + " " + devices.getJSONObject(i).getString("role") + " " + devices.getJSONObject(i).getString("name"));
        assertEquals(Set.of("USB printer TM-T20", "USB scanner Barcode Scanner", "Bluetooth printer MTP-II", "Bluetooth scanner Tastiera"), found);
    }

    @Test
    public void usbPrinterIsConnectedAfterPermissionThenPrintsTheReceipt() throws Exception {
        String address = "usb-printer:1208:514:/dev/bus/usb/001/003";
        // start returns before the plugin answers; the call stays open until the permission
        // broadcast arrives, as the assertion that follows checks.
        PluginCalls connect = PluginCalls.start(activity, "CashHardware", "connectPrinter", new JSObject().put("address", address));
        assertFalse(connect.answered());
        usb.grantPermission(usbPrinter);
        // Mirrors the broadcast the system sends through the PendingIntent; the package is set so
        // the app's non-exported receiver accepts it.
        activity.sendBroadcast(new Intent(CashHardwarePlugin.USB_PERMISSION).setPackage(activity.getPackageName())
            .putExtra(UsbManager.EXTRA_DEVICE, usbPrinter).putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        assertTrue(connect.await().data.getBoolean("connected"));

        PluginCalls print = call("print", receipt(address, 2, 576));

        assertNull(print.message);
        byte[] sent = RecordingUsbConnection.sent();
        // Polls for at most 100 × 100 ms until the recorded byte count reaches the count the
        // plugin reported.
        for (int i = 0; i < 100 && sent.length < print.data.getInt("bytes"); i++, sent = RecordingUsbConnection.sent()) Thread.sleep(100);
        assertEquals(print.data.getInt("bytes"), sent.length);
        // Expects 2 pages × 432 rows = 864 rows, and a widest frame of 36 bytes within the 72
        // bytes that 576 dots allow.
        assertArrayEquals(new int[] {2 * 432, 36}, raster(sent, 72));
    }

    @Test
    public void printRefusesAPrinterNeverConnectedAndAWrongWidth() throws Exception {
        String address = "usb-printer:1208:514:/dev/bus/usb/001/003";
        // Printing before any connect is refused; the same address then works after connecting,
        // except at a width of 500 dots.
        assertEquals("Stampante non collegata: collegala dal pulsante Collega", call("print", receipt(address, 1, 576)).message);
        usb.grantPermission(usbPrinter);
        assertNotNull(call("connectPrinter", new JSObject().put("address", address)).data);
        assertEquals("Configura la larghezza della termica", call("print", receipt(address, 1, 500)).message);
        assertEquals("Stampante USB scollegata. Verifica cavo dati e adattatore OTG.",
            call("connectPrinter", new JSObject().put("address", "usb-printer:1:2:/dev/bus/usb/009/009")).message);
    }

    @Test
    public void bluetoothPrinterIsAskedItsStatusThenPrints() throws Exception {
        paired(PRINTER_MAC, "MTP-II", 0x680);
        assertTrue(call("connectPrinter", new JSObject().put("address", PRINTER_MAC)).data.getBoolean("connected"));
        // Scripted after connecting, so the socket the print opens is the one that answers with
        // 0x12.
        printerSocket((byte) 0x12);

        PluginCalls print = call("print", receipt(PRINTER_MAC, 2, 384));

        assertNull(print.message);
        assertEquals(0x12, print.data.getInt("statusBefore"));
        assertEquals(0x12, print.data.getInt("statusAfter"));
        byte[] sent = socketLog.toByteArray();
        assertArrayEquals(new byte[] {0x10, 0x04, 0x01}, Arrays.copyOf(sent, 3));
        // The first three bytes are the request before printing and the last three the request
        // after it; between them lie 2 × 288 rows, at most 24 bytes wide within the 48 bytes that
        // 384 dots allow.
        assertArrayEquals(new int[] {2 * 288, 24}, raster(Arrays.copyOfRange(sent, 3, sent.length - 3), 48));
    }

    @Test
    public void bluetoothPrinterThatAnswersOfflineIsRefused() throws Exception {
        paired(PRINTER_MAC, "MTP-II", 0x680);
        call("connectPrinter", new JSObject().put("address", PRINTER_MAC));
        printerSocket((byte) 0x1A);
        // A printer answering 0x1A is refused with the offline message instead of receiving the
        // receipt.
        assertEquals("Stampante Bluetooth offline: controlla carta e coperchio", call("print", receipt(PRINTER_MAC, 1, 384)).message);
    }

    /** The printer's next socket: it keeps what it gets and answers each status request at once. */
    private void printerSocket(byte status) throws IOException {
        // Resets the shadow state so the socket created next is the one the plugin's print gets.
        ShadowBluetoothDevice.reset();
        BluetoothSocket socket = paired(PRINTER_MAC, "MTP-II", 0x680).createRfcommSocketToServiceRecord(UUID.randomUUID());
        OutputStream replies = shadowOf(socket).getInputStreamFeeder();
        socketLog = new ByteArrayOutputStream();
        shadowOf(socket).setOutputStream(new PipedOutputStream() {
            private int lastThree;

            @Override public void write(int value) throws IOException {
                socketLog.write(value);
                // Keeps the last three bytes written as one 24-bit number; after 0x10, 0x04, 0x01
                // it equals 0x100401 and the status byte is queued as the reply at once.
                lastThree = (lastThree << 8 | value & 255) & 0xFFFFFF;
                if (lastThree == 0x100401) replies.write(status);
            }

            @Override public void write(byte[] data, int offset, int length) throws IOException {
                // Array writes go byte by byte through write(int), so a request split across or
                // inside bulk writes is still spotted.
                for (int i = 0; i < length; i++) write(data[offset + i]);
            }
        });
    }

    /**
     * Replaced by each printerSocket call, so it holds only the bytes of the latest scripted
     * socket.
     */
    private ByteArrayOutputStream socketLog;

    /** The raster rows of an ESC/POS receipt (blank page ends are left out) and its widest frame in bytes. */
    static int[] raster(byte[] data, int widthBytes) {
        int rows = 0, widest = 0;
        for (int i = 0; i < data.length;) {
            if (data[i] == 0x1B && data[i + 1] == 0x40) { i += 2; continue; }
            if (data[i] == 0x0A) { i++; continue; }
            assertEquals(0x1D, data[i]);
            assertEquals(0x76, data[i + 1]);
            int bytes = (data[i + 4] & 255) | (data[i + 5] & 255) << 8, height = (data[i + 6] & 255) | (data[i + 7] & 255) << 8;
            assertTrue(bytes <= widthBytes);
            rows += height;
            widest = Math.max(widest, bytes);
            i += 8 + bytes * height;
        }
        return new int[] {rows, widest};
    }
}
