/*
 * Keeps the chat SDK's persistent state in one DiskLruCache under the app's cache directory, and
 * mirrors each value in a field so that reads after the first come from memory. Keys are
 * namespaced: the website id and notification token sit under fixed keys; settings, token, session
 * and the notification flag sit under the website key; message-id lists, pending ids and
 * notification status sit under the current session id; each message is its own entry keyed by
 * fingerprint. Setting a website reloads everything through loadState, which reads the session
 * first because the session-scoped loads depend on it. Most writers persist to disk first and
 * change the in-memory lists only afterwards.
 */
package im.crisp.client.internal.cache;

import android.content.Context;

import com.google.gson.JsonParseException;
import com.jakewharton.disklrucache.DiskLruCache;

import im.crisp.client.external.Crisp;
import im.crisp.client.external.Logger;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.content.FileMessageContent;
import im.crisp.client.internal.data.Author;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.util.GsonObjectInputStream;
import im.crisp.client.internal.utils.AppNameProvider;
import im.crisp.client.internal.utils.DateUtils;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Process-wide singleton created by obtain. Every public instance method is synchronized on the
 * instance except getMessagesByDate, getNotificationStatus, loadSettingsFor and getFiles. Those
 * reach shared state through synchronized getters or only touch the disk cache.
 */
public final class CrispCache {

    /**
     * Set once by obtain and reused afterwards; getInstance returns null until then.
     */
    private static CrispCache instance;

    /**
     * Passed to DiskLruCache as the app version. Opening a directory whose journal records a
     * different version discards the stored entries.
     */
    private static final int CACHE_APP_VERSION = 2;
    /**
     * Size bound of 10 485 760 bytes; past it, DiskLruCache evicts the least recently used
     * entries.
     */
    private static final int CACHE_SIZE_BYTES = 10 * 1024 * 1024; // 10 MB
    /**
     * Appended to the canonical cache directory path, so the entries live in a subfolder of the
     * app's cache dir.
     */
    private static final String CACHE_DIR_PATH = "/im.crisp.client/cache/data";
    /**
     * Joins a key prefix to its namespace, as in session_<websiteKey> or message_<fingerprint>.
     */
    private static final char KEY_SEPARATOR = '_';

    /**
     * WEBSITE_KEY and NOTIFICATION_TOKEN_KEY are always used alone. SETTINGS_KEY and SESSION_KEY
     * are used alone in loadDefaultSettings and getStoredSession, and otherwise get a separator
     * plus a website key. The other prefixes get a session id, fingerprint or upload id.
     */
    private static final String WEBSITE_KEY = "website";
    private static final String NOTIFICATION_TOKEN_KEY = "notification_token";
    private static final String NOTIFICATION_ENABLED_KEY = "notification_enabled";
    private static final String NOTIFICATION_STATUS_KEY = "notification_status";
    private static final String SETTINGS_KEY = "settings";
    private static final String TOKEN_KEY = "token";
    private static final String SESSION_KEY = "session";
    private static final String MESSAGE_KEY = "message";
    private static final String MESSAGES_KEY = "messages";
    private static final String PENDING_MESSAGES_KEY = "messages_pending";
    private static final String UPLOAD_KEY = "upload";

    /**
     * Opened with one value per entry, so every read and write goes through stream index 0.
     */
    private DiskLruCache diskCache;
    /**
     * website is the id as given; websiteKey is its toKey form, used to build per-website cache
     * keys.
     */
    private String website;
    private String websiteKey;
    /**
     * A Boolean rather than a boolean, so null can mean "not loaded or absent on disk";
     * loadNotificationEnabled maps null to false.
     */
    private Boolean notificationEnabled;
    private String notificationToken;
    /**
     * Belongs to the current session; loadNotificationStatus reports a null value as NONE.
     */
    private CrispNotificationClient.PermissionStatus notificationStatus;
    private SettingsEvent settings;
    private String token;
    private SessionJoinedEvent session;
    /**
     * These are index-aligned pairs: messages.get(i) is the message whose fingerprint is
     * messageIds.get(i), and the same holds for the pending pair. findMessage, deleteMessage and
     * acknowledgeMessage look up a position in the id list and use it on the message list.
     */
    private ArrayList<Long> messageIds;
    private ArrayList<ChatMessage> messages;
    private ArrayList<Long> pendingMessageIds;
    private ArrayList<ChatMessage> pendingMessages;
    /**
     * Holds only the id of the tracked upload; getUpload re-reads the full event from disk. Null
     * means no upload is tracked.
     */
    private String upload = null;

    /**
     * Opens the disk cache. If no website is stored, it restores one from the bare settings entry;
     * otherwise it loads the state of the stored website.
     */
    private CrispCache(Context context) {
        File cacheDir = context.getCacheDir();

        try {
            String diskCacheDir = cacheDir.getCanonicalPath() + CACHE_DIR_PATH;
            // An IOException from getCanonicalPath or open lands in the catch below and is only
            // logged.
            this.diskCache = DiskLruCache.open(new File(diskCacheDir), CACHE_APP_VERSION, 1, CACHE_SIZE_BYTES);

            // applySettings goes through setWebsite, which runs loadState itself, so the return
            // skips a second full reload.
            if (this.loadWebsite() == null) {
                SettingsEvent defaultSettings = this.loadDefaultSettings();
                if (defaultSettings != null) {
                    // Handle restore of the latest website (including logged session)
                    this.applySettings(defaultSettings);
                    return;
                }
            }

            // Reached when a website was stored, or when no default settings could be read.
            this.loadState();
        } catch (IOException e) {
            Crisp.logException("Crisp", e);
        }
    }

    /**
     * Force-reloads every cached value for the current website key. The session must load before
     * the notification status and message ids, because their keys are built from the session id.
     * With no session, the session-scoped lists are set to empty so that methods iterating or
     * searching them never meet null.
     */
    private void loadState() {
        this.loadNotificationEnabled(true);
        this.loadNotificationToken(true);
        this.loadSettings(true);
        this.loadToken(true);

        SessionJoinedEvent session = this.loadSession(true);
        if (session != null) {
            this.loadNotificationStatus(true);
            // This also reloads messages, pending ids and pending messages, in that order.
            this.loadMessageIds(true);
        } else {
            this.notificationStatus = null;
            this.messageIds = new ArrayList<>(0);
            this.messages = new ArrayList<>(0);
            this.pendingMessageIds = new ArrayList<>(0);
            this.pendingMessages = new ArrayList<>(0);
        }

        // Drops any upload still tracked from the previous state; when upload is null this returns
        // at once.
        this.clearUpload();
    }

    /**
     * DiskLruCache keys must match [a-z0-9_-]{1,120}: ids are lower-cased and any other character
     * becomes an underscore.
     */
    private static String toKey(String id) {
        // For example, "My-Site.ID" becomes "my-site_id". Locale.ROOT keeps the lower-casing
        // independent of the device locale.
        return id.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_-]", "_");
    }

    /**
     * Creates the instance lazily on the first call. Later calls ignore their context and return
     * the same instance.
     */
    public static CrispCache obtain(Context context) {
        if (CrispCache.instance == null) {
            CrispCache.instance = new CrispCache(context);
        }

        return CrispCache.instance;
    }

    /**
     * Writes the token under one global key, shared by every website. DiskLruCache.edit returns
     * null while another edit of the same key is open, which is reported here as false. On
     * IOException the edit is aborted so the entry is not left locked.
     */
    private boolean saveNotificationToken(String token) {
        DiskLruCache.Editor editor = null;
        try {
            editor = this.diskCache.edit(NOTIFICATION_TOKEN_KEY);
            if (editor == null) {
                return false;
            }

            ObjectOutputStream objectStream = new ObjectOutputStream(editor.newOutputStream(0));
            objectStream.writeObject(token);
            objectStream.close();
            // commit publishes the new value; until then, readers still see the previous snapshot.
            editor.commit();

            return true;
        } catch (IOException e) {
            if (editor != null) editor.abortUnlessCommitted();
            Crisp.logException("Crisp", e);
        }

        return false;
    }

    /**
     * Deletes the status entry of the current session, and treats an in-memory null as already
     * cleared. Returns false with no session, or when remove returns false, which DiskLruCache
     * does when the entry is absent or being edited.
     */
    private boolean clearNotificationStatus() {
        if (this.notificationStatus == null) {
            // Already cleared, nothing to do
            return true;
        }

        if (this.session == null) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Session is null, unable to clear notifications permissions");
            return false;
        }

        try {
            String sessionId = this.session.getSessionId();
            String cacheKey = NOTIFICATION_STATUS_KEY + KEY_SEPARATOR + toKey(sessionId);

            if (this.diskCache.remove(cacheKey)) {
                this.notificationStatus = null;

                return true;
            }

            // Session ids and website keys go into log text only when the log level passes
            // isAtLeast(DEBUG).
            boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.ERROR, "Crisp", "An unknown error occurred while trying to clear notifications permissions of session " + (isDebug ? sessionId + " " : "") + "for website" + (isDebug ? " " + this.websiteKey : ""));

            return false;
        } catch (IOException ex) {
            Crisp.logException("Crisp", ex);
        }

        return false;
    }

    /**
     * Never returns null: NONE stands for no session, nothing stored, or a failed read. The disk
     * is read when the field is null or forceReload is set, so a status that is absent on disk is
     * looked up again on every call.
     */
    private synchronized CrispNotificationClient.PermissionStatus loadNotificationStatus(boolean forceReload) {
        if (this.session == null) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Session is null, unable to get notifications permissions");
            return CrispNotificationClient.PermissionStatus.NONE;
        }

        if (this.notificationStatus == null || forceReload) {
            String cacheKey = NOTIFICATION_STATUS_KEY + KEY_SEPARATOR + toKey(this.session.getSessionId());
            try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(cacheKey)) {
                if (diskSnapshot == null) {
                    this.notificationStatus = null;
                } else {
                    ObjectInputStream objectStream = new ObjectInputStream(diskSnapshot.getInputStream(0));

                    // Read with plain Java deserialization, matching the ObjectOutputStream write
                    // in saveNotificationStatus.
                    this.notificationStatus = (CrispNotificationClient.PermissionStatus) objectStream.readObject();
                }
            } catch (IOException | ClassNotFoundException ex) {
                this.notificationStatus = null;
                Crisp.logException("Crisp", ex);
            }
        }

        if (this.notificationStatus == null) {
            // Always avoid returning a null value
            return CrispNotificationClient.PermissionStatus.NONE;
        }

        return this.notificationStatus;
    }

    /**
     * Returns null until obtain has created the instance.
     */
    public static CrispCache getInstance() {
        return CrispCache.instance;
    }

    /**
     * Stored per website as notification_enabled_<websiteKey>, using the same edit, commit and
     * abort steps as saveNotificationToken.
     */
    private boolean saveNotificationEnabled(boolean enabled) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        DiskLruCache.Editor editor = null;
        try {
            String cacheKey = NOTIFICATION_ENABLED_KEY + KEY_SEPARATOR + this.websiteKey;
            editor = this.diskCache.edit(cacheKey);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "Unable to " + (enabled ? "enable" : "disable") + " notifications for website" + (isDebug ? " " + this.websiteKey : "") + ", another cache edit is in progress...");
                return false;
            }

            ObjectOutputStream objectStream = new ObjectOutputStream(editor.newOutputStream(0));
            objectStream.writeObject(enabled);
            objectStream.close();
            editor.commit();

            return true;
        } catch (IOException e) {
            if (editor != null) editor.abortUnlessCommitted();
            Crisp.logException("Crisp", e);
        }

        return false;
    }

    /**
     * Loads the pending ids only if not yet loaded; with no session it resets them to an empty
     * list.
     */
    private ArrayList<Long> getPendingMessageIds() {
        return this.loadPendingMessageIds(false);
    }

    /**
     * Iterates a copy, so the loop works on a fixed snapshot of the list.
     */
    public synchronized boolean hasUnreadMessages() {
        for (ChatMessage message : new ArrayList<>(this.messages)) {
            if (message.shouldNotify()) {
                return true;
            }
        }

        return false;
    }

    /**
     * The field changes only after the disk write succeeds, so memory never holds a value that was
     * not persisted.
     */
    public synchronized boolean setNotificationEnabled(boolean enabled) {
        if (this.saveNotificationEnabled(enabled)) {
            this.notificationEnabled = enabled;
            return true;
        }

        return false;
    }

    /**
     * Same rule as setNotificationEnabled: the field is updated only after the global token entry
     * is written.
     */
    public synchronized boolean setNotificationToken(String newToken) {
        if (this.saveNotificationToken(newToken)) {
            this.notificationToken = newToken;

            boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.INFO, "Crisp", "Notification token " + (isDebug ? newToken + " " : "") + "saved");

            return true;
        }

        return false;
    }

    /**
     * newWebsite must be non-null, since equals is called on it. Setting the current website again
     * returns false and leaves state untouched. Otherwise the id is persisted, websiteKey is
     * derived from it, and loadState reloads every per-website and per-session value under the new
     * namespace.
     */
    public synchronized boolean setWebsite(String newWebsite) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        if (newWebsite.equals(this.website)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Crisp is already configured with website" + (isDebug ? " " + newWebsite : "") + ", ignoring...");
            return false;
        }

        if (this.saveWebsite(newWebsite)) {
            this.website = newWebsite;
            // Sanitize website as lower key (since it acts as a cache namespace for multiple websites)
            this.websiteKey = toKey(newWebsite);

            this.loadState();

            Crisp.log(Logger.Level.WARN, "Crisp", "Crisp is configured with website" + (isDebug ? " " + newWebsite : ""));

            return true;
        }

        return false;
    }

    /**
     * Rebuilds pendingMessages by reading the message entry of each pending id, and requires
     * pendingMessageIds to be non-null. Ids whose entry is missing or unreadable are removed
     * through the iterator, so both lists keep the same length and order. This pruning happens
     * only in memory and is not written back.
     */
    public synchronized ArrayList<ChatMessage> loadPendingMessages(boolean forceReload) {
        if (this.pendingMessages == null || forceReload) {
            this.pendingMessages = new ArrayList<>(this.pendingMessageIds.size());

            for (ListIterator<Long> it = this.pendingMessageIds.listIterator(); it.hasNext(); ) {
                ChatMessage pendingMessage = this.loadMessage(it.next());

                if (pendingMessage != null) {
                    this.pendingMessages.add(pendingMessage);
                } else {
                    it.remove(); // Clean invalid Ids
                }
            }
        }

        return this.pendingMessages;
    }

    /**
     * Reads session_<websiteKey> when the field is null or forceReload is set. A missing entry is
     * logged as a warning, and any read or parse failure leaves session null.
     */
    public synchronized SessionJoinedEvent loadSession(boolean forceReload) {
        if (this.session == null || forceReload) {
            String cacheKey = SESSION_KEY + KEY_SEPARATOR + this.websiteKey;
            try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(cacheKey)) {
                if (diskSnapshot == null) {
                    boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

                    Crisp.log(Logger.Level.WARN, "Crisp", "Session not found for website" + (isDebug ? " " + this.websiteKey : ""));

                    this.session = null;
                } else {
                    GsonObjectInputStream gsonStream = new GsonObjectInputStream(diskSnapshot.getInputStream(0));
                    this.session = (SessionJoinedEvent) gsonStream.readObject();
                }
            } catch (IOException | ClassNotFoundException | JsonParseException ex) {
                this.session = null;
                Crisp.logException("Crisp", ex);
            }
        }

        return this.session;
    }

    /**
     * Per-website token; null covers both "not stored" and "unreadable".
     */
    public synchronized String loadToken(boolean forceReload) {
        if (this.token == null || forceReload) {
            String cacheKey = TOKEN_KEY + KEY_SEPARATOR + this.websiteKey;
            try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(cacheKey)) {
                if (diskSnapshot == null) {
                    this.token = null;
                } else {
                    ObjectInputStream objectStream = new ObjectInputStream(diskSnapshot.getInputStream(0));

                    this.token = (String) objectStream.readObject();
                }
            } catch (IOException | ClassNotFoundException ex) {
                this.token = null;
                Crisp.logException("Crisp", ex);
            }
        }

        return this.token;
    }

    public synchronized ArrayList<ChatMessage> getMessages() {
        return this.loadMessages(false);
    }

    /**
     * Groups messages into runs that fall on the same calendar day, each keyed by the timestamp of
     * its first message. lastMessageDate changes only when a new run starts, so each message is
     * compared with the first message of its run. For example, Mon 10:00, Mon 12:00 and Tue 09:00
     * give {Mon 10:00: first two, Tue 09:00: third}. With no messages the map stays empty.
     */
    public TreeMap<Date, ArrayList<ChatMessage>> getMessagesByDate() {
        TreeMap<Date, ArrayList<ChatMessage>> messagesByDate = new TreeMap<>();

        Date lastMessageDate = null;
        ArrayList<ChatMessage> lastMessageList = null;

        // The method is not synchronized, so it iterates a copy of the list.
        for (ChatMessage message : new ArrayList<>(this.getMessages())) {
            Date messageDate = message.getTimestamp();

            if (lastMessageDate == null) {
                lastMessageList = new ArrayList<>(Collections.singletonList(message));
            } else {
                if (DateUtils.isSameDay(lastMessageDate, messageDate)) {
                    lastMessageList.add(message);

                    continue;
                } else {
                    // A run is stored only once the next day begins.
                    messagesByDate.put(lastMessageDate, lastMessageList);

                    lastMessageList = new ArrayList<>(Collections.singletonList(message));
                }
            }

            lastMessageDate = messageDate;
        }

        // Stores the final run, which no later day change would put into the map.
        if (lastMessageDate != null && !messagesByDate.containsKey(lastMessageDate)) {
            messagesByDate.put(lastMessageDate, lastMessageList);
        }

        return messagesByDate;
    }

    public synchronized String getNotificationToken() {
        return this.loadNotificationToken(false);
    }

    public CrispNotificationClient.PermissionStatus getNotificationStatus() {
        return this.loadNotificationStatus(false);
    }

    public synchronized ArrayList<ChatMessage> getPendingMessages() {
        return this.loadPendingMessages(false);
    }

    /**
     * Returns the full upload event stored under upload_<toKey(id)>, or null. When the entry is
     * gone or unreadable, the tracked id is dropped so that later calls return null straight away.
     */
    public synchronized BucketUrlUploadGenerateEvent getUpload() {
        if (this.upload == null) {
            return null;
        }

        String cacheKey = UPLOAD_KEY + KEY_SEPARATOR + toKey(this.upload);
        try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(cacheKey)) {
            if (diskSnapshot == null) {
                this.upload = null;

                return null;
            }

            GsonObjectInputStream gsonStream = new GsonObjectInputStream(diskSnapshot.getInputStream(0));
            return (BucketUrlUploadGenerateEvent) gsonStream.readObject();
        } catch (IOException | ClassNotFoundException | JsonParseException ex) {
            Crisp.logException("Crisp", ex);
            this.upload = null;
        }

        return null;
    }

    public synchronized SessionJoinedEvent getSession() {
        return this.loadSession(false);
    }

    /**
     * Reads the entry under the bare session key, not the per-website session_<websiteKey> entry
     * that setSession writes. applySettings uses it to restore a session.
     */
    public synchronized SessionJoinedEvent getStoredSession() {
        try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(SESSION_KEY)) {
            if (diskSnapshot == null) {
                return null;
            }

            GsonObjectInputStream gsonStream = new GsonObjectInputStream(diskSnapshot.getInputStream(0));

            return (SessionJoinedEvent) gsonStream.readObject();
        } catch (IOException | ClassNotFoundException | JsonParseException ex) {
            Crisp.logException("Crisp", ex);
        }

        return null;
    }

    public synchronized SettingsEvent getSettings() {
        return this.loadSettings(false);
    }

    /**
     * Reads the bare settings key, which is separate from the per-website entries that
     * saveSettings writes. The constructor uses it to pick a website when none is stored.
     */
    public synchronized SettingsEvent loadDefaultSettings() {
        try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(SETTINGS_KEY)) {
            if (diskSnapshot == null) {
                return null;
            }

            GsonObjectInputStream gsonStream = new GsonObjectInputStream(diskSnapshot.getInputStream(0));
            return (SettingsEvent) gsonStream.readObject();
        } catch (IOException | ClassNotFoundException | JsonParseException ex) {
            Crisp.logException("Crisp", ex);
        }

        return null;
    }

    public synchronized String getToken() {
        return this.loadToken(false);
    }

    /**
     * Unlike the other loaders, this has no forceReload flag. Once a website is set, it is never
     * re-read from disk here.
     */
    public synchronized String loadWebsite() {
        if (this.website == null) {
            try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(WEBSITE_KEY)) {
                if (diskSnapshot == null) {
                    // With no entry both fields stay null, so the next call checks the disk again.
                    this.website = null;
                    this.websiteKey = null;
                } else {
                    ObjectInputStream objectStream = new ObjectInputStream(diskSnapshot.getInputStream(0));

                    String cachedWebsite = (String) objectStream.readObject();
                    this.website = cachedWebsite;
                    // websiteKey is derived the same way as in setWebsite, so per-website keys
                    // match after a restart.
                    this.websiteKey = toKey(cachedWebsite);
                }
            } catch (IOException | ClassNotFoundException ex) {
                this.website = null;
                this.websiteKey = null;
                Crisp.logException("Crisp", ex);
            }
        }

        return this.website;
    }

    /**
     * True if any cached message is displayable and is not excluded by AppNameProvider.
     */
    public synchronized boolean hasUnsentMessages() {
        for (ChatMessage message : new ArrayList<>(this.messages)) {
            if (message.isDisplayable() && !AppNameProvider.isExcluded(message)) {
                return true;
            }
        }

        return false;
    }

    /**
     * True once the user has sent a message in this session.
     */
    public synchronized boolean hasUserMessages() {
        for (ChatMessage message : new ArrayList<>(this.messages)) {
            if (message.isFromClient()) {
                return true;
            }
        }

        return false;
    }

    /**
     * True once the opt-in prompt was played or declined in this session.
     */
    public synchronized boolean isOptInHandled() {
        // getSession may read from disk when no session is cached.
        SessionJoinedEvent session = this.getSession();
        return session != null && session.getState().isOptInHandled();
    }

    /**
     * Per-website settings stored under settings_<websiteKey>; null if absent or unreadable.
     */
    public synchronized SettingsEvent loadSettings(boolean forceReload) {
        if (this.settings == null || forceReload) {
            String cacheKey = SETTINGS_KEY + KEY_SEPARATOR + this.websiteKey;
            try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(cacheKey)) {
                if (diskSnapshot == null) {
                    this.settings = null;
                } else {
                    GsonObjectInputStream gsonStream = new GsonObjectInputStream(diskSnapshot.getInputStream(0));
                    this.settings = (SettingsEvent) gsonStream.readObject();
                }
            } catch (IOException | ClassNotFoundException | JsonParseException ex) {
                this.settings = null;
                Crisp.logException("Crisp", ex);
            }
        }

        return this.settings;
    }

    /**
     * The status is persisted per session, so this fails when there is no session. Memory is
     * updated only after the write.
     */
    public synchronized boolean setNotificationStatus(CrispNotificationClient.PermissionStatus newStatus) {
        if (this.saveNotificationStatus(newStatus)) {
            this.notificationStatus = newStatus;
            return true;
        }

        return false;
    }

    /**
     * Switches to the settings' website, saves the settings under it, then copies any session
     * found under the bare session key into that website's session entry. Each step runs only if
     * the previous one succeeded, so passing the website that is already set does nothing.
     */
    private void applySettings(SettingsEvent settings) {
        if (this.setWebsite(settings.getWebsiteId())) {
            if (this.saveSettings(settings)) {
                // Restore session for the website from cache (if any)
                SessionJoinedEvent session = this.getStoredSession();

                if (session != null) {
                    this.setSession(session);
                }
            }
        }
    }

    /**
     * Writes under the current websiteKey and caches the settings only after commit.
     */
    public synchronized boolean saveSettings(SettingsEvent settings) {
        DiskLruCache.Editor editor = null;
        try {
            String cacheKey = SETTINGS_KEY + KEY_SEPARATOR + this.websiteKey;
            editor = this.diskCache.edit(cacheKey);
            if (editor == null) {
                return false;
            }

            ObjectOutputStream objectStream = new ObjectOutputStream(editor.newOutputStream(0));
            objectStream.writeObject(settings);
            objectStream.close();
            editor.commit();

            this.settings = settings;

            return true;
        } catch (IOException e) {
            if (editor != null) editor.abortUnlessCommitted();
            Crisp.logException("Crisp", e);
        }

        return false;
    }

    /**
     * Global key, not per website, matching saveNotificationToken.
     */
    public synchronized String loadNotificationToken(boolean forceReload) {
        if (this.notificationToken == null || forceReload) {
            try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(NOTIFICATION_TOKEN_KEY)) {
                if (diskSnapshot == null) {
                    this.notificationToken = null;
                } else {
                    ObjectInputStream objectStream = new ObjectInputStream(diskSnapshot.getInputStream(0));

                    this.notificationToken = (String) objectStream.readObject();
                }
            } catch (IOException | ClassNotFoundException ex) {
                this.notificationToken = null;
                Crisp.logException("Crisp", ex);
            }
        }

        return this.notificationToken;
    }

    public synchronized boolean isNotificationEnabled() {
        return this.loadNotificationEnabled(false);
    }

    /**
     * A value that is absent or unreadable counts as disabled.
     */
    private synchronized boolean loadNotificationEnabled(boolean forceReload) {
        if (this.notificationEnabled == null || forceReload) {
            String cacheKey = NOTIFICATION_ENABLED_KEY + KEY_SEPARATOR + this.websiteKey;
            try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(cacheKey)) {
                if (diskSnapshot == null) {
                    this.notificationEnabled = null;
                } else {
                    ObjectInputStream objectStream = new ObjectInputStream(diskSnapshot.getInputStream(0));

                    this.notificationEnabled = (Boolean) objectStream.readObject();
                }
            } catch (IOException | ClassNotFoundException ex) {
                this.notificationEnabled = null;
                Crisp.logException("Crisp", ex);
            }
        }

        // Null-safe unboxing: null yields false instead of throwing.
        return this.notificationEnabled != null && this.notificationEnabled;
    }

    /**
     * Searches only the in-memory lists; returns null for any fingerprint not in messageIds.
     */
    public synchronized ChatMessage getMessage(long fingerprint) {
        return this.findMessage(fingerprint);
    }

    /**
     * With no session, resets messageIds to empty and returns without touching the message lists.
     * Otherwise it reads messages_<toKey(sessionId)> when needed and copies the result into an
     * ArrayList, whatever List type was written. It then loads messages and pending ids; this must
     * follow, because loadMessages walks messageIds.
     */
    private synchronized ArrayList<Long> loadMessageIds(boolean forceReload) {
        if (this.session == null) {
            this.messageIds = new ArrayList<>(0);

            Crisp.log(Logger.Level.ERROR, "Crisp", "Session is null, unable to get messages");

            return this.messageIds;
        }

        if (this.messageIds == null || forceReload) {
            String cacheKey = MESSAGES_KEY + KEY_SEPARATOR + toKey(this.session.getSessionId());
            try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(cacheKey)) {
                if (diskSnapshot == null) {
                    this.messageIds = new ArrayList<>(0);
                } else {
                    ObjectInputStream objectStream = new ObjectInputStream(diskSnapshot.getInputStream(0));
                    // Unchecked cast: the stored list is taken to hold Long fingerprints, as
                    // saveMessageIds writes.
                    this.messageIds = new ArrayList<>((List<Long>) objectStream.readObject());
                }
            } catch (IOException | ClassNotFoundException ex) {
                Crisp.logException("Crisp", ex);
                this.messageIds = new ArrayList<>(0);
            }

            // Always load cached messages and pending message Ids of the current session
            this.loadMessages(forceReload);
            this.loadPendingMessageIds(forceReload);
        }

        return this.messageIds;
    }

    /**
     * Clears messages, the upload and the notification status before removing the session entry.
     * That order is required because the clear helpers build their keys from this.session and fail
     * once it is null. The && chain stops at the first failure and leaves the session in place. A
     * null session counts as already reset.
     */
    public synchronized boolean resetSession() {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (this.session == null) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Session has already been reset for website" + (isDebug ? " " + this.websiteKey : "") + ", ignoring...");
            return true;
        }

        try {
            if (this.clearAllMessages() && this.clearUpload() && this.clearNotificationStatus()) {
                String cacheKey = SESSION_KEY + KEY_SEPARATOR + this.websiteKey;

                // remove returns false if the entry is missing or being edited; the session stays
                // set in that case.
                if (this.diskCache.remove(cacheKey)) {
                    this.session = null;

                    Crisp.log(Logger.Level.INFO, "Crisp", "Session reset for website" + (isDebug ? " " + this.websiteKey : ""));

                    return true;
                }
            }

            Crisp.log(Logger.Level.ERROR, "Crisp", "An unknown error occurred while trying to reset session for website" + (isDebug ? " " + this.websiteKey : ""));

            return false;
        } catch (IOException ex) {
            Crisp.logException("Crisp", ex);
        }

        return false;
    }

    /**
     * The list is in timestamp order, so this returns the oldest message with visible content
     * among those whose fingerprint is not -10002L.
     */
    public synchronized ChatMessage findFirstVisibleMessage() {
        for (ChatMessage message : new ArrayList<>(this.messages)) {
            if (
                message.getFingerprint() != -10002L &&
                message.getContent().isVisible()
            ) {
                return message;
            }
        }

        return null;
    }

    /**
     * Not synchronized, and touches only the disk cache. The website string goes into the key as
     * given, without toKey, unlike in getSessionFor.
     */
    public SettingsEvent loadSettingsFor(String website) {
        String cacheKey = SETTINGS_KEY + KEY_SEPARATOR + website;
        try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(cacheKey)) {
            if (diskSnapshot != null) {
                GsonObjectInputStream gsonStream = new GsonObjectInputStream(diskSnapshot.getInputStream(0));

                return (SettingsEvent) gsonStream.readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException ex) {
            Crisp.logException("Crisp", ex);
        }

        return null;
    }

    /**
     * Returns a new list, in timestamp order, of the messages with LOCAL origin that
     * AppNameProvider does not exclude.
     */
    public synchronized List<ChatMessage> getLocalMessages() {
        ArrayList<ChatMessage> messages = new ArrayList<>(this.messages);
        List<ChatMessage> localMessages = new ArrayList<>(messages.size());

        for (ChatMessage message : messages) {
            if (
                message.getOrigin().getType() == ChatMessage.Origin.Kind.LOCAL &&
                !AppNameProvider.isExcluded(message)
            ) {
                localMessages.add(message);
            }
        }

        return localMessages;
    }

    /**
     * Persists the pending-id list without this fingerprint. It works on a copy, so
     * this.pendingMessageIds is unchanged and the caller removes the id from memory after success.
     * Returns false if the id was not pending or the write failed. Long.valueOf selects
     * remove(Object), which removes by value rather than by index.
     */
    private boolean removePendingMessage(long messageFingerprint) {
        ArrayList<Long> pendingMessageIds = new ArrayList<>(this.pendingMessageIds);

        if (
            pendingMessageIds.remove(Long.valueOf(messageFingerprint)) &&
            this.savePendingMessageIds(pendingMessageIds)
        ) {
            return true;
        }

        return false;
    }

    private ArrayList<Long> getMessageIds() {
        return this.loadMessageIds(false);
    }

    /**
     * Removes one message_<fingerprint> entry; fingerprint -10002 gives the key "message_-10002",
     * which stays within the allowed key characters. Callers ignore the result.
     */
    private boolean deleteMessageFile(long messageFingerprint) {
        try {
            String cacheKey = MESSAGE_KEY + KEY_SEPARATOR + messageFingerprint;

            return this.diskCache.remove(cacheKey);
        } catch (IOException ex) {
            Crisp.logException("Crisp", ex);
        }

        return false;
    }

    /**
     * Every image-file message's content is cast to FileMessageContent.
     */
    public ArrayList<FileMessageContent> getFiles() {
        // Works on a copy of getMessages, so files come out in timestamp order.
        ArrayList<ChatMessage> messages = new ArrayList<>(this.getMessages());
        ArrayList<FileMessageContent> files = new ArrayList<>(messages.size());

        for (ChatMessage message : messages) {
            if (message.isImageFile()) {
                files.add((FileMessageContent) message.getContent());
            }
        }

        return files;
    }

    /**
     * Deletes the current session's pending-id entry and empties pendingMessageIds.
     * pendingMessages and the message files are left to clearAllMessages.
     */
    private boolean clearPendingMessages() {
        if (this.pendingMessageIds.isEmpty()) {
            // Already empty, nothing to do
            return true;
        }

        if (this.session == null) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Session is null, unable to clear pending messages");
            return false;
        }

        try {
            String sessionId = this.session.getSessionId();
            String cacheKey = PENDING_MESSAGES_KEY + KEY_SEPARATOR + toKey(sessionId);

            if (this.diskCache.remove(cacheKey)) {
                this.pendingMessageIds = new ArrayList<>(0);

                return true;
            }

            boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.ERROR, "Crisp", "An unknown error occurred while trying to clear pending messages of session " + (isDebug ? sessionId + " " : "") + "for website" + (isDebug ? " " + this.websiteKey : ""));

            return false;
        } catch (IOException ex) {
            Crisp.logException("Crisp", ex);
        }

        return false;
    }

    /**
     * A null token clears the token. When none is cached, only the log runs; otherwise the
     * per-website entry is removed, and a failed remove returns false and keeps the cached token.
     * A non-null token is written with the edit and commit steps and cached only after commit.
     */
    public synchronized boolean setToken(String newToken) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        DiskLruCache.Editor editor = null;
        try {
            if (newToken == null) {
                if (this.token == null) {
                    this.token = null;
                } else {
                    String cacheKey = TOKEN_KEY + KEY_SEPARATOR + this.websiteKey;

                    if (!this.diskCache.remove(cacheKey)) {
                        Crisp.log(Logger.Level.ERROR, "Crisp", "An unknown error has occurred while trying to reset Crisp token for website" + (isDebug ? " " + this.websiteKey : ""));
                        return false;
                    }

                    this.token = null;
                }

                Crisp.log(Logger.Level.INFO, "Crisp", "Crisp token has been reset for website" + (isDebug ? " " + this.websiteKey : ""));

                return true;
            }

            String cacheKey = TOKEN_KEY + KEY_SEPARATOR + this.websiteKey;
            editor = this.diskCache.edit(cacheKey);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "Unable to set Crisp token " + (isDebug ? newToken + " " : "") + "for website" + (isDebug ? " " + this.websiteKey : "") + ", another cache edit is in progress...");
                return false;
            }

            ObjectOutputStream objectStream = new ObjectOutputStream(editor.newOutputStream(0));
            objectStream.writeObject(newToken);
            objectStream.close();
            editor.commit();

            this.token = newToken;

            Crisp.log(Logger.Level.INFO, "Crisp", "Crisp token " + (isDebug ? newToken + " " : "") + "has been set for website" + (isDebug ? " " + this.websiteKey : ""));

            return true;
        } catch (IOException e) {
            if (editor != null) editor.abortUnlessCommitted();
            Crisp.logException("Crisp", e);
        }

        return false;
    }

    /**
     * Marks the cached record as no longer delivering, sets its failure flag from isSent, and
     * saves it. A sent message is also dropped from the persisted pending list and from both
     * in-memory pending lists at the same index. Returns null if the fingerprint is unknown, the
     * save fails, or a sent message could not be removed from pending. For example, pending ids
     * [7, 9] with 9 sent leave [7].
     */
    public synchronized ChatMessage acknowledgeMessage(ChatMessage message, boolean isSent) {
        long messageFingerprint = message.getFingerprint();
        // Only the fingerprint of the argument is used; the flags change on the cached record.
        ChatMessage messageRecord = this.getMessage(messageFingerprint);

        if (messageRecord == null) {
            return null;
        }

        messageRecord.setDelivering(false);
        messageRecord.setDeliveryFailed(!isSent);

        if (
                this.updateMessage(messageRecord, false) && (
                        !isSent || this.removePendingMessage(messageFingerprint)
                )
        ) {
            if (isSent) {
                // pendingMessages is aligned with pendingMessageIds, so one position removes both
                // the id and its message.
                int pendingPosition = this.pendingMessageIds.indexOf(messageFingerprint);
                if (pendingPosition > -1) {
                    this.pendingMessageIds.remove(pendingPosition);
                    this.pendingMessages.remove(pendingPosition);
                }
            }

            return messageRecord;
        }

        return null;
    }

    /**
     * Single global entry, read back by loadWebsite after a restart.
     */
    private boolean saveWebsite(String newWebsite) {
        DiskLruCache.Editor editor = null;
        try {
            editor = this.diskCache.edit(WEBSITE_KEY);
            if (editor == null) {
                return false;
            }

            ObjectOutputStream objectStream = new ObjectOutputStream(editor.newOutputStream(0));
            objectStream.writeObject(newWebsite);
            objectStream.close();
            editor.commit();

            return true;
        } catch (IOException e) {
            if (editor != null) editor.abortUnlessCommitted();
            Crisp.logException("Crisp", e);
        }

        return false;
    }

    /**
     * Persists the id list without the fingerprint, working on a copy; deleteMessage updates
     * memory afterwards.
     */
    private boolean removeMessageId(long messageFingerprint) {
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);

        return messageIds.remove(Long.valueOf(messageFingerprint))
            && this.saveMessageIds(messageIds);
    }

    /**
     * Stored under notification_status_<toKey(sessionId)>, so each session has its own permission
     * status.
     */
    private boolean saveNotificationStatus(CrispNotificationClient.PermissionStatus newStatus) {
        if (this.session == null) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Session is null, unable to save notifications permissions");
            return false;
        }

        DiskLruCache.Editor editor = null;
        try {
            String sessionId = this.session.getSessionId();
            String cacheKey = NOTIFICATION_STATUS_KEY + KEY_SEPARATOR + toKey(sessionId);
            editor = this.diskCache.edit(cacheKey);

            if (editor == null) {
                return false;
            }

            ObjectOutputStream objectStream = new ObjectOutputStream(editor.newOutputStream(0));
            objectStream.writeObject(newStatus);
            objectStream.close();
            editor.commit();

            return true;
        } catch (IOException e) {
            if (editor != null) editor.abortUnlessCommitted();
            Crisp.logException("Crisp", e);
        }

        return false;
    }

    /**
     * Same rebuild as loadPendingMessages, for the main lists: it requires messageIds to be
     * non-null and prunes unreadable ids only in memory.
     */
    public synchronized ArrayList<ChatMessage> loadMessages(boolean forceReload) {
        if (this.messages == null || forceReload) {
            this.messages = new ArrayList<>(this.messageIds.size());

            for (ListIterator<Long> it = this.messageIds.listIterator(); it.hasNext(); ) {
                ChatMessage message = this.loadMessage(it.next());
                if (message != null) {
                    this.messages.add(message);
                } else {
                    it.remove(); // Clean invalid Ids
                }
            }
        }

        return this.messages;
    }

    /**
     * Snapshots both id lists first, because clearMessageList and clearPendingMessages replace
     * them with empty lists. Only when both list entries are removed are the in-memory message
     * lists emptied and every former message file deleted; the results of the file deletions are
     * not checked.
     */
    private boolean clearAllMessages() {
        if (this.messages.isEmpty() && this.pendingMessages.isEmpty()) {
            // Already empty, nothing to do
            return true;
        }

        ArrayList<Long> formerMessageIds = new ArrayList<>(this.messageIds);
        ArrayList<Long> formerPendingMessageIds = new ArrayList<>(this.pendingMessageIds);

        // The && skips the pending clear when the message-list clear fails.
        boolean isMessagesCleared = this.clearMessageList() && this.clearPendingMessages();

        if (isMessagesCleared) {
            // Reset in-memory list and delete history files
            this.messages = new ArrayList<>(0);
            for (long formerMessageId : formerMessageIds) {
                this.deleteMessageFile(formerMessageId);
            }

            // Reset in-memory pending list and delete pending history files
            this.pendingMessages = new ArrayList<>(0);
            for (long formerPendingMessageId : formerPendingMessageIds) {
                this.deleteMessageFile(formerPendingMessageId);
            }
        }

        return isMessagesCleared;
    }

    /**
     * For each cached fingerprint, marks the message read and gives it a displayed read mark only
     * if it was notifying beforehand, which is why shouldNotify is captured before setRead. When
     * it was, earlier notifying messages that still show a mark lose it, so the mark stays on the
     * newest one; each changed message is saved and announced on the EventBus. Unknown
     * fingerprints are skipped; the result is false if any found message failed to save.
     */
    public synchronized boolean markMessagesRead(List<Long> messageFingerprints) {
        boolean readCompleted = true;

        for (long messageFingerprint : messageFingerprints) {
            ChatMessage messageRecord = this.findMessage(messageFingerprint);

            if (messageRecord != null) {
                boolean messageShouldNotify = messageRecord.shouldNotify();

                messageRecord.setRead(true);
                messageRecord.setDisplayReadMark(messageShouldNotify);

                if (this.updateMessage(messageRecord, false)) {
                    if (messageShouldNotify) {
                        // Remove displayed read mark from previous messages
                        int messagePosition = this.messageIds.indexOf(messageFingerprint);
                        // Copies the messages before this one and reverses them, so the scan
                        // starts at the nearest one. For example, position 3 visits indices 2, 1,
                        // 0.
                        ArrayList<ChatMessage> previousMessages = new ArrayList<>(this.messages.subList(0, messagePosition));
                        Collections.reverse(previousMessages);

                        ArrayList<ChatMessage> updatedMessages = new ArrayList<>(0);
                        for (ChatMessage previousMessage : previousMessages) {
                            if (!previousMessage.shouldNotify() || !previousMessage.getDisplayReadMark()) {
                                continue;
                            }

                            previousMessage.setDisplayReadMark(false);
                            updatedMessages.add(previousMessage);
                        }

                        for (ChatMessage updatedMessage : updatedMessages) {
                            // Only messages whose save succeeded are announced.
                            if (this.updateMessage(updatedMessage, false)) {
                                EventBus.getInstance().notifyMessageUpdated(updatedMessage);
                            }
                        }
                    }
                } else {
                    readCompleted = false;
                }
            }
        }

        return readCompleted;
    }

    /**
     * Writes session_<websiteKey> and caches the session after commit. Message ids are not
     * reloaded here.
     */
    public synchronized boolean setSession(SessionJoinedEvent session) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        DiskLruCache.Editor editor = null;
        try {
            String cacheKey = SESSION_KEY + KEY_SEPARATOR + this.websiteKey;
            editor = this.diskCache.edit(cacheKey);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "Unable to set Crisp session " + (isDebug ? session.getSessionId() + " " : "") + "for website" + (isDebug ? " " + this.websiteKey : "") + ", another cache edit is in progress...");
                return false;
            }

            ObjectOutputStream objectStream = new ObjectOutputStream(editor.newOutputStream(0));
            objectStream.writeObject(session);
            objectStream.close();
            editor.commit();

            this.session = session;

            return true;
        } catch (IOException e) {
            if (editor != null) editor.abortUnlessCommitted();
            Crisp.logException("Crisp", e);
        }

        return false;
    }

    public synchronized boolean isPendingMessage(long fingerprint) {
        return this.pendingMessageIds.contains(fingerprint);
    }

    /**
     * Same flow as loadMessageIds for the pending pair. With no session it resets the ids to
     * empty; otherwise it reads them when needed and then rebuilds pendingMessages, which depends
     * on the ids.
     */
    private ArrayList<Long> loadPendingMessageIds(boolean forceReload) {
        if (this.session == null) {
            this.pendingMessageIds = new ArrayList<>(0);

            Crisp.log(Logger.Level.ERROR, "Crisp", "Session is null, unable to get pending messages");

            return this.pendingMessageIds;
        }

        if (this.pendingMessageIds == null || forceReload) {
            String cacheKey = PENDING_MESSAGES_KEY + KEY_SEPARATOR + toKey(this.session.getSessionId());
            try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(cacheKey)) {
                if (diskSnapshot == null) {
                    this.pendingMessageIds = new ArrayList<>(0);
                } else {
                    ObjectInputStream objectStream = new ObjectInputStream(diskSnapshot.getInputStream(0));
                    this.pendingMessageIds = new ArrayList<>((List<Long>) objectStream.readObject());
                }
            } catch (IOException | ClassNotFoundException ex) {
                Crisp.logException("Crisp", ex);
                this.pendingMessageIds = new ArrayList<>(0);
            }

            // Always load cached pending messages of the current session
            this.loadPendingMessages(forceReload);
        }

        return this.pendingMessageIds;
    }

    /**
     * Null for an absent or unreadable entry; the load loops treat that as an invalid id and prune
     * it.
     */
    private ChatMessage loadMessage(long messageFingerprint) {
        String cacheKey = MESSAGE_KEY + KEY_SEPARATOR + messageFingerprint;
        try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(cacheKey)) {
            if (diskSnapshot == null) {
                return null;
            }

            GsonObjectInputStream gsonStream = new GsonObjectInputStream(diskSnapshot.getInputStream(0));
            return (ChatMessage) gsonStream.readObject();
        } catch (IOException | ClassNotFoundException | JsonParseException ex) {
            Crisp.logException("Crisp", ex);
        }

        return null;
    }

    /**
     * Checks containment first, because indexOf would return -1 and get(-1) throws. Relies on
     * messageIds and messages being aligned.
     */
    private ChatMessage findMessage(long messageFingerprint) {
        if (!this.containsMessage(messageFingerprint)) {
            return null;
        }

        int position = this.messageIds.indexOf(messageFingerprint);
        return this.messages.get(position);
    }

    /**
     * Reads another website's session without changing the current state. toKey makes ids that
     * differ only in case or in characters outside [a-z0-9_-] map to the same key.
     */
    public synchronized SessionJoinedEvent getSessionFor(String website) {
        String cacheKey = SESSION_KEY + KEY_SEPARATOR + toKey(website);
        try (DiskLruCache.Snapshot diskSnapshot = this.diskCache.get(cacheKey)) {
            if (diskSnapshot != null) {
                GsonObjectInputStream gsonStream = new GsonObjectInputStream(diskSnapshot.getInputStream(0));

                return (SessionJoinedEvent) gsonStream.readObject();
            }
        } catch (IOException | ClassNotFoundException | JsonParseException ex) {
            Crisp.logException("Crisp", ex);
        }

        return null;
    }

    /**
     * Persists the id list without the fingerprint first, then deletes its file and removes it at
     * the same index from both in-memory lists. Returns false when the fingerprint is unknown or
     * the list write fails, and memory is then unchanged. The pending lists are not touched.
     */
    public synchronized boolean deleteMessage(long fingerprint) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);

        if (!this.containsMessage(fingerprint)) {
            Crisp.log(Logger.Level.WARN, "Crisp", "Message" + (isDebug ? " " + fingerprint : "") + " not found, aborting deletion...");
            return false;
        }

        if (this.removeMessageId(fingerprint)) {
            this.deleteMessageFile(fingerprint);

            int position = this.messageIds.indexOf(fingerprint);
            if (position > -1) {
                this.messageIds.remove(position);
                this.messages.remove(position);
            }

            return true;
        }

        Crisp.log(Logger.Level.WARN, "Crisp", "Failed to remove message" + (isDebug ? " " + fingerprint : ""));

        return false;
    }

    public synchronized boolean containsMessage(long fingerprint) {
        return this.messageIds.contains(fingerprint);
    }

    /**
     * Removes the stored upload entry and forgets its id; a null id counts as already cleared.
     */
    public synchronized boolean clearUpload() {
        if (this.upload == null) {
            // Already cleared, nothing to do
            return true;
        }

        try {
            String cacheKey = UPLOAD_KEY + KEY_SEPARATOR + toKey(this.upload);

            if (this.diskCache.remove(cacheKey)) {
                this.upload = null;

                return true;
            }

            Crisp.log(Logger.Level.ERROR, "Crisp", "An unknown error occurred while trying to clear pending upload");

            return false;
        } catch (IOException ex) {
            Crisp.logException("Crisp", ex);
        }

        return false;
    }

    /**
     * Inserts a message at its timestamp position and updates streak flags, rejecting fingerprints
     * already cached. Disk writes come first: the message file, the id list with the id at its
     * position, and for non-displayable messages the pending list. Only after all of these succeed
     * is the message added to memory and the neighbor update announced.
     */
    public synchronized boolean addMessage(ChatMessage newMessage) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        long newMessageFingerprint = newMessage.getFingerprint();

        if (this.containsMessage(newMessageFingerprint)) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Message " + (isDebug ? newMessageFingerprint + " " : "") + "already exits, abort adding...");
            return false;
        }

        // Sort the new message by timestamp to find its insertion position
        ArrayList<ChatMessage> newMessages = new ArrayList<>(this.messages);
        newMessages.add(newMessage);

        // Comparing the sign of the difference avoids int overflow from casting a long.
        // Collections.sort is stable, so a new message with the same timestamp as existing ones
        // lands after them. For example, existing times 100, 200 and 300 with a new time of 250
        // give position 2.
        Collections.sort(newMessages, (first, second) -> {
            long diff = first.getTimestamp().getTime() - second.getTimestamp().getTime();

            if (diff > 0L) {
                return +1;
            } else if (diff < 0L) {
                return -1;
            } else {
                return 0;
            }
        });

        // Now that we know the correct position of the new message in the sorted list
        // We can apply the necessary changes (based on the surrounding messages)
        int newMessagePosition = newMessages.indexOf(newMessage);
        Author newMessageUser = newMessage.getUser();
        boolean newMessageDisplayable = newMessage.isDisplayable();

        boolean neighborSaved = false;
        ChatMessage neighborMessage = null;

        if (newMessage.getFingerprint() != -10003L) {
            String newAuthorId = newMessageUser.getUserId();
            // The neighbor is the message just before the new one in time; at position 0 there is
            // none. If it has the same user id, the neighbor stops being last of its streak and is
            // saved now; otherwise the new message starts a streak.
            neighborMessage = newMessagePosition > 0 ? newMessages.get(newMessagePosition - 1) : null;
            Author neighborUser = neighborMessage != null ? neighborMessage.getUser() : null;
            Object neighborId = neighborUser != null ? neighborUser.getUserId() : null;

            if (Objects.equals(newAuthorId, neighborId) && neighborMessage != null) {
                neighborMessage.setLastMessageStreak(false);

                neighborSaved = this.updateMessage(neighborMessage, false);
            } else {
                newMessage.setFirstMessageStreak(true);
            }
        }

        if (
            this.saveMessage(newMessage) &&
            this.insertMessageId(newMessageFingerprint, newMessagePosition) && (
                newMessageDisplayable || this.addPendingMessage(newMessageFingerprint)
            )
        ) {
            // Applied at the same position as on disk, so messageIds and messages stay aligned;
            // pending entries are appended, as addPendingMessage did on disk.
            this.messageIds.add(newMessagePosition, newMessageFingerprint);

            if (!newMessageDisplayable) {
                this.pendingMessageIds.add(newMessageFingerprint);
                this.pendingMessages.add(newMessage);
            }

            this.messages.add(newMessagePosition, newMessage);

            // The neighbor is announced only once the whole add has succeeded.
            if (neighborSaved) {
                EventBus.getInstance().notifyMessageUpdated(neighborMessage);
            }

            return true;
        }

        return false;
    }

    /**
     * Deletes the current session's id-list entry and empties messageIds; an already empty list
     * needs no session.
     */
    private boolean clearMessageList() {
        if (this.messageIds.isEmpty()) {
            // Already empty, nothing to do
            return true;
        }

        if (this.session == null) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Session is null, unable to clear messages");
            return false;
        }

        try {
            String sessionId = this.session.getSessionId();
            String cacheKey = MESSAGES_KEY + KEY_SEPARATOR + toKey(sessionId);

            if (this.diskCache.remove(cacheKey)) {
                this.messageIds = new ArrayList<>(0);

                return true;
            }

            boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
            Crisp.log(Logger.Level.ERROR, "Crisp", "An unknown error occurred while trying to clear messages of session " + (isDebug ? sessionId + " " : "") + "for website" + (isDebug ? " " + this.websiteKey : ""));

            return false;
        } catch (IOException ex) {
            Crisp.logException("Crisp", ex);
        }

        return false;
    }

    /**
     * Writes the whole list under messages_pending_<toKey(sessionId)>; callers pass a modified
     * copy and update memory themselves.
     */
    private boolean savePendingMessageIds(ArrayList<Long> pendingMessageIds) {
        if (this.session == null) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Session is null, unable to set pending messages");
            return false;
        }

        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        String sessionId = this.session.getSessionId();

        DiskLruCache.Editor editor = null;
        try {
            String cacheKey = PENDING_MESSAGES_KEY + KEY_SEPARATOR + toKey(sessionId);
            editor = this.diskCache.edit(cacheKey);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "Unable to set pending messages for session " + (isDebug ? sessionId + " " : "") + "for website" + (isDebug ? " " + this.websiteKey : "") + ", another cache edit is in progress...");
                return false;
            }

            ObjectOutputStream objectStream = new ObjectOutputStream(editor.newOutputStream(0));
            objectStream.writeObject(pendingMessageIds);
            objectStream.close();
            editor.commit();

            return true;
        } catch (IOException e) {
            if (editor != null) editor.abortUnlessCommitted();
            Crisp.logException("Crisp", e);
        }

        return false;
    }

    /**
     * Without immediateSync, this is updateMessage. With it, the message file is rewritten and the
     * fingerprint is queued as pending on disk and in memory, while messages itself is left
     * unchanged. A fingerprint that is already pending is not added twice; only the save decides
     * the result.
     */
    public synchronized boolean updateMessageWithSync(ChatMessage newMessage, boolean requireExisting, boolean immediateSync) {
        if (!immediateSync) {
            return this.updateMessage(newMessage, requireExisting);
        }

        long newMessageFingerprint = newMessage.getFingerprint();

        // requireExisting=true rejects fingerprints that are not already in the list.
        if (requireExisting && !this.containsMessage(newMessageFingerprint)) {
            return false;
        }

        if (this.saveMessage(newMessage)) {
            if (this.addPendingMessage(newMessageFingerprint)) {
                this.pendingMessageIds.add(newMessageFingerprint);
                this.pendingMessages.add(newMessage);
            }

            return true;
        }

        return false;
    }

    /**
     * With requireExisting=false and an unknown fingerprint, indexOf returns -1 after the
     * save, and set(-1) throws.
     */
    public synchronized boolean updateMessage(ChatMessage newMessage, boolean requireExisting) {
        long newMessageFingerprint = newMessage.getFingerprint();

        if (requireExisting && !this.containsMessage(newMessageFingerprint)) {
            return false;
        }

        // The message file is written first; the list entry at the fingerprint's index is replaced
        // only after that succeeds.
        if (this.saveMessage(newMessage)) {
            int messagePosition = this.messageIds.indexOf(newMessageFingerprint);
            this.messages.set(messagePosition, newMessage);

            return true;
        }

        return false;
    }

    /**
     * The key uses the raw fingerprint, without toKey; the same edit, commit and abort steps as
     * the other writers apply.
     */
    private boolean saveMessage(ChatMessage newMessage) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        long newMessageFingerprint = newMessage.getFingerprint();

        DiskLruCache.Editor editor = null;
        try {
            String cacheKey = MESSAGE_KEY + KEY_SEPARATOR + newMessageFingerprint;
            editor = this.diskCache.edit(cacheKey);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "Unable to set Crisp message" + (isDebug ? " " + newMessageFingerprint : "") + ", another cache edit is in progress...");
                return false;
            }

            ObjectOutputStream objectStream = new ObjectOutputStream(editor.newOutputStream(0));
            objectStream.writeObject(newMessage);
            objectStream.close();
            editor.commit();

            return true;
        } catch (IOException e) {
            if (editor != null) editor.abortUnlessCommitted();
            Crisp.logException("Crisp", e);
        }

        return false;
    }

    /**
     * Output follows the order of the input; unknown fingerprints are skipped and repeated ones
     * appear repeatedly.
     */
    public synchronized List<ChatMessage> getMessagesByIds(List<Long> messageFingerprints) {
        ArrayList<ChatMessage> foundMessages = new ArrayList<>(messageFingerprints.size());

        for (long messageFingerprint : messageFingerprints) {
            ChatMessage message = this.findMessage(messageFingerprint);

            if (message != null) {
                foundMessages.add(message);
            }
        }

        return foundMessages;
    }

    /**
     * Works on a copy, so messageIds changes only when addMessage applies it after every write;
     * position must lie between 0 and the list size.
     */
    private boolean insertMessageId(long newMessageFingerprint, int position) {
        ArrayList<Long> messageIds = new ArrayList<>(this.messageIds);
        messageIds.add(position, newMessageFingerprint);

        return this.saveMessageIds(messageIds);
    }

    /**
     * Writes the whole id list under messages_<toKey(sessionId)>; fails with no session.
     */
    private boolean saveMessageIds(ArrayList<Long> messageIds) {
        if (this.session == null) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Session is null, unable to set Crisp messages");
            return false;
        }

        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        DiskLruCache.Editor editor = null;
        try {
            String cacheKey = MESSAGES_KEY + KEY_SEPARATOR + toKey(this.session.getSessionId());
            editor = this.diskCache.edit(cacheKey);
            if (editor == null) {
                Crisp.log(Logger.Level.ERROR, "Crisp", "Unable to set Crisp messages for session " + (isDebug ? this.session.getSessionId() + " " : "") + "for website" + (isDebug ? " " + this.websiteKey : "") + ", another cache edit is in progress...");
                return false;
            }

            ObjectOutputStream objectStream = new ObjectOutputStream(editor.newOutputStream(0));
            objectStream.writeObject(messageIds);
            objectStream.close();
            editor.commit();

            return true;
        } catch (IOException e) {
            if (editor != null) editor.abortUnlessCommitted();
            Crisp.logException("Crisp", e);
        }

        return false;
    }

    /**
     * Allows one upload at a time: it fails while another id is tracked, until clearUpload runs.
     * Only the id is kept in memory.
     */
    public synchronized boolean setUpload(BucketUrlUploadGenerateEvent upload) {
        if (this.upload != null) {
            return false;
        }

        if (this.saveUpload(upload)) {
            this.upload = upload.getId();

            return true;
        }

        return false;
    }

    /**
     * Appends to a copy and persists it. Returns false on a duplicate or a failed write, leaving
     * the caller to update the in-memory lists.
     */
    private boolean addPendingMessage(long newMessageFingerprint) {
        boolean isDebug = Crisp.getLogLevel().isAtLeast(Logger.Level.DEBUG);
        ArrayList<Long> pendingMessageIds = new ArrayList<>(this.pendingMessageIds);

        if (pendingMessageIds.contains(newMessageFingerprint)) {
            Crisp.log(Logger.Level.ERROR, "Crisp", "Pending message " + (isDebug ? newMessageFingerprint + " " : "") + "already exits, abort adding...");
            return false;
        }

        pendingMessageIds.add(newMessageFingerprint);

        return this.savePendingMessageIds(pendingMessageIds);
    }

    /**
     * Re-reads the tracked upload from disk. Only when newUpload carries the same id does it set
     * the URL and rewrite the entry under the same key.
     */
    public synchronized boolean updateUploadUrl(BucketUrlUploadGenerateEvent newUpload, URL realUrl) {
        BucketUrlUploadGenerateEvent upload = this.getUpload();

        if (upload == null || !newUpload.getId().equals(upload.getId())) {
            return false;
        }

        upload.setUrl(realUrl);

        return this.saveUpload(upload);
    }

    /**
     * Stored under upload_<toKey(id)>, the key that getUpload and clearUpload rebuild from the
     * tracked id.
     */
    private boolean saveUpload(BucketUrlUploadGenerateEvent newUpload) {
        DiskLruCache.Editor editor = null;
        try {
            String cacheKey = UPLOAD_KEY + KEY_SEPARATOR + toKey(newUpload.getId());
            editor = this.diskCache.edit(cacheKey);
            if (editor == null) {
                return false;
            }

            ObjectOutputStream objectStream = new ObjectOutputStream(editor.newOutputStream(0));
            objectStream.writeObject(newUpload);
            objectStream.close();
            editor.commit();

            return true;
        } catch (IOException e) {
            if (editor != null) editor.abortUnlessCommitted();
            Crisp.logException("Crisp", e);
        }

        return false;
    }

}
