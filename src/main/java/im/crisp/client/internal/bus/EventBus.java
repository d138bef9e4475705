/*
 * Connects the chat UI, the local CrispCache and the CrispSocket. UI calls change the cached
 * session or messages and then send actions through the socket. Inbound socket events are routed
 * by event name to handlers that update the cache and notify weakly held listeners. The socket
 * subscription starts with the first listener and ends with the last. Session data and segments
 * are buffered and flushed after a six-second quiet period, while other timers drive the opt-in
 * prompt, the typing indicator and a watchdog that fails long-pending messages. Disconnecting
 * cancels these timer tasks, and a session join reschedules the buffered sends.
 */
package im.crisp.client.internal.bus;

import android.content.Context;

import com.google.gson.JsonObject;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.Content;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.content.AnimationMessageContent;
import im.crisp.client.internal.content.FileMessageContent;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.Author;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.ChatState;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.contact.ContactChannel;
import im.crisp.client.internal.data.content.pick.ContactMethod;
import im.crisp.client.internal.data.content.pick.OptInAction;
import im.crisp.client.internal.data.content.pick.RatingAction;
import im.crisp.client.internal.error.InitializationError;
import im.crisp.client.internal.error.ServerError;
import im.crisp.client.internal.events.AcknowledgeDelivered;
import im.crisp.client.internal.events.AcknowledgePending;
import im.crisp.client.internal.events.AcknowledgeRead;
import im.crisp.client.internal.events.AnimationList;
import im.crisp.client.internal.events.ArticleSearch;
import im.crisp.client.internal.events.ArticleSuggest;
import im.crisp.client.internal.events.FeedbackRate;
import im.crisp.client.internal.events.LocalMessageReceived;
import im.crisp.client.internal.events.MessageComposeSend;
import im.crisp.client.internal.events.MessageSend;
import im.crisp.client.internal.events.MessageUpdate;
import im.crisp.client.internal.events.NotificationRegister;
import im.crisp.client.internal.events.NotificationUnregister;
import im.crisp.client.internal.events.SessionCreate;
import im.crisp.client.internal.events.SessionEvents;
import im.crisp.client.internal.events.SetAvatar;
import im.crisp.client.internal.events.SetCompany;
import im.crisp.client.internal.events.SetData;
import im.crisp.client.internal.events.SetEmail;
import im.crisp.client.internal.events.SetNickname;
import im.crisp.client.internal.events.SetPhone;
import im.crisp.client.internal.events.SetSegments;
import im.crisp.client.internal.events.StorageSyncUpdate;
import im.crisp.client.internal.incoming.AcknowledgeReadEvent;
import im.crisp.client.internal.incoming.ComposeState;
import im.crisp.client.internal.incoming.HelpdeskArticleSuggestedEvent;
import im.crisp.client.internal.incoming.MediaAnimationListedEvent;
import im.crisp.client.internal.incoming.MessageReceivedEvent;
import im.crisp.client.internal.incoming.MessageRemovedEvent;
import im.crisp.client.internal.incoming.MessageSentEvent;
import im.crisp.client.internal.incoming.MessageUpdatedEvent;
import im.crisp.client.internal.incoming.UsersAvailableEvent;
import im.crisp.client.internal.model.BucketUploadInfo;
import im.crisp.client.internal.model.ErrorModel;
import im.crisp.client.internal.model.HelpdeskLink;
import im.crisp.client.internal.model.OutboundEvent;
import im.crisp.client.internal.model2.ContactInfo;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.outgoing.NamedAction;
import im.crisp.client.internal.smiley.Smiley;
import im.crisp.client.internal.util.SessionDataUtils;
import im.crisp.client.internal.util.WeakListenerRef;

import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * A single shared instance, reached through getInstance. It registers itself as the socket's
 * listener, so CrispSocket calls onConnected, onDisconnected, onError and onAction on it.
 */
public final class EventBus implements CrispSocket.SocketListener {
    private static final String TAG = "CrispBus";
    /**
     * Created lazily by getInstance and never cleared in this class, so it lasts for the life of
     * the process.
     */
    private static EventBus instance;
    /**
     * Debounce window for session data and segments. Each new call cancels the scheduled send and
     * starts a fresh 6000 ms wait, so calls at 0 s and 4 s produce a single send at about 10 s.
     */
    private static final int SEND_DELAY_MS = 6000;
    /**
     * Wait after the first user message before the opt-in prompt is offered. sendMessage schedules
     * it, and updateOperatorForMessage or onDisconnected can cancel it before the 60000 ms run
     * out.
     */
    private static final int OPT_IN_DELAY_MS = 60000;
    /**
     * Checks run at this fixed delay from the moment the watchdog starts, not from each message's
     * own send time.
     */
    private static final int PENDING_CHECK_PERIOD_MS = 5000;
    /**
     * A message fails only when its send timestamp is strictly more than this old at a check. A
     * message sent 31 s before a check fails at that check; one sent 29 s before stays pending
     * until the next check 5 s later.
     */
    private static final int PENDING_TIMEOUT_MS = 30000;

    /**
     * The debounced send of the buffered sessionData, or null when none is scheduled. It is
     * replaced on each schedule and cancelled by cancelSessionData.
     */
    private TimerTask sessionDataTask;
    /**
     * Sticky for the current batch. Once any setSegments call asks to replace, the whole batch is
     * sent as a replace, even if later calls only add. The flush task resets it when it takes the
     * batch.
     */
    private boolean replaceSegments;
    private TimerTask segmentsTask;
    private TimerTask optInTask;
    /**
     * Auto-stop for the operator's typing indicator. It is rescheduled on every operator START, so
     * the indicator stays while starts keep arriving.
     */
    private TimerTask composeTask;
    /**
     * Non-null while the pending-message check is running; startPendingWatchdog relies on this to
     * avoid starting a second check.
     */
    private TimerTask pendingWatchdogTask;
    /**
     * Listeners are held weakly, so an owner that is garbage-collected without calling
     * removeListener is dropped by removeStaleListeners at the next dispatch. Changes to the list
     * and the dispatch loops lock on the list itself.
     */
    private final ArrayList<WeakListenerRef<Listener>> listeners = new ArrayList<>();
    private final CrispCache cache = CrispCache.getInstance();
    /**
     * Session data not yet sent. It is guarded by its own monitor because addSessionData runs on
     * the caller's thread while the flush runs on sessionDataTimer's thread.
     */
    private final JsonObject sessionData = new JsonObject();
    /**
     * Each java.util.Timer owns one background thread, so the five timers run their tasks
     * independently of each other and of the caller.
     */
    private final Timer sessionDataTimer = new Timer();
    /**
     * Segments buffered for the next batch. They are guarded by the bus's own monitor, which both
     * the synchronized setSegments and the flush task take.
     */
    private final ArrayList<String> segments = new ArrayList<>();
    private final Timer segmentsTimer = new Timer();
    private final Timer optInTimer = new Timer();
    private final Timer composeTimer = new Timer();
    private final Timer pendingTimer = new Timer();

    /**
     * Creates the bus on the first call and returns that same instance on every later call.
     */
    public static EventBus getInstance() {
        if (instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    /*
     * Listeners
     */

    public void addListener(Listener listener) {
        // A new wrapper is created on each call, so contains() and remove() depend on WeakListenerRef
        // equality matching on the wrapped listener.
        WeakListenerRef<Listener> weakListener = new WeakListenerRef<>(listener);
        // Only the change from zero to one listener subscribes to the socket; later additions
        // reuse that subscription. A listener that is already present is neither added again nor
        // counted.
        synchronized (listeners) {
            if (!listeners.contains(weakListener)) {
                listeners.add(weakListener);
                int size = listeners.size();
                Crisp.log(Logger.Level.DEBUG, TAG, "Adding listener. Number of listeners is " + size + ".");
                if (size == 1) {
                    subscribe();
                }
            }
        }
    }

    /**
     * Removing a listener that was never added just logs the unchanged count. The unsubscribe
     * still runs if the list happens to be empty at that point.
     */
    public void removeListener(Listener listener) {
        WeakListenerRef<Listener> weakListener = new WeakListenerRef<>(listener);
        synchronized (listeners) {
            listeners.remove(weakListener);
            Crisp.log(Logger.Level.DEBUG, TAG, "Removing listener. Number of listeners is " + listeners.size() + ".");
            if (listeners.isEmpty()) {
                // Unsubscribe when no listeners
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        // The bus runs its own disconnect handling before detaching, which cancels
                        // every pending timer task. Because the list is already empty, no offline
                        // message is added and dispatchDisconnected reaches no one.
                        onDisconnected();
                        socket.removeListener(EventBus.this);
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
            }
        }
    }

    /**
     * If the socket cannot be obtained, the failure is reported as an InitializationError that carries
     * this method, so retrying subscribes again.
     */
    private void subscribe() {
        CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
            @Override
            public void onReady(CrispSocket socket) {
                // From here on the socket delivers connection changes and inbound events to this
                // bus's SocketListener methods.
                socket.addListener(EventBus.this);
            }

            @Override
            public void onFailure(Throwable error) {
                EventBus.this.onError(new InitializationError(EventBus.this::subscribe));
            }
        });
    }

    /**
     * Drops entries whose referent was garbage-collected. Callers hold the listeners lock, and
     * every dispatch runs this first so its loop only visits entries that were live when pruning
     * ran.
     */
    private void removeStaleListeners() {
        Iterator<WeakListenerRef<Listener>> iterator = listeners.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().get() == null) {
                iterator.remove();
            }
        }
    }

    /*
     * User actions
     */

    private boolean setContactChannel(ContactChannel channel, String value, String verify) {
        // Shared path for setting an email or a phone number. It records the value on the cached
        // session, persists it, removes the contact prompt (id -10002L) because the detail is now
        // known, then sends the set action followed by a state sync. It returns false without
        // sending when no session is cached, the channel is neither EMAIL nor PHONE, persisting
        // fails, or the prompt exists but cannot be deleted.
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        // Read before the switch so the prompt can be removed and reported once the session has
        // been saved.
        final ChatMessage message = cache.getMessage(-10002L);
        if (event != null) {
            final OutboundEvent action;
            switch (channel) {
                case EMAIL: {
                    event.setEmail(value);
                    action = new SetEmail(value, verify);
                    break;
                }
                case PHONE: {
                    event.setPhone(value);
                    action = new SetPhone(value);
                    break;
                }
                default: {
                    action = null;
                    break;
                }
            }
            // The order of these checks matters. The prompt is deleted only after setSession
            // succeeds, and when there is no prompt the delete is skipped.
            if (action != null
                    && cache.setSession(event)
                    && (message == null || cache.deleteMessage(-10002L))) {
                dispatchSessionChanged(event);
                if (message != null) {
                    dispatchMessageRemoved(message);
                }
                // Send set action to socket
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        // The set action goes first and the state sync second, both inside the
                        // same socket callback.
                        socket.sendAction(action);
                        socket.sendAction(StorageSyncUpdate.fromState(event.getState()));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * No verification value is passed for phone numbers.
     */
    public boolean setPhoneContact(String phone) {
        return setContactChannel(ContactChannel.PHONE, phone, null);
    }

    /**
     * The verify value is passed through unchanged to SetEmail.
     */
    public boolean setEmailAndVerify(String value, String verify) {
        return setContactChannel(ContactChannel.EMAIL, value, verify);
    }

    /**
     * Sent straight to the socket, with no buffering and no change to the cached session, unlike
     * session data and segments.
     */
    public void setSessionEvents(final List<SessionEvent> events) {
        CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
            @Override
            public void onReady(CrispSocket socket) {
                socket.sendAction(new SessionEvents(events));
            }

            @Override
            public void onFailure(Throwable error) {
                // ignore
            }
        });
    }

    /**
     * The typed overloads wrap one property in a new JsonObject and go through the same debounced
     * path. Properties added within six seconds of each other are merged into the buffer and leave
     * in one SetData.
     */
    public boolean addSessionData(String property, int value) {
        final JsonObject sessionData = new JsonObject();
        sessionData.addProperty(property, value);
        return addSessionData(sessionData);
    }

    public boolean addSessionData(String property, boolean value) {
        final JsonObject sessionData = new JsonObject();
        sessionData.addProperty(property, value);
        return addSessionData(sessionData);
    }

    public boolean addSessionData(String property, String value) {
        final JsonObject sessionData = new JsonObject();
        sessionData.addProperty(property, value);
        return addSessionData(sessionData);
    }

    /**
     * Always returns true, because the data is only buffered here. The pending send is cancelled,
     * the data is merged under the buffer lock, and a fresh send is scheduled, which restarts the
     * six-second wait on every call.
     */
    public boolean addSessionData(JsonObject sessionData) {
        cancelSessionData();
        // The data itself appears in the log only when the level passes isAtLeast(DEBUG);
        // otherwise only the action is logged.
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        Crisp.log(Logger.Level.INFO, "Crisp", "Adding session data"
                + (isDebug ? " " + sessionData : "")
                + "...");
        synchronized (this.sessionData) {
            SessionDataUtils.merge(sessionData, this.sessionData);
        }
        scheduleSessionData();
        return true;
    }

    /**
     * Reads the field once into a local so the cancel and the null-out act on the same task.
     * Cancelling leaves the buffer alone, so the data waits for the next schedule.
     */
    private void cancelSessionData() {
        TimerTask task = sessionDataTask;
        if (task != null) {
            task.cancel();
            sessionDataTask = null;
            Crisp.log(Logger.Level.INFO, "Crisp", "Session data sending cancelled");
        }
    }

    /**
     * Creates a new task, stores it as the current one and runs it once on sessionDataTimer's
     * thread after SEND_DELAY_MS.
     */
    private void scheduleSessionData() {
        sessionDataTask = new TimerTask() {
            @Override
            public void run() {
                // If the buffer is empty or the socket is offline when the task runs, nothing is
                // taken from the buffer. The data then waits for the next schedule, such as the
                // one in handleSessionJoined.
                if (!SessionDataUtils.isEmpty(sessionData) && CrispSocket.isConnected()) {
                    // Takes a deep copy and clears the buffer under its lock, so data merged by
                    // addSessionData meanwhile stays for the next send.
                    final JsonObject batch;
                    synchronized (sessionData) {
                        batch = sessionData.deepCopy();
                        SessionDataUtils.clear(sessionData);
                    }
                    // Sent outside the lock, so addSessionData callers are not held up while the
                    // cache and socket are used.
                    sendSessionData(batch);
                }
            }
        };
        sessionDataTimer.schedule(sessionDataTask, SEND_DELAY_MS);
        Crisp.log(Logger.Level.INFO, "Crisp", "Session data sending scheduled");
    }

    /**
     * Synchronized on the bus, the same lock the flush task takes, so the buffer and
     * replaceSegments change together. For example, setSegments([a], true) followed within six
     * seconds by setSegments([b], false) buffers [a, b] with replaceSegments still true, and one
     * SetSegments([a, b], replace) is sent. Always returns true.
     */
    public synchronized boolean setSegments(List<String> segments, boolean replace) {
        cancelSegmentsSend();
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        Crisp.log(Logger.Level.INFO, "Crisp", (replace ? "Setting" : "Adding") + " session segments"
                + (isDebug ? ": " + segments : "")
                + "...");
        replaceSegments |= replace;
        if (replace) this.segments.clear();
        this.segments.addAll(segments);
        scheduleSegmentsSend();
        return true;
    }

    private void cancelSegmentsSend() {
        TimerTask task = segmentsTask;
        if (task != null) {
            task.cancel();
            segmentsTask = null;
            Crisp.log(Logger.Level.INFO, "Crisp", "Session segments sending cancelled");
        }
    }

    /**
     * Schedules a single run on segmentsTimer after SEND_DELAY_MS. An empty batch is still sent
     * when replaceSegments is set, so a replace with an empty list still goes out.
     */
    private void scheduleSegmentsSend() {
        segmentsTask = new TimerTask() {
            @Override
            public void run() {
                if ((!segments.isEmpty() || replaceSegments) && CrispSocket.isConnected()) {
                    // Takes and clears the batch before the send, under the lock setSegments holds,
                    // so segments set while the send runs stay buffered for the next batch.
                    final List<String> batch;
                    final boolean replace;
                    synchronized (EventBus.this) {
                        batch = new ArrayList<>(segments);
                        replace = replaceSegments;
                        segments.clear();
                        replaceSegments = false;
                    }
                    sendSegments(batch, replace);
                }
            }
        };
        segmentsTimer.schedule(segmentsTask, SEND_DELAY_MS);
        Crisp.log(Logger.Level.INFO, "Crisp", "Session segments sending scheduled");
    }

    /**
     * Updates the cached session first and sends SetNickname only once it is persisted. It returns
     * false and sends nothing when there is no session or setSession fails. setAvatar and
     * setCompany follow the same steps with their own actions, and none of the three dispatches to
     * listeners.
     */
    public boolean setNickname(final String nickname) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            event.setNickname(nickname);
            if (cache.setSession(event)) {
                // Send set action to socket
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(new SetNickname(nickname));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
                return true;
            }
        }
        return false;
    }

    public boolean setAvatar(final URL avatar) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            event.setAvatar(avatar);
            if (cache.setSession(event)) {
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(new SetAvatar(avatar));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
                return true;
            }
        }
        return false;
    }

    public boolean setCompany(final Company company) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            event.setCompany(company);
            if (cache.setSession(event)) {
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(new SetCompany(company));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Receives a batch that the flush task has already removed from the buffer. The batch is
     * applied to the cached session and sent only when a session exists and setSession succeeds;
     * otherwise it is not sent and not put back into the buffer.
     */
    private void sendSessionData(final JsonObject data) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            event.setData(data);
            if (cache.setSession(event)) {
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(new SetData(data));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
            }
        }
    }

    /**
     * Works like sendSessionData for segments. The replace flag goes both into the cached session
     * and into SetSegments, so both apply the batch the same way.
     */
    private void sendSegments(final List<String> segments, final boolean replace) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            event.setSegments(segments, replace);
            if (cache.setSession(event)) {
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(new SetSegments(segments, replace));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
            }
        }
    }

    /*
     * Messages
     */

    public void sendMessages(List<Content> contentList) {
        // Builds local messages from the given contents, authored by the session's current
        // operator when there is one and with a null author otherwise. Contents that
        // createFromContent turns into null, or that the cache refuses, are skipped. The
        // fingerprints of the added messages are acknowledged as read in one AcknowledgeRead, and
        // nothing is sent when none were added.
        final SessionJoinedEvent event = CrispCache.getInstance().getSession();
        Author operator = null;
        final Operator currentOperator = (event != null) ? event.getOperator() : null;
        if (currentOperator != null) {
            operator = Author.fromOperator(currentOperator);
        }
        final List<Long> ids = new ArrayList<>(contentList.size());
        for (Content content : contentList) {
            final ChatMessage message = ChatMessage.createFromContent(content, operator);
            if (message != null && addAndNotify(message)) {
                ids.add(message.getFingerprint());
            }
        }
        if (!ids.isEmpty()) {
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    socket.sendAction(new AcknowledgeRead(ids));
                }

                @Override
                public void onFailure(Throwable error) {
                    // ignore
                }
            });
        }
    }

    /**
     * Returns true only when the cache accepts the message. Then, in order: listeners are told,
     * the host app's Crisp.onMessageReceived fires when toMessage yields a public form, the socket
     * gets LocalMessageReceived and a storage sync, and the session's last-author and awaiting
     * flags are refreshed.
     */
    private boolean addAndNotify(final ChatMessage message) {
        if (CrispCache.getInstance().addMessage(message)) {
            dispatchMessageAdded(message);
            notifyMessageReceived(message);
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    socket.sendAction(LocalMessageReceived.from(message));
                    socket.sendAction(StorageSyncUpdate.fromMessage(message));
                }

                @Override
                public void onFailure(Throwable error) {
                    // ignore
                }
            });
            updateOperatorForMessage(message);
            return true;
        }
        return false;
    }

    /**
     * Resends a message that is already cached. It marks the message as delivering with a fresh
     * send timestamp, which the watchdog measures against, and stores it with updateMessage. It
     * returns false when there is no session or the update is refused. Here the watchdog starts
     * only once the socket is obtained, just before MessageSend.
     */
    public boolean sendUserMessage(final ChatMessage message) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        message.setDelivering(true);
        message.setSendTimestamp(new Date());
        if (event != null && cache.updateMessage(message, false)) {
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    startPendingWatchdog();
                    socket.sendAction(MessageSend.from(message, event.getSessionId()));
                    dispatchMessageSent(message);
                }

                @Override
                public void onFailure(Throwable error) {
                    // ignore
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Adds a new user message and sends it. Whether this is the first user message is decided
     * before addMessage, so the new message does not count itself. For a first message, local
     * messages queued earlier are sent ahead of it. Then the conversation is marked started and
     * synced, a contact prompt is added, the notification prompt is refreshed, and the opt-in
     * timer starts if opt-in is enabled and not yet handled.
     */
    public boolean sendMessage(ChatMessage message) {
        final CrispCache cache = CrispCache.getInstance();
        final boolean hasUserMessages = cache.hasUserMessages();
        final boolean firstMessage = !hasUserMessages;
        // Messages queued before the conversation started are sent along with the first one
        final List<ChatMessage> queuedMessages = !hasUserMessages
                ? cache.getLocalMessages()
                : Collections.<ChatMessage>emptyList();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null && cache.addMessage(message)) {
            // The cache's stored copy is the one that is sent and dispatched, not the argument.
            final ChatMessage storedMessage = cache.getMessage(message.getFingerprint());
            // Started here, before the socket is requested, unlike in sendUserMessage.
            startPendingWatchdog();
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    if (!queuedMessages.isEmpty()) {
                        for (ChatMessage queuedMessage : queuedMessages) {
                            socket.sendAction(MessageSend.from(queuedMessage, event.getSessionId()));
                        }
                    }
                    socket.sendAction(MessageSend.from(storedMessage, event.getSessionId()));
                    dispatchMessageSent(storedMessage);
                    if (firstMessage) {
                        if (event.markConversationStarted() && cache.setSession(event)) {
                            dispatchSessionChanged(event);
                            socket.sendAction(StorageSyncUpdate.fromState(event.getState()));
                            ChatMessage emailPrompt = ChatMessage.createContactPrompt(true);
                            if (emailPrompt != null && cache.addMessage(emailPrompt)) {
                                dispatchMessageAdded(emailPrompt);
                            }
                        }
                        refreshNotificationPrompt();
                        SettingsEvent settings = cache.getSettings();
                        boolean optInEnabled = settings != null && settings.isOptInEnabled();
                        boolean optInHandled = cache.isOptInHandled();
                        // The opt-in prompt is only scheduled here. It appears OPT_IN_DELAY_MS
                        // later unless updateOperatorForMessage or onDisconnected cancels the task
                        // first. These first-message steps run inside the socket callback, so they
                        // wait until the socket is obtained.
                        if (optInEnabled && !optInHandled) {
                            scheduleOptIn();
                        }
                    }
                }

                @Override
                public void onFailure(Throwable error) {
                    // ignore
                }
            });
            return true;
        }
        return false;
    }

    /**
     * A content that cannot become a message is reported to listeners through
     * onMessageCreationFailed. Otherwise listeners hear of the selected animation before
     * sendMessage runs, and sendMessage's result is returned.
     */
    public boolean sendAnimation(AnimationMessageContent content) {
        ChatMessage message = ChatMessage.createUserMessage(content);
        if (message == null) {
            dispatchMessageCreationFailed();
            return false;
        }
        dispatchAnimation(content);
        return sendMessage(message);
    }

    /**
     * Defaults to send = true.
     */
    public boolean updateMessageContent(long messageId, MessageContent content) {
        return updateMessageContent(messageId, content, true);
    }

    /**
     * The content is replaced only when the new content has exactly the same class as the
     * message's current content. With send = false, the cache is updated without the delivering
     * flag or timestamp and no MessageUpdate goes out; the third argument to updateMessageWithSync
     * passes the same choice to the cache. Returns false for an unknown id or a class mismatch.
     */
    public boolean updateMessageContent(final long messageId, final MessageContent content, boolean send) {
        final CrispCache cache = CrispCache.getInstance();
        final ChatMessage message = cache.getMessage(messageId);
        if (message != null && message.getContent().getClass().equals(content.getClass())) {
            message.updateContent(content);
            if (send) {
                message.setDelivering(true);
                message.setSendTimestamp(new Date());
            }
            if (cache.updateMessageWithSync(message, false, send)) {
                if (send) {
                    startPendingWatchdog();
                    CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                        @Override
                        public void onReady(CrispSocket socket) {
                            socket.sendAction(new MessageUpdate(messageId, content));
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // ignore
                        }
                    });
                }
                return true;
            }
        }
        return false;
    }

    /**
     * An empty list returns true before the cache is touched, so an empty AcknowledgeRead is never
     * sent.
     */
    public boolean markMessagesRead(final List<Long> ids) {
        if (ids.isEmpty()) {
            return true;
        }
        final CrispCache cache = CrispCache.getInstance();
        // Read state is synced only when markMessagesRead reports a change. Ids that are already read send
        // nothing.
        if (cache.markMessagesRead(ids)) {
            // Fetched after marking, so the storage sync carries the messages as they are after
            // the change.
            final List<ChatMessage> messages = cache.getMessagesByIds(ids);
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    socket.sendAction(new AcknowledgeRead(ids));
                    socket.sendAction(StorageSyncUpdate.fromMessages(messages));
                }

                @Override
                public void onFailure(Throwable error) {
                    // ignore
                }
            });
            return true;
        }
        return false;
    }

    /**
     * The request is stored in the cache first, and nothing is sent when setUpload refuses it. The
     * reply, bucket:url:upload:generated, reaches listeners through dispatchUploadInfo.
     */
    public boolean requestUploadUrl(final BucketUrlUploadGenerateEvent event) {
        if (CrispCache.getInstance().setUpload(event)) {
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    socket.sendAction(event);
                }

                @Override
                public void onFailure(Throwable error) {
                    // ignore
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Forwards to listeners without changing the cache or sending a socket action, as does
     * openMessage.
     */
    public void notifyMessageUpdated(ChatMessage message) {
        dispatchMessageUpdated(message);
    }

    public void openMessage(ChatMessage message) {
        dispatchMessageOpened(message);
    }

    /*
     * Pending messages watchdog
     */

    private void startPendingWatchdog() {
        // At most one watchdog runs at a time; the null check keeps later sends from stacking
        // tasks. It first runs PENDING_CHECK_PERIOD_MS after starting and then repeats with that
        // fixed delay between runs, on pendingTimer's thread.
        if (pendingWatchdogTask == null) {
            pendingWatchdogTask = new TimerTask() {
                @Override
                public void run() {
                    // Marks messages that stayed pending for too long as failed
                    Date now = new Date();
                    // Copied before the loop because acknowledgeMessage changes the cache's
                    // pending set while the loop runs.
                    ArrayList<ChatMessage> pendingMessages = new ArrayList<>(cache.getPendingMessages());
                    boolean hasPending = false;
                    for (int i = 0, size = pendingMessages.size(); i < size; i++) {
                        ChatMessage message = pendingMessages.get(i);
                        // The comparison is strict, so a message exactly 30000 ms old still counts
                        // as pending at this check.
                        if (now.getTime() - message.getSendTimestamp().getTime() > PENDING_TIMEOUT_MS) {
                            // acknowledgeMessage(message, false) marks the message as failed, and
                            // the version it returns is what listeners receive.
                            ChatMessage failedMessage = cache.acknowledgeMessage(message, false);
                            dispatchMessageFailed(failedMessage);
                            continue;
                        }
                        hasPending = true;
                    }
                    // When nothing is left pending, the task cancels itself and clears the field,
                    // so the next send starts a fresh watchdog.
                    if (!hasPending) {
                        cancelPendingWatchdog();
                    }
                }
            };
            pendingTimer.schedule(pendingWatchdogTask, PENDING_CHECK_PERIOD_MS, PENDING_CHECK_PERIOD_MS);
        }
    }

    /**
     * Also called by handleMessageSent and handleMessageUpdated once nothing is pending, and by
     * onDisconnected.
     */
    private void cancelPendingWatchdog() {
        TimerTask task = pendingWatchdogTask;
        if (task != null) {
            task.cancel();
            pendingWatchdogTask = null;
        }
    }

    /*
     * Session state
     */

    public void requestContactDetails() {
        // Needs a cached session. If no contact prompt (id -10002L) exists, one is added and the
        // state is synced. Otherwise listeners are asked for a channel: EMAIL when the settings
        // list it, else PHONE when listed, else nothing. Without settings nothing happens in that
        // branch.
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            if (!cache.containsMessage(-10002L)) {
                final ChatMessage message = ChatMessage.createContactPrompt(true);
                if (message != null && cache.addMessage(message)) {
                    dispatchMessageAdded(message);
                    CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                        @Override
                        public void onReady(CrispSocket socket) {
                            socket.sendAction(StorageSyncUpdate.fromState(event.getState()));
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // ignore
                        }
                    });
                    return;
                }
            } else {
                final SettingsEvent settings = cache.getSettings();
                if (settings != null) {
                    AbstractCollection<?> channels = settings.contact.getChannels();
                    ContactChannel email = ContactChannel.EMAIL;
                    // Email wins when both channels are enabled.
                    if (channels.contains(email)) {
                        dispatchContactChannel(email);
                        return;
                    }
                    ContactChannel phone = ContactChannel.PHONE;
                    if (channels.contains(phone)) {
                        dispatchContactChannel(phone);
                    }
                }
            }
        }
    }

    public void ignoreRatePrompt() {
        applyRatingAction(RatingAction.IGNORE);
    }

    /**
     * Records the opt-in as already played or declined, which also removes the cached opt-in
     * prompt.
     */
    public void markPromptPlayed() {
        applyOptInAction(OptInAction.ALREADY_PLAYED_OR_DECLINED);
    }

    /**
     * Both the permission reply and the prompt reply set the status to REPLIED before rebuilding
     * the prompt; refreshNotificationPrompt rebuilds without setting it.
     */
    public void onNotificationPermissionReplied() {
        updateNotificationPrompt(true);
    }

    public void onNotificationPromptReplied() {
        updateNotificationPrompt(true);
    }

    public void refreshNotificationPrompt() {
        updateNotificationPrompt(false);
    }

    public void dismissOptIn() {
        dispatchOptInDismissed();
    }

    public void startOptIn() {
        dispatchOptInStarted();
    }

    /**
     * Dismisses the opt-in UI first, then records the opt-in as played or declined, which removes
     * the cached opt-in prompt.
     */
    public void removeCurrentPrompt() {
        dismissOptIn();
        applyOptInAction(OptInAction.ALREADY_PLAYED_OR_DECLINED);
    }

    /**
     * The feedback card is closed only when the rating action was actually saved.
     */
    public void requestRateAndClose() {
        if (applyRatingAction(RatingAction.RATE)) {
            toggleFeedback(false);
        }
    }

    /**
     * Only a real change, as reported by ChatState.setActive, is persisted, synced and dispatched;
     * passing the current value again does nothing.
     */
    public void setActive(boolean active) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            final ChatState state = event.getState();
            if (state.setActive(active) && cache.setSession(event)) {
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(StorageSyncUpdate.fromState(state));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
                dispatchSessionChanged(event);
            }
        }
    }

    /**
     * Persists and syncs the draft text without a listener dispatch.
     */
    public void setStoredText(String text) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            final ChatState state = event.getState();
            state.setStoredText(text);
            if (cache.setSession(event)) {
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(StorageSyncUpdate.fromState(state));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
            }
        }
    }

    /**
     * Does nothing when the count equals the stored one. handleSessionJoined calls it with the
     * unread count from the joined session.
     */
    public void setUnreadCount(int count) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            final ChatState state = event.getState();
            if (count != state.getUnreadCount()) {
                state.setUnreadCount(count);
                if (cache.setSession(event)) {
                    CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                        @Override
                        public void onReady(CrispSocket socket) {
                            socket.sendAction(StorageSyncUpdate.fromState(state));
                        }

                        @Override
                        public void onFailure(Throwable error) {
                            // ignore
                        }
                    });
                }
            }
        }
    }

    /**
     * Saves the message list's scroll offset (dp) in the session state, restored on the next join.
     */
    public void updateScrollOffset(int offset) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            // Only the local cache is updated; no storage sync is sent and no listener is told.
            event.getState().setScrollOffset(offset);
            cache.setSession(event);
        }
    }

    /**
     * The user answered a prompt, so the conversation now waits for the website's reply.
     */
    public void markAwaitingOperator() {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            // As with the scroll offset, the flag is saved locally only. updateOperatorForMessage
            // clears it on the next message it processes.
            event.getState().setAwaitingOperator(true);
            cache.setSession(event);
        }
    }

    public void setUnreadIndicatorVisible(boolean visible) {
        dispatchUnreadIndicator(visible);
    }

    /**
     * Changes the state object held by the cached session and syncs it, without calling setSession
     * or dispatching to listeners.
     */
    public void setContactMethod(ContactMethod method) {
        final SessionJoinedEvent event = CrispCache.getInstance().getSession();
        if (event != null) {
            final ChatState state = event.getState();
            state.setContactMethod(method);
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    socket.sendAction(StorageSyncUpdate.fromState(state));
                }

                @Override
                public void onFailure(Throwable error) {
                    // ignore
                }
            });
        }
    }

    /**
     * Records the rating action, persists it, tells listeners, syncs the state and removes the
     * feedback prompt (id -10005L). It returns true whenever setSession succeeded, whether or not
     * there was a prompt to remove. requestRateAndClose and handleRatingSubmitted act on that
     * result.
     */
    private boolean applyRatingAction(RatingAction ratingAction) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            final ChatState state = event.getState();
            state.setRatingAction(ratingAction);
            if (cache.setSession(event)) {
                dispatchSessionChanged(event);
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(StorageSyncUpdate.fromState(state));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
                final ChatMessage message = cache.getMessage(-10005L);
                if (message != null && cache.deleteMessage(-10005L)) {
                    dispatchMessageRemoved(message);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Records the opt-in action, persists it, tells listeners and syncs the state. POSSIBLE then
     * shows the opt-in prompt, and every other value, null included, removes it. None of this
     * happens without a session or when setSession fails. Through scheduleOptIn it can run on
     * optInTimer's thread.
     */
    private void applyOptInAction(OptInAction optInAction) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            final ChatState state = event.getState();
            state.setOptInAction(optInAction);
            if (cache.setSession(event)) {
                dispatchSessionChanged(event);
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(StorageSyncUpdate.fromState(state));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
                if (optInAction == OptInAction.POSSIBLE) {
                    showOptInPrompt();
                    return;
                }
                removeOptInPrompt();
            }
        }
    }

    /**
     * Restarts the countdown. Any earlier opt-in task is cancelled first, so only the latest
     * schedule fires, OPT_IN_DELAY_MS after it was made.
     */
    private void scheduleOptIn() {
        cancelOptInTask();
        optInTask = new TimerTask() {
            @Override
            public void run() {
                applyOptInAction(OptInAction.POSSIBLE);
            }
        };
        optInTimer.schedule(optInTask, OPT_IN_DELAY_MS);
    }

    private void cancelOptInTask() {
        TimerTask task = optInTask;
        if (task != null) {
            task.cancel();
            optInTask = null;
        }
    }

    /**
     * The new prompt takes over the state of the current one with id -10004L. If one exists, it is
     * replaced by delete then add and reported as an update. If none exists, the new one is added
     * and reported as added. If a delete or an add fails, nothing is dispatched.
     */
    private void showOptInPrompt() {
        final ChatMessage message = ChatMessage.createOptInPrompt();
        if (message != null) {
            final CrispCache cache = CrispCache.getInstance();
            final ChatMessage currentMessage = cache.getMessage(-10004L);
            message.copyStateFrom(currentMessage);
            if (currentMessage != null && cache.deleteMessage(-10004L) && cache.addMessage(message)) {
                dispatchMessageUpdated(message);
                return;
            }
            if (currentMessage == null && cache.addMessage(message)) {
                dispatchMessageAdded(message);
            }
        }
    }

    /**
     * Removes and reports the cached opt-in prompt, and does nothing when there is none.
     */
    private void removeOptInPrompt() {
        final CrispCache cache = CrispCache.getInstance();
        final ChatMessage message = cache.getMessage(-10004L);
        if (message != null && cache.deleteMessage(-10004L)) {
            dispatchMessageRemoved(message);
        }
    }

    /**
     * Rebuilds the notification prompt (id -10007L) only once the user has sent a message. If
     * createNotificationMessage returns null, any existing prompt is removed instead.
     */
    private void updateNotificationPrompt(boolean replied) {
        final CrispCache cache = CrispCache.getInstance();
        if (replied) {
            // Set before the rebuild below; when a prompt is built, the status is then overwritten
            // with ASKED.
            cache.setNotificationStatus(CrispNotificationClient.PermissionStatus.REPLIED);
        }
        if (cache.hasUserMessages()) {
            final ChatMessage message = ChatMessage.createNotificationMessage();
            if (message != null) {
                final ChatMessage currentMessage = cache.getMessage(-10007L);
                message.copyStateFrom(currentMessage);
                if (currentMessage != null && cache.deleteMessage(-10007L) && cache.addMessage(message)) {
                    dispatchMessageUpdated(message);
                } else if (currentMessage == null && cache.addMessage(message)) {
                    dispatchMessageAdded(message);
                }
                // ASKED is recorded whenever createNotificationMessage returned a prompt, even if
                // the replace or add above did not happen.
                cache.setNotificationStatus(CrispNotificationClient.PermissionStatus.ASKED);
                return;
            }
            // createNotificationMessage returned null, so any cached prompt is removed instead.
            final ChatMessage currentMessage = cache.getMessage(-10007L);
            if (currentMessage != null && cache.deleteMessage(-10007L)) {
                dispatchMessageRemoved(currentMessage);
            }
        }
    }

    /*
     * Socket requests
     */

    public void searchArticles(final String query) {
        // A search is always sent. A suggestion request is added only for queries longer than one
        // character, so "a" sends one action and "ab" sends two. The results come back as
        // helpdesk:article:searched and helpdesk:article:suggested through handleAction.
        final OutboundEvent search = new ArticleSearch(query);
        CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
            @Override
            public void onReady(CrispSocket socket) {
                socket.sendAction(search);
                if (query.length() > 1) {
                    socket.sendAction(new ArticleSuggest(query));
                }
            }

            @Override
            public void onFailure(Throwable error) {
                // ignore
            }
        });
    }

    /**
     * Results arrive as media:animation:listed and reach listeners through
     * onMediaAnimationsListed.
     */
    public void requestAnimations(String query) {
        final OutboundEvent action = new AnimationList(query);
        CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
            @Override
            public void onReady(CrispSocket socket) {
                socket.sendAction(action);
            }

            @Override
            public void onFailure(Throwable error) {
                // ignore
            }
        });
    }

    public void sendNamedAction(final String name) {
        CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
            @Override
            public void onReady(CrispSocket socket) {
                socket.sendAction(new NamedAction(name));
            }

            @Override
            public void onFailure(Throwable error) {
                // ignore
            }
        });
    }

    /**
     * The token is registered only when the app holds notification permission and notifications
     * are enabled in the cache; otherwise a warning is logged and nothing is sent.
     */
    public void sendFcmToken(Context context, final String token) {
        if (CrispNotificationClient.hasNotificationPermission(context)
                && CrispCache.getInstance().isNotificationEnabled()) {
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    socket.sendAction(new NotificationRegister(token));
                }

                @Override
                public void onFailure(Throwable error) {
                    // ignore
                }
            });
            return;
        }
        Crisp.log(Logger.Level.WARN, "Crisp",
                "Abort FCM token sending, notifications are disabled or permission is denied");
    }

    /**
     * composing = true maps to START and false to STOP, each carrying the given excerpt.
     */
    public void sendComposing(final String excerpt, final boolean composing) {
        CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
            @Override
            public void onReady(CrispSocket socket) {
                socket.sendAction(new MessageComposeSend(excerpt,
                        composing ? MessageComposeSend.Type.START : MessageComposeSend.Type.STOP));
            }

            @Override
            public void onFailure(Throwable error) {
                // ignore
            }
        });
    }

    /**
     * Only sends the rating. The cached rating state is changed by handleRatingSubmitted when
     * session:feedback:rated arrives.
     */
    public void sendFeedbackRating(final int rating, final String comment) {
        CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
            @Override
            public void onReady(CrispSocket socket) {
                socket.sendAction(new FeedbackRate(rating, comment));
            }

            @Override
            public void onFailure(Throwable error) {
                // ignore
            }
        });
    }

    /*
     * UI requests
     */

    public void requestCollapse() {
        // These UI requests only forward to listeners; none of them touch the cache or the socket.
        dispatchCollapseRequested();
    }

    public void requestReload() {
        dispatchReloadRequested();
    }

    public void requestFocus() {
        dispatchFocusRequested();
    }

    public void requestClose() {
        dispatchCloseRequested();
    }

    public void requestExpand() {
        dispatchExpandRequested();
    }

    public void requestRefresh() {
        dispatchRefreshRequested();
    }

    public void requestOpen() {
        dispatchOpenRequested();
    }

    public void toggleMedia(boolean fromCompose) {
        dispatchMediaToggled(fromCompose);
    }

    public void toggleFeedback(boolean fromCompose) {
        dispatchFeedbackToggled(fromCompose);
    }

    public void setEntries(List<ContactInfo.Channel> entries) {
        dispatchEntries(entries);
    }

    public void openHelpdeskArticle(HelpdeskLink.HelpdeskArticleLink article) {
        dispatchHelpdeskArticle(article);
    }

    public void showSmiley(Smiley smiley) {
        dispatchSmiley(smiley);
    }

    public void showInfoMessage(String title, String text) {
        dispatchInfoMessage(title, text);
    }

    public void selectFile(FileMessageContent file) {
        dispatchFile(file);
    }

    public void requestContactChannel(ContactChannel channel) {
        dispatchContactChannel(channel);
    }

    /**
     * UI requests without a socket event: the channels overlay, the chat and helpdesk modes, the
     * notification permission.
     */
    public void hideChannels() {
        dispatchUi(Listener::onChannelsHidden);
    }

    public void requestChat() {
        dispatchUi(Listener::onChatRequested);
    }

    public void requestHelpdesk() {
        dispatchUi(Listener::onHelpdeskRequested);
    }

    public void requestNotificationPermission() {
        dispatchUi(Listener::onNotificationPermissionRequested);
    }

    /**
     * Callback shape used with method references, so one loop serves the four UI requests above.
     */
    private interface UiEvent {
        void dispatch(Listener listener);
    }

    /**
     * Same shape as the named dispatch methods: prune collected entries, then call each listener
     * on the current thread while holding the list lock.
     */
    private void dispatchUi(UiEvent event) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                event.dispatch(listeners.get(i).get());
            }
        }
    }

    /*
     * Socket events
     */

    @Override
    public void onConnected() {
        // Removes the offline message (id -10006L) added by onDisconnected before telling
        // listeners that the socket is connected.
        ChatMessage message = cache.getMessage(-10006L);
        if (message != null && cache.deleteMessage(-10006L)) {
            dispatchMessageRemoved(message);
        }
        dispatchConnected();
    }

    /**
     * While the chat is open (listeners remain), a lost connection shows the offline message
     * (id -10006L) until the socket connects again.
     */
    @Override
    public void onDisconnected() {
        // Every timer task is cancelled, so no debounced send, opt-in countdown, typing auto-stop
        // or watchdog check fires while offline. Buffered session data and segments stay in
        // memory, and handleSessionJoined schedules them again.
        cancelOptInTask();
        cancelSessionData();
        cancelSegmentsSend();
        cancelComposeTask();
        cancelPendingWatchdog();
        // The containsMessage check keeps repeated disconnects from stacking offline messages. An
        // empty list, as when removeListener calls this, adds none.
        if (!listeners.isEmpty() && !cache.containsMessage(-10006L)) {
            ChatMessage message = ChatMessage.createConnectionMessage();
            if (message != null && cache.addMessage(message)) {
                dispatchMessageAdded(message);
            }
        }
        dispatchDisconnected();
    }

    @Override
    public void onError(Throwable throwable) {
        // An invalid-email server error is handled locally by clearing the email and never reaches
        // listeners. Every other error, including the InitializationError from subscribe, is
        // dispatched.
        if (throwable instanceof ServerError && "email:invalid_format".equals(throwable.getMessage())) {
            handleInvalidEmail();
            return;
        }
        dispatchError(throwable);
    }

    @Override
    public void onAction(ErrorModel action) {
        // Live socket events come in here. syncMessages calls handleAction directly with
        // isHistoricalEvent set to true.
        handleAction(action, false);
    }

    /**
     * Routes by event name and casts to the type paired with that name, so the object must match
     * its name or the cast throws ClassCastException; unknown names are ignored. isHistoricalEvent
     * = true is used when replaying a joined session's messages: the message handlers then update
     * the cache and listeners but skip socket acknowledgements, storage syncs and host callbacks.
     */
    public void handleAction(ErrorModel action, boolean isHistoricalEvent) {
        switch (action.getEventName()) {
            case "bucket:url:upload:generated":
                dispatchUploadInfo((BucketUploadInfo) action);
                return;
            case "session:request:purge":
                handleSessionPurge();
                return;
            case "message:updated":
                handleMessageUpdated((MessageUpdatedEvent) action, isHistoricalEvent);
                return;
            case "message:sent":
                handleMessageSent((MessageSentEvent) action, isHistoricalEvent);
                return;
            case "message:received":
                handleMessageReceived((MessageReceivedEvent) action, isHistoricalEvent);
                return;
            case "message:compose:received":
                handleCompose((ComposeState) action);
                return;
            case "session:joined":
                handleSessionJoined((SessionJoinedEvent) action);
                return;
            case "helpdesk:article:suggested":
                dispatchArticlesSuggested((HelpdeskArticleSuggestedEvent) action);
                return;
            case "website:users:available":
                handleUsersAvailable((UsersAvailableEvent) action);
                return;
            case "message:removed":
                handleMessageRemoved((MessageRemovedEvent) action);
                return;
            case "helpdesk:article:searched":
                dispatchArticlesSearched((HelpdeskLink) action);
                return;
            case "message:acknowledge:read:send":
                handleAcknowledgeRead((AcknowledgeReadEvent) action);
                return;
            case "session:request:feedback":
                handleFeedbackRequest();
                return;
            case "settings":
                dispatchSettings((SettingsEvent) action);
                return;
            case "media:animation:listed":
                dispatchAnimationsListed((MediaAnimationListedEvent) action);
                return;
            case "session:feedback:rated":
                handleRatingSubmitted();
                return;
            default:
                return;
        }
    }

    /*
     * Action internals
     */

    private void handleSessionPurge() {
        // The purged session is forgotten and a new one is created on the live socket, the same
        // way the socket replaces an invalid session.
        if (CrispCache.getInstance().resetSession()) {
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    // The token is read after resetSession has run.
                    socket.sendAction(new SessionCreate(CrispCache.getInstance().getToken()));
                }

                @Override
                public void onFailure(Throwable error) {
                    // ignore
                }
            });
        }
        // The notification token is unregistered whether or not a new session was created above.
        final String token = CrispCache.getInstance().getNotificationToken();
        if (token != null) {
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    socket.sendAction(new NotificationUnregister(token));
                    // Listeners hear of the purge from both callbacks, so the UI learns of it
                    // whether the socket request succeeds or fails.
                    dispatchSessionPurged();
                }

                @Override
                public void onFailure(Throwable error) {
                    dispatchSessionPurged();
                }
            });
            return;
        }
        dispatchSessionPurged();
    }

    /**
     * The submitted message is added only when the rating was saved, which also removed the
     * feedback prompt.
     */
    private void handleRatingSubmitted() {
        if (applyRatingAction(RatingAction.SUBMITTED)) {
            final ChatMessage message = ChatMessage.createFeedbackSubmitted();
            if (message != null && CrispCache.getInstance().addMessage(message)) {
                dispatchMessageAdded(message);
            }
        }
    }

    /**
     * Ignored when the state already holds a rating. Otherwise the action is set to DEFAULT,
     * persisted, dispatched and synced, and then a feedback prompt message is added.
     */
    private void handleFeedbackRequest() {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        final ChatState state = (event != null) ? event.getState() : null;
        if (state != null && !state.hasRating()) {
            state.setRatingAction(RatingAction.DEFAULT);
            if (cache.setSession(event)) {
                dispatchSessionChanged(event);
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(StorageSyncUpdate.fromState(state));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
                final ChatMessage message = ChatMessage.createFeedbackPrompt();
                if (message != null && cache.addMessage(message)) {
                    dispatchMessageAdded(message);
                }
            }
        }
    }

    /**
     * Clears the stored email so the session no longer holds the rejected address, then persists,
     * dispatches and syncs.
     */
    private void handleInvalidEmail() {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            event.clearEmail();
            if (cache.setSession(event)) {
                dispatchSessionChanged(event);
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(StorageSyncUpdate.fromState(event.getState()));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
            }
        }
    }

    /**
     * Stores the availability along with the local time it was received. Listeners are told, but
     * nothing is synced to storage.
     */
    private void handleUsersAvailable(UsersAvailableEvent usersEvent) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            event.setUsersAvailable(usersEvent.getUsersAvailable());
            event.setUsersAvailableAt(new Date());
            if (cache.setSession(event)) {
                dispatchSessionChanged(event);
            }
        }
    }

    /**
     * Handles the server's confirmation of a user message. The incoming copy first takes over the
     * local state of the cached message with the same fingerprint. When replaying, a message new
     * to the cache is added and reported as sent; otherwise the cache is updated, or the message
     * is added if the update fails. It is then acknowledged as delivered, and a live event also
     * syncs storage and fires the host's onMessageSent. The watchdog stops once nothing is
     * pending.
     */
    private void handleMessageSent(MessageSentEvent event, boolean isHistoricalEvent) {
        final CrispCache cache = CrispCache.getInstance();
        ChatMessage message = event.getMessage();
        final long messageId = message.getFingerprint();
        message.copyStateFrom(cache.getMessage(messageId));
        if (isHistoricalEvent && cache.addMessage(message)) {
            // Read back from the cache, so the stored version is the one that is acknowledged.
            message = cache.getMessage(messageId);
            dispatchMessageSent(message);
        } else if (cache.updateMessage(message, true) || cache.addMessage(message)) {
            message = cache.getMessage(messageId);
        }
        final ChatMessage deliveredMessage = cache.acknowledgeMessage(message, true);
        if (deliveredMessage != null) {
            dispatchMessageDelivered(deliveredMessage);
            if (!isHistoricalEvent) {
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(StorageSyncUpdate.fromMessage(deliveredMessage));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
                notifyMessageSent(deliveredMessage);
            }
        }
        if (this.cache.getPendingMessages().isEmpty()) {
            cancelPendingWatchdog();
        }
    }

    /**
     * For a cached message that is still pending, the update serves as delivery confirmation: it
     * is acknowledged as delivered, and a live event also sends AcknowledgeDelivered, a storage
     * sync and the host's received callback. For other messages, the content is replaced only when
     * its class maps through CLASS_TO_TYPE to the message's current type; the result is then
     * stored and dispatched as updated. Unknown ids are ignored.
     */
    private void handleMessageUpdated(MessageUpdatedEvent event, boolean isHistoricalEvent) {
        final CrispCache cache = CrispCache.getInstance();
        final long messageId = event.getMessageId();
        final ChatMessage message = cache.getMessage(messageId);
        if (message != null) {
            if (cache.isPendingMessage(messageId)) {
                final ChatMessage deliveredMessage = cache.acknowledgeMessage(message, true);
                if (deliveredMessage != null) {
                    if (!isHistoricalEvent) {
                        CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                            @Override
                            public void onReady(CrispSocket socket) {
                                socket.sendAction(new AcknowledgeDelivered(deliveredMessage));
                                socket.sendAction(StorageSyncUpdate.fromMessage(deliveredMessage));
                            }

                            @Override
                            public void onFailure(Throwable error) {
                                // ignore
                            }
                        });
                        notifyMessageReceived(deliveredMessage);
                    }
                    dispatchMessageDelivered(deliveredMessage);
                }
                // In this branch the watchdog stops once nothing remains pending.
                if (this.cache.getPendingMessages().isEmpty()) {
                    cancelPendingWatchdog();
                    return;
                }
            } else {
                final MessageContent content = event.getContent();
                // For example, an update whose content class maps to a different type than the
                // cached message leaves that message untouched.
                if (ChatMessage.ContentType.CLASS_TO_TYPE.get(content.getClass()) == message.getType()) {
                    message.updateContent(content);
                    if (cache.updateMessage(message, false)) {
                        if (!isHistoricalEvent) {
                            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                                @Override
                                public void onReady(CrispSocket socket) {
                                    socket.sendAction(new AcknowledgeDelivered(message));
                                    socket.sendAction(StorageSyncUpdate.fromMessage(message));
                                }

                                @Override
                                public void onFailure(Throwable error) {
                                    // ignore
                                }
                            });
                            notifyMessageReceived(message);
                        }
                        dispatchMessageUpdated(message);
                    }
                }
            }
        }
    }

    private void handleAcknowledgeRead(AcknowledgeReadEvent event) {
        final CrispCache cache = CrispCache.getInstance();
        final List<Long> ids = event.getMessageIds();
        // Listeners and storage are updated only when markMessagesRead changed something.
        if (cache.markMessagesRead(ids)) {
            dispatchMessagesRead(ids);
            final List<ChatMessage> messages = cache.getMessagesByIds(ids);
            // No storage sync is sent when none of the ids are in the cache.
            if (!messages.isEmpty()) {
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(StorageSyncUpdate.fromMessages(messages));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
            }
        }
    }

    /**
     * A live incoming message is acknowledged as pending first, even when the cache already has
     * it. Only a newly added message is then reported to listeners. When live, it is also
     * acknowledged as delivered, synced, passed to the host callback and used to refresh the
     * session's last author, and a compose stop follows so the typing indicator goes away.
     */
    private void handleMessageReceived(MessageReceivedEvent event, boolean isHistoricalEvent) {
        final CrispCache cache = CrispCache.getInstance();
        final ChatMessage message = event.getMessage();
        if (!isHistoricalEvent) {
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    socket.sendAction(new AcknowledgePending(message));
                }

                @Override
                public void onFailure(Throwable error) {
                    // ignore
                }
            });
        }
        if (cache.addMessage(message)) {
            dispatchMessageAdded(message);
            if (!isHistoricalEvent) {
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(new AcknowledgeDelivered(message));
                        socket.sendAction(StorageSyncUpdate.fromMessage(message));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
                notifyMessageReceived(message);
                updateOperatorForMessage(message);
                handleCompose(ComposeState.createStop());
            }
        }
    }

    /**
     * The removed flag is set on the copy read before deletion, so listeners and the storage sync
     * both see it as removed.
     */
    private void handleMessageRemoved(MessageRemovedEvent event) {
        final CrispCache cache = CrispCache.getInstance();
        final long messageId = event.getMessageId();
        final ChatMessage message = cache.getMessage(messageId);
        if (message != null && cache.deleteMessage(messageId)) {
            message.setRemoved(true);
            dispatchMessageRemoved(message);
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    socket.sendAction(StorageSyncUpdate.fromMessage(message));
                }

                @Override
                public void onFailure(Throwable error) {
                    // ignore
                }
            });
        }
    }

    /**
     * An operator START adds the typing message (id -10003L) if it is missing and schedules an
     * automatic stop after the event's stop delay; each further START pushes that stop back. The
     * user's own START falls through to STOP. STOP removes the typing message, and cancels the
     * timer only when a typing message was actually deleted.
     */
    private void handleCompose(ComposeState event) {
        ComposeState.Type type = event.getType();
        boolean fromUser = event.isFromUser();
        switch (type) {
            case START:
                if (!fromUser) {
                    if (!cache.containsMessage(-10003L)) {
                        ChatMessage message = ChatMessage.createTypingMessage();
                        if (cache.addMessage(message)) {
                            dispatchMessageAdded(message);
                        }
                    }
                    // For example, starts at 0 s and 2 s with a 5000 ms delay remove the indicator
                    // at about 7 s, unless a stop arrives earlier.
                    scheduleComposeStop(event.getStopDelay());
                    return;
                }
                // Own compose events are handled like a stop
            case STOP: {
                ChatMessage message = cache.getMessage(-10003L);
                if (message != null && cache.deleteMessage(-10003L)) {
                    dispatchMessageRemoved(message);
                    cancelComposeTask();
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * The stop runs handleCompose on composeTimer's thread, so the removal reaches listeners on
     * that thread.
     */
    private void scheduleComposeStop(long delay) {
        cancelComposeTask();
        composeTask = new TimerTask() {
            @Override
            public void run() {
                handleCompose(ComposeState.createStop());
            }
        };
        composeTimer.schedule(composeTask, delay);
    }

    private void cancelComposeTask() {
        TimerTask task = composeTask;
        if (task != null) {
            task.cancel();
            composeTask = null;
        }
    }

    /**
     * Records the message's author as the last author and clears the awaiting-operator flag,
     * persisting and syncing only if either one changed. Separately, an opt-in that is already
     * possible is withdrawn through applyOptInAction(null), which also removes the prompt;
     * otherwise any running opt-in countdown is cancelled. So any message processed here stops the
     * 60 s opt-in timer.
     */
    private void updateOperatorForMessage(ChatMessage message) {
        final CrispCache cache = CrispCache.getInstance();
        final SessionJoinedEvent event = cache.getSession();
        if (event != null) {
            final ChatState state = event.getState();
            Author author = message.getUser();
            boolean changed = false;
            if (!author.equals(state.getLastAuthor())) {
                state.setLastAuthor(author);
                changed = true;
            }
            if (state.isAwaitingOperator()) {
                state.setAwaitingOperator(false);
                changed = true;
            }
            if (state.isOptInPossible()) {
                applyOptInAction(null);
            } else {
                cancelOptInTask();
            }
            if (changed && cache.setSession(event)) {
                dispatchSessionChanged(event);
                CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                    @Override
                    public void onReady(CrispSocket socket) {
                        socket.sendAction(StorageSyncUpdate.fromState(state));
                    }

                    @Override
                    public void onFailure(Throwable error) {
                        // ignore
                    }
                });
            }
        }
    }

    /*
     * Session joined
     */

    private void handleSessionJoined(final SessionJoinedEvent event) {
        // The order matters. The state is synced if the join brought changes, Crisp.loadSession
        // runs, and the greeting is placed. History is replayed before the unprocessed messages,
        // whose containsMessage checks depend on it. The prompts are then rebuilt from the
        // resulting messages and state, the unread count is set, and the buffered sends are
        // rescheduled. Listeners hear of the session last.
        final CrispCache cache = CrispCache.getInstance();
        if (event.hasStateChanges() && cache.setSession(event)) {
            CrispSocket.requestInstance(new CrispSocket.ConnectionCallback() {
                @Override
                public void onReady(CrispSocket socket) {
                    socket.sendAction(StorageSyncUpdate.fromState(event.getState()));
                }

                @Override
                public void onFailure(Throwable error) {
                    // ignore
                }
            });
        }
        Crisp.loadSession(event.getSessionId());
        handleWelcomeMessage();
        syncMessages(event);
        processUnprocessedMessages(event);
        handleEmailPrompt();
        refreshNotificationPrompt();
        handleOptInPrompt(event);
        handleFeedbackPrompt(event);
        setUnreadCount(event.getUnreadCount());
        // Data and segments buffered while disconnected get a new send here, six seconds after the
        // join.
        scheduleSessionData();
        scheduleSegmentsSend();
        dispatchSessionChanged(event);
    }

    /**
     * If the cache already has messages including the greeting (id -10001L), a freshly built
     * greeting replaces it as an update; otherwise the greeting is added.
     */
    private void handleWelcomeMessage() {
        final CrispCache cache = CrispCache.getInstance();
        final ChatMessage message = ChatMessage.createGreetingMessage();
        if (!cache.getMessages().isEmpty() && cache.containsMessage(-10001L)) {
            if (message != null && cache.updateMessage(message, false)) {
                dispatchMessageUpdated(message);
                return;
            }
        } else if (message != null && cache.addMessage(message)) {
            dispatchMessageAdded(message);
        }
    }

    /**
     * Replays each message of the joined session as historical. Ids already in the cache become
     * updates, and unknown ones become sent or received depending on whether they came from the
     * client. Read flags are collected separately: operator messages are marked read without a
     * dispatch, while user messages marked read are also reported through onMessagesRead, but only
     * when that changed something.
     */
    private void syncMessages(SessionJoinedEvent event) {
        final CrispCache cache = CrispCache.getInstance();
        final List<ChatMessage> messages = event.getMessages();
        final int messagesCount = messages.size();
        final ArrayList<Long> readOperatorMessages = new ArrayList<>(messagesCount);
        final ArrayList<Long> readUserMessages = new ArrayList<>(messagesCount);
        for (final ChatMessage message : messages) {
            final long messageId = message.getFingerprint();
            final boolean fromUser = message.isFromClient();
            if (cache.containsMessage(messageId)) {
                handleAction(MessageUpdatedEvent.from(message), true);
            } else if (fromUser) {
                handleAction(MessageSentEvent.from(message), true);
            } else {
                handleAction(MessageReceivedEvent.from(message), true);
            }
            if (message.getRead()) {
                if (fromUser) {
                    readUserMessages.add(messageId);
                    continue;
                }
                readOperatorMessages.add(messageId);
            }
        }
        cache.markMessagesRead(readOperatorMessages);
        if (cache.markMessagesRead(readUserMessages)) {
            dispatchMessagesRead(readUserMessages);
        }
    }

    /**
     * Unlike syncMessages, this goes through onAction, so these messages are handled as live
     * events, with acknowledgements, storage syncs and host callbacks. Cached ids become updates
     * and the others become received messages.
     */
    private void processUnprocessedMessages(SessionJoinedEvent event) {
        final CrispCache cache = CrispCache.getInstance();
        for (ChatMessage message : event.getUnprocessedMessages()) {
            if (cache.containsMessage(message.getFingerprint())) {
                onAction(MessageUpdatedEvent.from(message));
                continue;
            }
            onAction(MessageReceivedEvent.from(message));
        }
    }

    /**
     * Only once the user has messages: replaces or adds the prompt with id -10002L using
     * createExistingContactPrompt and keeps its state. If createExistingContactPrompt returns null,
     * any existing prompt is removed.
     */
    private void handleEmailPrompt() {
        final CrispCache cache = CrispCache.getInstance();
        if (cache.hasUserMessages()) {
            final ChatMessage message = ChatMessage.createExistingContactPrompt();
            if (message != null) {
                final ChatMessage currentMessage = cache.getMessage(-10002L);
                message.copyStateFrom(currentMessage);
                if (currentMessage != null
                        && cache.deleteMessage(-10002L)
                        && cache.addMessage(message)) {
                    dispatchMessageUpdated(message);
                    return;
                }
                if (currentMessage == null && cache.addMessage(message)) {
                    dispatchMessageAdded(message);
                    return;
                }
            } else {
                final ChatMessage currentMessage = cache.getMessage(-10002L);
                if (currentMessage != null && cache.deleteMessage(-10002L)) {
                    dispatchMessageRemoved(currentMessage);
                }
            }
        }
    }

    /**
     * Acts only when opt-in is enabled and the user has sent messages. If the opt-in is not yet
     * handled, the prompt is shown when the state already allows it, and otherwise the 60 s
     * countdown starts. If it is already handled, a still-possible opt-in is withdrawn through
     * applyOptInAction(null), and otherwise any countdown is cancelled.
     */
    private void handleOptInPrompt(SessionJoinedEvent event) {
        final CrispCache cache = CrispCache.getInstance();
        final SettingsEvent settings = cache.getSettings();
        boolean optInEnabled = settings != null && settings.isOptInEnabled();
        boolean hasUserMessages = cache.hasUserMessages();
        if (optInEnabled && hasUserMessages) {
            boolean optInPossible = event.getState().isOptInPossible();
            if (!cache.isOptInHandled()) {
                if (optInPossible) {
                    showOptInPrompt();
                    return;
                }
                scheduleOptIn();
                return;
            }
            if (optInPossible) {
                applyOptInAction(null);
                return;
            }
            cancelOptInTask();
        }
    }

    /**
     * Keeps the feedback prompt (id -10005L) in line with the state. While a rating is pending, a
     * fresh prompt carrying the old prompt's state replaces it or is added. When no rating is
     * pending, an existing prompt is removed.
     */
    private void handleFeedbackPrompt(SessionJoinedEvent event) {
        final CrispCache cache = CrispCache.getInstance();
        final ChatMessage currentMessage = cache.getMessage(-10005L);
        if (event.getState().isRatingPending()) {
            final ChatMessage message = ChatMessage.createFeedbackPrompt();
            if (message != null) {
                message.copyStateFrom(currentMessage);
                if (currentMessage != null && cache.deleteMessage(-10005L) && cache.addMessage(message)) {
                    dispatchMessageUpdated(message);
                    return;
                }
                if (currentMessage == null && cache.addMessage(message)) {
                    dispatchMessageAdded(message);
                    return;
                }
            }
        } else if (currentMessage != null && cache.deleteMessage(-10005L)) {
            dispatchMessageRemoved(currentMessage);
        }
    }

    /*
     * External callbacks
     */

    private void notifyMessageReceived(ChatMessage message) {
        // Messages that toMessage returns as null are not passed to the host's callback;
        // notifyMessageSent does the same.
        Message externalMessage = message.toMessage();
        if (externalMessage != null) {
            Crisp.onMessageReceived(externalMessage);
        }
    }

    private void notifyMessageSent(ChatMessage message) {
        Message externalMessage = message.toMessage();
        if (externalMessage != null) {
            Crisp.onMessageSent(externalMessage);
        }
    }

    /*
     * Listener dispatch
     */

    private void dispatchConnected() {
        // Every dispatch method below has this shape: under the list lock, prune collected
        // listeners, then call the matching callback on each one synchronously. Listeners can
        // therefore run on timer threads as well as on the caller's thread.
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onSocketConnected();
            }
        }
    }

    private void dispatchDisconnected() {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onSocketDisconnected();
            }
        }
    }

    private void dispatchSessionPurged() {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onSessionPurged();
            }
        }
    }

    private void dispatchReloadRequested() {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onReloadRequested();
            }
        }
    }

    private void dispatchRefreshRequested() {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onRefreshRequested();
            }
        }
    }

    private void dispatchCloseRequested() {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onCloseRequested();
            }
        }
    }

    private void dispatchExpandRequested() {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onExpandRequested();
            }
        }
    }

    private void dispatchFocusRequested() {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onFocusRequested();
            }
        }
    }

    private void dispatchOpenRequested() {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onOpenRequested();
            }
        }
    }

    private void dispatchCollapseRequested() {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onCollapseRequested();
            }
        }
    }

    private void dispatchMessageCreationFailed() {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onMessageCreationFailed();
            }
        }
    }

    private void dispatchOptInDismissed() {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onOptInDismissed();
            }
        }
    }

    private void dispatchOptInStarted() {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onOptInStarted();
            }
        }
    }

    private void dispatchMessageSent(ChatMessage message) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onMessageSent(message);
            }
        }
    }

    private void dispatchMessageDelivered(ChatMessage message) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onMessageDelivered(message);
            }
        }
    }

    private void dispatchMessageFailed(ChatMessage message) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onMessageFailed(message);
            }
        }
    }

    private void dispatchMessageRemoved(ChatMessage message) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onMessageRemoved(message);
            }
        }
    }

    private void dispatchMessageAdded(ChatMessage message) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onMessageAdded(message);
            }
        }
    }

    private void dispatchMessageUpdated(ChatMessage message) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onMessageUpdated(message);
            }
        }
    }

    private void dispatchMessageOpened(ChatMessage message) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onMessageOpened(message);
            }
        }
    }

    /**
     * Receives the ids exactly as the caller passed them.
     */
    private void dispatchMessagesRead(List<Long> ids) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onMessagesRead(ids);
            }
        }
    }

    private void dispatchMediaToggled(boolean fromCompose) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onMediaToggled(fromCompose);
            }
        }
    }

    private void dispatchFeedbackToggled(boolean fromCompose) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onFeedbackToggled(fromCompose);
            }
        }
    }

    private void dispatchError(Throwable throwable) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onError(throwable);
            }
        }
    }

    private void dispatchSettings(SettingsEvent settings) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onSettings(settings);
            }
        }
    }

    private void dispatchSessionChanged(SessionJoinedEvent session) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onSessionChanged(session);
            }
        }
    }

    private void dispatchUploadInfo(BucketUploadInfo info) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onBucketUrlUploadGenerated(info);
            }
        }
    }

    private void dispatchSmiley(Smiley smiley) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onSmiley(smiley);
            }
        }
    }

    private void dispatchAnimationsListed(MediaAnimationListedEvent animations) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onMediaAnimationsListed(animations);
            }
        }
    }

    private void dispatchAnimation(AnimationMessageContent animation) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onAnimationSelected(animation);
            }
        }
    }

    private void dispatchHelpdeskArticle(HelpdeskLink.HelpdeskArticleLink article) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onHelpdeskArticleOpened(article);
            }
        }
    }

    private void dispatchArticlesSuggested(HelpdeskArticleSuggestedEvent articles) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onHelpdeskArticlesSuggested(articles);
            }
        }
    }

    private void dispatchArticlesSearched(HelpdeskLink articles) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onHelpdeskArticlesSearched(articles);
            }
        }
    }

    private void dispatchEntries(List<ContactInfo.Channel> entries) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onEntriesChanged(entries);
            }
        }
    }

    private void dispatchInfoMessage(String title, String text) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onInfoMessage(title, text);
            }
        }
    }

    private void dispatchFile(FileMessageContent file) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onFileSelected(file);
            }
        }
    }

    private void dispatchUnreadIndicator(boolean visible) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onUnreadIndicatorChanged(visible);
            }
        }
    }

    private void dispatchContactChannel(ContactChannel channel) {
        synchronized (listeners) {
            removeStaleListeners();
            for (int i = 0, size = listeners.size(); i < size; i++) {
                listeners.get(i).get().onContactChannelRequested(channel);
            }
        }
    }

    /**
     * Every callback has an empty default body, so an implementation overrides only the events it
     * needs. Callbacks run synchronously inside dispatch while the bus holds its listener lock.
     */
    public interface Listener {
        default void onSocketConnected() {}

        default void onAnimationSelected(AnimationMessageContent animation) {}

        default void onFileSelected(FileMessageContent file) {}

        default void onMessageRemoved(ChatMessage message) {}

        default void onContactChannelRequested(ContactChannel channel) {}

        default void onSmiley(Smiley smiley) {}

        default void onBucketUrlUploadGenerated(BucketUploadInfo info) {}

        default void onHelpdeskArticleOpened(HelpdeskLink.HelpdeskArticleLink article) {}

        default void onHelpdeskArticlesSearched(HelpdeskLink articles) {}

        default void onHelpdeskArticlesSuggested(HelpdeskArticleSuggestedEvent articles) {}

        default void onMediaAnimationsListed(MediaAnimationListedEvent animations) {}

        default void onSessionChanged(SessionJoinedEvent session) {}

        default void onSettings(SettingsEvent settings) {}

        default void onInfoMessage(String title, String text) {}

        default void onMessagesRead(List<Long> messageIds) {}

        default void onMediaToggled(boolean fromCompose) {}

        default void onSocketDisconnected() {}

        default void onMessageDelivered(ChatMessage message) {}

        default void onEntriesChanged(List<ContactInfo.Channel> entries) {}

        default void onFeedbackToggled(boolean fromCompose) {}

        default void onCloseRequested() {}

        default void onMessageAdded(ChatMessage message) {}

        default void onOpenRequested() {}

        default void onMessageUpdated(ChatMessage message) {}

        default void onSessionPurged() {}

        default void onMessageSent(ChatMessage message) {}

        default void onReloadRequested() {}

        default void onMessageFailed(ChatMessage message) {}

        default void onOptInDismissed() {}

        default void onMessageOpened(ChatMessage message) {}

        default void onOptInStarted() {}

        default void onFocusRequested() {}

        default void onMessageCreationFailed() {}

        default void onRefreshRequested() {}

        default void onCollapseRequested() {}

        default void onExpandRequested() {}

        /**
         * Receives every socket error except the invalid-email one, and an InitializationError
         * when subscribing to the socket fails.
         */
        default void onError(Throwable throwable) {}

        default void onUnreadIndicatorChanged(boolean visible) {}

        default void onChannelsHidden() {}

        default void onChatRequested() {}

        default void onHelpdeskRequested() {}

        default void onNotificationPermissionRequested() {}
    }
}
