/*
 * Shows one selectable smiley as an icon button. The constructor tints its ripple once from the
 * theme colour. Each bind swaps in the smiley's icon and a click listener that hands that smiley
 * to the shared EventBus.
 */
package im.crisp.client.internal.smiley2;

import android.content.res.ColorStateList;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.utils.Labels;
import im.crisp.client.internal.scheduling.ColorHelper;

/**
 * A ViewHolder that represents a single Smiley and is used by a {@link SmileyAdapter}, which in turn
 * is used by a {@link RecyclerView}.
 */
final class SmileyViewHolder extends RecyclerView.ViewHolder {
    private final MaterialButton smileyButton;

    SmileyViewHolder(View itemView) {
        super(itemView);
        smileyButton = itemView.findViewById(R.id.crisp_sdk_smiley_img);
        // Resolved once per holder, so a theme colour change only reaches holders created
        // afterwards.
        final ColorStateList rippleColor = ColorHelper.createRippleColorStateList(Labels.ThemeColor.getThemeColor().getRegular(itemView.getContext()));
        smileyButton.setRippleColor(rippleColor);
    }

    void bind(@NonNull final Smiley smiley) {
        smileyButton.setIconResource(smiley.getDrawableResId(itemView.getContext()));
        // Replacing the listener on every bind keeps a recycled button from sending the smiley it
        // showed before.
        smileyButton.setOnClickListener(v -> EventBus.getInstance().showSmiley(smiley));
    }
}
