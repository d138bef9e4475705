package im.crisp.client;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.util.Log;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.utils.Labels;

/** J3: the chat opened with no website configured, then with the server out of reach. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionJobsTest {
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void notConfiguredFinishesAndAServerOutOfReachShowsARetryThatReconnects() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // An activity that finishes in onCreate goes straight to onDestroy. Its settings load for
        // no website fails; a second try, once that is over, goes the same way.
        for (int i = 0; i < 2; i++) {
            ShadowLog.clear();
            ActivityController<ChatActivity> unconfigured = Robolectric.buildActivity(ChatActivity.class).create();
            assertTrue(unconfigured.get().isFinishing());
            assertTrue(ShadowLog.getLogsForTag("Crisp").stream()
                    .anyMatch(log -> log.type == Log.ERROR && log.msg.contains("has not been configured")));
            unconfigured.destroy();
            // Lets the failed settings load end before the next try starts.
            StandIn.idleFor(1000);
        }

        Crisp.configure(context, "demo-website");
        // Set before the activity is built, so the first load fails and the failed view shows.
        System.setProperty("im.crisp.client.base_url", "http://127.0.0.1:9/");
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
        StandIn.await("failed view", () -> chat.findViewById(R.id.crisp_sdk_content_failed).isShown());

        // Restored before the retry, which must then reach the server at StandIn.BASE.
        System.setProperty("im.crisp.client.base_url", StandIn.BASE);
        chat.findViewById(R.id.crisp_sdk_error_button_retry).performClick();
        StandIn.await("chat screen", () -> Crisp.getSessionIdentifier(context) != null
                && chat.findViewById(R.id.crisp_sdk_content_loaded).isShown());

        // A connection lost during the chat shows the offline message until the socket is back.
        String offline = Labels.ThemeStrings.getConnectionText(chat);
        // "drop" cuts this session's connection while the chat stays open.
        StandIn.operator(Crisp.getSessionIdentifier(context), "drop", null);
        StandIn.await("offline message", () -> StandIn.findText(chat.getWindow().getDecorView(), offline::equals) != null);
        // The client waits 5 to 15 s before it connects again.
        StandIn.idleFor(5000);
        StandIn.await("offline message gone", () -> StandIn.findText(chat.getWindow().getDecorView(), offline::equals) == null);
    }
}
