/*
 * Discovers attached USB printers and sends raw bytes to them through Android's USB host API. A
 * device counts as a printer only when it has a printer-class interface with a bulk OUT endpoint.
 * devices() reports these as JSObject entries keyed by a text address, and find() turns that
 * address back into a device. Each transfer looks the device up, checks permission, opens the
 * device, claims the interface, writes, then releases and closes, so no connection outlives a
 * call.
 */
package it.tellebex.dev;

import android.app.PendingIntent;
import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.getcapacitor.JSObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class UsbPrinters {
  /**
   * Null when the USB service is unavailable. In that case devices() returns an empty list, find()
   * throws, and permitted() reports false.
   */
  private final UsbManager manager;

  UsbPrinters(Context context) {
    manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
  }

  /**
   * Returns the first printer-class interface that also has a bulk OUT endpoint, or null. A
   * printer-class interface without such an endpoint is skipped, so any non-null result can be
   * written to by transfer().
   */
  private UsbInterface printerInterface(UsbDevice device) {
    for (int index = 0; index < device.getInterfaceCount(); index++) {
      UsbInterface item = device.getInterface(index);
      if (item.getInterfaceClass() == UsbConstants.USB_CLASS_PRINTER && endpoint(item) != null) return item;
    }
    return null;
  }

  /**
   * Picks the first endpoint that is both bulk and host-to-device; interrupt and IN endpoints are
   * ignored.
   */
  private UsbEndpoint endpoint(UsbInterface item) {
    for (int index = 0; index < item.getEndpointCount(); index++) {
      UsbEndpoint candidate = item.getEndpoint(index);
      if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && candidate.getDirection() == UsbConstants.USB_DIR_OUT) return candidate;
    }
    return null;
  }

  /**
   * Joins the decimal vendor and product ids with the kernel device path. For example, vendor 1208
   * and product 514 at /dev/bus/usb/001/003 give usb-printer:1208:514:/dev/bus/usb/001/003, and
   * find() relies on exactly this layout.
   */
  String address(UsbDevice device) {
    return "usb-printer:" + device.getVendorId() + ":" + device.getProductId() + ":" + device.getDeviceName();
  }

  List<JSObject> devices() {
    List<JSObject> result = new ArrayList<>();
    if (manager == null) return result;
    for (UsbDevice device : manager.getDeviceList().values()) {
      if (printerInterface(device) == null) continue;
      JSObject item = new JSObject();
      item.put("address", address(device));
      item.put("role", "printer");
      item.put("transport", "USB");
      String name = device.getProductName();
      item.put("name", name == null ? "Stampante USB" : name.trim());
      item.put("attached", true);
      item.put("permission", manager.hasPermission(device));
      // Mirrors the permission flag, since no connection is kept open between calls.
      item.put("connected", manager.hasPermission(device));
      item.put("manufacturer", device.getManufacturerName());
      item.put("vendorId", String.format(Locale.ROOT, "0x%04X", device.getVendorId()));
      item.put("productId", String.format(Locale.ROOT, "0x%04X", device.getProductId()));
      result.add(item);
    }
    // Sorting by address keeps the order stable between calls instead of following the iteration
    // order of the device map.
    result.sort(Comparator.comparing(item -> item.getString("address", "")));
    return result;
  }

  /**
   * An exact address match returns at once. Otherwise the path is ignored: if the printer above is
   * re-enumerated at /dev/bus/usb/001/004, the prefix usb-printer:1208:514: matches once and that
   * device is returned. Zero matches, or two identical printers, raise IOException instead of
   * picking one.
   */
  UsbDevice find(String address) throws IOException {
    if (manager == null) throw new IOException("USB Host non disponibile");
    UsbDevice sameModel = null;
    int sameModelCount = 0;
    for (UsbDevice candidate : manager.getDeviceList().values()) {
      if (printerInterface(candidate) == null) continue;
      if (address(candidate).equals(address)) return candidate;
      // Fall back to vendor/product match when the device path changed after reconnecting
      String identity = "usb-printer:" + candidate.getVendorId() + ":" + candidate.getProductId() + ":";
      // The trailing colon in the prefix stops vendor 12 from matching an address for vendor 120.
      if (address.startsWith(identity)) {
        sameModel = candidate;
        sameModelCount += 1;
      }
    }
    if (sameModelCount != 1) {
      throw new IOException(sameModelCount > 1 ? "Più stampanti USB uguali: seleziona quella da usare" : "Stampante USB scollegata. Verifica cavo dati e adattatore OTG.");
    }
    return sameModel;
  }

  boolean permitted(UsbDevice device) {
    return manager != null && manager.hasPermission(device);
  }

  /**
   * The answer arrives asynchronously through the given PendingIntent. The manager must be
   * non-null here, which holds for any device that find() returned.
   */
  void request(UsbDevice device, PendingIntent permission) {
    manager.requestPermission(device, permission);
  }

  /**
   * Opens the device and claims the interface without writing anything, so presence, permission
   * and exclusive access are checked the same way a real print would check them.
   */
  void probe(String address) throws IOException {
    transfer(address, null);
  }

  void send(String address, byte[] payload) throws IOException {
    transfer(address, payload);
  }

  /**
   * Locate, check permission, open and claim must happen in this order. The finally block always
   * closes the connection, even when the claim or the write throws.
   */
  private void transfer(String address, byte[] payload) throws IOException {
    UsbDevice device = find(address);
    if (!permitted(device)) throw new IOException("Autorizza la stampante USB dal pulsante Collega");
    UsbInterface item = printerInterface(device);
    UsbEndpoint endpoint = endpoint(item);
    UsbDeviceConnection connection = manager.openDevice(device);
    if (connection == null) throw new IOException("Impossibile aprire la stampante USB");
    boolean claimed = false;
    try {
      // The force flag asks Android to detach any kernel driver bound to the interface before
      // claiming it.
      claimed = connection.claimInterface(item, true);
      if (!claimed) throw new IOException("Stampante USB occupata da un'altra applicazione");
      // The lambda adapts bulkTransfer to UsbBulkWriter and gives each call a 5,000 ms timeout on
      // the endpoint chosen above.
      if (payload != null) UsbBulkWriter.write((buffer, offset, length) -> connection.bulkTransfer(endpoint, buffer, offset, length, 5_000), payload);
    } finally {
      if (claimed) connection.releaseInterface(item);
      connection.close();
    }
  }
}
