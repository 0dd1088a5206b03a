/*
 * The "session" preferences: the site's login token, the last-seen notification marks, the time of
 * the last update check and whether notification permission was asked for. NotificationSyncJob
 * opens the same file by name.
 */
package session;

import android.content.Context;
import android.content.SharedPreferences;

public final class SessionStore {
    public final SharedPreferences prefs;

    // The callers pass 25 as the second argument; it selects nothing here.
    public SessionStore(Context context, int unused) {
        this.prefs = context.getApplicationContext().getSharedPreferences("session", Context.MODE_PRIVATE);
    }
}
