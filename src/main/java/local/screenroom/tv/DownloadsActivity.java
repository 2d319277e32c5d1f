/*
 * Shows a scrolling list of downloads from the shared instance. The list is rebuilt from a fresh
 * copy each time the screen resumes or an entry is deleted. Each row has a title, a status line
 * and buttons: Play on finished entries builds a local playback payload and opens the player, and
 * Delete or Cancel confirms in a dialog before removing the entry.
 */
package local.screenroom.tv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

public class DownloadsActivity extends Activity {
  private Downloads downloads;
  private LinearLayout box;

  /**
   * Builds the fixed views once; render() fills box afterwards.
   */
  @Override protected void onCreate(Bundle state) {
    super.onCreate(state);
    downloads = Downloads.get(this);
    ScrollView scroll = new ScrollView(this);
    scroll.setBackgroundColor(0xFF0B0C0E);
    scroll.setFillViewport(true);
    box = new LinearLayout(this);
    box.setOrientation(LinearLayout.VERTICAL);
    int padding = dp(24);
    box.setPadding(padding, padding, padding, padding);
    scroll.addView(box, new ViewGroup.LayoutParams(-1, -2));
    setContentView(scroll);
    // From API 30 on, pads the scroll view by the system bars and display cutout so rows aren't
    // drawn under them, and passes the insets on unconsumed; older versions get no padding.
    scroll.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        Insets bars = insets.getInsets(WindowInsets.Type.systemBars()
            | WindowInsets.Type.displayCutout());
        view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      }
      return insets;
    });
  }

  /**
   * Rendering on every resume picks up status changes made by polling while the screen was away.
   */
  @Override protected void onResume() { super.onResume(); render(); }

  /**
   * Converts density-independent units to whole pixels; 24 at density 2.0 gives 48.
   */
  private int dp(float value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private TextView text(String value, int size, int color, boolean bold) {
    TextView view = new TextView(this);
    view.setText(value); view.setTextSize(size); view.setTextColor(color);
    if (bold) view.setTypeface(view.getTypeface(), android.graphics.Typeface.BOLD);
    return view;
  }

  /**
   * Each row's click handlers capture an entry from downloads.all(), which is a copy, so they act
   * by id and not on live state.
   */
  private void render() {
    box.removeAllViews();
    box.addView(text(getString(R.string.downloads), 24, 0xFFF3F1EC, true));
    JSONArray items = downloads.all();
    if (items.length() == 0) {
      TextView empty = text(getString(R.string.downloads_empty), 16, 0xFFC2C4CA, false);
      empty.setPadding(0, dp(16), 0, 0);
      box.addView(empty);
      return;
    }
    for (int index = 0; index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      if (item == null) continue;
      LinearLayout row = new LinearLayout(this);
      row.setOrientation(LinearLayout.VERTICAL);
      row.setPadding(0, dp(18), 0, dp(6));
      row.addView(text(item.optString("title"), 18, 0xFFF3F1EC, true));
      String status = item.optString("status");
      String detail;
      // Shows whole megabytes with a minimum of 1, so 2,500,000 bytes shows 2 MB and 400,000 shows
      // 1 MB; downloading progress 0.25 shows 25%.
      if ("done".equals(status)) detail = "On this phone · "
          + Math.max(1, item.optLong("size", 0) / 1_000_000) + " MB";
      else if ("downloading".equals(status)) detail = "Downloading… "
          + Math.round(item.optDouble("progress", 0) * 100) + "%";
      else if ("preparing".equals(status) || "waiting".equals(status)) {
        detail = "Waiting for the Screenroom PC to finish its copy";
      } else detail = "Didn’t finish: " + item.optString("error", "");
      row.addView(text((item.optString("subtitle").isEmpty() ? "" : item.optString("subtitle") + " · ")
          + detail, 14, 0xFF8D929C, false));

      LinearLayout actions = new LinearLayout(this);
      actions.setOrientation(LinearLayout.HORIZONTAL);
      actions.setGravity(android.view.Gravity.START);
      actions.setPadding(0, dp(10), 0, 0);
      if ("done".equals(status)) {
        Button play = new Button(this, null, 0, R.style.PillButton);
        play.setText("Play");
        play.setOnClickListener(view -> play(item.optString("id")));
        actions.addView(play);
      }
      Button delete = new Button(this, null, 0, R.style.PillButton);
      delete.setText("done".equals(status) ? "Delete" : "Cancel");
      LinearLayout.LayoutParams deleteLayout = new LinearLayout.LayoutParams(-2, dp(48));
      // Leaves a gap only when a Play button comes before it.
      deleteLayout.setMarginStart("done".equals(status) ? dp(12) : 0);
      delete.setLayoutParams(deleteLayout);
      delete.setOnClickListener(view -> new AlertDialog.Builder(this)
          .setTitle("done".equals(status) ? "Delete this download?" : "Cancel this download?")
          .setMessage(item.optString("title"))
          .setPositiveButton("done".equals(status) ? "Delete" : "Cancel download", (dialog, which) -> {
            // For an unfinished entry, delete() also removes the system download; render() then
            // drops the row.
            downloads.delete(item.optString("id"));
            render();
          })
          .setNegativeButton("Keep", null)
          .show());
      actions.addView(delete);
      row.addView(actions);
      box.addView(row);
      View divider = new View(this);
      divider.setBackgroundColor(0x24FFFFFF);
      box.addView(divider, new LinearLayout.LayoutParams(-1, 1));
    }
  }

  private void play(String id) {
    JSONObject payload = downloads.payload(id);
    // A null payload means the entry is not playable (not done, or the video is gone), so the list
    // is redrawn to show its current state.
    if (payload == null) { render(); return; }
    Intent player = new Intent(this, PlayerActivity.class);
    player.putExtra("payload", payload.toString());
    player.putExtra("token", Prefs.token(this));
    startActivity(player);
  }
}
