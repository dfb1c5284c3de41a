/*
 * Checks the cash-register shell that MainActivity runs under Robolectric. It covers the user
 * agent suffix set for phone and tablet screens and which URLs the installed WebViewClient lets
 * the WebView load. It also covers the static origin and path rules of CashNavigation, and shows
 * that the TouchFeedback press method performs a haptic tap. JUnit makes a new instance for each
 * test, so each test gets a freshly set-up activity and the tests share no state.
 */
package it.tellebex.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.HapticFeedbackConstants;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CashShellTest {
    /**
     * Set up when the instance is built, so the bridge WebView already has the app's client and
     * user agent before any test method runs.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    /**
     * Asks the installed WebViewClient whether it would take over a main-frame GET made with a
     * gesture. A true result means the shell stops the WebView from loading that URL.
     */
    private boolean refused(String url) {
        WebView webView = activity.getBridge().getWebView();
        return shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        });
    }

    @Test
    public void phoneUserAgentAndNavigationKeptToTheCashPages() {
        // The suffix depends on the screen class: default qualifiers give CashPhone, while the
        // sw600dp qualifier in tabletUserAgent gives CashTablet.
        assertTrue(activity.getBridge().getWebView().getSettings().getUserAgentString().endsWith(" TellebexCashOnly/1 CashPhone"));
        // False means the WebView may load the URL. Cash pages and the login page on the app
        // origin pass, and a page on another host is refused.
        assertFalse(refused("http://localhost:8080/cassa/vendita"));
        assertFalse(refused("http://localhost:8080/login"));
        assertTrue(refused("https://example.com/cassa"));
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void tabletUserAgent() {
        assertTrue(activity.getBridge().getWebView().getSettings().getUserAgentString().endsWith(" CashTablet"));
    }

    @Test
    public void navigationRules() {
        // The host is compared without case, but port and scheme must match. Login, logout and
        // forgot-password are allowed beside the cash path. Dot segments, encoded slashes, empty
        // segments, a path that only starts with the prefix, user info and unparsable input are
        // refused. An explicit port 443 matches an https origin written without a port.
        String origin = "http://localhost:8080/cassa";
        assertTrue(CashNavigation.allowed(origin, "http://localhost:8080/cassa"));
        assertTrue(CashNavigation.allowed(origin, "http://LOCALHOST:8080/logout"));
        assertTrue(CashNavigation.allowed(origin, "http://localhost:8080/forgot-password"));
        assertFalse(CashNavigation.allowed(origin, "http://localhost:8081/cassa"));
        assertFalse(CashNavigation.allowed(origin, "https://localhost:8080/cassa"));
        assertFalse(CashNavigation.allowed(origin, "http://localhost:8080/cassa/../admin"));
        assertFalse(CashNavigation.allowed(origin, "http://localhost:8080/cassa%2F..%2Fadmin"));
        assertFalse(CashNavigation.allowed(origin, "http://localhost:8080/cassa//x"));
        assertFalse(CashNavigation.allowed(origin, "http://localhost:8080/cassaforte"));
        assertFalse(CashNavigation.allowed(origin, "http://user@localhost:8080/cassa"));
        assertFalse(CashNavigation.allowed(origin, "not a url"));
        assertTrue(CashNavigation.allowed("https://shop.example", "https://shop.example:443/cassa"));
    }

    @Test
    public void pressPlaysTheKeyboardTapAndResolves() throws InterruptedException {
        // Non-null data shows the call resolved. The shadow then records the last haptic constant
        // the WebView performed.
        assertNotNull(PluginCalls.call(activity, "TouchFeedback", "press", new JSObject()).data);
        assertEquals(HapticFeedbackConstants.KEYBOARD_TAP, shadowOf(activity.getBridge().getWebView()).lastHapticFeedbackPerformed());
    }
}
