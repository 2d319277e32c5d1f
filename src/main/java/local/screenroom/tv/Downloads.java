/*
 * Keeps a persisted list of phone downloads as a JSON array in app storage and moves each entry
 * through waiting or preparing, downloading, and then done or failed. add() checks a request
 * against the expected origin, stores an entry and calls poll(). poll() starts one background
 * thread that checks each job URL every three seconds until the server reports ready. The file URL
 * then goes to the system DownloadManager and the caption files are fetched alongside it, and
 * later passes read DownloadManager progress until no entry is still active. All changes to the
 * list happen under the instance lock and are written back through save(), while callers read
 * copies through all(), get() and listJson().
 */
package local.screenroom.tv;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Phone downloads. The PC prepares an MP4 copy through a job, then the finished
 * file is handed to DownloadManager.
 */
final class Downloads {
  /**
   * One instance per process, so the poller thread and the activities share one list and one
   * polling flag.
   */
  private static Downloads instance;

  /**
   * Holds the application context, so the singleton never keeps an activity alive.
   */
  private final Context ctx;
  private final File index;
  /**
   * In-memory copy of downloads.json, where each element is an entry keyed by "id"; delete()
   * replaces the whole array.
   */
  private JSONArray list;
  /**
   * True while a pollLoop thread runs; it is guarded by the instance lock so poll() never starts a
   * second thread.
   */
  private boolean polling;

  /**
   * Creates the instance on first call; the class lock stops two threads from each building one.
   */
  static synchronized Downloads get(Context context) {
    if (instance == null) instance = new Downloads(context);
    return instance;
  }

  private Downloads(Context context) {
    ctx = context.getApplicationContext();
    index = new File(ctx.getFilesDir(), "downloads.json");
    list = read();
  }

  /**
   * A missing, unreadable or malformed index gives an empty list, so a corrupt file starts over
   * instead of failing construction.
   */
  private JSONArray read() {
    try {
      if (!index.exists()) return new JSONArray();
      try (FileInputStream input = new FileInputStream(index)) {
        return new JSONArray(Net.readAll(input));
      }
    } catch (Exception ignored) {
      return new JSONArray();
    }
  }

  /**
   * Rewrites the whole index on every call; write errors are swallowed, which leaves memory ahead
   * of disk until the next save succeeds.
   */
  private synchronized void save() {
    try (FileOutputStream output = new FileOutputStream(index)) {
      output.write(list.toString().getBytes(StandardCharsets.UTF_8));
    } catch (Exception ignored) {}
  }

  /**
   * Returns the live entry and not a copy, so callers that change it change list directly and must
   * hold the lock; returns null when no entry matches, and id must not be null.
   */
  private JSONObject find(String id) {
    synchronized (this) {
      for (int i = 0; i < list.length(); i++) {
        JSONObject item = list.optJSONObject(i);
        if (item != null && id.equals(item.optString("id"))) return item;
      }
      return null;
    }
  }

  synchronized boolean any() { return list.length() > 0; }

  /** Token header and any cookies for requests to the server. */
  static Map<String, String> auth(Context context, String sameOriginUrl) {
    Map<String, String> headers = new HashMap<>();
    // A null token leaves out the header, a null URL skips the cookie lookup, and any failure of
    // the cookie store leaves only the token header.
    String token = Prefs.token(context);
    if (token != null) headers.put("X-Screenroom-Token", token);
    try {
      String cookie = sameOriginUrl == null
          ? null : CookieManager.getInstance().getCookie(sameOriginUrl);
      if (cookie != null && !cookie.isEmpty()) headers.put("Cookie", cookie);
    } catch (Exception ignored) {}
    return headers;
  }

  synchronized void add(String json, String expectedOrigin) {
    try {
      JSONObject request = new JSONObject(json);
      // Drops the request unless both jobUrl and fileUrl share expectedOrigin; in that case, as
      // with malformed JSON, nothing is stored and poll() is not reached.
      if (expectedOrigin == null
          || !Net.sameOrigin(request.optString("jobUrl"), expectedOrigin)
          || !Net.sameOrigin(request.optString("fileUrl"), expectedOrigin)) return;

      // Job 42 with fileId 7 gives "d42-7", so adding the same pair again reuses one entry; a
      // finished or downloading entry is left as it is, so its system download stays the one
      // delete() removes, and any other existing entry is reset with fresh fields.
      String id = "d" + request.optLong("job") + "-" + request.optInt("fileId");
      JSONObject item = find(id);
      if (item != null) {
        if ("done".equals(item.optString("status"))
            || "downloading".equals(item.optString("status"))) return;
      } else {
        item = new JSONObject();
        list.put(item);
      }
      item.put("id", id);
      item.put("job", request.optLong("job"));
      item.put("jobUrl", request.optString("jobUrl"));
      item.put("fileUrl", request.optString("fileUrl"));
      item.put("server", expectedOrigin);
      item.put("title", request.optString("title"));
      item.put("subtitle", request.optString("subtitle"));
      item.put("kind", request.optString("kind"));
      item.put("itemId", request.optString("itemId"));
      item.put("fileId", request.optInt("fileId"));
      item.put("duration", request.optDouble("duration", 0));
      // An explicit JSON null poster is stored as an empty string.
      item.put("poster", request.isNull("poster") ? "" : request.optString("poster", ""));
      item.put("profileId", request.optInt("profileId", 0));
      // Captions whose url has another origin are dropped without failing the request; the kept
      // ones stay in order, and fetchSubs uses their positions for file names and path slots.
      JSONArray subtitles = request.optJSONArray("subtitles");
      JSONArray safeSubtitles = new JSONArray();
      if (subtitles != null) {
        for (int i = 0; i < subtitles.length(); i++) {
          JSONObject subtitle = subtitles.optJSONObject(i);
          if (subtitle != null && Net.sameOrigin(subtitle.optString("url"), expectedOrigin)) {
            safeSubtitles.put(subtitle);
          }
        }
      }
      item.put("subtitles", safeSubtitles);
      item.put("status", "waiting");
      item.put("progress", 0);
      item.put("addedAt", System.currentTimeMillis());
      // Clears the failure message from an earlier attempt when an entry is retried.
      item.remove("error");
      save();
    } catch (Exception ignored) { return; }
    // Only a request that was stored gets this far; the same thread already holds the lock poll()
    // needs, so the reentrant call goes straight through.
    poll();
  }

  /**
   * Later calls made while a thread runs return at once, and that thread picks up new entries on
   * its next pass.
   */
  synchronized void poll() {
    if (polling) return;
    polling = true;
    new Thread(this::pollLoop).start();
  }

  private void pollLoop() {
    try {
      // Roughly 100 minutes of polling before giving up.
      for (int pass = 0; pass < 2000; pass++) {
        // Polls a copy, so the network calls in checkJob and checkDownload don't hold the lock for
        // the whole pass; each check finds its entry again by id.
        JSONArray snapshot = all();
        boolean active = false;
        for (int i = 0; i < snapshot.length(); i++) {
          JSONObject item = snapshot.optJSONObject(i);
          if (item == null) continue;
          String status = item.optString("status");
          if ("waiting".equals(status) || "preparing".equals(status)) {
            active = true;
            checkJob(item.optString("id"));
          } else if ("downloading".equals(status)) {
            active = true;
            checkDownload(item.optString("id"));
          }
        }
        // Ends the thread once nothing is waiting, preparing or downloading; a later add() starts
        // a new one.
        if (!active) return;
        Thread.sleep(3_000);
      }
    } catch (InterruptedException ignored) {
    } finally {
      // Cleared in finally, so after an interrupt or the pass limit poll() can still start again.
      synchronized (this) { polling = false; }
    }
  }

  /**
   * A "ready" status enqueues the file, "error" fails the entry with the server's message, and any
   * other status records preparing with the reported progress. A 404 marks the copy as gone, while
   * other network or parse errors leave the entry for the next pass.
   */
  private void checkJob(String id) {
    final JSONObject item;
    synchronized (this) { item = find(id); }
    if (item == null) return;
    try {
      JSONObject job = new JSONObject(Net.get(item.optString("jobUrl"),
          auth(ctx, item.optString("server")), 15_000));
      String status = job.optString("status");
      JSONArray subtitles = null;
      synchronized (this) {
        // Checks again after the network call, because delete() may have removed the entry in the
        // meantime; then no download is started.
        if (find(id) == null) return;
        if ("ready".equals(status)) {
          enqueue(item);
          JSONArray original = item.optJSONArray("subtitles");
          // Captions are copied under the lock and fetched after it is released, since every fetch
          // is a network call.
          if (original != null) subtitles = new JSONArray(original.toString());
        } else if ("error".equals(status)) {
          item.put("status", "failed");
          item.put("error", job.optString("error", "The PC couldn’t make the copy"));
        } else {
          item.put("status", "preparing");
          item.put("progress", job.optDouble("progress", 0));
        }
        save();
      }
      if (subtitles != null) fetchSubs(id, item.optString("server"), subtitles);
    } catch (Net.HttpError missing) {
      if (missing.status == 404) {
        synchronized (this) {
          try {
            item.put("status", "failed");
            item.put("error", "The PC no longer has this copy. Download it again.");
          } catch (Exception ignored) {}
          save();
        }
      }
    } catch (Exception ignored) {}
  }

  /**
   * Runs with the lock held. The request carries the same token and cookie headers as the API
   * calls, and the file lands as <id>.mp4 in a subfolder of the app's external Movies directory.
   * The stored download id and absolute path are what checkDownload, payload and delete later use.
   */
  private void enqueue(JSONObject item) throws Exception {
    DownloadManager manager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    String relative = "screenroom/" + item.optString("id") + ".mp4";
    DownloadManager.Request request = new DownloadManager.Request(
        Uri.parse(item.optString("fileUrl")));
    for (Map.Entry<String, String> header : auth(ctx, item.optString("server")).entrySet()) {
      request.addRequestHeader(header.getKey(), header.getValue());
    }
    request.addRequestHeader("User-Agent", Net.userAgent());
    request.setTitle(item.optString("title"));
    // Uses a fixed description when the entry has no subtitle text.
    request.setDescription(item.optString("subtitle").isEmpty()
        ? "Screenroom download" : item.optString("subtitle"));
    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
    request.setDestinationInExternalFilesDir(ctx, Environment.DIRECTORY_MOVIES, relative);
    request.setAllowedOverMetered(true);
    request.setAllowedOverRoaming(false);
    long downloadId = manager.enqueue(request);
    item.put("dmId", downloadId);
    item.put("status", "downloading");
    item.put("progress", 0);
    item.put("path", new File(ctx.getExternalFilesDir(Environment.DIRECTORY_MOVIES),
        relative).getAbsolutePath());
  }

  /**
   * Saves each caption as subs/<id>-<index>.vtt and records its path on the matching stored
   * caption under the lock; a failed fetch skips only that caption, leaving its path unset, so
   * payload leaves it out.
   */
  private void fetchSubs(String id, String server, JSONArray subtitles) {
    File root = new File(ctx.getFilesDir(), "subs");
    root.mkdirs();
    for (int index = 0; index < subtitles.length(); index++) {
      JSONObject subtitle = subtitles.optJSONObject(index);
      if (subtitle == null) continue;
      try {
        String captions = Net.get(subtitle.optString("url"), auth(ctx, server), 30_000);
        File file = new File(root, id + "-" + index + ".vtt");
        try (FileOutputStream output = new FileOutputStream(file)) {
          output.write(captions.getBytes(StandardCharsets.UTF_8));
        }
        synchronized (this) {
          JSONObject item = find(id);
          JSONArray items = item == null ? null : item.optJSONArray("subtitles");
          if (items == null || index >= items.length()) {
            // A deletion raced with the sidecar fetch; do not leave an orphaned file.
            file.delete();
            return;
          }
          items.optJSONObject(index).put("path", file.getAbsolutePath());
          save();
        }
      } catch (Exception ignored) {}
    }
  }

  /**
   * Success becomes done with progress 1 and the file's size on disk, and failure becomes failed
   * with the reported reason code. Anything else sets progress to bytes so far over the total, so
   * 30 MB of 120 MB gives 0.25, while a total of zero or less leaves progress unchanged.
   */
  private void checkDownload(String id) {
    DownloadManager manager = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
    synchronized (this) {
      JSONObject item = find(id);
      if (item == null) return;
      long downloadId = item.optLong("dmId", -1);
      try (Cursor cursor = manager.query(new DownloadManager.Query().setFilterById(downloadId))) {
        // A missing row is treated as a cancelled download.
        if (cursor == null || !cursor.moveToFirst()) {
          item.put("status", "failed");
          item.put("error", "The download was cancelled");
          save();
          return;
        }
        int state = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
        long soFar = cursor.getLong(cursor.getColumnIndexOrThrow(
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
        long total = cursor.getLong(cursor.getColumnIndexOrThrow(
            DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
        if (state == DownloadManager.STATUS_SUCCESSFUL) {
          item.put("status", "done");
          item.put("progress", 1);
          item.put("size", new File(item.optString("path")).length());
        } else if (state == DownloadManager.STATUS_FAILED) {
          item.put("status", "failed");
          int reason = cursor.getInt(cursor.getColumnIndexOrThrow(
              DownloadManager.COLUMN_REASON));
          item.put("error", "The download stopped (" + reason + ")");
        } else if (total > 0) {
          item.put("progress", soFar / (double) total);
        }
        save();
      } catch (Exception ignored) {}
    }
  }

  /**
   * Returns only the display fields, so URLs, paths and the server never leave this class through
   * it; a missing size or error defaults to 0 or "".
   */
  synchronized String listJson() {
    JSONArray reply = new JSONArray();
    for (int i = 0; i < list.length(); i++) {
      JSONObject item = list.optJSONObject(i);
      if (item == null) continue;
      try {
        reply.put(new JSONObject()
            .put("id", item.optString("id"))
            .put("title", item.optString("title"))
            .put("subtitle", item.optString("subtitle"))
            .put("status", item.optString("status"))
            .put("progress", item.optDouble("progress", 0))
            .put("size", item.optLong("size", 0))
            .put("error", item.optString("error", "")));
      } catch (Exception ignored) {}
    }
    return reply.toString();
  }

  /**
   * Makes a deep copy by round-tripping through text, so callers can read or change entries
   * without the lock; a failed parse gives an empty array.
   */
  synchronized JSONArray all() {
    try { return new JSONArray(list.toString()); }
    catch (Exception ignored) { return new JSONArray(); }
  }

  /**
   * Same copy for a single entry, or null for an unknown id.
   */
  synchronized JSONObject get(String id) {
    JSONObject item = find(id);
    try { return item == null ? null : new JSONObject(item.toString()); }
    catch (Exception ignored) { return null; }
  }

  /**
   * Rebuilds list without the matching entry, removes its system download if one was enqueued and
   * deletes the video and any saved captions. Null elements are dropped too, and an unknown id
   * still rewrites the index unchanged.
   */
  synchronized void delete(String id) {
    JSONArray kept = new JSONArray();
    for (int i = 0; i < list.length(); i++) {
      JSONObject item = list.optJSONObject(i);
      if (item == null) continue;
      if (!id.equals(item.optString("id"))) { kept.put(item); continue; }
      try {
        long downloadId = item.optLong("dmId", -1);
        if (downloadId >= 0) {
          ((DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE)).remove(downloadId);
        }
      } catch (Exception ignored) {}
      if (!item.optString("path").isEmpty()) new File(item.optString("path")).delete();
      JSONArray subtitles = item.optJSONArray("subtitles");
      if (subtitles != null) {
        for (int subtitleIndex = 0; subtitleIndex < subtitles.length(); subtitleIndex++) {
          JSONObject subtitle = subtitles.optJSONObject(subtitleIndex);
          if (subtitle != null && !subtitle.optString("path").isEmpty()) {
            new File(subtitle.optString("path")).delete();
          }
        }
      }
    }
    list = kept;
    save();
  }

  /** Playback payload for a finished download, pointing at local file:// URLs. */
  synchronized JSONObject payload(String id) {
    JSONObject item = find(id);
    // Gives null unless the entry is done and its video still exists on disk.
    if (item == null || !"done".equals(item.optString("status"))) return null;
    File video = new File(item.optString("path"));
    if (!video.exists()) return null;
    try {
      JSONArray subtitles = new JSONArray();
      JSONArray saved = item.optJSONArray("subtitles");
      if (saved != null) {
        for (int i = 0; i < saved.length(); i++) {
          JSONObject subtitle = saved.optJSONObject(i);
          // Skips captions with no saved file; the kept ones are numbered by their position in the
          // stored array, so ids can have gaps such as dl-0 then dl-2.
          if (subtitle == null || subtitle.optString("path").isEmpty()
              || !new File(subtitle.optString("path")).exists()) continue;
          subtitles.put(new JSONObject()
              .put("id", "dl-" + i)
              .put("label", subtitle.optString("label"))
              .put("language", subtitle.opt("language"))
              .put("lang", subtitle.opt("lang"))
              .put("kind", "external")
              .put("src", Uri.fromFile(new File(subtitle.optString("path"))).toString())
              .put("available", true));
        }
      }
      String server = item.optString("server");
      // A profileId of 0 or below is sent as JSON null. Playback starts three seconds before the
      // stored offline position, never below zero, so 125.0 starts at 122.0 and 1.5 starts at 0.
      // An empty server leaves the progress URL empty.
      return new JSONObject()
          .put("v", 1)
          .put("offline", true)
          .put("server", server)
          .put("profileId", item.optInt("profileId", 0) > 0 ? item.optInt("profileId") : JSONObject.NULL)
          .put("title", item.optString("title"))
          .put("subtitle", item.optString("subtitle"))
          .put("kind", item.optString("kind"))
          .put("id", item.optString("itemId"))
          .put("fileId", item.optInt("fileId"))
          .put("duration", item.optDouble("duration", 0))
          .put("startAt", Math.max(0.0, Prefs.offlinePosition(ctx, item.optInt("fileId")) - 3.0))
          .put("direct", Uri.fromFile(video).toString())
          .put("container", "mp4")
          .put("hls", JSONObject.NULL)
          .put("hlsBase", JSONObject.NULL)
          .put("audio", new JSONArray())
          .put("subtitles", subtitles)
          .put("subtitleMode", "off")
          .put("next", JSONObject.NULL)
          .put("autoplayNext", false)
          .put("progress", server.isEmpty() ? "" : server + "/api/progress");
    } catch (Exception ignored) { return null; }
  }

  /** Uploads saved progress bodies to the server and clears the ones that were sent. */
  static void flushPending(Context context, String server) {
    // Each key is a file id as text and each value is a request body. After a successful post, the
    // body's position becomes that file's offline position and the pending entry is cleared with
    // the same body; a failure at any step leaves the entry for the next flush.
    JSONObject pending = Prefs.pendingProgress(context);
    Iterator<String> keys = pending.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      String body = pending.optString(key, null);
      if (body == null) continue;
      try {
        Net.post(server + "/api/progress", body, auth(context, server), 8_000);
        Prefs.setOfflinePosition(context, Integer.parseInt(key),
            new JSONObject(body).optDouble("position", 0));
        Prefs.clearPendingProgress(context, Integer.parseInt(key), body);
      } catch (Exception ignored) {}
    }
  }
}
