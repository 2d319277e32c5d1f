/*
 * Keeps the app's small settings in one private SharedPreferences file: home and remote addresses,
 * access token, last update-check time, active profile, per-item watch progress, and the Watch
 * Next program-id map. Every setter calls apply(), so the in-memory value changes at once and the
 * disk write happens in the background. Pending progress is one JSON object string that is
 * rewritten whole on each change. Its three accessors are synchronized on the class so that
 * concurrent read-modify-write cycles cannot drop each other's entries. offlinePosition checks
 * that pending map before the separate per-item float keys.
 */
package local.screenroom.tv;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.Nullable;

import org.json.JSONObject;

final class Prefs {

    private static final String FILE = "screenroom";

    private Prefs() { }

    /**
     * Every accessor goes through this, so all keys share the one file.
     */
    private static SharedPreferences sp(Context c) {
        return c.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    /**
     * Null when no home address has ever been stored.
     */
    static String home(Context c) { return sp(c).getString("home", null); }

    static void setHome(Context c, String url) {
        sp(c).edit().putString("home", url).apply();
    }

    // The stored remote address wins; without one (never set or cleared) the
    // built-in default is used.
    @Nullable
    static String remote(Context c) {
        String saved = sp(c).getString("remote", null);
        if (saved != null) return saved;
        String baked = "https://media-host.example";
        return baked.isEmpty() ? null : baked;
    }

    static void setRemote(Context c, String base) {
        // A null or empty base stores null, which removes the key, so remote() falls back to the
        // built-in default again.
        sp(c).edit().putString("remote", base == null || base.isEmpty() ? null : base).apply();
    }

    // Used only as a fallback while no remote address is stored.
    static void setRemoteHint(Context c, String base) {
        // Writes only while the key is absent, so an address already set through setRemote is
        // never replaced by a hint.
        if (base != null && !base.isEmpty() && sp(c).getString("remote", null) == null) {
            setRemote(c, base);
        }
    }

    // Access token for the paired server.
    @Nullable
    static String token(Context c) { return sp(c).getString("token", null); }

    static void setToken(Context c, String token) {
        sp(c).edit().putString("token", token).apply();
    }

    /**
     * 0L when no check has been recorded.
     */
    static long lastUpdateCheck(Context c) { return sp(c).getLong("updateCheck", 0L); }

    static void setLastUpdateCheck(Context c, long ms) {
        sp(c).edit().putLong("updateCheck", ms).apply();
    }

    // The active profile; 0 when none is stored.
    static int profileId(Context c) { return sp(c).getInt("profileId", 0); }

    @Nullable
    static String profileKey(Context c) { return sp(c).getString("profileKey", null); }

    /**
     * Id and key are committed in one edit so they change together; an empty key is stored as
     * null, so profileKey() then returns null.
     */
    static void setProfile(Context c, int id, @Nullable String key) {
        sp(c).edit()
                .putInt("profileId", id)
                .putString("profileKey", key == null || key.isEmpty() ? null : key)
                .apply();
    }

    // Watch progress that has not reached the server yet, kept as
    // playing id → JSON string holding the position (seconds).
    static synchronized void savePendingProgress(Context c, int id, String position) {
        try {
            // A missing key parses as an empty map; text that is not valid JSON throws, and
            // nothing is written.
            JSONObject pending = new JSONObject(sp(c).getString("pendingProgress", "{}"));
            // JSONObject keys are strings, so the id is stored in decimal; a later save for the
            // same id replaces the earlier value.
            pending.put(String.valueOf(id), position);
            sp(c).edit().putString("pendingProgress", pending.toString()).apply();
        } catch (Exception ignored) { }
    }

    static synchronized void clearPendingProgress(Context c, int id, @Nullable String position) {
        try {
            JSONObject pending = new JSONObject(sp(c).getString("pendingProgress", "{}"));
            // Never clear a NEWER position recorded while the request was in
            // flight.
            if (position == null || position.equals(pending.optString(String.valueOf(id), null))) {
                pending.remove(String.valueOf(id));
            }
            // The map is written back even when nothing was removed.
            sp(c).edit().putString("pendingProgress", pending.toString()).apply();
        } catch (Exception ignored) { }
    }

    static synchronized JSONObject pendingProgress(Context c) {
        try {
            return new JSONObject(sp(c).getString("pendingProgress", "{}"));
        } catch (Exception e) {
            // Unparseable stored text yields an empty map instead of an exception.
            return new JSONObject();
        }
    }

    // Resume position saved on this device: a pending entry first, else the
    // stored offline position. Seconds, or 0 when none is known.
    static double offlinePosition(Context c, int id) {
        try {
            String position = pendingProgress(c).optString(String.valueOf(id), null);
            // The pending value is itself JSON text; its "position" field is read, giving 0 when
            // absent, and it wins over any stored float.
            if (position != null) return new JSONObject(position).optDouble("position", 0);
            // Per-item key such as "offlinePos.42" for id 42.
            return sp(c).getFloat("offlinePos." + id, 0f);
        } catch (Exception e) {
            return 0;
        }
    }

    static void setOfflinePosition(Context c, int id, double position) {
        // Narrowed to float, so only about seven significant digits survive; for example, 3725.5
        // is kept exactly.
        sp(c).edit().putFloat("offlinePos." + id, (float) position).apply();
    }

    // Watch Next program ids per server key — lets a later sync update
    // programs IN PLACE instead of delete + re-insert.
    static String watchNextIds(Context c) { return sp(c).getString("watchNext", "{}"); }

    /**
     * Stored verbatim without validation; WatchNext.sync parses it back with JSONObject.
     */
    static void setWatchNextIds(Context c, String json) {
        sp(c).edit().putString("watchNext", json).apply();
    }
}
