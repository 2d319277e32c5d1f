/*
 * Robolectric tests that drive MainActivity against a ScreenroomPc served on a loopback port. They
 * cover discovery and typed addresses, pairing, update offers, the JavaScript bridge, deep links,
 * Back keys and WebView failures. Each test gets a fresh PC from pcAtHome, which also points the
 * remote address at AppStartTest.nobody(), an address that gets no answer, and the PC is stopped
 * after the test. The static helpers that open, pair and inspect the activity are also called from
 * PlayerTest and WatchNextTest, so changing them changes those tests too.
 */
package local.screenroom.tv;

import static local.screenroom.tv.StartApp.finishPage;
import static local.screenroom.tv.StartApp.idle;
import static local.screenroom.tv.StartApp.launch;
import static local.screenroom.tv.StartApp.loaded;
import static local.screenroom.tv.StartApp.until;
import static local.screenroom.tv.StartApp.web;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.speech.RecognizerIntent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Context for every Prefs read and write here and for resolving the expected string resources.
     */
    final Application app = RuntimeEnvironment.getApplication();
    ScreenroomPc pc;

    @Before public void pcAtHome() throws Exception {
        // Port 0 takes a free port. Discovery stays off, so this PC can only be reached at an
        // address that is saved or typed.
        pc = ScreenroomPc.start(0, false);
        // With the remote address aimed where nothing answers, a launch cannot reach any PC
        // remotely unless the test saves a reachable address.
        Prefs.setRemote(app, AppStartTest.nobody());
    }

    /**
     * stop closes the HTTP server and, when one was opened, the discovery socket.
     */
    @After public void stopPc() { pc.stop(); }

    MainActivity openAtHome() throws Exception { return openAtHome(pc); }

    /** A PC at home that the app has opened and paired with. */
    static MainActivity pairedAtHome(ScreenroomPc pc) throws Exception {
        // Reset here even though pcAtHome already does it, because PlayerTest calls this helper
        // without setting the remote address itself.
        Prefs.setRemote(RuntimeEnvironment.getApplication(), AppStartTest.nobody());
        MainActivity main = openAtHome(pc);
        // A stored token is taken as the sign that pairing finished; opening at home is what
        // starts pairing, as pairsAtHome shows.
        assertTrue(until(() -> Prefs.token(main) != null, 10_000));
        return main;
    }

    /** Launches the app with the PC's address saved and lets the page finish loading. */
    static MainActivity openAtHome(ScreenroomPc pc) throws Exception {
        // This PC has no discovery responder, so the saved home address is the only way the launch
        // can find it.
        Prefs.setHome(RuntimeEnvironment.getApplication(), pc.base());
        MainActivity main = launch();
        assertTrue(until(() -> loaded(main) != null, 10_000));
        // Some app behaviour waits for the page to finish: aLinkReachesThePageOnceItShows sees no
        // script until finishPage runs.
        finishPage(main);
        return main;
    }

    static String status(MainActivity main) { return ((TextView) main.findViewById(R.id.status)).getText().toString(); }

    /**
     * Only VISIBLE counts; GONE and INVISIBLE both read as off the setup screen.
     */
    static boolean onSetup(MainActivity main) { return main.findViewById(R.id.setup).getVisibility() == View.VISIBLE; }

    static MainActivity.Bridge bridge(MainActivity main) {
        // Taken from the WebView's shadow under the JavaScript name the page would call, so tests
        // can call its methods directly in the page's place.
        return (MainActivity.Bridge) shadowOf(web(main)).getJavascriptInterface("ScreenroomApp");
    }

    /**
     * Only the most recent evaluateJavascript call on the current WebView is visible, and null
     * means none has run. Read it straight after the action expected to produce it.
     */
    static String script(MainActivity main) { return shadowOf(web(main)).getLastEvaluatedJavascript(); }

    static void press(MainActivity main, int key) {
        // A remote sends a down and then an up event; both go through dispatchKeyEvent so the
        // activity's own key handling runs whichever one it acts on.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
    }

    @Test public void findsThePcByDiscoveryAtTheSavedAddressAndRemotely() throws Exception {
        // This PC binds the fixed discovery port, so the finally block must stop it to free that
        // port for later tests.
        ScreenroomPc lan = ScreenroomPc.start(0, true);
        try {
            // No home address is saved and the remote one gets no answer, so discovery is the only
            // way this launch can reach lan.
            MainActivity first = launch();
            // The page loaded is the server root, with a trailing slash, while Prefs.home keeps
            // the base without it.
            assertTrue(until(() -> (lan.base() + "/").equals(loaded(first)), 10_000));
            assertEquals(lan.base(), Prefs.home(app));
            // Search again from the setup screen finds it once more, now at the saved address.
            first.findViewById(R.id.search_btn).performClick();
            assertEquals(app.getString(R.string.looking), status(first));
            assertTrue(until(() -> status(first).equals(app.getString(R.string.connecting_to, "127.0.0.1")), 5_000));
        } finally {
            lan.stop();
        }
        idle(1000);   // the first launch's last answers from that PC are saved before this test's settings
        // Away: home and LAN are silent, the saved remote address answers and gets the token cookie.
        Prefs.setHome(app, AppStartTest.nobody());
        // Token t1 stands for an earlier pairing, and the launch has to present it to the remote
        // address as the sr_dev cookie.
        Prefs.setRemote(app, pc.remoteUrl());
        Prefs.setToken(app, "t1");
        MainActivity away = launch();
        assertTrue(until(() -> (pc.remoteUrl() + "/").equals(loaded(away)), 20_000));
        // The away status names the host of the remote address, here localhost.
        assertEquals(app.getString(R.string.away, "localhost"), status(away));
        // The cookie is Secure: the page gets it over the remote address's https.
        assertTrue(CookieManager.getInstance().getCookie(pc.remoteUrl().replace("http:", "https:")).contains("sr_dev=t1"));
    }

    @Test public void connectsToATypedAddress() throws Exception {
        MainActivity main = launch();
        // With no home address, no discovery answer and a silent remote, startup ends on the setup
        // screen.
        assertTrue(until(() -> onSetup(main), 15_000));
        TextView address = main.findViewById(R.id.address);
        // Whitespace only counts as empty: a toast asks for the address and the setup screen
        // stays, with nothing tried.
        address.setText("  ");
        main.findViewById(R.id.connect_btn).performClick();
        assertEquals("Type the address shown in Screenroom \u2192 Settings \u2192 Devices", ShadowToast.getTextOfLatestToast());
        assertTrue(onSetup(main));

        // An address that gets no answer leads back to setup, with the address shown in the status
        // exactly as typed.
        String nobody = AppStartTest.nobody();
        address.setText(nobody);
        main.findViewById(R.id.connect_btn).performClick();
        assertTrue(until(() -> onSetup(main), 10_000));
        assertEquals("Nothing answered at " + nobody + ".", status(main));

        address.setText("127.0.0.1:" + pc.port + "/");
        main.findViewById(R.id.connect_btn).performClick();
        assertTrue(until(() -> (pc.base() + "/").equals(loaded(main)), 10_000));
        assertEquals(pc.base(), Prefs.home(app));
        // After finishPage the WebView is visible and the connect view is gone.
        finishPage(main);
        assertEquals(View.VISIBLE, web(main).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.connect).getVisibility());
    }

    @Test public void pairsAtHome() throws Exception {
        openAtHome();
        // Pairing leaves both a token and the PC's remote address in Prefs; ScreenroomPc's
        // app-token reply carries both.
        assertTrue(until(() -> Prefs.token(app) != null && pc.remoteUrl().equals(Prefs.remote(app)), 10_000));
        // The PC records the name the app sends with its token request, which begins with
        // Screenroom app on.
        assertTrue(pc.tokens.containsKey(Prefs.token(app)));
        assertTrue(pc.tokens.get(Prefs.token(app)).startsWith("Screenroom app on "));
        // Paired already: the next open only refreshes the remote address.
        Prefs.setRemote(app, null);
        // Only the remote address was cleared and the token kept, so this open has to fetch the
        // address again without pairing again; a single token on the PC shows it did.
        openAtHome();
        assertTrue(until(() -> pc.remoteUrl().equals(Prefs.remote(app)), 10_000));
        assertEquals(1, pc.tokens.size());
    }

    @Test public void offersANewerVersionAndReportsAManualCheck() throws Exception {
        // The PC reports its version name as 1.0.(code - 1), so code 9 reads as 1.0.8 against the
        // app's 1.0.7. The app's own code is 8, as bridge info shows.
        pc.apk = new byte[] { 'P', 'K' };
        pc.apkVersionCode = 9;
        MainActivity main = openAtHome();
        // The dialog comes up some time after the page opens, so the test waits for it.
        assertTrue(until(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 10_000));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.update_message, "1.0.8", "1.0.7"), shadowOf(dialog).getMessage().toString());
        // Accepting starts an activity whose data is the PC's /apk address.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(50);
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Uri.parse(pc.base() + "/apk"), view.getData());

        // A manual check says so when the app is up to date, and when the PC can't be asked.
        pc.apk = null;
        // No apk, and code 8 equals the app's own, so a manual check reports up to date and gives
        // the app's version.
        pc.apkVersionCode = 8;
        bridge(main).checkForUpdate();
        assertTrue(until(() -> "Screenroom is up to date (1.0.7)".equals(ShadowToast.getTextOfLatestToast()), 10_000));
        // With the PC stopped the request fails, and the toast gives the failure after a fixed
        // prefix.
        pc.stop();
        bridge(main).checkForUpdate();
        assertTrue(until(() -> ShadowToast.getTextOfLatestToast().startsWith("Couldn\u2019t check for updates: "), 10_000));
    }

    @Test public void bridgeServesThePage() throws Exception {
        MainActivity main = pairedAtHome(pc);
        MainActivity.Bridge bridge = bridge(main);
        // info reports the home server, the app's version code and a TV flag, which stays false
        // unless StartApp.asTv has run, as in WatchNextTest.
        JSONObject info = new JSONObject(bridge.info());
        assertEquals(pc.base(), info.getString("server"));
        assertEquals(8, info.getInt("versionCode"));
        assertFalse(info.getBoolean("tv"));

        // signedIn takes the sr_dev cookie the page set for the server and stores it as the token,
        // in place of the token from pairing.
        CookieManager.getInstance().setCookie(pc.base(), "sr_dev=from-page");
        bridge.signedIn();
        idle(100);
        assertEquals("from-page", Prefs.token(app));

        // changeServer opens setup with a prompt, and Back from there goes back to the WebView
        // instead of leaving the app.
        bridge.changeServer();
        idle(100);
        assertTrue(onSetup(main));
        assertEquals("Choose the Screenroom PC to use.", status(main));
        press(main, KeyEvent.KEYCODE_BACK);
        assertEquals(View.VISIBLE, web(main).getVisibility());

        // Voice search starts the speech recogniser for a result. The recognised " harbour " is
        // trimmed and passed as a JSON string to window.__screenroomVoice.
        bridge.voiceSearch();
        idle(100);
        Intent voice = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, voice.getAction());
        Intent said = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList(" harbour ")));
        shadowOf(main).receiveResult(voice, android.app.Activity.RESULT_OK, said);
        assertTrue(script(main).contains("window.__screenroomVoice(t)") && script(main).endsWith("(\"harbour\")"));
        bridge.voiceSearch();
        idle(100);
        // Cancelling sets the page's callback to null instead of calling it.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, android.app.Activity.RESULT_CANCELED, null);
        assertEquals("window.__screenroomVoice=null", script(main));

        // The profile id arrives as a string: "2" is parsed and stored along with its key, and a
        // non-numeric id leaves the stored id as it was.
        bridge.setProfile("2", "key2");
        assertEquals(2, Prefs.profileId(app));
        assertEquals("key2", Prefs.profileKey(app));
        bridge.setProfile("two", null);
        assertEquals(2, Prefs.profileId(app));
    }

    @Test public void aLinkReachesThePageOnceItShows() throws Exception {
        // The home address is saved so that the MainActivity built below can load the page without
        // discovery.
        Prefs.setHome(app, pc.base());
        // OpenActivity does not show the page itself; it starts MainActivity with the link in
        // EXTRA_OPEN.
        Robolectric.buildActivity(OpenActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("screenroom://play/episode/e1?profile=2"))).setup();
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals("screenroom://play/episode/e1?profile=2", forwarded.getStringExtra(MainActivity.EXTRA_OPEN));
        // Robolectric records the forwarded intent but does not start it, so the activity is built
        // from that intent here.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, forwarded).setup().get();
        assertTrue(until(() -> loaded(main) != null, 10_000));
        // Nothing is evaluated before the page finishes, so the link waits for the page.
        assertNull(script(main));
        finishPage(main);
        // The path becomes kind episode and id e1, and the profile query becomes the number 2.
        assertTrue(script(main).endsWith("({\"kind\":\"episode\",\"id\":\"e1\",\"profileId\":2})"));

        // A copy started outside the task root hands the link on to the running one and closes.
        org.robolectric.android.controller.ActivityController<MainActivity> extra =
                Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("screenroom://play/movie/m1")));
        // Marked as not the task root, the copy passes the link on in EXTRA_OPEN and finishes.
        shadowOf(extra.get()).setIsTaskRoot(false);
        extra.setup();
        assertTrue(extra.get().isFinishing());
        assertEquals("screenroom://play/movie/m1", shadowOf(app).getNextStartedActivity().getStringExtra(MainActivity.EXTRA_OPEN));

        // Not a play link: a normal launch, and nothing is handed to the page.
        MainActivity plain = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("screenroom://play/show/e1"))).setup().get();
        assertTrue(until(() -> loaded(plain) != null, 10_000));
        finishPage(plain);
        // No script even after the page has finished shows the link was dropped, not held back.
        assertNull(script(plain));
    }

    @Test public void backKeysAndTheWebView() throws Exception {
        MainActivity main = openAtHome();
        WebView web = web(main);
        // The page's own Back handler decides first; without one the history is used, then exit asks.
        press(main, KeyEvent.KEYCODE_BACK);
        // Back first asks the page through evaluateJavascript, and the value given to the callback
        // decides what happens next.
        assertTrue(script(main).contains("__screenroomBack"));
        // Answering "null" with history available makes the WebView go back exactly one step.
        shadowOf(web).setCanGoBack(true);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        press(main, KeyEvent.KEYCODE_BACK);
        // Answering "false" ends in the press-Back-again toast, and the activity stays open.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(app.getString(R.string.press_back_again), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());

        // HTML5 fullscreen: Back closes just that.
        View video = new View(main);
        // Records whether the app called the custom-view callback, which is how the app ends
        // fullscreen.
        boolean[] hidden = { false };
        shadowOf(web).getWebChromeClient().onShowCustomView(video, () -> hidden[0] = true);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fullscreen).getVisibility());
        press(main, KeyEvent.KEYCODE_BACK);
        assertTrue(hidden[0]);
        assertEquals(View.GONE, main.findViewById(R.id.fullscreen).getVisibility());

        // SEARCH starts voice search; a file input opens the system picker.
        press(main, KeyEvent.KEYCODE_SEARCH);
        // The SEARCH key starts the same speech recogniser as the bridge's voiceSearch.
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, shadowOf(main).getNextStartedActivityForResult().intent.getAction());
        // Returning true means the app has taken the file chooser; the intent it starts has the
        // same action as the params' createIntent.
        assertTrue(shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> { }, new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return new String[] { "image/*" }; }
            @Override public boolean isCaptureEnabled() { return false; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"); }
        }));
        assertEquals(Intent.ACTION_GET_CONTENT, shadowOf(main).getNextStartedActivityForResult().intent.getAction());

        // A crashed renderer is replaced in place and reloads the PC's page.
        shadowOf(web).getWebViewClient().onRenderProcessGone(web, new RenderProcessGoneDetail() {
            @Override public boolean didCrash() { return true; }
            @Override public int rendererPriorityAtExit() { return 0; }
        });
        idle(50);
        // After the crash the activity holds a different WebView, so web(main) has to be read
        // again. The new WebView has loaded the PC's root page.
        assertTrue(web(main) != web);
        assertEquals(pc.base() + "/", loaded(main));

        // The page failing to load shows the reconnect screen with the reason.
        finishPage(main);
        WebResourceRequest page = new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(pc.base() + "/"); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
        // A connection error on the main frame shows setup with the error description in the
        // status and blanks the WebView with about:blank.
        shadowOf(web(main)).getWebViewClient().onReceivedError(web(main), page, new WebResourceError() {
            @Override public int getErrorCode() { return android.webkit.WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "net::ERR_CONNECTION_REFUSED"; }
        });
        idle(50);
        assertTrue(onSetup(main));
        assertEquals("Couldn\u2019t reach Screenroom (net::ERR_CONNECTION_REFUSED).", status(main));
        assertEquals("about:blank", loaded(main));
    }
}
