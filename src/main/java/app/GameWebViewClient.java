package app;

import android.util.Log;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.tellebex.game.MainActivity;

public final class GameWebViewClient extends WebViewClient {
    public final MainActivity activity;

    public GameWebViewClient(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Returning true cancels the navigation, so only pages under the bundled www asset folder
        // can load in this WebView. The String overload holds the rule, a null URL included.
        return shouldOverrideUrlLoading(view, request.getUrl() == null ? null : request.getUrl().toString());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Overload used by older platforms; a null URL is blocked too.
        return url == null || !url.startsWith("file:///android_asset/www/");
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Failed subresources are ignored; only a failed main document replaces the game with the
        // error page.
        if (request.isForMainFrame()) {
            String description = error == null ? "unknown" : error.getDescription().toString();
            Log.e("PoemMemorial", "Main page load failed: " + description);
            activity.showErrorPage("游戏页面加载失败", new IllegalStateException(description));
        }
    }

    @Override public void onPageFinished(WebView view, String url) { }
}
