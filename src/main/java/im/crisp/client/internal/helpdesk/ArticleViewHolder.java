/*
 * Shows one helpdesk article row with a theme-tinted icon, a title and a description. A click
 * forwards the bound link to the listener if it is still reachable.
 */
package im.crisp.client.internal.helpdesk;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textview.MaterialTextView;

import im.crisp.client.R;
import im.crisp.client.internal.model.HelpdeskLink.HelpdeskArticleLink;
import im.crisp.client.internal.scheduling.ColorHelper;
import im.crisp.client.internal.utils.Labels;

import java.lang.ref.WeakReference;

public final class ArticleViewHolder extends RecyclerView.ViewHolder {

    /**
     * Weak, so a row holder does not keep the listener alive.
     */
    private final WeakReference<ArticleClickListener> listener;
    private final ImageView icon;
    private final MaterialTextView titleView;
    private final MaterialTextView descriptionView;

    ArticleViewHolder(View itemView, ArticleClickListener listener) {
        super(itemView);

        icon = itemView
                .findViewById(R.id.crisp_sdk_helpdesk_article_icon);
        titleView = itemView
                .findViewById(R.id.crisp_sdk_helpdesk_article_title);
        descriptionView = itemView
                .findViewById(R.id.crisp_sdk_helpdesk_article_description);

        this.listener = new WeakReference<>(listener);

        applyTint(itemView.getContext());
    }

    private void applyTint(Context context) {
        int color = Labels.ThemeColor.getThemeColor().getRegular(context);
        // The tint is applied once, at creation.
        icon.setImageTintList(ColorHelper.createSolidColorStateList(color));
    }

    void bind(HelpdeskArticleLink link) {
        titleView.setText(link.getTitle());
        descriptionView.setText(link.getDescription());

        // Replaced on each bind, so the click reports the link this row shows now.
        itemView.setOnClickListener(v -> {
            ArticleClickListener l = listener.get();
            // The reference is null when no listener was given or it has been collected, and the
            // click then does nothing.
            if (l != null) { l.onArticleClick(link); }
        });
    }

    /**
     * Callback that receives the clicked row's link.
     */
    public interface ArticleClickListener {
        void onArticleClick(HelpdeskArticleLink link);
    }

}
