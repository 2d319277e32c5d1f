/*
 * Keeps a subtitle timeline in step with a remote generator. start() sends a forced request and
 * posts the fetch and render loops on the Handler. All lists and flags are touched only by
 * Handler-posted code, while network calls run on the io executor and post their results back.
 * fetch polls a window around the playhead, merges it, updates the status line and reschedules
 * itself, faster while the playhead is not yet covered. render looks up the cue for playhead minus
 * offset every 120 ms and pushes it only when the index changes. Once the server reports done, one
 * full fetch pulls every cue and polling stops.
 */
package local.screenroom.tv;

import android.os.Handler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Live subtitles on the TV, made by the Screenroom PC while playing.
 *
 * Asks the PC to make subtitles from the playhead (rate-limited, and skipped
 * when the position hasn't moved much since the last ask), polls the cues
 * URL, merges the results into a time-sorted list and hands the cue matching
 * the playhead to the sink.
 */
final class LiveSubs {
    /**
     * render passes an empty list whenever no cue spans the playhead, and fetch calls status only
     * when the line differs from the last one sent.
     */
    interface Sink {
        /** Called on the main thread with the cue(s) to show ([] clears it). */
        void cues(List<androidx.media3.common.text.Cue> cues);
        /** Optional status line ("Making subtitles…") — null clears it. */
        void status(String text);
    }

    /**
     * Source of the playhead in milliseconds; pos() turns it into seconds, and every timing
     * decision here reads it.
     */
    interface Clock { long positionMs(); }

    private final String cuesUrl;
    private final String requestUrl;
    private final String releaseUrl;
    private final String task; // "transcribe" or "translate"
    /**
     * Passed unchanged to every Net call; Net skips entries whose value is null.
     */
    private final Map<String, String> headers;
    private final ExecutorService io;
    private final Handler h;

    // Main-thread state:
    private final List<double[]> times = new ArrayList<>(); // {start, end}
    /**
     * Parallel to times: texts.get(i) is shown during times.get(i). merge rebuilds both together,
     * sorted by start, so find() can binary-search them.
     */
    private final List<String> texts = new ArrayList<>();
    private boolean stopped;
    /**
     * Set once the server reports the whole file finished; it switches fetch to one unbounded
     * fetch and stops requests and further polling.
     */
    private boolean done;
    /**
     * Blocks overlapping fetches: onSeek or the done transition can post fetch while one is still
     * in flight, and run() returns early until the reply clears this flag.
     */
    private boolean fetching;
    private double offset;          // file time = playback position - offset
    /**
     * Starts at -1000 s so no real playhead looks close to the last asked position.
     */
    private double lastRequestPos = -1000;
    private long lastRequestAt;
    /**
     * find() only returns -1 or an index, so resetting to -2 makes render push cues on its next
     * tick even when nothing is shown.
     */
    private int shown = -2;         // last rendered cue index
    private String lastStatus = "";
    private Sink sink;
    private Clock clock;

    LiveSubs(String cuesUrl, String requestUrl, String releaseUrl, String task,
             Map<String, String> headers, ExecutorService io, Handler h) {
        this.cuesUrl = cuesUrl;
        this.requestUrl = requestUrl;
        this.releaseUrl = releaseUrl;
        this.task = task == null ? "transcribe" : task;
        this.headers = headers;
        this.io = io;
        this.h = h;
    }

    /** Offset subtracted from playback positions to get the cue file's time. */
    void setOffset(double seconds) { this.offset = seconds; this.shown = -2; }

    /**
     * Must run before onSeek, because pos() needs clock and fetch calls sink without a null check.
     * The forced request bypasses the rate limit.
     */
    void start(Clock clock, Sink sink) {
        this.clock = clock;
        this.sink = sink;
        request(true);
        sink.status("Making subtitles on the Screenroom PC…");
        h.post(render);
        h.post(fetch);
    }

    /**
     * Can be called before start, since sink is null-checked. The release POST is skipped once
     * done, and its failure is ignored.
     */
    void stop(boolean releaseSession) {
        stopped = true;
        h.removeCallbacks(render);
        h.removeCallbacks(fetch);
        if (sink != null) { sink.cues(Collections.emptyList()); sink.status(null); }
        if (releaseSession && !done) {
            io.execute(() -> {
                try { Net.post(releaseUrl, "{}", headers, 8000); } catch (Exception ignored) { }
            });
        }
    }

    /** Called after the player seeks. */
    void onSeek() {
        if (stopped) return;
        shown = -2;
        // Unforced, so a seek landing within 30 s of the last asked position inside 20 s of that
        // ask sends nothing new.
        request(false);
        // Fetch soon too, so a fresh cue shows quickly after a seek.
        h.removeCallbacks(fetch);
        h.postDelayed(fetch, 300);
    }

    private double pos() { return clock.positionMs() / 1000.0; }

    /** Ask the PC to (re)transcribe from the current playhead (rate-limited). */
    private void request(boolean force) {
        if (done) return;
        double p = pos();
        long now = System.currentTimeMillis();
        // Example: asked at 100 s five seconds ago and now at 120 s, both limits hold and nothing
        // is sent; at 140 s the distance is 40 s, so a new request goes out.
        if (!force && (now - lastRequestAt < 20000) && Math.abs(p - lastRequestPos) < 30) return;
        lastRequestAt = now;
        lastRequestPos = p;
        // p is captured before moving to io, so the request names the position that passed the
        // check. done is set back on the Handler thread, so all state stays on one thread.
        io.execute(() -> {
            try {
                JSONObject r = new JSONObject(Net.post(requestUrl,
                    new JSONObject().put("at", p).put("task", task).toString(), headers, 10000));
                if ("done".equals(r.optString("status"))) h.post(() -> done = true);
            } catch (Exception e) {
                // The error is shown only if the subtitles are still running when the failure
                // arrives, and is kept as the last line sent, so the next fetch's line replaces it.
                h.post(() -> { if (sink != null && !stopped) sink.status(lastStatus = "Subtitles couldn’t be made: " + e.getMessage()); });
            }
        });
    }

    private final Runnable fetch = new Runnable() {
        @Override public void run() {
            if (stopped || fetching) return;
            fetching = true;
            double p = pos();
            // Ask for a window around the playhead, or for everything once
            // the PC is done.
            double from = done ? 0 : Math.max(0, p - 30);
            double to = done ? -1 : p + 900;
            String url = cuesUrl + "?from=" + String.format(java.util.Locale.US, "%.1f", from)
                + (to >= 0 ? "&to=" + String.format(java.util.Locale.US, "%.1f", to) : "")
                + ("translate".equals(task) ? "&task=translate" : "");
            io.execute(() -> {
                JSONObject j = null;
                // Any network or parse failure leaves j null, which the posted reply answers with
                // a retry after 5 s.
                try { j = new JSONObject(Net.get(url, headers, 15000)); } catch (Exception ignored) { }
                final JSONObject res = j;
                h.post(() -> {
                    fetching = false;
                    if (stopped) return;
                    if (res == null) { h.postDelayed(fetch, 5000); return; }
                    // A full fetch has no upper bound, so Double.MAX_VALUE makes merge treat every
                    // start time as inside the window.
                    merge(res.optJSONArray("cues"), from, to < 0 ? Double.MAX_VALUE : to);
                    JSONObject status = res.optJSONObject("status");
                    // Only a full fetch counts as done before: the request's reply may have set
                    // done while this windowed one was in flight.
                    boolean wasDone = to < 0;
                    done = status != null && "done".equals(status.optString("status"));
                    // Checked against the playhead when this fetch began, not the current one.
                    boolean covered = covered(res.optJSONArray("covered"), p);
                    String line = null;
                    if (!done && !covered) line = "Making subtitles on the Screenroom PC…";
                    // An error status replaces the "making" line even when the playhead is
                    // covered.
                    if (status != null && "error".equals(status.optString("status")))
                        line = "Subtitles couldn’t be made"
                            + (status.optString("error", "").isEmpty() ? "" : ": " + status.optString("error"));
                    // lastStatus starts non-null, so a first result of null is still sent to clear
                    // the line.
                    if (!java.util.Objects.equals(line, lastStatus)) {
                        lastStatus = line;
                        sink.status(line);
                    }
                    // When a windowed fetch sees done, one more fetch, from 0 with no bound, pulls
                    // in the whole timeline. After it, wasDone is true, so fetch is not rescheduled
                    // again.
                    if (done && !wasDone) { h.post(fetch); return; } // pull in everything once
                    // While not done, each poll also retries the rate-limited request. It polls
                    // every 1.5 s until the playhead is covered, then every 4 s.
                    if (!done) { request(false); h.postDelayed(fetch, covered ? 4000 : 1500); }
                });
            });
        }
    };

    private final Runnable render = new Runnable() {
        @Override public void run() {
            if (stopped) return;
            int idx = find(pos() - offset);
            if (idx != shown) {
                shown = idx;
                List<androidx.media3.common.text.Cue> cs = new ArrayList<>();
                if (idx >= 0) cs.add(new androidx.media3.common.text.Cue.Builder().setText(texts.get(idx)).build());
                sink.cues(cs);
            }
            // Reschedules itself until stop() removes it or stopped is seen.
            h.postDelayed(this, 120);
        }
    };

    /** Index of the cue to show at file-time t, or -1. */
    private int find(double t) {
        // Finds the last cue whose start is at most t, then accepts it only if t is before its
        // end. Example: cues [0,2) and [5,7), t=3 picks index 0 but 3 ≥ 2, so -1; t=5 picks index
        // 1.
        int lo = 0, hi = times.size() - 1, ans = -1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (times.get(mid)[0] <= t) { ans = mid; lo = mid + 1; } else hi = mid - 1;
        }
        if (ans >= 0 && t < times.get(ans)[1]) return ans;
        return -1;
    }

    /**
     * True if t falls in any [start-1, end) range, so the 1 s slack counts a playhead just before
     * a ready range. Null ranges mean not covered, and entries that are not arrays are skipped.
     */
    private static boolean covered(JSONArray ranges, double t) {
        if (ranges == null) return false;
        for (int i = 0; i < ranges.length(); i++) {
            JSONArray r = ranges.optJSONArray(i);
            if (r != null && t >= r.optDouble(0) - 1 && t < r.optDouble(1)) return true;
        }
        return false;
    }

    /** Merge a fetched window into the timeline, keyed by start+text so
     *  overlapping fetches don't duplicate lines. */
    private void merge(JSONArray arr, double from, double to) {
        // A missing cues array leaves the timeline and shown untouched.
        if (arr == null) return;
        Map<String, double[]> incoming = new HashMap<>();
        List<String> incomingOrder = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject c = arr.optJSONObject(i);
            if (c == null) continue;
            String text = c.optString("text");
            double s = c.optDouble("start");
            // Starts are rounded to two decimals, so two fetched cues with the same text and
            // starts 12.341 and 12.344 collapse into one, the later put winning.
            String key = String.format(java.util.Locale.US, "%.2f|", s) + text;
            incoming.put(key, new double[] { s, c.optDouble("end") });
            incomingOrder.add(key);
        }
        // Existing cues outside the fetched window survive; inside it, only
        // those the fetch still returns.
        List<double[]> nt = new ArrayList<>();
        List<String> ntxt = new ArrayList<>();
        Set<String> seen = new HashSet<>();
        for (int i = 0; i < times.size(); i++) {
            double s = times.get(i)[0];
            String key = String.format(java.util.Locale.US, "%.2f|", s) + texts.get(i);
            // Bounds are inclusive: an old cue starting exactly at from or to is dropped too if
            // the fetch no longer returns it.
            if (s >= from && s <= to && !incoming.containsKey(key)) continue; // dropped by the fetch
            // seen also removes duplicates already present in the old timeline.
            if (seen.add(key)) { nt.add(times.get(i)); ntxt.add(texts.get(i)); }
        }
        for (String key : incomingOrder) {
            // A fetched cue that matches a kept old one is skipped, so the old entry's end time
            // wins.
            if (!seen.add(key)) continue;
            nt.add(incoming.get(key));
            // The formatted start holds no '|', so the first '|' is the separator and any '|'
            // inside the text survives.
            ntxt.add(key.substring(key.indexOf('|') + 1));
        }
        // Keep time order (stable) — render and search assume it.
        Integer[] ord = new Integer[nt.size()];
        for (int i = 0; i < ord.length; i++) ord[i] = i;
        // Arrays.sort on objects is stable, so cues with equal starts keep old-before-new order.
        java.util.Arrays.sort(ord, (a, b) -> Double.compare(nt.get(a)[0], nt.get(b)[0]));
        times.clear(); texts.clear();
        for (int i : ord) { times.add(nt.get(i)); texts.add(ntxt.get(i)); }
        // Forces render to re-push, since indices may have shifted.
        shown = -2;
    }
}
