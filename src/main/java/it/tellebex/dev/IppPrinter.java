/*
 * Sends IPP requests to printers whose host resolves only to local-network addresses, and decodes
 * the replies. The constructor validates the address once. print first fetches capabilities and
 * checks format and operation support, then sends a job built from those capabilities. exchange
 * encodes a Request and sends it through LocalIppHttp for ipp or HttpURLConnection for ipps.
 * decode then builds a Response, whose request id must match the one sent.
 */
package it.tellebex.dev;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

/** IPP/IPPS client limited to printers on the local network. */
final class IppPrinter {
    /**
     * Shared by every Request, so each gets a distinct id that decode checks against the reply.
     */
    private static final AtomicInteger IDS = new AtomicInteger(1);
    private final URI uri;

    /**
     * Accepts only ipp or ipps with a host and no user info, query or fragment. Port 0 or above
     * 65535 fails, while a missing port (-1) passes and later becomes 631. Every resolved address
     * must pass LocalIppHttp.local, so a single public address among private ones rejects the URI.
     */
    static URI endpoint(String raw) throws IOException { try { URI printer = new URI(raw); if (!Arrays.asList("ipp", "ipps").contains(printer.getScheme()) || printer.getHost() == null || printer.getUserInfo() != null || printer.getFragment() != null || printer.getQuery() != null || printer.getPort() == 0 || printer.getPort() > 65535) throw new IOException("Indirizzo IPP non valido"); for (InetAddress address : InetAddress.getAllByName(printer.getHost())) if (!LocalIppHttp.local(address)) throw new IOException("La stampante deve essere nella rete locale"); return printer; } catch (URISyntaxException error) { throw new IOException("Indirizzo IPP non valido", error); } }
    IppPrinter(String raw) throws IOException { uri = endpoint(raw); }

    String uri() { return uri.toASCIIString(); }

    Response capabilities() throws IOException { Request request = new Request(0x000b, uri()); request.attribute(0x44, "requested-attributes", "all"); Response response = exchange(request, null); requireSuccess(response); return response; }
    /**
     * Statuses below 0x100 count as success. Otherwise the printer's status-message is shown, or
     * the hex code when it sent none.
     */
    static void requireSuccess(Response response) throws IOException { if (response.status >= 0x100) throw new IOException("Stampante: " + (response.text("status-message").isEmpty() ? "errore IPP 0x" + Integer.toHexString(response.status) : response.text("status-message"))); }

    /**
     * The byte written after document-format opens a second attribute group, just as the 1 in the
     * Request constructor opens the first. media is sent only when media-default also appears in
     * media-supported. auto-fit is preferred to fit, and neither is sent if the printer lists
     * neither.
     */
    private Request jobRequest(int operation, String job, String mime, Response capabilities) throws IOException { Request request = new Request(operation, uri()); request.attribute(0x42, "requesting-user-name", "Cassa"); request.attribute(0x42, "job-name", job); request.attribute(0x49, "document-format", mime); request.out.writeByte(0x02); String selectedMedia = capabilities.text("media-default"); if (!selectedMedia.isEmpty() && capabilities.has("media-supported", selectedMedia)) request.attribute(0x44, "media", selectedMedia); if (capabilities.has("print-scaling-supported", "auto-fit")) request.attribute(0x44, "print-scaling", "auto-fit"); else if (capabilities.has("print-scaling-supported", "fit")) request.attribute(0x44, "print-scaling", "fit"); return request; }
    /**
     * An automatic print may fall back only after a PreflightException, because then no document
     * bytes were sent. A manual print may always fall back.
     */
    static boolean canUseSystemFallback(boolean automatic, Exception error) { return !automatic || error instanceof PreflightException; }
    /**
     * Preflight needs the MIME type in document-format-supported and 0x0002 in
     * operations-supported. It runs a 0x0004 request first when that operation is listed, and
     * stops if printer-is-accepting-jobs is false. Any IOException in this phase, network errors
     * included, becomes a PreflightException. Only the second exchange carries data, and its
     * failures are reported as unconfirmed.
     */
    Response print(byte[] data, String mime, String job) throws IOException { Response capabilities; try { capabilities = capabilities(); if (!capabilities.has("document-format-supported", mime)) throw new IOException("La stampante non dichiara il supporto del formato richiesto. Nessun documento inviato. Usa esplicitamente Stampa Android."); if (!capabilities.has("operations-supported", 0x0002)) throw new IOException("La stampante non dichiara Print-Job. Nessun documento inviato."); if (capabilities.has("operations-supported", 0x0004)) requireSuccess(exchange(jobRequest(0x0004, job, mime, capabilities), null)); if (capabilities.has("printer-is-accepting-jobs", false)) throw new IOException("La stampante non accetta nuovi lavori. Nessun documento inviato."); } catch (IOException error) { throw new PreflightException(error); } try { Response response = exchange(jobRequest(0x0002, job, mime, capabilities), data); requireSuccess(response); return response; } catch (IOException error) { throw new IOException("Invio non confermato o rifiutato: " + error.getMessage() + ". Controlla la stampante prima di riprovare.", error); } }

    /**
     * ipp goes through LocalIppHttp.post, so only ipps reaches HttpURLConnection and the URL is
     * always https. Redirects are off, the port defaults to 631 and an empty path becomes /. A
     * reply that is not 200 or not application/ipp fails before decoding.
     */
    private Response exchange(Request request, byte[] body) throws IOException { if (uri.getScheme().equals("ipp")) return decode(new ByteArrayInputStream(LocalIppHttp.post(uri, request.finish(body))), request.id); HttpURLConnection connection = (HttpURLConnection) new URL(uri.getScheme().equals("ipps") ? "https" : "http", uri.getHost(), uri.getPort() < 0 ? 631 : uri.getPort(), uri.getRawPath().isEmpty() ? "/" : uri.getRawPath()).openConnection(); connection.setInstanceFollowRedirects(false); connection.setConnectTimeout(5000); connection.setReadTimeout(20000); connection.setRequestMethod("POST"); connection.setDoOutput(true); connection.setRequestProperty("Content-Type", "application/ipp"); byte[] payload = request.finish(body); connection.setFixedLengthStreamingMode(payload.length); try { try (OutputStream output = connection.getOutputStream()) { output.write(payload); } int status = connection.getResponseCode(); if (status != 200) throw new IOException("HTTP " + status); String type = connection.getContentType(); if (type == null || !type.toLowerCase(Locale.ROOT).startsWith("application/ipp")) throw new IOException("Risposta non IPP"); try (InputStream input = connection.getInputStream()) { return decode(input, request.id); } } finally { connection.disconnect(); } }
    /**
     * Buffers at most 1 MiB, then requires major version 1 or 2 and the expected request id. Tags
     * below 0x10 start a group and reset the name. 0x03 ends the reply, but fails inside a
     * collection, as does running out of bytes. Values between 0x34 and 0x37 tags are skipped,
     * with nesting capped at 16. A nameless value joins the previous attribute, so two formats
     * under one name become a two-item list. Four-byte 0x21/0x23 values become Integer, one-byte
     * 0x22 Boolean, and 0x41 to 0x49 String; others are dropped.
     */
    static Response decode(InputStream rawStream, int expectedId) throws IOException { ByteArrayOutputStream collected = new ByteArrayOutputStream(); byte[] block = new byte[4096]; int count; while ((count = rawStream.read(block)) != -1) { if (collected.size() + count > LocalIppHttp.MAX_BODY) throw new IOException("Risposta IPP troppo grande"); collected.write(block, 0, count); } DataInputStream in = new DataInputStream(new ByteArrayInputStream(collected.toByteArray())); int major = in.readUnsignedByte(); in.readUnsignedByte(); if (major < 1 || major > 2) throw new IOException("Versione IPP non valida"); Response response = new Response(); response.status = in.readUnsignedShort(); if (in.readInt() != expectedId) throw new IOException("Risposta IPP non correlata"); String lastName = ""; int collections = 0; while (in.available() > 0) { int tag = in.readUnsignedByte(); if (tag == 0x03) { if (collections == 0) return response; break; } if (tag < 0x10) { lastName = ""; continue; } int nameLength = in.readUnsignedShort(); byte[] rawName = new byte[nameLength]; in.readFully(rawName); int valueLength = in.readUnsignedShort(); byte[] value = new byte[valueLength]; in.readFully(value); if (tag == 0x34) { if (++collections > 16) throw new IOException("Collezione IPP troppo profonda"); continue; } if (tag == 0x37) { if (collections == 0) throw new IOException("Collezione IPP non valida"); collections--; continue; } if (collections > 0) continue; if (nameLength > 0) lastName = new String(rawName, StandardCharsets.UTF_8); if (lastName.isEmpty()) throw new IOException("Attributo IPP senza nome"); Object parsed = (tag == 0x21 || tag == 0x23) && valueLength == 4 ? new DataInputStream(new ByteArrayInputStream(value)).readInt() : tag == 0x22 && valueLength == 1 ? value[0] != 0 : tag >= 0x41 && tag <= 0x49 ? new String(value, StandardCharsets.UTF_8) : null; if (parsed != null) response.attributes.computeIfAbsent(lastName, ignored -> new ArrayList<>()).add(parsed); } throw new IOException("Risposta IPP incompleta"); }
    /**
     * Writes version bytes 1 and 1, the operation and this id, then the first group with charset,
     * language and printer-uri in that order. Names or values over 65535 bytes fail, because their
     * lengths are two-byte fields. finish appends the end byte and then the document, so call it
     * once, after the last attribute.
     */
    static final class Request { final ByteArrayOutputStream bytes = new ByteArrayOutputStream(); final DataOutputStream out = new DataOutputStream(bytes); final int id = IDS.getAndIncrement(); Request(int operation, String printer) throws IOException { out.writeByte(1); out.writeByte(1); out.writeShort(operation); out.writeInt(id); out.writeByte(1); attribute(0x47, "attributes-charset", "utf-8"); attribute(0x48, "attributes-natural-language", "it"); attribute(0x45, "printer-uri", printer); } void attribute(int tag, String name, String value) throws IOException { byte[] rawName = name.getBytes(StandardCharsets.UTF_8); byte[] rawValue = value.getBytes(StandardCharsets.UTF_8); if (rawName.length > 65535 || rawValue.length > 65535) throw new IOException("Attributo IPP troppo lungo"); out.writeByte(tag); out.writeShort(rawName.length); out.write(rawName); out.writeShort(rawValue.length); out.write(rawValue); } byte[] finish(byte[] body) throws IOException { out.writeByte(3); if (body != null) out.write(body); return bytes.toByteArray(); } }
    /**
     * Keeps values per name in reply order. An absent name reads as an empty list, so text gives
     * an empty string, has gives false and number gives 0. number also returns 0 when the first
     * value is not an Integer.
     */
    static final class Response { int status; final Map<String, List<Object>> attributes = new LinkedHashMap<>(); List<Object> values(String name) { return attributes.getOrDefault(name, Collections.emptyList()); } String text(String name) { return values(name).isEmpty() ? "" : String.valueOf(values(name).get(0)); } boolean has(String name, Object value) { return values(name).contains(value); } int number(String name) { return !values(name).isEmpty() && values(name).get(0) instanceof Integer ? (Integer) values(name).get(0) : 0; } }
    /**
     * Keeps the cause's message, so callers can recognise a failure from before sending by its
     * type alone.
     */
    static final class PreflightException extends IOException { PreflightException(IOException cause) { super(cause.getMessage(), cause); } }
}
