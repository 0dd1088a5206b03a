/*
 * Builds and shows the update alert on the UI thread. The message is a formatted string with the
 * version name plus any release notes. The positive button opens the download link through
 * UpdateDialogClickListener, and only an optional update also gets a negative button.
 */
package app.main;

import androidx.appcompat.app.AlertDialog;

import com.dalriren.app.MainActivity;
import com.dalriren.app.R;

import kotlin.text.StringsKt;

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
        sb.append(mainActivity.getString(R.string.update_message, this.versionName));
        // Blank notes add nothing, so the message ends without trailing blank lines.
        if (!StringsKt.isBlank(this.notes)) {
            sb.append("\n\n");
            sb.append(this.notes);
        }
        String message = sb.toString();
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(mainActivity);
        alertBuilder.setTitle(mainActivity.getText(R.string.update_title));
        alertBuilder.setMessage(message);
        // A forced update cannot be dismissed.
        alertBuilder.setCancelable(!this.forceUpdate);
        // The listener also receives forceUpdate and the session so that it can reset the check
        // time.
        UpdateDialogClickListener clickListener = new UpdateDialogClickListener(this.urlOpener, this.url, this.forceUpdate, this.session);
        alertBuilder.setPositiveButton(mainActivity.getText(R.string.update_now), clickListener);
        // The negative button has a label but no listener, so it only closes the dialog.
        if (!this.forceUpdate) {
            alertBuilder.setNegativeButton(mainActivity.getText(R.string.update_later), null);
        }
        alertBuilder.create().show();
    }
}
