/*
 * Pads one view by the system bar insets, with the bottom pad taken as the larger of the bottom
 * bar and the keyboard. onApplyWindowInsets records the view and pads it. onProgress repeats the
 * padding on each frame of an inset animation, but only after a view has been recorded. The
 * constructor sets the window to draw behind the system bars.
 */
package im.crisp.client.internal.ui;

import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsAnimationCompat;
import androidx.core.view.WindowInsetsCompat;

import java.util.List;

/**
 * Draws the window edge to edge and pads the view by the system bars and the keyboard, following
 * the keyboard while it animates.
 */
public final class WindowInsetsListener extends WindowInsetsAnimationCompat.Callback
        implements OnApplyWindowInsetsListener {

    private View view;

    public WindowInsetsListener(@NonNull Window window) {
        super(DISPATCH_MODE_CONTINUE_ON_SUBTREE);
        WindowCompat.setDecorFitsSystemWindows(window, false);
    }

    private void applyPadding(@NonNull WindowInsetsCompat insets) {
        final Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
        final Insets ime = insets.getInsets(WindowInsetsCompat.Type.ime());
        // For example, a bottom bar of 48 px and a keyboard of 900 px give a bottom pad of 900;
        // with the keyboard closed (0), it is 48.
        view.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, ime.bottom));
    }

    @NonNull
    @Override
    public WindowInsetsCompat onApplyWindowInsets(@NonNull View v, @NonNull WindowInsetsCompat insets) {
        view = v;
        applyPadding(insets);
        // CONSUMED keeps the insets from reaching the child views, since this view's padding
        // already covers them.
        return WindowInsetsCompat.CONSUMED;
    }

    @NonNull
    @Override
    public WindowInsetsCompat onProgress(@NonNull WindowInsetsCompat insets,
                                         @NonNull List<WindowInsetsAnimationCompat> runningAnimations) {
        if (view != null) {
            applyPadding(insets);
        }
        return insets;
    }
}
