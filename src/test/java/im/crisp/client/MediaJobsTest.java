/*
 * Exercises the chat screen's image gallery, smiley picker and GIF search through the views of its
 * fragments. Operator messages are injected through StandIn.operator, and sent messages are
 * checked in the server's session record. Before each test a chat is opened for the demo website
 * and its session identifier is captured. After each test the activity is paused, stopped and
 * destroyed. view() and last() wait for a fragment's view or a list's final row before the tests
 * click, and openMedia() opens the media card from the compose smiley button, the starting point
 * for the smiley and GIF tests.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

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

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.chat.ComposeFragment;
import im.crisp.client.internal.chat.GifsFragment;
import im.crisp.client.internal.chat.MediaFragment;
import im.crisp.client.internal.chat.MessagesFragment;
import im.crisp.client.internal.chat.SmileysFragment;
import im.crisp.client.internal.dialog.GalleryDialogFragment;
import im.crisp.client.internal.smiley.Smiley;

/** J16 image gallery, J17 smileys, J18 GIFs: from the chat screen's own views. */
@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Controller for the activity that openChat builds; closeChat uses it to end the lifecycle.
     */
    private ActivityController<ChatActivity> chat;
    private ChatActivity activity;
    /**
     * Captured once a session exists; used both to inject operator messages and to read the
     * messages the server holds.
     */
    private String sessionId;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Before
    public void openChat() {
        Crisp.configure(context, "demo-website");
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = chat.get();
        // Waits only for the session, not for the loaded screen; each test then waits on the
        // particular fragment it needs through view().
        StandIn.await("session", () -> Crisp.getSessionIdentifier(context) != null);
        sessionId = Crisp.getSessionIdentifier(context);
    }

    @After
    public void closeChat() {
        // Destroys the activity so that the next test builds its own, with a fresh view hierarchy.
        chat.pause().stop().destroy();
    }

    /**
     * Waits until the fragment is found and has a view, then looks up the id inside that view. The
     * generic return type lets callers assign the result straight to RecyclerView or View, with
     * the cast checked at the call site.
     */
    private <T extends View> T view(Class<? extends androidx.fragment.app.Fragment> fragment, int id) {
        StandIn.await(fragment.getSimpleName(), () -> StandIn.fragment(activity, fragment) != null
                && StandIn.fragment(activity, fragment).getView() != null);
        return StandIn.fragment(activity, fragment).requireView().findViewById(id);
    }

    /** The list's last item, shown, when it holds a view of this id; else null. */
    private View last(RecyclerView list, int id) {
        // The last position is the item count minus one; for example, with three bubbles it is 2.
        int position = list.getAdapter().getItemCount() - 1;
        // Scrolling first gets the last row laid out, so findViewHolderForAdapterPosition can
        // return its holder; until then it returns null and the callers' await loops retry.
        list.scrollToPosition(position);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        // The row is returned only if it contains the given id, so callers can wait for a specific
        // bubble type to be the newest message.
        return holder != null && holder.itemView.findViewById(id) != null ? holder.itemView : null;
    }

    /**
     * Wraps checked JSON and network exceptions so that the method can be called inside await
     * lambdas.
     */
    private JSONArray messages() {
        try {
            return StandIn.session(sessionId).getJSONArray("messages");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private void operatorSends(String type, String content) throws Exception {
        // The content is spliced in raw, so callers pass valid JSON: a quoted string for text, an
        // object for a file.
        StandIn.operator(sessionId, "message", "{\"type\":\"" + type + "\",\"content\":" + content + "}");
    }

    private void openMedia() {
        View smiley = StandIn.fragment(activity, ComposeFragment.class).requireView().findViewById(R.id.crisp_sdk_smiley_button);
        // Clicks only once the smiley button is both shown and enabled.
        StandIn.await("smiley button", () -> smiley.isShown() && smiley.isEnabled());
        smiley.performClick();
    }

    @Test
    public void tappedImageOpensTheGalleryOfTheChatImages() throws Exception {
        RecyclerView messages = view(MessagesFragment.class, R.id.crisp_sdk_fragment_messages);
        // Two GIF images around a PDF, so the gallery must list only the two images, with the
        // tapped last one at index 1.
        operatorSends("file", "{\"name\":\"wave.gif\",\"type\":\"image/gif\",\"url\":\"" + StandIn.BASE + "gifs/wave.gif\"}");
        operatorSends("file", "{\"name\":\"terms.pdf\",\"type\":\"application/pdf\",\"url\":\"" + StandIn.BASE + "files/terms.pdf\"}");
        operatorSends("file", "{\"name\":\"party.gif\",\"type\":\"image/gif\",\"url\":\"" + StandIn.BASE + "gifs/party.gif\"}");
        StandIn.await("image bubble", () -> last(messages, R.id.crisp_sdk_image_message) != null);
        // The click goes to the content view inside the newest image bubble, which opens the
        // gallery dialog.
        last(messages, R.id.crisp_sdk_image_message).findViewById(R.id.crisp_sdk_message_content).performClick();
        StandIn.await("gallery", () -> StandIn.fragment(activity, GalleryDialogFragment.class) != null);
        View gallery = StandIn.fragment(activity, GalleryDialogFragment.class).requireView();
        ViewPager pager = gallery.findViewById(R.id.crisp_sdk_gallery_pager);
        // A count of 2 shows the PDF is left out, and current item 1 is party.gif, the second
        // image.
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());
        assertEquals("party.gif", ((TextView) gallery.findViewById(R.id.crisp_sdk_gallery_name)).getText().toString());
    }

    @Test
    public void tappedSmileyGoesIntoTheComposeTextAndTextSmileysShowAsImages() throws Exception {
        openMedia();
        RecyclerView smileys = view(SmileysFragment.class, R.id.crisp_sdk_smileys_recycler);
        // Waits for at least one laid-out smiley before tapping the first one.
        StandIn.await("smileys", () -> smileys.getChildCount() > 0);
        smileys.getChildAt(0).findViewById(R.id.crisp_sdk_smiley_img).performClick();
        EditText input = StandIn.fragment(activity, ComposeFragment.class).requireView().findViewById(R.id.crisp_sdk_compose_input_edittext);
        // The compose text, trimmed of surrounding spaces, must equal the text form of the first
        // smiley in Smiley.getList().
        StandIn.await("smiley inserted", () -> input.getText().toString().trim().equals(Smiley.getList().get(0).toText()));
        // Picking a smiley also closes the media card, so MediaFragment must no longer be found.
        StandIn.await("media card closed", () -> StandIn.fragment(activity, MediaFragment.class) == null);

        // The operator's ":)" must stay as characters in the text while one ImageSpan draws it as
        // an image.
        operatorSends("text", "\"Glad to help :)\"");
        RecyclerView messages = view(MessagesFragment.class, R.id.crisp_sdk_fragment_messages);
        StandIn.await("text bubble", () -> last(messages, R.id.crisp_sdk_message_text_text) != null);
        CharSequence text = ((TextView) last(messages, R.id.crisp_sdk_message_text_text).findViewById(R.id.crisp_sdk_message_text_text)).getText();
        assertEquals("Glad to help :)", text.toString());
        assertEquals(1, ((Spanned) text).getSpans(0, text.length(), ImageSpan.class).length);
    }

    @Test
    public void searchedGifIsSentAsAnAnimation() throws Exception {
        openMedia();
        // Switches the media card to its GIFs tab.
        view(MediaFragment.class, R.id.crisp_sdk_media_gifs_button).performClick();
        RecyclerView gifs = view(GifsFragment.class, R.id.crisp_sdk_gifs_recycler);
        StandIn.await("GIFs tab", gifs::isShown);
        EditText search = StandIn.fragment(activity, GifsFragment.class).requireView().findViewById(R.id.crisp_sdk_gifs_search);
        search.setText("hello");
        // A search editor action starts the search, as the keyboard's search key would.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // For "hello" there must be exactly one result, both in the adapter and as a laid-out
        // child that can be clicked.
        StandIn.await("results", () -> gifs.getAdapter().getItemCount() == 1 && gifs.getChildCount() == 1);
        gifs.getChildAt(0).performClick();
        // Waits until the messages the server holds for this session include one of type
        // animation.
        StandIn.await("animation at the server", () -> StandIn.has(messages(), "type", "animation"));
        // The last message at the server is taken as the animation just sent.
        JSONObject animation = messages().getJSONObject(messages().length() - 1);
        assertEquals(StandIn.BASE + "gifs/wave.gif", animation.getJSONObject("content").getString("url"));
        StandIn.await("media card closed", () -> StandIn.fragment(activity, MediaFragment.class) == null);
    }
}
