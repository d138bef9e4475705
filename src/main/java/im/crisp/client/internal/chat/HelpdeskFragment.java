/*
 * Runs the helpdesk. The search field sends its trimmed query to the event bus, and the results
 * come back through a bus listener, registered only while the fragment is resumed. That listener
 * refills the article adapter and shows the empty text when nothing matched. Clicking an article,
 * or calling openArticle, swaps the list for a WebView that loads the article page; showHome swaps
 * back and searches with an empty query.
 */
package im.crisp.client.internal.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.helpdesk.ArticleAdapter;
import im.crisp.client.internal.helpdesk.ArticleViewHolder;
import im.crisp.client.internal.model.HelpdeskLink;
import im.crisp.client.internal.model.HelpdeskLink.HelpdeskArticleLink;
import im.crisp.client.internal.model2.ContactInfo;
import im.crisp.client.internal.scheduling.FragmentUtils;
import im.crisp.client.internal.scheduling.ThreadHelper;
import im.crisp.client.internal.utils.Labels;

/**
 * The helpdesk: a search field over the matching articles, and the page of an opened article.
 */
public final class HelpdeskFragment extends Fragment implements ArticleViewHolder.ArticleClickListener {

    private EditText searchField;
    private RecyclerView articlesList;
    private TextView emptyView;
    private WebView articleView;
    private ArticleAdapter adapter;

    private final EventBus.Listener eventListener = new EventBus.Listener() {
        @Override
        public void onHelpdeskArticlesSearched(HelpdeskLink articles) {
            // Posted through ThreadHelper and applied only if the fragment is still active when it
            // runs, because it writes to the current views.
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(HelpdeskFragment.this)) {
                    adapter.setArticles(articles.getResults());
                    emptyView.setVisibility(articles.getResults().isEmpty() ? View.VISIBLE : View.GONE);
                }
            });
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_helpdesk, container, false);
        final Context context = requireContext();
        searchField = view.findViewById(R.id.crisp_sdk_helpdesk_search);
        articlesList = view.findViewById(R.id.crisp_sdk_helpdesk_articles);
        emptyView = view.findViewById(R.id.crisp_sdk_helpdesk_empty);
        articleView = view.findViewById(R.id.crisp_sdk_helpdesk_article);

        adapter = new ArticleAdapter(this);
        articlesList.setLayoutManager(new LinearLayoutManager(context));
        articlesList.setAdapter(adapter);

        searchField.setHint(Labels.ThemeStrings.getHelpdeskSearchHint(context));
        emptyView.setText(Labels.ThemeStrings.getHelpdeskEmptyText(context));
        // Only the keyboard's search action sends a query; other actions return false so their
        // default handling goes on.
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_SEARCH) {
                return false;
            }
            EventBus.getInstance().searchArticles(searchField.getText().toString().trim());
            return true;
        });
        return view;
    }

    @Override
    public void onDestroyView() {
        // The article WebView is destroyed with the view, since a new one is inflated when the
        // view is built again.
        articleView.destroy();
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onPause() {
        EventBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onArticleClick(HelpdeskArticleLink link) {
        openArticle(link);
    }

    /**
     * Back to the search, listing every article
     */
    void showHome() {
        articleView.setVisibility(View.GONE);
        articlesList.setVisibility(View.VISIBLE);
        searchField.setVisibility(View.VISIBLE);
        // Clears the old query so that the field matches the empty search sent next.
        searchField.setText(null);
        EventBus.getInstance().searchArticles("");
    }

    void openArticle(HelpdeskArticleLink link) {
        // The empty text is hidden too, so that it can't show over the article page after a search
        // that found nothing.
        articlesList.setVisibility(View.GONE);
        searchField.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        // Reads the cached settings and their contact info without null checks, so both must be
        // cached before an article is opened.
        final ContactInfo contactInfo = CrispCache.getInstance().getSettings().getContactInfo();
        // The page URL is the helpdesk channel's URL, a slash, then the article path: channel URL
        // U and path P load U/P.
        articleView.loadUrl(contactInfo.getHelpdeskChannel(true).getUrl() + "/" + link.getPath());
        articleView.setVisibility(View.VISIBLE);
    }
}
