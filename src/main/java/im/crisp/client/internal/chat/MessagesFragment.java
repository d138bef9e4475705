/*
 * Shows the chat transcript in a RecyclerView backed by a MessagesAdapter, which is built from
 * CrispCache when the fragment attaches and dropped when it detaches. While resumed, it listens on
 * the EventBus and applies message, settings, read and delivery events to the adapter, posting
 * each change through ThreadHelper. Each change is guarded on the fragment still being active and
 * the adapter still existing. The scroll listener reports the user's scroll offset and read
 * positions back to the EventBus. On session join, a saved scroll offset is restored once;
 * initialScrollPending and initialScrollDone keep that restoring scroll from being reported as a
 * user scroll.
 */
package im.crisp.client.internal.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.contact.ContactChannel;
import im.crisp.client.internal.chat.holder.MessagesAdapter;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.scheduling.FragmentUtils;
import im.crisp.client.internal.scheduling.ResourceUtils;
import im.crisp.client.internal.scheduling.ThreadHelper;
import im.crisp.client.internal.theme.ThemedEdgeEffectFactory;

import java.util.Collections;
import java.util.List;

/**
 * The {@link MessagesFragment} is used to display a list of exchanged messages between the
 * customer and the operators' team.
 */
public final class MessagesFragment extends Fragment {
    private RecyclerView messagesList;
    private View unreadIndicator;

    /**
     * Messages adapter used to display the list of messages.
     */
    private MessagesAdapter adapter;
    /**
     * Static, so it is computed once as 15 dp in pixels and shared by every instance; zero means
     * not yet computed.
     */
    private static int basePaddingTop;

    /**
     * Pending means a restoring scroll was started and its idle event has not arrived. Done means
     * the restore is finished or was not needed. Together they make scrollOnSessionJoined act only
     * once per fragment.
     */
    private boolean initialScrollPending;
    private boolean initialScrollDone;

    /**
     * Listener implementation used to monitor the list on scroll state changes.
     */
    private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        // Running sum of vertical pixels scrolled. For example, 300 px down then 100 px up leaves
        // 200.
        private int scrollOffset = 0;

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            scrollOffset += dy;
        }

        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            final Context context = recyclerView.getContext();
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                // The first idle after a restore only ends it. Reporting here would echo the
                // restored offset back as if the user had scrolled.
                if (initialScrollPending && !initialScrollDone) {
                    initialScrollPending = false;
                    initialScrollDone = true;
                } else {
                    // The sum is sent in dp, the unit scrollOnSessionJoined reads back from the
                    // session state.
                    int scrollDp = ResourceUtils.pxToDp(context, scrollOffset);
                    EventBus.getInstance().updateScrollOffset(scrollDp);
                }
                // Read status is refreshed after every settled scroll, including the one that ends
                // a restore.
                updateReadStatus();
            }
        }
    };

    /**
     * Reports read status up to the last completely visible item, and hides the unread
     * indicator once the last item is reached.
     */
    private void updateReadStatus() {
        EventBus eventBus = EventBus.getInstance();
        LinearLayoutManager layoutManager = (LinearLayoutManager) messagesList.getLayoutManager();
        // This is -1 when no item is fully visible. On an empty list that also equals
        // getItemCount() - 1, so the indicator is hidden.
        int position = layoutManager.findLastCompletelyVisibleItemPosition();
        eventBus.markMessagesRead(adapter.getFingerprintsUpTo(position));
        if (position == adapter.getItemCount() - 1) {
            eventBus.setUnreadIndicatorVisible(false);
        }
    }

    /**
     * Registers the scroll listener on the messages list.
     */
    private void addScrollListener() {
        messagesList.addOnScrollListener(scrollListener);
    }

    /**
     * Unregisters the scroll listener from the messages list.
     */
    private void removeScrollListener() {
        messagesList.removeOnScrollListener(scrollListener);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (basePaddingTop == 0) {
            // Once converted, this is added to each top inset in setTopPadding.
            basePaddingTop = ResourceUtils.dpToPx(context, 15);
        }
        CrispCache cache = CrispCache.obtain(context);
        // A new adapter is built on each attach from cached messages and settings; onDetach
        // releases it.
        adapter = new MessagesAdapter(cache.getMessagesByDate(), cache.getSettings());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.crisp_sdk_fragment_messages, container, false);
        messagesList = view.findViewById(R.id.crisp_sdk_fragment_messages);
        // The adapter made in onAttach, which always runs before onCreateView, is attached to each
        // newly inflated list.
        messagesList.setAdapter(adapter);
        unreadIndicator = view.findViewById(R.id.crisp_sdk_fragment_messages_unread);
        unreadIndicator.setOnClickListener(v -> scrollToBottom());
        applyEdgeEffect(requireContext());
        // Paired with removeScrollListener in onDestroyView, so the shared listener is tied only
        // to the current view.
        addScrollListener();
        return view;
    }

    @Override
    public void onDestroyView() {
        removeScrollListener();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The list is detached from the adapter before dropping it; callbacks posted earlier then
        // find a null adapter and do nothing.
        if (messagesList != null) {
            messagesList.setAdapter(null);
        }
        adapter = null;
    }

    @Override
    public void onPause() {
        // Events are received only between onResume and onPause; anything sent while paused is not
        // replayed here.
        EventBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().addListener(eventListener);
    }

    private final EventBus.Listener eventListener = new EventBus.Listener() {
        @Override
        public void onMessageSent(final ChatMessage message) {
            ThreadHelper.post(() -> {
                // Posted work can run after the fragment detached, hence the activity and adapter
                // checks on each callback.
                if (FragmentUtils.isFragmentActive(MessagesFragment.this) && adapter != null) {
                    adapter.addMessage(message);

                    // Scroll to bottom on sent messages
                    onScrollToBottomRequested();
                }
            });
        }

        @Override
        public void onMessageAdded(final ChatMessage message) {
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(MessagesFragment.this) && adapter != null) {
                    adapter.addMessage(message);

                    // Report read status on the next pass of the main loop
                    ThreadHelper.postDelayed(() -> markMessageAsRead(message), 0L);
                }
            });
        }

        private void markMessageAsRead(ChatMessage message) {
            // Only notifying messages affect read status or the unread indicator; the adapter is
            // gone when the fragment detached before this deferred check.
            if (message.shouldNotify() && adapter != null) {
                long fingerprint = message.getFingerprint();
                RecyclerView.LayoutManager layoutManager = messagesList.getLayoutManager();
                int lastVisible = ((LinearLayoutManager) layoutManager).findLastCompletelyVisibleItemPosition();
                // A message at or above the last fully visible row counts as seen. For example,
                // with row 9 the last fully visible and the message at row 12, the indicator is
                // shown instead.
                if (adapter.findPosition(fingerprint) <= lastVisible) {
                    EventBus.getInstance().markMessagesRead(Collections.singletonList(fingerprint));
                } else {
                    EventBus.getInstance().setUnreadIndicatorVisible(true);
                }
            }
        }

        @Override
        public void onMessageUpdated(final ChatMessage message) {
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(MessagesFragment.this) && adapter != null) {
                    adapter.updateMessage(message);
                }
            });
        }

        @Override
        public void onMessageRemoved(final ChatMessage message) {
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(MessagesFragment.this) && adapter != null) {
                    adapter.removeMessage(message);
                }
            });
        }

        @Override
        public void onSettings(final SettingsEvent settings) {
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(MessagesFragment.this)) {
                    // The edge effect is rebuilt on every settings event, even when no adapter is
                    // present.
                    applyEdgeEffect(requireContext());
                    if (adapter != null) {
                        adapter.applySettings(settings);
                    }
                }
            });
        }

        @Override
        public void onMessageOpened(final ChatMessage message) {
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(MessagesFragment.this)) {
                    scrollToMessage(message.getFingerprint());
                }
            });
        }

        @Override
        public void onSessionChanged(SessionJoinedEvent event) {
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(MessagesFragment.this)) {
                    scrollOnSessionJoined(requireContext(), event);
                }
            });
        }

        // Posted again so the scroll runs on a later pass, after the adapter has taken the new
        // message.
        private void onScrollToBottomRequested() {
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(MessagesFragment.this)) {
                    scrollToBottom();
                }
            });
        }

        @Override
        public void onUnreadIndicatorChanged(final boolean visible) {
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(MessagesFragment.this)) {
                    unreadIndicator.setVisibility(visible ? View.VISIBLE : View.GONE);
                }
            });
        }

        @Override
        public void onMessagesRead(final List<Long> fingerprints) {
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(MessagesFragment.this) && adapter != null) {
                    adapter.markMessagesRead(fingerprints);
                }
            });
        }

        @Override
        public void onContactChannelRequested(final ContactChannel channel) {
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(MessagesFragment.this)) {
                    scrollToPendingEntry(channel);
                }
            });
        }

        @Override
        public void onMessageDelivered(final ChatMessage message) {
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(MessagesFragment.this) && adapter != null) {
                    adapter.acknowledgeMessage(message);
                }
            });
        }
    };

    /**
     * Scroll to the bottom of the list.
     */
    private void scrollToBottom() {
        if (adapter != null) {
            int bottomPosition = adapter.getItemCount() - 1;
            // With no items the bottom position is -1 and nothing scrolls.
            if (bottomPosition > -1) {
                messagesList.smoothScrollToPosition(bottomPosition);
            }
        }
    }

    /**
     * Called from elsewhere in the package; before a view exists or after it is gone, it does
     * nothing. Left, right and bottom padding are kept.
     */
    void setTopPadding(int topInset) {
        if (messagesList != null) {
            messagesList.setPadding(messagesList.getPaddingLeft(),
                    basePaddingTop + topInset,
                    messagesList.getPaddingRight(),
                    messagesList.getPaddingBottom()
            );
        }
    }

    private void applyEdgeEffect(Context context) {
        messagesList.setEdgeEffectFactory(new ThemedEdgeEffectFactory(context));
    }

    /**
     * Replaces only the bottom padding.
     */
    void setBottomPadding(int bottomInset) {
        if (messagesList != null) {
            messagesList.setPadding(messagesList.getPaddingLeft(),
                    this.messagesList.getPaddingTop(),
                    this.messagesList.getPaddingRight(),
                    bottomInset
            );
            // When an inset grows, the list follows it only if the last item was at least partly
            // visible. With 20 items and row 19 showing it scrolls; with row 15 as the last
            // visible row it keeps the reader's place.
            if (bottomInset > 0) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) this.messagesList.getLayoutManager();
                int lastVisible = layoutManager.findLastVisibleItemPosition();
                int lastPosition = layoutManager.getItemCount() - 1;
                if (lastVisible > -1 && lastVisible >= lastPosition) {
                    // Scroll to the very end only if the last item was displayed
                    this.messagesList.smoothScrollToPosition(lastVisible);
                }
            }
        }
    }

    private void scrollToMessage(long messageFingerprint) {
        scrollToMessageThen(messageFingerprint, null);
    }

    private void scrollToPendingEntry(ContactChannel channel) {
        // Fingerprint of the pending entry item
        scrollToMessageThen(-10002L, channel);
    }

    /**
     * Highlights the item with the given fingerprint. A pending channel selects the pending-entry
     * highlight instead of the message highlight. An unknown fingerprint (-1) does nothing.
     */
    private void scrollToMessageThen(long messageFingerprint, ContactChannel pendingChannel) {
        if (adapter != null) {
            int position = adapter.findPosition(messageFingerprint);
            if (position != -1) {
                RecyclerView.LayoutManager layoutManager = messagesList.getLayoutManager();
                View targetView = layoutManager.findViewByPosition(position);
                // With completelyVisible set to true, this passes only when the row is fully on
                // screen, so the highlight happens at once without scrolling.
                if (targetView != null && layoutManager.isViewPartiallyVisible(targetView, true, false)) {
                    if (pendingChannel != null) {
                        adapter.highlightPendingEntry(position, pendingChannel);
                    } else {
                        adapter.highlightMessage(position);
                    }
                } else {
                    // Otherwise the highlight waits for the smooth scroll to settle. The listener
                    // removes itself first, so it fires only once.
                    messagesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                recyclerView.removeOnScrollListener(this);
                                if (pendingChannel != null) {
                                    adapter.highlightPendingEntry(position, pendingChannel);
                                } else {
                                    adapter.highlightMessage(position);
                                }
                            }
                        }
                    });
                    messagesList.smoothScrollToPosition(position);
                }
            }
        }
    }

    private void scrollOnSessionJoined(Context context, SessionJoinedEvent event) {
        // Runs at most once per fragment instance, whichever of the two flags ends up set.
        if (!initialScrollDone && !initialScrollPending) {
            int scrollDpOffset = event.getState().getScrollOffset();
            // The saved offset is in dp, as sent by the scroll listener, and is converted to
            // pixels for this device.
            final int scrollPxOffset = ResourceUtils.dpToPx(context, scrollDpOffset);
            // A RecyclerView keeps its scroll in its layout, not in getScrollY.
            final int scrollY = messagesList.computeVerticalScrollOffset();
            // No distance scrolls nothing, and no idle event would then end the restore.
            initialScrollPending = scrollPxOffset != scrollY;
            // If the saved offset converts to 300 px and the list sits at 120 px, it scrolls by
            // 180 px and waits for idle. At equal offsets it is done at once.
            initialScrollDone = !initialScrollPending;
            // Posted so the scroll is issued on a later pass, after the list has laid out its
            // rows.
            messagesList.postDelayed(() -> messagesList.smoothScrollBy(0, scrollPxOffset - scrollY), 0L);
        }
    }
}
