/*
 * Parses one call into fields and files when constructed: the query string first, then a
 * url-encoded or multipart body, chosen by the lower-cased content type. Because values are
 * appended in that order, a body field that repeats a query name comes last, and that is the value
 * str returns. The account is looked up from the token in the shared Store. A multipart part with
 * a filename goes to files, where a later part of the same name replaces an earlier one. Other
 * parts become text fields, with JSON-quoted strings unwrapped. integer and dbl throw when the
 * field is missing.
 */
package stubs.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the app's backend: one REST call as the handlers see it. Query, form
 * (application/x-www-form-urlencoded) and multipart text fields all land in the same field map;
 * multipart files in files. Path segments after the endpoint name are in path.
 */
public final class Request {
    /** One multipart part. */
    public static final class Part {
        public final String name, filename, contentType;
        public final byte[] body;

        Part(String name, String filename, String contentType, byte[] body) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.body = body;
        }
    }

    public final String method, endpoint, token;
    public final List<String> path;
    public final Map<String, List<String>> fields = new LinkedHashMap<>();
    public final Map<String, Part> files = new LinkedHashMap<>();
    public final Store store;
    /** The account of the "token" header, or null. */
    public final JsonObject account;

    Request(String method, String endpoint, List<String> path, String query, String contentType,
            byte[] body, String token, Store store) {
        this.method = method;
        this.endpoint = endpoint;
        this.path = path;
        this.token = token;
        this.store = store;
        this.account = store.accountByToken(token);
        parseUrlEncoded(query);
        String type = contentType == null ? "" : contentType.toLowerCase();
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseUrlEncoded(new String(body, StandardCharsets.UTF_8));
        } else if (type.startsWith("multipart/")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
            if (m.find()) parseMultipart(body, m.group(1));
        }
    }

    public boolean has(String name) {
        return fields.containsKey(name);
    }

    /** The field's last value, or null. */
    public String str(String name) {
        List<String> v = fields.get(name);
        return v == null || v.isEmpty() ? null : v.get(v.size() - 1);
    }

    public int integer(String name) {
        return (int) Double.parseDouble(str(name).trim());
    }

    public double dbl(String name) {
        return Double.parseDouble(str(name).trim());
    }

    /**
     * Indexed form names such as modules[0][key], modules[0][value], modules[1][key]: the list of
     * {key, value} maps in index order. A plain name[0] gives the map {"": value}.
     */
    public List<Map<String, String>> list(String prefix) {
        Pattern p = Pattern.compile(Pattern.quote(prefix) + "\\[(\\d+)\\](?:\\[([^\\]]*)\\])?");
        TreeMap<Integer, Map<String, String>> rows = new TreeMap<>();
        for (Map.Entry<String, List<String>> e : fields.entrySet()) {
            Matcher m = p.matcher(e.getKey());
            if (!m.matches()) continue;
            String sub = m.group(2) == null ? "" : m.group(2);
            rows.computeIfAbsent(Integer.parseInt(m.group(1)), k -> new LinkedHashMap<>())
                    .put(sub, e.getValue().get(e.getValue().size() - 1));
        }
        return new ArrayList<>(rows.values());
    }

    private void add(String name, String value) {
        fields.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
    }

    private void parseUrlEncoded(String s) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            add(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2; // CRLF after the boundary
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headerEnd < 0 || next < 0) break;
            String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next boundary
            byte[] data = new byte[Math.max(0, dataEnd - (headerEnd + 4))];
            System.arraycopy(body, headerEnd + 4, data, 0, data.length);
            String name = headerParam(headers, "name"), filename = headerParam(headers, "filename");
            Matcher ct = Pattern.compile("(?im)^content-type:\\s*(.+)$").matcher(headers);
            String type = ct.find() ? ct.group(1).trim() : "text/plain";
            if (filename != null) {
                files.put(name, new Part(name, filename, type, data));
            } else if (name != null) {
                String value = new String(data, StandardCharsets.UTF_8);
                // Retrofit sends @Part Int/Double/String through the Gson converter as JSON.
                if (type.contains("json") && value.startsWith("\"")) value = JsonParser.parseString(value).getAsString();
                add(name, value);
            }
            pos = next;
        }
    }

    private static String headerParam(String headers, String param) {
        Matcher m = Pattern.compile("(?i)[; ]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = from; i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) if (hay[i + j] != needle[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }
}
