package it.tellebex.dev;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "CashHardware")
public class CashHardwarePlugin extends Plugin {
}
