/*
 * Drives the push path end to end under Robolectric. The host setup is faked through shadows, and
 * Firebase tokens are fed to the notification service. Each token is checked against what the
 * local server stores for the session. Data pushes are then fed in, and the test checks the posted
 * notifications, their channels, the events callback and the tap intents. The single test depends
 * on call order: the chat must be opened and its session awaited before pushes are sent, and the
 * chat must be closed through StandIn.close before the website is reconfigured.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.EventsCallback;
import im.crisp.client.external.data.message.Message;
import im.crisp.client.external.notification.CrispNotificationClient;
import im.crisp.client.external.notification.CrispNotificationService;

/** J22 push: token registration, a push posted as a notification, and its intent opening the chat. */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {
    /**
     * Starts or reuses the local server once for the class; the token and session checks below
     * read from it.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void tokenReachesTheServerAndAPushOpensItsChat() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part: Firebase set up, notifications allowed, a launcher activity.
        FirebaseApp.initializeApp(app);
        // Granted up front so that whether a notification is posted depends only on the session
        // filtering, not on a missing runtime permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Registers a launcher activity with a MAIN/LAUNCHER filter in the shadow package manager,
        // so the package has a launch activity to resolve beneath the chat intent.
        ComponentName launcher = new ComponentName(app, "im.crisp.client.HostActivity");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        // Collects every data map handed to onNotificationReceived, in arrival order; only the
        // first entry is checked, after the first accepted push.
        List<Map<String, String>> received = new ArrayList<>();
        Crisp.addCallback(new EventsCallback() {
            public void onChatOpened() {}
            public void onChatClosed() {}
            public void onSessionLoaded(String id) {}
            public void onMessageSent(Message message) {}
            public void onMessageReceived(Message message) {}
            public void onNotificationReceived(Map<String, String> data) {
                received.add(data);
            }
        });

        Crisp.configure(app, "demo-website", true);
        Crisp.enableNotifications(app, true);
        // A token issued before the chat opens is sent on join; a later one at once.
        CrispNotificationService service = Robolectric.setupService(CrispNotificationService.class);
        // Sent while no chat is open and no session exists yet; the first expected token array
        // shows that it is still delivered once the chat joins.
        service.onNewToken("token-1");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // The session exists only after the chat has joined, so its identifier is polled until it
        // is non-null.
        StandIn.await("session", () -> Crisp.getSessionIdentifier(app) != null);
        String session = Crisp.getSessionIdentifier(app);
        // The server keeps tokens as an array in arrival order, and the JSON text is compared
        // exactly: first ["token-1"], then both tokens once the second arrives while the chat is
        // open.
        awaitTokens(session, "[\"token-1\"]");
        service.onNewToken("token-2");
        awaitTokens(session, "[\"token-1\",\"token-2\"]");

        // Push payload reused for all three pushes below; only session_id and, later, website_id
        // change, so the body text stays checkable.
        Map<String, String> data = new HashMap<>();
        data.put("sender", "crisp");
        data.put("title", "Operator");
        data.put("body", "Hello there");
        data.put("website_id", "demo-website");
        data.put("session_id", "session_unknown");
        // A push for a session this device does not hold is dropped.
        service.onMessageReceived(new RemoteMessage.Builder("crisp").setData(data).build());
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        // Zero posted notifications shows that the push for the unknown session was dropped.
        assertEquals(0, shadowOf(manager).size());
        data.put("session_id", session);
        service.onMessageReceived(new RemoteMessage.Builder("crisp").setData(data).build());
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly one, since the dropped push added none, so this count isolates the accepted
        // push.
        assertEquals(1, posted.size());
        Notification notification = posted.get(0);
        assertEquals("Hello there", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // The channel named by the notification must exist, because on API 26 and later a
        // notification on a missing channel is not shown.
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The callback got the same key/value pairs as this push; the map is not changed between
        // the push and this check.
        assertEquals(data, received.get(0));

        // Tapping starts the chat intent on top of the host's launcher; the host hands it to openChatbox.
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        // A PendingIntent for several activities saves them in start order, so the last one is the
        // activity that ends on top, here the chat.
        Intent tapped = intents[intents.length - 1];
        assertEquals(ChatActivity.class.getName(), tapped.getComponent().getClassName());
        assertEquals(session, CrispNotificationClient.getSessionId(tapped));
        // A plain activity plays the host. openChatbox returning true and a started ChatActivity
        // show that the tapped intent was recognised and forwarded.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(CrispNotificationClient.openChatbox(host, tapped));
        assertEquals(ChatActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());

        // A push for the stored session of another website: each notification keeps its own
        // session, and a tap while the chat is shown switches the chat to the other session.
        StandIn.close(chat);
        // The website is changed only after StandIn.close has seen the socket close.
        Crisp.configure(app, "plain-website");
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // Opening the chat under the second website gives that website its own session, kept apart
        // from the first website's.
        StandIn.await("other session", () -> Crisp.getSessionIdentifier(app) != null);
        String other = Crisp.getSessionIdentifier(app);
        StandIn.close(chat);
        Crisp.configure(app, "demo-website");
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // Back on the first website, the chat must rejoin the very same stored session, so the
        // wait compares by equality rather than for non-null.
        StandIn.await("session again", () -> session.equals(Crisp.getSessionIdentifier(app)));
        data.put("website_id", "plain-website");
        data.put("session_id", other);
        // This push names the other website's session while the first website's chat is open, and
        // it is still posted, which makes two notifications.
        service.onMessageReceived(new RemoteMessage.Builder("crisp").setData(data).build());
        posted = shadowOf(manager).getAllNotifications();
        assertEquals(2, posted.size());
        for (Notification each : posted) {
            intents = shadowOf(each.contentIntent).getSavedIntents();
            tapped = intents[intents.length - 1];
            // Notifications are told apart by whether their channel id contains the website id. A
            // plain-website channel must carry the other session, and any other channel the first
            // session.
            assertEquals(each.getChannelId().contains("plain-website") ? other : session, CrispNotificationClient.getSessionId(tapped));
            if (other.equals(CrispNotificationClient.getSessionId(tapped))) {
                // Only the other session's intent is delivered to the open chat as a new intent.
                // The wait below then expects the chat to show that session.
                chat.newIntent(tapped);
            }
        }
        StandIn.await("the other session shown", () -> other.equals(Crisp.getSessionIdentifier(app)));
        StandIn.close(chat);
    }

    /**
     * Polls the server's copy of the session until its notification_tokens array serialises to
     * exactly the given JSON text. A request or JSON error is rethrown unchecked, so it ends the
     * wait at once instead of being retried.
     */
    private static void awaitTokens(String session, String tokens) {
        StandIn.await("tokens " + tokens, () -> {
            try {
                return StandIn.session(session).getJSONArray("notification_tokens").toString().equals(tokens);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
    }
}
