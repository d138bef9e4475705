package im.crisp.client.internal.chat;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;

/**
 * The conversation: the message list above the compose bar, with an overlay for a content page
 * and an embedded web page (the game) shown over the list.
 */
public final class ChatFragment extends Fragment {

    private View overlay;
    private TextView overlayText;
    private WebView embedded;
    private View composePlaceholder;

    /**
     * Hands the compose bar height to the message list as bottom padding, and the list's scroll
     * state to the compose divider, shown while messages go on below the bar.
     */
    private final FragmentManager.FragmentLifecycleCallbacks childCallbacks =
            new FragmentManager.FragmentLifecycleCallbacks() {
                @Override
                public void onFragmentViewCreated(@NonNull FragmentManager fm, @NonNull Fragment f,
                                                  @NonNull View v, @Nullable Bundle savedInstanceState) {
                    if (!(f instanceof MessagesFragment)) {
                        return;
                    }
                    final MessagesFragment messages = (MessagesFragment) f;
                    // The list is padded by the placeholder's height, b - t. For example, a bar
                    // laid out from 1800 to 1944 gives 144 px of bottom padding.
                    composePlaceholder.addOnLayoutChangeListener((view, l, t, r, b, ol, ot, or, ob) ->
                            messages.setBottomPadding(b - t));
                    final RecyclerView list = v.findViewById(R.id.crisp_sdk_fragment_messages);
                    list.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                            // The compose child is looked up on every scroll because no field
                            // holds it. The divider shows while the list can still scroll down
                            // (direction 1).
                            final Fragment compose = getChildFragmentManager()
                                    .findFragmentById(R.id.crisp_sdk_fragment_compose_placeholder);
                            if (compose instanceof ComposeFragment) {
                                ((ComposeFragment) compose).setDividerVisible(recyclerView.canScrollVertically(1));
                            }
                        }
                    });
                }
            };

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.crisp_sdk_fragment_chat, container, false);
        overlay = view.findViewById(R.id.crisp_sdk_chat_overlay);
        overlayText = view.findViewById(R.id.crisp_sdk_chat_overlay_text);
        embedded = view.findViewById(R.id.crisp_sdk_chat_embedded);
        embedded.getSettings().setJavaScriptEnabled(true);
        composePlaceholder = view.findViewById(R.id.crisp_sdk_fragment_compose_placeholder);

        // Registered before the children are added, so onFragmentViewCreated also sees the
        // MessagesFragment that commitNow creates. false leaves nested children unreported.
        getChildFragmentManager().registerFragmentLifecycleCallbacks(childCallbacks, false);
        // The child fragment manager restores both children on re-creation.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.crisp_sdk_fragment_messages_placeholder, new MessagesFragment())
                    .add(R.id.crisp_sdk_fragment_compose_placeholder, new ComposeFragment())
                    .commitNow();
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unregistered here because onCreateView registers the callbacks again for each new view.
        getChildFragmentManager().unregisterFragmentLifecycleCallbacks(childCallbacks);
        // The WebView is destroyed with the view, so showConversation and openEmbedded must not
        // run after this.
        embedded.destroy();
        super.onDestroyView();
    }

    /**
     * Closes the content page and the embedded page
     */
    void showConversation() {
        overlay.setVisibility(View.GONE);
        embedded.setVisibility(View.GONE);
        // Loading about:blank replaces the embedded page, so it does not keep running while it is
        // hidden.
        embedded.loadUrl("about:blank");
    }

    /**
     * Shows a content page over the conversation
     */
    void loadContent(String content) {
        overlayText.setText(content);
        overlay.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the web page at the URL over the conversation
     */
    void openEmbedded(String url) {
        embedded.loadUrl(url);
        embedded.setVisibility(View.VISIBLE);
    }

    boolean isOverlayOpen() {
        // Visibility is the only record of whether the content page is open.
        return overlay.getVisibility() == View.VISIBLE;
    }

    boolean isEmbeddedOpen() {
        return embedded.getVisibility() == View.VISIBLE;
    }
}
