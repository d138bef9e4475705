/*
 * Renders the targets of a carousel as cards, each with an optional image, a title, a description
 * and a nested list of action buttons from ActionAdapter. Images are loaded with Glide from
 * ImageUrls.getOriginalUrl after the earlier request on that view is cancelled. Each bind sets a
 * minimum height for the action list from a shared per-action height, then posts a relayout of the
 * card so the new size takes effect.
 */
package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.content.CarouselMessageContent;
import im.crisp.client.internal.scheduling.ImageUrls;
import im.crisp.client.internal.scheduling.ResourceUtils;

import java.util.List;

final class TargetAdapter extends RecyclerView.Adapter<TargetAdapter.TargetViewHolder> {

    private final List<CarouselMessageContent.Target> targets;

    TargetAdapter(List<CarouselMessageContent.Target> targets) {
        this.targets = targets;
    }

    @Override
    public int getItemCount() {
        return targets.size();
    }

    @Override
    public void onBindViewHolder(TargetViewHolder holder, int position) {
        holder.bind(targets.get(position));
    }

    @NonNull
    @Override
    public TargetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_message_content_carousel, parent, false);
        return new TargetViewHolder(itemView);
    }

    protected static final class TargetViewHolder extends RecyclerView.ViewHolder {

        private final CardView card;
        private final AppCompatImageView image;
        private final MaterialTextView title;
        private final MaterialTextView description;
        private final RecyclerView actions;
        /**
         * Shared by all holders and computed once from 36 dp by the first holder built; 0 means
         * not yet computed.
         */
        private static int actionHeight = 0;

        private TargetViewHolder(View itemView) {
            super(itemView);
            Context context = itemView.getContext();
            if (TargetViewHolder.actionHeight == 0) {
                // The pixel value depends on the display density of the first context that reaches
                // this point.
                TargetViewHolder.actionHeight = ResourceUtils.dpToPx(context, 36);
            }
            card = itemView.findViewById(R.id.crisp_sdk_target_card);
            image = itemView.findViewById(R.id.crisp_sdk_target_image);
            title = itemView.findViewById(R.id.crisp_sdk_target_title);
            description = itemView.findViewById(R.id.crisp_sdk_target_description);
            actions = itemView.findViewById(R.id.crisp_sdk_target_actions);
        }

        private void bind(CarouselMessageContent.Target target) {
            String imageUrl = target.getImageUrl();
            // A null URL hides the image with GONE so it takes no space; otherwise the recycled
            // view is cleared and reloaded.
            if (imageUrl != null) {
                RequestManager requestManager = Glide.with(itemView);

                // Cancels any earlier load on this view, so a previous target's image cannot
                // arrive after this one.
                requestManager.clear(image);
                requestManager
                        .load(ImageUrls.getOriginalUrl(imageUrl))
                        .centerCrop()
                        .into(image);
                image.setVisibility(View.VISIBLE);
            } else {
                image.setVisibility(View.GONE);
            }

            title.setText(target.getTitle());
            description.setText(target.getDescription());

            List<CarouselMessageContent.Target.Action> actionsList = target.getActions();
            // For example, with 36 dp at density 2 each action is 72 px, so 3 actions reserve 216
            // px. getActions must not return null, since size() is called on it.
            actions.setMinimumHeight(TargetViewHolder.actionHeight * actionsList.size());
            // Posting with a 0 delay runs requestLayout after the current pass, once the new
            // minimum height is set.
            card.postDelayed(card::requestLayout, 0);

            // A new adapter per bind, so the nested list always shows this target's actions.
            ActionAdapter actionAdapter = new ActionAdapter(actionsList);
            actions.setAdapter(actionAdapter);
        }

    }

}
