// Stand-in for the community web service that the eGate app talks to; used by the app's tests
// and its start command. Not the real service.
// This file reads one HTTP request: method, path, cookies, the query string and a url-encoded or
// multipart form body (with any uploaded files).
package stubserver;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.apache.commons.fileupload.MultipartStream;

final class Request {
    private static final Pattern BOUNDARY = Pattern.compile("(?i)boundary=(?:\"([^\"]+)\"|([^;\\s]+))");

    final String method;
    final String path;
    final String host;
    final String csrfHeader;
    final Map<String, String> cookies = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    /** Cookies to set on the answer (Set-Cookie header values). */
    final List<String> setCookies = new ArrayList<>();
    /** Query string and form fields together; "units[]" and "units[0]" are stored as "units". */
    private final Map<String, List<String>> fields = new HashMap<>();

    Request(HttpExchange ex) throws IOException {
        method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        path = ex.getRequestURI().getPath();
        String hostHeader = ex.getRequestHeaders().getFirst("Host");
        host = hostHeader != null ? hostHeader : "127.0.0.1:" + ex.getLocalAddress().getPort();
        csrfHeader = ex.getRequestHeaders().getFirst("X-CSRFToken");
        for (String line : ex.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String pair : line.split(";")) {
                String[] nameValue = pair.split("=", 2);
                cookies.put(nameValue[0].trim(), nameValue.length < 2 ? "" : nameValue[1].trim().replace("\"", ""));
            }
        }
        parseUrlEncoded(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        String type = Objects.requireNonNullElse(ex.getRequestHeaders().getFirst("Content-Type"), "");
        if (type.toLowerCase(Locale.ROOT).startsWith("multipart/form-data")) {
            parseMultipart(body, type);
        } else if (body.length > 0) {
            parseUrlEncoded(new String(body, UTF_8));
        }
    }

    /** The first value of a field, trimmed; "" when absent. */
    String field(String name) {
        List<String> values = fields.get(name);
        return values == null ? "" : values.get(0).trim();
    }

    /** All non-blank values of a repeated field, trimmed. */
    List<String> all(String name) {
        return fields.getOrDefault(name, List.of()).stream().filter(v -> !v.isBlank()).map(String::trim).toList();
    }

    private void add(String name, String value) {
        fields.computeIfAbsent(name.replaceFirst("\\[\\d*]$", ""), k -> new ArrayList<>()).add(value);
    }

    private void parseUrlEncoded(String text) {
        for (String pair : text == null ? new String[0] : text.split("&")) {
            String[] nameValue = (pair.contains("=") ? pair : pair + "=").split("=", 2);
            if (!pair.isEmpty()) {
                add(URLDecoder.decode(nameValue[0], UTF_8), URLDecoder.decode(nameValue[1], UTF_8));
            }
        }
    }

    private void parseMultipart(byte[] body, String type) throws IOException {
        Matcher m = BOUNDARY.matcher(type);
        if (!m.find()) {
            throw new IOException("multipart body without boundary");
        }
        String boundary = m.group(1) != null ? m.group(1) : m.group(2);
        MultipartStream parts = new MultipartStream(new ByteArrayInputStream(body),
                boundary.getBytes(ISO_8859_1), 8192, null);
        boolean more = parts.skipPreamble();
        while (more) {
            String headers = parts.readHeaders();
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            parts.readBodyData(data);
            String name = dispositionParam(headers, "name");
            String filename = dispositionParam(headers, "filename");
            if (name != null && filename == null) {
                add(name, data.toString(UTF_8));
            } else if (name != null && data.size() > 0) {
                files.put(name, data.toByteArray());
            }
            more = parts.readBoundary();
        }
    }

    /** A parameter of the part's Content-Disposition header, such as name="photo"; null when absent. */
    private static String dispositionParam(String headers, String key) {
        Matcher m = Pattern.compile("(?i);\\s*" + key + "\\s*=\\s*(?:\"([^\"]*)\"|([^;\\s]*))").matcher(headers);
        return !m.find() ? null : m.group(1) != null ? m.group(1) : m.group(2);
    }
}
