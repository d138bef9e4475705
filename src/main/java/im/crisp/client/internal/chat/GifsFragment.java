/*
 * Shows the GIF search tab. The keyboard's search action asks the event bus for animations. The
 * results come back through a bus listener that fills the grid adapter and shows the no-results
 * text when the list is empty. The listener is registered only between onResume and onPause, so
 * results that arrive while the fragment is paused are not shown.
 */
package im.crisp.client.internal.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.content.AnimationMessageContent;
import im.crisp.client.internal.gif.GifAdapter;
import im.crisp.client.internal.incoming.MediaAnimationListedEvent;
import im.crisp.client.internal.scheduling.FragmentUtils;
import im.crisp.client.internal.scheduling.ThreadHelper;
import im.crisp.client.internal.utils.Labels;

import java.util.List;

/**
 * GIF tab of the media card: a search field and a grid of results. The grid shows placeholders
 * until results arrive, and a text when a search finds nothing.
 */
public final class GifsFragment extends Fragment {

    /**
     * Created once with the fragment rather than with the view, so a re-created view gets the same
     * adapter and its last items.
     */
    private final GifAdapter gifAdapter = new GifAdapter();

    private TextView noResultsView;

    @SuppressWarnings("FieldCanBeLocal")
    private final EventBus.Listener gifsEventListener = new EventBus.Listener() {
        @Override
        public void onMediaAnimationsListed(MediaAnimationListedEvent event) {
            // The update is posted through ThreadHelper and runs only if the fragment is still
            // active at that time, because it writes to views of the current layout.
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(GifsFragment.this)) {
                    List<AnimationMessageContent> results = event.getResults();
                    gifAdapter.setItems(results);
                    noResultsView.setVisibility(results.isEmpty() ? View.VISIBLE : View.GONE);
                }
            });
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_gifs, container, false);
        Context context = requireContext();
        EditText searchInput = view.findViewById(R.id.crisp_sdk_gifs_search);
        noResultsView = view.findViewById(R.id.crisp_sdk_gifs_no_results);
        RecyclerView gifsList = view.findViewById(R.id.crisp_sdk_gifs_recycler);

        searchInput.setHint(Labels.ThemeStrings.getGifSearchHint(context));
        noResultsView.setText(Labels.ThemeStrings.getGifNoResultsText(context));
        // Only the search action sends a request, with the text as typed and not trimmed; other
        // actions return false and get the default handling.
        searchInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                EventBus.getInstance().requestAnimations(v.getText().toString());
                return true;
            }
            return false;
        });
        gifsList.setAdapter(gifAdapter);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().addListener(gifsEventListener);
    }

    @Override
    public void onPause() {
        EventBus.getInstance().removeListener(gifsEventListener);
        super.onPause();
    }
}
