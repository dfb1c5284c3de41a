/*
 * Pins the byte-level rules of the printer path. LocalIppHttp.response reads an HTTP reply from a
 * stream and returns only its IPP body. IppPrinter.decode and the Response lookups are tested on a
 * hand-built IPP reply. The file also checks local addresses, IPP endpoints, and when a failed
 * print may fall back to Android printing. Every failure is an IOException whose message is
 * asserted word for word, so editing a message text breaks these tests.
 */
package it.tellebex.dev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

public class IppRulesTest {
    /**
     * ISO-8859-1 is used both ways so each char maps to exactly one byte. That lets the test write
     * raw HTTP framing as a String and compare bodies byte for byte.
     */
    private static String body(String reply) throws IOException {
        return new String(LocalIppHttp.response(new ByteArrayInputStream(reply.getBytes(StandardCharsets.ISO_8859_1))), StandardCharsets.ISO_8859_1);
    }

    /**
     * Passes only when body throws IOException with exactly this message. A reply that parses, or
     * one that fails with a different message, fails the test.
     */
    private static void refused(String reply, String message) {
        try {
            body(reply);
            fail(message);
        } catch (IOException error) {
            assertEquals(message, error.getMessage());
        }
    }

    @Test
    public void httpReplyRules() throws IOException {
        String ok = "HTTP/1.1 200 OK\r\nContent-Type: application/ipp; charset=utf-8\r\n";
        // Chunk sizes are hex and may carry an extension after ';'. Here 1a is 26 bytes for the
        // alphabet, then one byte '!', then the zero chunk and a trailer. The repeated X-A header
        // is accepted, unlike the repeated Content-Length below.
        assertEquals("abcdefghijklmnopqrstuvwxyz!", body(ok + "Transfer-Encoding: chunked\r\nX-A: 1\r\nX-A: 2\r\n\r\n1a;x\r\nabcdefghijklmnopqrstuvwxyz\r\n1\r\n!\r\n0\r\nTrailer: t\r\n\r\n"));
        // Content-Length bounds the body: with 3 declared, the trailing "def" is ignored.
        assertEquals("abc", body(ok + "Content-Length: 3\r\n\r\nabcdef"));
        // With neither a length nor chunking, the body runs to the end of the stream. A status
        // line with no reason phrase is also accepted.
        assertEquals("to the end", body("HTTP/1.0 200\r\nContent-Type: application/ipp\r\n\r\nto the end"));
        // Each of these fails with its own message: a non-200 status, a non-IPP content type, a
        // doubled length, chunking together with a length, a chunk not followed by CRLF, a
        // non-numeric length, a body shorter than declared, a bare LF line end, and a header line
        // without a colon.
        refused("HTTP/1.1 404 Not Found\r\nContent-Type: application/ipp\r\n\r\n", "Risposta HTTP non accettata");
        refused("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\n\r\n", "Risposta non IPP");
        refused(ok + "Content-Length: 3\r\nContent-Length: 3\r\n\r\nabc", "Intestazione HTTP duplicata");
        refused(ok + "Transfer-Encoding: chunked\r\nContent-Length: 3\r\n\r\nabc", "Codifica HTTP non supportata");
        refused(ok + "Transfer-Encoding: chunked\r\n\r\n3\r\nabcX\r\n", "Blocco HTTP non valido");
        refused(ok + "Content-Length: x\r\n\r\n", "Lunghezza HTTP non valida");
        refused(ok + "Content-Length: 9\r\n\r\nabc", "Risposta IPP incompleta");
        refused("HTTP/1.1 200 OK\nContent-Type: application/ipp\r\n\r\n", "Riga HTTP non valida");
        refused(ok + "Bad header\r\n\r\n", "Intestazione HTTP non valida");
    }

    /**
     * Builds an IPP reply: major version, minor 0, a 16-bit status, the 32-bit request id, a tag
     * byte, then the attributes. Entries with an empty name add values to the attribute before
     * them. When end is false the closing byte is left off, and decode then reports the reply as
     * incomplete.
     */
    private static byte[] reply(int major, int status, int id, boolean end) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(major); out.writeByte(0); out.writeShort(status); out.writeInt(id);
        out.writeByte(0x04);
        attribute(out, 0x49, "document-format-supported", "application/pdf".getBytes(StandardCharsets.UTF_8));
        attribute(out, 0x49, "", "application/postscript".getBytes(StandardCharsets.UTF_8));
        attribute(out, 0x23, "operations-supported", new byte[] {0, 0, 0, 2});
        attribute(out, 0x22, "printer-is-accepting-jobs", new byte[] {0});
        attribute(out, 0x34, "media-col-default", new byte[0]);
        attribute(out, 0x4A, "", "media-size".getBytes(StandardCharsets.UTF_8));
        attribute(out, 0x37, "", new byte[0]);
        attribute(out, 0x41, "status-message", "Carta esaurita".getBytes(StandardCharsets.UTF_8));
        if (end) out.writeByte(0x03);
        return bytes.toByteArray();
    }

    /**
     * Each attribute is written as tag, 16-bit name length, name bytes, 16-bit value length, then
     * value. writeBytes keeps only the low byte of each char, which is enough for these ASCII
     * names.
     */
    private static void attribute(DataOutputStream out, int tag, String name, byte[] value) throws IOException {
        out.writeByte(tag); out.writeShort(name.length()); out.writeBytes(name); out.writeShort(value.length); out.write(value);
    }

    @Test
    public void ippDecodingRules() throws IOException {
        // Request id 7 goes into the reply and is also passed to decode, which checks that they
        // match. Status 0x0400 is one that requireSuccess later refuses.
        IppPrinter.Response response = IppPrinter.decode(new ByteArrayInputStream(reply(2, 0x0400, 7, true)), 7);
        assertEquals(List.of("application/pdf", "application/postscript"), response.values("document-format-supported"));
        // number reads the four-byte value as an integer, here 2. has compares the one-byte value,
        // and the byte 0 reads as false.
        assertEquals(2, response.number("operations-supported"));
        assertTrue(response.has("printer-is-accepting-jobs", false));
        // media-size is written with an empty name after media-col-default, and decode does not
        // list it as an attribute of its own.
        assertFalse(response.attributes.containsKey("media-size"));
        try {
            IppPrinter.requireSuccess(response);
            fail();
        } catch (IOException error) {
            // The message joins a fixed prefix with the reply's status-message value.
            assertEquals("Stampante: Carta esaurita", error.getMessage());
        }
        // Each broken reply fails with its own message. The cases are an id of 8 against the
        // expected 7, major version 3, and a version-1 reply without its closing byte, which also
        // shows that version 1 is accepted.
        for (Object[] broken : new Object[][] {
                {reply(2, 0, 8, true), "Risposta IPP non correlata"},
                {reply(3, 0, 7, true), "Versione IPP non valida"},
                {reply(1, 0, 7, false), "Risposta IPP incompleta"}}) {
            try {
                IppPrinter.decode(new ByteArrayInputStream((byte[]) broken[0]), 7);
                fail();
            } catch (IOException error) {
                assertEquals(broken[1], error.getMessage());
            }
        }
    }

    @Test
    public void onlyLocalPrintersAndOnlyUnsentAutomaticPrintsFallBack() throws IOException {
        // Private IPv4 and unique-local IPv6 addresses count as local, and a public address does
        // not.
        assertTrue(LocalIppHttp.local(InetAddress.getByAddress(new byte[] {10, 0, 0, 5})));
        assertTrue(LocalIppHttp.local(InetAddress.getByName("fd12::1")));
        assertFalse(LocalIppHttp.local(InetAddress.getByAddress(new byte[] {(byte) 203, 0, 113, 5})));
        // Refused endpoints: a non-ipp scheme, user info, port 0 and a query string, all with the
        // same message.
        for (String invalid : new String[] {"http://localhost/ipp", "ipp://user@localhost/ipp", "ipp://localhost:0/ipp", "ipp://localhost/ipp?x=1"}) {
            try {
                IppPrinter.endpoint(invalid);
                fail(invalid);
            } catch (IOException error) {
                assertEquals("Indirizzo IPP non valido", error.getMessage());
            }
        }
        // A plain IOException from an automatic print gives no fallback. The same error wrapped in
        // PreflightException allows it. A non-automatic print may fall back either way.
        IOException sent = new IOException("Invio non confermato");
        assertFalse(IppPrinter.canUseSystemFallback(true, sent));
        assertTrue(IppPrinter.canUseSystemFallback(true, new IppPrinter.PreflightException(sent)));
        assertTrue(IppPrinter.canUseSystemFallback(false, sent));
    }
}
