/*
 * Background check for a newer app build. It fetches a JSON manifest and records the check time.
 * When the manifest announces a newer build, it posts an UpdateDialogRunnable to the UI thread
 * with the version name, notes, link and whether the update is forced. Every failure is swallowed.
 */
package app.main;

import android.content.SharedPreferences;

import com.dalriren.app.MainActivity;

import http.HttpResponse;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import org.json.JSONObject;

import session.SessionStore;

public final class UpdateCheckTask implements Function0 {
    public final SessionStore session;
    public final long lastCheckTime;
    public final MainActivity activity;
    public final UrlOpener urlOpener;

    public UpdateCheckTask(SessionStore sessionStore, long lastCheckTime, MainActivity mainActivity, UrlOpener urlOpener) {
        this.session = sessionStore;
        this.lastCheckTime = lastCheckTime;
        this.activity = mainActivity;
        this.urlOpener = urlOpener;
    }

    @Override
    public final Object invoke() {
        SessionStore sessionStore = this.session;
        long checkTime = this.lastCheckTime;
        final MainActivity mainActivity = this.activity;
        UrlOpener urlOpener = this.urlOpener;
        try {
            // The manifest is fetched without a token.
            HttpResponse httpResponse = ApiClient.get("https://shop.example/downloads/android.json", null, 14);
            int statusCode = httpResponse.statusCode;
            if (200 <= statusCode && statusCode < 300) {
                SharedPreferences prefs = sessionStore.prefs;
                SharedPreferences.Editor editor = prefs.edit();
                // The time is saved only after a 2xx response, so a failed check leaves the
                // previous time in place.
                editor.putLong("last_update_check", checkTime);
                editor.apply();
                JSONObject manifest = new JSONObject(httpResponse.body);
                // An update is offered only when versionCode is above 1, and it is forced only
                // when minVersionCode is above 1 as well. Example: versionCode 3 with
                // minVersionCode 1 gives an optional dialog; missing fields read as 0 and offer
                // nothing.
                if (1 < manifest.optInt("versionCode", 0)) {
                    final boolean forceUpdate = 1 < manifest.optInt("minVersionCode", 0);
                    final String versionName = manifest.optString("versionName", "");
                    // A missing url falls back to the app page link, and a missing name or missing
                    // notes become empty strings.
                    final String url = manifest.optString("url", "https://shop.example/app");
                    final String notes = manifest.optString("notes", "");
                    // Dialogs must be shown on the UI thread, so the work is posted there.
                    mainActivity.runOnUiThread(new UpdateDialogRunnable(mainActivity, forceUpdate, versionName, notes, urlOpener, url, sessionStore));
                }
            }
        } catch (Exception unused) {
        }
        return Unit.INSTANCE;
    }
}
