/*
 * Hosts the game in one full-screen WebView that loads the bundled index.html, and shows a text
 * error page when the WebView cannot start or the main page fails. onCreate builds and configures
 * the WebView, attaches HostBridge as AndroidHost and the two clients, then posts immersive mode
 * and loads the page. Lifecycle events go to the page's window.GameShell hooks, and a back press
 * asks GameShell.handleBack first. The webView field is shared state: showErrorPage and onDestroy
 * destroy it and set it to null, and the lifecycle, back and script methods check for null before
 * using it.
 */
package com.tellebex.game;

import app.ActivityAction;
import app.GameChromeClient;
import app.GameWebViewClient;
import app.HostBridge;
import app.WindowInsetsHelper;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

public final class MainActivity extends Activity {
    /**
     * Legacy flags hide the status and navigation bars and lay content out behind them. With
     * sticky mode, bars revealed by a swipe hide again.
     */
    private static final int IMMERSIVE_MODE = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_FULLSCREEN
            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    public WebView webView;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the window being created.
        setTheme(R.style.Theme_PoemMemorial);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Any failure here, including the missing-provider exception from setupWebView, swaps the
        // content for the error page.
        try {
            setupWebView();
            setContentView(webView);
            // Posting defers immersive mode until after the view has been attached to the window.
            webView.post(new ActivityAction(this, 0));
            webView.loadUrl("file:///android_asset/www/index.html");
        } catch (Throwable failure) {
            Log.e("PoemMemorial", "Unable to start the game", failure);
            showErrorPage("游戏启动失败", failure);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Immersive mode is reapplied on each resume, and the page then gets its onResume hook.
        if (webView != null) { webView.onResume(); webView.post(new ActivityAction(this, 0)); callGameShell("onResume"); }
    }

    @Override
    public void onPause() {
        // The page is told first, while the WebView is still running, and only then is the WebView
        // paused.
        callGameShell("onPause");
        if (webView != null) webView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (webView != null) {
            // The bridge is removed before destroy. Clearing the field makes later callGameShell
            // and back handling skip the destroyed view.
            webView.removeJavascriptInterface("AndroidHost");
            webView.stopLoading();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (webView == null) { super.onBackPressed(); return; }
        // The script returns true only when GameShell.handleBack exists and returns a truthy
        // value. The result arrives as JSON text, so any other value, a thrown error or a missing
        // hook falls through to the default back action.
        webView.evaluateJavascript("(function(){try{return !!(window.GameShell&&window.GameShell.handleBack&&window.GameShell.handleBack())}catch(e){return false}})()", result -> { if (!"true".equals(result)) super.onBackPressed(); });
    }

    public void setupWebView() {
        // On API 26 and up, a missing WebView provider is caught up front, and onCreate then shows
        // the error page.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && WebView.getCurrentWebViewPackage() == null) throw new IllegalStateException("Android System WebView is unavailable");
        webView = new WebView(this);
        // Same dark blue as the error page, so the screen matches before the page draws.
        webView.setBackgroundColor(Color.rgb(20, 31, 80));
        webView.setLongClickable(false);
        webView.setHapticFeedbackEnabled(false);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        // Lets the game start audio without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setSupportZoom(false);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        // Registered before loadUrl, so window.AndroidHost exists on the page's first load.
        webView.addJavascriptInterface(new HostBridge(this), "AndroidHost");
        webView.setWebChromeClient(new GameChromeClient());
        webView.setWebViewClient(new GameWebViewClient(this));
    }

    public void showErrorPage(String title, Throwable failure) {
        // This default stays when the provider reports no package. Below API 26 it is replaced,
        // because the package query needs API 26.
        String webViewInfo = "未安装或已停用";
        // The failed WebView is torn down and nulled first, so lifecycle calls no longer reach it.
        if (webView != null) { webView.stopLoading(); webView.destroy(); webView = null; }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (WebView.getCurrentWebViewPackage() != null) {
                    webViewInfo = WebView.getCurrentWebViewPackage().packageName + " "
                            + WebView.getCurrentWebViewPackage().versionName;
                }
            } catch (Throwable ignored) {
                // Keep the default description when the WebView package cannot be queried.
            }
        } else {
            webViewInfo = "无法读取";
        }
        // Gathers the title, a user hint, the exception class and message, the Android release and
        // API level, the device, and the WebView package, so one screenshot carries the
        // diagnostics.
        String details = title + "\n\n请在应用商店更新或启用“Android System WebView”和 Chrome，然后重新启动游戏。\n\n"
                + "如果仍然失败，请把此页面截图发给开发者。\n\n错误：" + failure.getClass().getSimpleName() + " — "
                + (failure.getMessage() == null ? "无详细信息" : failure.getMessage()) + "\n安卓："
                + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")\n设备：" + Build.MANUFACTURER + " "
                + Build.MODEL + "\nWebView：" + webViewInfo;
        TextView text = new TextView(this);
        // Converts 28dp to pixels. For example, density 2.75 gives Math.round(77.0) = 77 px on
        // each side.
        int pad = Math.round(28 * getResources().getDisplayMetrics().density);
        text.setPadding(pad, pad, pad, pad);
        text.setGravity(Gravity.CENTER);
        text.setText(details);
        text.setTextColor(Color.rgb(255, 248, 232));
        text.setTextSize(16);
        text.setBackgroundColor(Color.rgb(20, 31, 80));
        text.setTextIsSelectable(true);
        setContentView(text);
    }

    public static void applyImmersiveMode(MainActivity activity) {
        // The early return skips the legacy flags. Those flags apply below API 30, when the
        // controller is null, or when the modern call throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            try {
                View decor = activity.getWindow().getDecorView();
                WindowInsetsController controller = decor == null ? null : decor.getWindowInsetsController();
                if (controller != null) {
                    controller.hide(WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars());
                    WindowInsetsHelper.setTransientBarsBySwipe(controller);
                    return;
                }
            } catch (Throwable windowInsetsFailure) {
                // Fall back to the legacy immersive flags below.
                Log.w("PoemMemorial", "Modern immersive mode unavailable; using legacy flags", windowInsetsFailure);
            }
        }
        @SuppressWarnings("deprecation")
        View legacyDecor = activity.getWindow().getDecorView();
        if (legacyDecor != null) legacyDecor.setSystemUiVisibility(IMMERSIVE_MODE);
    }

    public void callGameShell(String method) {
        if (webView == null) return;
        // Callers pass fixed hook names such as onResume. The name is spliced into the script
        // text, so it must be a plain property name. The guard skips a missing hook, and errors
        // are swallowed with no result callback.
        webView.evaluateJavascript("try{window.GameShell&&window.GameShell." + method + "&&window.GameShell." + method + "()}catch(e){}", null);
    }

}
