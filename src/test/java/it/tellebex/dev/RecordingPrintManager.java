package it.tellebex.dev;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Android's print service, which Robolectric lacks: it keeps the adapter for the test to drive. */
@Implements(PrintManager.class)
public class RecordingPrintManager {
    static PrintDocumentAdapter adapter;
    static String job;

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter, PrintAttributes attributes) {
        job = printJobName;
        adapter = documentAdapter;
        return null;
    }
}
