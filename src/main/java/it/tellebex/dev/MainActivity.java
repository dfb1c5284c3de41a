/*
 * Hosts the Capacitor web shell and registers the app's native plugins. It keeps orientation,
 * system bar colours and web text size in step with the device settings.
 */
package it.tellebex.dev;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Window;

import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    /**
     * installSplashScreen and every registerPlugin call run before super.onCreate, which builds
     * the bridge. Text scale is applied afterwards because it needs the bridge's WebView.
     */
    @Override public void onCreate(Bundle savedInstanceState) { SplashScreen.installSplashScreen(this); CashDevice.lockOrientation(this); registerPlugin(CashShellPlugin.class); registerPlugin(TouchFeedbackPlugin.class); registerPlugin(CashHardwarePlugin.class); registerPlugin(FullFrameBarcodeScannerPlugin.class); registerPlugin(OrderFilesPlugin.class); super.onCreate(savedInstanceState); applySystemBars(); applySystemTextScale(); }
    /**
     * Reapplied on resume so that theme or font-size changes made meanwhile take effect.
     */
    @Override public void onResume() { super.onResume(); CashDevice.lockOrientation(this); applySystemBars(); applySystemTextScale(); }
    @Override public void onConfigurationChanged(Configuration newConfig) { super.onConfigurationChanged(newConfig); applySystemBars(); }

    /**
     * Both bars use the background colour, with contrast enforcement off on API 29 and above.
     * Light-appearance bars are requested only outside night mode.
     */
    private void applySystemBars() { boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES; Window window = getWindow(); int barColor = ContextCompat.getColor(this, R.color.system_bar_background); window.setStatusBarColor(barColor); window.setNavigationBarColor(barColor); if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) { window.setStatusBarContrastEnforced(false); window.setNavigationBarContrastEnforced(false); } WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView()); controller.setAppearanceLightStatusBars(!dark); controller.setAppearanceLightNavigationBars(!dark); }

    /**
     * Turns the system font scale into a WebView text zoom percentage, so 1.15 gives 115. It is
     * skipped until the bridge and its WebView exist.
     */
    private void applySystemTextScale() { if (bridge == null || bridge.getWebView() == null) return; bridge.getWebView().getSettings().setTextZoom(Math.round(getResources().getConfiguration().fontScale * 100f)); }
}
