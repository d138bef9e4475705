package im.crisp.client.external;

import android.content.Context;
import android.util.Patterns;

import com.google.gson.JsonObject;

import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.internal.model.HelpdeskLink;
import im.crisp.client.internal.model.PurgeRequest;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.scheduling.AudioPlayer;
import im.crisp.client.internal.scheduling.QuoteTrimmer;
import im.crisp.client.internal.util.DefaultLogger;
import im.crisp.client.internal.util.SessionDataUtils;
import im.crisp.client.internal.utils.InputValidator;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

public final class Crisp
{
    public static final String TAG = "Crisp";

    private static Logger.Level logLevel = Logger.Level.WARN;

    /**
     * A copy-on-write list lets log() iterate over the loggers while another thread adds one,
     * without ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Logger> loggers = new CopyOnWriteArrayList<>();

    private static DefaultLogger defaultLogger = new DefaultLogger();

    static
    {
        loggers.add(defaultLogger);
    }

    private static String userAvatar;

    private static Company userCompany;

    private static String userEmail;

    private static String userEmailHmac;

    private static String userNickname;

    private static String userPhone;

    private static final JsonObject sessionData = new JsonObject();

    private static final ArrayList<SessionEvent> sessionEvents = new ArrayList<>();

    private static ArrayList<String> sessionSegments = new ArrayList<>();

    private static boolean segmentsReplace;

    private static final ArrayList<Content> localMessages = new ArrayList<>();

    private static String botScenario;

    private static boolean chatboxOpened;

    private static boolean socketConnected;

    private static boolean sessionLoaded;

    private static Context appContext;

    private static boolean helpdeskPending;

    private static HelpdeskLink.HelpdeskArticleLink helpdeskArticleRequest;

    private static final ArrayList<EventsCallback> eventsCallbacks = new ArrayList<>();

    /**
     * Session data keys are 1 to 50 characters of ASCII letters, digits, underscore or hyphen. For
     * example, "plan_tier-2" passes, while "" and "a.b" are rejected.
     */
    private static final Pattern sessionKeyPattern = Pattern.compile("^[A-Za-z0-9_\\-]{1,50}$");

    /**
     * Add new callback to the callbacks list
     *
     * @param eventsCallback class implementing {@link EventsCallback}
     */
    public static void addCallback(EventsCallback eventsCallback)
    {
        synchronized (eventsCallbacks)
        {
            if (indexOfCallback(eventsCallback) == -1)
            {
                eventsCallbacks.add(eventsCallback);
            }
            else
            {
                log(Logger.Level.WARN, TAG, "Callback is already added, aborting...");
            }
        }
    }

    /**
     * Adds a logger; the default logger is removed when the first custom logger is added
     *
     * @param logger logger implementation to add
     */
    public static void addLogger(Logger logger)
    {
        if (loggers.contains(logger))
        {
            log(Logger.Level.WARN, TAG, "Logger already added, ignoring...");
            return;
        }

        // Only the first custom logger removes the default one. defaultLogger is nulled
        // afterwards, so later additions keep every logger already registered. The INFO line is
        // logged only for that first custom logger.
        if (loggers.add(logger))
        {
            if (defaultLogger != null)
            {
                loggers.remove(defaultLogger);
                defaultLogger = null;

                log(Logger.Level.INFO, TAG, "Logger " + logger + " added");
            }
        }
    }

    /**
     * Configure the SDK with your Website ID
     *
     * @param websiteId string that uniquely identifies your website
     */
    public static void configure(Context context, String websiteId)
    {
        configureWebsite(context, websiteId, null, false);
    }

    /**
     * Configure the SDK with your Website ID
     *
     * @param websiteId string that uniquely identifies your website
     * @param tokenId   a token uniquely identifying your user
     */
    public static void configure(Context context, String websiteId, String tokenId)
    {
        configureWebsite(context, websiteId, tokenId, true);
    }

    /**
     * Configure the SDK with your Website ID
     *
     * @param websiteId string that uniquely identifies your website
     * @param clear    clear previously stored user tokenId
     */
    public static void configure(Context context, String websiteId, boolean clear)
    {
        configureWebsite(context, websiteId, null, clear);
    }

    /**
     * @return current log level
     */
    public static Logger.Level getLogLevel()
    {
        return logLevel;
    }

    /**
     * Method to remove callback from the callbacks list
     *
     * @param eventsCallback class implementing {@link EventsCallback}
     */
    public static void removeCallback(EventsCallback eventsCallback)
    {
        synchronized (eventsCallbacks)
        {
            int index = indexOfCallback(eventsCallback);
            if (index > -1)
            {
                eventsCallbacks.remove(index);
            }
            else
            {
                log(Logger.Level.WARN, TAG, "Callback not found, aborting...");
            }
        }
    }

    /**
     * Configure notifications preferences
     *
     * @param enabled <code>true</code> if notifications should be enabled, <code>false</code> otherwise
     */
    public static void enableNotifications(Context context, boolean enabled)
    {
        CrispCache cache = CrispCache.obtain(context.getApplicationContext());
        // Notification settings can be changed only with a website stored and the socket not
        // connected. Otherwise the call is ignored.
        if (socketConnected || cache.loadWebsite() == null)
        {
            log(Logger.Level.WARN, TAG, "No website has been configured or session is not loaded yet, aborting...");
            return;
        }

        cache.setNotificationEnabled(enabled);
    }

    /**
     * Sets the user token, only after the website is configured and while the socket is not connected
     *
     * @param tokenId a token uniquely identifying your user
     */
    public static void setTokenID(Context context, String tokenId)
    {
        CrispCache cache = CrispCache.obtain(context.getApplicationContext());
        // The token can change only after configure and before the socket connects, the same rule
        // that configureWebsite applies.
        if (socketConnected || cache.loadWebsite() == null)
        {
            log(Logger.Level.WARN, TAG, "Crisp.setTokenID called before Crisp.configure or while socket is already connected, ignoring...");
            return;
        }

        cache.setToken(tokenId);
    }

    public static void forwardTokenId(Context context, String tokenId)
    {
        // The token is forwarded only while a session is loaded. Otherwise it is dropped, not
        // cached.
        if (sessionLoaded)
        {
            EventBus.getInstance().sendFcmToken(context, tokenId);
        }
    }

    /**
     * @return session identifier, or <code>null</code> if the session is not loaded yet
     */
    public static String getSessionIdentifier(Context context)
    {
        // A null return covers two cases: the session is not loaded, or the cache holds no
        // session.
        if (!sessionLoaded)
        {
            log(Logger.Level.WARN, TAG, "Session is not loaded yet");
            return null;
        }

        SessionJoinedEvent session = CrispCache.obtain(context.getApplicationContext()).getSession();
        if (session != null)
        {
            return session.getSessionId();
        }

        return null;
    }

    /**
     * Clears all waiting calls and resets the stored session
     */
    public static void resetSession(Context context)
    {
        // In-memory pending calls are cleared first, so nothing cached for the old session is
        // replayed into the next one.
        resetState();

        log(Logger.Level.INFO, TAG, "Session reset has been requested, any waiting calls has been cleared...");

        CrispCache.obtain(context.getApplicationContext()).resetSession();
    }

    /**
     * Requests a purge from the opened chatbox, or resets the session when the chatbox is not opened
     */
    public static void resetChatSession(Context context)
    {
        // An open chatbox cannot be reset from here directly, so a purge is dispatched instead.
        // When it is closed, the stored session is reset immediately.
        if (chatboxOpened)
        {
            log(Logger.Level.INFO, TAG, "Chatbox is already opened, requesting purge from app...");

            EventBus.getInstance().onAction(new PurgeRequest());
        }
        else
        {
            resetSession(context);
        }
    }

    /**
     * Redirect the user to a specific Helpdesk article
     *
     * @param locale      article locale
     * @param articleSlug slug string for article URL
     */
    public static void openHelpdeskArticle(Context context, String locale, String articleSlug)
    {
        openHelpdeskArticle(context, locale, articleSlug, null, null);
    }

    /**
     * Redirect the user to a specific Helpdesk article
     *
     * @param locale       article locale
     * @param articleSlug  slug string for article URL
     * @param categorySlug slug string for category URL
     */
    public static void openHelpdeskArticle(Context context, String locale, String articleSlug, String categorySlug)
    {
        openHelpdeskArticle(context, locale, articleSlug, categorySlug, null);
    }

    /**
     * Redirect the user to a specific Helpdesk article
     *
     * @param locale       article locale
     * @param articleSlug  slug string for article URL
     * @param categorySlug slug string for category URL
     * @param sectionSlug  slug string for section URL
     */
    public static void openHelpdeskArticle(Context context, String locale, String articleSlug, String categorySlug, String sectionSlug)
    {
        // Opening an article cancels any pending helpdesk search. The article request takes
        // precedence until it is dispatched.
        helpdeskPending = false;
        helpdeskArticleRequest = new HelpdeskLink.HelpdeskArticleLink(locale, articleSlug, categorySlug, sectionSlug);

        requestHelpdeskArticle(context, helpdeskArticleRequest);
    }

    /**
     * Opens the Helpdesk search
     */
    public static void searchHelpdesk(Context context)
    {
        CrispCache cache = CrispCache.obtain(context.getApplicationContext());

        SettingsEvent settings = cache.getSettings();
        if (settings != null)
        {
            dispatchHelpdeskSearch(settings);
        }
        else
        {
            // Without loaded settings, the search is kept pending for onSettingsLoaded or
            // onChatboxOpened, and any stored article request is dropped.
            helpdeskArticleRequest = null;
            helpdeskPending = true;

            String websiteId = cache.loadWebsite();
            String message = websiteId != null ? "Website settings are not loaded yet" : "No website is configured";
            log(Logger.Level.INFO, TAG, message + ", caching Open Helpdesk...");
        }
    }

    /**
     * Sets the minimum level of log output
     * <p>
     * Default level is {@link Logger.Level#WARN}
     *
     * @param logLevel any of the supported log levels
     */
    public static void setLogLevel(Logger.Level logLevel)
    {
        Crisp.logLevel = logLevel;

        log(Logger.Level.INFO, TAG, "Log level set to " + logLevel);
    }

    /**
     * Set a Boolean session data
     *
     * @param key   Boolean session data key, must match {@link #sessionKeyPattern} pattern
     * @param value Boolean session data value
     */
    public static void setSessionBool(String key, boolean value)
    {
        if (!isValidSessionKey(key))
        {
            return;
        }

        // Keys and values appear in log text only at DEBUG or finer. At coarser levels only the
        // action is logged.
        boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!sessionLoaded)
        {
            String logExtra = logData ? " {\"" + key + "\": " + value + "}" : "";
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session data" + logExtra + "...");
            sessionData.addProperty(key, value);
        }
        else
        {
            EventBus.getInstance().addSessionData(key, value);
        }
    }

    /**
     * Set a Integer session data
     *
     * @param key   integer session data key, must match {@link #sessionKeyPattern} pattern
     * @param value integer session data value
     */
    public static void setSessionInt(String key, int value)
    {
        if (!isValidSessionKey(key))
        {
            return;
        }

        boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!sessionLoaded)
        {
            String logExtra = logData ? " {\"" + key + "\": " + value + "}" : "";
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session data" + logExtra + "...");
            sessionData.addProperty(key, value);
        }
        else
        {
            EventBus.getInstance().addSessionData(key, value);
        }
    }

    /**
     * Set the session segment
     *
     * @param segment string to set, trims (double) quotes around segment
     */
    public static void setSessionSegment(String segment)
    {
        setSessionSegment(segment, false);
    }

    /**
     * Set the session segment without including quotes
     *
     * @param segment string to set, trims (double) quotes around segment
     * @param replace whether to replace existing segments or not
     */
    public static void setSessionSegment(String segment, boolean replace)
    {
        setSessionSegments(Collections.singletonList(segment), replace);
    }

    /**
     * Set the session segment
     *
     * @param segments list of strings to set, trims (double) quotes around each segment
     */
    public static void setSessionSegments(List<String> segments)
    {
        setSessionSegments(segments, false);
    }

    /**
     * Set the session segments
     *
     * @param segments list of strings to set, trims (double) quotes around each segment
     * @param replace  whether to replace existing segments or not
     */
    public static void setSessionSegments(List<String> segments, boolean replace)
    {
        // Work on a copy. The caller's list may be immutable (the single-segment overloads pass
        // Collections.singletonList), and sanitizeSegments rewrites and removes entries in place.
        // When loadSession passes the cached sessionSegments itself, the copy also keeps the list
        // being sent separate from the one cleared below.
        segments = new ArrayList<>(segments);
        sanitizeSegments(segments);

        boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!sessionLoaded)
        {
            if (replace)
            {
                // Replace mode swaps in a fresh list, so segments appended earlier are dropped.
                // The replace flag is then remembered for the replay in loadSession.
                sessionSegments = new ArrayList<>(segments);
                segmentsReplace = true;

                String logExtra = logData ? ": " + segments : "";
                log(Logger.Level.INFO, TAG, "Session is not loaded yet, setting session segments" + logExtra + "...");
            }
            else
            {
                // Append mode keeps any earlier cached segments and any earlier replace flag. A
                // replace followed by an append is still replayed as a replace of the combined
                // list.
                sessionSegments.addAll(segments);

                String logExtra = logData ? ": " + segments : "";
                log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session segments" + logExtra + "...");
            }
        }
        else
        {
            // The cache is cleared only when the send succeeds. On failure, the segments and the
            // replace flag stay cached and are replayed on the next loadSession.
            if (EventBus.getInstance().setSegments(segments, replace))
            {
                sessionSegments.clear();
                segmentsReplace = false;
            }
        }
    }

    /**
     * Set a String session data
     *
     * @param key   String session data key, must match {@link #sessionKeyPattern} pattern
     * @param value String session data value
     */
    public static void setSessionString(String key, String value)
    {
        if (!isValidSessionKey(key))
        {
            return;
        }


        boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!sessionLoaded)
        {
            String logExtra = logData ? " {\"" + key + "\": \"" + value + "\"}" : "";
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session data" + logExtra + "...");
            sessionData.addProperty(key, value);
        }
        else
        {
            EventBus.getInstance().addSessionData(key, value);
        }
    }

    /**
     * Set the anonymous user phone, and send its phone to the current session.
     *
     * @param phone string entered from end-user. If valid, will be sent to backend. If invalid, will be rejected.
     * @return <code>true</code> if the phone number format is valid, <code>false</code> otherwise
     */
    public static boolean setUserPhone(String phone)
    {
        boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);

        // An invalid phone is rejected before anything is cached. The method returns true even
        // when the send below fails, because the value stays cached for retry.
        if (!InputValidator.isValidPhone(phone))
        {
            String logExtra = logData ? phone + " " : "";
            String message = "User phone " + logExtra + "does not match platform pattern " + Patterns.PHONE + ", aborting...";
            log(Logger.Level.WARN, TAG, message);
            return false;
        }

        if (!sessionLoaded)
        {
            userPhone = phone;

            String logExtra = logData ? " " + userPhone : "";
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user phone" + logExtra + "...");
        }
        else if (EventBus.getInstance().setPhoneContact(phone))
        {
            userPhone = null;
        }
        else
        {
            String logExtra = logData ? " " + phone : "";
            String message = "Failed to set user phone" + logExtra + ". We'll retry automatically on next session loading or try again later";
            log(Logger.Level.WARN, TAG, message);
        }

        return true;
    }

    /**
     * Set the anonymous user nickname, and send its nickname to the current session.
     *
     * @param nickname string entered from end-user.
     */
    public static void setUserNickname(String nickname)
    {
        boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!sessionLoaded)
        {
            userNickname = nickname;

            String logExtra = logData ? " " + userNickname : "";
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user nickname" + logExtra + "...");
        }
        else if (EventBus.getInstance().setNickname(nickname))
        {
            userNickname = null;
        }
        else
        {
            String logExtra = logData ? " " + nickname : "";
            String message = "Failed to set user nickname" + logExtra + ". We'll retry automatically on next session loading or try again later";
            log(Logger.Level.WARN, TAG, message);
        }
    }

    /**
     * Set the anonymous user avatar URL, and send its avatar URL to the current session.
     *
     * @param avatar string URL entered from end-user. If valid, will be sent to backend. If invalid, will be rejected.
     * @return <code>true</code> if the avatar URL is valid, <code>false</code> otherwise
     */
    public static boolean setUserAvatar(String avatar)
    {
        URL url = InputValidator.validateUrl(avatar);

        // An avatar that does not parse as a URL is rejected without caching. The parsed URL, not
        // the string, is what gets sent.
        if (url == null)
        {
            return false;
        }

        boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!sessionLoaded)
        {
            userAvatar = avatar;

            String logExtra = logData ? " " + avatar : "";
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user avatar" + logExtra + "...");
        }
        else if (EventBus.getInstance().setAvatar(url))
        {
            userAvatar = null;
        }
        else
        {
            String logExtra = logData ? " " + avatar : "";
            String message = "Failed to set user avatar" + logExtra + ". We'll retry automatically on next session loading or try again later";
            log(Logger.Level.WARN, TAG, message);
        }

        return true;
    }


    /**
     * Set the anonymous user company, and send it to the current session.
     *
     * @param company any {@link Company} object
     */
    public static void setUserCompany(Company company)
    {
        boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!sessionLoaded)
        {
            userCompany = company;

            String logExtra = logData ? " " + userCompany : "";
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user company" + logExtra + "...");
        }
        else if (EventBus.getInstance().setCompany(company))
        {
            userCompany = null;
        }
        else
        {
            String logExtra = logData ? " " + company : "";
            String message = "Failed to set user company" + logExtra + ". We'll retry automatically on next session loading or try again later";
            log(Logger.Level.WARN, TAG, message);
        }
    }

    /**
     * Set the anonymous user email, and send its email to the current session.
     *
     * @param email string entered from end-user. If valid, will be sent to backend. If invalid, will be rejected.
     * @return <code>true</code> if the email format is valid, <code>false</code> otherwise
     */
    public static boolean setUserEmail(String email)
    {
        return setUserEmail(email, null);
    }

    /**
     * Set the anonymous user email, and send its email to the current session.
     *
     * @param email string entered from end-user. If valid, will be sent to backend. If invalid, will be rejected.
     * @param hmac  user email secured signature string
     * @return <code>true</code> if the email format is valid, <code>false</code> otherwise
     */
    public static boolean setUserEmail(String email, String hmac)
    {
        boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        // An invalid email is rejected before caching, so neither the email nor the HMAC is
        // stored.
        if (!InputValidator.isValidEmail(email))
        {
            String logExtra = logData ? email + " " : "";
            String message = "User email " + logExtra + "does not match platform pattern " + Patterns.EMAIL_ADDRESS + ", aborting...";
            log(Logger.Level.WARN, TAG, message);
            return false;
        }

        if (!sessionLoaded)
        {
            userEmail = email;
            userEmailHmac = hmac;

            String logExtra = logData ? " " + userEmail : "";
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching user email" + logExtra + "...");
        }
        else if (EventBus.getInstance().setEmailAndVerify(email, hmac))
        {
            userEmail = null;
            userEmailHmac = null;
        }
        else
        {
            String logExtra = logData ? " " + email : "";
            String message = "Failed to set user email" + logExtra + ". We'll retry automatically on next session loading or try again later";
            log(Logger.Level.WARN, TAG, message);
        }

        return true;
    }

    /**
     * Runs the bot scenario with the given key, caching it until the session is loaded.
     *
     * @param botScenario key of the bot scenario to run
     */
    public static void runBotScenario(String botScenario)
    {
        boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        // Only the last scenario is kept while waiting. A second call before load replaces the
        // first.
        if (!sessionLoaded)
        {
            Crisp.botScenario = botScenario;

            String logExtra = logData ? " " + botScenario : "";
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching bot scenario" + logExtra + "...");
        }
        else
        {
            EventBus.getInstance().sendNamedAction(botScenario);
            // The stored scenario is cleared whatever the send returns, so it runs at most once
            // per load.
            Crisp.botScenario = null;
        }
    }

    /**
     * Shows a local message in the chat, caching it until the session is loaded.
     */
    public static void showMessage(Content content)
    {
        boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (!sessionLoaded)
        {
            // Local messages queue up in call order and are all sent on load.
            localMessages.add(content);

            String logExtra = logData ? " " + content : "";
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, caching local message" + logExtra + "...");
        }
        else
        {
            EventBus.getInstance().sendMessages(Collections.singletonList(content));
        }
    }

    /**
     * Notifies the registered callbacks that a message was sent.
     */
    public static void onMessageSent(Message message)
    {
        dispatchMessageSent(message);
    }

    /**
     * Notifies the registered callbacks that a message was received.
     */
    public static void onMessageReceived(Message message)
    {
        dispatchMessageReceived(message);
    }

    /**
     * Notifies the registered callbacks that a push notification was received.
     */
    public static void onNotificationReceived(Map<String, String> data)
    {
        dispatchNotification(data);
    }

    /**
     * Set data or segment(s) through a SessionEvent object
     *
     */
    public static void pushSessionEvent(SessionEvent event)
    {
        // The event is wrapped in a mutable list.
        pushSessionEvents(new ArrayList<>(Collections.singleton(event)));
    }

    /**
     * Set data or segment(s) through a list of SessionEvent objects
     *
     */
    public static void pushSessionEvents(List<SessionEvent> events)
    {
        if (!sessionLoaded)
        {
            // Events keep their call order and are flushed after session data in loadSession.
            sessionEvents.addAll(events);

            boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);
            String logExtra = logData ? ": " + events : "";
            log(Logger.Level.INFO, TAG, "Session is not loaded yet, appending session events" + logExtra + "...");
        }
        else
        {
            EventBus.getInstance().setSessionEvents(events);
        }
    }

    /**
     * Get current SDK version
     *
     * @return string with current SDK version
     */
    public static String getSDKVersion()
    {
        return "2.0.24";
    }

    /**
     * @return attached application context
     */
    public static Context getContext()
    {
        return appContext;
    }

    static void setAppContext(Context appContext)
    {
        // The application context is stored, not the context passed in.
        Crisp.appContext = appContext.getApplicationContext();
    }

    static void onChatboxOpened(Context context)
    {
        chatboxOpened = true;

        // Callbacks are notified before any pending helpdesk request is replayed.
        notifyChatOpened();

        // A pending article wins over a pending search. Only one of the two is replayed when the
        // chatbox opens.
        if (helpdeskArticleRequest != null)
        {
            requestHelpdeskArticle(context, helpdeskArticleRequest);
        }
        else if (helpdeskPending)
        {
            searchHelpdesk(context);
        }
    }

    public static void onChatboxClosed(Context context)
    {
        chatboxOpened = false;

        // The audio player is released every time the chatbox closes.
        AudioPlayer.releaseInstance();

        notifyChatClosed();
    }

    public static void onSettingsLoaded(SettingsEvent event)
    {
        // Same precedence as when the chatbox opens: the article first, otherwise the pending
        // search.
        if (helpdeskArticleRequest != null)
        {
            dispatchHelpdeskArticle(event, helpdeskArticleRequest);
        }
        else if (helpdeskPending)
        {
            dispatchHelpdeskSearch(event);
        }
    }

    public static void loadSession(String sessionId)
    {
        // This must be set before the replays below. Every setter checks sessionLoaded, so with it
        // still false each one would just re-cache its own value instead of sending it.
        sessionLoaded = true;

        notifySessionLoaded(sessionId);

        // Each replay goes through the public setter. On a successful send the setter nulls or
        // clears its cached field; on failure it keeps the value for the next load.
        if (userAvatar != null)
        {
            setUserAvatar(userAvatar);
        }

        if (userCompany != null)
        {
            setUserCompany(userCompany);
        }

        if (userEmail != null)
        {
            // The cached HMAC is replayed together with the email it was given with. It is null
            // when the one-argument overload was used.
            setUserEmail(userEmail, userEmailHmac);
        }

        if (userNickname != null)
        {
            setUserNickname(userNickname);
        }

        if (userPhone != null)
        {
            // The cached phone goes through validation again. It was valid when cached, so this
            // call returns true.
            setUserPhone(userPhone);
        }

        if (!SessionDataUtils.isEmpty(sessionData))
        {
            flushSessionData();
        }

        if (!sessionEvents.isEmpty())
        {
            flushSessionEvents();
        }

        if (!sessionSegments.isEmpty())
        {
            // The cached list and flag are passed as they are. setSessionSegments copies the list
            // before it clears the cache.
            setSessionSegments(sessionSegments, segmentsReplace);
        }

        if (!localMessages.isEmpty())
        {
            flushLocalMessages();
        }

        if (botScenario != null)
        {
            runBotScenario(botScenario);
        }
    }

    public static void onSocketConnected()
    {
        socketConnected = true;
    }

    public static void onSocketDisconnected()
    {
        socketConnected = false;
        // A disconnect also marks the session as not loaded. Setter calls made from now on are
        // cached again until the next loadSession.
        sessionLoaded = false;
    }

    /**
     * Logs the throwable to all loggers when the log level allows errors
     */
    public static void logException(String tag, Throwable throwable)
    {
        // Exceptions are written only when the level allows ERROR.
        if (!getLogLevel().isAtLeast(Logger.Level.ERROR))
        {
            return;
        }

        for (Logger logger : loggers)
        {
            logger.log(tag, throwable);
        }
    }

    public static void log(Logger.Level level, String tag, String message)
    {
        // Messages below the configured level are dropped before any logger is called.
        if (!getLogLevel().isAtLeast(level))
        {
            return;
        }

        for (Logger logger : loggers)
        {
            logger.log(level, tag, message);
        }
    }

    /**
     * Stores the website and optionally the token; clears waiting calls when the website changes
     */
    private static void configureWebsite(Context context, String websiteId, String tokenId, boolean reset)
    {
        // Configuring is refused while connected, so the website cannot change under a live
        // socket.
        if (socketConnected)
        {
            log(Logger.Level.WARN, TAG, "Crisp.configure called while socket is already connected, ignoring...");
            return;
        }

        CrispCache cache = CrispCache.obtain(context.getApplicationContext());

        String oldWebsite = cache.loadWebsite();
        // Counts as a change whenever no website was stored before, including the very first
        // configure. Pending calls made before the first configure are therefore always cleared.
        boolean isChanged = !(oldWebsite != null && oldWebsite.equals(websiteId));

        // The new website is stored whether or not it changed. Only the clearing of pending state
        // depends on isChanged.
        cache.setWebsite(websiteId);

        // The token is written only when reset is true. configure(context, id) keeps the stored
        // token. configure(context, id, tokenId) always overwrites it, even with null.
        // configure(context, id, true) clears it by writing null.
        if (reset)
        {
            cache.setToken(tokenId);
        }

        if (isChanged)
        {
            resetState();

            log(Logger.Level.INFO, TAG, "Website has changed, any waiting calls has been cleared...");
        }
    }

    private static void flushLocalMessages()
    {
        // The queue is cleared right after the send, whatever the outcome, so these messages are
        // not retried.
        EventBus.getInstance().sendMessages(localMessages);
        localMessages.clear();
    }

    private static void flushSessionEvents()
    {
        // Events are cleared right after sending, whatever the outcome, unlike session data.
        EventBus.getInstance().setSessionEvents(sessionEvents);
        sessionEvents.clear();
    }

    private static void flushSessionData()
    {
        // Session data is cleared only on a successful send. Otherwise it stays cached for the
        // next load.
        if (EventBus.getInstance().addSessionData(sessionData))
        {
            SessionDataUtils.clear(sessionData);
        }
    }

    private static boolean isValidSessionKey(String key)
    {
         // key must be non-null, because Pattern.matcher throws NullPointerException on null
         // input. A non-matching key is logged at ERROR and the setter does nothing.
         boolean isValidKey = Crisp.sessionKeyPattern.matcher(key).matches();

        if (!isValidKey)
        {
            String message = "Trying to set session data with invalid \"" + key + "\" key, ignoring...\n";
            message += "Session data key must match the " + sessionKeyPattern.pattern() + " pattern";
            log(Logger.Level.ERROR, TAG, message);
        }

        return isValidKey;
    }

    private static int indexOfCallback(EventsCallback eventsCallback)
    {
        int i = 0;
        for (EventsCallback callback : eventsCallbacks)
        {
            // The argument's equals is used for lookup, so a null callback throws
            // NullPointerException. Adding the same callback twice is rejected by this check.
            if (eventsCallback.equals(callback))
            {
                return i;
            }

            i++;
        }

        return -1;
    }

    /**
     * This clears every value cached while waiting for a session, including helpdesk requests. The
     * stored website and token are not touched.
     */
    private static void resetState()
    {
        userAvatar = null;
        userCompany = null;
        userEmail = null;
        userEmailHmac = null;
        userNickname = null;
        userPhone = null;
        SessionDataUtils.clear(sessionData);
        sessionEvents.clear();
        sessionSegments.clear();
        segmentsReplace = false;
        localMessages.clear();
        helpdeskPending = false;
        helpdeskArticleRequest = null;
        botScenario = null;
    }

    private static void notifySessionLoaded(String sessionId)
    {
        try
        {
            // The method is looked up by name and signature on the interface. A missing method is
            // only logged at DEBUG and no callback runs.
            Method method = EventsCallback.class.getMethod("onSessionLoaded", String.class);
            invokeCallbacks(method, sessionId);
        }
        catch (NoSuchMethodException exception)
        {
            // EventsCallback.onSessionLoaded() not found, ignoring
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onSessionLoaded(String) method not found");
        }
    }

    private static void notifyChatOpened()
    {
        try
        {
            Method method = EventsCallback.class.getMethod("onChatOpened");
            dispatchCallback(method);
        }
        catch (NoSuchMethodException exception)
        {
            // EventsCallback.onChatOpened() not found, ignoring
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onChatOpened() method not found");
        }
    }

    private static void notifyChatClosed()
    {
        try
        {
            Method method = EventsCallback.class.getMethod("onChatClosed");
            dispatchCallback(method);
        }
        catch (NoSuchMethodException exception)
        {
            // EventsCallback.onChatClosed() not found, ignoring
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onChatClosed() method not found");
        }
    }

    private static void dispatchCallback(Method method)
    {
        invokeCallbacks(method, null);
    }

    private static void invokeCallbacks(Method method, Object object)
    {
        // Callbacks are invoked while the lock is held. A callback must not call addCallback or
        // removeCallback from inside its handler: the lock is reentrant, so the call gets in and
        // modifies the list being iterated, which throws ConcurrentModificationException.
        synchronized (eventsCallbacks)
        {
            for (EventsCallback callback : eventsCallbacks)
            {
                try
                {
                    // A null argument selects the no-argument invoke. This is how onChatOpened and
                    // onChatClosed are dispatched.
                    if (object != null)
                    {
                        method.invoke(callback, object);
                    }
                    else
                    {
                        method.invoke(callback);
                    }
                }
                catch (IllegalAccessException | InvocationTargetException exception)
                {
                    String clazz = object != null ? object.getClass().getSimpleName() : "null";
                    log(Logger.Level.WARN, TAG, "Failed to call EventsCallback." + method.getName() + " on " + clazz);
                }
            }
        }
    }

    private static void requestHelpdeskArticle(Context context, HelpdeskLink.HelpdeskArticleLink article)
    {
        CrispCache cache = CrispCache.obtain(context.getApplicationContext());

        SettingsEvent settings = cache.getSettings();
        if (settings != null)
        {
            dispatchHelpdeskArticle(settings, article);
        }
        else
        {
            // The article request itself stays stored in helpdeskArticleRequest, so
            // onSettingsLoaded or onChatboxOpened can send it later.
            String websiteId = cache.loadWebsite();
            String message = websiteId != null ? "Website settings are not loaded yet" : "No website is configured";
            log(Logger.Level.INFO, TAG, message + ", caching Open Helpdesk Article...");
        }
    }

    private static void dispatchHelpdeskSearch(SettingsEvent settings)
    {
        if (chatboxOpened)
        {
            if (settings.isHelpdeskEnabled())
            {
                // With the chatbox open and the helpdesk enabled, the search is shown through a
                // helpdesk request.
                EventBus.getInstance().requestHelpdesk();
            }
            else
            {
                boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);
                String logExtra = logData ?  " " + settings.getWebsiteId() : "";
                log(Logger.Level.WARN, TAG, "Helpdesk link is disabled or Helpdesk is not configured for website" + logExtra + ", aborting...");
            }

            // The pending search is consumed even when the helpdesk is disabled, so it is not
            // retried on the next open.
            helpdeskPending = false;
        }
        else
        {
            // A search requested while the chatbox is closed replaces any stored article request.
            helpdeskArticleRequest = null;
            helpdeskPending = true;
            log(Logger.Level.INFO, TAG, "Chatbox is not opened yet, caching Open Helpdesk...");
        }
    }

    private static void dispatchMessageSent(Message message)
    {
        try
        {
            Method method = EventsCallback.class.getMethod("onMessageSent", Message.class);
            invokeCallbacks(method, message);
        }
        catch (NoSuchMethodException exception)
        {
            // EventsCallback.onMessageSent() not found, ignoring
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onMessageSent(Message) method not found");
        }
    }

    private static void dispatchMessageReceived(Message message)
    {
        try
        {
            Method method = EventsCallback.class.getMethod("onMessageReceived", Message.class);
            invokeCallbacks(method, message);
        }
        catch (NoSuchMethodException exception)
        {
            // EventsCallback.onMessageReceived() not found, ignoring
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onMessageReceived(Message) method not found");
        }
    }

    private static void dispatchNotification(Map<String, String> data)
    {
        try
        {
            Method method = EventsCallback.class.getMethod("onNotificationReceived", Map.class);
            invokeCallbacks(method, data);
        }
        catch (NoSuchMethodException exception)
        {
            // EventsCallback.onNotificationReceived() not found, ignoring
            log(Logger.Level.DEBUG, TAG, "EventsCallback.onNotificationReceived(Map) method not found");
        }
    }

    private static void dispatchHelpdeskArticle(SettingsEvent settings, HelpdeskLink.HelpdeskArticleLink article)
    {
        if (chatboxOpened)
        {
            if (settings.isHelpdeskEnabled())
            {
                EventBus.getInstance().openHelpdeskArticle(article);
            }
            else
            {
                boolean logData = getLogLevel().isAtLeast(Logger.Level.DEBUG);
                String logExtra = logData ? " " + settings.getWebsiteId() : "";
                log(Logger.Level.WARN, TAG, "Helpdesk link is disabled or Helpdesk is not configured for website" + logExtra + ", aborting...");
            }

            // The article request is cleared only once the chatbox is open, whether or not the
            // helpdesk was enabled. While the chatbox is closed it stays stored for
            // onChatboxOpened.
            helpdeskArticleRequest = null;
        }
    }

    private static void sanitizeSegments(List<String> segments)
    {
        ListIterator<String> iterator = segments.listIterator();
        while (iterator.hasNext())
        {
            String segment = iterator.next();

            try
            {
                segment = QuoteTrimmer.stripQuotes(segment);
                iterator.set(segment);
            }
            catch (IllegalArgumentException exception)
            {
                logException(TAG, exception);
                iterator.remove();
            }
        }
    }
}
