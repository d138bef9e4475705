package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * Horizontal layout manager whose wrapped height is the tallest item measured so far, so the list
 * does not shrink or clip while scrolling across items of different heights.
 */
public final class WrapMaxHeightLinearLayoutManager extends LinearLayoutManager {
    private int maxHeight;

    public WrapMaxHeightLinearLayoutManager(@NonNull Context context) {
        super(context, HORIZONTAL, false);
    }

    /**
     * Forgets the tallest height, before a new set of items is shown.
     */
    public void updateMaxHeight() {
        // Without this reset, a new set of shorter items keeps the old, taller height.
        maxHeight = 0;
    }

    @Override
    public void measureChildWithMargins(@NonNull View child, int widthUsed, int heightUsed) {
        super.measureChildWithMargins(child, widthUsed, heightUsed);
        // The decorated height includes item decoration insets, so the maximum covers them too.
        maxHeight = Math.max(maxHeight, getDecoratedMeasuredHeight(child));
    }

    @Override
    public void setMeasuredDimension(Rect childrenBounds, int widthSpec, int heightSpec) {
        // Grows the bounds to the tallest height seen. For example, top 0, bottom 120 and max 200
        // give bottom 200, which wrap_content then measures to.
        childrenBounds.bottom = Math.max(childrenBounds.bottom, childrenBounds.top + maxHeight);
        super.setMeasuredDimension(childrenBounds, widthSpec, heightSpec);
    }
}
