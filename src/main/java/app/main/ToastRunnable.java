/*
 * Shows a short toast for a string resource, wrapped as a Runnable so it can be posted to the UI
 * thread.
 */
package app.main;

import android.widget.Toast;

import com.dalriren.app.MainActivity;

public final class ToastRunnable implements Runnable {
    public final MainActivity activity;
    public final int messageRes;

    public ToastRunnable(MainActivity mainActivity, int messageRes) {
        this.activity = mainActivity;
        this.messageRes = messageRes;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Toast.makeText(this.activity, this.messageRes, Toast.LENGTH_SHORT).show();
    }
}
