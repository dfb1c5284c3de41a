/*
 * Capacitor plugin that adds a cash-only marker and a tablet or phone tag to the WebView user
 * agent on load. It then blocks every load CashNavigation rejects (true means blocked), except the
 * bridge's error page.
 */
package it.tellebex.dev;

import android.net.Uri;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name="CashShell")
public class CashShellPlugin extends Plugin {
    @Override public void load() {
        String ua = bridge.getWebView().getSettings().getUserAgentString();
        bridge.getWebView().getSettings().setUserAgentString(ua + " TellebexCashOnly/1 " + (CashDevice.isTablet(getContext()) ? "CashTablet" : "CashPhone"));
    }
    @Override public Boolean shouldOverrideLoad(Uri url) {
        if (url.toString().equals(bridge.getErrorUrl())) return false;
        return !CashNavigation.allowed(bridge.getServerUrl(), url.toString());
    }
}
