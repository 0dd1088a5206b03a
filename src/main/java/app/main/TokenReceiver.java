/*
 * Handles the result of a script that reads the site's login token. It parses the JSON-encoded
 * value and stores or clears the token in the session preferences when the token changed. After a
 * login it asks once for notification permission and starts an immediate notification sync.
 * sessionStore must be set before this runs, or the null checks throw.
 */
package app.main;

import android.Manifest;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.webkit.ValueCallback;

import androidx.core.content.ContextCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.dalriren.app.MainActivity;
import com.dalriren.app.NotificationWorker;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import org.json.JSONTokener;

import session.SessionStore;

public final class TokenReceiver implements ValueCallback<String> {
    public final MainActivity activity;

    public TokenReceiver(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.ValueCallback
    public final void onReceiveValue(String json) {
        // The script result arrives JSON-encoded; only a non-blank string value counts as a token.
        String token = null;
        try {
            // A null result is read as JSON null, which is JSONObject.NULL and not a String, so
            // token stays null; malformed JSON drops the whole result.
            Object next = new JSONTokener(json == null ? "null" : json).nextValue();
            if (next instanceof String && !StringsKt.isBlank((String) next)) {
                token = (String) next;
            }
        } catch (Exception unused) {
            return;
        }
        final MainActivity mainActivity = this.activity;
        SessionStore sessionStore = mainActivity.sessionStore;
        if (sessionStore == null) {
            Intrinsics.throwUninitializedPropertyAccessException("sessionStore");
            throw null;
        }
        // An unchanged token, including null both times, leaves the preferences and the scheduled
        // work untouched.
        if (Intrinsics.areEqual(token, sessionStore.prefs.getString("token", null))) {
            return;
        }
        SharedPreferences sharedPreferences = sessionStore.prefs;
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (token == null) {
            editor.remove("token");
        } else {
            editor.putString("token", token);
        }
        // Dropping the per-audience last-seen ids makes the next sync treat the account as new, so
        // it records ids without showing older notifications.
        editor.remove("last_seen_".concat("customer"));
        editor.remove("last_seen_".concat("vendor"));
        editor.apply();
        if (token == null) {
            return;
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so older versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The asked flag is saved before the request is launched, so the prompt appears at
            // most once even if the user ignores it.
            if (!sessionStore.prefs.getBoolean("asked_notification_permission", false) && ContextCompat.checkSelfPermission(mainActivity, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                SharedPreferences.Editor askedEditor = sharedPreferences.edit();
                askedEditor.putBoolean("asked_notification_permission", true);
                askedEditor.apply();
                mainActivity.permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
            }
        }
        // The request is built for NotificationWorker with its shared constraints, then passed
        // under the fixed name dalriren-notifications-now to WorkManager, keeping a pending one.
        OneTimeWorkRequest.Builder requestBuilder = new OneTimeWorkRequest.Builder(NotificationWorker.class);
        Constraints constraints = NotificationWorker.constraints;
        requestBuilder.setConstraints(constraints);
        OneTimeWorkRequest request = requestBuilder.build();
        WorkManager workManager = WorkManager.getInstance(mainActivity);
        List requests = Collections.singletonList(request);
        workManager.enqueueUniqueWork("dalriren-notifications-now", ExistingWorkPolicy.KEEP, requests);
        // The first sync only records the marks; this recurring one, kept if already enqueued,
        // shows what arrives after it.
        workManager.enqueueUniquePeriodicWork("dalriren-notifications", ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(NotificationWorker.class, 15, TimeUnit.MINUTES).setConstraints(constraints).build());
    }
}
