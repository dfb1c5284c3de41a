/*
 * Exposes a TouchFeedback plugin whose press method plays a keyboard-tap haptic on the app's
 * WebView.
 */
package it.tellebex.dev;

import android.view.HapticFeedbackConstants;
import android.webkit.WebView;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "TouchFeedback")
public class TouchFeedbackPlugin extends Plugin {
    @PluginMethod
    public void press(final PluginCall call) {
        // The haptic runs on the UI thread, and the call resolves even when no WebView exists.
        getActivity().runOnUiThread(() -> {
            WebView webView = bridge.getWebView();
            if (webView != null) {
                webView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            }
            call.resolve();
        });
    }
}
