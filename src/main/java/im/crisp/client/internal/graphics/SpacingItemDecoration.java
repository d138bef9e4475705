/*
 * Adds a fixed gap between neighbouring RecyclerView items along one axis, with the dp spacing
 * converted to pixels once, in the constructor. Each item gets the gap on both sides along that
 * axis, except the first item's leading side and the last item's trailing side, so no gap appears
 * at the list's ends.
 */
package im.crisp.client.internal.graphics;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.scheduling.ResourceUtils;

public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

  private final int orientation;

  private final int spacing;

  public SpacingItemDecoration(
      @NonNull Context context, @RecyclerView.Orientation int orientation, int spacingDp) {
    this.orientation = orientation;
    spacing = ResourceUtils.dpToPx(context, spacingDp);
  }

  @Override
  public void getItemOffsets(
      @NonNull Rect outRect,
      @NonNull View view,
      @NonNull RecyclerView parent,
      @NonNull RecyclerView.State state) {
    final int position = parent.getChildLayoutPosition(view);
    final int count = parent.getAdapter().getItemCount();
    // With spacing 8px and three items, the bottom 8 of item 0 and the top 8 of item 1 add up, so
    // each gap between items is 16px. A single item is both first and last, so it gets no offsets.
    boolean isFirst = position == 0;
    boolean isLast = position == count - 1;
    boolean isRtl = ResourceUtils.isRtl(view.getContext());
    if (orientation == RecyclerView.VERTICAL) {
      outRect.left = 0;
      outRect.right = 0;
      outRect.top = isFirst ? 0 : spacing;
      outRect.bottom = isLast ? 0 : spacing;
    } else {
      outRect.top = 0;
      outRect.bottom = 0;
      // Under right-to-left layout, position 0 sits at the right edge, so the sides that skip the
      // spacing are swapped.
      if (isRtl) {
        outRect.right = isFirst ? 0 : spacing;
        outRect.left = isLast ? 0 : spacing;
      } else {
        outRect.left = isFirst ? 0 : spacing;
        outRect.right = isLast ? 0 : spacing;
      }
    }
  }
}
