/*
 * The DalrirenApp web message listener: the page's save helper posts {type:'save', data, name, mime}
 * with a file read as a data URL, which MainActivity.saveBase64File writes to Downloads, or
 * {type:'save-failed'} when the page could not read it.
 */
package app.main;

import android.net.Uri;
import android.webkit.WebView;

import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewCompat;

import com.dalriren.app.MainActivity;
import com.dalriren.app.R;

import org.json.JSONException;
import org.json.JSONObject;

public final class SaveMessageListener implements WebViewCompat.WebMessageListener {
    public final MainActivity activity;

    public SaveMessageListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public void onPostMessage(WebView view, WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame, JavaScriptReplyProxy replyProxy) {
        String data = message.getData();
        if (data == null) {
            return;
        }
        JSONObject json;
        try {
            json = new JSONObject(data);
        } catch (JSONException e) {
            return;
        }
        String type = json.optString("type");
        if (type.equals("save")) {
            activity.saveBase64File(json.optString("data"), json.optString("name"), json.optString("mime"));
        } else if (type.equals("save-failed")) {
            activity.showToast(R.string.download_error);
        }
    }
}
