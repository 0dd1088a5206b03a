/*
 * Exercises MainActivity's WebView clients by calling their callbacks by hand instead of loading
 * pages: link routing, the new-window hand-off, the offline overlay, the progress bar, the file
 * chooser, downloads and saved files, and the back press. Effects are read back from Robolectric
 * shadows: the last loaded URL or evaluated script, started intents, toasts and view visibility.
 */
package com.dalriren.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.webkit.WebMessageCompat;

import app.main.SaveMessageListener;

import java.util.Collections;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {
    @Rule
    public StubShop shop = new StubShop();

    private MainActivity activity;
    private ShadowWebView web;
    private WebViewClient client;
    private WebChromeClient chrome;

    @Before
    public void setUp() {
        RuntimeEnvironment.getApplication().getSharedPreferences("session", 0).edit().putLong("last_update_check", System.currentTimeMillis()).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = shadowOf(activity.webView);
        client = web.getWebViewClient();
        chrome = web.getWebChromeClient();
    }

    private static WebResourceRequest mainFrame(String url) {
        // A main-frame GET with a user gesture, the shape of request a tapped link produces.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private Intent started() {
        // Each call removes the intent it returns from Robolectric's queue, so successive calls
        // see successive launches, and null means none.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void linksStayInTheAppOrGoOutside() {
        // false means the WebView loads the shop page itself, with no intent started.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, mainFrame("https://shop.example/p/1")));
        assertNull(started());

        // An .apk link on the shop's own host is still sent outside, with a toast posted to the
        // looper.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, mainFrame("https://shop.example/app.apk")));
        idle();
        assertEquals("https://shop.example/app.apk", started().getDataString());
        assertEquals(activity.getString(R.string.apk_opening), ShadowToast.getTextOfLatestToast());

        // Other hosts and non-web schemes such as tel: leave the app as an intent carrying the
        // URL.
        for (String outside : new String[] {"https://www.instagram.com/shop", "tel:+100200"}) {
            assertTrue(client.shouldOverrideUrlLoading(activity.webView, mainFrame(outside)));
            assertEquals(outside, started().getDataString());
        }

        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, as for package none.example below.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        String intentUri = "intent://scan/#Intent;scheme=zxing;package=none.example;S.browser_fallback_url=https%3A%2F%2Fshop.example%2Fscan;end";
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, mainFrame(intentUri)));
        // The intent: URI cannot be launched, so its URL-encoded browser_fallback_url is decoded
        // and loaded in the WebView; without a fallback only the open_error toast is left.
        assertEquals("https://shop.example/scan", web.getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, mainFrame("intent://scan/#Intent;scheme=zxing;end")));
        idle();
        assertEquals(activity.getString(R.string.open_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void newWindowHandsItsFirstNavigationOn() {
        // WebViewTransport is an inner class of WebView, hence the qualified new; the message
        // carries it as obj to a main-looper handler.
        WebView.WebViewTransport transport = activity.webView.new WebViewTransport();
        Message message = Message.obtain(new Handler(Looper.getMainLooper()), 0, transport);
        assertTrue(chrome.onCreateWindow(activity.webView, false, true, message));
        WebView window = transport.getWebView();
        WebViewClient windowClient = shadowOf(window).getWebViewClient();

        // The window's first navigation is loaded in the main WebView and the window is destroyed;
        // a later outside link from it is sent out as an intent.
        assertTrue(windowClient.shouldOverrideUrlLoading(window, mainFrame("https://shop.example/deal")));
        assertEquals("https://shop.example/deal", web.getLastLoadedUrl());
        assertTrue(shadowOf(window).wasDestroyCalled());
        assertTrue(windowClient.shouldOverrideUrlLoading(window, mainFrame("https://pay.example/checkout")));
        assertEquals("https://pay.example/checkout", started().getDataString());
    }

    @Test
    public void failedLoadShowsOverlayUntilRetryAndAGoodLoad() {
        View overlay = activity.overlayView;
        // A host-lookup error on the main frame followed by onPageFinished leaves the overlay up:
        // the finish alone does not clear it.
        client.onReceivedError(activity.webView, mainFrame("https://shop.example"), new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "offline"; }
        });
        client.onPageFinished(activity.webView, "https://shop.example");
        assertEquals(View.VISIBLE, overlay.getVisibility());

        activity.findViewById(R.id.retry).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(1, web.getReloadInvocations());

        // Set visible by hand, so the next check shows that a load which starts and finishes
        // without an error hides it.
        overlay.setVisibility(View.VISIBLE);
        client.onPageStarted(activity.webView, "https://shop.example", null);
        client.onPageFinished(activity.webView, "https://shop.example");
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void progressBarShowsWhileLoading() {
        chrome.onProgressChanged(activity.webView, 40);
        assertEquals(View.VISIBLE, activity.getProgress().getVisibility());
        assertEquals(40, activity.getProgress().getProgress());
        chrome.onProgressChanged(activity.webView, 100);
        assertEquals(View.GONE, activity.getProgress().getVisibility());
    }

    @Test
    public void fileChooserAnswersThePageWithTheChosenFiles() {
        Uri[][] first = new Uri[1][];
        Uri[][] second = new Uri[1][];
        boolean[] firstAnswered = {false};
        ValueCallback<Uri[]> firstCallback = uris -> { firstAnswered[0] = true; first[0] = uris; };
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            public Intent createIntent() { return null; }
            public String[] getAcceptTypes() { return new String[] {"image/png, application/pdf"}; }
            public String getFilenameHint() { return null; }
            public int getMode() { return MODE_OPEN_MULTIPLE; }
            public CharSequence getTitle() { return null; }
            public boolean isCaptureEnabled() { return false; }
        };
        // A second chooser while the first is open answers the first with null; firstAnswered
        // tells that call apart from no call, since first[0] is null either way.
        assertTrue(chrome.onShowFileChooser(activity.webView, firstCallback, params));
        assertTrue(chrome.onShowFileChooser(activity.webView, uris -> second[0] = uris, params));
        assertTrue(firstAnswered[0]);
        assertNull(first[0]);

        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent picked = new Intent();
        // Two picks travel as ClipData items, and the page gets both in their order.
        picked.setClipData(ClipData.newRawUri("a", Uri.parse("content://files/a.png")));
        picked.getClipData().addItem(new ClipData.Item(Uri.parse("content://files/b.pdf")));
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, picked);
        idle();
        assertEquals(2, second[0].length);
        assertEquals("content://files/b.pdf", second[0][1].toString());
    }

    @Test
    public void downloadsGoToThePageHelperOrTheBrowserAndSavedFilesOpen() {
        web.getDownloadListener().onDownloadStart("blob:https://shop.example/f1", "ua", "", "application/pdf", 10);
        // A blob: URL goes to the page's save helper; the URL and mime are JSON-quoted, which
        // escapes each slash as \/, and the && guard makes the script do nothing when the helper
        // is absent.
        assertEquals("window.__dalrirenSave && window.__dalrirenSave(\"blob:https:\\/\\/shop.example\\/f1\", 'shop-file', \"application\\/pdf\")", web.getLastEvaluatedJavascript());
        web.getDownloadListener().onDownloadStart("https://shop.example/invoice.pdf", "ua", "", "application/pdf", 10);
        assertEquals("https://shop.example/invoice.pdf", started().getDataString());

        SaveMessageListener listener = new SaveMessageListener(activity);
        // A data URL with a base64 payload and a name containing a slash ends in the
        // download_saved toast and a view intent of type text/plain.
        listener.onPostMessage(activity.webView, new WebMessageCompat("{\"type\":\"save\",\"data\":\"data:text/plain;base64,aGk=\",\"name\":\"a/b.txt\",\"mime\":\"text/plain\"}"), Uri.parse("https://shop.example"), true, null);
        idle();
        assertEquals(activity.getString(R.string.download_saved), ShadowToast.getTextOfLatestToast());
        Intent open = started();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("text/plain", open.getType());

        // A data value without a comma ends in the download_error toast.
        listener.onPostMessage(activity.webView, new WebMessageCompat("{\"type\":\"save\",\"data\":\"no-comma\"}"), Uri.parse("https://shop.example"), true, null);
        idle();
        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
        // Clearing the toasts keeps the next check meaningful, since the latest one already reads
        // download_error.
        ShadowToast.reset();
        listener.onPostMessage(activity.webView, new WebMessageCompat("{\"type\":\"save-failed\"}"), Uri.parse("https://shop.example"), true, null);
        idle();
        assertEquals(activity.getString(R.string.download_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backGoesBackInHistoryThenLeaves() {
        // With history, back goes back in the WebView and the activity stays; without it, the
        // callback steps aside and the default handling finishes the activity.
        web.setCanGoBack(true);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        web.setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
