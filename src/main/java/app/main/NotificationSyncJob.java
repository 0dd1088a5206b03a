/*
 * Background sync of notifications for each audience in NotificationWorker.audiences. With the
 * token saved in the session preferences, it reads an unread summary and fetches page 1 of the
 * list for each audience that needs it. It records the highest id seen per audience and shows at
 * most the five newest unread items above the previous mark. The last_seen keys are shared with
 * TokenReceiver, which clears them when the token changes. The job returns Result.success() when it
 * finishes or has nothing to do, and Result.retry() after an HTTP failure or exception.
 */
package app.main;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.ListenableWorker;

import com.dalriren.app.NotificationWorker;

import http.HttpResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.RandomAccess;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import org.json.JSONArray;
import org.json.JSONObject;

public final class NotificationSyncJob {
    public final Context context;
    public final Function0<Boolean> isCancelled;
    public final Function2<String, JSONObject, Unit> showNotification;

    public NotificationSyncJob(Context context, Function0<Boolean> isCancelled, Function2<String, JSONObject, Unit> showNotification) {
        this.context = context;
        this.isCancelled = isCancelled;
        this.showNotification = showNotification;
    }

    // Called from Kotlin as sync().
    public final ListenableWorker.Result invoke() {
        SharedPreferences sharedPreferences = this.context.getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
        String token = sharedPreferences.getString("token", null);
        // Without a token there is no account to query, so the job ends before making any request.
        if (token == null) {
            return ListenableWorker.Result.success();
        }
        try {
            HttpResponse summaryResponse = ApiClient.get("https://api.shop.example/api/v1/me/notifications/summary", token, 10);
            int statusCode = summaryResponse.statusCode;
            // A 401 means the token is no longer accepted. It is dropped together with the
            // last-seen marks, the same keys TokenReceiver clears, so later runs stop at the token
            // check.
            if (statusCode == 401) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.remove("token");
                editor.remove("last_seen_".concat("customer"));
                editor.remove("last_seen_".concat("vendor"));
                editor.apply();
                return ListenableWorker.Result.success();
            }
            if (200 > statusCode || statusCode >= 300) {
                return ListenableWorker.Result.retry();
            }
            JSONObject summary = new JSONObject(summaryResponse.body);
            for (String audience : NotificationWorker.audiences) {
                // A stopped worker ends the sync before the next audience.
                if (this.isCancelled.invoke()) {
                    break;
                }
                int unreadCount = summary.optInt(audience, 0);
                long lastSeen = sharedPreferences.getLong("last_seen_".concat(audience), -1L);
                // An audience is skipped only when the summary shows no unread items and a mark
                // exists. With no mark (-1) the list is fetched even at zero unread, so the first
                // mark gets recorded. An audience missing from the summary counts as zero.
                if (unreadCount == 0 && lastSeen >= 0L) {
                    continue;
                }
                HttpResponse listResponse = ApiClient.get("https://api.shop.example/api/v1/me/notifications?audience=" + audience + "&page=1", token, 10);
                int listStatusCode = listResponse.statusCode;
                if (200 <= listStatusCode && listStatusCode < 300) {
                    JSONArray data = new JSONObject(listResponse.body).optJSONArray("data");
                    if (data == null) {
                        continue;
                    }
                    // maxId starts from the larger of lastSeen and 0 and rises to the highest id on
                    // the page, whether or not that item is read.
                    long maxId = Math.max(lastSeen, 0L);
                    ArrayList unseen = new ArrayList<>();
                    int length = data.length();
                    for (int index = 0; index < length; index++) {
                        JSONObject item = data.getJSONObject(index);
                        long id = item.optLong("id");
                        if (id > maxId) {
                            maxId = id;
                        }
                        // Nothing is shown on the first sync, when no last-seen id is stored yet.
                        if (lastSeen >= 0L && id > lastSeen && item.isNull("read_at")) {
                            unseen.add(item);
                        }
                    }
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // The new mark is saved before anything is shown, so a failure later in this
                    // run does not show these items again next time.
                    editor.putLong("last_seen_".concat(audience), maxId);
                    editor.apply();
                    // Sort by id and keep only the newest five.
                    JsonIdComparator comparator = new JsonIdComparator();
                    List sorted;
                    // Lists of zero or one element need no sort.
                    if (unseen.size() <= 1) {
                        sorted = CollectionsKt.toList(unseen);
                    } else {
                        Object[] items = unseen.toArray(new Object[0]);
                        if (items.length > 1) {
                            Arrays.sort(items, comparator);
                        }
                        sorted = ArraysKt.asList(items);
                    }
                    int size = sorted.size();
                    Iterable newest;
                    // Example: seven unseen items with ids 11 to 17 keep indices 2 to 6 after
                    // sorting, so ids 13 to 17 are shown; five or fewer items are all kept.
                    if (5 >= size) {
                        newest = CollectionsKt.toList(sorted);
                    } else {
                        ArrayList lastFive = new ArrayList<>(5);
                        if (sorted instanceof RandomAccess) {
                            for (int index = size - 5; index < size; index++) {
                                lastFive.add(sorted.get(index));
                            }
                        } else {
                            // For lists without fast indexing, the iterator starts at size - 5 and
                            // walks to the end.
                            size -= 5;
                            Iterator iterator = sorted.listIterator(size);
                            while (iterator.hasNext()) {
                                lastFive.add(iterator.next());
                            }
                        }
                        newest = lastFive;
                    }
                    for (JSONObject item : (Iterable<JSONObject>) newest) {
                        // Notifications are posted in ascending id order.
                        this.showNotification.invoke(audience, item);
                    }
                }
            }
            return ListenableWorker.Result.success();
        } catch (Exception e) {
            // Marks already saved for earlier audiences stay in place after a failure.
            return ListenableWorker.Result.retry();
        }
    }
}
