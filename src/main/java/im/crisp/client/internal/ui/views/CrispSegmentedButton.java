package im.crisp.client.internal.ui.views;

import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.IdRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.button.MaterialButtonToggleGroup;

/**
 * Toggle group of MaterialButtons where exactly one segment is checked at a time.
 */
public final class CrispSegmentedButton extends MaterialButtonToggleGroup {

    public interface OnButtonCheckedListener {
        void onButtonChecked(@IdRes int checkedId);
    }

    public CrispSegmentedButton(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // With selectionRequired, tapping the checked segment again does not clear it, so once one
        // is checked a segment stays checked.
        setSingleSelection(true);
        setSelectionRequired(true);
    }

    /**
     * Reports only the segment that became checked, not the one that was unchecked.
     */
    public void setOnButtonCheckedListener(@NonNull OnButtonCheckedListener listener) {
        // Each call adds another listener. Earlier ones stay registered.
        addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked) {
                listener.onButtonChecked(checkedId);
            }
        });
    }
}
