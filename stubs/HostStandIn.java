// Stand-in for the host server: NOT the host itself. The host is another program, which holds
// projects, samples, resource files and task queues and hands tasks to processing machines. This
// small folder-backed HTTP server answers the processing server's client calls, for tests and
// local runs.
//
// Start (JDK 17, no build needed):  java stubs/HostStandIn.java <port> <dataFolder>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the host. Everything is kept in the data folder:
 * <ul>
 * <li>server.json: {"version": 23, "serial": "...", "s3": null or {"id", "key"},
 * "users": {"name": "password"}}, read at each request;</li>
 * <li>resources/: the resource store, as plain files;</li>
 * <li>data/: the data store; each key is a folder holding its attributes (_attrs.json), its blob
 * (_blob) and its sub-keys. A task is data/queues/&lt;queue&gt;/&lt;task&gt;/_attrs.json with
 * kind, status, progress, taskOwner, project, projectOwner, action, parameters (JSON text);</li>
 * <li>usage-records.log: one JSON line per recorded sample processing.</li>
 * <li>pings.log: one JSON line per processed-sample count a processing server reports.</li>
 * </ul>
 * The two queries read the samples the program stored, data/.../samples/&lt;sample&gt; of every
 * project: query/samples?q=factor:&lt;name&gt;=&lt;value&gt; the attributes of each sample's factors key;
 * query/classified-calls the sample record (sampleType, duplicate), its dna attributes
 * (CREATION_START_DATE) and its dna tables CALLS or SNP_CALLS and CN_ or SNP_CLASSIFICATIONS.
 * The licence answer always refuses processing; nothing in the folder changes that.
 */
public final class HostStandIn {
    private static final String PREFIX = "/nx/v1/";

    private final Path folder;
    private final Set<String> tokens = ConcurrentHashMap.newKeySet();

    private HostStandIn(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: java stubs/HostStandIn.java <port> <dataFolder>");
            System.exit(2);
        }
        HttpServer server = start(new InetSocketAddress(Integer.parseInt(args[0])), Path.of(args[1]));
        System.out.println("Host stand-in on port " + server.getAddress().getPort() + ", data folder " + args[1]);
    }

    /** Starts a stand-in serving the folder at the address (port 0 picks a free port). */
    public static HttpServer start(InetSocketAddress address, Path folder) throws IOException {
        HostStandIn host = new HostStandIn(folder);
        HttpServer server = HttpServer.create(address, 0);
        server.createContext(PREFIX, host::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "host-stand-in");
            t.setDaemon(true);
            return t;
        }));
        server.start();
        return server;
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            List<String> path = new ArrayList<>();
            for (String s : ex.getRequestURI().getRawPath().substring(PREFIX.length()).split("/")) {
                if (!s.isEmpty()) path.add(URLDecoder.decode(s, StandardCharsets.UTF_8));
            }
            String query = ex.getRequestURI().getRawQuery();
            String route = ex.getRequestMethod() + " " + (path.isEmpty() ? "" : path.get(0));
            List<String> rest = path.isEmpty() ? path : path.subList(1, path.size());
            if (route.equals("POST session")) {
                login(ex);
            } else if (!tokens.contains(String.valueOf(ex.getRequestHeaders().getFirst("Authorization")).replace("Bearer ", ""))) {
                send(ex, 401, "Not logged in");
            } else if (rest.contains("..") || rest.contains(".")) {
                send(ex, 400, "Bad path");
            } else if (route.equals("GET server")) {
                Map<String, Object> server = new LinkedHashMap<>();
                server.put("version", ((Number) config().getOrDefault("version", 23)).intValue());
                server.put("serial", config().getOrDefault("serial", ""));
                send(ex, 200, Json.write(server));
            } else if (route.equals("GET s3")) {
                Object s3 = config().get("s3");
                if (s3 instanceof Map) send(ex, 200, Json.write(s3));
                else send(ex, 204, "");
            } else if (route.equals("POST queues") && rest.size() == 2 && rest.get(1).equals("assign")) {
                assign(ex, rest.get(0));
            } else if (path.size() > 0 && path.get(0).equals("ds")) {
                if (rest.stream().anyMatch(e -> e.startsWith("_"))) send(ex, 400, "Names starting with _ are reserved");
                else dataStore(ex, resolve("data", rest), query);
            } else if (route.equals("GET rs")) {
                resources(ex, resolve("resources", rest), query);
            } else if (route.equals("GET usage") && rest.size() <= 1) {
                // The licence always refuses: no setting, file or flag turns this answer to true.
                Map<String, Object> usage = new LinkedHashMap<>();
                usage.put("sampleClass", String.join("", rest));
                usage.put("allowed", false);
                send(ex, 200, Json.write(usage));
            } else if (route.equals("POST usage") && rest.equals(List.of("record"))) {
                Files.writeString(folder.resolve("usage-records.log"), body(ex) + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                send(ex, 204, "");
            } else if (route.equals("POST ping")) {
                Files.writeString(folder.resolve("pings.log"), body(ex) + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                send(ex, 204, "");
            } else if (route.equals("POST query") && rest.equals(List.of("classified-calls"))) {
                send(ex, 200, Json.write(classifiedCalls(Json.object(body(ex)))));
            } else if (route.equals("GET query") && rest.equals(List.of("samples"))) {
                String q = URLDecoder.decode(String.valueOf(query), StandardCharsets.UTF_8);
                String[] factor = q.startsWith("q=factor:") ? q.substring(9).split("=", 2) : new String[0];
                List<String> names = new ArrayList<>();
                for (Path s : factor.length == 2 ? samples() : List.<Path>of()) {
                    if (factor[1].equals(attributes(s.resolve("factors")).get(factor[0]))) names.add(s.getFileName().toString());
                }
                if (factor.length == 2) send(ex, 200, Json.write(names));
                else send(ex, 400, "Only q=factor:<name>=<value> is answered");
            } else {
                send(ex, 404, "No such call");
            }
        } catch (Exception e) {
            send(ex, 500, e.toString());
        } finally {
            ex.close();
        }
    }

    private Map<String, Object> config() throws IOException {
        return Json.object(Files.readString(folder.resolve("server.json"), StandardCharsets.UTF_8));
    }

    private void login(HttpExchange ex) throws IOException {
        Map<String, Object> request = Json.object(body(ex));
        Object users = config().get("users");
        Object password = users instanceof Map ? ((Map<?, ?>) users).get(request.get("user")) : null;
        if (password != null && password.equals(request.get("password"))) {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            send(ex, 200, Json.write(Map.of("token", token)));
        } else {
            send(ex, 401, "Wrong user or password");
        }
    }

    /** Marks the first waiting task of the kind, by name, as assigned and answers its name ("" if none). */
    private synchronized void assign(HttpExchange ex, String queue) throws IOException {
        Object kind = Json.object(body(ex)).get("kind");
        Path dir = folder.resolve("data").resolve("queues").resolve(queue);
        String assigned = "";
        for (String task : children(dir, true)) {
            Map<String, Object> attrs = attributes(dir.resolve(task));
            if (kind != null && kind.equals(attrs.get("kind")) && "waiting".equals(attrs.get("status"))) {
                attrs.put("status", "assigned");
                writeAttributes(dir.resolve(task), attrs);
                assigned = task;
                break;
            }
        }
        send(ex, 200, Json.write(Map.of("task", assigned)));
    }

    private void dataStore(HttpExchange ex, Path key, String query) throws IOException {
        Path blob = key.resolve("_blob");
        switch (ex.getRequestMethod() + " " + (query == null ? "" : query)) {
            case "GET keys":
                send(ex, 200, Json.write(children(key, true)));
                break;
            case "GET attrs":
                if (Files.isDirectory(key)) send(ex, 200, Json.write(attributes(key)));
                else send(ex, 404, "No such key");
                break;
            case "PATCH attrs":
                synchronized (this) {
                    Map<String, Object> attrs = attributes(key);
                    for (Map.Entry<String, Object> e : Json.object(body(ex)).entrySet()) {
                        if (e.getValue() == null) attrs.remove(e.getKey());
                        else attrs.put(e.getKey(), e.getValue());
                    }
                    writeAttributes(key, attrs);
                }
                send(ex, 204, "");
                break;
            case "POST create":
                synchronized (this) {
                    if (Files.exists(key)) {
                        send(ex, 409, "Key exists");
                        return;
                    }
                    writeAttributes(key, Json.object(body(ex)));
                }
                send(ex, 204, "");
                break;
            case "GET ":
                sendFile(ex, blob);
                break;
            case "PUT ":
                Files.createDirectories(key);
                Files.copy(ex.getRequestBody(), blob, StandardCopyOption.REPLACE_EXISTING);
                send(ex, 204, "");
                break;
            case "DELETE ":
                if (Files.exists(key)) {
                    try (Stream<Path> all = Files.walk(key)) {
                        for (Path p : all.sorted(Comparator.reverseOrder()).collect(Collectors.toList())) Files.delete(p);
                    }
                }
                send(ex, 204, "");
                break;
            default:
                send(ex, 400, "Unknown data store call");
        }
    }

    private void resources(HttpExchange ex, Path path, String query) throws IOException {
        if ("files".equals(query)) send(ex, 200, Json.write(children(path, false)));
        else if ("dirs".equals(query)) send(ex, 200, Json.write(children(path, true)));
        else sendFile(ex, path);
    }

    /** The sample folders of all projects (data/.../samples/&lt;sample&gt;), sorted. */
    private List<Path> samples() throws IOException {
        Path data = folder.resolve("data");
        if (!Files.isDirectory(data)) return List.of();
        try (Stream<Path> all = Files.walk(data)) {
            return all.filter(p -> p.getParent().getFileName().toString().equals("samples") && Files.isDirectory(p))
                    .sorted().collect(Collectors.toList());
        }
    }

    /**
     * Per sample of the asked sample types (duplicates when includeDup; created on or after
     * earliestDate when given), the values of its calls of the event type (CN: CALLS, SNP:
     * SNP_CALLS) that overlap chr:start-end and whose classification (CN_CLASSIFICATIONS,
     * SNP_CLASSIFICATIONS) on the same region is the asked one.
     */
    private Map<String, Object> classifiedCalls(Map<String, Object> q) throws IOException {
        String type = String.valueOf(q.get("eventType")), date = Objects.toString(q.get("earliestDate"), "");
        double start = ((Number) q.get("start")).doubleValue(), end = ((Number) q.get("end")).doubleValue();
        Map<String, Object> answer = new LinkedHashMap<>();
        for (Path s : samples()) {
            Map<String, Object> record = attributes(s);
            if (!((List<?>) q.get("sampleTypes")).contains(record.get("sampleType"))
                    || "true".equals(record.get("duplicate")) && !Boolean.TRUE.equals(q.get("includeDup"))
                    || Objects.toString(attributes(s.resolve("dna")).get("CREATION_START_DATE"), "").compareTo(date) < 0) continue;
            List<List<Object>> classified = rows(s, type + "_CLASSIFICATIONS", q.get("chr"));
            List<Integer> values = new ArrayList<>();
            for (List<Object> c : rows(s, type.equals("CN") ? "CALLS" : type + "_CALLS", q.get("chr"))) {
                if ((Double) c.get(0) <= end && (Double) c.get(1) >= start
                        && classified.contains(List.of(c.get(0), c.get(1), q.get("classification")))) {
                    values.add(((Double) c.get(2)).intValue());
                }
            }
            if (!values.isEmpty()) answer.put(s.getFileName().toString(), values);
        }
        return answer;
    }

    /** The rows on chr of a table the program stored on the sample: JSON {"header", "data": {chr: [columns]}}. */
    @SuppressWarnings("unchecked")
    private static List<List<Object>> rows(Path sample, String table, Object chr) throws IOException {
        Path blob = sample.resolve("dna").resolve(table).resolve("_blob");
        Object data = Files.exists(blob) ? ((Map<?, ?>) Json.object(Files.readString(blob, StandardCharsets.UTF_8)).get("data")).get(chr) : null;
        List<List<Object>> columns = data == null ? List.of() : (List<List<Object>>) data, rows = new ArrayList<>();
        for (int i = 0; !columns.isEmpty() && i < columns.get(0).size(); i++) {
            List<Object> row = new ArrayList<>();
            for (List<Object> c : columns) row.add(c.get(i));
            rows.add(row);
        }
        return rows;
    }

    private Path resolve(String root, List<String> elems) {
        Path p = folder.resolve(root);
        for (String e : elems) p = p.resolve(e);
        return p;
    }

    /** Sorted names of the sub-folders (or files) of dir, leaving out reserved names; empty if dir is absent. */
    private static List<String> children(Path dir, boolean folders) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> list = Files.list(dir)) {
            return list.filter(p -> folders ? Files.isDirectory(p) : Files.isRegularFile(p))
                    .map(p -> p.getFileName().toString()).filter(n -> !n.startsWith("_")).sorted()
                    .collect(Collectors.toList());
        }
    }

    private static Map<String, Object> attributes(Path key) throws IOException {
        Path file = key.resolve("_attrs.json");
        return Files.exists(file) ? Json.object(Files.readString(file, StandardCharsets.UTF_8)) : new LinkedHashMap<>();
    }

    private static void writeAttributes(Path key, Map<String, Object> attrs) throws IOException {
        Files.createDirectories(key);
        Files.writeString(key.resolve("_attrs.json"), Json.write(attrs), StandardCharsets.UTF_8);
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void sendFile(HttpExchange ex, Path file) throws IOException {
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "No such file");
            return;
        }
        ex.sendResponseHeaders(200, Files.size(file) == 0 ? -1 : Files.size(file));
        try (OutputStream out = ex.getResponseBody()) {
            Files.copy(file, out);
        }
    }

    private static void send(HttpExchange ex, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, status == 204 || bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The little JSON the stand-in reads and writes: objects, arrays, strings, numbers, booleans, null. */
    static final class Json {
        private final String s;
        private int i;

        private Json(String s) {
            this.s = s;
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Object v = new Json(text).value();
            if (!(v instanceof Map)) throw new IllegalArgumentException("Expected a JSON object");
            return (Map<String, Object>) v;
        }

        static String write(Object v) {
            if (v == null) return "null";
            if (v instanceof String) {
                StringBuilder b = new StringBuilder("\"");
                for (char c : ((String) v).toCharArray()) {
                    if (c == '"' || c == '\\') b.append('\\').append(c);
                    else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
                    else b.append(c);
                }
                return b.append('"').toString();
            }
            if (v instanceof Map) {
                return ((Map<?, ?>) v).entrySet().stream().map(e -> write(String.valueOf(e.getKey())) + ":" + write(e.getValue()))
                        .collect(Collectors.joining(",", "{", "}"));
            }
            if (v instanceof Collection) {
                return ((Collection<?>) v).stream().map(Json::write).collect(Collectors.joining(",", "[", "]"));
            }
            return String.valueOf(v);
        }

        private Object value() {
            skipSpace();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (next() == '}') return m;
                i--;
                do {
                    skipSpace();
                    String k = string();
                    if (next() != ':') throw new IllegalArgumentException("Expected : at " + i);
                    m.put(k, value());
                } while (next() == ',');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (next() == ']') return l;
                i--;
                do {
                    l.add(value());
                } while (next() == ',');
                return l;
            }
            if (c == '"') return string();
            for (String word : new String[]{"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) i++;
            return Double.valueOf(s.substring(start, i));
        }

        /** The next non-space character, consumed; used after a value and to peek for an empty object or array. */
        private char next() {
            skipSpace();
            return s.charAt(i++);
        }

        private String string() {
            if (s.charAt(i++) != '"') throw new IllegalArgumentException("Expected a string at " + (i - 1));
            StringBuilder b = new StringBuilder();
            for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
                if (c != '\\') {
                    b.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': b.append('\n'); break;
                    case 't': b.append('\t'); break;
                    case 'r': b.append('\r'); break;
                    case 'b': b.append('\b'); break;
                    case 'f': b.append('\f'); break;
                    case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: b.append(e);
                }
            }
            return b.toString();
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }
    }
}
