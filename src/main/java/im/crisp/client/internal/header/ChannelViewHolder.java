/*
 * Shows one contact channel as a MaterialButton carrying an icon, the channel's label as text, a
 * tooltip and a content description. Clicking opens the channel and then asks the EventBus to hide
 * the channel list. The icon tint is set once at construction.
 */
package im.crisp.client.internal.header;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.View;

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.model2.ContactInfo.Channel;
import im.crisp.client.internal.utils.Labels;

final class ChannelViewHolder extends RecyclerView.ViewHolder {

    private final MaterialButton button;

    ChannelViewHolder(View itemView) {
        super(itemView);
        // The inflated row's root view must be a MaterialButton, or this cast throws
        // ClassCastException.
        button = (MaterialButton) itemView;
        tintIcon(itemView.getContext());
    }

    private void tintIcon(Context context) {
        int color = Labels.ThemeColor.getThemeColor().getRegular(context);
        // The first matching state wins: pressed, focused and hovered use the theme color, and the
        // empty set at the end covers every other state with the default icon color.
        ColorStateList colors = new ColorStateList(
                new int[][] {
                        new int[] { android.R.attr.state_pressed },
                        new int[] { android.R.attr.state_focused },
                        new int[] { android.R.attr.state_hovered },
                        new int[0]
                },
                new int[] {
                        color,
                        color,
                        color,
                        context.getResources().getColor(R.color.crisp_sdk_chat_header_ongoing_channel_icon_default)
                });
        button.setIconTint(colors);
    }

    void bind(Channel channel) {
        Context context = this.itemView.getContext();
        int iconId = channel.getIconResId(context);
        // A zero id means no icon, so the icon a recycled button showed before is cleared.
        if (iconId != 0) {
            button.setIconResource(iconId);
        } else {
            button.setIcon(null);
        }
        // The same resolved label is used for the tooltip, the accessibility description and the
        // button text.
        String label = Labels.ThemeStrings.resolve(context, channel.getLabel(context));
        TooltipCompat.setTooltipText(button, label);
        button.setContentDescription(label);
        // The placeholder icons look alike, so the button also carries its label.
        button.setText(label);
        // The listener is replaced on each bind and uses the context read at bind time; the
        // channel opens before the list is hidden.
        button.setOnClickListener(v -> {
            channel.open(context);
            EventBus.getInstance().hideChannels();
        });
    }
}
