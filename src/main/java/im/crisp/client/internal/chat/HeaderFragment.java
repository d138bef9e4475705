/*
 * Builds the chatbox header from the theme color and from the cached settings and session, and
 * keeps it current from event bus callbacks while the fragment is resumed. Clicks on the tabs and
 * on the back, close and channels buttons only post requests to the event bus. setMode, showTitle,
 * showEmbeddedMode and showOverlayMode, called from this package, switch between the tab layout
 * and the back-button layout. The selected tab is kept in mode so that a settings refresh can
 * redraw it.
 */
package im.crisp.client.internal.chat;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;

import im.crisp.client.R;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.decoration.SpacingItemDecoration;
import im.crisp.client.internal.header.OperatorAdapter;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.scheduling.ColorHelper;
import im.crisp.client.internal.scheduling.FragmentUtils;
import im.crisp.client.internal.scheduling.ThreadHelper;
import im.crisp.client.internal.utils.Labels;

import java.util.Collections;
import java.util.List;

/**
 * The chatbox header: operators, website name and availability, the chat/helpdesk tabs, a back
 * button for the content and embedded pages, the channels and close buttons.
 */
public final class HeaderFragment extends Fragment {

    public enum Mode {
        CHAT,
        HELPDESK
    }

    private View root;
    private RecyclerView operatorsList;
    private TextView titleView;
    private TextView statusView;
    private MaterialButton chatButton;
    private MaterialButton helpdeskButton;
    private MaterialButton backButton;
    private MaterialButton channelsButton;
    private MaterialButton closeButton;

    /**
     * Starts on the chat tab; onCreateView and each settings event pass it back to setMode.
     */
    private Mode mode = Mode.CHAT;

    private final EventBus.Listener eventListener = new EventBus.Listener() {
        @Override
        public void onSessionChanged(SessionJoinedEvent session) {
            // Callbacks are posted through ThreadHelper and dropped if the fragment is no longer
            // active when they run, because they write to the header's views.
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(HeaderFragment.this)) {
                    showSession(session);
                }
            });
        }

        @Override
        public void onSettings(SettingsEvent settings) {
            // New settings can change the theme color, the website name or whether a helpdesk
            // exists, so the theme is applied again and the current tab redrawn; setMode also
            // hides the back button.
            ThreadHelper.post(() -> {
                if (FragmentUtils.isFragmentActive(HeaderFragment.this)) {
                    applyTheme();
                    setMode(mode);
                }
            });
        }
    };

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        root = inflater.inflate(R.layout.crisp_sdk_fragment_header, container, false);
        operatorsList = root.findViewById(R.id.crisp_sdk_header_operators);
        titleView = root.findViewById(R.id.crisp_sdk_header_title);
        statusView = root.findViewById(R.id.crisp_sdk_header_status);
        chatButton = root.findViewById(R.id.crisp_sdk_header_mode_chat);
        helpdeskButton = root.findViewById(R.id.crisp_sdk_header_mode_helpdesk);
        backButton = root.findViewById(R.id.crisp_sdk_header_back);
        channelsButton = root.findViewById(R.id.crisp_sdk_header_channels);
        closeButton = root.findViewById(R.id.crisp_sdk_header_close);

        operatorsList.setLayoutManager(new LinearLayoutManager(requireContext(), RecyclerView.HORIZONTAL, false));
        // Avatars overlap by a quarter of their 44dp size.
        operatorsList.addItemDecoration(new SpacingItemDecoration(11));

        chatButton.setOnClickListener(v -> EventBus.getInstance().requestChat());
        // Back leaves the content or embedded page the same way the chat tab does, by asking the
        // bus for the chat.
        backButton.setOnClickListener(v -> EventBus.getInstance().requestChat());
        helpdeskButton.setOnClickListener(v -> EventBus.getInstance().requestHelpdesk());
        closeButton.setOnClickListener(v -> EventBus.getInstance().requestClose());
        // Passes the cached contact channels to the bus. With no settings or no contact info the
        // click does nothing, and applyTheme hides the button in that case.
        channelsButton.setOnClickListener(v -> {
            final SettingsEvent settings = CrispCache.getInstance().getSettings();
            if (settings != null && settings.getContactInfo() != null) {
                EventBus.getInstance().setEntries(settings.getContactInfo().getChannels());
            }
        });

        // Applies the theme first, then the cached session, which may be null, then the tabs for
        // the stored mode, so a re-created view shows the last selected tab.
        applyTheme();
        showSession(CrispCache.getInstance().getSession());
        setMode(mode);
        return root;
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

    /**
     * The regular theme color fills the header, and the reverse color is used for all text and
     * icons so they stay readable on it.
     */
    private void applyTheme() {
        final Context context = requireContext();
        final Labels.ThemeColor themeColor = Labels.ThemeColor.getThemeColor();
        final int color = themeColor.getRegular(context);
        final int reverse = themeColor.getReverse(context);
        root.setBackgroundColor(color);
        titleView.setTextColor(reverse);
        statusView.setTextColor(reverse);
        for (MaterialButton button : new MaterialButton[]{chatButton, helpdeskButton, backButton, channelsButton, closeButton}) {
            button.setTextColor(reverse);
            button.setIconTint(ColorHelper.createSolidColorStateList(reverse));
        }
        chatButton.setText(Labels.ThemeStrings.getChatModeLabel(context));
        helpdeskButton.setText(Labels.ThemeStrings.getHelpdeskModeLabel(context));
        channelsButton.setContentDescription(Labels.ThemeStrings.getChannelsLabel(context));

        final SettingsEvent settings = CrispCache.getInstance().getSettings();
        // The channels button is shown only when cached settings with contact info exist, the same
        // check its click handler makes.
        channelsButton.setVisibility(settings != null && settings.getContactInfo() != null ? View.VISIBLE : View.GONE);
    }

    private void showSession(@Nullable SessionJoinedEvent session) {
        // At most one operator is listed, the session's own; a null session or a null operator
        // gives an empty avatar list.
        final Operator operator = session != null ? session.getOperator() : null;
        final List<Operator> operators = operator != null ? Collections.singletonList(operator) : Collections.emptyList();
        // Each call replaces the old adapter with a new one, given the list and its size of zero
        // or one.
        operatorsList.setAdapter(new OperatorAdapter(operators, operators.size()));
        // Shows online only when a session exists and reports users available; a null session
        // shows the away text.
        statusView.setText(session != null && session.isUsersAvailable()
                ? Labels.ThemeStrings.getStatusOnline(requireContext())
                : Labels.ThemeStrings.getStatusAway(requireContext()));
    }

    /**
     * Shows the tabs, with the given one selected; the helpdesk tab only when the website has one.
     */
    void setMode(Mode mode) {
        this.mode = mode;
        final SettingsEvent settings = CrispCache.getInstance().getSettings();
        // The title is the website name, or is cleared when no settings are cached yet.
        titleView.setText(settings != null ? settings.websiteName : null);
        chatButton.setVisibility(View.VISIBLE);
        // The unselected tab is dimmed to 60% opacity, and both tabs stay clickable.
        chatButton.setAlpha(mode == Mode.CHAT ? 1f : 0.6f);
        // The helpdesk tab needs cached settings with the helpdesk enabled, while the chat tab is
        // always shown.
        helpdeskButton.setVisibility(settings != null && settings.isHelpdeskEnabled() ? View.VISIBLE : View.GONE);
        helpdeskButton.setAlpha(mode == Mode.HELPDESK ? 1f : 0.6f);
        backButton.setVisibility(View.GONE);
    }

    /**
     * Shows a content page title, with a back button instead of the tabs
     */
    void showTitle(String title) {
        // Hides the tabs first; the title then replaces the website name until setMode runs again.
        showOverlayMode();
        titleView.setText(title);
    }

    void showEmbeddedMode() {
        // Runs after showOverlayMode because that call resets the back button to the generic text;
        // the stop-game label then replaces it.
        showOverlayMode();
        backButton.setText(Labels.ThemeStrings.getGameStopLabel(requireContext()));
    }

    /**
     * Changes only the tabs and the back button; the title, channels and close buttons keep their
     * state.
     */
    void showOverlayMode() {
        chatButton.setVisibility(View.GONE);
        helpdeskButton.setVisibility(View.GONE);
        backButton.setText(R.string.crisp_sdk_header_back);
        backButton.setVisibility(View.VISIBLE);
    }
}
