/*
 * Keeps MainActivity's page state in step with the main WebView. hasLoadError marks a failed
 * main-frame load so the offline overlay stays visible, and isPageShown marks that a page has
 * shown. Each finished page or history change asks the activity to fetch the site token.
 * Main-frame navigations are routed through handleUrlScheme with false, and secondary views use it
 * with true.
 */
package app.main;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebViewFeature;

import com.dalriren.app.MainActivity;
import com.dalriren.app.MainActivityKt;

import kotlin.jvm.internal.Intrinsics;

// Mode 0 drives the main WebView; any other mode hands its first navigation to the main WebView
// or the activity and then destroys the view it came from.
public final class MainWebViewClient extends WebViewClient {
    public final int mode;
    public final MainActivity activity;

    public MainWebViewClient(MainActivity mainActivity, int mode) {
        this.mode = mode;
        this.activity = mainActivity;
    }

    @Override // android.webkit.WebViewClient
    public void doUpdateVisitedHistory(WebView webView, String url, boolean isReload) {
        // History changes also cover in-page navigation that loads no new document, so the token
        // is refreshed there as well as in onPageFinished.
        switch (this.mode) {
            case 0:
                this.activity.fetchWebToken();
                break;
            default:
                super.doUpdateVisitedHistory(webView, url, isReload);
                break;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageCommitVisible(WebView webView, String url) {
        switch (this.mode) {
            case 0:
                // Setting isPageShown as soon as content is visible ends the PageLoadWaiter wait
                // before the load fully finishes.
                this.activity.isPageShown = true;
                break;
            default:
                super.onPageCommitVisible(webView, url);
                break;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageFinished(WebView webView, String url) {
        switch (this.mode) {
            case 0:
                MainActivity mainActivity = this.activity;
                mainActivity.isPageShown = true;
                // onReceivedError sets hasLoadError and onPageStarted clears it, so after a
                // failed main-frame load the overlay stays up even though onPageFinished still
                // fires.
                if (!mainActivity.hasLoadError) {
                    View view = mainActivity.overlayView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("overlayView");
                        throw null;
                    }
                    view.setVisibility(View.GONE);
                }
                // The save helper is injected here only when WebViewFeature.isFeatureSupported
                // reports DOCUMENT_START_SCRIPT as unsupported. The script needs the DalrirenApp
                // bridge and does nothing if __dalrirenSave already exists, so a second run on the
                // same page changes nothing.
                // It catches clicks on anchors with blob: or data: links and reads the target as a
                // data URL. It then posts a save message, or save-failed if the fetch fails.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
                    webView.evaluateJavascript(MainActivity.SAVE_BRIDGE, null);
                }
                mainActivity.fetchWebToken();
                break;
            default:
                super.onPageFinished(webView, url);
                break;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
        switch (this.mode) {
            case 0:
                // A new load clears the error mark so that a successful load can hide the overlay.
                this.activity.hasLoadError = false;
                break;
            default:
                super.onPageStarted(webView, url, bitmap);
                break;
        }
    }

    @Override // android.webkit.WebViewClient
    public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        switch (this.mode) {
            case 0:
                // Failures of subresources and iframes are ignored; only the main document decides
                // whether the offline overlay is shown.
                if (webResourceRequest.isForMainFrame()) {
                    MainActivity mainActivity = this.activity;
                    mainActivity.hasLoadError = true;
                    mainActivity.isPageShown = true;
                    View view = mainActivity.overlayView;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("overlayView");
                        throw null;
                    }
                    view.setVisibility(View.VISIBLE);
                }
                break;
            default:
                super.onReceivedError(webView, webResourceRequest, webResourceError);
                break;
        }
    }

    @Override // android.webkit.WebViewClient
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        final MainActivity mainActivity = this.activity;
        switch (this.mode) {
            case 0:
                // Returning false lets subframe navigations load normally without any routing.
                if (!webResourceRequest.isForMainFrame()) {
                    return false;
                }
                Uri url = webResourceRequest.getUrl();
                // The result of handleUrlScheme is returned directly: true cancels the load in the
                // main WebView, and false lets it go ahead.
                return mainActivity.handleUrlScheme(url, false);
            default:
                final Uri windowUrl = webResourceRequest.getUrl();
                // Allowed HTTPS pages that are not APK links load in the main WebView; anything
                // else goes to handleUrlScheme with true.
                if (!MainActivityKt.isAllowedHttpsUri(windowUrl) || MainActivityKt.isApkUri(windowUrl)) {
                    mainActivity.handleUrlScheme(windowUrl, true);
                } else {
                    WebView mainWebView = mainActivity.webView;
                    if (mainWebView == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("webView");
                        throw null;
                    }
                    mainWebView.loadUrl(windowUrl.toString());
                }
                // The secondary view is destroyed after its first navigation, and returning true
                // stops it from loading that URL itself.
                webView.destroy();
                return true;
        }
    }
}
