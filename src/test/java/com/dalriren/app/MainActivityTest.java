/*
 * Checks which URL MainActivity's WebView loads at start: the shop's home for the launcher intent,
 * a VIEW intent's own URL, a url extra's path on the shop's origin (again on a later intent), and
 * the home page, with the link opened outside, for a url extra on another host.
 */
package com.dalriren.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public StubShop shop = new StubShop();

    private static String loaded(MainActivity activity) {
        // Robolectric's shadow only records the last URL passed to loadUrl; no page is fetched.
        return shadowOf(activity.webView).getLastLoadedUrl();
    }

    @Test
    public void launcherIntentLoadsTheShop() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dalriren.app");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        assertEquals("https://shop.example", loaded(activity));
    }

    @Test
    public void startUrlComesFromDeepLinkUrlExtraOrOpensOutside() {
        Intent deepLink = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.shop.example/p/9"));
        assertEquals("https://www.shop.example/p/9", loaded(Robolectric.buildActivity(MainActivity.class, deepLink).setup().get()));

        Intent path = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("url", "/orders/5");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, path).setup();
        assertEquals("https://shop.example/orders/5", loaded(controller.get()));
        // The new intent reaches the running activity, which loads the new path in the same
        // WebView.
        controller.newIntent(new Intent().putExtra("url", "/cart"));
        assertEquals("https://shop.example/cart", loaded(controller.get()));

        // An absolute URL on a host other than the shop is not loaded; it leaves as an ACTION_VIEW
        // intent while the WebView keeps the home page.
        Intent outside = new Intent().putExtra("url", "https://elsewhere.example/x");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, outside).setup().get();
        assertEquals("https://shop.example", loaded(activity));
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://elsewhere.example/x", opened.getDataString());
    }
}
