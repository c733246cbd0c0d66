/*
 * Wraps one of two MainActivity actions as a Runnable, so it can be posted to a view or run on the
 * UI thread.
 */
package app;

import com.tellebex.game.MainActivity;

public final class ActivityAction implements Runnable {
    public final int actionId;
    public final MainActivity activity;

    public ActivityAction(MainActivity activity, int actionId) {
        this.actionId = actionId;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Id 0 reapplies immersive mode, and any other id finishes the activity.
        switch (actionId) {
            case 0: MainActivity.applyImmersiveMode(activity); break;
            default: activity.finish();
        }
    }
}
