// Stand-in for the app's webservice (ws.../mobile/ and the portal): the maker's server, which
// commands the devices (profiles, restrictions, wipes, installs) and signs them in, so it is not
// rebuilt here. This is a plain HTTP server on 127.0.0.1 that answers from a data folder filled by
// whoever runs it and logs what the app sent. Plain JDK (com.sun.net.httpserver) plus Gson.
package br.com.lordetia.esmeralda.stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers every request from a data folder:
 * <pre>
 * &lt;METHOD&gt;/&lt;path&gt;.json   the answer to METHOD /&lt;path&gt; whatever its query, e.g.
 *                         GET/mobile/os_list.json answers GET /mobile/os_list. Repeated slashes
 *                         in the request path count as one.
 * &lt;METHOD&gt;/&lt;path&gt;@k=v[&amp;k2=v2...].json
 *                         preferred over &lt;path&gt;.json when the query holds every listed pair
 *                         (values compared decoded); the name listing most pairs wins, e.g.
 *                         GET/mobile/os_info@id=9001.json answers GET /mobile/os_info?id=9001.
 * _                       as a folder or file name stands for any one path segment, e.g.
 *                         GET/mobile/token/_.json answers GET /mobile/token/101. Exact names win.
 * files/&lt;path&gt;            raw files for GET /&lt;path&gt; (GetFile and DownloadFile downloads), with
 *                         Range support: "bytes=N-", "bytes=N-M", "bytes=-S" give 206 and
 *                         Content-Range; a start past the end gives 416.
 * </pre>
 * An answer file is sent as it is, with status 200, except that the text {{url}} becomes this
 * stand-in's base URL (getUrl) and a JSON object holding a top-level number "$status" is sent with
 * that HTTP status instead, without that member. With no file, GET answers
 * 404 with {"status":404,"message":...,"error":"not_found"} (the app's rest/models/Error) and the
 * writes (POST, PUT, DELETE) answer {"ack":true}.
 * <p>
 * The two-step upload of rest/requests/UploadFile: POST &lt;uri&gt;/file with header X-File-Id 0 opens
 * a new upload and answers {"id":n,"bytesUploaded":0}; with X-File-Id n it answers the bytes already
 * held for n, from where the app resumes. POST &lt;uri&gt;/file/n (multipart/form-data) appends the
 * bytes of its part "file" to uploadDir/n and answers POST/&lt;uri&gt;/file/n, or else POST/&lt;uri&gt;.json,
 * from the data folder, or {"ack":true}. A data file for POST &lt;uri&gt;/file overrides the first step.
 * uploadDir is an "uploads" folder next to the log file unless start is given one; ids go on after
 * those already there.
 * <p>
 * Every request is kept in memory (getRequests) and logged to the log file as one JSON line:
 * time, method, path, query, headers, form (url-encoded fields or multipart parts), body, status.
 */
public class WebserviceStandIn {
    private static final String TAG = WebserviceStandIn.class.getSimpleName();

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().serializeNulls().create();
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final Pattern UPLOAD_START = Pattern.compile("^/(.+)/file$");
    private static final Pattern UPLOAD_PART = Pattern.compile("^/(.+)/file/(\\d+)$");
    private static final Pattern PART_NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern PART_FILENAME = Pattern.compile("(?i);\\s*filename=\"([^\"]*)\"");

    /**
     * One request as received. headers has lower-case names and is looked up ignoring case; form
     * holds url-encoded fields or multipart parts (a binary part as "[arquivo name, N bytes]");
     * body is the text of the body (null for multipart, where form has the parts).
     */
    public record ReceivedRequest(String method, String path, String query, Map<String, String> headers,
                                  Map<String, String> form, String body) {
        public String header(String name) {
            return headers.get(name);
        }

        /**
         * The decoded value of the first query parameter with this name, or null.
         */
        public String queryParam(String name) {
            for (String[] pair : parseQuery(query)) {
                if (pair[0].equals(name)) return pair[1];
            }
            return null;
        }
    }

    private HttpServer server;
    private ExecutorService executor;
    private File dataDir;
    private File logFile;
    private File uploadDir;
    private final List<ReceivedRequest> requests = new CopyOnWriteArrayList<>();
    private final AtomicLong nextUploadId = new AtomicLong(1);
    private final Object uploadLock = new Object();
    private final Object logLock = new Object();

    /**
     * Uploaded bytes go to an "uploads" folder next to the log file.
     */
    public WebserviceStandIn start(int port, File dataDir, File logFile) throws IOException {
        File logParent = logFile.getAbsoluteFile().getParentFile();
        return start(port, dataDir, logFile, new File(logParent, "uploads"));
    }

    /**
     * Starts on 127.0.0.1; port 0 takes a free port (see getPort).
     */
    public synchronized WebserviceStandIn start(int port, File dataDir, File logFile, File uploadDir) throws IOException {
        if (server != null) {
            throw new IllegalStateException(TAG + " já iniciado em " + getUrl());
        }
        this.dataDir = dataDir.getAbsoluteFile();
        this.logFile = logFile.getAbsoluteFile();
        this.uploadDir = uploadDir.getAbsoluteFile();

        File logParent = this.logFile.getParentFile();
        if (logParent != null) logParent.mkdirs();
        this.uploadDir.mkdirs();

        // Upload ids continue after those already on disk, so an app resuming an upload across a
        // restart finds its bytes.
        long maxId = 0;
        String[] names = this.uploadDir.list();
        if (names != null) {
            for (String name : names) {
                if (name.matches("\\d+")) maxId = Math.max(maxId, Long.parseLong(name));
            }
        }
        nextUploadId.set(maxId + 1);

        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        });
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * e.g. "http://127.0.0.1:41234", without a trailing slash: what BuildConfig.WEBSERVICE_URL and
     * BuildConfig.WEB_URL take.
     */
    public String getUrl() {
        return "http://127.0.0.1:" + getPort();
    }

    public File getDataDir() {
        return dataDir;
    }

    public File getLogFile() {
        return logFile;
    }

    public File getUploadDir() {
        return uploadDir;
    }

    /**
     * The bytes received so far for upload id.
     */
    public File getUploadedFile(long id) {
        return new File(uploadDir, Long.toString(id));
    }

    /**
     * Every request received since start (or clearRequests), in arrival order.
     */
    public List<ReceivedRequest> getRequests() {
        return new ArrayList<>(requests);
    }

    public List<ReceivedRequest> getRequests(String method, String path) {
        List<ReceivedRequest> found = new ArrayList<>();
        for (ReceivedRequest r : requests) {
            if (r.method().equalsIgnoreCase(method) && r.path().equals(path)) found.add(r);
        }
        return found;
    }

    public void clearRequests() {
        requests.clear();
    }

    // ---------------------------------------------------------------------------------------------

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod().toUpperCase();
            String path = normalizePath(exchange.getRequestURI().getPath());
            String query = exchange.getRequestURI().getRawQuery();
            byte[] body = exchange.getRequestBody().readAllBytes();

            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
                headers.put(e.getKey().toLowerCase(), String.join(", ", e.getValue()));
            }

            String contentType = headers.getOrDefault("content-type", "");
            Map<String, String> form = new LinkedHashMap<>();
            List<Part> parts = Collections.emptyList();
            String bodyText;
            if (contentType.toLowerCase().startsWith("multipart/")) {
                parts = parseMultipart(body, contentType);
                for (Part p : parts) form.put(p.name, p.describe());
                bodyText = null;
            } else {
                bodyText = new String(body, StandardCharsets.UTF_8);
                if (contentType.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
                    for (String[] pair : parseQuery(bodyText)) form.put(pair[0], pair[1]);
                }
            }

            ReceivedRequest request = new ReceivedRequest(method, path, query,
                    Collections.unmodifiableMap(headers), Collections.unmodifiableMap(form), bodyText);

            Answer answer = answer(request, parts, exchange.getRequestHeaders().getFirst("Range"));

            requests.add(request);
            log(request, answer.status);
            send(exchange, answer);
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, Answer.json(500, error(500, "Erro no stand-in do webservice: " + e, "internal")));
        } finally {
            exchange.close();
        }
    }

    private Answer answer(ReceivedRequest request, List<Part> parts, String range) throws IOException {
        String method = request.method();
        String path = request.path();
        if (path.contains("/../") || path.endsWith("/..")) {
            return Answer.json(400, error(400, "Caminho inválido: " + path, "bad_request"));
        }

        if (method.equals("POST")) {
            Matcher start = UPLOAD_START.matcher(path);
            if (start.matches() && request.header("X-File-Id") != null) {
                return uploadStart(request);
            }
            Matcher part = UPLOAD_PART.matcher(path);
            if (part.matches() && request.body() == null) {
                // Multipart (body null): the second step.
                return uploadPart(request, parts, part.group(1), Long.parseLong(part.group(2)));
            }
        }

        File file = findAnswer(method, path, request.query());
        if (file != null) {
            return answerFile(file);
        }

        if (method.equals("GET") || method.equals("HEAD")) {
            File raw = new File(new File(dataDir, "files"), path.substring(1));
            if (path.length() > 1 && raw.isFile() && isInside(raw, new File(dataDir, "files"))) {
                return rawFile(raw, range);
            }
            return Answer.json(404, error(404, "Não encontrado: " + method + " " + path, "not_found"));
        }

        return Answer.json(200, "{\"ack\":true}");
    }

    private Answer uploadStart(ReceivedRequest request) throws IOException {
        File override = findAnswer("POST", request.path(), request.query());
        if (override != null) {
            return answerFile(override);
        }

        long id;
        try {
            id = Long.parseLong(request.header("X-File-Id").trim());
        } catch (NumberFormatException e) {
            return Answer.json(400, error(400, "X-File-Id inválido: " + request.header("X-File-Id"), "bad_request"));
        }

        long bytesUploaded;
        synchronized (uploadLock) {
            if (id <= 0) {
                id = nextUploadId.getAndIncrement();
            } else if (id >= nextUploadId.get()) {
                nextUploadId.set(id + 1);
            }
            File file = getUploadedFile(id);
            if (!file.exists()) {
                Files.write(file.toPath(), new byte[0]);
            }
            bytesUploaded = file.length();
        }

        Map<String, Object> response = new LinkedHashMap<>();
        response.put("id", id);
        response.put("bytesUploaded", bytesUploaded);
        return Answer.json(200, GSON.toJson(response));
    }

    private Answer uploadPart(ReceivedRequest request, List<Part> parts, String uri, long id) throws IOException {
        Part filePart = null;
        for (Part p : parts) {
            if ("file".equals(p.name)) filePart = p;
        }
        if (filePart == null) {
            return Answer.json(400, error(400, "Parte \"file\" ausente no envio do arquivo " + id + ".", "bad_request"));
        }

        synchronized (uploadLock) {
            if (id >= nextUploadId.get()) nextUploadId.set(id + 1);
            try (OutputStream out = new FileOutputStream(getUploadedFile(id), true)) {
                out.write(filePart.content);
            }
        }

        File file = findAnswer("POST", request.path(), request.query());
        if (file == null) {
            file = findAnswer("POST", "/" + uri, request.query());
        }
        if (file != null) {
            return answerFile(file);
        }
        return Answer.json(200, "{\"ack\":true}");
    }

    private Answer answerFile(File file) throws IOException {
        byte[] content = Files.readAllBytes(file.toPath());
        String text = new String(content, StandardCharsets.UTF_8);
        if (text.contains("{{url}}")) {
            text = text.replace("{{url}}", getUrl());
            content = text.getBytes(StandardCharsets.UTF_8);
        }
        int status = 200;
        if (text.contains("\"$status\"")) {
            JsonElement root = JsonParser.parseString(text);
            if (root.isJsonObject() && root.getAsJsonObject().has("$status")) {
                JsonObject object = root.getAsJsonObject();
                status = object.get("$status").getAsInt();
                object.remove("$status");
                content = GSON.toJson(object).getBytes(StandardCharsets.UTF_8);
            }
        }
        return new Answer(status, JSON_TYPE, content);
    }

    private Answer rawFile(File file, String range) {
        long length = file.length();
        String type = URLConnection.guessContentTypeFromName(file.getName());
        if (type == null) type = "application/octet-stream";

        Answer answer = new Answer(200, type, null);
        answer.file = file;
        answer.from = 0;
        answer.count = length;
        answer.headers.put("Accept-Ranges", "bytes");

        if (range == null || !range.trim().startsWith("bytes=") || range.contains(",")) {
            return answer;
        }
        String spec = range.trim().substring("bytes=".length()).trim();
        int dash = spec.indexOf('-');
        if (dash < 0) return answer;

        long start;
        long end;
        try {
            if (dash == 0) {
                long suffix = Long.parseLong(spec.substring(1).trim());
                start = Math.max(0, length - suffix);
                end = length - 1;
            } else {
                start = Long.parseLong(spec.substring(0, dash).trim());
                String last = spec.substring(dash + 1).trim();
                end = last.isEmpty() ? length - 1 : Math.min(Long.parseLong(last), length - 1);
            }
        } catch (NumberFormatException e) {
            return answer;
        }

        if (length == 0 && start == 0) {
            // An empty file asked from its start: the whole (empty) file.
            return answer;
        }
        if (start >= length || start > end) {
            Answer unsatisfiable = Answer.json(416, error(416, "Intervalo não satisfatório: " + range, "range_not_satisfiable"));
            unsatisfiable.headers.put("Content-Range", "bytes */" + length);
            return unsatisfiable;
        }

        answer.status = 206;
        answer.from = start;
        answer.count = end - start + 1;
        answer.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + length);
        return answer;
    }

    /**
     * The answer file for method and path, or null; see the class comment for the mapping.
     */
    private File findAnswer(String method, String path, String query) {
        File root = new File(dataDir, method);
        if (!root.isDirectory() || path.length() <= 1) return null;
        String[] segments = path.substring(1).split("/");
        for (String segment : segments) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals("..")) return null;
        }
        return find(root, segments, 0, parseQuery(query));
    }

    private File find(File dir, String[] segments, int index, List<String[]> query) {
        String segment = segments[index];
        if (index == segments.length - 1) {
            for (String name : new String[]{segment, "_"}) {
                File withQuery = bestQueryMatch(dir, name, query);
                if (withQuery != null) return withQuery;
                File plain = new File(dir, name + ".json");
                if (plain.isFile()) return plain;
            }
            return null;
        }
        for (String name : new String[]{segment, "_"}) {
            File sub = new File(dir, name);
            if (sub.isDirectory()) {
                File found = find(sub, segments, index + 1, query);
                if (found != null) return found;
            }
        }
        return null;
    }

    private File bestQueryMatch(File dir, String name, List<String[]> query) {
        String[] names = dir.list();
        if (names == null) return null;
        Arrays.sort(names);
        File best = null;
        int bestCount = 0;
        String prefix = name + "@";
        for (String candidate : names) {
            if (!candidate.startsWith(prefix) || !candidate.endsWith(".json")) continue;
            String spec = candidate.substring(prefix.length(), candidate.length() - ".json".length());
            String[] pairs = spec.split("&");
            boolean all = true;
            for (String pair : pairs) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                boolean present = false;
                for (String[] q : query) {
                    if (q[0].equals(key) && q[1].equals(value)) {
                        present = true;
                        break;
                    }
                }
                if (!present) {
                    all = false;
                    break;
                }
            }
            if (all && pairs.length > bestCount) {
                best = new File(dir, candidate);
                bestCount = pairs.length;
            }
        }
        return best;
    }

    private void send(HttpExchange exchange, Answer answer) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", answer.contentType);
        for (Map.Entry<String, String> h : answer.headers.entrySet()) {
            exchange.getResponseHeaders().set(h.getKey(), h.getValue());
        }
        boolean head = exchange.getRequestMethod().equalsIgnoreCase("HEAD");

        if (answer.file != null) {
            exchange.sendResponseHeaders(answer.status, head || answer.count == 0 ? -1 : answer.count);
            if (head) return;
            try (RandomAccessFile in = new RandomAccessFile(answer.file, "r");
                 OutputStream out = exchange.getResponseBody()) {
                in.seek(answer.from);
                byte[] buffer = new byte[8192];
                long left = answer.count;
                while (left > 0) {
                    int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (read < 0) break;
                    out.write(buffer, 0, read);
                    left -= read;
                }
            }
            return;
        }

        byte[] body = answer.body == null ? new byte[0] : answer.body;
        exchange.sendResponseHeaders(answer.status, head || body.length == 0 ? -1 : body.length);
        if (!head && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private void log(ReceivedRequest request, int status) {
        Map<String, Object> line = new LinkedHashMap<>();
        line.put("time", OffsetDateTime.now().toString());
        line.put("method", request.method());
        line.put("path", request.path());
        line.put("query", request.query());
        line.put("headers", request.headers());
        line.put("form", request.form());
        line.put("body", request.body());
        line.put("status", status);
        String json = GSON.toJson(line) + "\n";
        synchronized (logLock) {
            try (Writer writer = Files.newBufferedWriter(logFile.toPath(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND)) {
                writer.write(json);
            } catch (IOException e) {
                System.err.println(TAG + ": não foi possível gravar o log " + logFile + ": " + e);
            }
        }
    }

    private static String error(int status, String message, String error) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", status);
        body.put("message", message);
        body.put("error", error);
        return GSON.toJson(body);
    }

    private static String normalizePath(String path) {
        if (path == null || path.isEmpty()) return "/";
        String normalized = path.replaceAll("/+", "/");
        if (!normalized.startsWith("/")) normalized = "/" + normalized;
        if (normalized.length() > 1 && normalized.endsWith("/")) {
            normalized = normalized.substring(0, normalized.length() - 1);
        }
        return normalized;
    }

    private static boolean isInside(File file, File dir) {
        try {
            return file.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Decoded name/value pairs of a raw query or url-encoded form; an empty list for null.
     */
    static List<String[]> parseQuery(String raw) {
        List<String[]> pairs = new ArrayList<>();
        if (raw == null || raw.isEmpty()) return pairs;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            pairs.add(new String[]{decode(key), decode(value)});
        }
        return pairs;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    // ---------------------------------------------------------------------------------------------
    // multipart/form-data

    private static final class Part {
        final String name;
        final String filename;
        final String contentType;
        final byte[] content;

        Part(String name, String filename, String contentType, byte[] content) {
            this.name = name;
            this.filename = filename;
            this.contentType = contentType;
            this.content = content;
        }

        boolean isText() {
            if (filename != null) return false;
            if (contentType == null) return true;
            String type = contentType.toLowerCase();
            return type.startsWith("text/") || type.contains("json") || type.contains("x-www-form-urlencoded");
        }

        String describe() {
            if (isText()) return new String(content, StandardCharsets.UTF_8);
            return "[arquivo " + (filename == null ? name : filename) + ", " + content.length + " bytes"
                    + (contentType == null ? "" : ", " + contentType) + "]";
        }
    }

    private static List<Part> parseMultipart(byte[] body, String contentType) {
        List<Part> parts = new ArrayList<>();
        String boundary = null;
        for (String param : contentType.split(";")) {
            String p = param.trim();
            if (p.toLowerCase().startsWith("boundary=")) {
                boundary = p.substring("boundary=".length()).trim();
                if (boundary.length() >= 2 && boundary.startsWith("\"") && boundary.endsWith("\"")) {
                    boundary = boundary.substring(1, boundary.length() - 1);
                }
            }
        }
        if (boundary == null) return parts;

        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

        int pos = indexOf(body, first, 0);
        while (pos >= 0) {
            int start = pos + first.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            if (start + 1 < body.length && body[start] == '\r' && body[start + 1] == '\n') start += 2;

            int headersEnd = indexOf(body, headerEnd, start);
            if (headersEnd < 0) break;
            int contentStart = headersEnd + headerEnd.length;
            int contentEnd = indexOf(body, next, contentStart);
            if (contentEnd < 0) break;

            String name = null;
            String filename = null;
            String type = null;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
            for (String line : headers.split("\r\n")) {
                int colon = line.indexOf(':');
                if (colon < 0) continue;
                String key = line.substring(0, colon).trim().toLowerCase();
                String value = line.substring(colon + 1).trim();
                if (key.equals("content-disposition")) {
                    Matcher n = PART_NAME.matcher(value);
                    if (n.find()) name = n.group(1);
                    Matcher f = PART_FILENAME.matcher(value);
                    if (f.find()) filename = f.group(1);
                } else if (key.equals("content-type")) {
                    type = value;
                }
            }
            parts.add(new Part(name, filename, type, Arrays.copyOfRange(body, contentStart, contentEnd)));
            pos = contentEnd + 2;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    // ---------------------------------------------------------------------------------------------

    private static final class Answer {
        int status;
        final String contentType;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        File file;
        long from;
        long count;

        Answer(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        static Answer json(int status, String json) {
            return new Answer(status, JSON_TYPE, json.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * By hand: java ... WebserviceStandIn [port] [data folder] [log file]; defaults 8080,
     * stubs/webservice-data and webservice.log. Runs until stopped (Ctrl+C).
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/webservice-data");
        File log = new File(args.length > 2 ? args[2] : "webservice.log");

        WebserviceStandIn standIn = new WebserviceStandIn().start(port, data, log);
        System.out.println(TAG + " em " + standIn.getUrl() + " (dados: " + standIn.getDataDir()
                + ", log: " + standIn.getLogFile() + ", envios: " + standIn.getUploadDir() + ")");

        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            standIn.stop();
            stopped.countDown();
        }));
        stopped.await();
    }
}
