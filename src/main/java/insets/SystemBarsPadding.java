/*
 * The root view's window-insets listener: pads the top bar by the status bar's inset and the bottom
 * bar by the navigation bar's, so that the page between them stays clear of both.
 */
package insets;

import android.view.View;

import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

public final class SystemBarsPadding implements OnApplyWindowInsetsListener {
    public final View topBar;
    public final View bottomBar;

    // MainActivity passes 2 as the middle argument; it selects nothing here.
    public SystemBarsPadding(View topBar, int unused, View bottomBar) {
        this.topBar = topBar;
        this.bottomBar = bottomBar;
    }

    @Override
    public WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        Insets status = insets.getInsets(WindowInsetsCompat.Type.statusBars());
        Insets navigation = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
        topBar.setPadding(topBar.getPaddingLeft(), status.top, topBar.getPaddingRight(), topBar.getPaddingBottom());
        bottomBar.setPadding(bottomBar.getPaddingLeft(), bottomBar.getPaddingTop(), bottomBar.getPaddingRight(), navigation.bottom);
        return insets;
    }
}
