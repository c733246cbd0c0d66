/*
 * A WebChromeClient subclass with no overrides, so every callback keeps the platform default.
 */
package app;

import android.webkit.WebChromeClient;

public final class GameChromeClient extends WebChromeClient {
}
