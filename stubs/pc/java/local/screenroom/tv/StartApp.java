/*
 * The start command's runner, not a test: it starts the stand-in PC, launches the app under
 * Robolectric as the device's launcher does (MAIN/LAUNCHER -> MainActivity), idles the main looper
 * while real time passes, plays the WebView's part of reporting that a page finished loading, and
 * prints what the screen shows at each change. -Dtv=true starts it as a TV.
 *
 *   mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dtv=true]
 */
package local.screenroom.tv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test public void start() throws Exception {
        ScreenroomPc pc = ScreenroomPc.start(Net.PORT, true);
        try {
            if (Boolean.getBoolean("tv")) asTv();
            MainActivity app = launch();
            System.out.println("launched on a " + (app.isTv() ? "TV" : "phone") + "; the PC stand-in is at " + pc.base());
            String last = "";
            long end = System.currentTimeMillis() + 20_000;
            while (System.currentTimeMillis() < end) {
                idle(50);
                String screen = screen(app);
                if (!screen.equals(last)) System.out.println(last = screen);
                if (screen.startsWith("page")) break;
                if (web(app).getVisibility() != View.VISIBLE && loaded(app) != null) finishPage(app);
            }
            idle(2000);   // the pairing, update and Watch Next jobs that open() started
            System.out.println("token " + (Prefs.token(app) != null ? "issued" : "none")
                    + ", remote " + Prefs.remote(app));
        } finally {
            pc.stop();
        }
    }

    static void asTv() {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
    }

    static MainActivity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), MainActivity.class);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** Runs the main looper's tasks while the same time passes for real. */
    static void idle(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** Idles until the condition holds; false after the time limit. */
    static boolean until(BooleanSupplier condition, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            idle(20);
        }
        return true;
    }

    /** The app's WebView: rebuildWeb may have swapped the one with the layout's id for a new one. */
    static WebView web(MainActivity app) {
        android.view.ViewGroup root = app.findViewById(R.id.root);
        for (int i = 0; i < root.getChildCount(); i++)
            if (root.getChildAt(i) instanceof WebView) return (WebView) root.getChildAt(i);
        return null;
    }

    static String loaded(MainActivity app) { return shadowOf(web(app)).getLastLoadedUrl(); }

    /** What the WebView would report once the page it was asked for has loaded. */
    static void finishPage(MainActivity app) {
        ShadowWebView web = shadowOf(web(app));
        web.getWebViewClient().onPageFinished(web(app), web.getLastLoadedUrl());
    }

    static String screen(MainActivity app) {
        TextView status = app.findViewById(R.id.status);
        if (web(app).getVisibility() == View.VISIBLE) return "page: " + loaded(app);
        boolean setup = app.findViewById(R.id.setup).getVisibility() == View.VISIBLE;
        return (setup ? "setup: " : "connecting: ") + status.getText()
                + (setup ? " | " + ((TextView) app.findViewById(R.id.hint)).getText() : "");
    }
}
