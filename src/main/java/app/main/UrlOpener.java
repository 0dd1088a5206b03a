/*
 * Function object that parses a URL string and opens it through MainActivity.openInBrowser;
 * UpdateDialogClickListener calls it to open the update link.
 */
package app.main;

import android.net.Uri;

import com.dalriren.app.MainActivity;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class UrlOpener implements Function1 {
    public final MainActivity activity;

    public UrlOpener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final Object invoke(Object obj) {
        String url = (String) obj;
        Uri uri = Uri.parse(url);
        this.activity.openInBrowser(uri);
        return Unit.INSTANCE;
    }
}
