package local.screenroom.tv;

import static local.screenroom.tv.StartApp.idle;
import static local.screenroom.tv.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    final Application app = RuntimeEnvironment.getApplication();
    static final java.util.List<String> ENGLISH = java.util.Arrays.asList("Where does the road go?",
            "All the way to the sea.", "Then we walk until we see it.", "Is that the lighthouse?", "We made it.");
    static final java.util.List<String> SPANISH = java.util.Arrays.asList("\u00bfAd\u00f3nde va el camino?",
            "Hasta el mar.", "Entonces caminamos hasta verlo.", "\u00bfEs ese el faro?", "Lo logramos.");
    ScreenroomPc pc;
    MainActivity main;
    int request;
    ActivityController<PlayerActivity> controller;

    @Before public void openThePage() throws Exception {
        pc = ScreenroomPc.start(0, false);
        main = MainActivityTest.pairedAtHome(pc);
    }

    @After public void stopPc() { pc.stop(); }

    /** What the page would hand the bridge for an item. */
    JSONObject payload(String path) throws Exception {
        return new JSONObject(Net.get(pc.base() + "/api/page/play/" + path, null, 5000));
    }

    /** The page asks the bridge to play; the player the app starts is brought up. */
    PlayerActivity play(JSONObject payload) throws Exception {
        MainActivity.Bridge bridge = MainActivityTest.bridge(main);
        bridge.play(payload.toString());
        idle(50);
        org.robolectric.shadows.ShadowActivity.IntentForResult launch = shadowOf(main).getNextStartedActivityForResult();
        request = launch.requestCode;
        controller = Robolectric.buildActivity(PlayerActivity.class, launch.intent).setup();
        return controller.get();
    }

    static int seconds(PlayerActivity player) { return ((SeekBar) player.findViewById(R.id.seek)).getProgress(); }

    static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

    /** The CC dialog's item: 0 off, then each side-loaded caption, then live and translated. */
    static void chooseCaption(PlayerActivity player, int item) {
        player.findViewById(R.id.btn_cc).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
    }

    /** Back in the player; its result goes to the app as the system would hand it. */
    JSONObject close(PlayerActivity player, Runnable how) throws Exception {
        how.run();
        assertTrue(player.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());
        Intent result = shadowOf(player).getResultIntent();
        main.onActivityResult(request, Activity.RESULT_OK, result);
        return new JSONObject(result.getStringExtra("result"));
    }

    @Test public void playsFromStartAtAndHandsTheResultToThePage() throws Exception {
        PlayerActivity player = play(payload("movie/m1").put("startAt", 5));
        assertEquals("The Long Walk", text(player, R.id.title));
        assertTrue(until(() -> seconds(player) >= 7, 10_000));
        assertEquals(24, ((SeekBar) player.findViewById(R.id.seek)).getMax());
        int first = request;
        JSONObject result = close(player, player::onBackPressed);
        assertEquals("m1", result.getString("id"));
        assertTrue(result.getDouble("position") >= 7);
        assertFalse(result.getBoolean("ended"));
        assertTrue(MainActivityTest.script(main).startsWith("window.__screenroomNative&&window.__screenroomNative.onClosed({\"kind\":\"movie\""));

        // A result for an earlier launch is not handed on once a newer player started.
        play(payload("movie/m1"));
        main.onActivityResult(first, Activity.RESULT_OK, new Intent().putExtra("result", "{\"stale\":true}"));
        assertFalse(MainActivityTest.script(main).contains("stale"));

        // A stream from another origin plays in the page's own player.
        MainActivityTest.bridge(main).play(payload("movie/m1").put("direct", "http://elsewhere.invalid/m.mp4").toString());
        idle(50);
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals("window.__screenroomNative&&window.__screenroomNative.onClosed({web:true})", MainActivityTest.script(main));
    }

    @Test public void progressReachesThePcOrWaitsForTheNextOpen() throws Exception {
        PlayerActivity player = play(payload("episode/e1").put("startAt", 3));
        assertTrue(until(() -> seconds(player) >= 4, 10_000));
        player.findViewById(R.id.btn_play).performClick();     // pause sends it
        assertTrue(until(() -> pc.progress.containsKey("1|episode|e1"), 5_000));
        assertTrue(pc.progress.get("1|episode|e1").getDouble("position") >= 4);
        assertTrue(until(() -> Prefs.pendingProgress(app).length() == 0, 5_000));

        // The PC no longer knows this device: the report stays pending, and the next open sends it.
        String token = Prefs.token(app);
        pc.tokens.clear();
        pc.progress.clear();
        player.findViewById(R.id.btn_play).performClick();
        idle(1500);
        close(player, player::onBackPressed);
        idle(500);
        assertTrue(Prefs.pendingProgress(app).has("201"));
        assertTrue(Prefs.offlinePosition(app, 201) >= 4);
        pc.tokens.put(token, "again");
        StartApp.launch();
        assertTrue(until(() -> pc.progress.containsKey("1|episode|e1"), 10_000));
        assertTrue(until(() -> Prefs.pendingProgress(app).length() == 0, 5_000));
    }

    @Test public void captionsLiveSubtitlesTrickplayAndNext() throws Exception {
        PlayerActivity player = play(payload("episode/e1"));
        assertEquals(View.VISIBLE, player.findViewById(R.id.btn_next).getVisibility());
        assertTrue(until(() -> seconds(player) >= 1, 10_000));
        // Captions: English from the side-loaded WebVTT.
        chooseCaption(player, 1);
        assertTrue(until(() -> ENGLISH.contains(text(player, R.id.live_subs)), 10_000));
        // Live subtitles, translated, then live again: each switch keeps its session at the PC
        // and shows the PC's cues for the playhead.
        for (String task : new String[] { "transcribe", "translate", "transcribe" }) {
            chooseCaption(player, task.equals("transcribe") ? 3 : 4);
            idle(1000);
            assertTrue(task, pc.liveFrom.containsKey("201|" + task));
            java.util.List<String> cues = task.equals("transcribe") ? SPANISH : ENGLISH;
            assertTrue(task, until(() -> cues.contains(text(player, R.id.live_subs)), 10_000));
        }
        // Off, then live again on a file the PC has already made subtitles for: all its cues are fetched once.
        chooseCaption(player, 0);
        assertTrue(until(() -> !pc.liveFrom.containsKey("201|transcribe"), 5_000));
        pc.liveFrom.put("201|transcribe", 0.0);
        chooseCaption(player, 3);
        assertTrue(until(() -> pc.allCuesAsked.contains("201|transcribe"), 5_000));

        // Trickplay: dragging the seek bar shows the sprite's tile for that time.
        SeekBar seek = player.findViewById(R.id.seek);
        long now = SystemClock.uptimeMillis();
        float y = seek.getHeight() / 2f;
        float x = seek.getPaddingLeft() + (seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight()) * 0.5f;
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, x + 1, y, 0));
        assertEquals(View.VISIBLE, player.findViewById(R.id.preview_box).getVisibility());
        assertEquals("0:12", text(player, R.id.preview_time));
        BitmapDrawable tile = (BitmapDrawable) ((ImageView) player.findViewById(R.id.preview_img)).getDrawable();
        assertEquals(80, tile.getBitmap().getWidth());
        assertEquals(45, tile.getBitmap().getHeight());
        seek.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_UP, x + 1, y, 0));
        assertEquals(View.GONE, player.findViewById(R.id.preview_box).getVisibility());

        // Next: the player closes with the next episode in its result.
        JSONObject result = close(player, () -> player.findViewById(R.id.btn_next).performClick());
        assertEquals("e2", result.getJSONObject("next").getString("id"));
    }

    @Test public void playsTheHlsCopyWithItsCaptionsAndTheRemoteKeys() throws Exception {
        PlayerActivity player = play(payload("movie/m1?hls=1"));
        assertTrue(until(() -> seconds(player) >= 1, 10_000));
        assertEquals(24, ((SeekBar) player.findViewById(R.id.seek)).getMax());
        // The stream's own caption track comes first; the chosen side-loaded one shows.
        chooseCaption(player, 2);
        assertTrue(until(() -> SPANISH.contains(text(player, R.id.live_subs)), 10_000));
        // The controls hide while it plays; then the D-pad seeks, and its centre pauses and shows them.
        View controls = player.findViewById(R.id.controls);
        assertTrue(until(() -> controls.getVisibility() == View.GONE, 8_000));
        int before = seconds(player);
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(until(() -> seconds(player) >= before + 10, 3_000));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        assertEquals(View.VISIBLE, controls.getVisibility());
        int paused = seconds(player);
        idle(1500);
        assertEquals(paused, seconds(player));
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Playing again, it pauses once the app leaves the screen.
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY));
        assertTrue(until(() -> seconds(player) > paused, 3_000));
        controller.pause().stop();
        idle(600);
        int stopped = seconds(player);
        idle(1500);
        assertEquals(stopped, seconds(player));
    }
}
