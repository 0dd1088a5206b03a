/*
 * Condition that is polled to decide whether waiting continues while the first page loads.
 */
package app.main;

import androidx.core.splashscreen.SplashScreen;

import com.dalriren.app.MainActivity;

public final class PageLoadWaiter implements SplashScreen.KeepOnScreenCondition {
    public final MainActivity activity;
    public final long startTime;

    public PageLoadWaiter(MainActivity mainActivity, long startTime) {
        this.activity = mainActivity;
        this.startTime = startTime;
    }

    // Pending until the first page is shown, for at most four seconds after startTime.
    @Override
    public final boolean shouldKeepOnScreen() {
        // MainWebViewClient sets isPageShown once a page commits, finishes or fails. Example:
        // startTime 1000 and now 5000 give 4000, which is not below the limit, so the wait ends.
        return !this.activity.isPageShown && System.currentTimeMillis() - this.startTime < 4000;
    }
}
