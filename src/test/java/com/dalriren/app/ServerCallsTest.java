/*
 * Checks the app's calls to the stub shop: the update dialog built from the downloads manifest in
 * its optional and forced forms, marking a tapped notification read, and how ApiClient sends
 * tokens and returns error statuses.
 */
package com.dalriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.main.ApiClient;

import http.HttpResponse;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {
    @Rule
    public StubShop shop = new StubShop();

    private static SharedPreferences session() {
        // Mode 0 is MODE_PRIVATE; this is the same session file the app writes.
        return RuntimeEnvironment.getApplication().getSharedPreferences("session", 0);
    }

    private static AlertDialog launchAndWaitForDialog() throws Exception {
        // No update-check stamp is written first, so launching leads to the update dialog; it
        // shows only after the looper has been pumped, hence the wait.
        Robolectric.buildActivity(MainActivity.class).setup();
        StubShop.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void updateDialogOpensTheManifestUrlInTheBrowser() throws Exception {
        AlertDialog dialog = launchAndWaitForDialog();
        // The optional dialog can be dismissed and shows its negative button, and the check time
        // is already stamped when it appears.
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
        assertTrue(session().getLong("last_update_check", 0) > 0);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("https://shop.example/downloads/dalriren-1.2.0.apk", browser.getDataString());
        // The browser category sits on the selector of the selector, two levels below the intent
        // that was started.
        assertTrue(browser.getSelector().getSelector().hasCategory(Intent.CATEGORY_APP_BROWSER));
        assertTrue(session().getLong("last_update_check", 0) > 0);
    }

    @Test
    public void forcedUpdateHasNoWayOutAndChecksAgain() throws Exception {
        JSONObject db = shop.read();
        db.getJSONObject("manifest").put("minVersionCode", 2);
        shop.write(db);
        AlertDialog dialog = launchAndWaitForDialog();
        // Raising minVersionCode to 2 makes the update forced: the dialog cannot be cancelled and
        // its negative button is gone.
        assertFalse(shadowOf(dialog).isCancelable());
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Unlike the optional case, the stamp is reset to 0 instead of kept.
        assertEquals(0, session().getLong("last_update_check", -1));
    }

    @Test
    public void notificationTapMarksItRead() throws Exception {
        session().edit().putString("token", "demo-token").putLong("last_update_check", System.currentTimeMillis()).commit();
        Intent tap = new Intent().putExtra("url", "/orders/1001").putExtra("notification_id", 1L).putExtra("audience", "customer");
        Robolectric.buildActivity(MainActivity.class, tap).setup();
        // The first stub record must gain a read_at within the wait, and the second stays unread,
        // so the tap marks a single record.
        StubShop.waitFor(() -> {
            try {
                return !shop.read().getJSONArray("notifications").getJSONObject(0).isNull("read_at");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        assertTrue(shop.read().getJSONArray("notifications").getJSONObject(1).isNull("read_at"));
    }

    @Test
    public void apiClientSendsTheTokenAndReturnsErrorStatuses() throws Exception {
        String summary = "https://api.shop.example/api/v1/me/notifications/summary";
        // The api. host reaches the stub through dalriren.server, which ApiClient.resolve applies
        // to both shop hosts.
        HttpResponse ok = ApiClient.get(summary, "demo-token", 5);
        assertEquals(200, ok.statusCode);
        assertEquals(1, new JSONObject(ok.body).getInt("vendor"));
        // With no token, or a token the stub refuses, the 401 comes back as a response read from
        // the error stream rather than as an exception.
        assertEquals(401, ApiClient.get(summary, null, 5).statusCode);
        assertEquals(401, ApiClient.request(summary.replace("summary", "read"), "POST", "other", "{}").statusCode);
        assertNotNull(ApiClient.get("https://shop.example/downloads/android.json", null, 5).body);
    }
}
