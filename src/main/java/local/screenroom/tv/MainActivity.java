/*
 * Runs the app's single screen: it locates a server, shows that server's web app in a WebView, and
 * starts the native player when the page asks to play something. findServer and connectTyped probe
 * addresses on the io pool and hand the winning address to open, which loads the page and starts
 * the background pairing, update, download and Watch Next jobs. The page calls back through the
 * Bridge object, and onActivityResult returns player, file-picker and voice results to the page by
 * evaluating script. The attempt counter drops the results of stale searches, and pageShown,
 * server and pendingOpen hold the shared state.
 */
package local.screenroom.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Insets;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The whole shell: find the Screenroom server on the network (or take the
 * address it was last at), open its web app in a WebView, and start the native
 * player when the page asks to play something.
 */
public class MainActivity extends Activity {
    /**
     * Player launches use request codes from 256 up to 511 (this base plus an 8-bit serial), so
     * they never collide with REQ_FILE and REQ_VOICE.
     */
    private static final int REQ_PLAY_BASE = 256;
    private static final int REQ_FILE = 9;
    private static final int REQ_VOICE = 8;

    /**
     * Handler on the main looper for every UI post; onDestroy clears all of its pending callbacks.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Runs the network work: probes, pairing, update checks and Watch Next syncs. onDestroy calls
     * shutdownNow on it, which interrupts running tasks and rejects new ones.
     */
    private final ExecutorService io = Executors.newCachedThreadPool();

    private WebView web;
    private View connect, setup, spinner, customView;
    private FrameLayout fullscreen;
    private TextView status, hint;
    private EditText address;

    private String server;            // the server currently shown in the page
    private boolean away;             // it was reached through the remote address
    private int attempt;              // bumped to ignore results of abandoned attempts
    /**
     * Low 8 bits of the latest player launch; onActivityResult acts only on the result whose
     * request code matches it.
     */
    private int playSerial;
    /**
     * Supplied by the WebView with a custom (HTML5 fullscreen) view; hideCustom invokes it once
     * and then clears it.
     */
    private WebChromeClient.CustomViewCallback customCallback;
    /**
     * The one pending file-chooser answer. It is always answered, with null when a newer chooser
     * replaces it or the activity is destroyed.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Time of the last Back press that only showed the "press again" toast, in milliseconds since
     * the epoch.
     */
    private long backAt;
    /**
     * Set first thing in onDestroy; ui, bg, rebuildWeb and the Back callback all check it before
     * touching views.
     */
    private boolean destroyed;
    private boolean clearHistoryNext; // app navigation: forget history once it lands
    private Downloads downloads;
    /**
     * True from onPageFinished of a real page until lost, rebuildWeb or open resets it. It gates
     * the SEARCH key and the delayed open request, and decides whether Back on the connect screen
     * returns to the page.
     */
    private boolean pageShown;
    private JSONObject pendingOpen;   // a play request waiting for the web page

    // Keys seen going down here, so a release only acts on a press that
    // started in this window.
    private boolean backDown;
    private boolean searchDown;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // When another task already hosts the app, forward the open request
        // into it instead of stacking a second copy.
        Intent launch = getIntent();
        // A launch outside the task root only forwards its URL to the existing instance: the
        // EXTRA_OPEN string first, else the intent's data URI. SINGLE_TOP with CLEAR_TOP delivers
        // it through onNewIntent.
        if (!isTaskRoot()) {
            String url = launch != null ? launch.getStringExtra(EXTRA_OPEN) : null;
            if (url == null && launch != null && launch.getData() != null)
                url = launch.getData().toString();
            if (url != null)
                try {
                    startActivity(new Intent(this, MainActivity.class)
                            .putExtra(EXTRA_OPEN, url)
                            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP));
                } catch (Exception ignored) {}
            // The forwarding copy always finishes, even when there was no URL to forward or the
            // start failed.
            finish();
            return;
        }
        setContentView(R.layout.activity_main);

        web = findViewById(R.id.web);
        connect = findViewById(R.id.connect);
        setup = findViewById(R.id.setup);
        spinner = findViewById(R.id.spinner);
        status = findViewById(R.id.status);
        hint = findViewById(R.id.hint);
        address = findViewById(R.id.address);
        fullscreen = findViewById(R.id.fullscreen);

        findViewById(R.id.connect_btn).setOnClickListener(v -> connectTyped());
        findViewById(R.id.search_btn).setOnClickListener(v -> findServer());
        downloads = Downloads.get(this);
        findViewById(R.id.downloads_btn).setOnClickListener(v ->
                startActivity(new Intent(this, DownloadsActivity.class)));

        // Parsed before the page exists; showWeb delivers it once the first page finishes loading.
        pendingOpen = openRequest(getIntent());
        address.setOnEditorActionListener((tv, actionId, ev) -> {
            // Hardware Enter counts only on key-down, so one press does not connect twice.
            boolean enter = ev != null && ev.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    && ev.getAction() == KeyEvent.ACTION_DOWN;
            if (actionId == EditorInfo.IME_ACTION_GO || actionId == EditorInfo.IME_ACTION_DONE || enter) {
                connectTyped();
                return true;
            }
            return false;
        });

        applyInsets(findViewById(R.id.root));
        // setupWeb must run before findServer, because a hit ends in open, which loads into the
        // configured WebView.
        setupWeb();
        findServer();
    }

    @Override protected void onPause() { super.onPause(); if (web != null) web.onPause(); }
    @Override protected void onResume() { super.onResume(); if (web != null) web.onResume(); }

    @Override
    protected void onDestroy() {
        // Set before anything else, so main-thread tasks posted by background work see it and
        // skip.
        destroyed = true;
        main.removeCallbacksAndMessages(null);
        io.shutdownNow();
        // Releases the WebView's pending chooser with a null (cancelled) result.
        if (fileCallback != null) { fileCallback.onReceiveValue(null); fileCallback = null; }
        if (web != null) web.destroy();
        super.onDestroy();
    }

    // ---- threading ------------------------------------------------------

    /** Run `task` off the main thread. A no-op once the activity is gone. */
    private void bg(Runnable task) {
        // After shutdown the task is silently dropped instead of throwing.
        if (destroyed || io.isShutdown()) return;
        try {
            io.execute(task);
        } catch (RejectedExecutionException gone) {
            // Shut down between the check and the post — nothing left to do.
        }
    }

    /** Run `task` on the main thread, unless the activity is gone by then.
     *  Keeps background-task results from touching a destroyed WebView. */
    private void ui(Runnable task) {
        // The check runs at execution time, not at posting time, so a result from a task that
        // outlives the activity is discarded.
        main.post(() -> { if (!destroyed && !isFinishing()) task.run(); });
    }

    // ---- window ---------------------------------------------------------

    /** Pad the root by the system bars and display cutout (Android 11+). */
    private void applyInsets(View root) {
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            // Below API 30 the listener pads nothing; the insets are always passed on unconsumed.
            if (Build.VERSION.SDK_INT >= 30) {
                Insets s = insets.getInsets(WindowInsets.Type.systemBars()
                        | WindowInsets.Type.displayCutout());
                v.setPadding(s.left, s.top, s.right, s.bottom);
            }
            return insets;
        });
    }

    boolean isTv() {
        UiModeManager uiMode = (UiModeManager) getSystemService(UI_MODE_SERVICE);
        // Counts as TV when either the current UI mode is television or the device declares the
        // leanback feature.
        return (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
                || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }

    /** The name this device registers under on the server. */
    private String deviceName() {
        String model = (Build.MANUFACTURER + " " + Build.MODEL).trim();
        // Avoids repeating the maker: with MANUFACTURER "Maker" and MODEL "Maker One", the model
        // is "Maker One" rather than "Maker Maker One".
        if (Build.MODEL.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase()))
            model = Build.MODEL;
        return "Screenroom app on " + model;
    }

    // ---- the web view ----------------------------------------------------

    private void setupWeb() {
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Lets the page start media without a tap, which a remote-driven UI cannot always provide.
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        // An https page may never load http subresources.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // The default user agent gains an app marker, and " (TV)" on TV devices, so the server can
        // tell the app and its device type apart from a browser.
        s.setUserAgentString(s.getUserAgentString() + " Screenroom-Android/" + BuildConfig.VERSION_NAME
                + (isTv() ? " (TV)" : ""));

        web.setBackgroundColor(Color.parseColor("#0B0C0E"));
        web.setVerticalScrollBarEnabled(false);
        web.setHorizontalScrollBarEnabled(false);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Exposed to page script as window.ScreenroomApp; rebuildWeb installs it again on the
        // replacement view.
        web.addJavascriptInterface(new Bridge(), "ScreenroomApp");

        // Device sessions are cookies, same as a browser; third-party cookies
        // are refused.
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, false);

        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView view, String url) {
                // lost() loads about:blank, and returning here keeps that blank page from calling
                // showWeb and undoing the setup screen.
                if (url == null || url.startsWith("about:")) return;
                // After an app navigation, the first real page becomes the
                // bottom of the history; about:blank never counts.
                if (clearHistoryNext) { clearHistoryNext = false; view.clearHistory(); }
                showWeb();
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError err) {
                // Failed images, scripts and other subresources are ignored; only a main-frame
                // failure means the server is gone.
                if (!req.isForMainFrame()) return;
                // Routed through ui so the reconnect screen is skipped once the activity is
                // destroyed or finishing.
                ui(() -> lost(err.getDescription() == null ? null : err.getDescription().toString()));
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                String url = req.getUrl().toString();
                // Returning false lets the WebView load the URL itself. This happens only when a
                // server is set and Net.sameOrigin matches, so before any server is chosen every
                // navigation goes out.
                if (server != null && Net.sameOrigin(url, server)) return false;    // our own pages
                // Everything else is handed to the system; when no app can open it, the link is
                // quietly dropped.
                try { startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl())); } // external links
                catch (Exception ignored) {}
                // True in both cases, so the WebView never loads a foreign page itself.
                return true;
            }

            // A renderer crash must not leave a dead window: rebuild the view
            // in place.
            @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // A crash of a view that rebuildWeb already replaced is acknowledged and otherwise
                // ignored.
                if (view != web) return true;                 // an old, already-replaced one
                // Posted, so the swap happens after this callback returns, not while the crashing
                // view is still reporting.
                main.post(MainActivity.this::rebuildWeb);
                return true;
            }
        });

        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onShowCustomView(View view, CustomViewCallback callback) {
                customView = view;
                customCallback = callback;
                // The fullscreen container covers the page until onHideCustomView or Back calls
                // hideCustom.
                fullscreen.addView(view);
                fullscreen.setVisibility(View.VISIBLE);
            }

            @Override public void onHideCustomView() { hideCustom(); }

            // <input type="file">: forward to the system picker and hand the
            // result back to the page.
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
                // Only one chooser can be open, so an unanswered earlier callback is cancelled
                // with null first.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                try {
                    // Returning true tells the WebView the app owns the callback; on failure it is
                    // cleared and false is returned, so the WebView handles the cancel itself.
                    startActivityForResult(params.createIntent(), REQ_FILE);
                    return true;
                } catch (Exception e) {
                    fileCallback = null;
                    Toast.makeText(MainActivity.this, "This device has no file picker", Toast.LENGTH_LONG).show();
                    return false;
                }
            }
        });
    }

    /** Replace a WebView whose renderer died. The old view is detached and
     *  discarded; a fresh one takes its slot and reloads the last known
     *  server URL. */
    private void rebuildWeb() {
        if (destroyed) return;
        // The replacement takes the same index and layout params, so it sits exactly where the
        // crashed view was in the layout.
        ViewGroup parent = (ViewGroup) web.getParent();
        int index = parent.indexOfChild(web);
        ViewGroup.LayoutParams lp = web.getLayoutParams();
        parent.removeView(web);
        try { web.destroy(); } catch (Exception ignored) {}
        web = new WebView(this);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        parent.addView(web, index, lp);
        setupWeb();
        // Reset so that the next real page finishes through showWeb and delivers any pending open
        // request.
        pageShown = false;
        if (server != null) {
            // History is dropped on the reload, so Back cannot step into pages from the crashed
            // renderer.
            clearHistoryNext = true;
            web.loadUrl(server + "/");
        } else {
            // With no server yet there is nothing to reload, so the normal search starts again.
            findServer();
        }
    }

    private void hideCustom() {
        if (customView == null) return;
        fullscreen.removeView(customView);
        fullscreen.setVisibility(View.GONE);
        customView = null;
        // Tells the WebView the custom view has left the screen, so the page can leave its
        // fullscreen state.
        if (customCallback != null) customCallback.onCustomViewHidden();
        customCallback = null;
    }

    private void showWeb() {
        pageShown = true;
        hideKeyboard();
        connect.setVisibility(View.GONE);
        web.setVisibility(View.VISIBLE);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        // Undoes hideWeb's FOCUS_BLOCK_DESCENDANTS, so D-pad focus can reach the page's elements
        // again.
        web.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        web.requestFocus();
        // Covers a request that arrived at launch or before the page finished; onNewIntent handles
        // the case where the page is already up.
        if (pendingOpen != null) openPending();   // a play request that arrived before the page
    }

    /** Close the on-screen keyboard of the address field. */
    private void hideKeyboard() {
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(address.getWindowToken(), 0);
        } catch (Exception ignored) {}
        // Clears focus too, so a focused address field cannot call the keyboard back.
        address.clearFocus();
    }

    private void hideWeb() {
        // Keep the hidden page from taking focus (and remote keys) while the
        // native screens are up.
        web.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        web.setFocusable(false);
        web.setFocusableInTouchMode(false);
        // INVISIBLE rather than GONE keeps the WebView laid out and its page loaded behind the
        // native screens.
        web.setVisibility(View.INVISIBLE);
    }

    // ---- play requests from other apps ------------------------------------

    static final String EXTRA_OPEN = "local.screenroom.tv.OPEN";

    /** The play request in an intent, validated — null or a bad kind/id means
     *  "behave like a normal launch". */
    private static JSONObject openRequest(Intent intent) {
        if (intent == null) return null;
        // EXTRA_OPEN wins over the intent's data URI, which matches what onCreate forwards.
        String raw = intent.getStringExtra(EXTRA_OPEN);
        Uri uri = raw != null ? Uri.parse(raw) : intent.getData();
        if (uri == null || !"screenroom".equals(uri.getScheme())
                || !"play".equals(uri.getHost())) return null;
        java.util.List<String> parts = uri.getPathSegments();
        if (parts.size() < 2 || !parts.get(0).matches("movie|episode|video|file")
                || !parts.get(1).matches("[\\w:.-]{1,60}")) return null;
        try {
            JSONObject request = new JSONObject()
                    .put("kind", parts.get(0))
                    .put("id", parts.get(1));
            String profile = uri.getQueryParameter("profile");
            // At most nine digits, so parseInt cannot overflow an int; any other profile value is
            // simply left out.
            if (profile != null && profile.matches("\\d{1,9}"))
                request.put("profileId", Integer.parseInt(profile));
            return request;
        } catch (Exception e) { return null; }
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Makes later getIntent calls return this intent instead of the launch one.
        setIntent(intent);
        JSONObject request = openRequest(intent);
        if (request != null) {
            pendingOpen = request;
            // Give the page a moment before handing it the request.
            if (pageShown) main.postDelayed(this::openPending, 400);
        }
    }

    private void openPending() {
        JSONObject request = pendingOpen;
        // Cleared before use, so each request is delivered at most once, even when a delayed and
        // an immediate call both run.
        pendingOpen = null;
        if (request == null || destroyed) return;
        // The page's own open hook when it has one, else its play route.
        String call = "(function(o){if(window.__screenroomOpen){window.__screenroomOpen(o)}else{"
                + "location.hash='#/play/'+o.kind+'/'+o.id}})(" + request + ")";
        web.evaluateJavascript(call, null);
    }

    /** Launch the system voice recognizer; the first result goes to the page
     *  from onActivityResult. */
    private void startVoice() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Search Screenroom: say a title, a show or an actor");
        // Only the best transcript is requested, and onActivityResult reads only index 0.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        try {
            startActivityForResult(intent, REQ_VOICE);
        } catch (Exception e) {
            // The recognizer is missing; the page's pending voice hook is cleared so it stops
            // waiting for a transcript.
            web.evaluateJavascript("window.__screenroomVoice=null", null);  // stop the page waiting
            Toast.makeText(this, "Voice search isn\u2019t available on this device", Toast.LENGTH_LONG).show();
        }
    }

    // ---- Watch Next --------------------------------------------------------

    /** Refresh the home-screen channel from the server's continue-watching
     *  list — a background fetch, never on the main thread. */
    private void syncWatchNext() {
        String base = server;
        int profile = Prefs.profileId(this);
        // Runs only on TV, with a server and a positive profile id; otherwise it returns before
        // any network call.
        if (!isTv() || base == null || profile <= 0) return;
        try {
            Map<String, String> auth = Downloads.auth(this, base);
            // The profile headers go on top of the headers from Downloads.auth for this server.
            auth.put("X-Profile", String.valueOf(profile));
            String pk = Prefs.profileKey(this);
            if (pk != null) auth.put("X-Profile-Key", pk);
            // An answer without an "items" array changes nothing; any failure is only logged.
            JSONObject data = new JSONObject(Net.get(base + "/api/continue", auth, 10000));
            JSONArray items = data.optJSONArray("items");
            if (items != null) WatchNext.sync(this, items, profile);
        } catch (Exception e) {
            android.util.Log.w("Screenroom", "Continue watching not loaded: " + e);
        }
    }

    /** Page went away — show the reconnect screen rather than an empty window. */
    private void lost(String reason) {
        if (pageShown) {
            pageShown = false;
            // Only a page that was showing is blanked; the about: URL is then ignored by
            // onPageFinished, so the setup screen stays up.
            web.loadUrl("about:blank");
        }
        // A null reason keeps showSetup's default wording instead of an error line.
        showSetup(reason == null ? null : "Couldn\u2019t reach Screenroom (" + reason + ").");
    }

    /** Searching / connecting: a status line, no input to focus. */
    private void showConnect(String line) {
        hideKeyboard();   // nothing here asks for typing
        connect.setVisibility(View.VISIBLE);
        setup.setVisibility(View.GONE);
        spinner.setVisibility(View.VISIBLE);
        status.setText(line);
        hideWeb();
    }

    /** The address form — shown only when the server wasn't found on its own. */
    private void showSetup(String line) {
        connect.setVisibility(View.VISIBLE);
        setup.setVisibility(View.VISIBLE);
        spinner.setVisibility(View.GONE);
        hideWeb();
        // The downloads button appears only off TV, and only when there are downloads to show.
        findViewById(R.id.downloads_btn).setVisibility(isTv() || downloads == null || !downloads.any()
                ? View.GONE : View.VISIBLE);
        String remote = Prefs.remote(this);
        // A saved remote address means the server was reached before.
        String remoteHost = remote != null ? Uri.parse(remote).getHost() : null;
        // With no explicit line, a saved remote host means "not reached", otherwise "not found",
        // with a matching hint.
        status.setText(line != null ? line
                : (remoteHost != null
                    ? getString(R.string.not_reached)
                    : getString(R.string.not_found)));
        hint.setText(remoteHost != null
                ? getString(R.string.not_reached_hint, remoteHost)
                : getString(R.string.not_found_hint));
        String saved = Prefs.home(this);   // pre-fill, cursor at the end
        if (address.getText().length() == 0) {
            address.setText(saved != null ? saved : (remote != null ? remote : "http://"));
        }
        address.setSelection(address.getText().length());
        // With a saved home address, focus goes to Connect so one press retries; otherwise it goes
        // to the field for typing.
        if (saved != null) findViewById(R.id.connect_btn).requestFocus();
        else               address.requestFocus();
    }

    /** Headers carrying this device's token, when it has one. */
    private Map<String, String> auth() {
        Map<String, String> h = new HashMap<>();
        String token = Prefs.token(this);
        // Empty map when there is no token; callers may add to it.
        if (token != null) h.put("X-Screenroom-Token", token);
        return h;
    }

    // ---- finding the server ------------------------------------------------

    /** Try the saved home address, then a LAN sweep, then the remote address. */
    private void findServer() {
        // Captured so results of this search are dropped once a newer search, connect or Back
        // bumps attempt.
        final int my = ++attempt;
        showConnect(getString(R.string.looking));
        bg(() -> {
            String found = null;
            String saved = Prefs.home(this);
            // The saved home address is tried first with the shortest limit; a null reply means no
            // answer.
            if (Net.hello(saved, null, 1800) != null) found = saved;

            if (found == null) {
                // Nothing at the saved address: sweep the local network.
                for (String candidate : Net.discover(this, 2500)) {
                    if (Net.hello(candidate, null, 2500) != null) {
                        Prefs.setHome(this, candidate);   // found it for real — remember
                        found = candidate;
                        break;
                    }
                }
            }

            boolean viaRemote = false;
            // Away from home the LAN sweep finds nothing — try the remote
            // address instead of making you type it.
            if (found == null) {
                String remote = Prefs.remote(this);
                if (remote != null) {
                    final String host = Uri.parse(remote).getHost();
                    // The status line changes only while this search is still the current one.
                    ui(() -> {
                        if (my == attempt) status.setText(getString(R.string.away, host));
                    });
                    // Only the remote probe carries the token headers, and it gets the longest
                    // limit.
                    if (Net.hello(remote, auth(), 8000) != null) {
                        found = remote;
                        viaRemote = true;
                    }
                }
            }

            final String hit = found;
            final boolean remote = viaRemote;
            ui(() -> {
                // Also protects against a user who typed an address and connected while this
                // search was still running.
                if (my != attempt) return;            // a newer attempt took over
                if (hit != null) open(hit, remote);
                else             showSetup(null);
            });
        });
    }

    private void connectTyped() {
        // Net.normalise returns null for input it rejects; nothing is probed then, and attempt
        // stays unchanged.
        String url = Net.normalise(address.getText().toString());
        if (url == null) {
            Toast.makeText(this, "Type the address shown in Screenroom \u2192 Settings \u2192 Devices",
                    Toast.LENGTH_LONG).show();
            return;
        }
        final int my = ++attempt;
        showConnect(getString(R.string.connecting_to, url));
        bg(() -> {
            // The token rides along when known; an https address counts as
            // the remote one, anything else as the home one.
            JSONObject hello = Net.hello(url, auth(), 6000);
            ui(() -> {
                if (my != attempt) return;
                if (hello == null) {
                    showSetup("Nothing answered at " + url + ".");
                    return;
                }
                // The scheme alone decides which saved slot the address fills and how open treats
                // it.
                boolean remote = url.startsWith("https://");
                if (remote) Prefs.setRemote(this, url); else Prefs.setHome(this, url);
                open(url, remote);
            });
        });
    }

    private void open(String url, boolean viaRemote) {
        // Set before loading, so shouldOverrideUrlLoading treats the new server's pages as the
        // app's own.
        server = url;
        away = viaRemote;
        pageShown = false;
        status.setText(getString(viaRemote ? R.string.away : R.string.connecting_to,
                Uri.parse(url).getHost()));
        // Over the remote address the saved token goes into the page as the
        // `sr_dev` cookie, so the page is signed in as this device.
        String token = Prefs.token(this);
        if (viaRemote && token != null) {
            // Max-Age is in seconds; 31536000 is 365 days. Secure limits the cookie to https, and
            // HttpOnly hides it from page script.
            CookieManager.getInstance().setCookie(url,
                    "sr_dev=" + token + "; Path=/; Max-Age=31536000; Secure; HttpOnly");
            CookieManager.getInstance().flush();
        }
        // Fresh app navigation, fresh history: onPageFinished clears it once
        // the first page under the server has loaded.
        clearHistoryNext = true;
        // The background jobs below read server, so they run after it has been set.
        web.loadUrl(url + "/");
        // At home, get a token and the server's remote address.
        if (!viaRemote) bg(this::pairAtHome);
        bg(() -> checkUpdate(false));
        bg(() -> Downloads.flushPending(this, url));
        if (downloads != null) downloads.poll();
        bg(this::syncWatchNext);                       // home-screen channel, if we run on a TV
    }

    /** Ask the home server for a device token when there is none yet, and
     *  keep the saved remote address in step with what the server reports. */
    private void pairAtHome() {
        // Captured once, so one call never mixes two servers if open changes server meanwhile.
        String base = server;
        try {
            String t = Prefs.token(this);
            if (t == null) {
                JSONObject r = new JSONObject(Net.post(base + "/api/remote/app-token",
                        new JSONObject().put("name", deviceName()).toString(), null, 8000));
                // An empty or missing token keeps the current one, while remoteUrl is always
                // written, null included.
                if (!r.optString("token", "").isEmpty()) Prefs.setToken(this, r.optString("token"));
                Prefs.setRemote(this, r.isNull("remoteUrl") ? null : r.optString("remoteUrl", null));
            } else {
                // Paired already — just ask where this server is reachable now.
                JSONObject r = new JSONObject(Net.get(base + "/api/app", null, 8000));
                // A reply without the key leaves the saved address alone; an explicit null clears
                // it.
                if (r.has("remoteUrl"))
                    Prefs.setRemote(this, r.isNull("remoteUrl") ? null : r.optString("remoteUrl", null));
            }
        } catch (Exception ignored) {}
    }

    /** Take the page's `sr_dev` session cookie as this device's saved token. */
    private void adoptCookieToken() {
        if (server == null) return;
        String cookies = CookieManager.getInstance().getCookie(server);
        if (cookies == null) return;
        // Example: "a=1; sr_dev=abc" gives the token "abc". If several sr_dev entries were
        // present, the last one would win.
        for (String part : cookies.split(";")) {
            part = part.trim();
            if (part.startsWith("sr_dev="))
                Prefs.setToken(this, part.substring("sr_dev=".length()));
        }
    }

    // ---- the player --------------------------------------------------------

    private void playInPage() {
        // No native player after all: let the page's own web player open
        // instead of failing silently.
        web.evaluateJavascript("window.__screenroomNative&&window.__screenroomNative.onClosed({web:true})", null);
    }

    private void startPlayer(String payloadJson) {
        // Without a server nothing can be checked, so the page plays the item itself.
        if (server == null) { playInPage(); return; }
        /* The payload must never send the app's session anywhere but the
         * server: stream URLs elsewhere fall back to the page's player, other
         * foreign URLs are dropped. */
        try {
            JSONObject payload = new JSONObject(payloadJson);
            // Any server value sent by the page is replaced with the connected one.
            payload.put("server", server);
            for (String key : new String[] { "direct", "hlsBase" }) {
                String url = payload.isNull(key) ? "" : payload.optString(key, "");
                // A foreign stream URL abandons the native launch for the page player; empty or
                // null values are allowed.
                if (!url.isEmpty() && !Net.sameOrigin(url, server)) { playInPage(); return; }
            }
            JSONArray subs = payload.optJSONArray("subtitles");
            if (subs != null) for (int i = 0; i < subs.length(); i++) {
                JSONObject s = subs.optJSONObject(i);
                // A foreign subtitle keeps its entry but loses its source, so the other tracks
                // still load.
                if (s != null && !s.isNull("src") && !Net.sameOrigin(s.optString("src"), server))
                    s.put("src", JSONObject.NULL);
            }
            JSONObject trick = payload.optJSONObject("trickplay");
            if (trick != null && !Net.sameOrigin(trick.optString("url"), server))
                payload.put("trickplay", JSONObject.NULL);        // thumbnails are cosmetic
            if (!payload.isNull("poster") && !Net.sameOrigin(payload.optString("poster"), server))
                payload.put("poster", JSONObject.NULL);           // so is the poster
            payloadJson = payload.toString();
        } catch (Exception e) { playInPage(); return; }

        Intent intent = new Intent(this, PlayerActivity.class);
        intent.putExtra("payload", payloadJson);
        intent.putExtra("token", Prefs.token(this));
        intent.putExtra("cookie", CookieManager.getInstance().getCookie(server));
        // Wraps at 255: after serial 255 the next launch uses 0, which is request code 256.
        playSerial = (playSerial + 1) & 0xFF;
        // The serial makes a result from an earlier player launch fail the match in
        // onActivityResult.
        startActivityForResult(intent, REQ_PLAY_BASE + playSerial);
    }

    @Override
    protected void onActivityResult(int req, int result, Intent data) {
        super.onActivityResult(req, result, data);
        if (req == REQ_FILE) {
            if (fileCallback != null)
                fileCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(result, data));
            // Cleared even when the callback was already gone, so a later chooser starts clean.
            fileCallback = null;
            return;
        }
        if (req == REQ_VOICE) {
            ArrayList<String> results = result == RESULT_OK && data != null
                    ? data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS) : null;
            // A cancel, missing data, or a blank transcript all clear the page's hook instead of
            // searching.
            if (results == null || results.isEmpty() || results.get(0) == null
                    || results.get(0).trim().isEmpty())
                web.evaluateJavascript("window.__screenroomVoice=null", null);   // stop the page's wait
            else
                // JSON-encode the transcript: the page searches for it.
                web.evaluateJavascript("(function(t){if(window.__screenroomVoice){"
                        + "window.__screenroomVoice(t)}else{"
                        + "location.hash='#/search?q='+encodeURIComponent(t)}})"
                        + "(" + JSONObject.quote(results.get(0).trim()) + ")", null);
            web.requestFocus();
            return;
        }
        // Example: request 300 is accepted only if playSerial is 44, since 300 − 256 = 44.
        if (req < REQ_PLAY_BASE || req > REQ_PLAY_BASE + 255
                || req - REQ_PLAY_BASE != playSerial) return;   // not ours
        String json = data != null ? data.getStringExtra("result") : null;
        if (json == null) {
            // No result: leave the page alone while a new open request waits.
            if (pendingOpen != null) return;
            json = "{}";
        }
        // The player's result JSON is inserted as an object literal for the page's close hook.
        web.evaluateJavascript("window.__screenroomNative&&window.__screenroomNative.onClosed(" + json + ")", null);
        web.requestFocus();
        // Refresh the home-screen channel a little later.
        main.postDelayed(() -> bg(this::syncWatchNext), 4000);
    }

    // ---- remote / key behaviour ---------------------------------------------

    @Override
    public boolean dispatchKeyEvent(KeyEvent ev) {
        int code = ev.getKeyCode();

        if (code == KeyEvent.KEYCODE_BACK) {
            // BACK acts on release, and only for a press that started here.
            if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                // Only the first down event arms the key; auto-repeats do not re-arm it.
                if (ev.getRepeatCount() == 0) backDown = true;
            } else if (ev.getAction() == KeyEvent.ACTION_UP) {
                boolean pressed = backDown && !ev.isCanceled();
                backDown = false;
                if (pressed) handleBack();
            }
            // Every BACK event is consumed here, so the default Back handling never sees a key
            // press.
            return true;
        }

        // SEARCH key on the page: start voice search on release.
        if (code == KeyEvent.KEYCODE_SEARCH
                && pageShown && customView == null) {
            if (ev.getAction() == KeyEvent.ACTION_DOWN) {
                if (ev.getRepeatCount() == 0) searchDown = true;
            } else if (ev.getAction() == KeyEvent.ACTION_UP) {
                boolean pressed = searchDown && !ev.isCanceled();
                searchDown = false;
                if (pressed) startVoice();
            }
            return true;
        }

        return super.dispatchKeyEvent(ev);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onBackPressed() {
        // Any Back that doesn't come through dispatchKeyEvent.
        handleBack();
    }

    private void handleBack() {
        if (customView != null) {
            // An HTML5 video went fullscreen in the page: Back closes just that.
            hideCustom();
            return;
        }

        if (connect.getVisibility() == View.VISIBLE) {
            // Reached from a live page: BACK returns to it; otherwise it exits.
            if (server != null && pageShown) { attempt++; showWeb(); }
            else exitOrConfirm();
            return;
        }

        // The page decides first: true = handled, null = no handler (use the
        // WebView history), anything else = exit.
        web.evaluateJavascript("(function(){try{return window.__screenroomBack?window.__screenroomBack()===true:null}catch(e){return null}})()",
                r -> {
            // Also returns when the activity was destroyed while the script ran.
            if (destroyed || "true".equals(r)) return;
            // "null" without history, or any non-true answer, falls through to exiting.
            if ("null".equals(r) && web.canGoBack()) { web.goBack(); return; }
            exitOrConfirm();
        });
    }

    private void exitOrConfirm() {
        long now = System.currentTimeMillis();
        // Example: a Back at 10000 ms shows the toast; a second at 12000 ms is inside 2500 and
        // exits, while one at 13000 ms only shows the toast again.
        if (now - backAt < 2500) { finish(); return; }
        backAt = now;
        Toast.makeText(this, R.string.press_back_again, Toast.LENGTH_SHORT).show();
    }

    // ---- updates -------------------------------------------------------------

    private void checkUpdate(boolean manual) {
        String base = server;
        if (base == null) return;
        // Automatic checks run at most once every six hours (6 × 3,600,000 ms); the time is saved
        // before the request, so a failed check also waits.
        if (!manual && System.currentTimeMillis() - Prefs.lastUpdateCheck(this) < 6 * 3600000L) return;
        Prefs.setLastUpdateCheck(this, System.currentTimeMillis());
        try {
            JSONObject info = new JSONObject(Net.get(base + "/api/app", auth(), 8000));
            int code = info.optInt("versionCode", 0);
            String version = info.optString("versionName", "?");
            // Compared with this build's versionCode, also reported by info(), so only a newer
            // build is offered.
            if (info.optBoolean("available") && code > BuildConfig.VERSION_CODE) {
                ui(() -> askUpdate(version));
            } else if (manual) {
                ui(() -> Toast.makeText(this, "Screenroom is up to date (" + BuildConfig.VERSION_NAME + ")",
                        Toast.LENGTH_SHORT).show());
            }
        } catch (Exception e) {
            if (manual) ui(() -> Toast.makeText(this,
                    "Couldn\u2019t check for updates: " + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }

    private void askUpdate(String version) {
        // A result from the background check may arrive after the activity began finishing, when
        // no dialog can be shown.
        if (isFinishing()) return;
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(getString(R.string.update_message, version, BuildConfig.VERSION_NAME))
                .setPositiveButton(R.string.update_now, (d, w) -> installUpdate())
                .setNegativeButton(R.string.later, null)
                .show();
    }

    /** The APK is served by the connected server. Off TV it opens in the
     *  browser; on TV, or when nothing can open it, its address is shown. */
    private void installUpdate() {
        String base = server;
        if (base == null) return;
        String url = base + "/apk";
        if (!isTv()) {
            try {
                // If no app can open the link, the exception falls through to the dialog that
                // shows the address.
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                Toast.makeText(this, R.string.update_browser, Toast.LENGTH_LONG).show();
                return;
            } catch (Exception ignored) {}
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.update_title)
                .setMessage(getString(R.string.update_downloader, url))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    // ---- the page's window into the device -----------------------------------

    /**
     * What the page can call through `window.ScreenroomApp`. Calls arrive off
     * the UI thread; anything touching the UI posts to it.
     */
    final class Bridge {
        /** Play a native stream from the payload the page built. */
        @JavascriptInterface
        public void play(String payload) {
            // Bridge calls arrive on a WebView background thread, so the launch is posted to the
            // main thread.
            ui(() -> startPlayer(payload));
        }

        /** Device facts the page cannot see for itself. */
        @JavascriptInterface
        public String info() {
            try {
                // The current server and away flag are read from the bridge thread at the moment
                // of the call.
                return new JSONObject()
                        .put("version", BuildConfig.VERSION_NAME)
                        .put("versionCode", BuildConfig.VERSION_CODE)
                        .put("tv", isTv())
                        .put("device", deviceName())
                        .put("server", server)
                        .put("away", away)
                        .toString();
            } catch (Exception e) { return "{}"; }
        }

        /** The page signed in: its session cookie becomes the saved token. */
        @JavascriptInterface
        public void signedIn() {
            // The cookie is read on the main thread, after the page's sign-in call.
            ui(() -> adoptCookieToken());
        }

        /** Detour to the setup screen without clearing anything, so backing out
         *  returns to the web page. */
        @JavascriptInterface
        public void changeServer() {
            // The bump discards any search or connect still running; server and pageShown stay
            // set, so Back returns to the page.
            ui(() -> { attempt++; showSetup("Choose the Screenroom PC to use."); });
        }

        @JavascriptInterface
        public void checkForUpdate() {
            // A manual check bypasses the six-hour limit and reports even "up to date" and errors.
            bg(() -> checkUpdate(true));
        }

        /** The page's mic button: the system voice recognizer, with the
         *  transcript handed back through onActivityResult. */
        @JavascriptInterface
        public void voiceSearch() {
            ui(() -> startVoice());
        }

        /** The profile the page switched to; Watch Next follows it. */
        @JavascriptInterface
        public void setProfile(String profileId, String key) {
            // A non-numeric id is ignored without changing anything.
            int id;
            try {
                id = Integer.parseInt(profileId);
            } catch (Exception ignored) {
                return;
            }
            if (id != Prefs.profileId(MainActivity.this)
                    || !String.valueOf(key).equals(String.valueOf(Prefs.profileKey(MainActivity.this)))) {
                Prefs.setProfile(MainActivity.this, id, key);
                // Runs only on TV, and only when the id or key really changed.
                if (isTv()) bg(MainActivity.this::syncWatchNext);
            }
        }

        // ---- downloads ------------------------------------------------------

        /** Start a download in the background; returns at once. */
        @JavascriptInterface
        public void download(String url) {
            if (isTv()) return;   // no downloads on TV
            final String base = server;
            // The server is captured now, so a later server change does not redirect this
            // download.
            bg(() -> downloads.add(url, base));
        }

        @JavascriptInterface
        public String downloads() {
            return downloads.listJson();
        }

        @JavascriptInterface
        public void deleteDownload(String id) {
            downloads.delete(id);
        }

        /** Play a finished download with the native player. */
        @JavascriptInterface
        public void playDownload(String id) {
            ui(() -> {
                JSONObject payload = downloads.payload(id);
                // A null payload means there is nothing to play, and the request is dropped
                // silently.
                if (payload == null) return;   // nothing to play
                Intent intent = new Intent(MainActivity.this, PlayerActivity.class);
                intent.putExtra("payload", payload.toString());
                intent.putExtra("token", Prefs.token(MainActivity.this));
                // Started without a request code, so onActivityResult never sees it and no
                // onClosed reaches the page.
                startActivity(intent);
            });
        }
    }
}
