/*
 * Back press in MainActivity: goes back in the WebView's history when it can, else lets the
 * activity handle it as usual (it finishes).
 */
package app.main;

import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;

import com.dalriren.app.MainActivity;

public final class WebBackCallback extends OnBackPressedCallback {
    public final MainActivity activity;

    public WebBackCallback(MainActivity mainActivity) {
        super(true);
        this.activity = mainActivity;
    }

    @Override
    public void handleOnBackPressed() {
        WebView webView = activity.webView;
        if (webView.canGoBack()) {
            webView.goBack();
            return;
        }
        setEnabled(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        setEnabled(true);
    }
}
