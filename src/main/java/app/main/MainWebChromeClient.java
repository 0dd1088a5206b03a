/*
 * MainActivity's WebChromeClient: shows the progress bar while a page loads, runs the page's file
 * chooser through the activity's launcher, and gives a page that opens a new window a secondary
 * WebView whose MainWebViewClient (mode 1) hands its first navigation on.
 */
package app.main;

import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

import com.dalriren.app.MainActivity;
import com.dalriren.app.MainActivityKt;

public final class MainWebChromeClient extends WebChromeClient {
    public final MainActivity activity;

    public MainWebChromeClient(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        ProgressBar progress = activity.getProgress();
        if (progress != null) {
            progress.setProgress(newProgress);
            progress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        // Only one chooser is answered at a time: an earlier one still waiting is cancelled.
        if (activity.filePathCallback != null) {
            activity.filePathCallback.onReceiveValue(null);
        }
        activity.filePathCallback = callback;
        activity.getFileChooserLauncher().launch(MainActivityKt.createFileChooserIntent(activity, params));
        return true;
    }

    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebView window = new WebView(activity);
        window.setWebViewClient(new MainWebViewClient(activity, 1));
        ((WebView.WebViewTransport) resultMsg.obj).setWebView(window);
        resultMsg.sendToTarget();
        return true;
    }
}
