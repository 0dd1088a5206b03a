/*
 * Handles the update dialog's positive button: it opens the download URL through UrlOpener and,
 * for a forced update, clears last_update_check.
 */
package app.main;

import android.content.DialogInterface;
import android.content.SharedPreferences;

import session.SessionStore;

public final class UpdateDialogClickListener implements DialogInterface.OnClickListener {
    public final UrlOpener urlOpener;
    public final String url;
    public final boolean forceUpdate;
    public final SessionStore session;

    public UpdateDialogClickListener(UrlOpener urlOpener, String url, boolean forceUpdate, SessionStore sessionStore) {
        this.urlOpener = urlOpener;
        this.url = url;
        this.forceUpdate = forceUpdate;
        this.session = sessionStore;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialog, int which) {
        // url holds the manifest's link or its default value, so it is never null here.
        this.urlOpener.invoke(this.url);
        if (this.forceUpdate) {
            // Reset so the check runs again on the next start.
            SharedPreferences prefs = this.session.prefs;
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last_update_check", 0L);
            editor.apply();
        }
    }
}
