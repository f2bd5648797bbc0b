// A small stand-in for the backup service, which the client cannot reach here.
// Serves a data folder over HTTP for manual runs and tests:
//   java stubs/BackupServer.java <data folder> <port>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class BackupServer {

    /** Thrown to answer with an HTTP status other than 200. */
    static class Status extends RuntimeException {
        final int code;
        Status(int code, String msg) { super(msg); this.code = code; }
    }

    private final Path data;
    private final Map<String, String> sessions = new ConcurrentHashMap<>(); // session -> user
    private final SecureRandom random = new SecureRandom();

    BackupServer(Path data) { this.data = data; }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
        System.out.println("Listening on port " + server.getAddress().getPort());
    }

    public static HttpServer start(Path data, int port) throws IOException {
        BackupServer backup = new BackupServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "backup-stub");
            t.setDaemon(true);
            return t;
        }));
        server.createContext("/", backup::handle);
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            Map<String, String> q = query(ex.getRequestURI().getRawQuery());
            String op = ex.getRequestURI().getPath().replaceFirst("^/", "");
            try {
                switch (op) {
                    case "account" -> send(ex, account(auth(q)));
                    case "metadata" -> sendFile(ex, auth(q).resolve("metadata")
                            .resolve(q.getOrDefault("device", "")).resolve(q.getOrDefault("name", "")));
                    case "login" -> {
                        auth(q);
                        String id = UUID.randomUUID().toString();
                        sessions.put(id, q.get("user"));
                        send(ex, id);
                    }
                    case "logout" -> { sessions.remove(q.get("session")); send(ex, ""); }
                    case "list" -> send(ex, list(folder(q)));
                    case "searchFolder" -> send(ex, search(folder(q), null));
                    case "searchByName" ->
                            send(ex, search(folder(q), q.getOrDefault("needle", "").toLowerCase(Locale.ROOT)));
                    case "download" -> download(ex, q);
                    default -> throw new Status(404, "unknown operation");
                }
            } catch (Status s) {
                byte[] body = s.getMessage().getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(s.code, body.length);
                ex.getResponseBody().write(body);
            } catch (Exception e) {
                if (ex.getResponseCode() == -1) ex.sendResponseHeaders(500, -1);
            }
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw == null) return q;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
            q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return q;
    }

    /** Checks user and key; returns the user's folder. */
    private Path auth(Map<String, String> q) throws IOException {
        String user = q.getOrDefault("user", ""), key = q.getOrDefault("key", "");
        Path keyFile = data.resolve(user).resolve("key");
        if (user.isEmpty() || !Files.isRegularFile(keyFile)
                || !Files.readString(keyFile).trim().equals(key)) throw new Status(401, "bad user or key");
        return data.resolve(user);
    }

    /** Resolves the session's user and the folder `path` (/<device>/<folders...>) below its devices. */
    private Path folder(Map<String, String> q) {
        String user = sessions.get(q.getOrDefault("session", ""));
        if (user == null) throw new Status(401, "unknown session");
        Path dir = devicePath(data.resolve(user).resolve("devices"), q.getOrDefault("path", "/"));
        if (!Files.isDirectory(dir)) throw new Status(404, "no such folder");
        return dir;
    }

    private static Path devicePath(Path base, String path) {
        for (String part : path.split("/")) if (!part.isEmpty()) base = base.resolve(part);
        return base;
    }

    private String account(Path userDir) throws IOException {
        StringBuilder json = new StringBuilder("{\"devices\":[");
        Path devices = userDir.resolve("devices");
        if (Files.isDirectory(devices)) {
            for (Path d : sorted(devices)) {
                if (!Files.isDirectory(d)) continue;
                long count;
                try (Stream<Path> s = Files.walk(d)) { count = s.filter(Files::isRegularFile).count(); }
                if (json.charAt(json.length() - 1) == '}') json.append(',');
                String name = d.getFileName().toString().replace("\\", "\\\\").replace("\"", "\\\"");
                json.append("{\"name\":\"").append(name).append("\",\"details\":").append(count).append('}');
            }
        }
        return json.append("]}").toString();
    }

    private static List<Path> sorted(Path dir) throws IOException {
        try (Stream<Path> s = Files.list(dir)) { return s.sorted().collect(Collectors.toList()); }
    }

    private String list(Path dir) throws IOException {
        List<String> lines = new ArrayList<>();
        for (Path p : sorted(dir))
            lines.add((Files.isDirectory(p) ? ":" : "") + p.getFileName());
        return String.join("\r\n", lines);
    }

    /** Files below dir (needle null), or files and folders whose name contains the needle. */
    private String search(Path dir, String needle) throws IOException {
        List<String> lines = new ArrayList<>();
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : (Iterable<Path>) s.sorted()::iterator) {
                if (p.equals(dir)) continue;
                boolean folder = Files.isDirectory(p);
                String rel = dir.relativize(p).toString().replace(File.separatorChar, '/');
                if (needle == null) {
                    if (!folder) lines.add(rel);
                } else if (plainName(p.getFileName().toString(), folder).toLowerCase(Locale.ROOT).contains(needle)) {
                    lines.add((folder ? ":" : "") + rel);
                }
            }
        }
        return String.join("\r\n", lines);
    }

    /** A file's stored name less its last two parts (lastModified and size). */
    private static String plainName(String stored, boolean folder) {
        if (folder) return stored;
        int last = stored.lastIndexOf('.');
        int before = last < 0 ? -1 : stored.lastIndexOf('.', last - 1);
        return before < 0 ? stored : stored.substring(0, before);
    }

    private void download(HttpExchange ex, Map<String, String> q) throws Exception {
        Path userDir = auth(q);
        Path device = userDir.resolve("devices").resolve(q.getOrDefault("device", ""));
        Path parent = devicePath(device, q.getOrDefault("parent", "/"));
        Path file = parent.resolve(q.get("name") + "." + q.get("modified") + "." + q.get("size"));
        if (!Files.isRegularFile(file)) throw new Status(404, "no such file");
        byte[] iv = new byte[16];
        random.nextBytes(iv);
        byte[] key = MessageDigest.getInstance("SHA-256")
                .digest(q.getOrDefault("encryptionKey", "").getBytes(StandardCharsets.UTF_8));
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
        ex.sendResponseHeaders(200, iv.length + Files.size(file));
        OutputStream body = ex.getResponseBody();
        body.write(iv);
        try (OutputStream out = new CipherOutputStream(body, cipher)) { Files.copy(file, out); }
    }

    private static void send(HttpExchange ex, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    private static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) throw new Status(404, "no such file");
        ex.sendResponseHeaders(200, Files.size(file));
        try (InputStream in = Files.newInputStream(file)) { in.transferTo(ex.getResponseBody()); }
    }
}
