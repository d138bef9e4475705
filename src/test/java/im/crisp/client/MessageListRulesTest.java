/*
 * Checks rules the chat screen and its message adapter keep, mostly without a server. It covers
 * the loading view while settings never arrive, the holder each fixed prompt fingerprint gets,
 * holders resetting to a new message when reused, link and image-URL handling, where date rows and
 * the read label fall, and which dollar forms Markdown colours. Messages are built directly by
 * local() and user(), grouped by day in a TreeMap and given to MessagesAdapter. bind() creates and
 * binds one holder per position as a list would, so single-message lists are read at index 1,
 * after the date row.
 */
package im.crisp.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TreeMap;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.chat.holder.MessagesAdapter;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.PickerMessageContent;
import im.crisp.client.internal.content.TextMessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.content.pick.ContactMethod;
import im.crisp.client.internal.rendering.MarkdownRenderer;
import im.crisp.client.internal.scheduling.ImageUrls;
import im.crisp.client.internal.scheduling.LinkOpener;
import im.crisp.client.internal.utils.AppNameProvider;
import im.crisp.client.internal.utils.DateUtils;

import io.noties.markwon.Markwon;

/** Rules the chat screen and its message list rest on. */
@RunWith(RobolectricTestRunner.class)
public class MessageListRulesTest {
    /**
     * Wrapped in the SDK theme, so views inflated for the adapter and by the Markdown renderer
     * resolve the theme's attributes.
     */
    private final Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.CrispSdkTheme);

    @Test
    public void configuredChatShowsTheLoadingViewUntilTheSessionArrives() throws Exception {
        // A settings server whose answer never ends (a byte a second): no session can arrive.
        try (ServerSocket slow = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            // Answers the first connection with headers promising 100000 bytes and a body that
            // starts with "{", then sends one space a second. The JSON never completes, so neither
            // settings nor a session can load.
            Thread trickle = new Thread(() -> {
                try (Socket client = slow.accept(); OutputStream out = client.getOutputStream()) {
                    out.write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n{".getBytes(StandardCharsets.UTF_8));
                    while (true) {
                        out.write(' ');
                        out.flush();
                        Thread.sleep(1000);
                    }
                } catch (Exception ignored) {
                }
            });
            // A daemon thread, so its endless loop cannot keep the JVM running after the tests.
            trickle.setDaemon(true);
            trickle.start();
            // Points the client at this socket; ServerSocket(0) picked a free port on the loopback
            // address.
            System.setProperty("im.crisp.client.base_url", "http://127.0.0.1:" + slow.getLocalPort() + "/");
            Crisp.configure(context, "demo-website");
            ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
            // Right after setup the loading view must show and the loaded view must not, because
            // the settings answer is still arriving.
            assertTrue(chat.get().findViewById(R.id.crisp_sdk_content_loading).isShown());
            assertFalse(chat.get().findViewById(R.id.crisp_sdk_content_loaded).isShown());
            chat.pause().stop().destroy();
        }
    }

    /**
     * Builds an operator message with the given content and fingerprint, stamped now, with its
     * content type looked up from the content's class and its read flag set to true.
     */
    private static ChatMessage local(MessageContent content, long fingerprint) {
        return new ChatMessage(content, fingerprint, ChatMessage.Sender.OPERATOR, false, null, null, new Date(),
                ChatMessage.ContentType.CLASS_TO_TYPE.get(content.getClass()), true, null);
    }

    /**
     * Builds a user text message with the given fingerprint and read flag, stamped now.
     */
    private static ChatMessage user(String text, long fingerprint, boolean read) {
        return new ChatMessage(new TextMessageContent(text), fingerprint, ChatMessage.Sender.USER, true, null, null, new Date(),
                ChatMessage.ContentType.TEXT, read, null);
    }

    /** Each row made and bound as the list does. */
    private RecyclerView.ViewHolder[] bind(MessagesAdapter adapter) {
        // A real RecyclerView with a linear layout manager serves as the parent for
        // onCreateViewHolder, as it would in the chat.
        RecyclerView list = new RecyclerView(context);
        list.setLayoutManager(new LinearLayoutManager(context));
        RecyclerView.ViewHolder[] holders = new RecyclerView.ViewHolder[adapter.getItemCount()];
        for (int i = 0; i < holders.length; i++) {
            // The view type at each position decides which holder class is created, and
            // onBindViewHolder then fills it for that position.
            holders[i] = adapter.onCreateViewHolder(list, adapter.getItemViewType(i));
            adapter.onBindViewHolder(holders[i], i);
        }
        return holders;
    }

    /** The list of this one message, under a date row. */
    private static MessagesAdapter one(ChatMessage message) {
        // A single day keyed at epoch 0, so the adapter puts one date row before the message.
        TreeMap<Date, ArrayList<ChatMessage>> days = new TreeMap<>();
        days.put(new Date(0), new ArrayList<>(Arrays.asList(message)));
        return new MessagesAdapter(days, null);
    }

    private static String[] names(RecyclerView.ViewHolder[] holders) {
        // Simple class names make the expected holder order readable in assertArrayEquals.
        return Arrays.stream(holders).map(holder -> holder.getClass().getSimpleName()).toArray(String[]::new);
    }

    @Test
    public void promptFingerprintsGetTheirHolders() {
        // The rating, opt-in and notification prompts are all pickers: the fixed id decides.
        TreeMap<Date, ArrayList<ChatMessage>> days = new TreeMap<>();
        // Two plain texts and four pickers, each given a fixed negative fingerprint.
        days.put(new Date(0), new ArrayList<>(Arrays.asList(
                local(new TextMessageContent("Hello!"), -10001L),
                local(PickerMessageContent.createContactPicker(ContactMethod.EMAIL), -10002L),
                local(new TextMessageContent("typing…"), -10003L),
                local(PickerMessageContent.createOptInPicker(context), -10004L),
                local(PickerMessageContent.createFeedbackPicker(context), -10005L),
                local(PickerMessageContent.createNotificationPicker(context), -10007L))));
        // A date row comes first, then one holder per message. The contact, opt-in, feedback and
        // notification pickers map to AskHolder, PromptHolder, RatingHolder and
        // PickerMessageViewHolder by fingerprint, and the text at -10003 maps to
        // ComposingViewHolder.
        assertArrayEquals(new String[]{"DateViewHolder", "MessageTextViewHolder", "AskHolder", "ComposingViewHolder",
                "PromptHolder", "RatingHolder", "PickerMessageViewHolder"}, names(bind(new MessagesAdapter(days, null))));
    }

    @Test
    public void recycledPromptRowsStartFromTheirOwnMessage() {
        // An ask row that showed the email form, bound to a contact prompt with no choice yet.
        RecyclerView.ViewHolder ask = bind(one(local(PickerMessageContent.createContactPicker(ContactMethod.EMAIL), -10002L)))[1];
        assertEquals(View.VISIBLE, ask.itemView.findViewById(R.id.crisp_sdk_ask_content).getVisibility());
        // Rebinding the same holder with an UNDECIDED contact picker must hide the ask content and
        // show the pick content.
        one(local(PickerMessageContent.createContactPicker(ContactMethod.UNDECIDED), -10002L)).onBindViewHolder(ask, 1);
        assertEquals(View.GONE, ask.itemView.findViewById(R.id.crisp_sdk_ask_content).getVisibility());
        assertEquals(View.VISIBLE, ask.itemView.findViewById(R.id.crisp_sdk_pick_content).getVisibility());

        // A choice button that showed an answered link option, bound to an unanswered one: one tap, one answer.
        int[] asked = {0};
        // Counts notification permission requests; a one-element array lets the anonymous listener
        // increment the count.
        EventBus.Listener listener = new EventBus.Listener() {
            @Override
            public void onNotificationPermissionRequested() {
                asked[0]++;
            }
        };
        // A picker whose only choice is already selected and carries a link action.
        PickerMessageContent answered = new Gson().fromJson("{\"id\":\"p\",\"choices\":[{\"value\":\"ok\",\"label\":\"Open\",\"selected\":true,"
                + "\"action\":{\"type\":\"link\",\"target\":\"https://example.com\"}}]}", PickerMessageContent.class);
        RecyclerView choices = bind(one(local(answered, -10007L)))[1].itemView.findViewById(R.id.crisp_sdk_picker_choices);
        // Measured and laid out at 400 by 400, so the nested choices list creates a child view
        // whose holder can be reused.
        choices.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        choices.layout(0, 0, 400, 400);
        RecyclerView.ViewHolder choice = choices.getChildViewHolder(choices.getChildAt(0));
        // The choices list of an unanswered notification picker, whose adapter then binds the
        // reused holder at position 0.
        RecyclerView unanswered = bind(one(local(PickerMessageContent.createNotificationPicker(context), -10007L)))[1].itemView.findViewById(R.id.crisp_sdk_picker_choices);
        ((RecyclerView.Adapter) unanswered.getAdapter()).onBindViewHolder(choice, 0);
        // The listener is registered only around the click, so events from other rows cannot be
        // counted.
        EventBus.getInstance().addListener(listener);
        choice.itemView.performClick();
        EventBus.getInstance().removeListener(listener);
        // Exactly one request: the reused holder acts on the unanswered notification choice
        // instead of the old link, and one click fires once.
        assertEquals(1, asked[0]);
    }

    @Test
    public void linksAndImageUrlsKeepToTheirOwn() {
        // A content link (here the app's own provider) is refused; a web link opens.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A content URI for the app's own file provider is refused: openLink returns false and no
        // activity starts.
        assertFalse(LinkOpener.openLink(activity, "content://" + activity.getPackageName() + ".crisp.fileprovider/attachments/a.txt"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // A web link opens: openLink returns true and the started intent carries the same URL.
        assertTrue(LinkOpener.openLink(activity, "https://example.com/a"));
        assertEquals("https://example.com/a", shadowOf(activity).getNextStartedActivity().getDataString());
        // An image URL's own query stays inside the value of the url parameter.
        assertTrue(ImageUrls.getOriginalUrl("https://img.example/a.png?w=1&h=2#x")
                .endsWith("/process/original/?url=https%3A%2F%2Fimg.example%2Fa.png%3Fw%3D1%26h%3D2%23x"));
    }

    @Test
    public void theGreetingAndTheTypingIndicatorOpenNoDateRow() {
        // The greeting uses the fixed greeting date as its timestamp and is filed under that date.
        ChatMessage greeting = new ChatMessage(new TextMessageContent("Hello!"), -10001L, ChatMessage.Sender.OPERATOR, false, null, null,
                AppNameProvider.GREETING_DATE, ChatMessage.ContentType.TEXT, true, null);
        TreeMap<Date, ArrayList<ChatMessage>> days = new TreeMap<>();
        days.put(greeting.getTimestamp(), new ArrayList<>(Arrays.asList(greeting)));
        MessagesAdapter adapter = new MessagesAdapter(days, null);
        // A user message and the typing indicator are added after the greeting, both on today's
        // date.
        adapter.addMessage(user("Hi", 1L, false));
        adapter.addMessage(ChatMessage.createTypingMessage());
        RecyclerView.ViewHolder[] holders = bind(adapter);
        // No date row comes before the greeting. The user message opens a date row for today, and
        // the typing indicator adds none.
        assertArrayEquals(new String[]{"MessageTextViewHolder", "DateViewHolder", "MessageTextViewHolder", "ComposingViewHolder"}, names(holders));
        // The date row's text is today's date as DateUtils formats it.
        assertEquals(DateUtils.formatDate(new Date()), ((TextView) holders[1].itemView.findViewById(R.id.crisp_sdk_date)).getText().toString());
    }

    @Test
    public void theReadLabelShowsUnderTheUsersLastMessageTheOperatorRead() {
        ChatMessage operatorMessage = local(new TextMessageContent("Read by the user"), 2L);
        // The operator message carries the read-mark display flag, yet it must not show the read
        // label.
        operatorMessage.setDisplayReadMark(true);
        ChatMessage unread = user("Not read yet", 3L, false);
        TreeMap<Date, ArrayList<ChatMessage>> days = new TreeMap<>();
        // With the date row at position 0, the rows are: read long ago at 1, read at 2, the
        // operator message at 3 and unread at 4.
        days.put(new Date(), new ArrayList<>(Arrays.asList(user("Read long ago", 0L, true), user("Read", 1L, true), operatorMessage, unread)));
        MessagesAdapter adapter = new MessagesAdapter(days, null);
        // labels[0] stays false because the loop starts after the date row.
        boolean[] labels = new boolean[adapter.getItemCount()];
        RecyclerView.ViewHolder[] holders = bind(adapter);
        for (int i = 1; i < holders.length; i++) {
            labels[i] = holders[i].itemView.findViewById(R.id.crisp_sdk_message_status_read).getVisibility() == View.VISIBLE;
        }
        // Only position 2 shows the label: it is the user's last read message. The older read
        // message, the operator message and the unread message show none.
        assertArrayEquals(new boolean[]{false, false, true, false, false}, labels);
        // Once the last user message is read, the label moves from position 2 to position 4.
        unread.setRead(true);
        holders = bind(adapter);
        assertEquals(View.GONE, holders[2].itemView.findViewById(R.id.crisp_sdk_message_status_read).getVisibility());
        assertEquals(View.VISIBLE, holders[4].itemView.findViewById(R.id.crisp_sdk_message_status_read).getVisibility());
    }

    @Test
    public void dollarFormsThatAreNoColourStayText() {
        TextView view = new TextView(context);
        // Builds the Markwon instance with three ARGB colours and renders into this TextView.
        Markwon markwon = MarkdownRenderer.createMarkwon(context, view, 0xFF000000, 0xFF0000FF, 0xFFEEEEEE);
        // The input mixes a hex colour form, a form with a name that is no colour, a price, a form
        // inside inline code, and a youtube form with a link.
        markwon.setMarkdown(view, "$#00aa00[ok] $nope[kept] costs $5 `$red[code]` $youtube[a1](https://youtu.be/a1)");
        Spanned text = (Spanned) view.getText();
        // Only $#00aa00[ok] collapses to "ok". The $nope form, $5 and the form inside code stay
        // literal, the code is wrapped in no-break spaces, and the youtube form becomes an object
        // replacement character.
        assertEquals("ok $nope[kept] costs $5 \u00a0$red[code]\u00a0 \ufffc", text.toString().trim());
        // The youtube form's link becomes a URLSpan with the same URL.
        assertEquals("https://youtu.be/a1", text.getSpans(0, text.length(), URLSpan.class)[0].getURL());
        ForegroundColorSpan[] colours = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        // Exactly one colour span exists: #00aa00 with full alpha gives 0xFF00AA00, and it covers
        // exactly "ok".
        assertEquals(1, colours.length);
        assertEquals(0xFF00AA00, colours[0].getForegroundColor());
        assertEquals("ok", text.subSequence(text.getSpanStart(colours[0]), text.getSpanEnd(colours[0])).toString());
    }
}
