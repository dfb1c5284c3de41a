/*
 * Runs the CashHardware print paths against real ippeveprinter processes on loopback. Each test
 * starts a printer that advertises chosen formats, connects and prints through the plugin, then
 * reads the spool directory to see what arrived. When the printer advertises only a format the
 * plugin does not send, the job goes to Android printing. RecordingPrintManager captures that job
 * so the test can drive the adapter's layout and write steps itself. previewPdf is checked by
 * decoding the PNGs it returns, and all started processes are destroyed after each test.
 */
package it.tellebex.dev;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.util.Base64;

import com.getcapacitor.JSObject;

import org.apache.pdfbox.Loader;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** Network, Android and preview printing; the network printers are Debian's ippeveprinter on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RecordingPrintManager.class)
public class NetworkPrintTest {
    /**
     * Every printer process started by the current test, destroyed in stopPrinters so none
     * outlives its test.
     */
    private final List<Process> printers = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The capture is static and shared across tests, so it is cleared before the plugin can
        // record a new adapter.
        RecordingPrintManager.adapter = null;
    }

    @After
    public void stopPrinters() {
        for (Process printer : printers) printer.destroy();
    }

    /** Starts an IPP printer that accepts the given formats and keeps what it gets in spool. */
    private String printer(String formats, File spool) throws Exception {
        int port;
        // Binding port 0 lets the system pick a free port, which is closed again and handed to
        // ippeveprinter.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        // The combined process output goes to a log file inside the spool directory, which spooled
        // skips when looking for the job.
        printers.add(new ProcessBuilder("ippeveprinter", "-p", String.valueOf(port), "-n", "localhost", "-f", formats,
            "-k", "-d", spool.getPath(), "Cassa " + port).redirectErrorStream(true).redirectOutput(new File(spool, "log")).start());
        // Tries up to 100 times, 100 ms apart (about ten seconds), until the port accepts a
        // connection. It then returns the IPP address the plugin will use.
        for (int i = 0; i < 100; i++) {
            try (Socket ignored = new Socket("localhost", port)) {
                return "ipp://localhost:" + port + "/ipp/print";
            } catch (IOException notYet) {
                Thread.sleep(100);
            }
        }
        throw new AssertionError("ippeveprinter did not start");
    }

    private PluginCalls call(String method, JSObject arguments) throws InterruptedException {
        return PluginCalls.call(activity, "CashHardware", method, arguments);
    }

    private static String base64(byte[] data) { return Base64.encodeToString(data, Base64.NO_WRAP); }

    /**
     * Waits up to about five seconds for the first non-empty regular file other than the log, and
     * returns its bytes.
     */
    private static byte[] spooled(File spool) throws Exception {
        for (int i = 0; i < 50; i++) {
            for (File file : spool.listFiles()) if (!file.getName().equals("log") && file.isFile() && file.length() > 0) return Files.readAllBytes(file.toPath());
            Thread.sleep(100);
        }
        throw new AssertionError("nothing spooled");
    }

    /**
     * connectPrinter must report connected before print is called. A null rejection message means
     * print resolved, and its data tells which format was sent or whether the job fell back.
     */
    private JSObject connectAndPrint(String address, byte[] pdf, boolean automatic) throws Exception {
        assertTrue(call("connectPrinter", new JSObject().put("address", address)).data.getBoolean("connected"));
        PluginCalls print = call("print", new JSObject().put("address", address).put("base64", base64(pdf)).put("automatic", automatic));
        assertEquals(null, print.message);
        return print.data;
    }

    @Test
    public void printsPdfOnAPrinterThatTakesIt() throws Exception {
        File spool = Files.createTempDirectory("ipp-pdf").toFile();
        byte[] pdf = TestPdfs.pages(2, 595, 842);
        // A printer that takes PDF receives the document unchanged, byte for byte.
        assertEquals("application/pdf", connectAndPrint(printer("application/pdf", spool), pdf, true).getString("format"));
        assertArrayEquals(pdf, spooled(spool));
    }

    @Test
    public void printsPostScriptOnAPrinterWithoutPdf() throws Exception {
        File spool = Files.createTempDirectory("ipp-ps").toFile();
        // On a printer that lists only PostScript, the plugin converts the PDF. The spooled
        // program opens with header lines declaring level 3, clean 7-bit data and two pages, and
        // ends with showpage and the end-of-file marker.
        assertEquals("application/postscript", connectAndPrint(printer("application/postscript", spool), TestPdfs.pages(2, 200, 300), true).getString("format"));
        String program = new String(spooled(spool), StandardCharsets.US_ASCII);
        assertTrue(program.startsWith("%!PS-Adobe-3.0\n%%LanguageLevel: 3\n%%DocumentData: Clean7Bit\n%%Pages: 2\n"));
        assertTrue(program.contains("%%Page: 2 2\n") && program.endsWith("showpage\n%%EOF\n"));
    }

    @Test
    public void aRefusedFormatGoesToAndroidPrinting() throws Exception {
        String address = printer("image/pwg-raster", Files.createTempDirectory("ipp-raster").toFile());
        // Both automatic and manual prints fall back here, because the format refusal is found
        // before anything is sent.
        for (boolean automatic : new boolean[] {true, false}) {
            RecordingPrintManager.adapter = null;
            JSObject answer = connectAndPrint(address, TestPdfs.pages(1, 200, 300), automatic);
            assertTrue(answer.getBoolean("systemPrint"));
            assertTrue(answer.getString("reason").startsWith("La stampante non dichiara il supporto del formato richiesto"));
            // The Android print request reaches RecordingPrintManager only after the main looper
            // has run its pending work.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            assertNotNull(RecordingPrintManager.adapter);
        }
        // A public address is refused when connecting, before any print.
        assertEquals("La stampante deve essere nella rete locale", call("connectPrinter", new JSObject().put("address", "ipp://203.0.113.5/ipp/print")).message);
    }

    @Test
    public void androidPrintingLaysOutAndWritesThePdf() throws Exception {
        call("printSystem", new JSObject().put("base64", base64(TestPdfs.pages(3, 200, 300))).put("job", "Ordine"));
        PrintDocumentAdapter adapter = RecordingPrintManager.adapter;
        assertEquals("Ordine", RecordingPrintManager.job);
        // A5, 300 dpi, monochrome with no margins. Layout still reports the source PDF's own page
        // count, 3.
        PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A5)
            .setResolution(new PrintAttributes.Resolution("r", "300", 300, 300)).setMinMargins(PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(PrintAttributes.COLOR_MODE_MONOCHROME).build();
        int[] layoutPages = {0};
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
            @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) { layoutPages[0] = info.getPageCount(); }
        }, null);
        assertEquals(3, layoutPages[0]);
        File output = File.createTempFile("printed-", ".pdf");
        List<PageRange> written = new ArrayList<>();
        try (ParcelFileDescriptor destination = ParcelFileDescriptor.open(output, ParcelFileDescriptor.MODE_READ_WRITE)) {
            // Asking for pages 0 and 2 writes a two-page PDF and reports exactly those ranges
            // back.
            adapter.onWrite(new PageRange[] {new PageRange(0, 0), new PageRange(2, 2)}, destination, new CancellationSignal(), new PrintDocumentAdapter.WriteResultCallback() {
                @Override public void onWriteFinished(PageRange[] pages) { written.addAll(List.of(pages)); }
            });
        }
        // Completes the layout, write and finish sequence that the print framework follows.
        adapter.onFinish();
        assertEquals(List.of(new PageRange(0, 0), new PageRange(2, 2)), written);
        assertEquals(2, Loader.loadPDF(output).getNumberOfPages());
    }

    @Test
    public void previewRendersEachPageAsPng() throws Exception {
        // Each page comes back as a base64 PNG. A 200 by 300 page renders at 300 by 450, a factor
        // of 1.5.
        JSONArray pages = call("previewPdf", new JSObject().put("base64", base64(TestPdfs.pages(3, 200, 300)))).data.getJSONArray("pages");
        assertEquals(3, pages.length());
        BufferedImage first = ImageIO.read(new ByteArrayInputStream(Base64.decode(pages.getString(0), Base64.DEFAULT)));
        assertEquals(300, first.getWidth());
        assertEquals(450, first.getHeight());
        // Pixel (10,10) is opaque black and (290,440) opaque white, so both drawn content and
        // background are rendered.
        assertEquals(0xFF000000, first.getRGB(10, 10));
        assertEquals(0xFFFFFFFF, first.getRGB(290, 440));
        // Bytes without a PDF header get a fixed message. A header followed by junk fails later
        // with some non-empty message.
        assertEquals("PDF non valido", call("previewPdf", new JSObject().put("base64", base64("ciao".getBytes(StandardCharsets.US_ASCII)))).message);
        assertFalse(call("previewPdf", new JSObject().put("base64", base64("%PDF-rotto".getBytes(StandardCharsets.US_ASCII)))).message.isEmpty());
    }
}
