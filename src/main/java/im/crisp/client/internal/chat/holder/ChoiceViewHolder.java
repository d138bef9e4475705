package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.content.PickerMessageContent;
import im.crisp.client.internal.graphics.TextIconDrawable;
import im.crisp.client.internal.utils.Labels;
import im.crisp.client.internal.scheduling.ColorHelper;

/**
 * A {@link RecyclerView.ViewHolder} representing one of the choices of a Chat Message Picker.<p>
 * The {@link #bind(PickerMessageContent.PickOption, boolean)} method is responsible for showing data in the
 * View associated to this ViewHolder.
 */
final class ChoiceViewHolder extends RecyclerView.ViewHolder {
    private final MaterialButton button;
    private final @NonNull ChoiceListener listener;
    private int disabledAlpha;

    ChoiceViewHolder(@NonNull View itemView, @NonNull ChoiceListener listener) {
        super(itemView);
        button = (MaterialButton) itemView;
        this.listener = listener;
        applyTheme(itemView.getContext());
    }

    private void applyTheme(Context context) {
        final ColorStateList bgTintList, strokeList, textColorList;
        // ColorStateList takes the first row whose states all match, so the most specific row
        // comes first; the empty row matches everything and catches the disabled case.
        final int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled, android.R.attr.state_checkable},
                new int[]{android.R.attr.state_enabled},
                new int[]{},
        };
        final Labels.ThemeColor themeColor = Labels.ThemeColor.getThemeColor();
        final int strokeColor = themeColor.getRegular(context);
        // Checkable and enabled buttons get a transparent background, enabled click-only buttons a
        // filled one, and disabled buttons a transparent one.
        final int[] bgTint = new int[]{
                Color.TRANSPARENT,
                strokeColor,
                Color.TRANSPARENT,
        };
        final int textColor = themeColor.getReverse(context);

        final TypedValue alphaValue = new TypedValue();
        final Resources resources = context.getResources();
        // Passing true resolves references, so the dimen may alias another resource; the value is
        // read as a float fraction.
        resources.getValue(R.dimen.crisp_sdk_chat_messages_picker_button_disabled_alpha, alphaValue, true);
        final float disabledAlphaFloat = alphaValue.getFloat();
        // Kept as a byte-range alpha because Drawable.setAlpha takes 0 to 255 while the color
        // helper takes the float.
        disabledAlpha = ColorHelper.floatToAlphaByte(disabledAlphaFloat);

        final int disabledColor = ColorHelper.withAlpha(strokeColor, disabledAlphaFloat);
        final int[] strokeColors = new int[]{strokeColor, strokeColor, disabledColor};
        // Checkable buttons show the theme color as text on a clear background, while filled
        // click-only buttons use the reverse color for contrast.
        final int[] textColors = new int[]{strokeColor, textColor, disabledColor};

        bgTintList = new ColorStateList(states, bgTint);
        strokeList = new ColorStateList(states, strokeColors);
        textColorList = new ColorStateList(states, textColors);

        itemView.setBackgroundTintList(bgTintList);
        button.setStrokeColor(strokeList);
        button.setTextColor(textColorList);
    }

    void bind(@NonNull PickerMessageContent.PickOption option, boolean answered) {
        // Holders are recycled, so listeners from a previous bind are removed before setChecked
        // runs, or resetting the state could fire a stale selection.
        button.clearOnCheckedChangeListeners();
        button.setText(option.getLabel());
        final String iconText = option.getIconText();
        // The icon is rebuilt on every bind, and a null icon clears the one left from a recycled
        // row.
        final TextIconDrawable icon = iconText != null ? new TextIconDrawable(iconText, button, 14) : null;
        button.setIcon(icon);

        if (!answered) {
            // not answered yet; a click listener left from a click-only bind would report the
            // choice a second time
            button.setOnClickListener(null);
            button.setCheckable(true);
            button.setChecked(false);
            // Only the transition to checked reports a choice; unchecking is ignored.
            button.addOnCheckedChangeListener((btn, isChecked) -> {
                if (isChecked) listener.onChoiceSelected(button.getContext(), option);
            });
            button.setEnabled(true);
        } else if (option.isClickOnly()) {
            // answered, but clicking the label is allowed
            button.setCheckable(false);
            // Click-only answered options report every click, because they are not checkable and
            // never hold a checked state.
            button.setOnClickListener(view -> listener.onChoiceSelected(
                    button.getContext(), option
            ));
            button.setEnabled(true);
        } else {
            // answered, and clicks are disabled
            button.setCheckable(true);
            button.setChecked(false);
            // A click listener left over from a click-only bind of this recycled button is removed
            // here.
            button.setOnClickListener(null);
            button.setEnabled(false);
        }

        // Runs after the branches so the icon follows the enabled state just set, fading to the
        // same alpha as the disabled stroke and text.
        if (icon != null) icon.setAlpha(button.isEnabled() ? 255 : disabledAlpha);
    }

    /**
     * The callback that receives this ViewHolder's events.
     */
    interface ChoiceListener {
        /**
         * Will be called when a choice is selected or its label is clicked.
         *
         * @param context  the Context from which the click event was called from.
         * @param pickedOption the {@link PickerMessageContent.PickOption} representing the clicked value.
         */
        void onChoiceSelected(Context context, PickerMessageContent.PickOption pickedOption);
    }
}
