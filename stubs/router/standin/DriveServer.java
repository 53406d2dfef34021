// A stand-in for the Google Drive v3 REST service, for the calls the app's DriveService makes
// through the Google API client: files.list (q: name = '..', mimeType = '..', trashed = false,
// '..' in parents; spaces=appDataFolder), files.create (metadata only, or media by the client's
// resumable upload: POST ?uploadType=resumable, then PUT of the bytes), files.get (?alt=media gives
// the bytes), files.delete, changes.getStartPageToken and changes.list (pageToken, nextPageToken,
// newStartPageToken; one change per file, the latest). It listens on 127.0.0.1 only, wants a
// Bearer token, keeps each file's bytes in a folder (named by file id) and its metadata in memory.
// `fields` is accepted and the whole file resource is answered. A bad page token or query is a 400.
// Start: java stubs/router/standin/DriveServer.java --port 8082 --dir /tmp/drive
// (then the app's "drive_root_url" setting is http://127.0.0.1:8082/).
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        DriveServer server = new DriveServer(Integer.parseInt(o.getOrDefault("port", "8082")), new File(o.getOrDefault("dir", "drive")));
        server.start();
        System.out.println("Stand-in Drive on " + server.rootUrl() + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    public static final String FOLDER = "application/vnd.google-apps.folder";

    /** One file's metadata; its bytes are the file named by its id in the folder. */
    public static class Entry {
        public String id, name, mimeType;
        public List<Object> parents = new ArrayList<>();
        public Map<String, Object> appProperties = new LinkedHashMap<>();
    }

    private final int port;
    public final File dir;
    private HttpServer server;
    public final Map<String, Entry> files = new LinkedHashMap<>();         // id -> metadata
    private final LinkedHashMap<String, Long> changes = new LinkedHashMap<>(); // file id -> its latest change, in order
    private long lastChange = 0;
    private final Map<String, Map<String, Object>> uploads = new HashMap<>(); // upload id -> metadata

    public DriveServer(int port, File dir) { this.port = port; this.dir = dir; }

    public String rootUrl() { return "http://127.0.0.1:" + port + "/"; }

    public synchronized byte[] content(String id) throws IOException { return Files.readAllBytes(new File(dir, id).toPath()); }

    public void start() throws IOException {
        dir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::serve);
        server.start();
    }

    public void stop() { server.stop(0); }

    private void serve(HttpExchange ex) throws IOException {
        int code;
        byte[] body;
        try {
            Object reply = answer(ex);
            code = reply == null ? 204 : 200;
            body = reply == null ? new byte[0] : reply instanceof byte[] ? (byte[]) reply : json(reply).getBytes(UTF_8);
        } catch (Failure f) {
            code = f.code;
            body = json(Map.of("error", Map.of("code", f.code, "message", f.getMessage(),
                    "errors", List.of(Map.of("message", f.getMessage(), "reason", f.code == 404 ? "notFound" : "invalid"))))).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", body.length > 0 && body[0] == '{' ? "application/json; charset=UTF-8" : "application/octet-stream");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }

    private static class Failure extends RuntimeException {
        final int code;
        Failure(int code, String message) { super(message); this.code = code; }
    }

    private synchronized Object answer(HttpExchange ex) throws IOException {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        // Any non-empty Bearer token is taken, with no check of its value, where real Drive
        // answers 401 to a token it does not recognise.
        if (auth == null || !auth.startsWith("Bearer ") || auth.length() < 8) throw new Failure(401, "Login Required");
        String method = ex.getRequestMethod(), path = ex.getRequestURI().getPath();
        Map<String, String> p = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        if (query != null) for (String kv : query.split("&")) {
            String[] a = kv.split("=", 2);
            p.put(URLDecoder.decode(a[0], UTF_8), a.length > 1 ? URLDecoder.decode(a[1], UTF_8) : "");
        }
        byte[] in = ex.getRequestBody().readAllBytes();
        if ("gzip".equals(ex.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(new ByteArrayInputStream(in)).readAllBytes();
        if (path.equals("/drive/v3/changes/startPageToken")) return Map.of("kind", "drive#startPageToken", "startPageToken", String.valueOf(lastChange + 1));
        if (path.equals("/drive/v3/changes")) return changes(p);
        if (path.equals("/drive/v3/files") && method.equals("GET")) return list(p);
        if (path.equals("/drive/v3/files") && method.equals("POST")) return create(parse(new String(in, UTF_8)), new byte[0]);
        if (path.equals("/upload/drive/v3/files") && "resumable".equals(p.get("uploadType"))) {
            if (method.equals("POST")) {
                String upload = UUID.randomUUID().toString();
                uploads.put(upload, in.length == 0 ? new HashMap<>() : parse(new String(in, UTF_8)));
                ex.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + upload);
                return new byte[0];
            }
            Map<String, Object> meta = uploads.remove(p.get("upload_id"));
            if (meta == null) throw new Failure(404, "No such upload");
            return create(meta, in);
        }
        Matcher m = Pattern.compile("/drive/v3/files/([^/]+)").matcher(path);
        if (m.matches()) {
            Entry e = files.get(m.group(1));
            if (e == null) throw new Failure(404, "File not found: " + m.group(1) + ".");
            if (method.equals("DELETE")) {
                // Deleting a folder leaves its children and their bytes in place, where real Drive
                // also deletes a folder's descendants.
                files.remove(e.id);
                new File(dir, e.id).delete();
                changed(e.id);
                return null;
            }
            return "media".equals(p.get("alt")) ? content(e.id) : resource(e);
        }
        throw new Failure(404, "Not Found");
    }

    private void changed(String id) {
        changes.remove(id);
        changes.put(id, ++lastChange);
    }

    private Object create(Map<String, Object> meta, byte[] content) throws IOException {
        Entry e = new Entry();
        e.id = UUID.randomUUID().toString().replace("-", "");
        e.name = (String) meta.getOrDefault("name", "Untitled");
        e.mimeType = (String) meta.getOrDefault("mimeType", "application/octet-stream");
        // With no parents given, the file goes into appDataFolder, where real Drive would put it
        // in the root of the user's My Drive.
        if (meta.get("parents") != null) e.parents.addAll((List<?>) meta.get("parents"));
        else e.parents.add("appDataFolder");
        for (Object parent : e.parents) {
            if (!parent.equals("appDataFolder") && !files.containsKey(parent)) throw new Failure(404, "File not found: " + parent + ".");
        }
        if (meta.get("appProperties") != null) e.appProperties.putAll((Map<String, Object>) meta.get("appProperties"));
        Files.write(new File(dir, e.id).toPath(), content);
        files.put(e.id, e);
        changed(e.id);
        return resource(e);
    }

    private Map<String, Object> resource(Entry e) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("kind", "drive#file");
        r.put("id", e.id);
        r.put("name", e.name);
        r.put("mimeType", e.mimeType);
        r.put("parents", e.parents);
        if (!e.appProperties.isEmpty()) r.put("appProperties", e.appProperties);
        if (!e.mimeType.equals(FOLDER)) r.put("size", String.valueOf(new File(dir, e.id).length()));
        return r;
    }

    private Object list(Map<String, String> p) {
        List<Object> found = new ArrayList<>();
        // Only the appDataFolder space is searched, so a list without it, such as the default
        // spaces=drive, answers no files, where real Drive would search My Drive.
        if (Arrays.asList(p.getOrDefault("spaces", "drive").split(",")).contains("appDataFolder")) {
            for (Entry e : files.values()) if (matches(e, p.getOrDefault("q", ""))) found.add(resource(e));
        }
        return Map.of("kind", "drive#fileList", "incompleteSearch", false, "files", found);
    }

    // the terms the app's queries join with "and"; nothing here is ever trashed
    private static boolean matches(Entry e, String q) {
        for (String term : q.isBlank() ? new String[0] : q.split("\\s+and\\s+")) {
            // Only equality on name or mimeType, trashed and parent membership are understood;
            // other operators, or terms joined by "or", give 400 here, though real Drive accepts
            // them.
            Matcher m = Pattern.compile("(name|mimeType)\\s*=\\s*'((?:[^'\\\\]|\\\\.)*)'|trashed\\s*=\\s*(true|false)|'((?:[^'\\\\]|\\\\.)*)'\\s+in\\s+parents").matcher(term.trim());
            if (!m.matches()) throw new Failure(400, "Invalid Value");
            boolean ok = m.group(1) != null ? unescape(m.group(2)).equals(m.group(1).equals("name") ? e.name : e.mimeType)
                    : m.group(3) != null ? m.group(3).equals("false") : e.parents.contains(unescape(m.group(4)));
            if (!ok) return false;
        }
        return true;
    }

    private static String unescape(String s) { return s.replaceAll("\\\\(.)", "$1"); }

    private Object changes(Map<String, String> p) {
        long from;
        try {
            from = Long.parseLong(p.getOrDefault("pageToken", ""));
        } catch (NumberFormatException bad) {
            throw new Failure(400, "Invalid Value");
        }
        // Page tokens here are change numbers rather than the opaque strings of real Drive: after
        // three changes the start token is "4", a token of 2 lists every file whose latest change
        // is 2 or later, and 5 gives 400.
        if (from < 1 || from > lastChange + 1) throw new Failure(400, "Invalid Value");
        // Real Drive takes only sizes from 1 to 1000; here any number is taken.
        int pageSize = Integer.parseInt(p.getOrDefault("pageSize", "100"));
        List<Object> page = new ArrayList<>();
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("kind", "drive#changeList");
        for (Map.Entry<String, Long> c : changes.entrySet()) {
            if (c.getValue() < from) continue;
            if (page.size() == pageSize) {
                r.put("nextPageToken", String.valueOf(c.getValue()));
                break;
            }
            Entry e = files.get(c.getKey());
            Map<String, Object> change = new LinkedHashMap<>();
            change.put("kind", "drive#change");
            change.put("changeType", "file");
            change.put("fileId", c.getKey());
            change.put("removed", e == null);
            if (e != null) change.put("file", resource(e));
            page.add(change);
        }
        if (!r.containsKey("nextPageToken")) r.put("newStartPageToken", String.valueOf(lastChange + 1));
        r.put("changes", page);
        return r;
    }

    // JSON: maps, lists, strings, numbers, booleans and null
    static String json(Object v) {
        if (v == null) return "null";
        if (v instanceof Map) {
            StringJoiner j = new StringJoiner(",", "{", "}");
            ((Map<?, ?>) v).forEach((k, x) -> j.add(json(k) + ":" + json(x)));
            return j.toString();
        }
        if (v instanceof List) {
            StringJoiner j = new StringJoiner(",", "[", "]");
            for (Object x : (List<?>) v) j.add(json(x));
            return j.toString();
        }
        if (v instanceof String) {
            StringBuilder b = new StringBuilder("\"");
            for (char c : ((String) v).toCharArray()) b.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return b.append('"').toString();
        }
        return v.toString();
    }

    static Map<String, Object> parse(String s) {
        int[] at = {0};
        return (Map<String, Object>) value(s, at);
    }

    private static Object value(String s, int[] at) {
        while (Character.isWhitespace(s.charAt(at[0]))) at[0]++;
        char c = s.charAt(at[0]);
        if (c == '{' || c == '[') {
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            at[0]++;
            while (true) {
                while (Character.isWhitespace(s.charAt(at[0])) || s.charAt(at[0]) == ',') at[0]++;
                if (s.charAt(at[0]) == (c == '{' ? '}' : ']')) { at[0]++; return c == '{' ? map : list; }
                if (c == '[') { list.add(value(s, at)); continue; }
                String key = (String) value(s, at);
                while (s.charAt(at[0]) != ':') at[0]++;
                at[0]++;
                map.put(key, value(s, at));
            }
        }
        if (c == '"') {
            StringBuilder b = new StringBuilder();
            for (at[0]++; s.charAt(at[0]) != '"'; at[0]++) {
                char x = s.charAt(at[0]);
                if (x != '\\') { b.append(x); continue; }
                x = s.charAt(++at[0]);
                if (x == 'u') { b.append((char) Integer.parseInt(s.substring(at[0] + 1, at[0] + 5), 16)); at[0] += 4; }
                else b.append(x == 'n' ? '\n' : x == 't' ? '\t' : x == 'r' ? '\r' : x == 'b' ? '\b' : x == 'f' ? '\f' : x);
            }
            at[0]++;
            return b.toString();
        }
        int start = at[0];
        while (at[0] < s.length() && ",}] \n\r\t".indexOf(s.charAt(at[0])) < 0) at[0]++;
        String word = s.substring(start, at[0]);
        return word.equals("null") ? null : word.equals("true") || word.equals("false") ? Boolean.valueOf(word) : (Object) Double.valueOf(word);
    }
}
