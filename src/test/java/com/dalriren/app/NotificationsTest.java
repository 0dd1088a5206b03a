/*
 * Drives the notification sync against the stub shop through WorkManager's test driver. After a
 * login token arrives, the one-off work runs first and only records marks; the stub's data file is
 * then extended and the periodic work posts what is newer than the marks. A run with a token that
 * ends up dropped also clears the marks, while the periodic work stays scheduled.
 */
package com.dalriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.main.TokenReceiver;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
    @Rule
    public StubShop shop = new StubShop();

    private Application app;
    private SharedPreferences session;
    private WorkManager workManager;
    private TestDriver driver;
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // SynchronousExecutor keeps WorkManager's bookkeeping on the calling thread; the
        // TestDriver decides when enqueued work may run.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        workManager = WorkManager.getInstance(app);
        driver = WorkManagerTestInitHelper.getTestDriver(app);
        session = app.getSharedPreferences("session", 0);
        // A fresh update-check stamp is written before launch; ServerCallsTest launches without
        // one and gets the update dialog.
        session.edit().putLong("last_update_check", System.currentTimeMillis()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private UUID run(String uniqueName) throws Exception {
        // Blocks on the future for the unique work's first entry, releases its constraints, then
        // pumps the main looper until it finishes; lookup failures become AssertionError because a
        // BooleanSupplier cannot throw checked exceptions.
        UUID id = workManager.getWorkInfosForUniqueWork(uniqueName).get().get(0).getId();
        driver.setAllConstraintsMet(id);
        StubShop.waitFor(() -> {
            try {
                return workManager.getWorkInfoById(id).get().getState().isFinished();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        return id;
    }

    private static JSONObject notification(long id, String audience, String url) throws Exception {
        // An unread stub record: read_at is JSON null, and a missing url is stored as JSON null
        // rather than left out.
        return new JSONObject().put("id", id).put("account", "demo").put("audience", audience).put("title", "Title " + id)
                .put("body", "Body " + id).put("url", url == null ? JSONObject.NULL : url).put("read_at", JSONObject.NULL);
    }

    @Test
    public void loginTokenSyncsFirstMarksThenPostsTheNewestFive() throws Exception {
        // The value arrives wrapped in JSON quotes and is stored without them.
        new TokenReceiver(activity).onReceiveValue("\"demo-token\"");
        assertEquals("demo-token", session.getString("token", null));
        UUID now = run("dalriren-notifications-now");
        assertEquals(WorkInfo.State.SUCCEEDED, workManager.getWorkInfoById(now).get().getState());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // The first run posts nothing and only sets the marks: customer 1, vendor 2.
        assertEquals(0, shadowOf(manager).size());
        assertEquals(1, session.getLong("last_seen_customer", -1));
        assertEquals(2, session.getLong("last_seen_vendor", -1));

        JSONObject db = shop.read();
        JSONArray all = db.getJSONArray("notifications");
        for (long id = 11; id <= 17; id++) {
            all.put(notification(id, "customer", "/orders/" + id));
        }
        all.put(notification(20, "vendor", null));
        shop.write(db);

        WorkInfo periodic = workManager.getWorkInfosForUniqueWork("dalriren-notifications").get().get(0);
        // The periodic work runs only once both its period delay and its constraints are marked
        // met.
        driver.setPeriodDelayMet(periodic.getId());
        driver.setAllConstraintsMet(periodic.getId());
        // Seven new customer items, 11 to 17, and one vendor item, 20: only the five newest
        // customer ones, 13 to 17, are posted, plus 20, so six in all, each under its item id.
        StubShop.waitFor(() -> shadowOf(manager).size() == 6);
        assertNotNull(manager.getNotificationChannel("storefront_updates"));
        for (long id = 11; id <= 12; id++) {
            assertNull(shadowOf(manager).getNotification((int) id));
        }
        Notification newest = shadowOf(manager).getNotification(17);
        assertEquals("Title 17", newest.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Body 17", newest.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertNotNull(shadowOf(manager).getNotification(13));
        Intent vendorTap = shadowOf(shadowOf(manager).getNotification(20).contentIntent).getSavedIntent();
        // A vendor item without a url taps through to /vendor, carrying its id and audience, the
        // extras ServerCallsTest's tap test uses to mark an item read.
        assertEquals("/vendor", vendorTap.getStringExtra("url"));
        assertEquals(20, vendorTap.getLongExtra("notification_id", 0));
        assertEquals("vendor", vendorTap.getStringExtra("audience"));
        // The customer mark moves to the newest posted id, 17.
        assertEquals(17, session.getLong("last_seen_customer", -1));
    }

    @Test
    public void rejectedTokenIsDropped() throws Exception {
        new TokenReceiver(activity).onReceiveValue("\"expired-token\"");
        session.edit().putLong("last_seen_customer", 4).commit();
        run("dalriren-notifications-now");
        // After a run with expired-token, the token and the customer mark are both removed, and
        // the periodic work is still a single entry, neither gone nor doubled.
        assertFalse(session.contains("token"));
        assertFalse(session.contains("last_seen_customer"));
        assertEquals(1, workManager.getWorkInfosForUniqueWork("dalriren-notifications").get().size());
    }
}
