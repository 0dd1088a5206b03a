/*
 * Builds and shows the update alert on the UI thread. The message is a formatted string with the
 * version name plus any release notes. The positive button opens the download link through
 * UpdateDialogClickListener, and only an optional update also gets a negative button.
 */
package app.main;

import android.content.Context;

import com.dalriren.app.MainActivity;

import session.SessionStore;

public final class UpdateDialogRunnable implements Runnable {
    public final MainActivity activity;
    public final boolean forceUpdate;
    public final String versionName;
    public final String notes;
    public final UrlOpener urlOpener;
    public final String url;
    public final SessionStore session;

    public UpdateDialogRunnable(MainActivity mainActivity, boolean forceUpdate, String versionName, String notes, UrlOpener urlOpener, String url, SessionStore sessionStore) {
        this.activity = mainActivity;
        this.forceUpdate = forceUpdate;
        this.versionName = versionName;
        this.notes = notes;
        this.urlOpener = urlOpener;
        this.url = url;
        this.session = sessionStore;
    }

    @Override // java.lang.Runnable
    public final void run() {
        MainActivity mainActivity = this.activity;
        // The check runs in the background, so the activity may already have closed; showing a
        // dialog on it then would fail.
        if (mainActivity.isFinishing() || mainActivity.isDestroyed()) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(mainActivity.getString(2131558448, this.versionName));
        String str = this.notes;
        D0.i.b(str);
        // Blank notes add nothing, so the message ends without trailing blank lines.
        if (!K0.l_2.I(str)) {
            sb.append("\n\n");
            sb.append(str);
        }
        String message = sb.toString();
        h.g_2 alertBuilder = new h.g_2(mainActivity);
        h.c_2 alertParams = (h.c_2) alertBuilder.b;
        alertParams.d = alertParams.a.getText(2131558451);
        alertParams.f = message;
        boolean z = this.forceUpdate;
        // A forced update cannot be dismissed.
        alertParams.j = !z;
        // The listener also receives forceUpdate and the session so that it can reset the check
        // time.
        UpdateDialogClickListener clickListener = new UpdateDialogClickListener(this.urlOpener, this.url, z, this.session);
        Context context = alertParams.a;
        alertParams.g = context.getText(2131558450);
        alertParams.h = clickListener;
        // The negative button has a label but no listener, so it only closes the dialog.
        if (!z) {
            alertParams.i = context.getText(2131558449);
        }
        alertBuilder.a().show();
    }
}
