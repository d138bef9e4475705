/*
 * Renders the action buttons of one carousel target inside a RecyclerView. Each row is inflated
 * from a layout whose root is used as a MaterialButton and is themed once when its holder is
 * created. Binding then sets the label and a click handler that opens the action's URL through
 * LinkOpener. The adapter keeps the list it was given by reference.
 */
package im.crisp.client.internal.chat.holder;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.content.CarouselMessageContent;
import im.crisp.client.internal.scheduling.ColorHelper;
import im.crisp.client.internal.scheduling.LinkOpener;
import im.crisp.client.internal.utils.Labels;

import java.util.List;

final class ActionAdapter extends RecyclerView.Adapter<ActionAdapter.ActionViewHolder> {

    private final List<CarouselMessageContent.Target.Action> actions;

    ActionAdapter(List<CarouselMessageContent.Target.Action> actions) {
        this.actions = actions;
    }

    @Override
    public int getItemCount() {
        return actions.size();
    }

    @Override
    public void onBindViewHolder(ActionViewHolder holder, int position) {
        holder.bind(actions.get(position));
    }

    @NonNull
    @Override
    public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row view to the parent itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_message_content_carousel_action, parent, false);
        return new ActionViewHolder(itemView);
    }

    protected static final class ActionViewHolder extends RecyclerView.ViewHolder {

        private ActionViewHolder(View itemView) {
            super(itemView);
            // Colors are set once per holder here, not on each bind, so a recycled row keeps the
            // colors it was created with.
            applyTheme(itemView.getContext());
        }

        private void applyTheme(Context context) {
            Labels.ThemeColor themeColor = Labels.ThemeColor.getThemeColor();
            int backgroundColor = themeColor.getRegular(context);
            int textColor = themeColor.getReverse(context);

            itemView.setBackgroundTintList(ColorHelper.createSolidColorStateList(backgroundColor));
            ((MaterialButton) itemView).setTextColor(textColor);
        }

        private void bind(CarouselMessageContent.Target.Action action) {
            ((MaterialButton) itemView).setText(action.getLabel());
            // The listener is replaced on every bind, so a recycled button opens only the URL of
            // the action it was last bound to.
            itemView.setOnClickListener(v -> LinkOpener.openLink(itemView.getContext(), action.getUrl()));
        }

    }

}
