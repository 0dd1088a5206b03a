/*
 * Receives the result of the file chooser activity and hands the chosen URIs to the WebView's
 * pending file callback held by MainActivity. Picks come from the clip data first, then from the
 * single data URI, then from a pending camera capture file if something was written to it.
 */
package app.main;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.webkit.ValueCallback;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import com.dalriren.app.MainActivity;

import java.io.File;
import java.util.ArrayList;

public final class FileChooserCallback implements ActivityResultCallback<ActivityResult> {
    public final MainActivity activity;

    public FileChooserCallback(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onActivityResult(ActivityResult activityResult) {
        Uri data;
        MainActivity mainActivity = this.activity;
        ValueCallback callback = mainActivity.filePathCallback;
        if (callback != null) {
            // Clearing the field first means the callback is answered exactly once; a later result
            // finds null and does nothing.
            mainActivity.filePathCallback = null;
            ArrayList<Uri> uris = new ArrayList<>();
            if (activityResult.getResultCode() == Activity.RESULT_OK) {
                Intent intent = activityResult.getData();
                if (intent != null) {
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        int itemCount = clipData.getItemCount();
                        for (int index = 0; index < itemCount; index++) {
                            uris.add(clipData.getItemAt(index).getUri());
                        }
                    }
                }
                // A single-selection picker may return only getData, so it is used only when the
                // clip data gave nothing.
                if (uris.isEmpty() && intent != null && (data = intent.getData()) != null) {
                    uris.add(data);
                }
                if (uris.isEmpty()) {
                    File file = mainActivity.pendingCaptureFile;
                    Uri uri = mainActivity.pendingCaptureUri;
                    // A zero-length file means the capture did not complete, so its URI is not
                    // offered.
                    if (file != null && uri != null && file.length() > 0) {
                        uris.add(uri);
                    }
                }
            }
            // An empty list, including every non-OK result, is sent as null, which the WebView
            // treats as a cancelled choice.
            callback.onReceiveValue(uris.isEmpty() ? null : uris.toArray(new Uri[0]));
        }
    }
}
