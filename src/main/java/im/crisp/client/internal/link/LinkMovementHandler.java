/*
 * Link-clicking movement method that also shows pressed feedback on a host view. The constructor
 * makes the view clickable and focusable and gives it the theme's selectableItemBackground
 * foreground. On touch down it saves the foreground's drawable state and forces enabled and
 * pressed; on up or cancel it restores the saved state. Every event is then passed on to
 * LinkMovementMethod, so link handling itself is unchanged.
 */
package im.crisp.client.internal.link;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

/**
 * MovementMethod that modifies view's foreground on link click.
 */
public final class LinkMovementHandler extends LinkMovementMethod {

    private final View view;
    private int[] savedState;

    public LinkMovementHandler(View view) {
        view.setClickable(true);
        view.setFocusable(true);
        this.view = view;
        final Context context = view.getContext();
        final Resources.Theme theme = context.getTheme();
        final TypedValue typedValue = new TypedValue();
        theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true);
        final int resId = typedValue.resourceId;
        // A resourceId of 0 means the attribute did not resolve to a resource, so the existing
        // foreground is kept.
        if (resId != 0) {
            view.setForeground(ResourcesCompat.getDrawable(context.getResources(), resId, theme));
        }
    }

    private void clearPressedState() {
        // The null check makes a second up or cancel without a new down do nothing.
        if (savedState != null) {
            view.getForeground().setState(savedState);
            savedState = null;
        }
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                showPressedState();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                clearPressedState();
                break;
        }
        // Delegation happens for every action, including those that only change the feedback, so
        // links still open.
        return super.onTouchEvent(widget, buffer, event);
    }

    private void showPressedState() {
        final Drawable foreground = view.getForeground();
        // The state is saved before being overridden so clearPressedState can put the foreground
        // back exactly.
        savedState = foreground.getState();
        foreground.setState(new int[]{android.R.attr.state_enabled, android.R.attr.state_pressed});
    }

}
