/*
 * The README's start command: launches MainActivity with its launcher intent under Robolectric,
 * the stub server from stubs/ standing in for the shop's servers, and prints what the app shows.
 * It does the host's part only: starting the manifest's providers, launching, running the looper.
 * Run: mvn -q test -Dtest=StartExample
 */
package com.dalriren.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Rule
    public StubShop shop = new StubShop();

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class, "com.dalriren.app.androidx-startup");
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.dalriren.app");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        Dialog dialog = null;
        for (long end = System.currentTimeMillis() + 5000; dialog == null && System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowDialog.getLatestDialog();
        }
        System.out.println("WebView loaded: " + shadowOf(activity.webView).getLastLoadedUrl());
        System.out.println("Offline overlay: " + (activity.overlayView.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        if (dialog == null) {
            System.out.println("Dialog: none");
        } else {
            TextView message = dialog.findViewById(android.R.id.message);
            System.out.println("Dialog: " + message.getText());
        }
    }
}
