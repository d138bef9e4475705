package im.crisp.client.external;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

import im.crisp.client.R;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.bus.CrispSocket;
import im.crisp.client.internal.error.ErrorLog;
import im.crisp.client.internal.lifecycle.LifecycleNotifier;
import im.crisp.client.internal.scheduling.ThreadHelper;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.chat.ContentFragment;
import im.crisp.client.internal.utils.Labels;
import im.crisp.client.internal.ui.WindowInsetsListener;

/**
 * Activity implementation for the chatbox UI
 */
public final class ChatActivity extends AppCompatActivity {

    private BottomSheetBehavior<FrameLayout> bottomSheet;

    /**
     * Handle new input intent
     *
     * @param intent The intent to parse and handle
     * @param shouldOpen Indicate if the chat fragment should be added. False if the activity is already
     *                   there, and a new intent is performed (ie. notification push tap)
     */
    private void handleIntent(@NonNull Intent intent,
                             final boolean shouldOpen) {
        final boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        String newSession = null;

        // A notification intent for a session other than the current one takes this branch and
        // returns early, so the resume path below (socket request, fragment add) never runs for
        // it.
        if (CrispNotificationClient.isCrispIntent(intent) && !CrispNotificationClient.isCurrentSession(this, intent)) {
            final String website = CrispNotificationClient.getWebsite(intent);
            final String session = CrispNotificationClient.getSessionId(intent);

            if (website != null && session != null) {
                newSession = session + " (website: " + website + ") ";
            }

            if (CrispNotificationClient.isSessionExist(this, intent)) {
                // Session details only reach the log at DEBUG level or above; otherwise the
                // message reads "Session exists".
                Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (debug ? newSession : "") + "exists, switching website and opening chatbox...");

                // Removing the old fragment first and reconfiguring on commit re-enters
                // handleIntent with shouldOpen true, which adds a fresh content fragment for the
                // new website.
                replaceChatFragment(intent);
            } else {
                Crisp.log(Logger.Level.WARN, "Crisp", "Session " + (debug ? newSession : "") + "not found, abort chatbox opening...");

                // The activity closes instead of showing an empty chatbox when the notified
                // session is not stored on this device.
                finish();
            }

            return;
        }

        final CrispCache cache = CrispCache.obtain(this);
        final String website = cache.loadWebsite();
        // With no configured website the session lookup is skipped, and the log below shows "null"
        // in debug mode.
        final SessionJoinedEvent session = website != null ? cache.getSessionFor(website) : null;
        if (website != null && session != null) {
            newSession = session.getSessionId() + " (website: " + website + ")";
        }

        Crisp.log(Logger.Level.INFO, "Crisp", "Resuming session " + (debug ? newSession : "") + "...");

        CrispSocket.requestInstance(true);

        // False after a configuration change or on a new intent, because the fragment is already
        // present then; adding again would stack a second ContentFragment.
        if (shouldOpen) {
            showChatFragment();
        }
    }

    /**
     * Expand the bottom drawer
     */
    private void expandBottomSheet() {
        bottomSheet.setState(BottomSheetBehavior.STATE_EXPANDED);
    }

    /**
     * Ensure the chat fragment is displayed
     */
    private void showChatFragment() {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();

        ContentFragment fragment = new ContentFragment();
        transaction.add(R.id.crisp_sdk_fragment_content_placeholder, fragment);

        // Committed synchronously so the fragment is attached before any later lookup by the
        // placeholder id.
        transaction.commitNow();
    }

    /**
     * Set up the bottom drawer, expand it and close the activity once it is hidden
     */
    public void setupBottomSheet() {
        FrameLayout bottomSheetView = findViewById(R.id.crisp_sdk_bottomsheet);
        bottomSheet = BottomSheetBehavior.from(bottomSheetView);
        // Starts hidden and is expanded on the next loop turn, so the sheet animates up rather
        // than appearing fully open.
        bottomSheet.setState(BottomSheetBehavior.STATE_HIDDEN);
        // With collapsing skipped, a downward drag goes straight to hidden, which closes the
        // activity through the callback below.
        bottomSheet.setSkipCollapsed(true);
        bottomSheet.addBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
            @Override
            public void onStateChanged(@NonNull View bottomSheet, int newState) {
                if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                    finish();
                    // Zero animations stop a second exit transition from playing after the sheet
                    // has already slid away.
                    overridePendingTransition(0, 0);
                }
            }

            @Override
            public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                // no-op
            }
        });

        // A zero delay still defers the expansion until after the current layout pass.
        ThreadHelper.postDelayed(this::expandBottomSheet, 0L);
    }

    /*
     * L I F E C Y C L E
     */

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Runs before super.onCreate; if no website is cached it only calls finish, so the rest of
        // onCreate still runs.
        ensureConfigured();

        Crisp.setAppContext(this);

        super.onCreate(savedInstanceState);

        int style = Labels.resolveTheme(this);
        this.setTheme(style);
        setContentView(R.layout.crisp_sdk_activity_chat);

        // Apply window insets to the overlay
        Window window = getWindow();
        View overlay = findViewById(R.id.crisp_sdk_overlay);
        WindowInsetsListener windowInsetsListener = new WindowInsetsListener(window);
        ViewCompat.setOnApplyWindowInsetsListener(overlay, windowInsetsListener);
        ViewCompat.setWindowInsetsAnimationCallback(overlay, windowInsetsListener);

        // savedInstanceState is null only on first creation; after recreation the fragment manager
        // restores the fragment itself.
        handleIntent(getIntent(), savedInstanceState == null);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        handleIntent(intent, false);
    }

    @Override
    protected void onPause() {
        // Closing is reported before super.onPause and opening after super.onPostResume, so the
        // chatbox counts as open only while fully resumed.
        Crisp.onChatboxClosed(this);
        LifecycleNotifier.unregisterNetworkCallback(getApplicationContext());

        super.onPause();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        LifecycleNotifier.registerNetworkCallback(getApplicationContext());
        Crisp.onChatboxOpened(this);
    }

    /**
     * Replace current chatbox content fragment
     *
     * @param intent The intent to read from for data fetching
     */
    private void replaceChatFragment(@NonNull Intent intent) {
        final FragmentManager manager = getSupportFragmentManager();
        final Fragment fragment = manager.findFragmentById(R.id.crisp_sdk_fragment_content_placeholder);
        if (fragment != null) {
            final FragmentTransaction transaction = manager.beginTransaction();
            transaction.remove(fragment);
            // runOnCommit fires only once the removal is applied, so the new configuration never
            // sees the old fragment; it is posted, since the fragment manager is still executing
            // then and the new content fragment is added with commitNow.
            transaction.runOnCommit(() -> ThreadHelper.post(() -> configureFromIntent(intent)));
            transaction.commitNow();
        } else {
            configureFromIntent(intent);
        }
    }

    /**
     * Ensure the current context has been initialized
     */
    private void ensureConfigured() {
        CrispCache cache = CrispCache.obtain(getApplicationContext());
        String website = cache.loadWebsite();

        if (website == null) {
            Crisp.logException("Crisp", new ErrorLog(ErrorLog.NOT_CONFIGURED_MESSAGE));
            finish();
        }
    }

    /**
     * Configure the application and refresh display for new details
     *
     * @param intent The intent to read the website from
     */
    private void configureFromIntent(Intent intent) {
        // The notification's website replaces the current configuration before the intent is
        // handled again.
        Crisp.configure(this, CrispNotificationClient.getWebsite(intent));

        handleIntent(intent, true);
    }
}
