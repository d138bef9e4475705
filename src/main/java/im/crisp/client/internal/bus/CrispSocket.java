/*
 * Keeps one shared socket.io connection to the chat server, built from loaded settings, and
 * carries events both ways. requestInstance loads settings, falling back to cached ones, creates
 * the shared instance and answers every queued ConnectionCallback. The first listener added opens
 * the connection and removing the last closes it. On connect the code joins the cached session or
 * creates one with the cached token; session:created leads to a join, and session:joined stores
 * the session, starts the heartbeat and sends the actions queued until then. Inbound payloads
 * become models that go to weakly held listeners, and a 15 s timer turns a stalled start-up into a
 * reconnecting InitializationError.
 */
package im.crisp.client.internal.bus;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.error.CrispError;
import im.crisp.client.internal.error.InitializationError;
import im.crisp.client.internal.error.ServerError;
import im.crisp.client.internal.events.NotificationUnregister;
import im.crisp.client.internal.events.SessionCreate;
import im.crisp.client.internal.events.SessionHeartbeat;
import im.crisp.client.internal.events.SessionJoin;
import im.crisp.client.internal.incoming.AcknowledgeReadEvent;
import im.crisp.client.internal.incoming.ComposeState;
import im.crisp.client.internal.incoming.FeedbackRated;
import im.crisp.client.internal.incoming.FeedbackRequest;
import im.crisp.client.internal.incoming.HelpdeskArticleSuggestedEvent;
import im.crisp.client.internal.incoming.MediaAnimationListedEvent;
import im.crisp.client.internal.incoming.MessageReceivedEvent;
import im.crisp.client.internal.incoming.MessageRemovedEvent;
import im.crisp.client.internal.incoming.MessageSentEvent;
import im.crisp.client.internal.incoming.MessageUpdatedEvent;
import im.crisp.client.internal.incoming.SessionCreated;
import im.crisp.client.internal.incoming.SessionError;
import im.crisp.client.internal.incoming.StorageSynced;
import im.crisp.client.internal.incoming.UsersAvailableEvent;
import im.crisp.client.internal.loader.SettingsLoader;
import im.crisp.client.internal.model.BucketUploadInfo;
import im.crisp.client.internal.model.ErrorModel;
import im.crisp.client.internal.model.HelpdeskLink;
import im.crisp.client.internal.model.JsonModel;
import im.crisp.client.internal.model.OutboundEvent;
import im.crisp.client.internal.model.PurgeRequest;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.util.SocketLogger;
import im.crisp.client.internal.util.WeakListenerRef;

import io.socket.client.IO;
import io.socket.client.Manager;
import io.socket.client.Socket;
import io.socket.engineio.client.transports.WebSocket;

import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;

import org.json.JSONObject;

/**
 * Static state (instance, pendingCallbacks, initializing) is shared by every caller of
 * requestInstance. Per-instance state covers listeners, timers, the joined session and the
 * outbound queue of one socket.
 */
public final class CrispSocket {
    /**
     * Listeners are held through weak references, so a listener that nothing else holds is dropped
     * at the next notification sweep. onAction receives the settings, the joined session and every
     * inbound event model.
     */
    public interface SocketListener {
        void onConnected();
        void onDisconnected();
        void onAction(ErrorModel action);
        void onError(Throwable throwable);
    }

    /**
     * onReady receives the shared instance. onFailure receives the settings load error, a
     * CrispError when new settings could not be saved and none were cached, or the
     * URISyntaxException thrown while building the socket.
     */
    public interface ConnectionCallback {
        void onReady(CrispSocket socket);
        void onFailure(Throwable throwable);
    }

    private static final String LOG_TAG = "CrispSocket";
    /**
     * These two values are handed to the socket.io reconnection backoff: it starts at 10000 ms and
     * is capped at 5 * 2 * 3 * 1000 = 30000 ms.
     */
    private static final long RECONNECT_DELAY_MS = 10L * 1000;
    private static final long RECONNECT_DELAY_MAX_MS = 5L * 2 * 3 * 1000;
    private static final long SOCKET_TIMEOUT_MS = 15L * 1000;
    /**
     * 3 * 70 * 1000 = 210000 ms, or 3.5 minutes. startHeartbeat uses it both as the delay before
     * the first beat and as the period between beats.
     */
    public static final int HEARTBEAT_INTERVAL_MS = 3 * 70 * 1000;
    public static final int SESSION_EXPIRY_MS = 5 * 60 * 1000;
    private static final long CHAT_INIT_TIMEOUT_MS = 15L * 1000;
    /**
     * Guarded by its own monitor, together with initializing, because requestInstance and
     * takeCallbacks can run on several threads.
     */
    private static final ArrayList<ConnectionCallback> pendingCallbacks = new ArrayList<>();
    /**
     * True from the request that starts a load until takeCallbacks runs. While it is true, later
     * requests only add their callback to the queue.
     */
    private static boolean initializing = false;
    /**
     * contains and remove are called with a fresh wrapper, so they depend on WeakListenerRef
     * equality matching wrappers around the same listener. The copy-on-write list lets the notify
     * loops iterate while listeners add or remove themselves.
     */
    private final CopyOnWriteArrayList<WeakListenerRef<SocketListener>> listeners =
            new CopyOnWriteArrayList<>();
    private final Socket socket;
    private final SettingsEvent settings;
    private final Timer timeoutTimer = new Timer();
    /**
     * A non-null task means session initialization is still pending. handleFailure and
     * handleConnectError test this to decide whether a failure restarts the connection.
     */
    private TimerTask initTimeoutTask;
    private final Timer heartbeatTimer = new Timer();
    private TimerTask heartbeatTask;
    /**
     * Set only after the session is cached in handleSessionJoined. Cleared on disconnect and on
     * invalid_session. Together with the connection state it decides whether sendAction emits or
     * queues.
     */
    private SessionJoinedEvent joinedSession;
    /**
     * sendAction fills this list while it cannot emit, and flushQueuedActions empties it once a
     * session is joined.
     */
    private ArrayList<OutboundEvent> queuedActions = new ArrayList<>();
    private static CrispSocket instance;
    private final Lock lock = new ReentrantLock();

    /**
     * The connection is configured here but not opened; the first addListener call opens it.
     * Handlers are registered before any connect, so no early event is missed.
     */
    private CrispSocket(@NonNull SettingsEvent settings) throws URISyntaxException {
        configureLogging();
        this.settings = settings;
        URL url = settings.getSocketUrl();
        // socket.io takes the origin and the path separately. The origin is rebuilt from protocol
        // and host only, and the URL path goes into options.path.
        String websiteEndpoint = url.getProtocol() + "://" + url.getHost();
        String path = url.getPath();
        final IO.Options options = new IO.Options();
        options.reconnectionDelay = RECONNECT_DELAY_MS;
        options.reconnectionDelayMax = RECONNECT_DELAY_MAX_MS;
        options.timeout = SOCKET_TIMEOUT_MS;
        // Only the WebSocket transport is listed, so engine.io does not start with HTTP
        // long-polling.
        options.transports = new String[] {
            WebSocket.NAME
        };
        options.path = path;
        socket = IO.socket(websiteEndpoint, options);
        registerHandlers();
    }

    /**
     * Reuses an existing instance: no reset is forced.
     */
    public static void requestInstance(final @Nullable ConnectionCallback callback) {
        requestInstance(false, callback);
    }

    /**
     * Clearing the task marks initialization as finished, so handleFailure afterwards reports
     * errors unchanged instead of reconnecting.
     */
    private synchronized void cancelInitTimeout() {
        lock.lock();
        try {
            if (initTimeoutTask != null) {
                Crisp.log(Logger.Level.DEBUG, LOG_TAG, "Clearing chat initialization timeout.");
                initTimeoutTask.cancel();
                initTimeoutTask = null;
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Dead references are gathered first and removed in one call, so the list is not changed while
     * it is being iterated.
     */
    private void removeStaleListeners() {
        ArrayList<WeakListenerRef<SocketListener>> deadRefs = new ArrayList<>(listeners.size());
        for (WeakListenerRef<SocketListener> weakRef : listeners) {
            if (weakRef.get() == null) {
                deadRefs.add(weakRef);
            }
        }
        listeners.removeAll(deadRefs);
    }

    /**
     * The timeout is armed before connecting, so a connect that never completes still ends in an
     * InitializationError. startInitTimeout does nothing if a timeout is already running.
     */
    private void connect() {
        startInitTimeout();
        Crisp.log(Logger.Level.DEBUG, LOG_TAG, "Connecting…");
        socket.connect();
    }

    /**
     * The timeout is cancelled first, so a socket closed on purpose is not also reported as an
     * initialization timeout.
     */
    private void disconnect() {
        Crisp.log(Logger.Level.DEBUG, LOG_TAG, "Disconnecting…");
        cancelInitTimeout();
        socket.disconnect();
    }

    public static boolean isConnected() {
        return instance != null && instance.isSocketConnected();
    }

    /**
     * Forcing a reset discards the current instance and loads settings again; no callback is
     * queued.
     */
    public static void requestInstance(final boolean forceReset) {
        requestInstance(forceReset, null);
    }

    public static void requestInstance(
        final boolean forceReset,
        final @Nullable ConnectionCallback callback
    ) {
        // Only the first caller starts a load. Later callers just queue their callback and are
        // answered when that load finishes, so every queued callback gets exactly one onReady or
        // onFailure per load. The main thread, the batching timers and the settings load all get
        // here, so the queue and the flag change under the queue's lock.
        synchronized (pendingCallbacks) {
            if (callback != null) {
                pendingCallbacks.add(callback);
            }
            if (initializing) {
                return;
            }
            initializing = true;
        }
        // This path also goes through takeCallbacks, which clears initializing, so the next
        // request is handled normally.
        if (instance != null && !forceReset) {
            // An existing instance is reused unless a reset is forced.
            for (ConnectionCallback queuedCallback : takeCallbacks()) {
                queuedCallback.onReady(instance);
            }
            return;
        }
        // After a reset the old instance is disconnected and dropped, but its listeners stay
        // attached to that old object. Callers get the new instance through onReady.
        if (instance != null) {
            instance.disconnect();
            instance = null;
        }

        // Load settings.
        final CrispCache cache = CrispCache.getInstance();
        // Cached settings are read before the load starts, so both fallbacks use the settings
        // present when the request was made.
        final SettingsEvent cachedSettings = cache.getSettings();
        // Each branch of both callbacks ends in createSocket or takeCallbacks. That resets
        // initializing, so a failed load never blocks later requests.
        SettingsLoader.load(new SettingsLoader.Callback() {
            @Override
            public void onLoaded(@NonNull SettingsEvent settings) {
                // Try to save settings into the cache, and initialize the socket connection.
                if (cache.saveSettings(settings)) {
                    createSocket(settings);
                } else if (cachedSettings != null) {
                    // If saving the new settings fails, try to initialize the socket with cached settings.
                    createSocket(cachedSettings);
                } else {
                    // New settings loaded but could not be saved, and none are cached, so the
                    // request fails even though the load succeeded.
                    CrispError throwable = new CrispError("Settings not saved");
                    for (ConnectionCallback queuedCallback : takeCallbacks()) {
                        queuedCallback.onFailure(throwable);
                    }
                }
            }

            @Override
            public void onFailure(@NonNull Throwable throwable) {
                // If loading new settings fails:
                if (cachedSettings != null) {
                    // Try to initialize the socket with cached settings.
                    createSocket(cachedSettings);
                } else {
                    for (ConnectionCallback queuedCallback : takeCallbacks()) {
                        queuedCallback.onFailure(throwable);
                    }
                }
            }
        });
    }

    /**
     * Empties the queue and ends the request in one step, on every path, success or failure, so a
     * later request starts with an empty queue and can start a new load, and no callback queued
     * meanwhile is dropped unanswered.
     */
    private static ArrayList<ConnectionCallback> takeCallbacks() {
        synchronized (pendingCallbacks) {
            // The copy is returned so callers run the callbacks outside the monitor. Other threads
            // can meanwhile queue callbacks for a new load.
            ArrayList<ConnectionCallback> callbacks = new ArrayList<>(pendingCallbacks);
            pendingCallbacks.clear();
            initializing = false;
            return callbacks;
        }
    }

    /**
     * Called from the settings loader callbacks, possibly off the main thread.
     */
    private static void createSocket(final @NonNull SettingsEvent settings) {
        try {
            // The instance is assigned before any onReady runs, so the callbacks and isConnected
            // already see the new socket.
            instance = new CrispSocket(settings);
            for (ConnectionCallback queuedCallback : takeCallbacks()) {
                queuedCallback.onReady(instance);
            }
        } catch (URISyntaxException e) {
            // The previous instance was already dropped, so after this failure no instance exists
            // until another request succeeds.
            instance = null;
            for (ConnectionCallback queuedCallback : takeCallbacks()) {
                queuedCallback.onFailure(e);
            }
        }
    }

    private void configureLogging() {
        // Levels are read once per construction, so a later change to Crisp's log level reaches
        // the socket.io loggers only when the next instance is built.
        SocketLogger.setInstance(new SocketLogger());

        // Parse our log level to the java.util.logging.Level class.
        Level socketLogLevel = Crisp.getLogLevel().toJavaLevel();

        // Set log level for socket.io.
        java.util.logging.Logger.getLogger(io.socket.client.IO.class.getName())
            .setLevel(socketLogLevel);
        java.util.logging.Logger.getLogger(Socket.class.getName()).setLevel(socketLogLevel);
        java.util.logging.Logger.getLogger(Manager.class.getName()).setLevel(socketLogLevel);
        java.util.logging.Logger.getLogger(WebSocket.class.getName()).setLevel(socketLogLevel);

        // Set log level for engine.io.
        java.util.logging.Logger.getLogger(io.socket.engineio.client.Socket.class.getName())
            .setLevel(socketLogLevel);
    }

    public void addListener(@NonNull SocketListener listener) {
        WeakListenerRef<SocketListener> weakListener = new WeakListenerRef<>(listener);
        // A listener that is already registered is ignored; it is neither replayed to nor counted
        // twice.
        if (listeners.contains(weakListener)) {
            return;
        }
        if (!listeners.add(weakListener)) {
            return;
        }
        // The count is read right after the add, so the listener that takes the list from 0 to 1
        // sees 1 and opens the connection.
        int listenersCount = listeners.size();
        Crisp.log(
            Logger.Level.DEBUG,
            LOG_TAG,
            "Adding listener. Number of listeners is " + listenersCount + "."
        );
        // State that arrived before this listener registered is replayed: first the settings, then
        // the joined session if there is one. This lets a late listener catch up without waiting
        // for new events.
        if (settings != null) {
            listener.onAction(settings);
            Crisp.onSettingsLoaded(settings);
        }
        final SessionJoinedEvent sessionEvent = joinedSession;
        if (sessionEvent != null) {
            listener.onAction(sessionEvent);
        }
        // The first listener opens the connection. Later listeners get onConnected at once when the
        // socket is connected, else with the others on its connect event.
        if (listenersCount == 1) {
            connect();
        } else if (isSocketConnected()) {
            listener.onConnected();
        }
    }

    /**
     * Removing the last listener closes the connection but keeps the socket object. A later
     * addListener sees a count of 1 again and reconnects it.
     */
    public void removeListener(@NonNull SocketListener listener) {
        WeakListenerRef<SocketListener> weakListener = new WeakListenerRef<>(listener);
        if (listeners.remove(weakListener)) {
            Crisp.log(
                Logger.Level.DEBUG,
                LOG_TAG,
                "Removing listener. Number of listeners is " + listeners.size() + "."
            );
            if (listeners.isEmpty()) {
                disconnect();
            }
        }
    }

    public boolean isSocketConnected() {
        return socket != null && socket.connected();
    }

    /**
     * Listeners hear about the connection before any session exists. A cached session id takes
     * priority over creating a new session.
     */
    private void handleConnected() {
        Crisp.log(Logger.Level.DEBUG, LOG_TAG, "Connected to WebSocket.");
        notifyConnected();
        Crisp.log(Logger.Level.DEBUG, LOG_TAG, "SESSION CACHE - WEBSOCKET CONNECT");
        String sessionId = null;
        SessionJoinedEvent session = CrispCache.getInstance().getSession();
        if (session != null) {
            sessionId = session.getSessionId();
        }
        OutboundEvent action;
        if (sessionId != null) {
            Crisp.log(Logger.Level.DEBUG, LOG_TAG, "Found saved session.");
            action = new SessionJoin(sessionId);
        } else {
            action = new SessionCreate(CrispCache.getInstance().getToken());
        }
        // Both SessionJoin and SessionCreate pass the sendAction check without a joined session,
        // so this action is emitted at once rather than queued.
        sendAction(action);
    }

    /**
     * Clearing joinedSession makes sendAction queue again, so actions issued while offline wait
     * for the next join. The heartbeat stops until a session is joined again.
     */
    private void handleDisconnected() {
        Crisp.log(Logger.Level.INFO, LOG_TAG, "Disconnected from WebSocket.");
        joinedSession = null;
        stopHeartbeat();
        notifyDisconnected();
    }

    private void flushQueuedActions() {
        // The list is copied and cleared before sending because sendAction may add actions back to
        // queuedActions if the socket drops during the flush. Re-queued actions go into the
        // emptied list, not the one being iterated.
        ArrayList<OutboundEvent> actions = new ArrayList<>(queuedActions);
        queuedActions.clear();
        for (OutboundEvent action : actions) {
            sendAction(action);
        }
    }

    private void startHeartbeat() {
        // The null check keeps a re-join from scheduling a second heartbeat. Example: join at time
        // 0, first beat at 210000 ms, then every 210000 ms after that.
        if (heartbeatTask == null) {
            Crisp.log(Logger.Level.DEBUG, LOG_TAG, "Scheduling heartbeat timer…");
            heartbeatTask = new TimerTask() {
                @Override
                public void run() {
                    // The heartbeat goes through sendAction, so a beat that fires while
                    // disconnected is queued like any other action.
                    sendAction(new SessionHeartbeat());
                }
            };
            heartbeatTimer.schedule(
                heartbeatTask,
                HEARTBEAT_INTERVAL_MS,
                HEARTBEAT_INTERVAL_MS
            );
        }
    }

    private void stopHeartbeat() {
        if (heartbeatTask != null) {
            Crisp.log(Logger.Level.DEBUG, LOG_TAG, "Invalidating heartbeat timer…");
            // Only the task is cancelled. heartbeatTimer stays usable, so startHeartbeat can
            // schedule a fresh task on the next join.
            heartbeatTask.cancel();
            heartbeatTask = null;
        }
    }

    /**
     * Only one timeout runs at a time. If nothing clears it within 15 s (15000 ms), the socket is
     * closed and listeners get an InitializationError whose action calls connect again.
     */
    private synchronized void startInitTimeout() {
        lock.lock();
        try {
            if (initTimeoutTask == null) {
                Crisp.log(
                    Logger.Level.DEBUG,
                    LOG_TAG,
                    "Starting chat initialization timeout of " + CHAT_INIT_TIMEOUT_MS / 1000 +
                            " seconds."
                );
                initTimeoutTask = new TimerTask() {
                    @Override
                    public void run() {
                        Crisp.log(
                            Logger.Level.INFO,
                            LOG_TAG,
                            "Chat initialization timeout has been exceeded."
                        );
                        // disconnect cancels and clears this very task before handleFailure runs.
                        // handleFailure therefore sees no pending initialization and passes this
                        // InitializationError to listeners as it is.
                        disconnect();
                        handleFailure(new InitializationError(CrispSocket.this::connect));
                    }
                };
                // One-shot: it fires once after 15000 ms unless cancelInitTimeout or disconnect
                // clears it first.
                timeoutTimer.schedule(initTimeoutTask, CHAT_INIT_TIMEOUT_MS);
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Handles both socket.io connect_error payloads and error strings carried by parsed models,
     * which dispatchEvent forwards here. With no arguments the error is only logged.
     */
    private void handleConnectError(String name, Object... args) {
        logSocketError(name, args);
        if (args.length <= 0) {
            return;
        }
        Object error = args[0];
        // The server rejected the stored session. If the cache drops it, a new session is created
        // with the cached token; if the reset fails, nothing more happens.
        if ("invalid_session".equals(error)) {
            CrispCache cache = CrispCache.getInstance();
            if (cache.resetSession()) {
                joinedSession = null;
                sendAction(new SessionCreate(CrispCache.getInstance().getToken()));
            }
        } else if ("email:invalid_format".equals(error)) {
            notifyError(new ServerError("email:invalid_format"));
        } else {
            // Try to restart the connection if error occured during session initialization.
            if (initTimeoutTask != null) {
                // As with the timeout, disconnect clears initTimeoutTask first, so handleFailure
                // reports the new InitializationError directly.
                disconnect();
                handleFailure(new InitializationError(this::connect));
            }
        }
    }

    /**
     * While the socket is down or no session is joined, actions other than creating or joining a
     * session, or unregistering the previous session's token, are queued. They are flushed only after a session is joined, not on plain connect,
     * so nothing is sent before the session exists.
     */
    public void sendAction(@NonNull OutboundEvent action) {
        if (isSocketConnected()
                && (joinedSession != null || action instanceof SessionCreate || action instanceof SessionJoin
                        || action instanceof NotificationUnregister)) {
            // Each action is sent as its event name plus a single JSON object argument.
            String name = action.getEventName();
            Object[] args = new Object[] {
                action.toJsonObject()
            };
            logSendingAction(action);
            socket.emit(name, args);
        } else {
            queuedActions.add(action);
        }
    }

    /**
     * While initialization is pending, any failure closes the socket and is reported as a
     * InitializationError that reconnects. After the session is joined, the original error is passed on
     * unchanged.
     */
    private void handleFailure(@NonNull Throwable throwable) {
        logError(throwable);
        if (initTimeoutTask != null) {
            disconnect();
            notifyError(new InitializationError(this::connect));
        } else {
            notifyError(throwable);
        }
    }

    /**
     * Each payload handler parses args[0] as a JSONObject into its model and passes a non-null
     * result to dispatchEvent. A missing argument or a null parse result is dropped without
     * notice.
     */
    private void registerHandlers() {
        socket.on(Socket.EVENT_CONNECT, (rawArgs -> handleConnected()))
                .on(Socket.EVENT_DISCONNECT, (rawArgs -> handleDisconnected()))
                .on(Socket.EVENT_CONNECT_ERROR, (rawArgs -> handleConnectError("connect_error",
                        rawArgs)))

                // Session initialization part. Start listening for session:created or
                // session:joined event,
                // then make sure we are able to process those events properly.
                .on("session:created", (rawArgs -> {
                    if (rawArgs.length > 0) {
                        SessionCreated action = JsonModel.fromJsonObject(
                                (JSONObject) rawArgs[0],
                                SessionCreated.class
                        );
                        if (action != null) {
                            dispatchEvent(action);
                            return;
                        }
                    }
                }))
                .on("session:joined", (rawArgs -> {
                    if (rawArgs.length > 0) {
                        SessionJoinedEvent action = JsonModel.fromJsonObject(
                                (JSONObject) rawArgs[0],
                                SessionJoinedEvent.class
                        );
                        if (action != null) {
                            dispatchEvent(action);
                            return;
                        }
                    }
                }))
                .on("session:error", (rawArgs -> {
                    if (rawArgs.length > 0) {
                        SessionError sessionError = JsonModel.fromJsonObject(
                                (JSONObject) rawArgs[0],
                                SessionError.class
                        );
                        if (sessionError != null) {
                            dispatchEvent(sessionError);
                            return;
                        }
                    }
                }))

                // Session expected to be cleared.
                .on("session:request:purge", (rawArgs -> dispatchEvent(new PurgeRequest())))

                // Session is asking for feedback collected.
                .on("session:request:feedback", (rawArgs -> dispatchEvent(new FeedbackRequest())))
                .on("session:feedback:rated", (rawArgs -> {
                    if (rawArgs.length > 0) {
                        FeedbackRated action = JsonModel.fromJsonObject(
                                (JSONObject) rawArgs[0],
                                FeedbackRated.class
                        );
                        if (action != null) {
                            dispatchEvent(action);
                            return;
                        }
                    }
                }))
                .on("storage:sync:updated", (rawArgs -> {
                    if (rawArgs.length > 0) {
                        StorageSynced action = JsonModel.fromJsonObject(
                                (JSONObject) rawArgs[0],
                                StorageSynced.class
                        );
                        if (action != null) {
                            dispatchEvent(action);
                            return;
                        }
                    }
                }))

                // Message exchange part. Listening for:
                // - Remote compose status: when operator is writing a reply.
                // - Remote sent message: acknowledgement.
                // - Remote read message: acknowledgement.
                // - Remote received message: most important part.
                // - Remote updated message: an updated version of a previous message.
                // - Remote removed message.
                .on("message:compose:received", (rawArgs -> {
                    if (rawArgs.length > 0) {
                        ComposeState action = JsonModel.fromJsonObject(
                                (JSONObject) rawArgs[0],
                                ComposeState.class
                        );
                        if (action != null) {
                            dispatchEvent(action);
                            return;
                        }
                    }
                }))
                .on("message:sent", (rawArgs -> {
                    if (rawArgs.length > 0) {
                        MessageSentEvent action = JsonModel.fromJsonObject(
                                (JSONObject) rawArgs[0],
                                MessageSentEvent.class
                        );
                        if (action != null) {
                            dispatchEvent(action);
                            return;
                        }
                    }
                }))
                .on("message:acknowledge:read:send", (rawArgs -> {
                    if (rawArgs.length > 0) {
                        AcknowledgeReadEvent action = JsonModel.fromJsonObject(
                                (JSONObject) rawArgs[0],
                                AcknowledgeReadEvent.class
                        );
                        if (action != null) {
                            dispatchEvent(action);
                            return;
                        }
                    }
                }))
                .on("message:received", (rawArgs -> {
                    if (rawArgs.length > 0) {
                        MessageReceivedEvent action = JsonModel.fromJsonObject(
                                (JSONObject) rawArgs[0],
                                MessageReceivedEvent.class
                        );
                        if (action != null) {
                            dispatchEvent(action);
                            return;
                        }
                    }
                }))
                .on("message:updated", (rawArgs -> {
                    if (rawArgs.length > 0) {
                        MessageUpdatedEvent action = JsonModel.fromJsonObject(
                                (JSONObject) rawArgs[0],
                                MessageUpdatedEvent.class
                        );
                        if (action != null) {
                            dispatchEvent(action);
                            return;
                        }
                    }
                }))
                .on("message:removed", (rawArgs -> {
                    if (rawArgs.length > 0) {
                        MessageRemovedEvent action = JsonModel.fromJsonObject(
                                (JSONObject) rawArgs[0],
                                MessageRemovedEvent.class
                        );
                        if (action != null) {
                            dispatchEvent(action);
                            return;
                        }
                    }
                }))

                // Upload URL has been generated.
                .on("bucket:url:upload:generated",
                        (rawArgs -> {
                            if (rawArgs.length > 0) {
                                BucketUploadInfo action = JsonModel.fromJsonObject(
                                        (JSONObject) rawArgs[0],
                                        BucketUploadInfo.class
                                );
                                if (action != null) {
                                    dispatchEvent(action);
                                }
                            }
                        })
                )

                // Media animations have been listed.
                .on(
                        "media:animation:listed",
                        (rawArgs -> {
                            if (rawArgs.length > 0) {
                                MediaAnimationListedEvent action = JsonModel.fromJsonObject(
                                        (JSONObject) rawArgs[0],
                                        MediaAnimationListedEvent.class
                                );
                                if (action != null) {
                                    dispatchEvent(action);
                                }
                            }
                        })
                )

                // Helpdesk articles have been suggested.
                .on(
                        "helpdesk:article:suggested",
                        (rawArgs -> {
                            if (rawArgs.length > 0) {
                                HelpdeskArticleSuggestedEvent action =
                                        JsonModel.fromJsonObject(
                                                (JSONObject) rawArgs[0],
                                                HelpdeskArticleSuggestedEvent.class
                                        );
                                if (action != null) {
                                    dispatchEvent(action);
                                }
                            }
                        })
                )

                // Helpdesk articles have been searched.
                .on(
                        "helpdesk:article:searched",
                        (rawArgs -> {
                            if (rawArgs.length > 0) {
                                HelpdeskLink action =
                                        JsonModel.fromJsonObject(
                                                (JSONObject) rawArgs[0],
                                                HelpdeskLink.class
                                        );
                                if (action != null) {
                                    dispatchEvent(action);
                                }
                            }
                        })
                )

                // Remote users availability.
                .on(
                        "website:users:available",
                        (rawArgs -> {
                            // This event carries a bare Boolean, not a JSON object. Any other
                            // payload type is ignored.
                            if (rawArgs.length > 0 && rawArgs[0] instanceof Boolean booleanResponse) {
                                dispatchEvent(new UsersAvailableEvent(booleanResponse));
                            }
                        })
                );
    }

    /**
     * An error string on any model takes precedence over its normal handling and goes to
     * handleConnectError with the model's event name.
     */
    private void dispatchEvent(@NonNull ErrorModel event) {
        String error = event.getError();
        if (error != null) {
            handleConnectError(event.getEventName(), error);
            return;
        }
        String eventName = event.getEventName();
        // The switch keys on the model's own event name, and each cast relies on that name
        // belonging to the matching model class. Names not listed are dropped.
        switch (eventName) {
            case "session:created":
                handleSessionCreated((SessionCreated) event);
                break;
            case "session:joined":
                handleSessionJoined((SessionJoinedEvent) event);
                break;
            case "session:request:purge":
                handlePurgeRequest((PurgeRequest) event);
                break;
            case "session:request:feedback":
                handleFeedbackRequest((FeedbackRequest) event);
                break;
            case "session:feedback:rated":
                handleFeedbackRated((FeedbackRated) event);
                break;
            case "storage:sync:updated":
                handleStorageSynced((StorageSynced) event);
                break;
            case "message:compose:received":
                handleComposeReceived((ComposeState) event);
                break;
            case "message:sent":
                handleMessageSent((MessageSentEvent) event);
                break;
            case "message:acknowledge:read:send":
                handleMessageAck((AcknowledgeReadEvent) event);
                break;
            case "message:received":
                handleMessageReceived((MessageReceivedEvent) event);
                break;
            case "message:updated":
                handleMessageUpdated((MessageUpdatedEvent) event);
                break;
            case "message:removed":
                handleMessageRemoved((MessageRemovedEvent) event);
                break;
            case "bucket:url:upload:generated":
                handleUploadUrl((BucketUploadInfo) event);
                break;
            case "media:animation:listed":
                handleAnimationsListed((MediaAnimationListedEvent) event);
                break;
            case "helpdesk:article:suggested":
                handleArticleSuggested((HelpdeskArticleSuggestedEvent) event);
                break;
            case "helpdesk:article:searched":
                handleArticleSearched((HelpdeskLink) event);
                break;
            case "website:users:available":
                handleUsersAvailable((UsersAvailableEvent) event);
                break;
        }
    }

    /**
     * Creating a session does not finish initialization: the timeout stays armed and joinedSession
     * stays null until the server confirms the join this sends.
     */
    private void handleSessionCreated(final @NonNull SessionCreated action) {
        logReceivedAction(action);
        String sessionId = action.getSessionId();
        sendAction(new SessionJoin(sessionId));
    }

    private void handleSessionJoined(final @NonNull SessionJoinedEvent action) {
        // The timeout is cancelled first, so any failure from here on is no longer treated as a
        // stalled start-up.
        cancelInitTimeout();
        logReceivedAction(action);
        CrispCache cache = CrispCache.getInstance();
        SessionJoinedEvent previousSession = cache.getSession();
        String previousSessionId = null;
        if (previousSession != null) {
            previousSessionId = previousSession.getSessionId();
        }

        // If the previous session was not found, or if session id has changed:
        if (previousSessionId == null || !previousSessionId.equals(action.getSessionId())) {
            boolean showPreviousSessionId = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(
                Logger.Level.INFO,
                LOG_TAG,
                "Previous session is not the same " +
                        (showPreviousSessionId ? "(" + previousSessionId + ") " : "") +
                        "or has not been found."
            );
            // …unregister from the previous one, if possible.
            String notificationToken = cache.getNotificationToken();
            if (notificationToken != null) {
                Crisp.log(Logger.Level.INFO, LOG_TAG, "Unregistering notification token...");
                sendAction(new NotificationUnregister(notificationToken));
            }
        }
        // prepare runs before caching, so the cached copy and listeners both receive the prepared
        // session.
        action.prepare();

        if (cache.setSession(action)) {
            // joinedSession must be set before the flush, or every flushed action would fail the
            // sendAction check and be queued again. Listeners get the session before the queued
            // actions go out.
            joinedSession = action;
            startHeartbeat();
            notifyListeners(action);
            flushQueuedActions();
        } else {
            // The session could not be cached. The timeout is already cancelled, so handleFailure
            // passes this InitializationError straight to listeners.
            disconnect();
            handleFailure(new InitializationError(this::connect));
        }
    }

    private void handleStorageSynced(final @NonNull StorageSynced action) {
        // Only logged; the sync payload is not sent to listeners.
        logReceivedAction(action);
    }

    /**
     * This handler and those below it log the model and forward it to every live listener
     * unchanged.
     */
    private void handleFeedbackRequest(final @NonNull FeedbackRequest action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handleFeedbackRated(final @NonNull FeedbackRated action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handlePurgeRequest(final @NonNull PurgeRequest action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handleComposeReceived(final @NonNull ComposeState action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handleMessageSent(final @NonNull MessageSentEvent action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handleMessageAck(final @NonNull AcknowledgeReadEvent action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handleMessageReceived(final @NonNull MessageReceivedEvent action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handleMessageUpdated(final @NonNull MessageUpdatedEvent action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handleMessageRemoved(final @NonNull MessageRemovedEvent action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handleUploadUrl(final @NonNull BucketUploadInfo action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handleAnimationsListed(final @NonNull MediaAnimationListedEvent action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handleArticleSuggested(final @NonNull HelpdeskArticleSuggestedEvent action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handleArticleSearched(final @NonNull HelpdeskLink action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    private void handleUsersAvailable(final @NonNull UsersAvailableEvent action) {
        logReceivedAction(action);
        notifyListeners(action);
    }

    /**
     * The sweep runs first so dead references are pruned before the loop. Crisp's own hook runs
     * after every live listener has been told.
     */
    private void notifyConnected() {
        removeStaleListeners();
        for (WeakReference<SocketListener> weakRef : listeners) {
            SocketListener listener = weakRef.get();
            // A listener collected since the sweep above is skipped.
            if (listener != null) listener.onConnected();
        }
        Crisp.onSocketConnected();
    }

    private void notifyDisconnected() {
        removeStaleListeners();
        for (WeakReference<SocketListener> weakRef : listeners) {
            SocketListener listener = weakRef.get();
            if (listener != null) listener.onDisconnected();
        }
        Crisp.onSocketDisconnected();
    }

    /**
     * Each live listener receives the same model instance, in registration order.
     */
    private void notifyListeners(final @NonNull ErrorModel action) {
        removeStaleListeners();
        for (WeakReference<SocketListener> weakRef : listeners) {
            SocketListener listener = weakRef.get();
            if (listener != null) listener.onAction(action);
        }
    }

    /**
     * Errors go only to listeners; nothing is thrown back to the socket thread.
     */
    private void notifyError(final @NonNull Throwable throwable) {
        removeStaleListeners();
        for (WeakReference<SocketListener> weakRef : listeners) {
            SocketListener listener = weakRef.get();
            if (listener != null) listener.onError(throwable);
        }
    }

    private void logReceivedAction(final @NonNull ErrorModel action) {
        // The JSON body is appended only when the current level passes isAtLeast(DEBUG), so lower
        // levels log just the event name.
        boolean showJSON = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        Crisp.log(
            Logger.Level.INFO,
            LOG_TAG,
            "Received action " + action.getEventName() + (showJSON ? "\n" + action.toJsonObjectAlt() : "")
        );
    }

    private void logSendingAction(final @NonNull OutboundEvent action) {
        boolean showJSON = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        Crisp.log(
            Logger.Level.INFO,
            LOG_TAG,
            "Sending action " + action.getEventName() + (showJSON ? "\n" + action.toJsonObjectAlt() : "")
        );
    }

    private void logError(final @NonNull Throwable throwable) {
        Crisp.log(Logger.Level.ERROR, LOG_TAG, throwable.toString());
    }

    /**
     * A comma follows every argument except the last. For example, args [a, b] give "Args:
     * [\n\ta,\n\tb\n]", and no args give "Args: [\n\n]".
     */
    private void logSocketError(@NonNull String name, final @NonNull Object... args) {
        final int argsLength = args.length;
        int i = 0;
        StringBuilder argsStringBuilder = new StringBuilder("Args: [\n");
        for (Object arg : args) {
            argsStringBuilder.append('\t').append(arg);
            if (++i < argsLength) {
                argsStringBuilder.append(",\n");
            }
        }
        argsStringBuilder.append("\n]");
        Crisp.log(
            Logger.Level.ERROR,
            LOG_TAG,
            "A websocket error occured.\nName: " +
                    name + "\n" +
                    argsStringBuilder
        );
    }
}
