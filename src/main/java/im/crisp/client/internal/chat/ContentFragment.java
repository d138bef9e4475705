/*
 * Hosts the chatbox screen: a loading, failed or loaded state, and within the loaded state child
 * fragments for the header, the chat and the helpdesk, plus placeholders for channels, media and
 * feedback panels. Events from the EventBus are received only between onResume and onPause and
 * mostly posted through ThreadHelper, where most of them recheck that the fragment is active
 * before touching views. State changes flip container visibility directly, while panel changes go
 * through child-fragment transactions that are skipped once state is saved and finish their header
 * or visibility work in runOnCommit callbacks. The loading view is shown first and stays until a
 * session joins or an initialization error brings up the failed view.
 */
package im.crisp.client.internal.chat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.model2.ContactInfo;
import im.crisp.client.internal.content.AnimationMessageContent;
import im.crisp.client.internal.content.FileMessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.error.InitializationError;
import im.crisp.client.internal.model.HelpdeskLink;
import im.crisp.client.internal.model.HelpdeskLink.HelpdeskArticleLink;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.scheduling.FragmentUtils;
import im.crisp.client.internal.scheduling.PermissionManager;
import im.crisp.client.internal.scheduling.ThreadHelper;
import im.crisp.client.internal.dialog.DebugDialogFragment;
import im.crisp.client.internal.dialog.GalleryDialogFragment;
import im.crisp.client.internal.utils.AppNameProvider;
import im.crisp.client.internal.utils.Labels;

import java.util.List;

/**
 * The fragment with loading/error views and content container
 * for header, chat/helpdesk, channels and card overlay views
 */
public final class ContentFragment extends Fragment {

    /**
     * Tags used to find the child fragments again; header, chat and helpdesk are added under them
     * in addFragments, and the gallery dialog in showGallery.
     */
    private static final String HEADER_TAG = "im.crisp.client.header";
    private static final String CHAT_TAG = "im.crisp.client.chat";
    private static final String HELPDESK_TAG = "im.crisp.client.helpdesk";
    private static final String GALLERY_TAG = "im.crisp.client.gallery";

    /**
     * The theme the fragment was based on
     */
    private int themeId = 0;

    /**
     * View references are null until onCreateView assigns them, so the methods that touch them
     * rely on the view having been created.
     */
    private ViewGroup loadingContainer;
    private View skeletonCloseButton;
    private ViewGroup loadedContainer;
    private ViewGroup failedContainer;
    private View retryButton;
    private View cancelButton;
    private FrameLayout channelsPlaceholder;
    private FrameLayout mediaPlaceholder;
    private FrameLayout feedbackPlaceholder;

    /**
     * Translates bus events into UI changes, and handlers with empty bodies ignore their events.
     * Most handlers defer their work through ThreadHelper and then recheck isFragmentActive, so a
     * change is dropped if the fragment is no longer active when it runs.
     */
    private final EventBus.Listener eventListener = new EventBus.Listener() {
        @Override
        public void onSocketConnected() {
        }

        @Override
        public void onSessionChanged(SessionJoinedEvent event) {
            // A joined session moves the screen to the loaded state, a resolved session also
            // closes any feedback panel, and notification setup runs on each join.
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                showLoaded();

                if (event.getState().isResolved()) {
                    hideFeedback();
                }

                setupNotifications();
            });
        }

        @Override
        public void onSettings(SettingsEvent event) {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                applyTheme();
            });
        }

        @Override
        public void onMessageAdded(ChatMessage message) {
        }

        @Override
        public void onFileSelected(FileMessageContent file) {
            // No active check here, because showGallery performs its own.
            ThreadHelper.post(() -> showGallery(file));
        }

        @Override
        public void onAnimationSelected(AnimationMessageContent animation) {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                // Choosing an animation, like choosing a smiley below, closes the media panel.
                hideMedia();
            });
        }

        @Override
        public void onSmiley(Smiley smiley) {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                hideMedia();
            });
        }

        @Override
        public void onMediaToggled(boolean fromCompose) {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                toggleMedia();
            });
        }

        @Override
        public void onSocketDisconnected() {
        }

        @Override
        public void onChannelsHidden() {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                hideChannels();
            });
        }

        @Override
        public void onMessageSent(ChatMessage message) {
        }

        @Override
        public void onChatRequested() {
            // A chat request and a purged session both reset the chat to its conversation view
            // through showChat(true).
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                showChat(true);
            });
        }

        @Override
        public void onMessageFailed(ChatMessage message) {
        }

        @Override
        public void onMessageOpened(ChatMessage message) {
        }

        @Override
        public void onEntriesChanged(List<ContactInfo.Channel> channels) {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                showChannels(channels);
            });
        }

        @Override
        public void onSessionPurged() {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                showChat(true);
            });
        }

        @Override
        public void onInfoMessage(String title, String content) {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                // The content is loaded into the chat and the title shown in the header.
                showChatContent(title, content);
            });
        }

        @Override
        public void onHelpdeskRequested() {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                showHelpdesk(true);
            });
        }

        @Override
        public void onCloseRequested() {
            // Runs on the calling thread without posting, and only closes when hosted in
            // ChatActivity, reporting the close to Crisp before finishing.
            final Activity activity = getActivity();
            if (activity instanceof ChatActivity) {
                Crisp.onChatboxClosed(activity);
                activity.finish();
            }
        }

        @Override
        public void onOptInStarted() {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                showGame();
            });
        }

        @Override
        public void onNotificationPermissionRequested() {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                requestNotificationPermission();
            });
        }

        @Override
        public void onMessagesRead(List<Long> ids) {
        }

        @Override
        public void onMessageRemoved(ChatMessage message) {
        }

        @Override
        public void onError(Throwable trigger) {
            // Only initialization errors are handled; they swap in the failed view, whose retry
            // button runs the error's own retry action.
            if (trigger instanceof InitializationError) {
                ThreadHelper.post(() -> showFailed(((InitializationError) trigger).getRetryAction()));
            }
        }

        @Override
        public void onMessageUpdated(ChatMessage message) {
        }

        @Override
        public void onFeedbackToggled(boolean fromCompose) {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                toggleFeedback();
            });
        }

        @Override
        public void onHelpdeskArticleOpened(HelpdeskArticleLink link) {
            ThreadHelper.post(() -> {
                if (!FragmentUtils.isFragmentActive(ContentFragment.this)) {
                    return;
                }

                showHelpdeskArticle(link);
            });
        }

        @Override
        public void onMessageDelivered(ChatMessage message) {
        }

        @Override
        public void onHelpdeskArticlesSearched(HelpdeskLink helpdeskLink) {
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registers this fragment with the shared PermissionManager for as long as it is attached;
        // onDetach removes it again.
        PermissionManager.getInstance().request(this);
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater.inflate(
                R.layout.crisp_sdk_fragment_content,
                container,
                false
        );

        loadingContainer = view.findViewById(R.id.crisp_sdk_content_loading);
        skeletonCloseButton = view.findViewById(R.id.crisp_sdk_skeleton_close_button);
        loadedContainer = view.findViewById(R.id.crisp_sdk_content_loaded);
        failedContainer = view.findViewById(R.id.crisp_sdk_content_failed);
        retryButton = view.findViewById(R.id.crisp_sdk_error_button_retry);
        cancelButton = view.findViewById(R.id.crisp_sdk_error_button_cancel);
        channelsPlaceholder = view.findViewById(R.id.crisp_sdk_fragment_channels_placeholder);
        mediaPlaceholder = view.findViewById(R.id.crisp_sdk_fragment_media_placeholder);
        feedbackPlaceholder = view.findViewById(R.id.crisp_sdk_fragment_feedback_placeholder);

        // The debug button starts hidden, and its click rechecks that the fragment is active
        // before showing the dialog on the parent fragment manager.
        FloatingActionButton fab = view.findViewById(R.id.crisp_sdk_fab_debug);
        fab.setVisibility(View.GONE);
        fab.setOnClickListener(v -> {
            if (FragmentUtils.isFragmentActive(ContentFragment.this)) {
                // Show debug dialog
                DebugDialogFragment.newInstance().show(getParentFragmentManager(), null);
            }
        });

        if (savedInstanceState == null) {
            // Child fragments are restored by the FragmentManager on recreation,
            // so they are added only once
            addFragments();
        }

        // applyTheme may set up the bottom sheet or recreate the activity. showLoading then puts
        // each new view into the loading state until onSessionChanged calls showLoaded.
        applyTheme();
        setupCloseButtons();
        showLoading();

        return view;
    }

    @Override
    public void onPause() {
        // Pairs with the registration in onResume, so this fragment receives no bus events while
        // paused.
        EventBus.getInstance().removeListener(eventListener);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getInstance().addListener(eventListener);
    }

    @Override
    public void onDetach() {
        PermissionManager.getInstance().removeRequest(this);
        super.onDetach();
    }

    /**
     * Opens a fixed address in the chat's embedded view: with openChat false and no title,
     * switchToChat takes its content-only branch.
     */
    void showGame() {
        switchToChat(false, null, "https://assets.sdk.example/game/");
    }

    /**
     * The retry listener runs the given action and returns to the loading view, which waits for
     * the next session or error event. showLoaded and showLoading clear this listener so a stale
     * action cannot run later.
     */
    private void showFailed(Runnable retry) {
        retryButton.setOnClickListener(v -> {
            retry.run();
            showLoading();
        });

        failedContainer.setVisibility(View.VISIBLE);

        loadedContainer.setVisibility(View.GONE);
        loadingContainer.setVisibility(View.GONE);
    }

    /**
     * With resetHistory true, switchToHelpdesk sends the helpdesk to its home page after the
     * commit.
     */
    void showHelpdesk(boolean resetHistory) {
        switchToHelpdesk(resetHistory, null);
    }

    private void setupCloseButtons() {
        skeletonCloseButton.setOnClickListener(v -> finishActivity());
        cancelButton.setOnClickListener(v -> finishActivity());
    }

    private void finishActivity() {
        final Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * showChat(true) opens the conversation; showChat(false) only reveals the chat and lets the
     * header match whatever overlay or embedded view is already open.
     */
    void showChat(boolean showChat) {
        switchToChat(showChat, null, null);
    }

    void showChatContent(String title, String content) {
        switchToChat(false, title, content);
    }

    /**
     * openChat takes priority, then title together with content, then content alone; with none
     * of them the header follows whatever overlay or embedded view the chat already has open.
     */
    private void switchToChat(boolean openChat, String title, String content) {
        if (!FragmentUtils.isFragmentActive(this)) {
            return;
        }

        final FragmentManager fragmentManager = getChildFragmentManager();
        // commit() throws an IllegalStateException once the state is saved, so the switch is
        // dropped instead.
        if (fragmentManager.isStateSaved()) {
            return;
        }

        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        // The helpdesk is hidden rather than removed, so it keeps its state for the next switch
        // back.
        final Fragment helpdeskFragment = fragmentManager.findFragmentByTag(HELPDESK_TAG);
        if (helpdeskFragment != null) {
            transaction.hide(helpdeskFragment);
        }

        final Fragment chatFragment = fragmentManager.findFragmentByTag(CHAT_TAG);
        if (chatFragment instanceof ChatFragment) {
            transaction.show(chatFragment);

            final Fragment fragmentHeader = fragmentManager.findFragmentByTag(HEADER_TAG);
            if (fragmentHeader instanceof HeaderFragment) {
                // The chat and header calls wait for the commit so they run after the chat
                // fragment is shown; without a HeaderFragment the chat is still shown, but none of
                // these calls happen. Example: showChatContent("Help", "<p>hi</p>") takes the
                // second branch, loading the content into the chat and showing "Help" as the
                // header title.
                transaction.runOnCommit(() -> {
                    if (openChat) {
                        ((ChatFragment) chatFragment).showConversation();
                        ((HeaderFragment) fragmentHeader).setMode(HeaderFragment.Mode.CHAT);
                    } else if (title != null && content != null) {
                        ((ChatFragment) chatFragment).loadContent(content);
                        ((HeaderFragment) fragmentHeader).showTitle(title);
                    } else if (content != null) {
                        ((ChatFragment) chatFragment).openEmbedded(content);
                        ((HeaderFragment) fragmentHeader).showEmbeddedMode();
                    } else if (((ChatFragment) chatFragment).isOverlayOpen()) {
                        ((HeaderFragment) fragmentHeader).showOverlayMode();
                    } else if (((ChatFragment) chatFragment).isEmbeddedOpen()) {
                        ((HeaderFragment) fragmentHeader).showEmbeddedMode();
                    } else {
                        ((HeaderFragment) fragmentHeader).setMode(HeaderFragment.Mode.CHAT);
                    }
                });
            }
        }

        transaction.commit();
    }

    /**
     * Switches to the helpdesk and opens the provided article
     */
    void showHelpdeskArticle(HelpdeskArticleLink payload) {
        switchToHelpdesk(false, payload);
    }

    /**
     * Mirrors switchToChat: the chat is hidden and the helpdesk shown. After the commit,
     * openHelpdesk takes priority over payload, and with neither the helpdesk keeps its current
     * page while the header still switches to helpdesk mode.
     */
    private void switchToHelpdesk(boolean openHelpdesk, HelpdeskArticleLink payload) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        final FragmentTransaction transaction = fragmentManager.beginTransaction();

        final Fragment chatFragment = fragmentManager.findFragmentByTag(CHAT_TAG);
        if (chatFragment != null) {
            transaction.hide(chatFragment);
        }

        final Fragment helpdeskFragment = fragmentManager.findFragmentByTag(HELPDESK_TAG);
        if (helpdeskFragment instanceof HelpdeskFragment) {
            transaction.show(helpdeskFragment);

            final Fragment headerFragment = fragmentManager.findFragmentByTag(HEADER_TAG);
            transaction.runOnCommit(() -> {
                if (openHelpdesk) {
                    ((HelpdeskFragment) helpdeskFragment).showHome();
                } else if (payload != null) {
                    ((HelpdeskFragment) helpdeskFragment).openArticle(payload);
                }

                if (headerFragment instanceof HeaderFragment) {
                    ((HeaderFragment) headerFragment).setMode(HeaderFragment.Mode.HELPDESK);
                }
            });
        }

        transaction.commit();
    }

    /**
     * Hides the media placeholder
     */
    private void hideMedia() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        final Fragment mediaFragment = fragmentManager.findFragmentById(
                R.id.crisp_sdk_fragment_media_placeholder
        );
        if (mediaFragment != null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(mediaFragment);
            // The placeholder stays visible for the theme's motionDurationShort4, read as
            // milliseconds with 200 as fallback, and collapses only after that delay.
            transaction.runOnCommit(() -> {
                final TypedArray a = mediaPlaceholder.getContext().getTheme().obtainStyledAttributes(
                        new int[]{com.google.android.material.R.attr.motionDurationShort4}
                );
                final int motionDurationShort4 = a.getInt(0, 200);
                a.recycle();
                mediaPlaceholder.postDelayed(
                        () -> mediaPlaceholder.setVisibility(View.GONE),
                        motionDurationShort4);
            });
            transaction.commit();
        } else {
            // Without a media fragment there is nothing to remove, so the placeholder collapses
            // immediately.
            mediaPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * Hides the feedback placeholder
     */
    private void hideFeedback() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        final Fragment feedbackFragment = fragmentManager.findFragmentById(
                R.id.crisp_sdk_fragment_feedback_placeholder
        );
        if (feedbackFragment != null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(feedbackFragment);
            // Follows the same delayed-collapse pattern as hideMedia; onSessionChanged also calls
            // it when a session becomes resolved.
            transaction.runOnCommit(() -> {
                final TypedArray a = feedbackPlaceholder.getContext().getTheme().obtainStyledAttributes(
                        new int[]{com.google.android.material.R.attr.motionDurationShort4}
                );
                final int motionDurationShort4 = a.getInt(0, 200);
                a.recycle();
                feedbackPlaceholder.postDelayed(
                        () -> feedbackPlaceholder.setVisibility(View.GONE),
                        motionDurationShort4);
            });
            transaction.commit();
        } else {
            feedbackPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the Carousel Channel selection container
     */
    private void showChannels(List<ContactInfo.Channel> channels) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        // A channels fragment is created only when none sits in the placeholder, so a later call
        // with a different list just re-shows the existing one. After an add, the placeholder
        // becomes visible only once the commit has run.
        if (fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_channels_placeholder) == null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(
                    R.id.crisp_sdk_fragment_channels_placeholder,
                    new ChannelsFragment(channels)
            );
            transaction.runOnCommit(() -> channelsPlaceholder.setVisibility(View.VISIBLE));
            transaction.commit();
        } else {
            channelsPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Dismisses the gallery dialog if it is shown
     */
    private void dismissGallery() {
        if (!FragmentUtils.isFragmentActive(this)) {
            return;
        }

        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        final Fragment galleryDialogFragment = fragmentManager.findFragmentByTag(GALLERY_TAG);
        // Only a dialog of the expected type found under GALLERY_TAG is dismissed.
        if (galleryDialogFragment instanceof GalleryDialogFragment) {
            ((GalleryDialogFragment) galleryDialogFragment).dismiss();
        }
    }

    /**
     * Shows the gallery dialog for the file, unless one is already shown
     */
    private void showGallery(FileMessageContent file) {
        if (!FragmentUtils.isFragmentActive(this)) {
            return;
        }

        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        // An existing gallery under GALLERY_TAG blocks a second one, so a file selected while a
        // gallery is open is ignored.
        if (fragmentManager.findFragmentByTag(GALLERY_TAG) == null) {
            final GalleryDialogFragment galleryDialogFragment =
                    GalleryDialogFragment.newInstance(file);
            galleryDialogFragment.show(fragmentManager, GALLERY_TAG);
        }
    }

    /**
     * Hides the Carousel Channel selection container
     */
    private void hideChannels() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        final Fragment channelsFragment = fragmentManager.findFragmentById(
                R.id.crisp_sdk_fragment_channels_placeholder
        );
        if (channelsFragment != null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(channelsFragment);
            transaction.runOnCommit(() -> {
                // Channels collapse after motionDurationShort3, with a 150 ms fallback, which is
                // shorter than the delay used for the media and feedback panels.
                final TypedArray a = channelsPlaceholder.getContext().getTheme().obtainStyledAttributes(
                        new int[]{com.google.android.material.R.attr.motionDurationShort3}
                );
                final int motionDurationShort3 = a.getInt(0, 150);
                a.recycle();
                channelsPlaceholder.postDelayed(
                        () -> channelsPlaceholder.setVisibility(View.GONE),
                        motionDurationShort3);
            });
            transaction.commit();
        } else {
            channelsPlaceholder.setVisibility(View.GONE);
        }
    }

    /**
     * Adds the {@link HeaderFragment}, a hidden {@link HelpdeskFragment} and a {@link ChatFragment}
     */
    private void addFragments() {
        // Helpdesk and chat share the content placeholder, and the helpdesk is added hidden so the
        // chat shows first. commitNow applies the adds synchronously, so the tags resolve for any
        // switch that follows. Run only once per saved state, hence the savedInstanceState check
        // in onCreateView.
        final FragmentManager fragmentManager = getChildFragmentManager();

        final FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(
                R.id.crisp_sdk_fragment_header_placeholder,
                new HeaderFragment(),
                HEADER_TAG
        );
        final HelpdeskFragment helpdeskFragment = new HelpdeskFragment();
        transaction.add(
                R.id.crisp_sdk_fragment_content_placeholder,
                helpdeskFragment,
                HELPDESK_TAG
        ).hide(helpdeskFragment);
        transaction.add(
                R.id.crisp_sdk_fragment_content_placeholder,
                new ChatFragment(),
                CHAT_TAG
        );
        transaction.commitNow();
    }

    /**
     * Shows the loaded content
     */
    private void showLoaded() {
        // The three state containers are shown one at a time, and clearing the retry listener
        // drops the action set by showFailed.
        loadedContainer.setVisibility(View.VISIBLE);

        loadingContainer.setVisibility(View.GONE);
        failedContainer.setVisibility(View.GONE);

        retryButton.setOnClickListener(null);
    }

    /**
     * Shows the feedback placeholder
     */
    private void showFeedback() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        // Adding a fragment here is what makes isFeedbackShown return true, which in turn decides
        // the next toggleFeedback.
        if (fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder) == null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.crisp_sdk_fragment_feedback_placeholder, new FeedbackFragment());
            transaction.runOnCommit(() -> feedbackPlaceholder.setVisibility(View.VISIBLE));
            transaction.commit();
        } else {
            feedbackPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the view when the app starts loading
     */
    private void showLoading() {
        loadingContainer.setVisibility(View.VISIBLE);

        loadedContainer.setVisibility(View.GONE);
        failedContainer.setVisibility(View.GONE);

        retryButton.setOnClickListener(null);
    }

    /**
     * Shows the media placeholder
     */
    private void showMedia() {
        final FragmentManager fragmentManager = getChildFragmentManager();
        if (fragmentManager.isStateSaved()) {
            return;
        }

        if (fragmentManager.findFragmentById(R.id.crisp_sdk_fragment_media_placeholder) == null) {
            final FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.crisp_sdk_fragment_media_placeholder, new MediaFragment());
            transaction.runOnCommit(() -> mediaPlaceholder.setVisibility(View.VISIBLE));
            transaction.commit();
        } else {
            mediaPlaceholder.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Toggles the feedback placeholder
     */
    private void toggleFeedback() {
        // The check looks at child-fragment presence, not at whether the placeholder is visible.
        if (isFeedbackShown()) {
            hideFeedback();
        } else {
            showFeedback();
        }
    }

    /**
     * Toggles the media placeholder
     */
    private void toggleMedia() {
        if (isMediaShown()) {
            hideMedia();
        } else {
            showMedia();
        }
    }

    /**
     * Reports whether a fragment is attached to the placeholder, not whether the placeholder is
     * visible; isMediaShown works the same way for media.
     */
    private boolean isFeedbackShown() {
        return getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_feedback_placeholder) != null;
    }

    private boolean isMediaShown() {
        return getChildFragmentManager().findFragmentById(R.id.crisp_sdk_fragment_media_placeholder) != null;
    }

    private void requestNotificationPermission() {
        // POST_NOTIFICATIONS is a runtime permission only from API 33, so on older versions no
        // request is made.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Context context = requireContext();
            // The rationale shows a title with the app name, an explanation, the theme's regular
            // color and two button labels; LAUNCH_PERMISSION is the action chosen for that
            // rationale.
            PermissionManager.getInstance().requestPermissions(
                    this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    context.getString(R.string.crisp_sdk_permission_notification_title, AppNameProvider.getAppName(context)),
                    context.getString(R.string.crisp_sdk_permission_notification_why),
                    Labels.ThemeColor.getThemeColor().getRegular(context),
                    context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_ok),
                    context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_nothanks),
                    PermissionManager.RationaleAction.LAUNCH_PERMISSION,
                    result -> {
                        // The bus is told of the reply whatever the result, and token setup is
                        // retried only while the fragment is active, since it calls
                        // requireContext.
                        EventBus.getInstance().onNotificationPermissionReplied();

                        if (FragmentUtils.isFragmentActive(this)) {
                            // Try to post the notification token again
                            setupNotifications();
                        }
                    });
        }
    }

    private void setupNotifications() {
        // Does nothing unless Firebase is configured. FCM is initialized with the cached settings
        // when there are any; a cached token is sent over the bus, otherwise a new token is
        // fetched and sent only if it is non-null.
        if (CrispNotificationClient.isFirebaseConfigured()) {
            final Context context = requireContext();

            final CrispCache cache = CrispCache.obtain(context);
            final SettingsEvent event = cache.getSettings();
            if (event != null) {
                CrispNotificationClient.initFcm(context, event.getWebsiteId(), event.websiteName);
            }

            final String existingToken = cache.getNotificationToken();
            if (existingToken != null) {
                EventBus.getInstance().sendFcmToken(context, existingToken);
            } else {
                CrispNotificationClient.fetchToken(token -> {
                    if (token != null) {
                        CrispNotificationClient.sendTokenToCrisp(context, token);
                    }
                });
            }
        }
    }

    /**
     * Only acts inside ChatActivity. A themeId of 0 means no theme has been resolved yet: the
     * first call stores the resolved theme and sets up the bottom sheet, and later calls, such as
     * those from onSettings, recreate the activity only when the newly resolved theme differs from
     * the stored one.
     */
    private void applyTheme() {
        final FragmentActivity activity = requireActivity();
        if (activity instanceof ChatActivity) {
            if (themeId == 0) {
                themeId = Labels.resolveTheme(activity);
                ((ChatActivity) activity).setupBottomSheet();
            } else {
                // Recreate the activity when the theme has changed
                final int newThemeId = Labels.resolveTheme(activity);
                if (newThemeId != themeId) {
                    activity.recreate();
                }
            }
        }
    }
}
