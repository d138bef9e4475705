/*
 * Exercises the chat screen's helpdesk and header against the local server. Each test configures a
 * website and opens ChatActivity through open, which records the controller so that the After
 * method can shut it and wait for the socket to close. Views are then driven by id, with waits
 * that idle the main looper through StandIn.await. The helpdesk test covers listing, search,
 * article URLs and tab switching. The header test covers operator avatars, single-line fitting,
 * the availability status and the channel card's intents, also after re-creation.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.utils.Labels;

/** J19 helpdesk and J20 header, driven through the chat screen against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ScreenJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Set by open and shut after each test; recreate returns this same controller, so it stays the
     * one to close.
     */
    private ActivityController<ChatActivity> controller;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * Runs after each test, so the next test starts with the socket closed and may configure
     * another website.
     */
    @After
    public void close() {
        StandIn.close(controller);
    }

    /**
     * Waiting for a session together with the header channels view means the screen is built and
     * ready for clicks.
     */
    private ActivityController<ChatActivity> open() {
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        controller = chat;
        StandIn.await("chat screen", () -> Crisp.getSessionIdentifier(context) != null
                && chat.get().findViewById(R.id.crisp_sdk_header_channels) != null);
        return chat;
    }

    /**
     * The URL the shadow WebView last loaded; the view with this id must be a WebView, or the cast
     * fails.
     */
    private static String loadedUrl(Activity chat, int id) {
        return shadowOf((WebView) chat.findViewById(id)).getLastLoadedUrl();
    }

    /**
     * Looked up fresh on each call because the test sees this list appear when the channel card
     * opens and disappear when it closes; null means the card is shut.
     */
    private static RecyclerView channels(Activity chat) {
        return chat.findViewById(R.id.crisp_sdk_channels_list);
    }

    @Test
    public void helpdeskSearchListsArticlesAndOpensThem() throws Exception {
        Crisp.configure(context, "demo-website", true);
        Activity chat = open().get();
        Crisp.searchHelpdesk(context);
        RecyclerView articles = chat.findViewById(R.id.crisp_sdk_helpdesk_articles);
        // More than one row means the full article list is shown, not a single search result.
        StandIn.await("every article", () -> articles.isShown() && articles.getChildCount() > 1);
        EditText search = chat.findViewById(R.id.crisp_sdk_helpdesk_search);
        search.setText("files");
        // The search is submitted through the keyboard's search action after the text is set.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Exactly one row is left for "files", and clicking it must load that article's URL in the
        // article WebView.
        StandIn.await("the matching article", () -> articles.getChildCount() == 1);
        articles.getChildAt(0).performClick();
        assertEquals("https://help.demo.example/en/article/send-files/", loadedUrl(chat, R.id.crisp_sdk_helpdesk_article));

        // Switching to the chat tab must hide the articles and show the messages fragment;
        // switching back must show the full list again.
        chat.findViewById(R.id.crisp_sdk_header_mode_chat).performClick();
        StandIn.await("the chat tab", () -> !articles.isShown() && chat.findViewById(R.id.crisp_sdk_fragment_messages).isShown());
        chat.findViewById(R.id.crisp_sdk_header_mode_helpdesk).performClick();
        StandIn.await("the helpdesk tab", () -> articles.isShown() && articles.getChildCount() > 1);

        // Opening an article by locale and slug builds its URL from them, for example "en" and
        // "notifications" give .../en/article/notifications/, and the list is hidden.
        Crisp.openHelpdeskArticle(context, "en", "notifications");
        StandIn.await("the article", () -> "https://help.demo.example/en/article/notifications/"
                .equals(loadedUrl(chat, R.id.crisp_sdk_helpdesk_article)) && !articles.isShown());
    }

    @Test
    public void headerShowsOperatorsAndStatusAndOpensChannels() throws Exception {
        Crisp.configure(context, "demo-website", true);
        // The activity serves as the context here; any context of the app gives the same session
        // identifier.
        String id = Crisp.getSessionIdentifier(open().get());
        // Posts a message as an operator through the server's operator API; the nickname it
        // carries is later read back as the avatar's content description.
        StandIn.operator(id, "message", "{\"content\":\"Hello\",\"user\":{\"user_id\":\"op-1\",\"nickname\":\"Ann\"}}");
        // The re-created chat joins the session again, which now has an operator.
        Activity chat = controller.recreate().get();
        RecyclerView operators = chat.findViewById(R.id.crisp_sdk_header_operators);
        // One avatar per operator, then the website's.
        StandIn.await("the operator", () -> operators.getChildCount() == 2);
        assertEquals("Ann", operators.getChildAt(0).getContentDescription().toString());
        // At phone width the name, the status and every button show whole, on one line each.
        for (int view : new int[]{R.id.crisp_sdk_header_title, R.id.crisp_sdk_header_status, R.id.crisp_sdk_header_mode_chat,
                R.id.crisp_sdk_header_mode_helpdesk, R.id.crisp_sdk_header_channels, R.id.crisp_sdk_header_close}) {
            TextView text = chat.findViewById(view);
            // Each text must be shown, laid out on one line, and end inside the window: its x in
            // the window plus its width may not exceed the decor view's width.
            int[] at = new int[2];
            text.getLocationInWindow(at);
            assertTrue(text.getText() + " whole", text.isShown() && text.getLayout().getLineCount() == 1
                    && at[0] + text.getWidth() <= chat.getWindow().getDecorView().getWidth());
        }
        TextView status = chat.findViewById(R.id.crisp_sdk_header_status);
        // Before any availability is posted, the status reads the away label; posting
        // available=true through the operator API must switch it to the online label.
        assertEquals(Labels.ThemeStrings.getStatusAway(chat), status.getText().toString());
        StandIn.operator(id, "available", "{\"available\":true}");
        StandIn.await("online", () -> Labels.ThemeStrings.getStatusOnline(chat).equals(status.getText().toString()));

        // A mail and a dial app are installed; links open in the browser.
        for (Intent handled : new Intent[]{new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")), new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+15550100"))}) {
            // Registers a handler for the mail and dial intents, so the package manager resolves
            // each to an installed app; no handler is registered for the link.
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "app.handler";
            info.activityInfo.name = "app.handler.Main";
            shadowOf(context.getPackageManager()).addResolveInfoForIntent(handled, info);
        }
        // Three channel rows, in order mail, phone and link. For each one the card is reopened,
        // the row clicked, the started intent kept, and the card awaited gone before the next
        // round.
        Intent[] started = new Intent[3];
        for (int i = 0; i < started.length; i++) {
            chat.findViewById(R.id.crisp_sdk_header_channels).performClick();
            StandIn.await("the channels", () -> channels(chat) != null && channels(chat).getChildCount() == 3);
            // The row's right edge within the list's width means the row is not cut off.
            assertTrue("channel shown whole", channels(chat).getChildAt(i).getRight() <= channels(chat).getWidth());
            channels(chat).getChildAt(i).performClick();
            started[i] = shadowOf(context).getNextStartedActivity();
            StandIn.await("the channels closed", () -> channels(chat) == null);
        }
        assertEquals("s." + id + ".i@chat.demo.example", started[0].getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("tel:+15550100", started[1].getDataString());
        assertEquals("https://telegram.me/demoshop", started[2].getDataString());

        // The card survives the activity's re-creation (rebuilt from the cached settings).
        chat.findViewById(R.id.crisp_sdk_header_channels).performClick();
        StandIn.await("the channels", () -> channels(chat) != null);
        // Re-created while the card is open; the new activity must rebuild the header, and its
        // card must again list all three rows.
        Activity recreated = controller.recreate().get();
        StandIn.await("the re-created header", () -> recreated.findViewById(R.id.crisp_sdk_header_channels) != null
                && recreated.findViewById(R.id.crisp_sdk_header_channels).isShown());
        recreated.findViewById(R.id.crisp_sdk_header_channels).performClick();
        StandIn.await("the re-created channels", () -> channels(recreated) != null
                && channels(recreated).isShown() && channels(recreated).getChildCount() == 3);
    }
}
