/*
 * Turns Firebase Cloud Messaging data pushes into system notifications for the chat SDK. A payload
 * is treated as the SDK's own when its "sender" entry is "crisp". handleNotification checks that
 * notifications are enabled and allowed and that the payload's website and session match a session
 * held in CrispCache; it then posts one notification per website, tagged with the website id,
 * whose tap intent carries the sender, website and session extras. The intent readers
 * (isCrispIntent, isCurrentSession, isSessionExist, openChatbox) read those same extras, so they
 * must use the keys that putSessionExtras writes. initFcm has to run first so that the website's
 * channel exists on Android 8 and later.
 */
package im.crisp.client.external.notification;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;

import im.crisp.client.R;
import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.cache.Preferences;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.scheduling.PermissionManager;
import im.crisp.client.internal.scheduling.ResourceUtils;
import im.crisp.client.internal.theme.ThemeProvider;

import java.util.Date;
import java.util.Map;
import java.util.Objects;

public final class CrispNotificationClient {
    public enum PermissionStatus {
        NONE,
        ASKED,
        REPLIED
    }

    /**
     * Receives the registration token from fetchToken, or null when the fetch failed or returned
     * no token.
     */
    public interface TokenCallback {
        void onToken(@Nullable String token);
    }

    /**
     * The same keys name both the entries of the push data map and the extras put on the tap
     * intent, so the data map and the intent must use the same key names.
     */
    private static final String TITLE_KEY = "title";
    private static final String BODY_KEY = "body";
    private static final String WEBSITE_ID_KEY = "website_id";
    private static final String SESSION_ID_KEY = "session_id";
    private static final String SENDER_KEY = "sender";
    private static final String CRISP_SENDER = "crisp";
    /**
     * Stored per website in Preferences as the channel version; createChannel builds the channel
     * only while the stored version is below this value, so raising it would make the next initFcm
     * create the channels again.
     */
    private static final int CHANNEL_CREATED_MARK = 1;

    /**
     * These are the manifest meta-data keys that Firebase uses for its default notification icon
     * and color, so an app's Firebase defaults also apply to these notifications; both values are
     * read as resource ids.
     */
    private static final String DEFAULT_ICON_META_KEY = "com.google.firebase.messaging.default_notification_icon";
    private static final String DEFAULT_COLOR_META_KEY = "com.google.firebase.messaging.default_notification_color";

    /**
     * Returns null when the intent has no session extra, for example an intent that
     * putSessionExtras did not fill.
     */
    public static String getSessionId(@NonNull Intent intent) {
        return intent.getStringExtra(SESSION_ID_KEY);
    }

    public static String getWebsite(@NonNull Intent intent) {
        return intent.getStringExtra(WEBSITE_ID_KEY);
    }

    /**
     * Turns on FCM auto-init so a registration token gets generated, then makes sure this
     * website's notification channel exists.
     */
    public static void initFcm(Context context, String websiteId, String websiteName) {
        Crisp.log(Logger.Level.INFO, "Crisp", "FCM init");
        FirebaseMessaging.getInstance().setAutoInitEnabled(true);
        createChannel(context, websiteId, websiteName);
    }

    /**
     * Calls equals on the constant, so an intent with no sender extra returns false instead of
     * throwing.
     */
    public static boolean isCrispIntent(@NonNull Intent intent) {
        return CRISP_SENDER.equals(intent.getStringExtra(SENDER_KEY));
    }

    public static boolean isCrispNotification(@NonNull RemoteMessage remoteMessage) {
        return isCrispNotification(remoteMessage.getData());
    }

    /**
     * Both the website and the session must equal the cached current ones; see
     * matchesCurrentSession for how missing values compare.
     */
    public static boolean isCurrentSession(@NonNull Context context, @NonNull Intent intent) {
        return matchesCurrentSession(context, intent.getStringExtra(WEBSITE_ID_KEY), intent.getStringExtra(SESSION_ID_KEY));
    }

    /**
     * FirebaseApp.getInstance throws IllegalStateException when no default Firebase app has been
     * initialized; that case is reported as false with a warning instead of passing the exception
     * on.
     */
    public static boolean isFirebaseConfigured() {
        try {
            FirebaseApp.getInstance();
            return true;
        } catch (IllegalStateException illegalStateException) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Firebase is not configured, notifications are disabled.");
            return false;
        }
    }

    /**
     * The callback runs exactly once per call: with the token when the task succeeds with a
     * non-null result, otherwise with null after a warning. The token itself is logged only when
     * the log level is DEBUG or finer.
     */
    public static void fetchToken(@NonNull TokenCallback tokenCallback) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            String token = null;
            if (task.isSuccessful()) {
                token = task.getResult();
                if (token != null) {
                    boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
                    Crisp.log(Logger.Level.INFO, "Crisp", "FCM registration token fetched" + (debug ? " " + token : ""));
                    tokenCallback.onToken(token);
                    return;
                }
            }

            // The exception can be null here when the task succeeded but gave a null token, so the
            // cause suffix is added only when a message exists.
            Throwable exception = task.getException();
            String exceptionMessage = exception != null ? exception.getLocalizedMessage() : null;
            Crisp.log(Logger.Level.WARN, "Crisp", "FCM registration token fetch failed" + (exceptionMessage != null ? " (cause: " + exceptionMessage + ")" : ""));
            tokenCallback.onToken(token);
        });
    }

    /**
     * True when the session cached for the intent's website has the intent's session id; an intent
     * with no website extra gives false.
     */
    public static boolean isSessionExist(@NonNull Context context, @NonNull Intent intent) {
        return hasSession(context, intent.getStringExtra(WEBSITE_ID_KEY), intent.getStringExtra(SESSION_ID_KEY));
    }

    /**
     * Takes one of three paths: if the intent matches the current session, it opens the chat; if a
     * session is cached for another website, it calls Crisp.configure with that website before
     * opening; otherwise it returns false. The website and session ids appear in the logs only at
     * DEBUG level.
     */
    public static boolean openChatbox(@NonNull Context context, @NonNull Intent intent) {
        if (!isCrispIntent(intent)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Intent is not a Crisp one, abort chatbox opening...");
            return false;
        }

        String websiteId = intent.getStringExtra(WEBSITE_ID_KEY);
        String sessionId = intent.getStringExtra(SESSION_ID_KEY);
        boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        String identifier = websiteId != null && sessionId != null ? sessionId + " " + "(website: " + websiteId + ") " : null;
        if (matchesCurrentSession(context, websiteId, sessionId)) {
            Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (debug ? identifier : "") + "is current, opening chatbox...");
            context.startActivity(new Intent(context, ChatActivity.class));
            return true;
        } else if (hasSession(context, websiteId, sessionId)) {
            Crisp.log(Logger.Level.INFO, "Crisp", "Session " + (debug ? identifier : "") + "exists, switching website and opening chatbox...");
            Crisp.configure(context, websiteId);
            context.startActivity(new Intent(context, ChatActivity.class));
            return true;
        } else {
            Crisp.log(Logger.Level.WARN, "Crisp", "Session " + (debug ? identifier : "") + "not found, abort chatbox opening...");
            return false;
        }
    }

    /**
     * Forwards the token to Crisp only when CrispCache.setNotificationToken returns true, so a
     * call where the cache returns false sends nothing.
     */
    public static void sendTokenToCrisp(@NonNull Context context, @NonNull String token) {
        if (CrispCache.obtain(context).setNotificationToken(token)) {
            Crisp.forwardTokenId(context, token);
        }
    }

    /**
     * POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); on older
     * versions posting needs no grant, so this returns true.
     */
    public static boolean hasNotificationPermission(@NonNull Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true;
        }

        return PermissionManager.getInstance()
                .isPermissionGranted(context, Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * These convenience overloads fill in no back stack (null) and a logged-in user (true), and
     * they all end in the Map-based handleNotification with four arguments.
     */
    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage remoteMessage) {
        handleNotification(context, remoteMessage, null, true);
    }

    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage remoteMessage, boolean isUserLoggedIn) {
        handleNotification(context, remoteMessage, null, isUserLoggedIn);
    }

    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage remoteMessage, @Nullable TaskStackBuilder backStack) {
        handleNotification(context, remoteMessage, backStack, true);
    }

    public static void handleNotification(@NonNull Context context, @NonNull RemoteMessage remoteMessage, @Nullable TaskStackBuilder backStack, boolean isUserLoggedIn) {
        handleNotification(context, remoteMessage.getData(), backStack, isUserLoggedIn);
    }

    /**
     * Like isCrispIntent, a map with no sender entry returns false.
     */
    public static boolean isCrispNotification(@NonNull Map<String, String> data) {
        return CRISP_SENDER.equals(data.get(SENDER_KEY));
    }

    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> data) {
        handleNotification(context, data, null, true);
    }

    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> data, boolean isUserLoggedIn) {
        handleNotification(context, data, null, isUserLoggedIn);
    }

    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> data, @Nullable TaskStackBuilder backStack) {
        handleNotification(context, data, backStack, true);
    }

    /**
     * Steps, in order: stop if the user disabled notifications or the permission is missing; stop
     * if the payload's session does not match the cached session for its website; build the
     * notification on the website's channel; post it under the website id as tag; then call
     * Crisp.onNotificationReceived. Returning early skips that final call.
     */
    public static void handleNotification(@NonNull Context context, @NonNull Map<String, String> data, @Nullable TaskStackBuilder backStack, boolean isUserLoggedIn) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        if (!notificationManager.areNotificationsEnabled() || !hasNotificationPermission(context)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Notifications are disabled or permission is denied");
            return;
        }

        String title = data.get(TITLE_KEY);
        String body = data.get(BODY_KEY);
        String websiteId = data.get(WEBSITE_ID_KEY);
        String sessionId = data.get(SESSION_ID_KEY);
        // hasSession returns false for a null website id, so a payload without website_id is
        // dropped here, before any code below uses the website id.
        if (!hasSession(context, websiteId, sessionId)) {
            boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.WARN, "Crisp", "Notification session " + (debug ? sessionId + " " + "(website: " + websiteId + ") " : "") + "not found, ignoring...");
            return;
        }

        // Uses the same resource format and website id as createChannel, so the notification is
        // posted on the channel created by initFcm for this website.
        String channelId = context.getString(R.string.crisp_sdk_notification_channel_id, websiteId);

        int smallIcon = getNotificationIcon(context);
        int notificationColor = getNotificationColor(context, websiteId);

        // When a notification for this website is already shown, the new one replaces it through
        // the same tag at the notify call, and the body gets a prefix; for example a body "Hi"
        // becomes "[…]\nHi".
        String contentText = (hasActiveNotification(context, websiteId) ? "[…]\n" : "") + body;

        // The lights blink 500 ms on and 2000 ms off. On Android 8 and later the channel's
        // importance and sound take over from the priority and sound set here.
        Notification notification = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(contentText)
                .setWhen(new Date().getTime())
                .setShowWhen(true)
                .setAutoCancel(true)
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setContentIntent(createContentIntent(context, backStack, isUserLoggedIn, websiteId, sessionId))
                .setColor(notificationColor)
                .setLights(notificationColor, 500, 2000)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setSound(getSoundUri(context))
                .setDefaults(Notification.DEFAULT_ALL)
                .build();

        // Tag websiteId with id 0 gives each website a single notification slot, so a new message
        // from the same website replaces the one already shown.
        notificationManager.notify(websiteId, 0, notification);
        Crisp.onNotificationReceived(data);
    }

    /**
     * Uses the icon from Firebase's default-icon meta-data when the app declares one, and
     * otherwise the SDK's own drawable, both when the key is missing and when no meta-data can be
     * read.
     */
    private static int getNotificationIcon(Context context) {
        Bundle metaData = getMetaData(context);
        return metaData != null ? metaData.getInt(DEFAULT_ICON_META_KEY, R.drawable.crisp_sdk_notification_icon) : R.drawable.crisp_sdk_notification_icon;
    }

    /**
     * A color resource id of 0 means none was declared in the meta-data; the color then comes from
     * the theme of this website through ThemeProvider.
     */
    private static int getNotificationColor(Context context, String websiteId) {
        Bundle metaData = getMetaData(context);
        int sdkColorResId = metaData != null ? metaData.getInt(DEFAULT_COLOR_META_KEY, 0) : 0;
        return sdkColorResId != 0 ? context.getResources().getColor(sdkColorResId) : ThemeProvider.INSTANCE.getThemeColor(context, websiteId).getRegular(context);
    }

    /**
     * Returns null when the package lookup fails; ApplicationInfo.metaData is also null when the
     * app declares no meta-data, so callers must check for null.
     */
    @Nullable
    private static Bundle getMetaData(Context context) {
        try {
            return context
                    .getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)
                    .metaData;
        } catch (PackageManager.NameNotFoundException ignore) {
            return null;
        }
    }

    private static boolean hasActiveNotification(Context context, String websiteId) {
        // Active notifications can only be listed from Android 6 (M); before that none are found.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        // Matches on the tag that handleNotification gives each notification, which is the website
        // id; websiteId is non-null here because hasSession rejected a null website earlier.
        for (StatusBarNotification activeNotification : context.getSystemService(NotificationManager.class).getActiveNotifications()) {
            String tag = activeNotification.getTag();
            if (websiteId.equals(tag)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Does nothing below Android 8 (O), which has no channels. A channel is created once per
     * website, and Preferences records that, because the system keeps a channel's sound and
     * importance fixed after creation. IMPORTANCE_HIGH lets messages show as heads-up
     * notifications.
     */
    private static void createChannel(Context context, String websiteId, String websiteName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Preferences preferences = Preferences.getInstance(context);
            if (preferences.getNotificationChannelVersion(websiteId) < CHANNEL_CREATED_MARK) {
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

                NotificationChannel channel = new NotificationChannel(
                        context.getString(R.string.crisp_sdk_notification_channel_id, websiteId),
                        context.getString(R.string.crisp_sdk_notification_channel_name, websiteName),
                        NotificationManager.IMPORTANCE_HIGH
                );

                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
                // Stops the channel's notifications from adding a badge to the launcher icon.
                channel.setShowBadge(false);
                channel.setSound(getSoundUri(context),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build()
                );
                channel.enableVibration(true);
                channel.enableLights(true);

                // The light color uses the same meta-data and theme lookup as each notification,
                // so both share one color.
                int notificationColor = getNotificationColor(context, websiteId);
                channel.setLightColor(notificationColor);

                notificationManager.createNotificationChannel(channel);
                boolean debug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
                Crisp.log(Logger.Level.INFO, "Crisp", "Notification channel created for website" + (debug ? " " + websiteId : ""));
                // The mark is saved only after createNotificationChannel returns, so a failure
                // before this point lets the next initFcm try again.
                preferences.setNotificationChannelVersion(websiteId, CHANNEL_CREATED_MARK);
            }
        }
    }

    private static Uri getSoundUri(Context context) {
        return Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getApplicationContext().getPackageName() + "/" + ResourceUtils.getRawResourceId(context, "crisp_chat_message_receive"));
    }

    private static Intent createChatIntent(@NonNull Context context, @NonNull String websiteId, @NonNull String sessionId) {
        // SINGLE_TOP with CLEAR_TOP reuses a ChatActivity already in the task and closes the
        // activities above it, instead of stacking a second chat screen.
        Intent chatIntent = new Intent(context, ChatActivity.class);
        chatIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        putSessionExtras(chatIntent, websiteId, sessionId);
        return chatIntent;
    }

    private static TaskStackBuilder createBackStack(@NonNull Context context) {
        // The stack starts at the app's launch intent, so pressing back from the chat returns into
        // the app. When the package has no launch intent, this returns null and the notification
        // gets no tap action.
        TaskStackBuilder backStack = TaskStackBuilder.create(context);

        Intent topIntent = context
                .getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        if (topIntent != null) {
            backStack.addNextIntent(topIntent);
            return backStack;
        }

        return null;
    }

    /**
     * These extras are what isCrispIntent, getWebsite, getSessionId and openChatbox later read
     * from the intent that launched the app.
     */
    private static void putSessionExtras(@NonNull Intent intent, @NonNull String websiteId, @NonNull String sessionId) {
        intent.putExtra(SENDER_KEY, CRISP_SENDER);
        intent.putExtra(WEBSITE_ID_KEY, websiteId);
        intent.putExtra(SESSION_ID_KEY, sessionId);
    }

    /**
     * Objects.equals treats two nulls as equal, so with no cached website or session, an intent
     * carrying neither extra counts as the current session.
     */
    private static boolean matchesCurrentSession(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId) {
        CrispCache cache = CrispCache.obtain(context);
        String currentWebsiteId = cache.loadWebsite();
        SessionJoinedEvent session = cache.getSession();
        String currentSessionId = session != null ? session.getSessionId() : null;
        return Objects.equals(websiteId, currentWebsiteId) && Objects.equals(sessionId, currentSessionId);
    }

    private static PendingIntent createContentIntent(@NonNull Context context, @Nullable TaskStackBuilder providedBackStack, boolean isUserLoggedIn, @NonNull String websiteId, @NonNull String sessionId) {
        // A back stack passed in by the caller is changed in place: an intent is appended to it,
        // or its last intent gets new extras.
        TaskStackBuilder backStack = providedBackStack != null ? providedBackStack : createBackStack(context);
        if (backStack != null) {
            // A logged-in user gets ChatActivity on top of the stack. Otherwise no chat screen is
            // added; the session extras go onto the last intent in the stack, where openChatbox
            // can read them later.
            if (isUserLoggedIn) {
                backStack.addNextIntent(createChatIntent(context, websiteId, sessionId));
            } else {
                // An empty caller-provided stack gives -1, so no intent is edited and only the
                // empty stack's PendingIntent is built.
                int index = backStack.getIntentCount() - 1;
                if (index >= 0) {
                    // editIntentAt returns the stored intent itself, so the extras put on it
                    // become part of the PendingIntent built below.
                    Intent intent = backStack.editIntentAt(index);
                    if (intent != null) {
                        putSessionExtras(intent, websiteId, sessionId);
                    }
                }
            }
        }

        // One request code per website: with UPDATE_CURRENT a new notification replaces the extras
        // of the pending intent of its own website only, which the notification of the same tag
        // replaces too. IMMUTABLE is required when targeting Android 12 or later.
        return backStack != null ? backStack.getPendingIntent(websiteId.hashCode(), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE) : null;
    }

    /**
     * With a website id, this compares against the session cached for that website; when none is
     * cached and sessionId is null, Objects.equals returns true. For example a payload with a
     * website but no session id, while no session is cached, counts as existing.
     */
    private static boolean hasSession(@NonNull Context context, @Nullable String websiteId, @Nullable String sessionId) {
        if (websiteId == null) {
            return false;
        }

        SessionJoinedEvent currentSession = CrispCache.obtain(context).getSessionFor(websiteId);
        String currentSessionId = currentSession != null ? currentSession.getSessionId() : null;
        return Objects.equals(sessionId, currentSessionId);
    }
}
