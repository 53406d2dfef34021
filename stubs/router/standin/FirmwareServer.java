// A stand-in for the SOMOV2 firmware update server the router names (getUpdateServer) and the app's
// FirmwareDownloader reads: plain-text /dislocation, <folder>/exclude, <folder>/latest,
// <folder>/<version>.des and the firmware file itself. It listens on 127.0.0.1 only and serves from
// the state it holds (products, folder, firmware images by version, exclusions); each image's MD5
// is computed from its bytes.
// Start: java stubs/router/standin/FirmwareServer.java --port 8081 --product SR_100 --version 1.1.0
// (then give the stand-in router --update-server 127.0.0.1:8081).
package standin;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.*;

public class FirmwareServer {

    public static void main(String[] args) throws Exception {
        Map<String, String> o = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2) o.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        FirmwareServer server = new FirmwareServer(Integer.parseInt(o.getOrDefault("port", "8081")));
        server.products.add(o.getOrDefault("product", "SR_100"));
        server.addImage(o.getOrDefault("version", "1.1.0"), 300_000);
        server.start();
        System.out.println("Stand-in firmware server on 127.0.0.1:" + server.port + "; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    private final int port;
    private ServerSocket listener;
    public final List<String> products = new ArrayList<>();              // the product ids /dislocation lists
    public String folder = "/firmware/somov2";                           // where they all point
    public final Map<String, byte[]> images = new LinkedHashMap<>();      // version -> image; the last is latest
    public final Map<String, String> exclusions = new LinkedHashMap<>();  // current version -> version to take, "" none

    public FirmwareServer(int port) { this.port = port; }

    public String host() { return "127.0.0.1:" + port; }

    /** An image of the given size whose first line names its version, as the stand-in router reads it. */
    public synchronized void addImage(String version, int size) {
        byte[] image = Arrays.copyOf((version + "\n").getBytes(UTF_8), size);
        for (int i = version.length() + 1; i < size; i++) image[i] = (byte) (i * 31);
        images.put(version, image);
    }

    // plain sockets, one GET per connection: the JDK HttpServer refuses the "//folder" the client sends
    public void start() throws IOException {
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket so = listener.accept();
                    Thread w = new Thread(() -> serve(so), "stand-in-firmware-server");
                    w.setDaemon(true);
                    w.start();
                }
            } catch (IOException closed) { }
        }, "stand-in-firmware-server");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException ignored) { }
    }

    private void serve(Socket so) {
        try (so) {
            BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream(), UTF_8));
            String[] line = in.readLine().split(" ");
            while (!in.readLine().isEmpty()) { } // the headers
            String path = line[1].replaceFirst("\\?.*", "").replaceAll("/+", "/");
            byte[] body;
            synchronized (this) {
                body = reply(path);
            }
            String head = "HTTP/1.1 " + (body == null ? "404 Not Found" : "200 OK") + "\r\nContent-Type: "
                    + (path.endsWith(".bin") ? "application/octet-stream" : "text/plain") + "\r\nContent-Length: "
                    + (body == null ? 0 : body.length) + "\r\nConnection: close\r\n\r\n";
            OutputStream out = so.getOutputStream();
            out.write(head.getBytes(UTF_8));
            if (body != null) out.write(body);
            out.flush();
        } catch (Exception ignored) { }
    }

    private byte[] reply(String path) {
        StringBuilder b = new StringBuilder();
        if (path.equals("/dislocation")) {
            for (String id : products) b.append(id).append(": ").append(folder).append(";\n");
            return b.toString().getBytes(UTF_8);
        }
        if (!path.startsWith(folder + "/")) return null;
        String name = path.substring(folder.length() + 1);
        if (name.equals("exclude")) {
            if (exclusions.isEmpty()) return null;
            exclusions.forEach((from, to) -> b.append(from).append(": ").append(to).append(";\n"));
        } else if (name.equals("latest")) {
            if (images.isEmpty()) return null;
            b.append("link: ").append(new ArrayList<>(images.keySet()).get(images.size() - 1)).append(";\n");
        } else if (name.endsWith(".des") && images.containsKey(name.substring(0, name.length() - 4))) {
            String version = name.substring(0, name.length() - 4);
            b.append("extension: bin;\nversion: ").append(version).append(";\nmd5sum: ").append(md5(images.get(version))).append(";\n");
        } else if (name.endsWith(".bin")) {
            return images.get(name.substring(0, name.length() - 4));
        } else {
            return null;
        }
        return b.toString().getBytes(UTF_8);
    }

    static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(data)) hex.append(String.format("%02x", x));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
