/*
 * Lists attached USB devices that behave like keyboard-style scanners, as JSObject entries. For
 * each device it gathers three signals: a HID interface, a HID interface with protocol 1, and a
 * matching external keyboard InputDevice. It passes these with the product name to
 * UsbScannerFilter. Accepted devices are described by ids, names and, when permission allows, the
 * serial, then sorted by address.
 */
package it.tellebex.dev;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.view.InputDevice;

import com.getcapacitor.JSObject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class UsbScanners {
  static List<JSObject> connected(Context context) {
    List<JSObject> result = new ArrayList<>();
    UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
    if (manager == null) return result;
    for (UsbDevice device : manager.getDeviceList().values()) {
      boolean hasHid = false;
      boolean hasBootKeyboard = false;
      for (int index = 0; index < device.getInterfaceCount(); index++) {
        UsbInterface item = device.getInterface(index);
        if (item.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
          hasHid = true;
          // Protocol 1 is the HID keyboard protocol code; the interface subclass is not checked.
          if (item.getInterfaceProtocol() == 1) hasBootKeyboard = true;
        }
      }
      boolean hasInputDevice = false;
      for (int deviceId : InputDevice.getDeviceIds()) {
        InputDevice input = InputDevice.getDevice(deviceId);
        if (input == null || input.isVirtual()) continue;
        // isExternal exists only from API 29; on older versions, built-in keyboards are not
        // filtered out at this step.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !input.isExternal()) continue;
        // Input devices are matched by vendor and product id only, so two identical scanners both
        // count as input-ready.
        boolean sameDevice = input.getVendorId() == device.getVendorId() && input.getProductId() == device.getProductId();
        if (sameDevice && (input.getSources() & InputDevice.SOURCE_KEYBOARD) == InputDevice.SOURCE_KEYBOARD) {
          hasInputDevice = true;
          break;
        }
      }
      String productName = device.getProductName();
      if (!UsbScannerFilter.matches(productName, hasHid, hasBootKeyboard, hasInputDevice)) continue;
      JSObject item = new JSObject();
      // The usb: prefix keeps scanner addresses distinct from the usb-printer: addresses used for
      // printers.
      item.put("address", "usb:" + device.getVendorId() + ":" + device.getProductId() + ":" + device.getDeviceName());
      item.put("name", productName == null || productName.trim().isEmpty() ? "Dispositivo USB a tastiera" : productName);
      item.put("transport", "USB");
      item.put("role", "scanner");
      item.put("connected", true);
      item.put("inputReady", hasInputDevice);
      item.put("manufacturer", device.getManufacturerName());
      item.put("model", device.getProductName());
      item.put("vendorId", String.format(Locale.ROOT, "0x%04X", device.getVendorId()));
      item.put("productId", String.format(Locale.ROOT, "0x%04X", device.getProductId()));
      item.put("usbVersion", device.getVersion());
      // Reading the serial needs USB permission. If it still throws SecurityException, the serial
      // field is simply left out.
      if (manager.hasPermission(device)) {
        try {
          String serial = device.getSerialNumber();
          if (serial != null) item.put("serial", serial);
        } catch (SecurityException ignored) {
        }
      }
      result.add(item);
    }
    result.sort(Comparator.comparing(item -> item.getString("address", "")));
    return result;
  }
}
