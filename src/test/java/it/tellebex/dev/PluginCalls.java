/*
 * Invokes a Capacitor plugin method through the bridge, with itself as the listener. It records
 * the resolve data or the rejection message and code, and counts down a latch so await can return.
 * Plugins may answer through the main thread, so await keeps idling the Robolectric main looper
 * while it waits.
 */
package it.tellebex.dev;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Calls a plugin as the web page does and waits for its answer, letting the main looper run. */
final class PluginCalls implements PluginCall.Listener {
    private final CountDownLatch done = new CountDownLatch(1);
    /**
     * Volatile, since the listener may be called on another thread while the test thread reads
     * these fields.
     */
    volatile JSObject data;
    volatile String message;
    volatile String code;

    static PluginCalls start(BridgeActivity activity, String plugin, String method, JSObject arguments) {
        PluginCalls call = new PluginCalls();
        activity.getBridge().callPluginMethod(plugin, method, arguments, call);
        return call;
    }

    static PluginCalls call(BridgeActivity activity, String plugin, String method, JSObject arguments) throws InterruptedException {
        return start(activity, plugin, method, arguments).await();
    }

    boolean answered() { return done.getCount() == 0; }

    PluginCalls await() throws InterruptedException {
        // Up to 600 waits of 50 ms, about 30 seconds. After each wait with no answer, the main
        // looper is idled so work posted there can run and answer.
        for (int i = 0; i < 600 && !done.await(50, TimeUnit.MILLISECONDS); i++) shadowOf(Looper.getMainLooper()).idle();
        // Running out of attempts fails the test instead of returning with empty fields.
        assertTrue("no answer", answered());
        return this;
    }

    @Override public void resolved(JSObject result) {
        data = result;
        done.countDown();
    }

    @Override public void rejected(String rejection, String rejectionCode) {
        message = rejection;
        code = rejectionCode;
        done.countDown();
    }
}
