/*
 * Click handler for the retry control on the offline overlay. It hides the overlay and retries the
 * main WebView, reloading the current page or loading the site's home page when no page is loaded.
 */
package app.main;

import android.view.View;
import android.webkit.WebView;

import com.dalriren.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class OfflineRetryListener implements View.OnClickListener {
    public final MainActivity activity;

    public OfflineRetryListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        MainActivity mainActivity = this.activity;
        View overlay = mainActivity.overlayView;
        if (overlay == null) {
            Intrinsics.throwUninitializedPropertyAccessException("overlayView");
            throw null;
        }
        // If the retry fails again, onReceivedError in MainWebViewClient shows the overlay again.
        overlay.setVisibility(View.GONE);
        WebView webView = mainActivity.webView;
        if (webView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("webView");
            throw null;
        }
        String url = webView.getUrl();
        // A null, blank or about:blank URL means no real page was loaded and a reload would retry
        // nothing, so the home page is loaded instead.
        if (url == null || StringsKt.isBlank(url) || Intrinsics.areEqual(url, "about:blank")) {
            webView.loadUrl("https://shop.example");
            return;
        }
        webView.reload();
    }
}
