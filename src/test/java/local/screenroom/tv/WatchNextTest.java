/*
 * Tests that the TV build copies the PC's continue list into the launcher's Watch Next rows and
 * keeps Prefs.watchNextIds, a JSON map from item key to row id, in step with them. Before each
 * test the app is made a TV, a recording TvProvider is registered under the TvContract authority,
 * and progress is posted straight to the PC with a token the app already holds. The first open
 * therefore finds a movie in progress and a finished episode whose successor is offered. The test
 * then changes the PC's data and calls the bridge's setProfile to trigger each new sync.
 */
package local.screenroom.tv;

import static local.screenroom.tv.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WatchNextTest {
    /** The TV launcher's provider, as the device has it: Watch Next rows by id. */
    public static class TvProvider extends ContentProvider {
        /**
         * Each row keeps its own copy of the inserted values, and update merges new columns into
         * that copy.
         */
        final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
        /**
         * The last id handed out. Ids start at 1 and delete never lowers this, so an id is never
         * reused.
         */
        long last;

        @Override public boolean onCreate() { return true; }
        @Override public String getType(Uri uri) { return null; }
        @Override public synchronized Uri insert(Uri uri, ContentValues values) {
            rows.put(++last, new ContentValues(values));
            return ContentUris.withAppendedId(uri, last);
        }
        /**
         * Only the id in the URI selects a row; where and args are ignored. An unknown id changes
         * nothing and returns 0.
         */
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) {
            ContentValues row = rows.get(ContentUris.parseId(uri));
            if (row != null) row.putAll(values);
            return row == null ? 0 : 1;
        }
        @Override public int delete(Uri uri, String where, String[] args) {
            return rows.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
        }
        /**
         * Answers only whether the row in the URI exists, as at most one _id row; columns,
         * selection and order are ignored.
         */
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] { "_id" });
            if (rows.containsKey(ContentUris.parseId(uri))) cursor.addRow(new Object[] { ContentUris.parseId(uri) });
            return cursor;
        }
    }

    final Application app = RuntimeEnvironment.getApplication();
    ScreenroomPc pc;
    TvProvider tv;

    @Before public void tvWithProgressOnThePc() throws Exception {
        StartApp.asTv();
        // Registered under TvContract's authority, so the app's Watch Next calls land in tv.rows.
        tv = Robolectric.setupContentProvider(TvProvider.class, TvContract.AUTHORITY);
        pc = ScreenroomPc.start(0, false);
        Prefs.setRemote(app, AppStartTest.nobody());
        // A token the PC already knows is saved, so the app is signed in without pairing and
        // watched can post using the same token.
        pc.tokens.put("tv", "Screenroom app on TV");
        Prefs.setToken(app, "tv");
        // Profile 1 matches the profileId the progress is posted under; the PC builds its continue
        // list per profile.
        Prefs.setProfile(app, 1, null);
        // 5 s of the 24 s duration is under the finished mark of 0.95 × 24 = 22.8 s, so m1 is
        // listed as itself at 5 s.
        watched("movie", "m1", 5);
        watched("episode", "e1", 24);   // finished: the PC offers e2 next
    }

    @After public void stopPc() { pc.stop(); }

    /** Progress as the player posts it. */
    void watched(String kind, String id, double position) throws Exception {
        // The PC stamps each post with updatedAt, and the continue list is ordered newest first by
        // it.
        Net.post(pc.base() + "/api/progress", new JSONObject().put("kind", kind).put("id", id).put("profileId", 1)
                .put("position", position).put("duration", 24).toString(), java.util.Collections.singletonMap("X-Screenroom-Token", "tv"), 5000);
    }

    ContentValues row(String key) {
        // Finds the row through the app's saved id map. A missing key throws JSONException, which
        // is turned into an AssertionError so the test fails rather than errors.
        try { return tv.rows.get(new JSONObject(Prefs.watchNextIds(app)).getLong(key)); }
        catch (org.json.JSONException e) { throw new AssertionError(e); }
    }

    @Test public void mirrorsTheContinueListIntoWatchNext() throws Exception {
        MainActivity main = MainActivityTest.openAtHome(pc);
        // Once e2's key is saved the sync has written its ids, and both items have rows.
        assertTrue(until(() -> Prefs.watchNextIds(app).contains("episode:e2"), 10_000));
        assertEquals(2, tv.rows.size());
        ContentValues movie = row("movie:m1");
        // The row opens the play deep link with the profile query, the form OpenActivity forwards.
        assertEquals("screenroom://play/movie/m1?profile=1", movie.getAsString(TvContract.WatchNextPrograms.COLUMN_INTENT_URI));
        // 5 s of progress is stored as 5000 ms.
        assertEquals(5000, (int) movie.getAsInteger(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS));
        // The episode offered after a finished one is marked as the NEXT type.
        assertEquals(TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_NEXT,
                (int) row("episode:e2").getAsInteger(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE));
        long movieId = new JSONObject(Prefs.watchNextIds(app)).getLong("movie:m1");

        // A profile change syncs again: the movie's row is updated in place.
        watched("movie", "m1", 9);
        // Same profile, new key: the call still triggers a sync. 9000 ms under the same saved id,
        // with two rows, shows an update in place rather than a delete and insert.
        MainActivityTest.bridge(main).setProfile("1", "k");
        assertTrue(until(() -> Integer.valueOf(9000).equals(row("movie:m1").getAsInteger(
                TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS)), 10_000));
        assertEquals(movieId, new JSONObject(Prefs.watchNextIds(app)).getLong("movie:m1"));
        assertEquals(2, tv.rows.size());

        // An item that left the list is removed, and so is its id.
        pc.progress.remove("1|episode|e1");
        // With e1's progress gone the PC no longer offers e2, so the sync deletes that row and its
        // id while m1's row stays.
        MainActivityTest.bridge(main).setProfile("1", "k2");
        assertTrue(until(() -> !Prefs.watchNextIds(app).contains("episode:e2"), 10_000));
        assertEquals(1, tv.rows.size());
        assertTrue(tv.rows.containsKey(movieId));
        assertFalse(new JSONObject(Prefs.watchNextIds(app)).has("episode:e2"));
    }
}
