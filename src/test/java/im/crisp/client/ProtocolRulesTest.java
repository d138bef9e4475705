/*
 * Robolectric tests of protocol rules under the chat jobs: every content kind returns through
 * Message.toJSON, cached settings are routed to bus listeners, and the socket's lifetime depends
 * on listeners. join configures plain-website, builds the activity, adds a listener that records
 * SettingsEvents and waits for a session. close destroys the activity unless a test already did,
 * removes the listener and waits for the socket to close, so each test starts with a fresh
 * connection.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.internal.bus.CrispSocket;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;

/** Protocol rules the jobs rest on: content kinds both ways, cached settings, closing the socket. */
@RunWith(RobolectricTestRunner.class)
public class ProtocolRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<ChatActivity> chat;
    private final List<SettingsEvent> settings = new ArrayList<>();
    /**
     * Records every settings event the bus hands to listeners; only onSettings is overridden.
     */
    private final EventBus.Listener listener = new EventBus.Listener() {
        @Override
        public void onSettings(SettingsEvent event) {
            settings.add(event);
        }
    };

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Opens the chat, listens on the bus beside its screens and waits for the joined session. */
    private void join() {
        Crisp.configure(context, "plain-website");
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // Added after the activity is set up, so the bus then has this listener alongside the
        // chat's own.
        EventBus.getInstance().addListener(listener);
        StandIn.await("session", () -> Crisp.getSessionIdentifier(context) != null);
    }

    @After
    public void close() {
        // The second test destroys the activity itself, so destroying it again is skipped.
        if (!chat.get().isDestroyed()) {
            chat.pause().stop().destroy();
        }
        EventBus.getInstance().removeListener(listener);
        StandIn.await("socket closed", () -> !CrispSocket.isConnected());
    }

    @Test
    public void eachContentKindIsParsedAndGivenBackThroughMessageToJson() throws Exception {
        join();
        String session = Crisp.getSessionIdentifier(context);
        List<Message> received = new ArrayList<>();
        Crisp.addCallback(new EventsCallback() {
            public void onChatOpened() {}
            public void onChatClosed() {}
            public void onSessionLoaded(String id) {}
            public void onMessageSent(Message message) {}
            public void onMessageReceived(Message message) {
                received.add(message);
            }
            public void onNotificationReceived(Map<String, String> data) {}
        });
        String[][] kinds = {
            {"text", "\"Hello *there*\""},
            {"file", "{\"name\":\"a.pdf\",\"type\":\"application/pdf\",\"url\":\"http://127.0.0.1/files/1/a.pdf\"}"},
            {"animation", "{\"type\":\"image/gif\",\"url\":\"http://127.0.0.1/gifs/cat.gif\"}"},
            {"audio", "{\"type\":\"audio/mpeg\",\"url\":\"http://127.0.0.1/files/2/a.mp3\",\"duration\":12}"},
            {"picker", "{\"id\":\"p1\",\"text\":\"Pick\",\"choices\":[{\"value\":\"a\",\"label\":\"A\",\"selected\":true,"
                    + "\"action\":{\"type\":\"link\",\"target\":\"https://example.com\"}}],\"required\":true}"},
            {"field", "{\"id\":\"f1\",\"text\":\"Name?\",\"explain\":\"Your name\",\"value\":\"Ann\",\"required\":false}"},
            {"carousel", "{\"text\":\"Pick one\",\"targets\":[{\"title\":\"T\",\"description\":\"D\",\"image\":\"https://example.com/i.png\","
                    + "\"actions\":[{\"label\":\"Open\",\"url\":\"https://example.com\"}]}]}"},
        };
        for (String[] kind : kinds) {
            StandIn.operator(session, "message", "{\"type\":\"" + kind[0] + "\",\"content\":" + kind[1] + "}");
            // Each kind waits for one callback and removes it, so the list is empty again before
            // the next kind is sent.
            StandIn.await(kind[0] + " message", () -> received.size() == 1);
            JsonObject json = JsonParser.parseString(received.remove(0).toJSON()).getAsJsonObject();
            assertEquals(kind[0], json.get("type").getAsString());
            // Compared as parsed JSON trees, so key order and spacing in the source strings do not
            // matter.
            assertEquals(kind[0], JsonParser.parseString(kind[1]), json.get("content"));
        }
    }

    @Test
    public void cachedSettingsAreReadBackAndDispatchedAndTheLastListenerClosesTheSocket() throws Exception {
        join();
        // Read back from disk (Java serialization through CrispCache), then routed by its event name.
        SettingsEvent cached = CrispCache.getInstance().loadSettings(true);
        assertEquals("settings", cached.getEventName());
        // Clears events recorded during join, so only the dispatched cached event is counted.
        settings.clear();
        // The cached event goes through the same action path as one from the socket and must reach
        // the listener exactly once.
        EventBus.getInstance().handleAction(cached, false);
        assertEquals(1, settings.size());
        assertEquals("plain-website", settings.get(0).getWebsiteId());
        assertNotNull(settings.get(0).getSocketUrl());

        // The socket stays open while a listener is left, and closes with the last one (each call
        // wraps the listener in a new WeakListenerRef: removal must match by referent).
        chat.pause().stop().destroy();
        StandIn.idleFor(500);
        assertTrue(CrispSocket.isConnected());
        // Removing the last listener closes the socket; the @After close then removes it again and
        // finds the socket already closed.
        EventBus.getInstance().removeListener(listener);
        StandIn.await("socket closed", () -> !CrispSocket.isConnected());
    }
}
