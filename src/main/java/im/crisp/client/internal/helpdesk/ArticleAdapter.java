/*
 * Lists helpdesk article links. setArticles replaces the whole list and rebinds every row. The
 * click listener is held weakly, and each new row holder receives the listener as it is at that
 * moment, or null once it has been collected.
 */
package im.crisp.client.internal.helpdesk;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.model.HelpdeskLink.HelpdeskArticleLink;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public final class ArticleAdapter extends RecyclerView.Adapter<ArticleViewHolder> {

    private final WeakReference<ArticleViewHolder.ArticleClickListener> listener;
    private List<HelpdeskArticleLink> articles;

    public ArticleAdapter(ArticleViewHolder.ArticleClickListener listener) {
        this.listener = new WeakReference<>(listener);
        // Starts with an empty list, so the item count is 0 before setArticles is called.
        articles = new ArrayList<>();
    }

    public void setArticles(List<HelpdeskArticleLink> articles) {
        // Stored by reference; a null list would make getItemCount throw NullPointerException.
        this.articles = articles;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return articles.size();
    }

    @Override
    public void onBindViewHolder(ArticleViewHolder holder, int position) {
        holder.bind(articles.get(position));
    }

    @NonNull
    @Override
    public ArticleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.crisp_sdk_row_helpdesk_article, parent, false);
        // get() returns null once the listener has been collected, and holders created after that
        // ignore clicks.
        return new ArticleViewHolder(itemView, listener.get());
    }

}
