/*
 * Lets the page's JavaScript save and load one progress JSON string in private SharedPreferences
 * and ask the app to close. Closing is routed to the UI thread.
 */
package app;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;

import com.tellebex.game.MainActivity;

public final class HostBridge {
    public final MainActivity activity;

    public final SharedPreferences prefs;

    public HostBridge(MainActivity activity) {
        this.activity = activity;
        this.prefs = activity.getSharedPreferences("poem_memorial_save", Context.MODE_PRIVATE);
    }

    @JavascriptInterface
    public String loadProgress() {
        // Returns an empty string when nothing has been saved yet.
        return prefs.getString("progress_json", "");
    }

    @JavascriptInterface
    public void saveProgress(String json) {
        // Null or longer than 4096 characters is dropped silently, and the previous save stays.
        if (json == null || json.length() > 4096) return;
        prefs.edit().putString("progress_json", json).apply();
    }

    @JavascriptInterface
    public void requestExit() {
        // Bridge calls arrive off the UI thread, so finishing is posted there; id 1 finishes the
        // activity.
        activity.runOnUiThread(new ActivityAction(activity, 1));
    }
}
