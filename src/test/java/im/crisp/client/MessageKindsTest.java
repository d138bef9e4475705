/*
 * Opens one chat at a fixed tall screen size and injects one operator message of each kind. It
 * checks which view holder class each row is bound to and drives the controls of the audio,
 * picker, field and carousel rows. show() waits for a row by the fingerprint the server returns
 * and scrolls to it so its holder exists. lastContent() reads back what the client sent to the
 * server for the same session. The chat and id fields are assigned at the start of the test and
 * used by both helpers, so they must be set before either runs.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.chat.holder.MessagesAdapter;

/** J13: each kind of operator message shows in its own holder, and its controls work. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w480dp-h2400dp")
public class MessageKindsTest {
    /**
     * Set in the test once the activity is built; show() and the screen-wide text lookups search
     * its views.
     */
    private Activity chat;
    private String id;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Sends the operator message and returns the holder its row shows in. */
    private RecyclerView.ViewHolder show(String type, String content) throws Exception {
        // The server's answer to the injected message carries its fingerprint, which the adapter
        // maps to a row position.
        long fp = StandIn.operator(id, "message", "{\"type\":\"" + type + "\",\"content\":" + content + "}").getLong("fingerprint");
        RecyclerView list = chat.findViewById(R.id.crisp_sdk_fragment_messages);
        MessagesAdapter adapter = (MessagesAdapter) list.getAdapter();
        // findPosition returns -1 until the message has been added to the adapter.
        StandIn.await(type + " row", () -> adapter.findPosition(fp) != -1);
        list.scrollToPosition(adapter.findPosition(fp));
        // The holder is null until the scrolled-to row is laid out, so this waits for it
        // separately.
        StandIn.await(type + " holder", () -> list.findViewHolderForAdapterPosition(adapter.findPosition(fp)) != null);
        // The position is looked up again rather than reused, since rows added meanwhile can shift
        // it.
        return list.findViewHolderForAdapterPosition(adapter.findPosition(fp));
    }

    /** The content of the last message the server holds. */
    private JSONObject lastContent() throws Exception {
        JSONArray messages = StandIn.session(id).getJSONArray("messages");
        // The content object of the last message the server holds for the session.
        return messages.getJSONObject(messages.length() - 1).getJSONObject("content");
    }

    @Test
    public void showsEachKindInItsHolder() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Crisp.configure(context, "demo-website");
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        chat = controller.get();
        StandIn.await("session", () -> Crisp.getSessionIdentifier(context) != null);
        id = Crisp.getSessionIdentifier(context);

        // The same file type maps to different holders by MIME type: a PDF to FileMessageHolder, a
        // PNG to ImageMessageHolder, and an animation to a third holder class.
        assertEquals("MessageTextViewHolder", show("text", "\"Plain words\"").getClass().getSimpleName());
        assertEquals("FileMessageHolder", show("file", "{\"name\":\"guide.pdf\",\"type\":\"application/pdf\",\"url\":\"http://127.0.0.1/files/k/guide.pdf\"}").getClass().getSimpleName());
        assertEquals("ImageMessageHolder", show("file", "{\"name\":\"shot.png\",\"type\":\"image/png\",\"url\":\"http://127.0.0.1/files/k/shot.png\"}").getClass().getSimpleName());
        assertEquals("ImageMessageViewHolder", show("animation", "{\"type\":\"image/gif\",\"url\":\"http://127.0.0.1/gifs/wave.gif\"}").getClass().getSimpleName());

        RecyclerView.ViewHolder audio = show("audio", "{\"type\":\"audio/mpeg\",\"url\":\"http://127.0.0.1/files/k/voice.mp3\",\"duration\":3}");
        assertEquals("AudioMessageViewHolder", audio.getClass().getSimpleName());
        View play = audio.itemView.findViewById(R.id.crisp_sdk_audio_control_state);
        // After tapping play, the control must become disabled while the player prepares.
        play.performClick();
        StandIn.await("player preparing", () -> !play.isEnabled());

        // A picker with two choices, where "No" is at index 1 of the choices array.
        RecyclerView.ViewHolder picker = show("picker", "{\"id\":\"p1\",\"text\":\"Pick one\",\"choices\":[{\"value\":\"yes\",\"label\":\"Yes\"},{\"value\":\"no\",\"label\":\"No\"}]}");
        assertEquals("PickerMessageViewHolder", picker.getClass().getSimpleName());
        MessagingJobsTest.findText(picker.itemView, "No").performClick();
        // Tapping "No" must mark choice index 1 as selected in the last message the server holds.
        StandIn.await("choice at the server", () -> MessagingJobsTest.holds(() -> lastContent().getJSONArray("choices").getJSONObject(1).optBoolean("selected")));
        // the chosen answer keeps its colours; the other fades
        View screen = chat.getWindow().getDecorView();
        // Looks the labels up on the whole screen: "No" must stay enabled and "Yes" must become
        // disabled.
        StandIn.await("the choice stands out", () -> StandIn.findText(screen, "No"::equals).isEnabled() && !StandIn.findText(screen, "Yes"::equals).isEnabled());

        RecyclerView.ViewHolder field = show("field", "{\"id\":\"f1\",\"text\":\"Your order number?\",\"explain\":\"Order number\"}");
        assertEquals("TextInputHolder", field.getClass().getSimpleName());
        ((EditText) field.itemView.findViewById(R.id.crisp_sdk_input_edittext)).setText("A-42");
        // Submitting the field must send its text as the value of the last message at the server.
        field.itemView.findViewById(R.id.crisp_sdk_input_button).performClick();
        StandIn.await("answer at the server", () -> MessagingJobsTest.holds(() -> "A-42".equals(lastContent().optString("value"))));

        // A carousel with one target and one action that links to a web page.
        RecyclerView.ViewHolder carousel = show("carousel", "{\"text\":\"Our picks\",\"targets\":[{\"title\":\"Shoe\",\"description\":\"A shoe\",\"actions\":[{\"label\":\"View\",\"url\":\"https://shop.example/shoe\"}]}]}");
        assertEquals("CarouselMessageViewHolder", carousel.getClass().getSimpleName());
        StandIn.await("action", () -> MessagingJobsTest.findText(carousel.itemView, "View") != null);
        View card = carousel.itemView.findViewById(R.id.crisp_sdk_target_card);
        // The card's parent must be at least as wide as the card; the 480dp width set in @Config
        // gives the card this room.
        assertTrue("the card is not cut", ((View) card.getParent()).getWidth() >= card.getWidth());
        MessagingJobsTest.findText(carousel.itemView, "View").performClick();
        // The tapped action must start an ACTION_VIEW intent for its URL, which Robolectric's
        // application shadow records.
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://shop.example/shoe", opened.getDataString());
        // Ends the activity lifecycle so the chat is torn down after the test.
        controller.pause().stop().destroy();
    }
}
