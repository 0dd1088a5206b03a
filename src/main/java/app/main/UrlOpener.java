/*
 * Function object that parses a URL string and opens it through MainActivity.openInBrowser;
 * UpdateDialogClickListener calls it to open the update link.
 */
package app.main;

import android.net.Uri;

import com.dalriren.app.MainActivity;

import java.util.Set;

public final class UrlOpener implements C0.l_2 {
    public final MainActivity activity;

    public UrlOpener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object i(Object obj) {
        String str = (String) obj;
        Set set = MainActivity.allowedHosts;
        D0.i.e(str, "url");
        Uri uri = Uri.parse(str);
        D0.i.d(uri, "parse(...)");
        this.activity.openInBrowser(uri);
        return q0.h_2.a;
    }
}
