/*
 * Holds the API 30 call that lets hidden system bars reappear briefly when swiped.
 */
package app;

import android.view.WindowInsetsController;

public abstract class WindowInsetsHelper {
    public static void setTransientBarsBySwipe(WindowInsetsController controller) {
        controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    }
}
