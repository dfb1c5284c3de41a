/*
 * Drives the OrderFiles plugin through Android's create-document picker. save opens the picker,
 * the test answers it through the ShadowActivity, and the pending call then resolves with where
 * the bytes went. Later open and share calls are checked by the intents they start. The refusal
 * paths cover empty data, a second save while one is pending, a cancelled picker, a failed write,
 * and sharing a file with no completed save.
 */
package it.tellebex.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class OrderFilesTest {
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ShadowActivity shadow = shadowOf(activity);

    private PluginCalls save(String base64) {
        // Uses start rather than call, because the plugin answers only after the picker result and
        // the test must answer the picker before awaiting.
        return PluginCalls.start(activity, "OrderFiles", "save", new JSObject().put("base64", base64).put("filename", "ordine-42.xls"));
    }

    /** Answers the document picker as Android does. */
    private void pick(int resultCode, Uri place) {
        // Takes the picker intent the plugin started and checks that it asks to create an Excel
        // document. A null place sends a result with no data, as a cancel does.
        Intent picker = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("application/vnd.ms-excel", picker.getType());
        shadow.receiveResult(picker, resultCode, place == null ? null : new Intent().setData(place));
    }

    @Test
    public void savesTheFileWhereTheUserPicksThenOpensAndSharesIt() throws Exception {
        // Arbitrary bytes; the test checks only that they arrive unchanged.
        byte[] xls = {(byte) 0xD0, (byte) 0xCF, 0x11, (byte) 0xE0, 1, 2, 3};
        File place = new File(activity.getCacheDir(), "scelto.xls");
        Uri uri = Uri.fromFile(place);

        PluginCalls saved = save(Base64.encodeToString(xls, Base64.NO_WRAP));
        // The picked place is a file URI in the cache directory, so the written bytes can be read
        // back directly.
        pick(Activity.RESULT_OK, uri);

        JSObject answer = saved.await().data;
        assertEquals(uri.toString(), answer.getString("uri"));
        assertEquals("ordine-42.xls", answer.getString("filename"));
        assertEquals("Nella posizione scelta nella finestra Android.", answer.getString("location"));
        assertArrayEquals(xls, Files.readAllBytes(place.toPath()));

        PluginCalls.call(activity, "OrderFiles", "open", new JSObject().put("uri", uri.toString()));
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(uri, view.getData());
        PluginCalls.call(activity, "OrderFiles", "share", new JSObject().put("uri", uri.toString()));
        Intent chooser = shadow.getNextStartedActivity();
        // Share wraps an ACTION_SEND in a chooser. The stream extra carries the saved URI, and
        // read permission is granted to the receiving app.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void refusesEmptyAndConcurrentSavesAndUnsavedFiles() throws Exception {
        assertEquals("File vuoto o troppo grande per il salvataggio.", save("").await().message);
        PluginCalls first = save("AAAA");
        // "AAAA" decodes to three bytes. While its picker is still open, a second save is rejected
        // at once.
        assertEquals("Un salvataggio è già in corso.", save("AAAA").await().message);
        pick(Activity.RESULT_CANCELED, null);
        assertTrue(first.await().data.getBoolean("cancelled"));
        String other = Uri.fromFile(new File(activity.getCacheDir(), "altro.xls")).toString();
        // This save is answered through the picker too, yet it ends with the write-failure
        // message.
        PluginCalls broken = save("AAAAA");
        pick(Activity.RESULT_OK, Uri.parse(other));
        assertEquals("Impossibile salvare il file. Controlla lo spazio disponibile e riprova.", broken.await().message);
        // Share refuses the URI because no save to it completed.
        assertEquals("Scarica di nuovo il file per aprirlo.", PluginCalls.call(activity, "OrderFiles", "share", new JSObject().put("uri", other)).message);
    }
}
