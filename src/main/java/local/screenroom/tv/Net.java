package local.screenroom.tv;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Tiny HTTP + discovery helpers. */
final class Net {
    private Net() {}

    static final int PORT = 8642;
    static final String DISCOVER = "SCREENROOM_DISCOVER";

    /**
     * Sent as the User-Agent on both request() and getBytes().
     */
    static String userAgent() { return "Screenroom-Android/" + BuildConfig.VERSION_NAME; }

    static String get(String url, Map<String, String> headers, int timeoutMs) throws IOException {
        return request("GET", url, null, headers, timeoutMs);
    }

    static String post(String url, String json, Map<String, String> headers, int timeoutMs) throws IOException {
        return request("POST", url, json, headers, timeoutMs);
    }

    /**
     * Caller headers are applied after the defaults, so an entry with the same name replaces
     * User-Agent or Accept. The reply is returned as UTF-8 text, empty when the server sends no
     * stream.
     */
    static String request(String method, String url, String body,
                          Map<String, String> headers, int timeoutMs) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            c.setRequestMethod(method);
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", userAgent());
            c.setRequestProperty("Accept", "application/json");
            if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getValue() != null) c.setRequestProperty(e.getKey(), e.getValue());
            }
            if (body != null) {
                byte[] out = body.getBytes(StandardCharsets.UTF_8);
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                // The length is the UTF-8 byte count, not the character count, so a body holding
                // "é" declares 2 bytes for it.
                c.setFixedLengthStreamingMode(out.length);
                try (OutputStream os = c.getOutputStream()) { os.write(out); }
            }
            int status = c.getResponseCode();
            // getErrorStream can return null when the server sends no body, which is why null is
            // checked next.
            InputStream is = status >= 400 ? c.getErrorStream() : c.getInputStream();
            String text = is == null ? "" : readAll(is);
            if (status >= 400) {
                // 4xx/5xx; HttpError only keeps short bodies in its message.
                throw new HttpError(status, text);
            }
            return text;
        } finally {
            // Runs on success and on every exception, including HttpError.
            c.disconnect();
        }
    }

    /**
     * Raw GET for binary assets. Same headers story as get(). Fails once the
     * body grows past maxBytes. 4xx/5xx throws HttpError.
     */
    static byte[] getBytes(String url, Map<String, String> headers, int timeoutMs, int maxBytes) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        try {
            // No Accept header here, unlike request(), since the body is binary.
            c.setConnectTimeout(timeoutMs);
            c.setReadTimeout(timeoutMs);
            c.setInstanceFollowRedirects(true);
            c.setRequestProperty("User-Agent", userAgent());
            if (headers != null) for (Map.Entry<String, String> e : headers.entrySet()) {
                if (e.getValue() != null) c.setRequestProperty(e.getKey(), e.getValue());
            }
            int status = c.getResponseCode();
            if (status >= 400) {
                InputStream es = c.getErrorStream();
                throw new HttpError(status, es == null ? "" : readAll(es));
            }
            try (InputStream is = c.getInputStream()) {
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                byte[] buf = new byte[16 * 1024];
                int n;
                // The size is checked after each chunk, so up to one 16 KiB buffer beyond maxBytes
                // may be read before the throw.
                while ((n = is.read(buf)) > 0) {
                    baos.write(buf, 0, n);
                    if (baos.size() > maxBytes) throw new IOException("Too big");
                }
                return baos.toByteArray();
            }
        } finally {
            c.disconnect();
        }
    }

    /**
     * Keeps the status for callers. The body goes into the message only when under 300 characters,
     * so "HTTP 404: not found" keeps its text while a long error page yields just "HTTP 502".
     */
    static final class HttpError extends IOException {
        final int status;
        HttpError(int status, String body) {
            super("HTTP " + status + (body != null && body.length() < 300 ? ": " + body : ""));
            this.status = status;
        }
    }

    /**
     * Closes the stream it is given. It decodes only after reading everything, so multibyte
     * characters split across chunks stay intact.
     */
    static String readAll(InputStream is) throws IOException {
        try (InputStream in = is) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) baos.write(buf, 0, n);
            return baos.toString("UTF-8");
        }
    }

    /** Scheme + authority of a URL, or the input unchanged. */
    static String originOf(String url) {
        // Drops path, query and fragment; getAuthority keeps any user info and explicit port. A
        // string URL cannot parse comes back unchanged.
        try {
            URL u = new URL(url);
            return u.getProtocol() + "://" + u.getAuthority();
        } catch (Exception ex) { return url; }
    }

    /**
     * Turn whatever the viewer typed into an origin (scheme://authority)
     * — or null if it can't make sense of it.
     *
     *   - A bare public domain without a port gets https.
     *   - Anything else without a scheme (IPs, single-label names,
     *     .local/.lan/.home/.internal/.localdomain hosts, or anything with an
     *     explicit port) gets http.
     *   - An http host that is an IP or a single label and has no port gets
     *     the default port.
     */
    static String normalise(String raw) {
        String url = raw == null ? "" : raw.trim();
        if (url.isEmpty()) return null;
        if (!url.matches("(?i)^https?://.*")) {
            // The host is everything before the first '/' or ':', lowercased.
            String host = url.replaceFirst("[/:].*$", "").toLowerCase();
            boolean site = host.matches("^[a-z0-9-]+(\\.[a-z0-9-]+)*\\.[a-z]{2,63}$")
                && !host.matches(".*\\.(local|lan|home|internal|localdomain)$")
                && !url.matches("^[^/]*:\\d+.*"); // an explicit port = a box, not a site
            url = (site ? "https://" : "http://") + url;
        }
        while (url.endsWith("/")) url = url.substring(0, url.length() - 1);
        // Reduce to scheme://authority (+ our default port for raw LAN boxes).
        try {
            URL u = new URL(url);
            if (u.getPort() < 0 && "http".equalsIgnoreCase(u.getProtocol())
                    && u.getHost().matches("^[0-9.]+$|^[^.]+$")) {
                return u.getProtocol() + "://" + u.getHost() + ":" + PORT;
            }
            return u.getProtocol() + "://" + u.getAuthority();
        } catch (Exception ex) { return null; }
    }

    /** Same scheme + host + port, path ignored; URLs with user info never match. */
    static boolean sameOrigin(String a, String b) {
        try {
            android.net.Uri ua = android.net.Uri.parse(a);
            android.net.Uri ub = android.net.Uri.parse(b);
            // A scheme-less a is rejected. b may lack a scheme, and equalsIgnoreCase(null) is then
            // false.
            if (ua.getScheme() == null || ua.getHost() == null || ub.getHost() == null) return false;
            return ua.getScheme().equalsIgnoreCase(ub.getScheme())
                && ua.getHost().equalsIgnoreCase(ub.getHost())
                && port(ua) == port(ub)
                && ua.getUserInfo() == null && ub.getUserInfo() == null;
        } catch (Exception ex) { return false; }
    }

    /**
     * Any scheme other than https defaults to 80.
     */
    private static int port(android.net.Uri u) {
        int p = u.getPort();
        if (p >= 0) return p;
        return "https".equalsIgnoreCase(u.getScheme()) ? 443 : 80;
    }

    /** GET /api/remote/hello — returns the reply if it is a Screenroom server. */
    static JSONObject hello(String origin, Map<String, String> headers, int timeoutMs) {
        // A null origin, network error, non-JSON reply or a different app field all yield null,
        // giving callers one "not a server" answer.
        if (origin == null) return null;
        try {
            JSONObject h = new JSONObject(get(origin + "/api/remote/hello", headers, timeoutMs));
            return "screenroom".equals(h.optString("app")) ? h : null;
        } catch (Exception ex) { return null; }
    }

    /** UDP broadcast discovery; returns candidate base URLs. */
    static List<String> discover(android.content.Context ctx, int timeoutMs) {
        // Keeps first-seen order and drops repeated URLs.
        Set<String> found = new LinkedHashSet<>();
        // Hold a multicast lock while sending and listening.
        android.net.wifi.WifiManager.MulticastLock ml = null;
        try {
            android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager)
                ctx.getApplicationContext().getSystemService(android.content.Context.WIFI_SERVICE);
            if (wm != null) {
                ml = wm.createMulticastLock("screenroom-discovery");
                // Not reference-counted, so the single release in finally undoes the acquire.
                ml.setReferenceCounted(false);
                ml.acquire();
            }
        } catch (Exception ignored) { }
        // If the socket cannot be opened, the catch below swallows it and an empty list is
        // returned.
        try (DatagramSocket sock = new DatagramSocket()) {
            sock.setBroadcast(true);
            byte[] q = DISCOVER.getBytes(StandardCharsets.UTF_8);
            // Per-interface subnet broadcasts first, then the limited broadcast.
            for (java.net.InetAddress b : broadcastTargets()) {
                try { sock.send(new DatagramPacket(q, q.length, b, PORT)); } catch (IOException ignored) { }
            }
            long deadline = System.currentTimeMillis() + timeoutMs;
            byte[] buf = new byte[4096];
            while (System.currentTimeMillis() < deadline) {
                // The timeout shrinks with the time left and is floored at 50 ms, because a
                // timeout of 0 would mean waiting forever.
                sock.setSoTimeout((int) Math.max(50, deadline - System.currentTimeMillis()));
                DatagramPacket in = new DatagramPacket(buf, buf.length);
                // A timeout ends listening; otherwise the loop also stops at the deadline.
                try { sock.receive(in); } catch (java.net.SocketTimeoutException e) { break; }
                try {
                    // Replies that are not JSON or come from another app are ignored, and
                    // listening goes on until the deadline.
                    JSONObject r = new JSONObject(new String(in.getData(), 0, in.getLength(), StandardCharsets.UTF_8));
                    if ("screenroom".equals(r.optString("app"))) {
                        found.add("http://" + in.getAddress().getHostAddress() + ":" + r.optInt("port", PORT));
                        JSONArray urls = r.optJSONArray("urls");
                        if (urls != null) for (int i = 0; i < urls.length(); i++) found.add(urls.optString(i));
                        // Remember the remote URL the server advertises.
                        if (r.has("remoteUrl") && !r.isNull("remoteUrl")) {
                            Prefs.setRemoteHint(ctx, r.optString("remoteUrl"));
                        }
                        break; // first responder is fine
                    }
                } catch (Exception ignored) { }
            }
        } catch (IOException ignored) {
        } finally {
            // Released even when sending or receiving failed.
            if (ml != null) { try { ml.release(); } catch (Exception ignored) { } }
        }
        return new ArrayList<>(found);
    }

    private static List<java.net.InetAddress> broadcastTargets() {
        List<java.net.InetAddress> out = new ArrayList<>();
        // The screenroom.discover system property, when set, names the one address asked instead.
        String only = System.getProperty("screenroom.discover");
        if (only != null) { try { out.add(java.net.InetAddress.getByName(only)); } catch (Exception ignored) { } return out; }
        try {
            for (java.net.NetworkInterface ni : java.util.Collections.list(java.net.NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (java.net.InterfaceAddress ia : ni.getInterfaceAddresses()) {
                    java.net.InetAddress b = ia.getBroadcast();
                    if (b != null && !out.contains(b)) out.add(b);
                }
            }
        } catch (Exception ignored) { }
        try { out.add(java.net.InetAddress.getByName("255.255.255.255")); } catch (Exception ignored) { }
        return out;
    }
}
