/*
 * The native player. MainActivity.startPlayer, Bridge.playDownload and DownloadsActivity.play start
 * it with a JSON payload and the device's token and cookie, which ride on every request it makes.
 * ExoPlayer plays the direct file or the HLS playlist from startAt; side-loaded WebVTT captions or
 * the PC's live subtitles show in live_subs. A main-thread tick keeps the seek bar, the next card
 * and the ten-second progress reports in step, and the result goes back to the page on close.
 */
package local.screenroom.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.Tracks;
import androidx.media3.common.text.Cue;
import androidx.media3.common.text.CueGroup;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plays one item from the page's payload and reports where it stopped.
 */
public class PlayerActivity extends Activity {
    /**
     * Step used by the rewind and fast-forward buttons, the media rewind and fast-forward keys,
     * and D-pad left or right while the controls are hidden; seekBy clamps the target to the known
     * duration.
     */
    private static final long SEEK_STEP_MS = 10_000;
    /**
     * The tick sends a report once this much elapsed real time has passed since lastProgressAt
     * while playing; any sendProgress, including one set off by pausing, restarts the interval.
     */
    private static final long PROGRESS_EVERY_MS = 10_000;
    /**
     * The controls hide this long after the last showControls or scheduleHide, but only if
     * playback is running and the seek bar is not being dragged.
     */
    private static final long HIDE_AFTER_MS = 4_000;

    /**
     * Runs tick and hide, and receives results from io, so views and sprite are only touched on
     * the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /** Progress posts, live-subtitle calls and the trickplay fetch, one at a time in order. */
    private final ExecutorService io = Executors.newSingleThreadExecutor();

    /**
     * Set to null in onDestroy; tick, hide, sendProgress and dispatchKeyEvent check for null so
     * late callbacks do nothing.
     */
    private ExoPlayer player;
    private JSONObject payload;
    /**
     * Filled in onCreate from the token and cookie extras, then handed to the player's HTTP
     * factory, LiveSubs, the sprite fetch and the progress posts.
     */
    private final Map<String, String> headers = new HashMap<>();
    /**
     * Empty when the payload has no server; chooseCaptions then leaves out both live-subtitle
     * entries.
     */
    private String server;
    /**
     * optInt yields 0 when the payload lacks fileId; it keys the offline position and pending
     * progress and forms part of the live-subtitle paths.
     */
    private int fileId;

    private View controls, buffering, previewBox, nextCard;
    private Button playButton;
    private SeekBar seek;
    private TextView timeCur, timeLeft, notice, liveSubsView, previewTime;
    private ImageView previewImg;

    /** The side-loaded captions, in payload order, and the audio choices. */
    private final List<JSONObject> captions = new ArrayList<>();
    /**
     * The audio button shows only with two or more entries; chooseAudio passes a menu index
     * straight to selectTrack as the index of an audio group.
     */
    private JSONArray audio;
    private LiveSubs liveSubs;
    /**
     * The following item, shown by the next button and card and returned in the result when chosen
     * or autoplayed.
     */
    private JSONObject next;
    /**
     * Set only by the card's cancel button and never cleared, so neither the tick nor the ended
     * state shows the card again.
     */
    private boolean nextCancelled;
    /**
     * Holds url, interval, width, height and columns, read by loadSprite and preview.
     */
    private JSONObject trickplay;
    /**
     * Stays null until the io fetch decodes successfully; until then preview shows only the time.
     */
    private Bitmap sprite;
    /**
     * Measured with elapsedRealtime, so clock changes on the device do not skew the ten-second
     * interval.
     */
    private long lastProgressAt;
    /**
     * True while the user holds the seek thumb, so the tick stops overwriting the bar and hide
     * leaves the controls up.
     */
    private boolean dragging;
    /**
     * Set by close only after its final report; it then blocks a second close, stops the tick and
     * keeps end-of-play and pause handling from acting again.
     */
    private boolean closed;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.activity_player);
        Intent in = getIntent();
        try {
            // A missing or unparsable payload throws here and the activity finishes without
            // setting a result.
            payload = new JSONObject(in.getStringExtra("payload"));
        } catch (Exception e) {
            finish();
            return;
        }
        // Each header is added only when its extra is present, so a missing token sends no empty
        // header.
        if (in.getStringExtra("token") != null) headers.put("X-Screenroom-Token", in.getStringExtra("token"));
        if (in.getStringExtra("cookie") != null) headers.put("Cookie", in.getStringExtra("cookie"));
        server = payload.optString("server", "");
        fileId = payload.optInt("fileId");
        next = payload.optJSONObject("next");
        trickplay = payload.optJSONObject("trickplay");
        audio = payload.optJSONArray("audio");

        controls = findViewById(R.id.controls);
        buffering = findViewById(R.id.buffering);
        playButton = findViewById(R.id.btn_play);
        seek = findViewById(R.id.seek);
        timeCur = findViewById(R.id.time_cur);
        timeLeft = findViewById(R.id.time_left);
        notice = findViewById(R.id.notice);
        liveSubsView = findViewById(R.id.live_subs);
        previewBox = findViewById(R.id.preview_box);
        previewImg = findViewById(R.id.preview_img);
        previewTime = findViewById(R.id.preview_time);
        nextCard = findViewById(R.id.next_card);
        ((TextView) findViewById(R.id.title)).setText(payload.optString("title"));
        ((TextView) findViewById(R.id.subtitle)).setText(payload.optString("subtitle"));

        playButton.setOnClickListener(v -> togglePlay());
        findViewById(R.id.btn_rw).setOnClickListener(v -> seekBy(-SEEK_STEP_MS));
        findViewById(R.id.btn_ff).setOnClickListener(v -> seekBy(SEEK_STEP_MS));
        findViewById(R.id.btn_cc).setOnClickListener(v -> chooseCaptions());
        findViewById(R.id.btn_audio).setOnClickListener(v -> chooseAudio());
        findViewById(R.id.btn_audio).setVisibility(audio != null && audio.length() >= 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_next).setVisibility(next != null ? View.VISIBLE : View.GONE);
        // Both the next button and the card's play button close with ended false and hand back the
        // next item.
        findViewById(R.id.btn_next).setOnClickListener(v -> close(false, next));
        findViewById(R.id.next_play).setOnClickListener(v -> close(false, next));
        // Cancelling hides the card and sets the flag that keeps the tick from showing it again.
        findViewById(R.id.next_cancel).setOnClickListener(v -> { nextCancelled = true; nextCard.setVisibility(View.GONE); });
        if (next != null) ((TextView) findViewById(R.id.next_title)).setText(next.optString("title"));
        findViewById(R.id.player_root).setOnClickListener(v -> showControls());
        // The bar counts whole seconds; until the player knows its duration the payload's value is
        // used, truncated, so 5400.7 gives a max of 5400.
        seek.setMax((int) Math.max(0, payload.optDouble("duration", 0)));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Only user moves open the preview; the tick's own setProgress calls arrive with
            // fromUser false.
            @Override public void onProgressChanged(SeekBar bar, int seconds, boolean fromUser) {
                if (fromUser) preview(seconds);
            }
            @Override public void onStartTrackingTouch(SeekBar bar) { dragging = true; showControls(); }
            @Override public void onStopTrackingTouch(SeekBar bar) {
                dragging = false;
                previewBox.setVisibility(View.GONE);
                // The seek happens only on release; seconds become milliseconds, so 95 seeks to
                // 95000.
                player.seekTo(bar.getProgress() * 1000L);
            }
        });

        // Default request properties put the token and cookie on every HTTP request the player
        // makes; DefaultDataSource also opens file URIs for offline copies.
        DefaultHttpDataSource.Factory http = new DefaultHttpDataSource.Factory()
                .setUserAgent(Net.userAgent())
                .setDefaultRequestProperties(headers);
        player = new ExoPlayer.Builder(this)
                .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultDataSource.Factory(this, http)))
                .build();
        player.setVideoSurfaceView((SurfaceView) findViewById(R.id.video));
        player.addListener(listener);
        // startAt is in seconds and becomes milliseconds here, so 12.5 starts at 12500 ms.
        player.setMediaItem(mediaItem(), (long) (payload.optDouble("startAt", 0) * 1000));
        // Captions start off unless subtitleMode names one of them.
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, "off".equals(payload.optString("subtitleMode", "off")))
                .build());
        player.prepare();
        player.play();
        // No trickplay object means no sprite fetch, and previews show only the time.
        if (trickplay != null) loadSprite();
        // Starting the clock here makes the first periodic report due ten seconds after launch.
        lastProgressAt = SystemClock.elapsedRealtime();
        showControls();
        // The tick reposts itself every 500 ms until the activity closes or the player is
        // released.
        main.post(tick);
    }

    /** The direct file when there is one, else the HLS playlist, with the side-loaded captions. */
    private MediaItem mediaItem() {
        // isNull guards a JSON null, which optString would turn into the text "null" and treat as
        // a URI.
        String direct = payload.isNull("direct") ? "" : payload.optString("direct", "");
        // A container such as "mp4" becomes the MIME type "video/mp4"; empty leaves the type
        // unset.
        String container = payload.isNull("container") ? "" : payload.optString("container", "");
        MediaItem.Builder item = new MediaItem.Builder();
        if (!direct.isEmpty()) {
            // The container is only a hint: the progressive extractors sniff the file anyway.
            item.setUri(direct).setMimeType(container.isEmpty() ? null : "video/" + container);
        } else {
            // hlsBase and hls are joined with no separator added between them.
            item.setUri(payload.optString("hlsBase") + payload.optString("hls"))
                    .setMimeType(MimeTypes.APPLICATION_M3U8);
        }
        List<MediaItem.SubtitleConfiguration> subs = new ArrayList<>();
        JSONArray list = payload.optJSONArray("subtitles");
        String mode = payload.optString("subtitleMode", "off");
        // Captions fills here, so chooseCaptions indexes only the usable entries and skips entries
        // that are not objects or have a missing or null src.
        if (list != null) for (int i = 0; i < list.length(); i++) {
            JSONObject s = list.optJSONObject(i);
            if (s == null || s.isNull("src")) continue;
            captions.add(s);
            // A present "language" wins; if it is missing or null, "lang" is used, and null when
            // that is absent too.
            String language = s.isNull("language") ? s.optString("lang", null) : s.optString("language");
            subs.add(new MediaItem.SubtitleConfiguration.Builder(Uri.parse(s.optString("src")))
                    .setMimeType(MimeTypes.TEXT_VTT)
                    .setId(s.optString("id"))
                    .setLabel(s.optString("label"))
                    .setLanguage(language)
                    .setSelectionFlags(mode.equals(s.optString("id")) ? C.SELECTION_FLAG_DEFAULT : 0)
                    .build());
        }
        return item.setSubtitleConfigurations(subs).build();
    }

    private final Player.Listener listener = new Player.Listener() {
        @Override public void onPlaybackStateChanged(int state) {
            buffering.setVisibility(state == Player.STATE_BUFFERING ? View.VISIBLE : View.GONE);
            // Only the ended state triggers anything, and only before close has run.
            if (state != Player.STATE_ENDED || closed) return;
            // Autoplay closes at once with ended true and the next item; without autoplay the card
            // shows unless cancelled; with no next item or a cancelled card it closes with ended
            // true and no next.
            if (next != null && payload.optBoolean("autoplayNext")) close(true, next);
            else if (next != null && !nextCancelled) nextCard.setVisibility(View.VISIBLE);
            else close(true, null);
        }

        @Override public void onIsPlayingChanged(boolean playing) {
            playButton.setCompoundDrawablesWithIntrinsicBounds(0, playing ? R.drawable.ic_pause : R.drawable.ic_play, 0, 0);
            // Pausing while ready sends a report, so a pause for buffering or at the end does not;
            // the pause in onStop reaches here too.
            if (playing) scheduleHide();
            else if (!closed && player.getPlaybackState() == Player.STATE_READY) sendProgress();
        }

        @Override public void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
            // Only seeks notify LiveSubs; other discontinuities are ignored.
            if (reason == Player.DISCONTINUITY_REASON_SEEK && liveSubs != null) liveSubs.onSeek();
        }

        @Override public void onCues(CueGroup cues) {
            // While live subtitles run, the player's own cues are ignored so both sources do not
            // write to live_subs.
            if (liveSubs == null) showCues(cues.cues);
        }

        @Override public void onPlayerError(PlaybackException error) {
            // The error is shown but the activity stays open.
            notice.setText("Couldn\u2019t play this: " + error.getMessage());
            notice.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Joins the non-null cue texts with newlines, so cues "A" and "B" show as two lines; an empty
     * list hides the view, which chooseCaptions uses to clear it.
     */
    private void showCues(List<Cue> cues) {
        StringBuilder text = new StringBuilder();
        for (Cue cue : cues) if (cue.text != null) text.append(text.length() > 0 ? "\n" : "").append(cue.text);
        liveSubsView.setText(text);
        liveSubsView.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /** Twice a second: the seek bar, the times, the next card and the ten-second progress report. */
    private final Runnable tick = new Runnable() {
        @Override public void run() {
            // Returning without reposting ends the loop after close or onDestroy.
            if (closed || player == null) return;
            long position = player.getCurrentPosition();
            long duration = durationMs();
            if (duration > 0) seek.setMax((int) (duration / 1000));
            if (!dragging) seek.setProgress((int) (position / 1000));
            timeCur.setText(clock(position));
            // Remaining time is clamped at zero, so an unknown duration of 0 shows "-0:00".
            timeLeft.setText("-" + clock(Math.max(0, duration - position)));
            // The card appears in the last 15 seconds: at 3600000 ms long and position 3586000 the
            // gap is 14000, so it shows, and it is reshown on each tick until cancelled.
            if (next != null && !nextCancelled && duration > 0 && duration - position <= 15_000)
                nextCard.setVisibility(View.VISIBLE);
            // Periodic reports only go out while playback is actually running.
            if (player.isPlaying() && SystemClock.elapsedRealtime() - lastProgressAt >= PROGRESS_EVERY_MS)
                sendProgress();
            main.postDelayed(this, 500);
        }
    };

    private long durationMs() {
        long known = player.getDuration();
        // Falls back to the payload's duration in seconds times 1000 while the player reports
        // TIME_UNSET, and to 0 when neither is known.
        return known != C.TIME_UNSET ? known : (long) (payload.optDouble("duration", 0) * 1000);
    }

    private static String clock(long ms) {
        // Milliseconds are truncated to seconds: 3725000 gives "1:02:05", and 65000 gives "1:05"
        // because hours appear only from 3600 seconds.
        long s = ms / 1000;
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%d:%02d", s / 60, s % 60);
    }

    // ---- controls -------------------------------------------------------------

    private void togglePlay() {
        if (player.isPlaying()) player.pause(); else player.play();
        showControls();
    }

    private void seekBy(long ms) {
        // Clamped to 0 and, when the duration is known, to it: at 5 s a rewind lands on 0, and at
        // 595 s of 600 a fast-forward lands on 600000 ms.
        long to = Math.max(0, player.getCurrentPosition() + ms);
        long duration = durationMs();
        player.seekTo(duration > 0 ? Math.min(to, duration) : to);
    }

    private final Runnable hide = () -> {
        // Paused playback keeps the controls on screen.
        if (player != null && player.isPlaying() && !dragging) controls.setVisibility(View.GONE);
    };

    private void showControls() {
        // Focus moves to play only when the controls become visible, so repeated calls do not pull
        // focus off another button.
        if (controls.getVisibility() != View.VISIBLE) {
            controls.setVisibility(View.VISIBLE);
            playButton.requestFocus();
        }
        scheduleHide();
    }

    private void scheduleHide() {
        // Removing before reposting restarts the four-second countdown instead of leaving an
        // earlier one queued.
        main.removeCallbacks(hide);
        main.postDelayed(hide, HIDE_AFTER_MS);
    }

    @Override public boolean dispatchKeyEvent(KeyEvent ev) {
        // Only key-down events are handled here; key-ups and anything before the player exists
        // take the default path.
        if (player == null || ev.getAction() != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(ev);
        switch (ev.getKeyCode()) {
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE: togglePlay(); return true;
            case KeyEvent.KEYCODE_MEDIA_PLAY: player.play(); showControls(); return true;
            case KeyEvent.KEYCODE_MEDIA_PAUSE: player.pause(); showControls(); return true;
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD: seekBy(SEEK_STEP_MS); return true;
            case KeyEvent.KEYCODE_MEDIA_REWIND: seekBy(-SEEK_STEP_MS); return true;
            default: break;
        }
        // While the controls are hidden the D-pad drives playback; once shown it moves focus.
        if (controls.getVisibility() != View.VISIBLE) {
            switch (ev.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER: togglePlay(); return true;
                case KeyEvent.KEYCODE_DPAD_LEFT: seekBy(-SEEK_STEP_MS); return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT: seekBy(SEEK_STEP_MS); return true;
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_DOWN: showControls(); return true;
                default: break;
            }
        }
        // Any other key, or any key once the controls show, restarts the hide countdown and then
        // gets normal focus handling.
        scheduleHide();
        return super.dispatchKeyEvent(ev);
    }

    // ---- captions, live subtitles and audio -------------------------------------

    /** Off, each side-loaded track, then the PC's live subtitles (not for offline copies). */
    private void chooseCaptions() {
        // Menu positions: 0 is Off, 1 to n are the captions, n+1 is live transcription and n+2
        // live translation, so with two captions the live entries are 3 and 4.
        List<String> labels = new ArrayList<>();
        labels.add("Off");
        for (JSONObject c : captions) labels.add(c.optString("label"));
        // Live entries appear only for non-offline payloads with a server.
        boolean live = !payload.optBoolean("offline") && !server.isEmpty();
        if (live) { labels.add("Live subtitles"); labels.add("Live subtitles, translated"); }
        new AlertDialog.Builder(this)
                .setTitle(R.string.cc)
                .setItems(labels.toArray(new String[0]), (d, which) -> {
                    // Every choice first stops any running live subtitles and clears the caption
                    // view.
                    stopLiveSubs();
                    showCues(new ArrayList<>());
                    if (which > captions.size()) {
                        disableText();
                        startLiveSubs(which == captions.size() + 1 ? "transcribe" : "translate");
                    } else {
                        // Off passes index -1 and no suffix; since seen is never negative no group
                        // matches, and selectTrack falls through to disableText.
                        selectTrack(C.TRACK_TYPE_TEXT, -1, which == 0 ? null : ":" + captions.get(which - 1).optString("id"));
                    }
                })
                .show();
    }

    private void chooseAudio() {
        String[] labels = new String[audio.length()];
        for (int i = 0; i < labels.length; i++) {
            JSONObject a = audio.optJSONObject(i);
            // A null entry gets an empty label, and a missing label falls back to the language.
            labels[i] = a == null ? "" : a.optString("label", a.optString("language"));
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.audio)
                .setItems(labels, (d, which) -> selectTrack(C.TRACK_TYPE_AUDIO, which, null))
                .show();
    }

    /**
     * The index-th track group of the type, or the one whose format id ends with idSuffix (a
     * side-loaded caption, wherever the stream's own text tracks put it), or none to switch it off.
     */
    private void selectTrack(int type, int index, String idSuffix) {
        int seen = 0;
        for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
            if (group.getType() != type) continue;
            // In index mode seen counts only groups of this type; in suffix mode String.valueOf
            // turns a null format id into "null" instead of throwing.
            if (idSuffix == null ? seen++ != index : !String.valueOf(group.getTrackFormat(0).id).endsWith(idSuffix)) continue;
            // Enables the type again, since captions may start disabled, and overrides it with the
            // group's first track.
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(type, false)
                    .setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), 0))
                    .build());
            return;
        }
        // With no match, text is turned off only for a negative index; an unmatched audio index
        // leaves the selection as it was.
        if (index < 0) disableText();
    }

    private void disableText() {
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                .setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true).build());
    }

    private void startLiveSubs(String task) {
        // The three LiveSubs URLs share the base server + "/api/live-subs/" + fileId and differ
        // only in their last segment.
        String base = server + "/api/live-subs/" + fileId;
        liveSubs = new LiveSubs(base + "/cues", base + "/request", base + "/release", task, headers, io, main);
        // LiveSubs is given the current position on request; its cues go to live_subs, and status
        // text shows in notice while a null status hides it.
        liveSubs.start(() -> player.getCurrentPosition(), new LiveSubs.Sink() {
            @Override public void cues(List<Cue> cues) { showCues(cues); }
            @Override public void status(String text) {
                notice.setText(text);
                notice.setVisibility(text == null ? View.GONE : View.VISIBLE);
            }
        });
    }

    private void stopLiveSubs() {
        if (liveSubs != null) liveSubs.stop(true);
        // Clearing the field lets onCues drive the caption view again.
        liveSubs = null;
    }

    // ---- trickplay ----------------------------------------------------------------

    /** The sprite is fetched once; tile n covers n * interval seconds. */
    private void loadSprite() {
        String url = trickplay.optString("url");
        // Any fetch or decode failure leaves sprite null, and previews then show only the time.
        io.execute(() -> {
            try {
                byte[] bytes = Net.getBytes(url, headers, 15_000, 16 * 1024 * 1024);
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                // Assigned on the main thread, where preview reads it.
                main.post(() -> sprite = bitmap);
            } catch (Exception ignored) { }
        });
    }

    private void preview(int seconds) {
        previewTime.setText(clock(seconds * 1000L));
        previewBox.setVisibility(View.VISIBLE);
        if (sprite == null) return;
        // Interval and columns are floored at 1, so a zero in the payload cannot divide by zero.
        int interval = Math.max(1, trickplay.optInt("interval", 10));
        int width = trickplay.optInt("width"), height = trickplay.optInt("height");
        int columns = Math.max(1, trickplay.optInt("columns", 1));
        int tile = seconds / interval;
        // With interval 10, columns 5, width 160 and height 90, second 125 is tile 12, at x 320
        // and y 180.
        int x = tile % columns * width, y = tile / columns * height;
        // A tile outside the sprite, or a missing size, leaves the previous image in place.
        if (width <= 0 || height <= 0 || x + width > sprite.getWidth() || y + height > sprite.getHeight()) return;
        previewImg.setImageBitmap(Bitmap.createBitmap(sprite, x, y, width, height));
    }

    // ---- progress and closing -----------------------------------------------------

    /** Saved as the offline position, kept pending until the PC has it. */
    private void sendProgress() {
        if (player == null) return;
        // The timer resets even when there is no progress URL, so the tick does not retry every
        // 500 ms.
        lastProgressAt = SystemClock.elapsedRealtime();
        // Fractional seconds: 12345 ms is reported as 12.345.
        double position = player.getCurrentPosition() / 1000.0;
        // The local offline position is written before any URL check, so it is saved even for
        // offline playback.
        Prefs.setOfflinePosition(this, fileId, position);
        // isNull keeps a JSON null from becoming the URL "null".
        String url = payload.isNull("progress") ? "" : payload.optString("progress", "");
        if (url.isEmpty()) return;
        String body;
        try {
            body = new JSONObject()
                    .put("kind", payload.optString("kind"))
                    .put("id", payload.opt("id"))
                    .put("fileId", fileId)
                    .put("profileId", payload.opt("profileId"))
                    .put("position", position)
                    .put("duration", durationMs() / 1000.0)
                    .toString();
        } catch (Exception e) { return; }
        // The body is saved as pending before the post and cleared only after the post returns
        // without an exception, so a failed post leaves it pending.
        Prefs.savePendingProgress(this, fileId, body);
        io.execute(() -> {
            try {
                Net.post(url, body, headers, 8000);
                Prefs.clearPendingProgress(this, fileId, body);
            } catch (Exception ignored) { }
        });
    }

    /** Hands the page where playback stopped, and the next item when one was chosen. */
    private void close(boolean ended, JSONObject chosen) {
        if (closed) return;
        // The final report goes out before closed is set; afterwards closed suppresses the report
        // that pausing in onStop would trigger.
        sendProgress();
        closed = true;
        stopLiveSubs();
        try {
            JSONObject result = new JSONObject()
                    .put("kind", payload.optString("kind"))
                    .put("id", payload.opt("id"))
                    .put("fileId", fileId)
                    .put("position", player.getCurrentPosition() / 1000.0)
                    .put("duration", durationMs() / 1000.0)
                    .put("ended", ended);
            if (chosen != null) result.put("next", chosen);
            // If building the result throws, no result is set, but the activity still finishes.
            setResult(RESULT_OK, new Intent().putExtra("result", result.toString()));
        } catch (Exception ignored) { }
        finish();
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() { close(false, null); }

    @Override protected void onStop() {
        super.onStop();
        // The pause reaches onIsPlayingChanged, which sends a report unless close already ran.
        if (player != null) player.pause();
    }

    @Override protected void onDestroy() {
        // Drops the pending tick, hide and posted callbacks before the player is released.
        main.removeCallbacksAndMessages(null);
        stopLiveSubs();
        if (player != null) player.release();
        player = null;
        // shutdown stops new work but still runs tasks already queued, so a progress post queued
        // by close still goes out.
        io.shutdown();
        super.onDestroy();
    }
}
