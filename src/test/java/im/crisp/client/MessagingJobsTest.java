/*
 * Robolectric tests that drive ChatActivity against the StandIn server for sending, receiving,
 * local messages, read receipts, typing and the saved draft. One callback registered for the whole
 * class feeds the static sent and received lists, so each test reads them relative to a size or an
 * index taken earlier. Each test gets a freshly configured activity from open and is torn down by
 * close. The session and its messages carry over between tests, so checks look for their own text
 * rather than at fixed positions. The helpers find rendered text in the view tree and turn checked
 * exceptions into failures inside await lambdas.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.data.message.content.FileContent;
import im.crisp.client.external.data.message.content.TextContent;

/** J4 send, J5 receive, J9 local message, J23 read receipts, typing out and the draft. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class MessagingJobsTest {
    /**
     * Static because the callback that fills them is added once in the class setup and outlives
     * every activity; tests read the last element or compare against a size taken before their own
     * action.
     */
    private static final List<Message> sent = new ArrayList<>();
    private static final List<Message> received = new ArrayList<>();

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
        // Added once for the class, so every test's events go to the same two lists.
        Crisp.addCallback(new EventsCallback() {
            public void onChatOpened() { }
            public void onChatClosed() { }
            public void onSessionLoaded(String id) { }
            public void onMessageSent(Message message) { sent.add(message); }
            public void onMessageReceived(Message message) { received.add(message); }
            public void onNotificationReceived(Map<String, String> data) { }
        });
    }

    private ActivityController<ChatActivity> controller;

    @Before
    public void open() {
        Context context = RuntimeEnvironment.getApplication();
        Crisp.configure(context, "demo-website");
        // Configure runs first so the activity built here starts for that website.
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        // Tests touch the compose box only once a session exists and the input is enabled.
        StandIn.await("chat screen", () -> Crisp.getSessionIdentifier(context) != null
                && controller.get().findViewById(R.id.crisp_sdk_compose_input_edittext) != null
                && controller.get().findViewById(R.id.crisp_sdk_compose_input_edittext).isEnabled());
    }

    @After
    public void close() {
        StandIn.close(controller);
    }

    /** The shown TextView holding the text, in the view or under it. */
    static TextView findText(View view, String text) {
        // Matches by substring, so searching for "Noted" also finds a longer text that contains
        // it.
        return StandIn.findText(view, shown -> shown.contains(text));
    }

    static TextView awaitText(Activity chat, String text) {
        // Searches again after the wait and returns the view found by that second search.
        StandIn.await(text, () -> findText(chat.getWindow().getDecorView(), text) != null);
        return findText(chat.getWindow().getDecorView(), text);
    }

    /**
     * Lets checks that throw checked exceptions, such as JSON reads, run inside await lambdas; any
     * exception becomes a RuntimeException and fails the test.
     */
    static boolean holds(Callable<Boolean> check) {
        try {
            return check.call();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void sendsATextMessage() throws Exception {
        Activity chat = controller.get();
        String id = Crisp.getSessionIdentifier(chat);
        EditText input = chat.findViewById(R.id.crisp_sdk_compose_input_edittext);
        View send = chat.findViewById(R.id.crisp_sdk_send);
        // Three spaces only: the send button must stay disabled for blank text.
        input.setText("   ");
        StandIn.idleFor(200);
        assertFalse("blank text can't be sent", send.isEnabled());
        // nor by Enter, with the hardware keyboard on which Enter sends
        Configuration keyboard = chat.getResources().getConfiguration();
        keyboard.keyboard = Configuration.KEYBOARD_QWERTY;
        keyboard.hardKeyboardHidden = Configuration.HARDKEYBOARDHIDDEN_NO;
        input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        input.setText("Hello from the test");
        StandIn.idleFor(200);
        assertTrue(send.isEnabled());
        send.performClick();
        StandIn.await("message held by the server", () -> holds(() -> StandIn.has(StandIn.session(id).getJSONArray("messages"), "content", "Hello from the test")));
        // The earlier Enter on blank text must not have reached the server as an empty message.
        assertFalse(StandIn.has(StandIn.session(id).getJSONArray("messages"), "content", ""));
        StandIn.await("acknowledged: the input is cleared", () -> input.getText().length() == 0);
        // Takes the last element because the shared list also holds messages from other tests.
        assertEquals("Hello from the test", ((TextContent) sent.get(sent.size() - 1).getContent()).getText());
        awaitText(chat, "Hello from the test");
        // an operator message re-enables the inputs, not sending blank text
        StandIn.operator(id, "message", "{\"content\":\"Noted\"}");
        awaitText(chat, "Noted");
        assertTrue(input.isEnabled());
        assertFalse(send.isEnabled());
    }

    @Test
    public void receivesOperatorMessages() throws Exception {
        Activity chat = controller.get();
        String id = Crisp.getSessionIdentifier(chat);
        int before = received.size();
        // Each markup form should become its own span; the $red[...] form carries a colour name.
        JSONObject message = StandIn.operator(id, "message", "{\"content\":\"**bold** _italic_ __under__ [link](https://example.com/x) `code` $red[tinted]\"}");
        TextView bubble = awaitText(chat, "tinted");
        Spanned text = (Spanned) bubble.getText();
        // Accepts spaces or no-break spaces between "link", "code" and "tinted", since the
        // rendered text may pad them either way.
        assertTrue(text.toString(), text.toString().matches("bold italic under link[\\s\\u00a0]+code[\\s\\u00a0]+tinted"));
        Map<String, String> spans = new TreeMap<>();
        // A TreeMap keyed by the span class's simple name sorts the entries, so its toString can
        // be compared as one string; a second span of the same class would overwrite the first.
        for (CharacterStyle span : text.getSpans(0, text.length(), CharacterStyle.class)) {
            spans.put(span.getClass().getSimpleName(), text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)).toString().replace('\u00a0', ' ').trim());
        }
        assertEquals("{CodeSpan=code, EmphasisSpan=italic, ForegroundColorSpan=tinted, LinkSpan=link, StrongEmphasisSpan=bold, UnderlineSpan=under}", spans.toString());
        assertEquals("https://example.com/x", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
        // $red[tinted] must produce a span with Color.RED.
        assertEquals(Color.RED, text.getSpans(0, text.length(), ForegroundColorSpan.class)[0].getForegroundColor());
        // `before` was read before the operator message was sent, so exactly one new callback is
        // expected.
        StandIn.await("onMessageReceived", () -> received.size() == before + 1);
        assertEquals(message.getLong("fingerprint"), received.get(before).getFingerprint());
        // A compose start shows the typing dots and a stop hides them; typing() checks only the
        // first dot.
        StandIn.operator(id, "compose", "{\"type\":\"start\"}");
        StandIn.await("typing shown", () -> typing(chat));
        StandIn.operator(id, "compose", "{\"type\":\"stop\"}");
        StandIn.await("typing gone", () -> !typing(chat));
        long fp = message.getLong("fingerprint");
        // The update targets the earlier message by its fingerprint and replaces its text; the
        // remove then deletes that same row.
        StandIn.operator(id, "update", "{\"fingerprint\":" + fp + ",\"type\":\"text\",\"content\":\"Edited words\"}");
        awaitText(chat, "Edited words");
        StandIn.operator(id, "remove", "{\"fingerprint\":" + fp + "}");
        StandIn.await("removed", () -> findText(chat.getWindow().getDecorView(), "Edited words") == null);
    }

    private static boolean typing(Activity chat) {
        View dot = chat.findViewById(R.id.crisp_sdk_compose_dot_1);
        // False when the dot is missing from the layout or not shown.
        return dot != null && dot.isShown();
    }

    @Test
    public void showsLocalMessages() throws Exception {
        Activity chat = controller.get();
        String id = Crisp.getSessionIdentifier(chat);
        Crisp.showMessage(new TextContent("A local note"));
        Crisp.showMessage(new FileContent("http://127.0.0.1/files/none/guide.pdf", "guide.pdf", "application/pdf"));
        // The session keeps earlier tests' messages: look at the bottom of the list.
        RecyclerView list = chat.findViewById(R.id.crisp_sdk_fragment_messages);
        StandIn.await("local messages", () -> {
            // Scrolls to the last row on every poll, because RecyclerView binds only the rows on
            // screen and the new rows sit below older messages.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return findText(chat.getWindow().getDecorView(), "guide.pdf") != null;
        });
        awaitText(chat, "A local note");
        // Gives the local messages time to reach the server before its copy is read.
        StandIn.idleFor(500);
        // the server holds them as local messages, none as the user's
        JSONArray messages = StandIn.session(id).getJSONArray("messages");
        int local = 0;
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            // A file message's content is a JSON object rather than a string, so toString() is
            // matched against either text.
            if (message.get("content").toString().matches(".*(A local note|guide\\.pdf).*")) {
                assertEquals("local", message.getString("origin"));
                assertNotEquals("user", message.getString("from"));
                local++;
            }
        }
        // Exactly two: the text note and the file.
        assertEquals(2, local);
    }

    @Test
    public void readsTypesAndKeepsTheDraft() throws Exception {
        Activity chat = controller.get();
        String id = Crisp.getSessionIdentifier(chat);
        long fp = StandIn.operator(id, "message", "{\"content\":\"Please read me\"}").getLong("fingerprint");
        awaitText(chat, "Please read me");
        // The server's "read" array must come to hold the fingerprint of the shown message.
        StandIn.await("read at the server", () -> holds(() -> StandIn.session(id).getJSONArray("read").toString().contains(String.valueOf(fp))));
        // Messages arriving below the last visible row raise the unread pill; it scrolls down.
        for (int i = 0; i < 60; i++) {
            StandIn.operator(id, "message", "{\"content\":\"Line " + i + "\"}");
        }
        View pill = chat.findViewById(R.id.crisp_sdk_fragment_messages_unread);
        StandIn.await("unread pill", pill::isShown);
        pill.performClick();
        StandIn.await("pill gone at the bottom", () -> !pill.isShown());
        EditText input = chat.findViewById(R.id.crisp_sdk_compose_input_edittext);
        input.setText("A draft");
        // Typing into the input sends a compose event whose excerpt is the draft.
        StandIn.await("typing sent", () -> holds(() -> StandIn.has(StandIn.session(id).getJSONArray("compose"), "excerpt", "A draft")));
        // Closing and reopening within the test checks that the draft survives a new activity.
        close();
        open();
        assertEquals("A draft", ((EditText) controller.get().findViewById(R.id.crisp_sdk_compose_input_edittext)).getText().toString());
    }
}
