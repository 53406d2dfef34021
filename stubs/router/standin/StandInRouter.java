// A stand-in for the home router, for running and testing the app here. It plays one of the three
// families the app's clients speak (somov2, somov3, dsysinit), listens on 127.0.0.1 only and keeps
// its state in memory; every reply is built from that state and the request.
// Start: java stubs/router/standin/StandInRouter.java --family somov3 --port 8080
// Options: --family somov2|somov3|dsysinit, --port N (HTTP; somov2 defaults to 80, the port its
// client uses, and adds TCP 9999), --update-server host:port, --update-version V, --password P (the
// admin's), --user name:password (one more user; repeatable).
package standin;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInRouter {
    public static final int SOMOV2_TCP_PORT = 9999;
    // The XOR key array of the app's XorEncryptor, as the code holds it.
    private static final byte[] XOR_KEY = {'K', 'E', 'Y', '_', 'P', 'L', 'A', 'C', 'E', 'H', 'O', 'L', 'D', 'E', 'R', '_', '0', '1', '9'};
    private static final byte[] END = "_E_N_D_".getBytes(ISO_8859_1);

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        List<String> users = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--user")) users.add(args[i + 1]);
            else o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        }
        String family = o.getOrDefault("family", "somov3");
        StandInRouter router = new StandInRouter(family, Integer.parseInt(o.getOrDefault("port", family.equals("somov2") ? "80" : "8080")));
        State s = router.state();
        s.updateServer = o.getOrDefault("update-server", s.updateServer);
        s.updateVersion = o.getOrDefault("update-version", s.updateVersion);
        s.adminPassword = o.getOrDefault("password", s.adminPassword);
        for (String u : users) s.users.put(u.substring(0, u.indexOf(':')), u.substring(u.indexOf(':') + 1));
        router.start();
        System.out.println("Stand-in router (" + family + ") on 127.0.0.1:" + router.port
                + (family.equals("somov2") ? " and TCP " + SOMOV2_TCP_PORT : "") + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    private final String family;
    private final int port;
    private final State state = new State();
    private final List<ServerSocket> listeners = new ArrayList<>();
    private ExecutorService pool;
    private volatile boolean down;                                  // rebooting: connections are dropped
    private final Set<String> nonces = new HashSet<>();             // SOMOV3 digest challenges issued
    private final Map<String, String> sessions = new HashMap<>();   // session id -> user (null: not logged in)
    private final Map<String, Object[]> tokens = new HashMap<>();   // DSYSINIT access token -> {user, expiry ms}
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Set<String> fwSessions = new HashSet<>();         // SOMOV2 firmware upload logins
    private byte[] firmware;                                        // SOMOV2 uploaded image
    private long checkUntil;                                        // DSYSINIT update check in progress
    private boolean checked;

    public StandInRouter(String family, int port) {
        if (!Set.of("somov2", "somov3", "dsysinit").contains(family)) throw new IllegalArgumentException("family: " + family);
        this.family = family;
        this.port = port;
    }

    public State state() { return state; }

    public int port() { return port; }

    public synchronized void start() throws IOException {
        pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-router");
            t.setDaemon(true);
            return t;
        });
        listen(port, false);
        if (family.equals("somov2")) listen(SOMOV2_TCP_PORT, true);
    }

    public synchronized void stop() {
        closeListeners();
        if (pool != null) pool.shutdownNow();
    }

    private synchronized void closeListeners() {
        for (ServerSocket s : listeners) {
            try {
                s.close();
            } catch (IOException ignored) { }
        }
        listeners.clear();
    }

    private void listen(int p, boolean tcp) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), p));
        listeners.add(server);
        pool.execute(() -> {
            try {
                while (true) {
                    Socket so = server.accept();
                    pool.execute(() -> serve(so, tcp));
                }
            } catch (Exception closed) { }
        });
    }

    private void serve(Socket so, boolean tcp) {
        try (so) {
            if (down) return;
            so.setSoTimeout(30_000);
            if (tcp) serveTcp(so.getInputStream(), so.getOutputStream());
            else serveHttp(new BufferedInputStream(so.getInputStream()), so.getOutputStream());
        } catch (Exception ignored) { }
    }

    // ---- HTTP/1.1, one request per connection (the JDK HttpServer refuses the literal '|' the clients send)

    private void serveHttp(InputStream in, OutputStream out) throws IOException {
        String[] line = readLine(in).split(" ");
        Req r = new Req();
        r.method = line[0];
        int q = line[1].indexOf('?');
        r.path = q < 0 ? line[1] : line[1].substring(0, q);
        r.query = parseForm(q < 0 ? "" : line[1].substring(q + 1));
        for (String h; !(h = readLine(in)).isEmpty(); ) {
            int c = h.indexOf(':');
            String k = h.substring(0, c).trim().toLowerCase(), v = h.substring(c + 1).trim();
            // Repeated header fields other than Cookie keep only the last value here, whereas HTTP
            // treats repeated fields as one comma-joined list.
            r.headers.merge(k, v, (a, b) -> k.equals("cookie") ? a + "; " + b : b);
        }
        for (String c : r.headers.getOrDefault("cookie", "").split(";")) {
            int e = c.indexOf('=');
            if (e > 0) r.cookies.put(c.substring(0, e).trim(), c.substring(e + 1).trim());
        }
        if ("100-continue".equalsIgnoreCase(r.headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(ISO_8859_1));
            out.flush();
        }
        // The body is read by Content-Length alone; a request sent with Transfer-Encoding:
        // chunked, which HTTP/1.1 servers must accept, gets an empty body here and its chunks are
        // left unread.
        r.body = in.readNBytes(Integer.parseInt(r.headers.getOrDefault("content-length", "0")));
        Reply rep;
        synchronized (state) {
            rep = family.equals("somov2") ? somov2Http(r) : http(r);
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 " + rep.code + (rep.code < 300 ? " OK" : " Error") + "\r\n");
        rep.headers.forEach((k, v) -> head.append(k).append(": ").append(v).append("\r\n"));
        head.append("Content-Type: ").append(rep.type).append("\r\nContent-Length: ").append(rep.body.length)
                .append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(UTF_8));
        out.write(rep.body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') b.write(c);
        }
        return b.toString(UTF_8);
    }

    private static Map<String, String> parseForm(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        for (String p : s.split("&")) {
            int e = p.indexOf('=');
            // Only the value is percent-decoded, while the URL-encoded form format decodes names
            // too, so an encoded key such as a%5B%5D stays as sent.
            if (!p.isEmpty()) m.put(e < 0 ? p : p.substring(0, e), e < 0 ? "" : URLDecoder.decode(p.substring(e + 1), UTF_8));
        }
        return m;
    }

    private Reply http(Req r) {
        boolean somov3 = family.equals("somov3");
        Reply deny;
        switch (r.path) {
            case "/devinfo":
                return devinfo(r);
            case "/jsonrpc":
                if (!somov3) break;
                return (deny = authorize(r)) != null ? deny : jsonRpc(Json.parse(r.text()));
            case "/login":
                return somov3 ? notFound() : login(r);
            case "/cpe":
                return somov3 ? notFound() : cpe(r);
            case "/config_load":
                return (deny = authorize(r)) != null ? deny : new Reply(200, "application/octet-stream", Json.write(config()));
            case "/": // the web interface starts on its own page, or right here
                return state.uiStart.equals("/") ? new Reply(200, "text/html", "<html></html>")
                        : new Reply(302, "text/html", "").h("Location", state.uiStart);
            case "/config_restore":
                return (deny = authorize(r)) != null ? deny : restore(r);
            case "/version.json":
                return json(200, obj("uiVersion", state.uiVersion));
            case "/autoconf.js": // without the exchange encryption flag: the app keeps it off
                return new Reply(200, "application/javascript", "var autoconf = {MODEL_NAME: \"" + state.modelName
                        + "\", LANGS: \"" + String.join(",", state.languages.keySet()) + "\"" + state.autoconfMore + "};\n");
            case "/style.json":
                return json(200, obj("@mainColor", state.uiColor, "@palette800", state.uiColor));
            case "/drcu_support.json":
                return json(200, obj("modules", state.modules));
            case "/general/lang/names.json":
                return json(200, state.languages);
        }
        return notFound();
    }

    // ---- login checks

    /** Null when the request carries this family's login; else the refusal its client expects. */
    private Reply authorize(Req r) {
        if (family.equals("somov3")) {
            String auth = r.headers.get("authorization");
            if (auth == null && r.cookies.containsKey("Authorization")) // config_load may send it as a cookie
                auth = URLDecoder.decode(r.cookies.get("Authorization"), UTF_8);
            if (digestOk(auth, r.method)) return null;
            String nonce = md5(UUID.randomUUID().toString());
            nonces.add(nonce);
            return new Reply(401, "text/plain", "unauthorized")
                    .h("anweb-authenticate", "Digest realm=\"" + state.modelId + "\", nonce=\"" + nonce + "\", qop=\"auth\"")
                    .h("device-session-id", newSession());
        }
        if (userOf(r.cookies.get("DMSD-Access-Token")) != null || sessions.get(r.cookies.get("device-session-id")) != null)
            return null;
        return json(401, obj("error", obj("code", 401, "message", "Unauthorized")));
    }

    // HTTP Digest, qop=auth; the uri is whatever the client put in the header (it sends words)
    private boolean digestOk(String header, String method) {
        // Unlike a Digest server that follows the standard, this one ignores the algorithm
        // parameter and always uses MD5. It does not check that nc grows. An issued nonce stays
        // accepted until a reboot clears the set.
        if (header == null || !header.startsWith("Digest ")) return false;
        Map<String, String> p = new HashMap<>();
        Matcher m = Pattern.compile("(\\w+)=(?:\"([^\"]*)\"|([^,\\s]*))").matcher(header);
        while (m.find()) p.put(m.group(1), m.group(2) != null ? m.group(2) : m.group(3));
        String password = state.password(p.get("username"));
        if (password == null || !nonces.contains(p.get("nonce")) || !state.modelId.equals(p.get("realm")))
            return false;
        String ha1 = md5(p.get("username") + ":" + p.get("realm") + ":" + password), ha2 = md5(method + ":" + p.get("uri"));
        return md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":" + p.get("qop") + ":" + ha2)
                .equals(p.get("response"));
    }

    private String newSession() {
        String sid = UUID.randomUUID().toString().replace("-", "");
        sessions.put(sid, null);
        return sid;
    }

    private String userOf(String token) {
        Object[] t = token == null ? null : tokens.get(token);
        return t != null && (long) t[1] > System.currentTimeMillis() ? (String) t[0] : null;
    }

    // DSYSINIT: POST /login? {login,password|refreshToken} or GET /login?login=&password=|refresh_token=
    private Reply login(Req r) {
        Map<String, Object> b = r.method.equals("POST") ? Json.map(Json.parse(r.text())) : new HashMap<>(r.query);
        String user = (String) b.get("login");
        Object refresh = b.containsKey("refreshToken") ? b.get("refreshToken") : b.get("refresh_token");
        boolean ok = refresh != null ? user != null && user.equals(refreshTokens.remove(refresh))
                : b.get("password") != null && b.get("password").equals(state.password(user));
        if (!ok) return json(401, obj("error", obj("code", 401, "message", "Wrong login or password")));
        String sid = r.cookies.getOrDefault("device-session-id", "");
        if (!sessions.containsKey(sid)) sid = newSession();
        sessions.put(sid, user);
        String access = UUID.randomUUID().toString(), renew = UUID.randomUUID().toString();
        tokens.put(access, new Object[]{user, System.currentTimeMillis() + state.accessTimeout * 1000L});
        refreshTokens.put(renew, user);
        return json(200, obj("result", obj("AccessToken", access, "RefreshToken", renew, "AccessTimeout", state.accessTimeout)))
                .h("Set-Cookie", "device-session-id=" + sid + "; Path=/");
    }

    // ---- /devinfo?area=a|b|...: version, notice and users are public

    private Reply devinfo(Req r) {
        String area = r.query.get("area");
        Reply deny = r.query.containsKey("need_auth") || (area != null && !Set.of("version", "notice", "users").contains(area))
                ? authorize(r) : null;
        if (deny != null) return deny;
        Map<String, Object> result = new LinkedHashMap<>();
        for (String a : area == null ? new String[0] : area.split("\\|")) {
            if (a.isEmpty()) continue;
            Object v = area(a);
            if (v == null) return json(404, obj("error", obj("code", 404, "message", "no area " + a)));
            if (Set.of("version", "net", "notice").contains(a)) result.putAll(Json.map(v));
            else result.put(a, v);
        }
        Reply rep = json(200, obj("result", result));
        // DSYSINIT takes its session from GET /devinfo's Set-Cookie
        return area == null && family.equals("dsysinit") ? rep.h("Set-Cookie", "device-session-id=" + newSession() + "; Path=/") : rep;
    }

    private Object area(String a) {
        State s = state;
        List<Object> list = new ArrayList<>();
        if (a.startsWith("Device.")) return family.equals("dsysinit") ? nest(params(null), a) : null;
        switch (a) {
            case "version":
                Map<String, Object> v = obj("modelId", s.modelId, "modelName", s.modelName, "version", s.version, "deviceMac", s.mac,
                        "hwRevision", s.hwRevision, "buildDate", s.buildDate, "serialNumber", s.serialNumber, "lang", s.lang);
                v.put("sdkVersion", family.equals("dsysinit") ? 2 : 1);
                return v;
            case "notice":
                return obj("factorySettings", s.factorySettings);
            case "users":
                // autologin: the factory password (the user name) still stands
                Map<String, Object> avail = new LinkedHashMap<>();
                for (String u : s.userNames()) avail.put(u, obj("home", "/", "autologin", u.equals(s.password(u))));
                return obj("default", s.adminUser, "avail", avail);
            case "net":
                return obj("ipv4gw", obj("name", s.wanName, "mac", s.wanMac, "ip", s.wanIp, "mask", s.wanMask,
                        "status", s.wanStatus, "connection_status", s.wanStatus), "lan", List.of(obj("ip", s.lanIp)));
            case "187": // hosts; LAN ones name their switch port
                for (Client c : s.clients)
                    if (c.connected) list.add(obj("flags", "reachable", "ip", c.ip, "name", c.lan() ? "LAN" : "WiFi",
                            "port", c.lan() ? String.valueOf(c.port) : "", "mac", c.mac, "hostname", c.hostname));
                return list;
            case "64": // Wi-Fi stations
                for (Client c : s.clients)
                    if (c.connected && !c.lan()) list.add(obj("mac", c.mac, "SSID", s.wifi.get(c.net).ssid,
                            "online", c.online, "rssi", c.signal, "rx_bytes", c.rx, "tx_bytes", c.tx));
                return list;
            case "129": // switch ports
                Map<String, Object> ports = new LinkedHashMap<>();
                for (int p = 1; p <= s.lanPorts; p++) ports.put(String.valueOf(p), obj("status", portUp(p), "alias", "LAN" + p));
                return ports;
            case "74": // MAC filter
                for (Client c : s.filter())
                    list.add(obj("id", list.size() + 1, "mac", c.mac, "enable", c.blocked ? "DROP" : "ACCEPT", "hostname", c.hostname, "state", true));
                return obj("macfilter", list);
        }
        return null;
    }

    private boolean portUp(int p) { return state.clients.stream().anyMatch(c -> c.connected && c.lan() && c.port == p); }

    // ---- SOMOV3 JSON-RPC (a single call or a batch)

    private Reply jsonRpc(Object body) {
        // Unlike JSON-RPC 2.0, an empty batch gets an empty array rather than one Invalid Request
        // error. Calls without an id, which the spec treats as notifications, still get a reply.
        if (!(body instanceof List)) return json(200, rpcReply(body));
        List<Object> out = new ArrayList<>();
        for (Object call : (List<?>) body) out.add(rpcReply(call));
        return json(200, out);
    }

    private Map<String, Object> rpcReply(Object call) {
        Map<String, Object> c = Json.map(call), params = Json.map(c.get("params"));
        Object result = rpc((String) c.get("method"), ((Number) params.getOrDefault("id", -1)).intValue(), Json.map(params.get("data")));
        // Every unsupported call, including an unknown method name, gets code -32602, while
        // JSON-RPC 2.0 reserves -32601 for a method that is not found.
        return obj("jsonrpc", "2.0", "id", c.get("id"), result != null ? "result" : "error",
                result != null ? result : obj("code", -32602, "message", "unsupported"));
    }

    private Object rpc(String method, int id, Map<String, Object> data) {
        State s = state;
        if (method.equals("cmd")) return id == 12 ? obj("status", 20) : null; // 12: prepares the config download
        if (method.equals("read")) {
            if (id == 1) return obj("data", obj("iface_names", obj("br0", obj("services", obj("br0",
                    obj("dhcpd", obj("addn_hostname", s.domainName)))))));
            return id == 35 ? obj("data", wifiJson()) : null;
        }
        if (!method.equals("write")) return null;
        if (id == 178 && Boolean.TRUE.equals(data.get("check_updates")))
            return obj("data", s.updateVersion != null ? obj("status", "update_available", "version", s.updateVersion) : obj("status", "no_update"));
        if (id == 178 && Boolean.TRUE.equals(data.get("need_update"))) {
            if (s.updateVersion != null) reboot(s.updateVersion);
            return obj("data", obj("status", s.updateVersion != null ? 20 : 55));
        }
        if (id != 74) return null;
        // one MAC filter entry; the blank placeholder (mac null) adds nothing
        if (data.get("mac") instanceof String)
            setRule((String) data.get("mac"), (String) data.get("hostname"), "DROP".equals(data.get("enable")) && !Boolean.FALSE.equals(data.get("state")));
        return obj("status", 20);
    }

    private Map<String, Object> wifiJson() {
        Map<String, Object> m = new LinkedHashMap<>();
        for (boolean five : new boolean[]{false, true}) {
            List<Object> nets = new ArrayList<>();
            for (Wifi w : state.band(five)) nets.add(obj("SSID", w.ssid, "WPAPSK", w.password, "AuthMode", w.auth));
            if (!five || !nets.isEmpty()) m.put(five ? "5G_mbssid" : "mbssid", nets);
        }
        return m;
    }

    private void setRule(String mac, String name, boolean blocked) {
        Client c = state.client(mac);
        if (c == null) {
            state.clients.add(c = new Client(name, mac.toUpperCase(), "", "lan", 1));
            c.connected = false;
        }
        c.filtered = true;
        c.blocked = blocked;
    }

    // ---- DSYSINIT: /cpe JSON-RPC over a TR-181-like parameter tree built from the state

    private Reply cpe(Req r) {
        Map<String, Object> c = Json.map(Json.parse(r.text())), p = Json.map(c.get("params"));
        String method = (String) c.get("method"), user = userOf((String) c.get("token"));
        List<?> names = (List<?>) p.getOrDefault("ParameterNames", List.of());
        boolean anonymous = method.equals("GetParameterValues") // the login screen's reads need no token
                && names.stream().allMatch(n -> ((String) n).startsWith("Device.DeviceInfo.") || ((String) n).startsWith("Device.Users"));
        Map<String, Object> result, rep = obj("jsonrpc", "2.0", "id", c.get("id"));
        if (user == null && !anonymous) {
            rep.put("error", obj("code", 401, "message", "Unauthorized"));
            return json(200, rep);
        }
        switch (method) {
            case "GetParameterValues":
            case "GetParameterAttributes":
                List<Object> list = new ArrayList<>();
                params(user).forEach((k, v) -> {
                    if (names.stream().anyMatch(n -> under(k, (String) n)))
                        list.add(method.equals("GetParameterValues") ? obj("Name", k, "Value", v) : obj("Name", k, "Notification", 0, "AccessList", List.of()));
                });
                result = obj("Status", 0, "ParameterList", list);
                break;
            case "ApplyDifference":
                Map<String, Object> flat = new LinkedHashMap<>();
                flatten("", p.get("ConfigDifference"), flat);
                result = obj("Status", apply(flat) ? 0 : 9005);
                break;
            case "Download":
                boolean ok = state.updateVersion != null && "Firmware".equals(p.get("FileType"))
                        && params(user).get("Device.Services.Autoupdate.FirmwareURL").equals(p.get("URL"));
                if (ok) reboot(state.updateVersion);
                result = obj("Status", ok ? 0 : 9010);
                break;
            default:
                rep.put("error", obj("code", -32601, "message", "no method"));
                return json(200, rep);
        }
        rep.put("result", result);
        return json(200, rep);
    }

    private static boolean under(String param, String name) {
        return param.equals(name) || param.startsWith(name.endsWith(".") ? name : name + ".");
    }

    private static void put(Map<String, Object> p, String prefix, Object... kv) {
        for (int i = 0; i < kv.length; i += 2) p.put(prefix + kv[i], kv[i + 1]);
    }

    private Map<String, Object> params(String user) {
        State s = state;
        Map<String, Object> p = new LinkedHashMap<>();
        put(p, "Device.DeviceInfo.", "ModelName", s.modelName, "SoftwareVersion", s.version, "DefaultConfig", s.factorySettings);
        List<String> users = s.userNames();
        put(p, "Device.Users.", "CurrentUser", user != null ? user : s.adminUser, "User.max_instance", users.size());
        for (int i = 1; i <= users.size(); i++) p.put("Device.Users.User." + i + ".Username", users.get(i - 1));
        put(p, "Device.Network.", "Group.1.DomainName", s.domainName, "Interface.max_instance", 2,
                "Interface.1.Name", "LAN", "Interface.2.Name", "WAN");
        // Radio 1 is 2.4 GHz, radio 2 is 5 GHz; network k of the state is APProfile k
        p.put("Device.WiFi.Radio.max_instance", 2);
        for (int r = 1; r <= 2; r++) {
            List<Wifi> band = s.band(r == 2);
            String radio = "Device.WiFi.Radio." + r + ".";
            put(p, radio, "OperatingFrequencyBand", r == 2 ? "5GHz" : "2.4GHz", "Enable", band.stream().anyMatch(w -> w.enabled),
                    "AccessPoint.max_instance", band.size());
            for (int m = 1; m <= band.size(); m++)
                put(p, radio + "AccessPoint." + m + ".", "Profile", "Device.WiFi.APProfile." + (s.wifi.indexOf(band.get(m - 1)) + 1) + ".",
                        "Enable", band.get(m - 1).enabled, "Statistics", "Device.Statistics.WiFi.Radio." + r + ".AccessPoint." + m + ".");
        }
        p.put("Device.WiFi.APProfile.max_instance", s.wifi.size());
        for (int k = 1; k <= s.wifi.size(); k++) {
            Wifi w = s.wifi.get(k - 1);
            put(p, "Device.WiFi.APProfile." + k + ".", "SSID", w.ssid, "Security.KeyPassphrase", w.password, "Security.ModeEnabled", w.auth);
        }
        int n = 0;
        Map<String, Integer> associated = new HashMap<>();
        for (Client c : s.clients) {
            if (!c.connected) continue;
            String port = c.lan() ? "Device.Switch.Port." + c.port + "." : apPath(c.net);
            put(p, "Device.Statistics.Neighbours." + ++n + ".", "Flags", "reachable", "Port", port, "IPAddress", c.ip,
                    "Interface", "Device.Network.Interface.1.", "MACAddress", c.mac, "Hostname", c.hostname);
            if (c.lan()) continue;
            String st = port.replace("Device.WiFi.", "Device.Statistics.WiFi.") + "AssociatedDevice.";
            put(p, st + associated.merge(st, 1, Integer::sum) + ".", "MACAddress", c.mac, "SignalStrength", c.signal,
                    "ConnectTime", c.online, "Active", true, "TotalBytesReceived", c.rx, "TotalBytesTransmitted", c.tx);
        }
        p.put("Device.Statistics.Neighbours.max_instance", n);
        for (int i = 1; i <= s.lanPorts; i++)
            put(p, "Device.Switch.Port." + i + ".", "Alias", "LAN" + i, "Status", portUp(i) ? "Enabled" : "Disabled");
        // MAC filter: Device.Firewall.MACFilter.N.{MACAddress,Action,Name,Enable}
        List<Client> rules = s.filter();
        p.put("Device.Firewall.MACFilter.max_instance", rules.size());
        for (int i = 1; i <= rules.size(); i++) {
            Client c = rules.get(i - 1);
            put(p, "Device.Firewall.MACFilter." + i + ".", "MACAddress", c.mac, "Action", c.blocked ? "DROP" : "ACCEPT", "Name", c.hostname, "Enable", true);
        }
        String url = s.updateVersion == null ? "" : "http://" + (s.updateServer != null ? s.updateServer : s.lanIp)
                + "/" + s.modelId + "/" + s.updateVersion + ".bin";
        boolean processing = System.currentTimeMillis() < checkUntil;
        put(p, "Device.Services.Autoupdate.", "Check", processing,
                "FirmwareStatus", processing ? "Processing" : !checked ? "Idle" : s.updateVersion != null ? "Available" : "UpToDate",
                "FirmwareVersion", s.updateVersion != null ? s.updateVersion : "", "FirmwareURL", url, "FirmwareMD5", url.isEmpty() ? "" : md5(url));
        return p;
    }

    private String apPath(int k) {
        Wifi w = state.wifi.get(k);
        boolean five = w.band.startsWith("5");
        return "Device.WiFi.Radio." + (five ? 2 : 1) + ".AccessPoint." + (state.band(five).indexOf(w) + 1) + ".";
    }

    private static void flatten(String prefix, Object v, Map<String, Object> out) {
        if (v instanceof Map) Json.map(v).forEach((k, x) -> flatten(prefix.isEmpty() ? k : prefix + "." + k, x, out));
        else out.put(prefix, v);
    }

    /** Writes the changed parameters back into the state; false when one is unknown or read-only. */
    private boolean apply(Map<String, Object> flat) {
        State s = state;
        Map<Integer, Map<String, Object>> rules = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : flat.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            Matcher m;
            if (k.equals("Device.Services.Autoupdate.Check")) {
                checked |= Boolean.TRUE.equals(v);
                if (Boolean.TRUE.equals(v)) checkUntil = System.currentTimeMillis() + 1500;
            } else if (k.equals("Device.Network.Group.1.DomainName")) s.domainName = (String) v;
            else if (k.equals("Device.Users.User.1.Password")) s.adminPassword = (String) v;
            else if ((m = Pattern.compile("Device\\.WiFi\\.APProfile\\.(\\d+)\\.(SSID|Security\\.KeyPassphrase|Security\\.ModeEnabled)").matcher(k)).matches()
                    && Integer.parseInt(m.group(1)) <= s.wifi.size()) {
                Wifi w = s.wifi.get(Integer.parseInt(m.group(1)) - 1);
                if (m.group(2).equals("SSID")) w.ssid = (String) v;
                else if (m.group(2).endsWith("Passphrase")) w.password = (String) v;
                else w.auth = (String) v;
            } else if ((m = Pattern.compile("Device\\.Firewall\\.MACFilter\\.(\\d+)(?:\\.(\\w+))?").matcher(k)).matches()) {
                Map<String, Object> rule = rules.computeIfAbsent(Integer.parseInt(m.group(1)), i -> new HashMap<>());
                rule.put(m.group(2) == null ? "delete" : m.group(2), v);
            } else if (!k.equals("Device.Firewall.MACFilter.max_instance")) return false;
        }
        List<Client> filter = s.filter();
        rules.forEach((n, rule) -> { // an entry is found by its MAC, else by its number
            Object mac = rule.get("MACAddress");
            if (mac instanceof String && s.client((String) mac) == null) setRule((String) mac, (String) rule.get("Name"), false);
            Client c = mac instanceof String ? s.client((String) mac) : n <= filter.size() ? filter.get(n - 1) : null;
            if (c == null) return;
            c.filtered = !rule.containsKey("delete");
            if (rule.containsKey("Action")) c.blocked = "DROP".equals(rule.get("Action"));
            if (Boolean.FALSE.equals(rule.get("Enable")) || !c.filtered) c.blocked = false;
        });
        if (flat.keySet().stream().anyMatch(k -> !k.startsWith("Device.Services."))) s.factorySettings = false;
        return true;
    }

    // nests the parameters under an area: "Device.Switch." -> {"Device":{"Switch":{"Port":{"1":{...}}}}}
    @SuppressWarnings("unchecked")
    private static Map<String, Object> nest(Map<String, Object> params, String area) {
        Map<String, Object> root = new LinkedHashMap<>();
        params.forEach((k, v) -> {
            if (!under(k, area)) return;
            String[] parts = k.split("\\.");
            Map<String, Object> node = root;
            for (int i = 0; i < parts.length - 1; i++)
                node = (Map<String, Object>) node.computeIfAbsent(parts[i], x -> new LinkedHashMap<String, Object>());
            node.put(parts[parts.length - 1], v);
        });
        return root;
    }

    // ---- SOMOV2: HTTP probe and local firmware upload; TCP 9999 XOR exchange

    private Reply somov2Http(Req r) {
        State s = state;
        if (r.path.equals("/index.cgi") && r.query.containsKey("v2"))
            return json(200, obj("fw_name", s.modelName, "fw_version", s.version));
        if (r.path.equals("/index.cgi") && r.query.containsKey("check_auth")) {
            if (!s.adminUser.equals(r.query.get("update_login")) || !s.adminPassword.equals(r.query.get("update_password")))
                return json(401, obj("auth", false));
            String sid = UUID.randomUUID().toString();
            fwSessions.add(sid);
            return json(200, obj("auth", true)).h("Set-Cookie", "fw_session=" + sid + "; Path=/");
        }
        boolean post = r.method.equals("POST") && (r.path.equals("/fwupdate.cgi") || r.path.equals("/index.cgi"));
        if (!post) return notFound();
        if (!fwSessions.contains(r.cookies.get("fw_session"))) return json(401, obj("auth", false));
        if (r.path.equals("/fwupdate.cgi")) { // multipart: one part, field "firmware"
            String body = new String(r.body, ISO_8859_1);
            int start = body.indexOf("\r\n\r\n"), end = body.lastIndexOf("\r\n--");
            if (start < 0 || end < start) return json(400, obj("answer_status", -1));
            firmware = Arrays.copyOfRange(r.body, start + 4, end);
            return json(200, obj("duration", s.rebootSeconds * 1000 + 2000));
        }
        Map<String, String> f = parseForm(r.text());
        if (!"fwupdate".equals(f.get("target")) || firmware == null) return json(200, obj("answer_status", -1));
        if ("update".equals(f.get("action"))) {
            // the image's first line names its version when it is one; else it is the available update
            String first = new String(firmware, ISO_8859_1).split("\n", 2)[0].trim();
            reboot(first.matches("\\d+(\\.\\d+)+") ? first : s.updateVersion);
            firmware = null;
        }
        return json(200, obj("answer_status", 20));
    }

    private void serveTcp(InputStream in, OutputStream out) throws IOException {
        // auth: CA BA CA BA 02, login[32], password[32], zero-padded; the reply is 6 plain bytes
        byte[] a = in.readNBytes(69);
        if (a.length < 69 || (a[0] & 0xff) != 0xCA || (a[1] & 0xff) != 0xBA) return;
        String login = cString(a, 5), password = cString(a, 37);
        boolean admin, anonymous = login.equals("anonymous") && password.equals("anonymous");
        synchronized (state) {
            admin = login.equals(state.adminUser) && password.equals(state.adminPassword);
        }
        out.write((admin || anonymous ? "OK\0\0\0\0" : "DENIED").getBytes(ISO_8859_1));
        out.flush();
        if (!admin && !anonymous) return;
        // command: XOR'd text, then the plain marker _E_N_D_
        ByteArrayOutputStream cmd = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            cmd.write(b);
            byte[] c = cmd.toByteArray();
            if (c.length < END.length || !Arrays.equals(c, c.length - END.length, c.length, END, 0, END.length)) continue;
            String reply;
            synchronized (state) {
                reply = somov2Command(new String(xor(Arrays.copyOf(c, c.length - END.length)), UTF_8).split("\0", -1), admin);
            }
            out.write(xor(reply.getBytes(UTF_8)));
            out.flush();
            return;
        }
    }

    private static String cString(byte[] b, int from) {
        int end = from;
        while (end < from + 32 && b[end] != 0) end++;
        return new String(b, from, end - from, ISO_8859_1);
    }

    private static byte[] xor(byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ XOR_KEY[i % XOR_KEY.length]);
        return out;
    }

    // "3\0 1\0 code": status; "3\0 2\0 code.1\0 json": parameter; "3\0 code\0 -": settings.
    // The reply is "code\0payload"; any code but 20 is a refusal to the client. Anonymous reads only 67.
    private String somov2Command(String[] t, boolean admin) {
        State s = state;
        String ok = "20\0", denied = "40";
        if (t.length < 3 || !t[0].equals("3")) return "1";
        if (t[2].equals("-")) // settings 41: the factory-settings flag, as the code alone
            return !admin ? denied : t[1].equals("41") && s.factorySettings ? "20" : "21";
        if (t[1].equals("1")) {
            if (t[2].equals("67")) return ok + Json.write(obj("fw_name", s.modelName, "fw_version", s.version,
                    "fw_device_id", s.modelId, "fw_date", s.buildDate, "sn", s.serialNumber, "factory_wan_mac", s.mac));
            if (!admin) return denied;
            if (t[2].equals("35")) return ok + Json.write(wifiJson());
            if (t[2].equals("178")) return s.updateServer == null ? "21" : ok + Json.write(obj("server", s.updateServer));
            return "1";
        }
        if (!admin || !t[1].equals("2") || t.length < 4 || !t[2].startsWith("178.")) return admin ? "1" : denied;
        Map<String, Object> v = Json.map(Json.parse(t[3]));
        if (Boolean.TRUE.equals(v.get("check_updates")))
            return ok + Json.write(s.updateVersion != null ? obj("status", "update_available", "version", s.updateVersion) : obj("status", "no_update"));
        if (!Boolean.TRUE.equals(v.get("need_update"))) return "1";
        if (s.updateVersion == null) return "55";
        reboot(s.updateVersion);
        return "20";
    }

    // ---- firmware update: the device drops off for rebootSeconds (its ports refuse connections),
    // then comes back with the new version

    private void reboot(String newVersion) {
        Thread t = new Thread(() -> {
            try {
                Thread.sleep(300); // lets the reply go out first
                down = true;
                closeListeners();
                Thread.sleep(state.rebootSeconds * 1000L);
            } catch (InterruptedException e) {
                return;
            }
            synchronized (state) {
                if (newVersion != null && newVersion.equals(state.updateVersion)) state.updateVersion = null;
                if (newVersion != null) state.version = newVersion;
                nonces.clear();
                sessions.clear();
                tokens.clear();
                refreshTokens.clear();
                fwSessions.clear();
                checked = false;
            }
            down = false;
            try {
                synchronized (this) {
                    if (pool.isShutdown()) return; // stopped meanwhile
                    listen(port, false);
                    if (family.equals("somov2")) listen(SOMOV2_TCP_PORT, true);
                }
            } catch (IOException ignored) { }
        }, "stand-in-reboot");
        t.setDaemon(true);
        t.start();
    }

    // the configuration backup (/config_load), as JSON text
    private Map<String, Object> config() {
        State s = state;
        List<Object> wifi = new ArrayList<>(), filter = new ArrayList<>();
        for (Wifi w : s.wifi) wifi.add(obj("ssid", w.ssid, "password", w.password, "band", w.band, "auth", w.auth, "enabled", w.enabled));
        for (Client c : s.filter()) filter.add(obj("mac", c.mac, "name", c.hostname, "action", c.blocked ? "DROP" : "ACCEPT"));
        return obj("model", s.modelId, "version", s.version, "user", s.adminUser, "password", s.adminPassword,
                "domainName", s.domainName, "wifi", wifi, "macfilter", filter);
    }

    // POST /config_restore, multipart with one part "file": a backup /config_load gave, whose settings the state takes
    private Reply restore(Req r) {
        State s = state;
        String body = new String(r.body, ISO_8859_1);
        // The file is taken as everything between the first blank line and the last CRLF followed
        // by two dashes. The boundary from Content-Type is never read, so a body with several
        // parts yields all of them after the first part's headers, where multipart/form-data
        // parsing would split on the boundary.
        int start = body.indexOf("\r\n\r\n"), end = body.lastIndexOf("\r\n--");
        if (start < 0 || end < start) return json(400, obj("error", obj("code", 400, "message", "no file")));
        Map<String, Object> c = Json.map(Json.parse(new String(Arrays.copyOfRange(r.body, start + 4, end), UTF_8)));
        s.adminPassword = (String) c.get("password");
        s.domainName = (String) c.get("domainName");
        s.wifi.clear();
        for (Object o : (List<?>) c.get("wifi")) {
            Map<String, Object> w = Json.map(o);
            Wifi n = new Wifi((String) w.get("ssid"), (String) w.get("password"), (String) w.get("band"), (String) w.get("auth"));
            n.enabled = Boolean.TRUE.equals(w.get("enabled"));
            s.wifi.add(n);
        }
        for (Client cl : s.clients) cl.filtered = cl.blocked = false;
        for (Object o : (List<?>) c.get("macfilter")) {
            Map<String, Object> f = Json.map(o);
            setRule((String) f.get("mac"), (String) f.get("name"), "DROP".equals(f.get("action")));
        }
        return json(200, obj("result", obj("status", 20)));
    }

    private static String md5(String s) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static Reply json(int code, Object o) { return new Reply(code, "application/json", Json.write(o)); }

    private static Reply notFound() { return new Reply(404, "text/plain", "not found"); }

    // ---- state

    public static class State {
        public String modelName = "SR-100", modelId = "SR_100", version = "1.0.0", buildDate = "2024-01-15",
                serialNumber = "SR100000001", hwRevision = "A1", mac = "02:00:00:00:00:01", lang = "en";
        public String adminUser = "admin", adminPassword = "admin", domainName = "router.local";
        public Map<String, String> users = new LinkedHashMap<>(); // the users besides the admin: name -> password
        public String wanName = "WAN", wanStatus = "Connected", wanIp = "10.0.0.2", wanMask = "255.255.255.0",
                wanMac = "02:00:00:00:00:02", lanIp = "127.0.0.1"; // wanStatus: Connected | Disconnected | CableDisconnected
        public int lanPorts = 4, accessTimeout = 600, rebootSeconds = 5;
        public String updateVersion, updateServer; // the available firmware; the SOMOV2 update server host:port
        public boolean factorySettings;
        public String uiVersion = "1.0.0", uiColor = "#1565C0", uiStart = "/admin/index.html";
        public Map<String, String> languages = new LinkedHashMap<>(Map.of("en", "English"));
        public String autoconfMore = ""; // more autoconf.js entries, such as ", WIFI: {BANDS: 2}"
        public Map<String, Boolean> modules = new LinkedHashMap<>(); // /drcu_support.json
        public List<Wifi> wifi = new ArrayList<>(List.of(new Wifi("Home", "homepass1", "2.4GHz", "psk"),
                new Wifi("Home-5G", "homepass1", "5GHz", "psk")));
        public List<Client> clients = new ArrayList<>(List.of(new Client("phone", "02:00:00:00:01:01", "192.168.0.100", "wifi", 0),
                new Client("laptop", "02:00:00:00:01:02", "192.168.0.101", "lan", 1),
                new Client("tv", "02:00:00:00:01:03", "192.168.0.102", "wifi", 1)));

        /** The admin first, then the other users. */
        public List<String> userNames() {
            List<String> out = new ArrayList<>(List.of(adminUser));
            out.addAll(users.keySet());
            return out;
        }

        /** A known user's password; null for a name the router doesn't know. */
        public String password(String user) {
            return adminUser.equals(user) ? adminPassword : users.get(user);
        }

        public List<Wifi> band(boolean fiveGhz) {
            List<Wifi> out = new ArrayList<>();
            for (Wifi w : wifi) if (w.band.startsWith("5") == fiveGhz) out.add(w);
            return out;
        }

        /** The MAC filter: clients with a filter entry, in list order. */
        public List<Client> filter() {
            List<Client> out = new ArrayList<>();
            for (Client c : clients) if (c.filtered || c.blocked) out.add(c);
            return out;
        }

        public Client client(String mac) {
            for (Client c : clients) if (c.mac.equalsIgnoreCase(mac)) return c;
            return null;
        }
    }

    public static class Wifi {
        public String ssid, password, band, auth; // band "2.4GHz" | "5GHz"
        public boolean enabled = true;

        public Wifi(String ssid, String password, String band, String auth) {
            this.ssid = ssid;
            this.password = password;
            this.band = band;
            this.auth = auth;
        }
    }

    public static class Client {
        public String hostname, mac, ip, type;  // type "wifi" | "lan"
        public int net, port = 1;               // wifi: index into State.wifi; lan: switch port
        public int signal = 80, online = 600;   // signal in percent, seconds connected
        public long rx = 1_000_000, tx = 200_000;
        public boolean connected = true, blocked, filtered;

        public Client(String hostname, String mac, String ip, String type, int netOrPort) {
            this.hostname = hostname;
            this.mac = mac;
            this.ip = ip;
            this.type = type;
            if (lan()) port = netOrPort;
            else net = netOrPort;
        }

        boolean lan() { return "lan".equals(type); }
    }

    static final class Req {
        String method, path;
        Map<String, String> query, headers = new HashMap<>(), cookies = new HashMap<>();
        byte[] body;

        String text() { return new String(body, UTF_8); }
    }

    static final class Reply {
        final int code;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int code, String type, String body) {
            this.code = code;
            this.type = type;
            this.body = body.getBytes(UTF_8);
        }

        Reply h(String name, String value) {
            headers.put(name, value);
            return this;
        }
    }

    // ---- just enough JSON: objects, arrays, strings, numbers, booleans, null

    static final class Json {
        private final String s;
        private int i;

        private Json(String s) { this.s = s; }

        /**
         * Text after the first value is ignored, and the number scan accepts forms JSON forbids,
         * such as a leading plus that parses "+1" as 1.0; a standard JSON parser rejects both.
         */
        static Object parse(String s) { return new Json(s).value(); }

        @SuppressWarnings("unchecked")
        static Map<String, Object> map(Object o) { return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>(); }

        private char next() { // the next non-blank character, left unread
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        private Object value() {
            char c = next();
            if (c == '{' || c == '[') {
                Map<String, Object> m = new LinkedHashMap<>();
                List<Object> l = new ArrayList<>();
                i++;
                if (next() == (c == '{' ? '}' : ']')) i++;
                else do {
                    if (c == '[') l.add(value());
                    else {
                        next();
                        String k = string();
                        next();
                        i++; // ':'
                        m.put(k, value());
                    }
                    next();
                } while (s.charAt(i++) == ',');
                return c == '{' ? m : l;
            }
            if (c == '"') return string();
            for (String w : new String[]{"true", "false", "null"})
                if (s.startsWith(w, i)) {
                    i += w.length();
                    return w.equals("null") ? null : Boolean.valueOf(w);
                }
            int start = i;
            while (i < s.length() && "+-.eE0123456789".indexOf(s.charAt(i)) >= 0) i++;
            String n = s.substring(start, i);
            if (n.isEmpty()) throw new IllegalArgumentException("bad JSON at " + start);
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            StringBuilder b = new StringBuilder();
            i++;
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else if ("nrtbf".indexOf(c) >= 0) c = "\n\r\t\b\f".charAt("nrtbf".indexOf(c));
                }
                b.append(c);
            }
            return b.toString();
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            if (o instanceof Map) {
                for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
                    b.append(b.length() > 0 ? "," : "").append(write(String.valueOf(e.getKey()))).append(':').append(write(e.getValue()));
                return "{" + b + "}";
            }
            if (o instanceof List) {
                for (Object x : (List<?>) o) b.append(b.length() > 0 ? "," : "").append(write(x));
                return "[" + b + "]";
            }
            // A Double NaN or infinity is written as the bare words NaN or Infinity, for which
            // JSON has no form.
            if (!(o instanceof String)) return String.valueOf(o);
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') b.append('\\').append(c);
                else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                else b.append(c);
            }
            return "\"" + b + "\"";
        }
    }
}
