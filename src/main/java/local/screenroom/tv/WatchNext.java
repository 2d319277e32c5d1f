/*
 * The single entry point, sync, loads the key-to-program-id map from Prefs and walks up to twelve
 * resume items. It updates rows it still knows and inserts the rest through the ContentResolver,
 * then deletes programs whose keys did not appear and saves the trimmed map. build converts one
 * item's JSON into a WatchNextProgram. exists checks that a remembered id still has a row before
 * an update is attempted. Any exception before the final save is logged, and the previously stored
 * map is left unchanged.
 */
package local.screenroom.tv;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import androidx.tvprovider.media.tv.TvContractCompat;
import androidx.tvprovider.media.tv.WatchNextProgram;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Mirrors the server's resume list into the Android TV launcher's Watch Next
// row, updating known programs in place and removing those that left the list.
final class WatchNext {

    private static final String TAG = "Screenroom";

    private WatchNext() { }

    static void sync(Context c, JSONArray items, int profileId) {
        try {
            // Maps each item key to the launcher program id recorded by earlier syncs.
            JSONObject idMap = new JSONObject(Prefs.watchNextIds(c));
            ContentResolver cr = c.getContentResolver();
            Set<String> live = new HashSet<>();
            int added = 0;
            int updated = 0;
            // Only the first 12 entries count; later items are never marked live, so any programs
            // previously stored for them are deleted below.
            for (int i = 0; i < items.length() && i < 12; i++) {
                JSONObject item = items.optJSONObject(i);
                // Null entries and entries with empty keys are skipped and not marked live.
                if (item == null) continue;
                String key = item.optString("key");
                if (key.isEmpty()) continue;
                live.add(key);
                // -1 marks a key with no recorded program.
                long programId = idMap.optLong(key, -1);
                WatchNextProgram program = build(item, profileId);
                // If the remembered row is gone, control falls through to insert, and the new id
                // overwrites the old one in the map.
                if (programId >= 0 && exists(c, programId)) {
                    cr.update(TvContractCompat.buildWatchNextProgramUri(programId),
                            program.toContentValues(), null, null);
                    updated += 1;
                } else {
                    Uri uri = cr.insert(TvContractCompat.WatchNextPrograms.CONTENT_URI,
                            program.toContentValues());
                    // A null insert result leaves the key unmapped, so the next sync tries to
                    // insert it again.
                    if (uri != null) {
                        idMap.put(key, ContentUris.parseId(uri));
                        added += 1;
                    }
                }
            }
            // Retire entries that left the feed.
            int removed = 0;
            // Removing through the iterator deletes stale keys from idMap while it is walked.
            for (Iterator<String> keys = idMap.keys(); keys.hasNext();) {
                String key = keys.next();
                if (live.contains(key)) continue;
                long programId = idMap.optLong(key, -1);
                if (programId >= 0) {
                    try {
                        cr.delete(TvContractCompat.buildWatchNextProgramUri(programId), null, null);
                        removed += 1;
                    } catch (Exception gone) { }
                }
                // The key is dropped even when the delete threw or the id was negative, so a
                // failed delete is not retried.
                keys.remove();
            }
            // Saved only after both loops have finished.
            Prefs.setWatchNextIds(c, idMap.toString());
            Log.i(TAG, "Watch Next: " + added + " added, " + updated
                    + " updated, " + removed + " removed");
        } catch (Exception e) {
            Log.w(TAG, "Watch Next not updated: " + e);
        }
    }

    private static boolean exists(Context c, long programId) {
        try (Cursor cur = c.getContentResolver().query(
                TvContractCompat.buildWatchNextProgramUri(programId),
                null, null, null, null)) {
            // A null cursor or an empty result counts as missing.
            return cur != null && cur.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    private static WatchNextProgram build(JSONObject item, int profileId) {
        // Any kind other than "episode" becomes a movie.
        boolean episode = "episode".equals(item.optString("kind"));
        WatchNextProgram.Builder b = new WatchNextProgram.Builder()
                .setType(episode ? TvContractCompat.PreviewProgramColumns.TYPE_TV_EPISODE
                        : TvContractCompat.PreviewProgramColumns.TYPE_MOVIE)
                .setWatchNextType(item.optBoolean("next")
                        ? TvContractCompat.WatchNextProgramColumns.WATCH_NEXT_TYPE_NEXT
                        : TvContractCompat.WatchNextProgramColumns.WATCH_NEXT_TYPE_CONTINUE)
                .setLastEngagementTimeUtcMillis(item.optLong("updatedAt", System.currentTimeMillis()))
                .setTitle(item.optString("title"))
                .setInternalProviderId(item.optString("key"))
                .setIntentUri(Uri.parse("screenroom://play/" + item.optString("kind") + "/"
                        + Uri.encode(item.optString("id"))
                        + (profileId > 0 ? "?profile=" + profileId : "")));
        if (episode) {
            // Missing, zero or negative numbers are left unset.
            if (item.optInt("season", 0) > 0) b.setSeasonNumber(item.optInt("season"));
            if (item.optInt("episode", 0) > 0) b.setEpisodeNumber(item.optInt("episode"));
            // JSON null and empty titles are both skipped.
            if (!item.isNull("episodeTitle") && !item.optString("episodeTitle", "").isEmpty()) {
                b.setEpisodeTitle(item.optString("episodeTitle"));
            }
        }
        // The server sends seconds, which are converted to milliseconds; for example, 5400.5
        // becomes 5400500.
        long duration = (long) (item.optDouble("duration", 0) * 1000);
        long position = (long) (item.optDouble("position", 0) * 1000);
        // Clamped to the int range the builder takes, roughly 24.8 days.
        if (duration > 0) b.setDurationMillis((int) Math.min(Integer.MAX_VALUE, duration));
        if (position > 0) b.setLastPlaybackPositionMillis((int) Math.min(Integer.MAX_VALUE, position));
        // A JSON null poster is treated as absent.
        String poster = item.isNull("poster") ? "" : item.optString("poster", "");
        if (!poster.isEmpty()) {
            // Posters are always declared as portrait 2:3 art.
            b.setPosterArtUri(Uri.parse(poster))
                    .setPosterArtAspectRatio(TvContractCompat.PreviewProgramColumns.ASPECT_RATIO_2_3);
        }
        return b.build();
    }
}
