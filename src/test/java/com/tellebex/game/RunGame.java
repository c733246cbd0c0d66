/*
 * Launches MainActivity once under Robolectric and prints what the screen shows, so the app can be
 * started by hand without a device. With a WebView provider installed, it prints the loaded URL,
 * the bundled page's size and the bridge object; otherwise the content is the diagnostic TextView,
 * and its text is printed.
 */
package com.tellebex.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.InputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app on Robolectric's device: mvn -q test -Dtest=RunGame [-DnoWebView]. */
@RunWith(RobolectricTestRunner.class)
public class RunGame {
    @Test
    public void run() throws Exception {
        // Setting the noWebView property to any value skips installing a provider, which sends the
        // activity to its diagnostic screen.
        if (System.getProperty("noWebView") == null) {
            PackageInfo provider = new PackageInfo();
            provider.packageName = "com.google.android.webview";
            provider.versionName = "135.0";
            ShadowWebView.setCurrentWebViewPackage(provider);
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        // The type of the first content child tells which path startup took, so the cast in each
        // branch matches.
        if (screen instanceof WebView) {
            ShadowWebView web = shadowOf((WebView) screen);
            try (InputStream page = activity.getAssets().open("www/index.html")) {
                System.out.println("WebView loaded " + web.getLastLoadedUrl() + " (" + page.available()
                        + " bytes in the app's assets)");
            }
            System.out.println("AndroidHost: " + web.getJavascriptInterface("AndroidHost"));
        } else {
            System.out.println(((TextView) screen).getText());
        }
    }
}
