/*
 * Drives the public Crisp entry points against the server that StandIn starts once for the class,
 * checking configuration, repeated opening of ChatActivity, session resets, and the callback and
 * logger hooks. Each test calls Crisp.configure first. It then opens ChatActivity through open(),
 * which blocks until a session identifier exists and the loaded content view shows, and closes it
 * through StandIn.close. The session identifier read back from Crisp is the key for fetching the
 * server's record of that session through StandIn.session. The events list is filled by the shared
 * callback field and is only asserted on in the callback test.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.Logger;
import im.crisp.client.external.data.message.Message;

/** J1 configure, J2 open the chatbox (and a second time), J10 reset, J11 callbacks and logging. */
@RunWith(RobolectricTestRunner.class)
public class ChatSessionJobsTest {
    /**
     * Every Crisp call in these tests gets this application context, so configuration and the
     * session identifier are written and read through the same context.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Copy-on-write list, so callback methods can add to it and the test can later compare it
     * without explicit locking.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Records only opened, closed and session-loaded events as short strings. The message and
     * notification hooks do nothing, so an expected list such as opened, loaded <id>, closed
     * matches exactly.
     */
    private final EventsCallback callback = new EventsCallback() {
        public void onChatOpened() { events.add("opened"); }
        public void onChatClosed() { events.add("closed"); }
        public void onSessionLoaded(String id) { events.add("loaded " + id); }
        public void onMessageSent(Message message) { }
        public void onMessageReceived(Message message) { }
        public void onNotificationReceived(Map<String, String> data) { }
    };

    /**
     * Runs once before any test in the class; open() and StandIn.session need the server to be up.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Opens the chat as a host does and waits for the chat screen. */
    private ActivityController<ChatActivity> open() {
        // setup() drives the activity through create, start and resume, so the chat screen is
        // visible when the wait starts.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // Waits for both a session identifier and the loaded content view, because callers read
        // the identifier and inspect views right after this returns.
        StandIn.await("chat screen", () -> Crisp.getSessionIdentifier(context) != null
                && chat.get().findViewById(R.id.crisp_sdk_content_loaded).isShown());
        return chat;
    }

    /**
     * Reads the identifier while the chat is still open, then closes it, so the returned id
     * belongs to the session that this opening used.
     */
    private String openAndClose() {
        ActivityController<ChatActivity> chat = open();
        String id = Crisp.getSessionIdentifier(context);
        StandIn.close(chat);
        return id;
    }

    @Test
    public void configureStoresWebsiteAndTokenAndANewWebsiteDropsTheSession() throws Exception {
        // nanoTime gives each run a different token, so a token matched at the server cannot be
        // left over from an earlier configure.
        String token = "token-" + System.nanoTime();
        Crisp.configure(context, "plain-website", token);
        String first = openAndClose();
        // The server's record of the session: its website_id and token fields show what the client
        // sent for it.
        JSONObject session = StandIn.session(first);
        assertEquals("plain-website", session.getString("website_id"));
        assertEquals(token, session.getString("token"));

        // Reconfiguring with another website and no token must start a new session, so the second
        // identifier must differ from the first.
        Crisp.configure(context, "demo-website");
        String second = openAndClose();
        assertNotEquals(first, second);
        assertEquals("demo-website", StandIn.session(second).getString("website_id"));
    }

    @Test
    public void opensTheChatTwiceOnTheLiveSocket() throws Exception {
        Crisp.configure(context, "demo-website");
        ActivityController<ChatActivity> chat = open();
        String id = Crisp.getSessionIdentifier(context);
        assertEquals("demo-website", StandIn.session(id).getString("website_id"));
        // Once loaded, the header title, the messages list and the compose input must each be
        // visible.
        for (int view : new int[] {R.id.crisp_sdk_header_title, R.id.crisp_sdk_fragment_messages, R.id.crisp_sdk_compose_input_edittext}) {
            assertTrue(chat.get().findViewById(view).isShown());
        }
        // The loading view must be GONE, not merely invisible, once content has loaded.
        assertEquals(View.GONE, chat.get().findViewById(R.id.crisp_sdk_content_loading).getVisibility());
        StandIn.close(chat);

        // The second open forces a new socket: the session is joined again on it and the chat
        // screen shows again.
        assertEquals(id, openAndClose());
    }

    @Test
    public void resetsTheSessionWithTheChatOpenOrClosed() throws Exception {
        Crisp.configure(context, "demo-website", true);
        ActivityController<ChatActivity> chat = open();
        String first = Crisp.getSessionIdentifier(context);
        // With the chat open, the session is purged and the chat goes on in a new one.
        Crisp.resetChatSession(context);
        // A null identifier does not count; the wait ends only when a non-null identifier that
        // differs from the first one appears.
        StandIn.await("new session", () -> {
            String id = Crisp.getSessionIdentifier(context);
            return id != null && !id.equals(first);
        });
        String second = Crisp.getSessionIdentifier(context);
        StandIn.close(chat);
        // Reopening after close resumes the session created by the reset rather than starting
        // another one.
        assertEquals(second, openAndClose());

        // Reset with the chat closed: the next opening must get a fresh identifier.
        Crisp.resetChatSession(context);
        String third = openAndClose();
        assertNotEquals(second, third);

        // After resetSession, a token set for the next user goes with the new session.
        Crisp.resetSession(context);
        String token = "token-" + System.nanoTime();
        // The token is set after resetSession and before the next opening, and the server record
        // of that new session must carry it.
        Crisp.setTokenID(context, token);
        String fourth = openAndClose();
        assertNotEquals(third, fourth);
        assertEquals(token, StandIn.session(fourth).getString("token"));
    }

    @Test
    public void callbacksFireOnceAndACustomLoggerReplacesTheDefaultOne() {
        List<String> logged = new CopyOnWriteArrayList<>();
        Crisp.addLogger(new Logger() {
            public void log(Level level, String tag, String message) { logged.add(level + " " + message); }
            public void log(String tag, Throwable throwable) { logged.add("ERROR " + throwable.getMessage()); }
        });
        // INFO is the level at which the "Resuming session" line reaches the custom logger.
        Crisp.setLogLevel(Logger.Level.INFO);
        Crisp.configure(context, "demo-website");
        // Clears Robolectric's captured Log output, so the later check on Crisp-tagged entries
        // only sees output from this opening.
        ShadowLog.clear();
        Crisp.addCallback(callback);
        // The same callback is registered twice, yet each event must appear once, so a duplicate
        // registration must not double the calls.
        Crisp.addCallback(callback);
        ActivityController<ChatActivity> chat = open();
        String id = Crisp.getSessionIdentifier(context);
        StandIn.close(chat);
        assertEquals(List.of("opened", "loaded " + id, "closed"), events);
        assertTrue(logged.toString(), logged.stream().anyMatch(line -> line.startsWith("INFO Resuming session")));
        // No Android log entry with a Crisp tag means the custom logger replaced the default
        // output instead of adding to it.
        assertTrue(ShadowLog.getLogs().stream().noneMatch(log -> log.tag.startsWith("Crisp")));

        // After removal no events may be recorded, and at WARN no INFO lines may reach the logger.
        Crisp.removeCallback(callback);
        Crisp.setLogLevel(Logger.Level.WARN);
        logged.clear();
        events.clear();
        StandIn.close(open());
        assertEquals(List.of(), events);
        assertTrue(logged.toString(), logged.stream().noneMatch(line -> line.startsWith("INFO")));
    }
}
