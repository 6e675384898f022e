/*
 * Stands for Google's servers behind utils.DriveBackupManager: the OAuth token endpoint that the
 * server auth code is exchanged at, and the part of the Drive v3 REST API the manager calls in the
 * appDataFolder (files list, create with a resumable upload, get with alt=media, update of the
 * name, delete). Google's servers can't be had here: this one runs on loopback and really keeps,
 * lists, returns and deletes the files it is sent, in memory. No real auth: the token endpoint
 * hands out a token for any code, and the Drive calls need one of the tokens it handed out.
 * Runs and tests point the default SharedPreferences keys driveTokenUrl and driveRootUrl at
 * tokenUrl() and rootUrl().
 */
package com.belrafen.notes.stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;

public class DriveServer {

    static class StoredFile {
        String id, name, mimeType;
        List<String> parents = new ArrayList<>();
        byte[] content = new byte[0];
    }

    private final HttpServer server;
    private final Map<String, StoredFile> files = new LinkedHashMap<>();
    private final Map<String, StoredFile> uploads = new HashMap<>();  // resumable sessions by upload_id
    private final Set<String> tokens = new HashSet<>();
    private int nextId = 1;  // of files and upload sessions

    /** on a free loopback port */
    public DriveServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String rootUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public String tokenUrl() {
        return rootUrl() + "token";
    }

    public void stop() {
        server.stop(0);
    }

    /** names of the stored files */
    public synchronized List<String> names() {
        List<String> names = new ArrayList<>();
        for (StoredFile file : files.values()) names.add(file.name);
        return names;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            if (override != null) method = override;
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            byte[] body = readBody(exchange);

            if (path.equals("/token") && method.equals("POST")) {
                Map<String, String> form = parseForm(new String(body, StandardCharsets.UTF_8));
                // Any code is taken, without the client id, secret or redirect URI check that
                // Google's token endpoint makes, and each call mints a new token.
                if (!"authorization_code".equals(form.get("grant_type")) || form.get("code") == null) {
                    sendError(exchange, 400, "invalid_grant");
                    return;
                }
                String token = "token-" + (tokens.size() + 1);
                tokens.add(token);
                JsonObject json = new JsonObject();
                json.addProperty("access_token", token);
                json.addProperty("token_type", "Bearer");
                // Tokens never expire here despite expires_in, while Google's stop being accepted
                // once that time has passed.
                json.addProperty("expires_in", 3600);
                sendJson(exchange, 200, json);
                return;
            }
            String authorization = exchange.getRequestHeaders().getFirst("Authorization");
            if (authorization == null || !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
                sendError(exchange, 401, "Invalid Credentials");
                return;
            }

            if (path.equals("/drive/v3/files") && method.equals("GET")) {
                JsonArray list = new JsonArray();
                // q, fields and paging parameters are ignored and all matches come back in one
                // page; a file is listed only when its parents hold the space name itself, so one
                // created without parents never shows, whereas Drive puts such files in My Drive.
                String space = query.containsKey("spaces") ? query.get("spaces") : "drive";
                for (StoredFile file : files.values()) {
                    if (file.parents.contains(space)) list.add(metadata(file));
                }
                JsonObject json = new JsonObject();
                json.addProperty("kind", "drive#fileList");
                json.add("files", list);
                sendJson(exchange, 200, json);
            } else if (path.equals("/upload/drive/v3/files") && method.equals("POST")
                    && "resumable".equals(query.get("uploadType"))) {
                // starts an upload session: the metadata now, the content in the PUTs to Location
                StoredFile file = new StoredFile();
                applyMetadata(file, body);
                if (file.mimeType == null) file.mimeType = exchange.getRequestHeaders().getFirst("X-Upload-Content-Type");
                String uploadId = "upload-" + nextId++;
                uploads.put(uploadId, file);
                exchange.getResponseHeaders().set("Location", rootUrl() + "upload/drive/v3/files?uploadType=resumable&upload_id=" + uploadId);
                send(exchange, 200, new byte[0], null);
            } else if (path.equals("/upload/drive/v3/files") && method.equals("PUT") && uploads.containsKey(query.get("upload_id"))) {
                StoredFile file = uploads.get(query.get("upload_id"));
                // Content-Range "bytes first-last/total" or "bytes */total"
                String range = exchange.getRequestHeaders().getFirst("Content-Range");
                long total = body.length;
                if (range != null && !range.endsWith("/*")) total = Long.parseLong(range.substring(range.indexOf('/') + 1));
                // Each PUT body is appended whatever start offset its Content-Range names, where
                // Drive checks the offset; with nothing stored yet the Range reply reads
                // bytes=0--1, where Drive sends no Range header.
                byte[] joined = Arrays.copyOf(file.content, file.content.length + body.length);
                System.arraycopy(body, 0, joined, file.content.length, body.length);
                file.content = joined;
                if (file.content.length < total) {
                    exchange.getResponseHeaders().set("Range", "bytes=0-" + (file.content.length - 1));
                    send(exchange, 308, new byte[0], null);
                } else {
                    uploads.remove(query.get("upload_id"));
                    file.id = "file-" + nextId++;
                    files.put(file.id, file);
                    sendJson(exchange, 200, metadata(file));
                }
            } else if (path.startsWith("/drive/v3/files/")) {
                StoredFile file = files.get(path.substring("/drive/v3/files/".length()));
                if (file == null) {
                    sendError(exchange, 404, "File not found: " + path.substring("/drive/v3/files/".length()));
                } else if (method.equals("GET") && "media".equals(query.get("alt"))) {
                    sendContent(exchange, file.content);
                } else if (method.equals("GET")) {
                    sendJson(exchange, 200, metadata(file));
                } else if (method.equals("PATCH")) {
                    // Parents in a PATCH body replace the list here, while Drive v3 rejects
                    // parents in an update body and takes addParents and removeParents instead.
                    applyMetadata(file, body);
                    sendJson(exchange, 200, metadata(file));
                } else if (method.equals("DELETE")) {
                    files.remove(file.id);
                    send(exchange, 204, new byte[0], null);
                } else {
                    sendError(exchange, 405, method + " " + path);
                }
            } else {
                sendError(exchange, 404, method + " " + path);
            }
        } catch (RuntimeException e) {
            sendError(exchange, 500, String.valueOf(e));
        }
    }

    private static void applyMetadata(StoredFile file, byte[] body) {
        if (body.length == 0) return;
        JsonObject json = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        if (json.has("name")) file.name = json.get("name").getAsString();
        if (json.has("mimeType")) file.mimeType = json.get("mimeType").getAsString();
        if (json.has("parents")) {
            file.parents.clear();
            for (JsonElement parent : json.getAsJsonArray("parents")) file.parents.add(parent.getAsString());
        }
    }

    private static JsonObject metadata(StoredFile file) {
        JsonObject json = new JsonObject();
        json.addProperty("kind", "drive#file");
        json.addProperty("id", file.id);
        json.addProperty("name", file.name);
        json.addProperty("mimeType", file.mimeType);
        return json;
    }

    /** answers a Range request ("bytes=first-last", as the client's downloader sends) with 206 */
    private static void sendContent(HttpExchange exchange, byte[] content) throws IOException {
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range == null || !range.startsWith("bytes=") || content.length == 0) {
            send(exchange, 200, content, "application/octet-stream");
            return;
        }
        String[] bounds = range.substring("bytes=".length()).split("-", -1);
        // A suffix range such as bytes=-500 fails to parse here and ends in the 500 reply, unlike
        // Drive, which serves the last bytes.
        int first = Integer.parseInt(bounds[0]);
        int last = bounds[1].isEmpty() ? content.length - 1 : (int) Math.min(Long.parseLong(bounds[1]), content.length - 1);
        exchange.getResponseHeaders().set("Content-Range", "bytes " + first + "-" + last + "/" + content.length);
        send(exchange, 206, Arrays.copyOfRange(content, first, last + 1), "application/octet-stream");
    }

    private static void sendError(HttpExchange exchange, int code, String message) throws IOException {
        // Error bodies carry only code and message, without the errors array and status that
        // Google's error bodies include.
        JsonObject error = new JsonObject();
        error.addProperty("code", code);
        error.addProperty("message", message);
        JsonObject json = new JsonObject();
        json.add("error", error);
        sendJson(exchange, code, json);
    }

    private static void sendJson(HttpExchange exchange, int code, JsonObject json) throws IOException {
        send(exchange, code, json.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=UTF-8");
    }

    private static void send(HttpExchange exchange, int code, byte[] body, String type) throws IOException {
        if (type != null) exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readBody(HttpExchange exchange) throws IOException {
        InputStream in = exchange.getRequestBody();
        if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        in.close();
        return out.toByteArray();
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> values = new HashMap<>();
        if (form == null || form.isEmpty()) return values;
        for (String pair : form.split("&")) {
            int equals = pair.indexOf('=');
            String key = equals < 0 ? pair : pair.substring(0, equals);
            String value = equals < 0 ? "" : pair.substring(equals + 1);
            values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return values;
    }
}
