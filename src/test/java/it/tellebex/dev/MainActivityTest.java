/*
 * Starts MainActivity under Robolectric and checks what setup and resume apply. These are the
 * theme, a fixed orientation, the five plugins registered on the bridge, and the start URL. They
 * also include bar colours and icon contrast for day and night, and a WebView text zoom that
 * follows the system font scale.
 */
package it.tellebex.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Window;

import androidx.core.view.WindowCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startLoadsTheShellWithEveryPluginAndTheDeviceSettings() {
        // Set before setup so the first zoom reflects it: a scale of 1.15 becomes a text zoom of
        // 115 percent.
        RuntimeEnvironment.setFontScale(1.15f);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertEquals(R.style.AppTheme_NoActionBar, (int) shadowOf(activity).callGetThemeResId());
        // 1 is ActivityInfo.SCREEN_ORIENTATION_PORTRAIT.
        assertEquals(1, activity.getRequestedOrientation());
        for (String name : new String[] {"CashShell", "TouchFeedback", "CashHardware", "FullFrameBarcodeScanner", "OrderFiles"})
            assertNotNull(name, activity.getBridge().getPlugin(name));
        assertEquals("http://localhost:8080/cassa", shadowOf(activity.getBridge().getWebView()).getLastLoadedUrl());
        Window window = activity.getWindow();
        assertEquals(0xFFFFFFFF, window.getStatusBarColor());
        assertEquals(0xFFFFFFFF, window.getNavigationBarColor());
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightStatusBars());
        assertEquals(115, activity.getBridge().getWebView().getSettings().getTextZoom());

        // Changing the scale and cycling pause and resume shows the zoom is recomputed after
        // creation: 1.3 gives 130.
        RuntimeEnvironment.setFontScale(1.3f);
        controller.pause().resume();
        assertEquals(130, activity.getBridge().getWebView().getSettings().getTextZoom());
    }

    @Test
    @Config(qualifiers = "night")
    public void nightModeGivesDarkBars() {
        Window window = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow();
        assertEquals(0xFF121212, window.getStatusBarColor());
        assertEquals(0xFF121212, window.getNavigationBarColor());
        assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());
    }
}
