/*
 * Starts the app under Robolectric with its remote address set to a loopback port where nothing
 * accepts connections, then checks that it lands on the setup screen with the not-reached status,
 * a hint naming only the host, and the stored address.
 */
package local.screenroom.tv;

import static local.screenroom.tv.StartApp.launch;
import static local.screenroom.tv.StartApp.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.View;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /** A loopback address where nothing listens. */
    static String nobody() throws Exception {
        // Port 0 gets a free port from the system; the socket closes as the try block ends, so the
        // returned address has nothing listening on it.
        try (ServerSocket s = new ServerSocket(0)) { return "http://127.0.0.1:" + s.getLocalPort(); }
    }

    @Test public void launchWithNothingAnsweringEndsOnTheSetupScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String remote = nobody();
        Prefs.setRemote(app, remote);    // the remote address points at this machine
        MainActivity main = launch();
        // until polls for up to 20000 ms for the setup view to become visible, and the test fails
        // if it never does.
        assertTrue(until(() -> main.findViewById(R.id.setup).getVisibility() == View.VISIBLE, 20_000));
        assertEquals(app.getString(R.string.not_reached), ((TextView) main.findViewById(R.id.status)).getText().toString());
        // The hint is formatted with the host alone, without the port.
        assertEquals(app.getString(R.string.not_reached_hint, "127.0.0.1"), ((TextView) main.findViewById(R.id.hint)).getText().toString());
        assertEquals(remote, ((TextView) main.findViewById(R.id.address)).getText().toString());
    }
}
