/*
 * Robolectric tests that drive MainActivity through its full lifecycle, with or without an
 * installed WebView provider, and check what the user sees and what the page can reach. Most tests
 * start with launch, then reach into the activity's webView through its shadow to pull out the
 * registered bridge and web client and call them directly, as the page or the platform would. The
 * error and back-press paths replace the content with a TextView, which screenText reads back.
 * Robolectric state such as the WebView package and SDK_INT is static, so every test sets it
 * before building the activity.
 */
package com.tellebex.game;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import app.GameChromeClient;
import app.GameWebViewClient;
import app.HostBridge;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Passing null to setCurrentWebViewPackage makes the activity see no WebView provider, which
     * leads it to the diagnostic screen instead of the game; setup() runs create, start and resume
     * before returning.
     */
    private static ActivityController<MainActivity> launch(boolean withWebView) {
        PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.webview";
        ShadowWebView.setCurrentWebViewPackage(withWebView ? provider : null);
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static HostBridge bridge(MainActivity activity) {
        // Returns the object registered under the name the page calls; after destroy this lookup
        // yields null.
        return (HostBridge) shadowOf(activity.webView).getJavascriptInterface("AndroidHost");
    }

    private static GameWebViewClient client(MainActivity activity) {
        return (GameWebViewClient) shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Valid only when the content's first child is a TextView, as on the diagnostic and error
     * screens; while the WebView is showing, the cast throws.
     */
    private static String screenText(MainActivity activity) {
        return ((TextView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    /**
     * Fakes a request with a dynamic proxy: getUrl answers the parsed URL or null, and every other
     * method answers mainFrame, which covers isForMainFrame.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(), new Class<?>[] {WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("getUrl") ? (url == null ? null : Uri.parse(url)) : mainFrame);
    }

    /**
     * Only the description string is checked later, in the error page's text.
     */
    private static final WebResourceError NOT_FOUND = new WebResourceError() {
        @Override public int getErrorCode() { return -14; }
        @Override public CharSequence getDescription() { return "net::ERR_FILE_NOT_FOUND"; }
    };

    @Test
    public void startsTheGameFullScreen() {
        MainActivity activity = launch(true).get();
        View decor = activity.getWindow().getDecorView();
        assertEquals(Color.rgb(20, 31, 80), ((ColorDrawable) decor.getBackground()).getColor());
        assertNull(activity.getActionBar());
        ShadowWebView web = shadowOf(activity.webView);
        assertEquals("file:///android_asset/www/index.html", web.getLastLoadedUrl());
        assertNotNull(bridge(activity));
        assertTrue(web.getWebChromeClient() instanceof GameChromeClient);
        assertNotNull(client(activity));
        WindowInsetsController controller = decor.getWindowInsetsController();
        assertEquals(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE, controller.getSystemBarsBehavior());
        // A zero result means neither status bars nor navigation bars are among the requested
        // visible types, so both are hidden.
        assertEquals(0, controller.getRequestedVisibleTypes() & (WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars()));
    }

    @Test
    public void bundlesTheGamePage() throws Exception {
        String page = new String(launch(true).get().getAssets().open("www/index.html").readAllBytes(), "UTF-8");
        // Each string is passed as the assertion message, so a failure names the host call the
        // bundled page no longer makes.
        for (String call : new String[] {"AndroidHost.loadProgress()", "AndroidHost.saveProgress(", "AndroidHost.requestExit()", "GameShell"}) {
            assertTrue(call, page.contains(call));
        }
    }

    @Test
    public void showsStartupFailureWithoutWebView() {
        String text = screenText(launch(false).get());
        assertTrue(text, text.startsWith("游戏启动失败"));
        // The expected text hard-codes API 35, matching the SDK value the legacy test restores in
        // its finally block.
        assertTrue(text, text.contains("Android System WebView is unavailable\n安卓：" + Build.VERSION.RELEASE + " (API 35)\n设备："));
        assertTrue(text, text.endsWith("\nWebView：未安装或已停用"));
    }

    @Test
    public void onlyMainFrameFailureShowsErrorPage() {
        MainActivity activity = launch(true).get();
        WebView view = activity.webView;
        // A failing sub-resource must not swap the screen, so the activity still holds the same
        // WebView.
        client(activity).onReceivedError(view, request("file:///android_asset/www/a.png", false), NOT_FOUND);
        assertSame(view, activity.webView);
        client(activity).onReceivedError(view, request("file:///android_asset/www/index.html", true), NOT_FOUND);
        String text = screenText(activity);
        assertTrue(text, text.startsWith("游戏页面加载失败") && text.contains("net::ERR_FILE_NOT_FOUND"));
    }

    @Test
    public void keepsNavigationInsideBundledPages() {
        MainActivity activity = launch(true).get();
        GameWebViewClient client = client(activity);
        WebView view = activity.webView;
        // Only URLs under the bundled www folder return false and load in place; other asset
        // folders, null, and web URLs are all blocked, through both overloads.
        assertFalse(client.shouldOverrideUrlLoading(view, "file:///android_asset/www/next.html"));
        assertTrue(client.shouldOverrideUrlLoading(view, "file:///android_asset/other.html"));
        assertTrue(client.shouldOverrideUrlLoading(view, (String) null));
        assertFalse(client.shouldOverrideUrlLoading(view, request("file:///android_asset/www/next.html", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request("https://example.com/", true)));
        assertTrue(client.shouldOverrideUrlLoading(view, request(null, true)));
    }

    @Test
    public void savesProgressWithinLimitAcrossRecreation() {
        ActivityController<MainActivity> controller = launch(true);
        HostBridge bridge = bridge(controller.get());
        // Null and a 4097-character value are both rejected, so the first save survives; 4096 is
        // the largest value accepted.
        bridge.saveProgress("{\"opens\":1}");
        bridge.saveProgress(null);
        bridge.saveProgress("x".repeat(4097));
        assertEquals("{\"opens\":1}", bridge.loadProgress());
        bridge.saveProgress("x".repeat(4096));
        // The value is read from a new activity instance after recreate, so saved progress must
        // outlive the activity that wrote it.
        assertEquals(4096, bridge(controller.recreate().get()).loadProgress().length());
    }

    @Test
    public void loadsEmptyThenLastSave() {
        HostBridge bridge = bridge(launch(true).get());
        // Before any save, loadProgress returns an empty string rather than null, and a later save
        // replaces an earlier one.
        assertEquals("", bridge.loadProgress());
        bridge.saveProgress("{\"opens\":1}");
        bridge.saveProgress("{\"opens\":2}");
        assertEquals("{\"opens\":2}", bridge.loadProgress());
    }

    @Test
    public void exitRequestFinishesOnUiThread() throws Exception {
        MainActivity activity = launch(true).get();
        // Calls requestExit off the main thread, as the page's JavaScript would; the finish is
        // posted, so it only takes effect once the main looper idles.
        Thread page = new Thread(bridge(activity)::requestExit);
        page.start();
        page.join();
        assertFalse(activity.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backAsksThePageUnlessDiagnostic() {
        MainActivity activity = launch(true).get();
        ShadowWebView web = shadowOf(activity.webView);
        activity.onBackPressed();
        assertTrue(web.getLastEvaluatedJavascript().contains("GameShell.handleBack()"));
        // The page answering "true" means it consumed the back press; any other answer, here
        // "null", lets the activity finish.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        assertTrue(activity.isFinishing());
        // Without a WebView there is no page to ask, so back finishes at once.
        MainActivity diagnostic = launch(false).get();
        diagnostic.onBackPressed();
        assertTrue(diagnostic.isFinishing());
    }

    @Test
    public void lifecycleReachesPageAndWebViewUntilDestroyed() {
        ActivityController<MainActivity> controller = launch(true);
        MainActivity activity = controller.get();
        ShadowWebView web = shadowOf(activity.webView);
        assertTrue(web.wasOnResumeCalled() && web.getLastEvaluatedJavascript().contains("GameShell.onResume()"));
        controller.pause();
        assertTrue(web.wasOnPauseCalled() && web.getLastEvaluatedJavascript().contains("GameShell.onPause()"));
        controller.stop().destroy();
        assertTrue(web.wasDestroyCalled());
        assertNull(web.getJavascriptInterface("AndroidHost"));
        // After destroy the activity must stop sending calls to the page, so the last evaluated
        // script is still the one from pause.
        activity.callGameShell("onResume");
        assertTrue(web.getLastEvaluatedJavascript().contains("GameShell.onPause()"));
    }

    @Test
    public void olderPlatformsUseLegacyFlagsAndUnknownWebView() {
        ActivityController<MainActivity> controller = launch(true);
        MainActivity activity = controller.get();
        try {
            // SDK_INT is a static field shared by later tests in the same sandbox, hence the
            // restore in finally.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
            // Pausing and resuming reapplies full-screen mode under the old SDK value, and idling
            // runs any work posted to the main looper before the check.
            controller.pause().resume();
            shadowOf(Looper.getMainLooper()).idle();
            assertNotEquals(0, activity.getWindow().getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            // On this SDK the WebView version cannot be read, so the error page ends with a
            // different WebView line than the no-WebView screen.
            client(activity).onReceivedError(activity.webView, request("file:///android_asset/www/index.html", true), NOT_FOUND);
            assertTrue(screenText(activity).endsWith("\nWebView：无法读取"));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 35);
        }
    }
}
