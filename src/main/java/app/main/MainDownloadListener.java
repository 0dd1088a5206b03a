/*
 * Routes WebView download requests: blob and data URLs cannot be fetched outside the page, so they
 * are passed back into the page's own save helper, while every other URL opens in an external
 * browser through the activity.
 */
package app.main;

import android.net.Uri;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import com.dalriren.app.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONObject;

public final class MainDownloadListener implements DownloadListener {
    public final MainActivity activity;

    public MainDownloadListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override // android.webkit.DownloadListener
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        final Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        final MainActivity mainActivity = this.activity;
        if (scheme != null) {
            if (scheme.equals("blob") || scheme.equals("data")) {
                WebView webView = mainActivity.webView;
                if (webView == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("webView");
                    throw null;
                }
                // Both strings are JSON-quoted so that quotes or backslashes in the URL or MIME
                // type cannot break out of the script literal; a null MIME type becomes an empty
                // string.
                final String quotedUrl = JSONObject.quote(url);
                final String quotedMimeType = JSONObject.quote(mimeType == null ? "" : mimeType);
                // The call does nothing unless window.__dalrirenSave exists, and that function is
                // defined by the script MainWebViewClient injects; 'shop-file' is passed as the
                // file name.
                webView.evaluateJavascript("window.__dalrirenSave && window.__dalrirenSave(" + quotedUrl + ", 'shop-file', " + quotedMimeType + ")", null);
                return;
            }
        }
        // A URL with a null scheme also ends up here.
        mainActivity.openInBrowser(uri);
    }
}
