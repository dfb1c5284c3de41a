/*
 * Performs one HTTP/1.1 POST of an IPP body to a local printer over a plain socket and returns the
 * reply body. post checks the URI and every resolved address, then sends with Connection: close.
 * response reads the status line and headers, then collects the body as chunked, fixed-length or
 * read-to-close. Lines, header blocks and bodies each have a size cap.
 */
package it.tellebex.dev;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class LocalIppHttp {
    /**
     * Caps the collected reply body at 1 MiB in every transfer mode.
     */
    static final int MAX_BODY = 1_048_576;

    static boolean local(InetAddress address) {
        byte[] bytes = address.getAddress();
        // Site-local, link-local and loopback addresses count as local. So do IPv6 unique-local
        // addresses, whose first byte 0xfc or 0xfd both match the 0xfe mask.
        return address.isSiteLocalAddress() || address.isLinkLocalAddress() || address.isLoopbackAddress() || bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
    }

    static byte[] post(URI uri, byte[] body) throws IOException {
        if (!"ipp".equals(uri.getScheme()) || uri.getHost() == null || uri.getUserInfo() != null || uri.getQuery() != null || uri.getFragment() != null) throw new IOException("Indirizzo IPP non valido");
        InetAddress[] addresses = InetAddress.getAllByName(uri.getHost());
        if (addresses.length == 0) throw new IOException("Stampante non trovata");
        for (InetAddress address : addresses) if (!local(address)) throw new IOException("La stampante deve essere nella rete locale");
        try (Socket socket = new Socket()) {
            // Connects only to the first resolved address, on port 631 when the URI has none, with
            // 5 s to connect and 20 s per read.
            socket.connect(new InetSocketAddress(addresses[0], uri.getPort() < 0 ? 631 : uri.getPort()), 5000);
            socket.setSoTimeout(20000);
            String path = uri.getRawPath();
            // Host carries the raw authority, port included. Connection: close lets a reply with
            // no length or chunking end when the socket closes.
            String request = "POST " + (path == null || path.isEmpty() ? "/" : path) + " HTTP/1.1\r\nHost: " + uri.getRawAuthority() + "\r\nContent-Type: application/ipp\r\nContent-Length: " + body.length + "\r\nConnection: close\r\n\r\n";
            OutputStream output = socket.getOutputStream();
            output.write(request.getBytes(StandardCharsets.US_ASCII));
            output.write(body);
            output.flush();
            return response(new BufferedInputStream(socket.getInputStream()));
        }
    }

    private static String line(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Reads one byte at a time so nothing past the line is consumed. Each line must end in
        // CRLF and is capped at 8192 bytes.
        while (out.size() < 8192) {
            int value = input.read();
            if (value < 0) throw new EOFException("Risposta HTTP incompleta");
            if (value == '\n') {
                byte[] raw = out.toByteArray();
                if (raw.length < 1 || raw[raw.length - 1] != '\r') throw new IOException("Riga HTTP non valida");
                return new String(raw, 0, raw.length - 1, StandardCharsets.US_ASCII);
            }
            out.write(value);
        }
        throw new IOException("Intestazione HTTP troppo lunga");
    }

    private static Map<String, String> headers(InputStream input) throws IOException {
        Map<String, String> result = new HashMap<>();
        int total = 0;
        while (true) {
            String current = line(input);
            // Each line counts its CRLF toward a 32768-byte cap on the whole block, and the empty
            // line ends it.
            total += current.length() + 2;
            if (total > 32768) throw new IOException("Intestazione HTTP troppo lunga");
            if (current.isEmpty()) return result;
            int colon = current.indexOf(':');
            if (colon < 1) throw new IOException("Intestazione HTTP non valida");
            String name = current.substring(0, colon).toLowerCase(Locale.ROOT);
            String value = current.substring(colon + 1).trim();
            // Repeated fields are joined with a comma. The exception is content-length,
            // transfer-encoding and content-type, whose duplicates fail so the body length is
            // never ambiguous.
            if (result.containsKey(name)) {
                if (name.equals("content-length") || name.equals("transfer-encoding") || name.equals("content-type")) throw new IOException("Intestazione HTTP duplicata");
                result.put(name, result.get(name) + ", " + value);
            } else {
                result.put(name, value);
            }
        }
    }

    private static void copy(InputStream input, ByteArrayOutputStream output, int length) throws IOException {
        // Comparing against MAX_BODY minus the collected size avoids overflowing a sum. A negative
        // parsed length also fails here.
        if (length < 0 || length > MAX_BODY - output.size()) throw new IOException("Risposta IPP troppo grande");
        byte[] buffer = new byte[4096];
        int remaining = length;
        while (remaining > 0) {
            int read = input.read(buffer, 0, Math.min(buffer.length, remaining));
            if (read < 0) throw new EOFException("Risposta IPP incompleta");
            output.write(buffer, 0, read);
            remaining -= read;
        }
    }

    static byte[] response(InputStream input) throws IOException {
        String status = line(input);
        Map<String, String> fields = headers(input);
        // Only status 200 on HTTP/1.0 or 1.1 passes, and the headers have already been read by
        // this point.
        if (!status.matches("HTTP/1\\.[01] 200(?: .*)?")) throw new IOException("Risposta HTTP non accettata");
        String type = fields.getOrDefault("content-type", "").toLowerCase(Locale.ROOT);
        // Parameters after the semicolon, such as a charset, are ignored.
        if (!type.split(";", 2)[0].trim().equals("application/ipp")) throw new IOException("Risposta non IPP");
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        try {
            String encoding = fields.get("transfer-encoding");
            if (encoding != null) {
                // Only chunked is accepted, and never together with content-length.
                if (!encoding.equalsIgnoreCase("chunked") || fields.containsKey("content-length")) throw new IOException("Codifica HTTP non supportata");
                while (true) {
                    // Sizes are hex with optional extensions, so 1a;x gives 26 bytes. Each chunk
                    // must be followed by an empty line.
                    String size = line(input).split(";", 2)[0].trim();
                    int length = Integer.parseInt(size, 16);
                    if (length == 0) break;
                    copy(input, response, length);
                    if (!line(input).isEmpty()) throw new IOException("Blocco HTTP non valido");
                }
                // Trailer fields after the zero-size chunk are read and discarded.
                headers(input);
            } else if (fields.containsKey("content-length")) {
                copy(input, response, Integer.parseInt(fields.get("content-length")));
            } else {
                byte[] buffer = new byte[4096];
                int read;
                // With no length or chunking, the body runs until the socket closes, checked
                // against MAX_BODY on each block.
                while ((read = input.read(buffer)) != -1) {
                    if (response.size() + read > MAX_BODY) throw new IOException("Risposta IPP troppo grande");
                    response.write(buffer, 0, read);
                }
            }
        } catch (NumberFormatException error) {
            throw new IOException("Lunghezza HTTP non valida", error);
        }
        return response.toByteArray();
    }
}
