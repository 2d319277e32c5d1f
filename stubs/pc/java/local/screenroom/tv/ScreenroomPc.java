/*
 * Stand-in for the Screenroom PC, the home media server the app talks to; the real one is not part
 * of this project. It answers what the app asks, on this machine only: the discovery reply on UDP
 * 127.0.0.1:8642 and the HTTP API on the port it is given (default 8642). It issues and checks
 * device tokens, stores posted progress and builds the continue list from it, moves download jobs
 * from preparing to ready over polls, serves its small catalog (a movie and two episodes of one
 * show) from stubs/pc/media, and cuts live-subtitle cues out of its WebVTT files. It also serves
 * what the PC's web page would hand the app's bridge (a play payload and a download request per
 * item), so that a run can play the page's part.
 *
 * On its own: mvn -q test-compile exec:java [-Dexec.args=PORT]
 */
package local.screenroom.tv;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ScreenroomPc {
    static final File MEDIA = new File("stubs/pc/media");
    static final double DURATION = 24;
    /** kind, id, fileId, title, subtitle, season, episode, episode title. */
    static final String[][] CATALOG = {
        { "movie", "m1", "101", "The Long Walk", "2024", "0", "0", "" },
        { "episode", "e1", "201", "Harbour Lights", "S1 E1 \u00b7 Arrival", "1", "1", "Arrival" },
        { "episode", "e2", "202", "Harbour Lights", "S1 E2 \u00b7 Low Tide", "1", "2", "Low Tide" },
    };

    final int port;
    private final HttpServer http;
    private DatagramSocket udp;
    /** The newest app build this PC offers, if any. */
    volatile int apkVersionCode = BuildConfig.VERSION_CODE;
    volatile byte[] apk;
    final Map<String, String> tokens = new ConcurrentHashMap<>();           // token -> device name
    final Map<String, JSONObject> progress = new ConcurrentHashMap<>();     // profile|kind|id -> entry
    private final Map<Long, Integer> jobs = new ConcurrentHashMap<>();      // job -> polls so far
    private final AtomicLong lastJob = new AtomicLong();
    final Map<String, Double> liveFrom = new ConcurrentHashMap<>();         // fileId|task -> covered from
    final Set<String> allCuesAsked = ConcurrentHashMap.newKeySet();         // fileId|task asked with no bound

    public static void main(String[] args) throws Exception {
        ScreenroomPc pc = start(args.length > 0 ? Integer.parseInt(args[0]) : Net.PORT, true);
        System.out.println("Screenroom PC stand-in on http://127.0.0.1:" + pc.port + " (Ctrl-C stops it)");
    }

    /** Port 0 takes a free one; discovery answers on 127.0.0.1:8642 when asked for. */
    static ScreenroomPc start(int port, boolean discovery) throws IOException {
        return new ScreenroomPc(port, discovery);
    }

    private ScreenroomPc(int port, boolean discovery) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 16);
        http.createContext("/", this::handle);
        http.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        http.start();
        this.port = http.getAddress().getPort();
        if (discovery) {
            udp = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), Net.PORT));
            Thread t = new Thread(this::answerDiscovery, "discovery");
            t.setDaemon(true);
            t.start();
        }
    }

    void stop() {
        if (udp != null) udp.close();
        http.stop(0);
    }

    String base() { return "http://127.0.0.1:" + port; }

    String remoteUrl() { return "http://localhost:" + port; }

    private void answerDiscovery() {
        byte[] buf = new byte[512];
        while (!udp.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                udp.receive(in);
                if (!Net.DISCOVER.equals(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8))) continue;
                byte[] reply = new JSONObject().put("app", "screenroom").put("port", port)
                        .put("urls", new JSONArray().put(base())).put("remoteUrl", remoteUrl())
                        .toString().getBytes(StandardCharsets.UTF_8);
                udp.send(new DatagramPacket(reply, reply.length, in.getSocketAddress()));
            } catch (Exception stopped) { return; }
        }
    }

    // ---- HTTP ----------------------------------------------------------------

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws Exception {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        Matcher m;
        if (path.equals("/")) {
            StringBuilder page = new StringBuilder("<!doctype html><title>Screenroom</title><h1>Screenroom</h1><ul>");
            for (String[] item : CATALOG)
                page.append("<li><a href=\"#/play/").append(item[0]).append('/').append(item[1]).append("\">")
                        .append(item[3]).append(" \u2014 ").append(item[4]).append("</a>");
            send(ex, 200, "text/html; charset=utf-8", page.append("</ul>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/api/remote/hello")) {
            json(ex, 200, new JSONObject().put("app", "screenroom").put("name", "Screenroom PC (stand-in)"));
        } else if (path.equals("/api/remote/app-token") && method.equals("POST")) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, new JSONObject(body(ex)).optString("name", "device"));
            json(ex, 200, new JSONObject().put("token", token).put("remoteUrl", remoteUrl()));
        } else if (path.equals("/api/app")) {
            json(ex, 200, new JSONObject().put("available", apk != null).put("versionCode", apkVersionCode)
                    .put("versionName", "1.0." + (apkVersionCode - 1)).put("remoteUrl", remoteUrl()));
        } else if (path.equals("/apk")) {
            if (apk == null) send(ex, 404, "text/plain", new byte[0]);
            else send(ex, 200, "application/vnd.android.package-archive", apk);
        } else if (path.equals("/api/progress") && method.equals("POST")) {
            if (!signedIn(ex)) { json(ex, 401, new JSONObject().put("error", "sign in")); return; }
            JSONObject p = new JSONObject(body(ex)).put("updatedAt", System.currentTimeMillis());
            progress.put(p.optInt("profileId") + "|" + p.optString("kind") + "|" + p.optString("id"), p);
            json(ex, 200, new JSONObject().put("ok", true));
        } else if (path.equals("/api/continue")) {
            if (!signedIn(ex)) { json(ex, 401, new JSONObject().put("error", "sign in")); return; }
            json(ex, 200, new JSONObject().put("items", continueList(ex.getRequestHeaders().getFirst("X-Profile"))));
        } else if ((m = match("/api/downloads/(\\d+)(/file)?", path)) != null) {
            long job = Long.parseLong(m.group(1));
            if (!jobs.containsKey(job)) { send(ex, 404, "text/plain", "no such job".getBytes(StandardCharsets.UTF_8)); return; }
            if (method.equals("DELETE")) { jobs.remove(job); json(ex, 200, new JSONObject()); return; }
            if (m.group(2) != null) { file(ex, "movie.mp4"); return; }
            int polls = jobs.merge(job, 1, Integer::sum);
            json(ex, 200, polls < 3 ? new JSONObject().put("status", "preparing").put("progress", polls / 3.0)
                    : new JSONObject().put("status", "ready"));
        } else if ((m = match("/api/live-subs/(\\d+)/(request|cues|release)", path)) != null) {
            liveSubs(ex, m.group(1), m.group(2), query);
        } else if ((m = match("/api/page/(play|download)/(\\w+)/(\\w+)", path)) != null) {
            String[] item = find(m.group(2), m.group(3));
            if (item == null) { send(ex, 404, "text/plain", new byte[0]); return; }
            int profile = Integer.parseInt(query.getOrDefault("profile", "1"));
            json(ex, 200, m.group(1).equals("play") ? playPayload(base, item, profile, query.containsKey("hls"))
                    : downloadRequest(base, item, profile));
        } else if ((m = match("/media/([\\w.]+)", path)) != null) {
            file(ex, m.group(1));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    private boolean signedIn(HttpExchange ex) {
        String token = ex.getRequestHeaders().getFirst("X-Screenroom-Token");
        String cookie = ex.getRequestHeaders().getFirst("Cookie");
        if (token == null && cookie != null)
            for (String part : cookie.split(";"))
                if (part.trim().startsWith("sr_dev=")) token = part.trim().substring(7);
        return token != null && tokens.containsKey(token);
    }

    /** Unfinished items first by last watched; a finished episode offers the one after it. */
    private JSONArray continueList(String profile) throws Exception {
        List<JSONObject> entries = new ArrayList<>();
        for (Map.Entry<String, JSONObject> e : progress.entrySet())
            if (e.getKey().startsWith(profile + "|")) entries.add(e.getValue());
        entries.sort((a, b) -> Long.compare(b.optLong("updatedAt"), a.optLong("updatedAt")));
        JSONArray items = new JSONArray();
        for (JSONObject p : entries) {
            String[] item = find(p.optString("kind"), p.optString("id"));
            if (item == null) continue;
            boolean finished = p.optDouble("position") >= 0.95 * DURATION;
            String[] next = finished ? following(item) : null;
            if (finished && next == null) continue;
            String[] shown = finished ? next : item;
            JSONObject entry = new JSONObject().put("key", shown[0] + ":" + shown[1]).put("kind", shown[0])
                    .put("id", shown[1]).put("title", shown[3]).put("position", finished ? 0 : p.optDouble("position"))
                    .put("duration", DURATION).put("updatedAt", p.optLong("updatedAt")).put("next", finished);
            if (shown[0].equals("episode"))
                entry.put("season", Integer.parseInt(shown[5])).put("episode", Integer.parseInt(shown[6]))
                        .put("episodeTitle", shown[7]);
            items.put(entry);
        }
        return items;
    }

    private JSONObject playPayload(String base, String[] item, int profile, boolean hls) throws Exception {
        JSONObject saved = progress.get(profile + "|" + item[0] + "|" + item[1]);
        String[] next = following(item);
        return new JSONObject().put("v", 1).put("server", base).put("kind", item[0]).put("id", item[1])
                .put("fileId", Integer.parseInt(item[2])).put("profileId", profile)
                .put("title", item[3]).put("subtitle", item[4]).put("duration", DURATION)
                .put("startAt", saved == null ? 0 : saved.optDouble("position"))
                .put("direct", hls ? "" : base + "/media/movie.mp4").put("container", "mp4")
                .put("hls", "movie.m3u8").put("hlsBase", base + "/media/")
                .put("audio", new JSONArray())
                .put("subtitles", new JSONArray()
                        .put(caption(base, "en", "English").put("kind", "external").put("available", true))
                        .put(caption(base, "es", "Espa\u00f1ol").put("kind", "external").put("available", true)))
                .put("subtitleMode", "off")
                .put("next", next == null ? JSONObject.NULL : new JSONObject().put("kind", next[0])
                        .put("id", next[1]).put("title", next[3]).put("subtitle", next[4]))
                .put("autoplayNext", false)
                .put("progress", base + "/api/progress")
                .put("trickplay", new JSONObject().put("url", base + "/media/sprite.jpg").put("interval", 4)
                        .put("width", 80).put("height", 45).put("columns", 3))
                .put("poster", JSONObject.NULL);
    }

    private static JSONObject caption(String base, String language, String label) throws Exception {
        return new JSONObject().put("id", language).put("label", label).put("language", language)
                .put("src", base + "/media/movie." + language + ".vtt");
    }

    private JSONObject downloadRequest(String base, String[] item, int profile) throws Exception {
        long job = lastJob.incrementAndGet();
        jobs.put(job, 0);
        JSONArray subtitles = new JSONArray();
        for (String language : new String[] { "en", "es" }) {
            JSONObject c = caption(base, language, language.equals("en") ? "English" : "Espa\u00f1ol");
            subtitles.put(new JSONObject().put("url", c.get("src")).put("label", c.get("label")).put("language", language));
        }
        return new JSONObject().put("jobUrl", base + "/api/downloads/" + job)
                .put("fileUrl", base + "/api/downloads/" + job + "/file").put("job", job)
                .put("fileId", Integer.parseInt(item[2])).put("title", item[3]).put("subtitle", item[4])
                .put("kind", item[0]).put("itemId", item[1]).put("duration", DURATION)
                .put("poster", JSONObject.NULL).put("profileId", profile).put("subtitles", subtitles);
    }

    /** The PC "makes" subtitles by taking its WebVTT from the asked position to the end. */
    private void liveSubs(HttpExchange ex, String fileId, String action, Map<String, String> query) throws Exception {
        if (action.equals("release")) {
            liveFrom.keySet().removeIf(k -> k.startsWith(fileId + "|"));
            json(ex, 200, new JSONObject());
            return;
        }
        if (action.equals("request")) {
            JSONObject ask = new JSONObject(body(ex));
            String key = fileId + "|" + ask.optString("task", "transcribe");
            Double from = liveFrom.merge(key, Math.max(0, ask.optDouble("at", 0)), Math::min);
            json(ex, 200, new JSONObject().put("status", from <= 0 ? "done" : "running"));
            return;
        }
        String task = query.getOrDefault("task", "transcribe");
        Double from = liveFrom.get(fileId + "|" + task);
        if (!query.containsKey("to")) allCuesAsked.add(fileId + "|" + task);
        double lo = Double.parseDouble(query.getOrDefault("from", "0"));
        double hi = query.containsKey("to") ? Double.parseDouble(query.get("to")) : Double.MAX_VALUE;
        JSONArray cues = new JSONArray();
        if (from != null) for (JSONObject cue : vtt(task.equals("translate") ? "movie.en.vtt" : "movie.es.vtt")) {
            double start = cue.getDouble("start");
            if (start >= lo && start <= hi && start >= from) cues.put(cue);
        }
        json(ex, 200, new JSONObject().put("cues", cues)
                .put("covered", from == null ? new JSONArray() : new JSONArray().put(new JSONArray().put(from).put(DURATION)))
                .put("status", new JSONObject().put("status", from == null ? "idle" : from <= 0 ? "done" : "running")));
    }

    private static final Pattern CUE = Pattern.compile("(\\d+):(\\d+):([\\d.]+) --> (\\d+):(\\d+):([\\d.]+)\\n([\\s\\S]*)");

    /** The cues of a WebVTT file as {start, end, text}. */
    private static List<JSONObject> vtt(String name) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String block : new String(Files.readAllBytes(new File(MEDIA, name).toPath()), StandardCharsets.UTF_8).split("\n\n")) {
            Matcher t = CUE.matcher(block.trim());
            if (t.find()) out.add(new JSONObject().put("start", seconds(t, 1)).put("end", seconds(t, 4)).put("text", t.group(7).trim()));
        }
        return out;
    }

    private static double seconds(Matcher t, int group) {
        return Integer.parseInt(t.group(group)) * 3600 + Integer.parseInt(t.group(group + 1)) * 60
                + Double.parseDouble(t.group(group + 2));
    }

    // ---- helpers ------------------------------------------------------------------

    static String[] find(String kind, String id) {
        for (String[] item : CATALOG) if (item[0].equals(kind) && item[1].equals(id)) return item;
        return null;
    }

    /** The next episode of the same show, or null. */
    private static String[] following(String[] item) {
        for (int i = 0; i + 1 < CATALOG.length; i++)
            if (CATALOG[i] == item && CATALOG[i + 1][0].equals("episode") && item[0].equals("episode")) return CATALOG[i + 1];
        return null;
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new java.util.HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            out.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return out;
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void json(HttpExchange ex, int status, JSONObject body) throws IOException {
        send(ex, status, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A media file with its content type; a Range request gets just that part. */
    private static void file(HttpExchange ex, String name) throws IOException {
        File f = new File(MEDIA, name);
        if (!f.isFile()) { send(ex, 404, "text/plain", new byte[0]); return; }
        byte[] all = Files.readAllBytes(f.toPath());
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t" : name.endsWith(".vtt") ? "text/vtt; charset=utf-8"
                : name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream";
        Matcher range = Pattern.compile("bytes=(\\d+)-(\\d*)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Range")));
        if (range.matches() && Integer.parseInt(range.group(1)) < all.length) {
            int from = Integer.parseInt(range.group(1));
            int to = range.group(2).isEmpty() ? all.length - 1 : Math.min(all.length - 1, Integer.parseInt(range.group(2)));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
            send(ex, 206, type, java.util.Arrays.copyOfRange(all, from, to + 1));
        } else {
            send(ex, 200, type, all);
        }
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
