/*
 * A Capacitor plugin named "OrderFiles" that saves a base64 XLS file where the user chooses, then
 * opens or shares it. save checks the input and opens Android's document picker. fileSelected runs
 * when the picker returns, writes the decoded bytes on the bridge executor and returns the URI,
 * display name and a readable location. open and share only accept URIs that this instance
 * recorded in savedUris after a successful save. The saving flag allows one save at a time and is
 * cleared on every path that ends a save.
 */
package it.tellebex.dev;

import android.content.ClipData;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.util.Base64;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;

@CapacitorPlugin(name = "OrderFiles")
public class OrderFilesPlugin extends Plugin {
    /**
     * Used as the picker's type and as the declared type for viewing and sharing, so other apps
     * see the same XLS type.
     */
    private static final String MIME = "application/vnd.ms-excel";
    /**
     * Held only in memory, so a new plugin instance starts empty and rejects every URI until a
     * file is saved again; access is synchronized because the bridge executor adds entries.
     */
    private final Set<String> savedUris = new HashSet<>();
    /**
     * Volatile because fileSelected's background task clears it while save reads it on the plugin
     * thread.
     */
    private volatile boolean saving;

    @PluginMethod
    public void save(PluginCall call) {
        if (saving) {
            call.reject("Un salvataggio è già in corso.");
            return;
        }
        String base64 = call.getString("base64");
        // The limit counts base64 characters, so 16,777,216 characters decode to at most
        // 12,582,912 bytes.
        if (base64 == null || base64.isEmpty() || base64.length() > 16 * 1024 * 1024) {
            call.reject("File vuoto o troppo grande per il salvataggio.");
            return;
        }
        // Set before the picker opens and cleared in fileSelected, or below if the picker cannot
        // start.
        saving = true;
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(MIME)
            .putExtra(Intent.EXTRA_TITLE, call.getString("filename", "ordine.xls"));
        try {
            // The call is kept by name so Capacitor can pass it to fileSelected with the picker
            // result.
            startActivityForResult(call, intent, "fileSelected");
        } catch (Exception error) {
            saving = false;
            call.reject("Impossibile aprire la finestra di salvataggio Android.");
        }
    }

    @ActivityCallback
    private void fileSelected(PluginCall call, ActivityResult result) {
        // The call can be missing when the result arrives; clearing the flag keeps later saves
        // from being refused.
        if (call == null) {
            saving = false;
            return;
        }
        // A user who backs out resolves with cancelled=true, not an error, so the caller can tell
        // a cancel from a failure.
        if (result.getResultCode() != android.app.Activity.RESULT_OK ||
            result.getData() == null || result.getData().getData() == null) {
            saving = false;
            JSObject response = new JSObject();
            response.put("cancelled", true);
            call.resolve(response);
            return;
        }
        Uri uri = result.getData().getData();
        // The decode and the write run off the calling thread because the payload can be several
        // megabytes.
        getBridge().execute(() -> {
            boolean complete = false;
            try {
                // The payload is read again from the call instead of being kept on the plugin, and
                // malformed base64 throws into the outer catch.
                byte[] data = Base64.decode(call.getString("base64", ""), Base64.DEFAULT);
                // Mode "wt" truncates, so writing over an existing document leaves no bytes of its
                // older, longer content.
                try (OutputStream out = getContext().getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) throw new IOException("No output stream");
                    out.write(data);
                    out.flush();
                }
                // Marks that the bytes are stored, so a later failure in naming or location lookup
                // never deletes a finished file.
                complete = true;
                String filename = call.getString("filename", "ordine.xls");
                // The provider's display name replaces the requested name when one is available;
                // any query error keeps the fallback.
                try (Cursor cursor = getContext().getContentResolver().query(uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) filename = cursor.getString(0);
                } catch (Exception ignored) {
                }
                String location = "Nella posizione scelta nella finestra Android.";
                try {
                    if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                        String documentId = DocumentsContract.getDocumentId(uri);
                        // "primary:Download/ordine.xls" becomes "Memoria interna /
                        // Download/ordine.xls" because substring(8) skips "primary:". Another
                        // volume, such as "1234-ABCD:Docs", becomes "1234-ABCD / Docs".
                        location = documentId.startsWith("primary:")
                            ? "Memoria interna / " + documentId.substring(8)
                            : documentId.replace(":", " / ");
                    }
                } catch (Exception ignored) {
                }
                // Recording the URI is what later lets open and share accept it.
                synchronized (savedUris) { savedUris.add(uri.toString()); }
                JSObject response = new JSObject();
                response.put("uri", uri.toString());
                response.put("filename", filename);
                response.put("location", location);
                saving = false;
                call.resolve(response);
            } catch (Exception error) {
                // Only an unfinished write removes the document the picker created, so no empty or
                // partial file is left behind.
                if (!complete) try { DocumentsContract.deleteDocument(getContext().getContentResolver(), uri); } catch (Exception ignored) {}
                saving = false;
                call.reject("Impossibile salvare il file. Controlla lo spazio disponibile e riprova.");
            }
        });
    }

    @PluginMethod
    public void open(PluginCall call) {
        launch(call, false);
    }

    @PluginMethod
    public void share(PluginCall call) {
        launch(call, true);
    }

    private void launch(PluginCall call, boolean share) {
        String uriValue = call.getString("uri", "");
        synchronized (savedUris) {
            // A URI that no save in this instance produced is refused before any intent is built.
            if (!savedUris.contains(uriValue)) {
                call.reject("Scarica di nuovo il file per aprirlo.");
                return;
            }
        }
        Uri uri = Uri.parse(uriValue);
        Intent intent = new Intent(share ?
            Intent.ACTION_SEND : Intent.ACTION_VIEW);
        if (share) {
            intent.setType(MIME).putExtra(Intent.EXTRA_STREAM, uri);
        } else {
            intent.setDataAndType(uri, MIME);
        }
        // Read grants apply to the intent's data and ClipData URIs, so the ClipData lets the
        // receiver read a URI passed only as EXTRA_STREAM.
        intent.setClipData(ClipData.newRawUri("Ordine XLS", uri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            if (share) {
                getActivity().startActivity(Intent.createChooser(intent, "Condividi ordine XLS"));
            } else {
                getActivity().startActivity(intent);
            }
            call.resolve();
        } catch (Exception error) {
            // startActivity fails when no app handles the intent, and that failure is reported
            // here.
            call.reject("Nessuna app disponibile per questa operazione. Installa un’app compatibile con XLS o prova Condividi.");
        }
    }
}
