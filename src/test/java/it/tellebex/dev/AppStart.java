/*
 * Starts the app's launcher activity under Robolectric, with optional resource qualifiers and font
 * scale read from system properties, and prints what the started bridge reports: the activity
 * class, orientation, the class behind each named plugin, the last loaded URL, user agent, bar
 * colours and text zoom. It asserts nothing, so it fails only when a step throws, for example when
 * the package has no launcher entry.
 */
package it.tellebex.dev;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Window;

import androidx.core.view.WindowCompat;

import com.getcapacitor.BridgeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does, from its launcher entry, and prints what started. Run as
 * mvn -q test -Dtest=AppStart, with -Dstart.qualifiers=night or sw600dp and -Dstart.fontScale=1.15.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        String qualifiers = System.getProperty("start.qualifiers", "");
        // The leading "+" adds the given qualifiers to Robolectric's defaults instead of replacing
        // them.
        if (!qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers("+" + qualifiers);
        // Defaults to 1; a value that is not a float throws NumberFormatException before the app
        // starts.
        RuntimeEnvironment.setFontScale(Float.parseFloat(System.getProperty("start.fontScale", "1")));
        Context context = RuntimeEnvironment.getApplication();
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The activity class comes from the manifest's launcher intent, so a renamed launcher
        // activity needs no change here; it must still be a BridgeActivity for the cast below.
        Class<? extends Activity> type = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, resume and visible, so the bridge and
        // its plugins exist before anything is read.
        BridgeActivity activity = (BridgeActivity) Robolectric.buildActivity(type, launcher).setup().get();
        Window window = activity.getWindow();
        System.out.println("Started " + activity.getClass().getName() + " (" + qualifiers + ", font scale " + context.getResources().getConfiguration().fontScale + ")");
        System.out.println("  orientation: " + activity.getRequestedOrientation());
        for (String name : new String[] {"CashShell", "TouchFeedback", "CashHardware", "FullFrameBarcodeScanner", "OrderFiles"})
            System.out.println("  plugin " + name + ": " + activity.getBridge().getPlugin(name).getClass().getSimpleName());
        System.out.println("  server URL loaded: " + org.robolectric.Shadows.shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        System.out.println("  user agent: " + activity.getBridge().getWebView().getSettings().getUserAgentString());
        // %08X prints each colour as ARGB with its alpha byte.
        System.out.printf("  bars: status #%08X, navigation #%08X, light %b%n", window.getStatusBarColor(), window.getNavigationBarColor(),
            WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        System.out.println("  text zoom: " + activity.getBridge().getWebView().getSettings().getTextZoom());
    }
}
