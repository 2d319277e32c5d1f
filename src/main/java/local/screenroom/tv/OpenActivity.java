/*
 * Forwards a link into the app's launch activity. It prefers the leanback launcher intent on TV,
 * falls back to the normal launcher intent and then to MainActivity, attaches the incoming URI as
 * a string extra and finishes itself at once.
 */
package local.screenroom.tv;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Entry point for opened links: forwards the link's URI to the app's launch
 * activity and finishes.
 */
public class OpenActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Intent in = getIntent();
        PackageManager pm = getPackageManager();
        Intent launch = null;
        try {
            launch = isTv() ? pm.getLeanbackLaunchIntentForPackage(getPackageName()) : null;
            if (launch == null) launch = pm.getLaunchIntentForPackage(getPackageName());
        } catch (Exception ignored) { }
        if (launch == null) launch = new Intent(this, MainActivity.class);
        if (in != null && in.getData() != null) {
            launch.putExtra(MainActivity.EXTRA_OPEN, in.getData().toString());
        }
        // CLEAR_TOP with SINGLE_TOP reuses a running launch activity and hands it the extra
        // instead of stacking a new copy. NEW_TASK lets the start succeed in its own task.
        launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
            | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_NEW_TASK);
        try { startActivity(launch); } catch (Exception ignored) { }
        finish();
    }

    private boolean isTv() {
        android.app.UiModeManager uiMode = (android.app.UiModeManager) getSystemService(Context.UI_MODE_SERVICE);
        // Counts as TV when the UI mode is television or the device has the leanback feature.
        return (uiMode != null && uiMode.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION)
            || getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK);
    }
}
