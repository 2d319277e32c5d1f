/*
 * Each test clears the Downloads singleton, starts a ScreenroomPc and a paired MainActivity, then
 * fetches download requests from the PC's page endpoint and passes them to the bridge. The first
 * test acts as the system download manager through Robolectric's shadow: it fetches the file with
 * the recorded headers, writes it to the requested destination and marks it successful. It then
 * checks the offline play payload, the downloads screen and deletion. The second checks that a
 * request pointing elsewhere is dropped, and that one whose job the PC deleted fails with a
 * message and can be cancelled from the screen. Helpers read the bridge's list as JSON and walk
 * view trees for text and buttons.
 */
package local.screenroom.tv;

import static local.screenroom.tv.StartApp.idle;
import static local.screenroom.tv.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {
    final Application app = RuntimeEnvironment.getApplication();
    ScreenroomPc pc;
    MainActivity main;

    @Before public void phoneAtHome() throws Exception {
        // One list per process: each test's app starts with its own.
        java.lang.reflect.Field instance = Downloads.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // The field is static, so null is passed as the target object.
        instance.set(null, null);
        pc = ScreenroomPc.start(0, false);
        main = MainActivityTest.pairedAtHome(pc);
    }

    /**
     * Runs after each test, so each one starts its own PC.
     */
    @After public void stopPc() { pc.stop(); }

    /** What the page would hand the bridge to download an item. */
    String request(String path) throws Exception {
        return Net.get(pc.base() + "/api/page/download/" + path, null, 5000);
    }

    static JSONArray list(MainActivity main) {
        // The checked exception is rethrown as an AssertionError so the helper can be used inside
        // the lambdas given to until.
        try { return new JSONArray(MainActivityTest.bridge(main).downloads()); }
        catch (org.json.JSONException e) { throw new AssertionError(e); }
    }

    /** The rows of the downloads screen, as text. */
    static String screen(DownloadsActivity screen) {
        // Buttons are TextViews too, so their labels appear in the text alongside the rows.
        StringBuilder out = new StringBuilder();
        collect(screen.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Depth-first, each TextView's text is followed by a newline, in child order.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /**
     * Returns the first button in depth-first order whose text equals the label exactly, or null
     * when none does.
     */
    static Button button(View view, String label) {
        if (view instanceof Button && label.equals(((Button) view).getText().toString())) return (Button) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Button found = button(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        return null;
    }

    @Test public void downloadsOnThePhoneThenPlaysAndDeletesIt() throws Exception {
        // A saved position of 10 s is why the play payload below must start at 7.0.
        Prefs.setOfflinePosition(app, 101, 10);
        String movie = request("movie/m1");
        MainActivityTest.bridge(main).download(movie);
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager system = shadowOf(dm);
        // The first download call must produce exactly one system request within 15 s.
        assertTrue(until(() -> system.getRequestCount() == 1, 15_000));
        assertEquals("downloading", list(main).getJSONObject(0).getString("status"));
        // Asked again while it downloads: the one system download goes on.
        MainActivityTest.bridge(main).download(movie);
        // until returning false means no second request appeared within 3.5 s.
        assertFalse(until(() -> system.getRequestCount() > 1, 3_500));

        // The system's part: fetch the file with the app's headers to where the app asked, then report it done.
        long id = new JSONObject(Downloads.get(app).all().getJSONObject(0).toString()).getLong("dmId");
        DownloadManager.Request asked = system.getRequest(id);
        Map<String, String> headers = new HashMap<>();
        for (Pair<String, String> h : shadowOf(asked).getRequestHeaders()) headers.put(h.first, h.second);
        assertEquals(Prefs.token(app), headers.get("X-Screenroom-Token"));
        // The file is fetched with the same headers the app gave the system request, capped at 1
        // << 20 bytes.
        byte[] file = Net.getBytes(shadowOf(asked).getUri().toString(), headers, 5000, 1 << 20);
        File to = new File(shadowOf(asked).getDestination().getPath());
        to.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(to)) { out.write(file); }
        shadowOf(asked).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // Marking the shadow request successful is what the app must notice before the list entry
        // turns "done".
        assertTrue(until(() -> "done".equals(list(main).optJSONObject(0).optString("status")), 10_000));
        JSONObject done = list(main).getJSONObject(0);
        assertEquals("The Long Walk", done.getString("title"));
        // The stored size must match the byte count actually written.
        assertEquals(file.length, done.getLong("size"));

        // Offline play: the local file and captions, from 3 s before the saved position.
        MainActivityTest.bridge(main).playDownload(done.getString("id"));
        idle(50);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), started.getComponent().getClassName());
        JSONObject payload = new JSONObject(started.getStringExtra("payload"));
        assertEquals(7.0, payload.getDouble("startAt"), 0.01);
        assertEquals(Uri.fromFile(to).toString(), payload.getString("direct"));
        assertEquals(2, payload.getJSONArray("subtitles").length());
        String caption = Uri.parse(payload.getJSONArray("subtitles").getJSONObject(0).getString("src")).getPath();
        // The first caption's src is a file URI whose path must exist on disk.
        assertTrue(new File(caption).isFile());

        // The downloads screen, from the setup screen's Downloads button.
        MainActivityTest.bridge(main).changeServer();
        idle(50);
        assertEquals(View.VISIBLE, main.findViewById(R.id.downloads_btn).getVisibility());
        main.findViewById(R.id.downloads_btn).performClick();
        Intent list = shadowOf(main).getNextStartedActivity();
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class, list).setup().get();
        assertTrue(screen(screen).contains("The Long Walk\n2024 \u00b7 On this phone \u00b7 1 MB\n"));
        button(screen.getWindow().getDecorView(), "Play").performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        MainActivityTest.bridge(main).deleteDownload(done.getString("id"));
        assertEquals(0, list(main).length());
        // Deleting removes the list entry, the video file and the caption file together.
        assertFalse(to.exists());
        assertFalse(new File(caption).exists());
    }

    @Test public void dropsForeignRequestsAndFailsAJobThePcForgot() throws Exception {
        // Pointing fileUrl at another host must make the bridge add nothing, checked after 300 ms.
        JSONObject foreign = new JSONObject(request("movie/m1")).put("fileUrl", "http://elsewhere.invalid/f.mp4");
        MainActivityTest.bridge(main).download(foreign.toString());
        idle(300);
        assertEquals(0, list(main).length());

        JSONObject asked = new JSONObject(request("episode/e1"));
        // Deleting the job on the PC first makes the later download fail with the message checked
        // below.
        Net.request("DELETE", asked.getString("jobUrl"), null, null, 5000);
        MainActivityTest.bridge(main).download(asked.toString());
        assertTrue(until(() -> list(main).length() == 1 && "failed".equals(list(main).optJSONObject(0).optString("status")), 10_000));
        assertEquals("The PC no longer has this copy. Download it again.", list(main).getJSONObject(0).getString("error"));

        // The downloads screen offers to cancel it, behind a confirmation; then it is empty.
        DownloadsActivity screen = Robolectric.buildActivity(DownloadsActivity.class).setup().get();
        assertTrue(screen(screen).contains("S1 E1 \u00b7 Arrival \u00b7 Didn\u2019t finish: The PC no longer has this copy."));
        button(screen.getWindow().getDecorView(), "Cancel").performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(confirm);
        // Confirming the dialog's positive button removes the failed entry, and the screen then
        // shows its empty text.
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        assertEquals(0, list(main).length());
        assertTrue(screen(screen).contains(app.getString(R.string.downloads_empty)));
    }
}
