package im.crisp.client.internal.decoration;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.internal.scheduling.ResourceUtils;

/**
 * An {@link RecyclerView.ItemDecoration} that applies a negative offset to all items except the
 * first one, so that they overlap their previous item (on the right side in RTL layouts).
 */
public final class SpacingItemDecoration extends RecyclerView.ItemDecoration {

    private final int spacing;

    public SpacingItemDecoration(int spacing) {
        this.spacing = spacing;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view,
                               @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        Context context = view.getContext();
        // Items after the first get a negative start-side offset of spacing dp, so each overlaps
        // its predecessor; position 0 keeps a zero offset so the row does not start clipped.
        int offset = parent.getChildLayoutPosition(view) == 0 ? 0
                : -ResourceUtils.dpToPx(context, spacing);
        // In RTL layouts the previous item sits to the right, so the overlap goes on the right
        // edge instead of the left.
        if (ResourceUtils.isRtl(context)) {
            outRect.right = offset;
        } else {
            outRect.left = offset;
        }
    }
}
