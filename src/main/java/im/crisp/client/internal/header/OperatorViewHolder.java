/*
 * Binds a header avatar, either an operator's or the website's, using an avatar URL from ImageUrls
 * at a shared pixel size, loaded by Glide with a circle crop into an AvatarViewTarget. Each bind
 * cancels the earlier request and resets the target before loading, so a recycled row does not
 * show a stale avatar. Operator rows carry the resolved nickname as their description and tooltip,
 * and the website row carries the hidden-operator count.
 */
package im.crisp.client.internal.header;

import android.content.Context;
import android.view.View;

import androidx.appcompat.widget.TooltipCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.imageview.ShapeableImageView;

import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.error.ErrorLog;
import im.crisp.client.internal.targets.AvatarViewTarget;
import im.crisp.client.internal.lifecycle.LifecycleNotifier;
import im.crisp.client.internal.scheduling.ColorHelper;
import im.crisp.client.internal.scheduling.ImageUrls;
import im.crisp.client.internal.scheduling.ResourceUtils;
import im.crisp.client.internal.utils.InputValidator;
import im.crisp.client.internal.utils.Labels;

final class OperatorViewHolder extends RecyclerView.ViewHolder {

    /**
     * Shared by all holders and computed once from 44 dp by the first holder built; 0 means not
     * yet computed.
     */
    private static int avatarSize = 0;
    private final AvatarViewTarget avatarTarget;

    OperatorViewHolder(View itemView) {
        super(itemView);
        Context context = itemView.getContext();
        if (OperatorViewHolder.avatarSize == 0) {
            OperatorViewHolder.avatarSize = ResourceUtils.dpToPx(context, 44);
        }

        ShapeableImageView avatarView = (ShapeableImageView) itemView;
        // The avatar stroke takes the theme's regular color once, at creation.
        avatarView.setStrokeColor(ColorHelper.createSolidColorStateList(Labels.ThemeColor.getThemeColor().getRegular(context)));
        avatarTarget = new AvatarViewTarget(avatarView);
    }

    void bind(Operator operator) {
        // Passes the operator's user id and the shared pixel size to ImageUrls to build the avatar
        // URL.
        final String avatarUrl = ImageUrls.getAvatarUrl(
                ImageUrls.AvatarSource.OPERATOR,
                operator.getUserId(),
                null,
                OperatorViewHolder.avatarSize);

        RequestManager requestManager = Glide.with(itemView);
        // Cancel, then reset, then load: the earlier request cannot land on this target and the
        // previous image is gone.
        requestManager.clear(avatarTarget);
        avatarTarget.resetTarget();
        requestManager
                .load(avatarUrl)
                .circleCrop()
                .into(avatarTarget);

        String description = InputValidator.resolveNickname(itemView.getContext(), operator.getNickname());
        itemView.setContentDescription(description);
        TooltipCompat.setTooltipText(itemView, description);
    }

    void bindWebsite(int totalHidden) {
        String avatarUrl = null;
        // If ErrorLog is thrown, avatarUrl stays null and no image is loaded.
        try {
            avatarUrl = ImageUrls.getAvatarUrl(
                    ImageUrls.AvatarSource.WEBSITE,
                    LifecycleNotifier.getWebsiteId(),
                    null,
                    OperatorViewHolder.avatarSize);
        } catch (ErrorLog ignored) {
        }

        RequestManager requestManager = Glide.with(itemView);
        requestManager.clear(avatarTarget);
        avatarTarget.resetTarget();
        // With no URL, the target stays in the empty state set by resetTarget.
        if (avatarUrl != null) {
            requestManager
                    .load(avatarUrl)
                    .circleCrop()
                    .into(avatarTarget);
        }

        Context context = itemView.getContext();
        // Zero or negative counts clear the description and tooltip a recycled row had.
        if (totalHidden > 0) {
            // Builds the text for the hidden count using the int overload of resolve.
            String description = Labels.ThemeStrings.resolve(context, totalHidden);
            itemView.setContentDescription(description);
            TooltipCompat.setTooltipText(itemView, description);
        } else {
            itemView.setContentDescription(null);
            TooltipCompat.setTooltipText(itemView, null);
        }
    }
}
