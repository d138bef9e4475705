/*
 * Robolectric tests for the prompt rows the chat inserts, each found by a fixed negative
 * fingerprint in the message adapter and answered by tapping or typing into its row. open
 * configures a website, waits for an enabled input and can send a first message, which brings on
 * some prompts. held reads the server's JSON copy of the session, so each answer is checked where
 * it arrives. Tests call close themselves between cases, and the null check keeps the @After close
 * from tearing down twice.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RatingBar;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseApp;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.util.TimerTask;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.bus.EventBus;
import im.crisp.client.internal.chat.holder.MessagesAdapter;
import im.crisp.client.internal.utils.Labels;

/** J21: the prompts the chat adds (fixed fingerprints), answered through their rows. */
@RunWith(RobolectricTestRunner.class)
public class PromptJobsTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ActivityController<ChatActivity> controller;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @After
    public void close() {
        if (controller != null) {
            StandIn.close(controller);
            controller = null;
        }
    }

    /**
     * A null firstMessage opens the chat without sending anything.
     */
    private Activity open(String website, String firstMessage) {
        Crisp.configure(context, website, true);
        controller = Robolectric.buildActivity(ChatActivity.class).setup();
        Activity chat = controller.get();
        EditText input = chat.findViewById(R.id.crisp_sdk_compose_input_edittext);
        // The input must be both shown and enabled before text is typed or sent.
        StandIn.await("chat screen", () -> Crisp.getSessionIdentifier(context) != null && input.isShown() && input.isEnabled());
        if (firstMessage != null) {
            input.setText(firstMessage);
            chat.findViewById(R.id.crisp_sdk_send).performClick();
        }
        return chat;
    }

    private static boolean shows(Activity chat, long fingerprint) {
        RecyclerView list = chat.findViewById(R.id.crisp_sdk_fragment_messages);
        // findPosition returns -1 when no row has that fingerprint, so this is true while the
        // prompt row is in the list.
        return ((MessagesAdapter) list.getAdapter()).findPosition(fingerprint) != -1;
    }

    private static void tap(Activity chat, String label) {
        // Unlike findText in MessagingJobsTest, the label must equal the whole text, not just
        // occur in it.
        StandIn.await(label, () -> StandIn.findText(chat.getWindow().getDecorView(), label::equals) != null);
        StandIn.findText(chat.getWindow().getDecorView(), label::equals).performClick();
    }

    /**
     * Wraps the checked exception so the call can sit inside await lambdas.
     */
    private static JSONObject held(String id) {
        try {
            return StandIn.session(id);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void askPromptsRefuseInvalidInputAndSendTheEmailOrPhone() throws Exception {
        // demo-website asks for an email, plain-website (phone channel only) for a phone number.
        String[][] cases = {{"demo-website", "ann@", "ann@example.com", "email"}, {"plain-website", "call me", "+1 555 0100", "phone"}};
        for (String[] c : cases) {
            Activity chat = open(c[0], "Hello");
            String id = Crisp.getSessionIdentifier(context);
            // -10002 is the fingerprint of the ask prompt row; its input field must also be shown.
            StandIn.await("the " + c[3] + " prompt", () -> shows(chat, -10002L)
                    && chat.findViewById(R.id.crisp_sdk_ask_input_edittext) != null && chat.findViewById(R.id.crisp_sdk_ask_input_edittext).isShown());
            EditText field = chat.findViewById(R.id.crisp_sdk_ask_input_edittext);
            field.setText(c[1]);
            chat.findViewById(R.id.crisp_sdk_ask_input_button).performClick();
            // After the invalid answer, the prompt must still be there and the server's user field
            // still null.
            StandIn.idleFor(500);
            assertTrue(shows(chat, -10002L) && held(id).getJSONObject("user").isNull(c[3]));
            field.setText(c[2]);
            chat.findViewById(R.id.crisp_sdk_ask_input_button).performClick();
            // opt getters give null or an empty string instead of throwing, so the wait just keeps
            // polling until the value arrives.
            StandIn.await("the " + c[3] + " at the server", () -> c[2].equals(held(id).optJSONObject("user").optString(c[3])));
            StandIn.await("the prompt gone", () -> !shows(chat, -10002L));
            // Closed per case so the next case opens a new activity on the other website.
            close();
        }
    }

    @Test
    public void ratingPromptSendsTheFeedbackRate() throws Exception {
        Activity chat = open("demo-website", null);
        String id = Crisp.getSessionIdentifier(context);
        // An empty feedback event from the operator adds the rating prompt, fingerprint -10005.
        StandIn.operator(id, "feedback", "{}");
        StandIn.await("the rating prompt", () -> shows(chat, -10005L));
        tap(chat, Labels.ThemeStrings.getRatingPickRate(chat));
        StandIn.await("the rating card", () -> chat.findViewById(R.id.crisp_sdk_feedback_rating) != null
                && chat.findViewById(R.id.crisp_sdk_feedback_rating).isShown());
        ((RatingBar) chat.findViewById(R.id.crisp_sdk_feedback_rating)).setRating(4);
        ((EditText) chat.findViewById(R.id.crisp_sdk_feedback_comment)).setText("Quick answer");
        chat.findViewById(R.id.crisp_sdk_feedback_submit).performClick();
        // Exactly one rating must be held, and line by line it must carry the four stars and the
        // comment.
        StandIn.await("the rate at the server", () -> held(id).optJSONArray("ratings").length() == 1);
        JSONObject rate = held(id).getJSONArray("ratings").getJSONObject(0);
        assertEquals(4, rate.getInt("stars"));
        assertEquals("Quick answer", rate.getString("comment"));
        // The rating prompt leaves as soon as the rate is submitted.
        assertFalse(shows(chat, -10005L));
    }

    @Test
    public void notificationAndOptInPromptsAnswerAndGoAway() throws Exception {
        // Firebase is set up before notifications are enabled, so the notification prompt (-10007)
        // can appear.
        FirebaseApp.initializeApp(context);
        Crisp.enableNotifications(context, true);
        Activity chat = open("plain-website", "Hello");
        StandIn.await("the notification prompt", () -> shows(chat, -10007L));
        tap(chat, context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_nothanks));
        StandIn.await("the notification prompt gone", () -> !shows(chat, -10007L));

        // The opt-in comes a minute after the first message: its timer task is run now instead.
        Field field = EventBus.class.getDeclaredField("optInTask");
        field.setAccessible(true);
        TimerTask optIn = (TimerTask) field.get(EventBus.getInstance());
        optIn.cancel();
        optIn.run();
        StandIn.await("the opt-in prompt", () -> shows(chat, -10004L));
        tap(chat, Labels.ThemeStrings.getPromptPickYes(chat));
        WebView game = chat.findViewById(R.id.crisp_sdk_chat_embedded);
        // Answering yes must show the embedded WebView and load a page into it.
        StandIn.await("the game", () -> game.isShown() && shadowOf(game).getLastLoadedUrl() != null);
        tap(chat, Labels.ThemeStrings.getPromptPickNo(chat));
        StandIn.await("the opt-in prompt gone", () -> !shows(chat, -10004L));

        // "OK" asks for the permission: the answer, which may come after a garbage collection,
        // takes the prompt away.
        close();
        // A new website and notifications are set up again before the second chat opens.
        Crisp.configure(context, "demo-website", true);
        Crisp.enableNotifications(context, true);
        Activity other = open("demo-website", "Hello");
        StandIn.await("the notification prompt", () -> shows(other, -10007L));
        tap(other, context.getString(R.string.crisp_sdk_chat_chat_message_text_notification_pick_ok));
        StandIn.await("the permission request", () -> shadowOf(other).getLastRequestedPermission() != null);
        // A collection is forced before the answer, so the prompt must still go away once weakly
        // held objects may be gone.
        System.gc();
        ShadowActivity.PermissionsRequest asked = shadowOf(other).getLastRequestedPermission();
        // Delivers a denial straight to the activity with the request code and permissions it
        // asked for.
        other.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        StandIn.await("the notification prompt gone", () -> !shows(other, -10007L));
    }
}
