/*
 * STAND-IN for the TorroTix Deploy server, an outside host that cannot be had here. It answers only
 * the requests udclient (com.torrotix.ds.client.DeployCLI) sends, keeps everything in memory, and
 * uses only JDK classes:
 *   GET  /cli/commands                           the command definitions (commands.json beside this file)
 *   POST /cli/login, /cli/logout                 issue a session token (the response body) / drop it
 *   POST /cli-internal/version/addVersionFilesFull  multipart entryMetadata + entryContent-<hash> parts
 *   GET  /cli/version/downloadArtifacts          the version's files as a zip, or one file (singleFilePath)
 *   PUT|GET /cli/component/{component}/property  set (JSON body name, value) / get (?name=) a property
 * Every request needs Basic credentials: the user and password given at start, or user
 * PasswordIsAuthToken with a password {"token": "..."} holding a token that login issued; else 401.
 *
 * Start: java stubs/deploy-server/com/torrotix/ds/stub/DeployServerStub.java <port> <user> <password> [commands.json]
 */
package com.torrotix.ds.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class DeployServerStub {
    private final byte[] commands;
    private final String user;
    private final String password;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, Map<String, byte[]>> versions = new ConcurrentHashMap<>();
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private HttpServer server;

    public DeployServerStub(File commandsFile, String user, String password) throws IOException {
        this.commands = Files.readAllBytes(commandsFile.toPath());
        this.user = user;
        this.password = password;
    }

    public static void main(String[] args) throws IOException {
        File commandsFile = new File(args.length > 3 ? args[3] : "stubs/deploy-server/com/torrotix/ds/stub/commands.json");
        int port = new DeployServerStub(commandsFile, args[1], args[2]).start(Integer.parseInt(args[0]));
        System.out.println("Deploy server stand-in listening on http://127.0.0.1:" + port);
    }

    /** Listens on 127.0.0.1 at the port (0: any free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String token = authenticate(ex.getRequestHeaders().getFirst("Authorization"));
            Matcher property = Pattern.compile("/cli/component/([^/]+)/property").matcher(path);
            if (token == null) {
                ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"deploy\"");
                send(ex, 401, "Unauthorized");
            }
            else if (path.equals("/cli/commands")) {
                send(ex, 200, commands, "application/json");
            }
            else if (path.equals("/cli/login")) {
                String newToken = UUID.randomUUID().toString();
                tokens.add(newToken);
                send(ex, 200, newToken);
            }
            else if (path.equals("/cli/logout")) {
                tokens.remove(token);
                send(ex, 200, "");
            }
            else if (path.equals("/cli-internal/version/addVersionFilesFull")) {
                addVersionFiles(ex, body);
            }
            else if (path.equals("/cli/version/downloadArtifacts")) {
                downloadArtifacts(ex, query);
            }
            else if (property.matches() && method.equals("PUT")) {
                String json = new String(body, UTF_8);
                properties.put(property.group(1) + "/" + jsonString(json, "name"), Objects.toString(jsonString(json, "value"), ""));
                send(ex, 200, "");
            }
            else if (property.matches() && properties.containsKey(property.group(1) + "/" + query.get("name"))) {
                send(ex, 200, properties.get(property.group(1) + "/" + query.get("name")));
            }
            else {
                send(ex, 404, "Not found: " + method + " " + path);
            }
        }
        catch (Exception e) {
            send(ex, 500, e.toString());
        }
    }

    /** Returns "" for the user and password, the token for a known token, else null. */
    private String authenticate(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return null;
        }
        String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()), UTF_8).split(":", 2);
        if (credentials.length == 2 && credentials[0].equals("PasswordIsAuthToken")) {
            String token = jsonString(credentials[1], "token");
            return tokens.contains(String.valueOf(token)) ? token : null;
        }
        return credentials.length == 2 && credentials[0].equals(user) && credentials[1].equals(password) ? "" : null;
    }

    private void addVersionFiles(HttpExchange ex, byte[] body) throws IOException {
        String contentType = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] boundary = ("--" + contentType.replaceFirst(".*boundary=([^;]+).*", "$1")).getBytes(UTF_8);
        List<String> metadata = new ArrayList<>();
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, boundary, 0);
        int next;
        while (start >= 0 && (next = indexOf(body, boundary, start + boundary.length)) >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(UTF_8), start);
            String headers = new String(body, start, headersEnd - start, UTF_8);
            String name = headers.replaceFirst("(?s).*?; name=\"([^\"]*)\".*", "$1");
            byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            if (name.equals("entryMetadata")) {
                metadata.add(new String(content, UTF_8));
            }
            else {
                parts.put(name, content);
            }
            start = next;
        }
        Map<String, byte[]> files = new TreeMap<>();
        for (String json : metadata) {
            if ("REGULAR".equals(jsonString(json, "type"))) {
                String hash = jsonString(json, "contentHash");
                byte[] content = parts.get("entryContent-" + hash.substring(hash.lastIndexOf(':') + 1));
                if (content == null) {
                    send(ex, 400, "No content sent for " + jsonString(json, "path"));
                    return;
                }
                files.put(jsonString(json, "path"), content);
            }
        }
        byte[] component = parts.get("component");
        String key = versionKey(component == null ? null : new String(component, UTF_8), new String(parts.get("version"), UTF_8));
        versions.computeIfAbsent(key, k -> new ConcurrentHashMap<>()).putAll(files);
        send(ex, 200, "");
    }

    private void downloadArtifacts(HttpExchange ex, Map<String, String> query) throws IOException {
        Map<String, byte[]> files = versions.get(versionKey(query.get("component"), query.get("version")));
        String single = query.get("singleFilePath");
        if (files == null || (single != null && !files.containsKey(single))) {
            send(ex, 404, "Not found");
        }
        else if (single != null) {
            send(ex, 200, files.get(single), "application/octet-stream");
        }
        else {
            ByteArrayOutputStream zipBytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(zipBytes)) {
                for (Map.Entry<String, byte[]> file : new TreeMap<>(files).entrySet()) {
                    zip.putNextEntry(new ZipEntry(file.getKey()));
                    zip.write(file.getValue());
                    zip.closeEntry();
                }
            }
            send(ex, 200, zipBytes.toByteArray(), "application/zip");
        }
    }

    private static String versionKey(String component, String version) {
        return component == null ? version : component + "/" + version;
    }

    /** The string value of a key in flat JSON, unescaped; null when absent. */
    private static String jsonString(String json, String key) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] nameValue = pair.split("=", 2);
            query.put(URLDecoder.decode(nameValue[0], UTF_8), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], UTF_8) : "");
        }
        return query;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            int j = 0;
            while (j < pattern.length && data[i + j] == pattern[j]) {
                j++;
            }
            if (j == pattern.length) {
                return i;
            }
        }
        return -1;
    }

    private static void send(HttpExchange ex, int code, String body) throws IOException {
        send(ex, code, body.getBytes(UTF_8), "text/plain; charset=UTF-8");
    }

    private static void send(HttpExchange ex, int code, byte[] body, String contentType) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }
}
