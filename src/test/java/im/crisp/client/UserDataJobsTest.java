/*
 * Checks that user data, session data, segments, events and bot scenarios set through the Crisp
 * API reach the server. This holds whether they are set before the chat opens, when they are kept
 * and sent once the session joins, or after it. open starts the chat and stores its session id in
 * the id field, which held then uses to poll the server's copy of the session. Each test's chat is
 * closed after the test, so the next one may configure another website.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.net.URL;
import java.util.Arrays;
import java.util.function.Predicate;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.external.data.Company;
import im.crisp.client.external.data.SessionEvent;

/** J6 user data, J7 session data, segments and events, J8 bot scenario: set before and after the session loads. */
@RunWith(RobolectricTestRunner.class)
public class UserDataJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<ChatActivity> chat;
    /**
     * Written by open, inside the await condition, and read by held for each poll.
     */
    private String id;

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private void open() {
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        // Assigning inside the condition leaves the last value read, which is non-null, in id once
        // the wait ends.
        StandIn.await("session", () -> (id = Crisp.getSessionIdentifier(context)) != null);
    }

    /** Polls what the server holds for the session until the condition holds. */
    private JSONObject held(String what, Predicate<JSONObject> condition) {
        // A one-element array lets the lambda keep the last fetched session, which is returned as
        // the snapshot that met the condition.
        JSONObject[] session = new JSONObject[1];
        StandIn.await(what, () -> {
            try {
                return condition.test(session[0] = StandIn.session(id));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return session[0];
    }

    @After
    public void close() {
        StandIn.close(chat);
    }

    @Test
    public void userDataReachesTheServerAndInvalidValuesAreRefused() throws Exception {
        Crisp.configure(context, "demo-website", true);
        // A malformed email, phone or avatar URL makes the setter return false; the valid email
        // and hmac return true.
        assertFalse(Crisp.setUserEmail("not an email"));
        assertFalse(Crisp.setUserPhone("call me"));
        assertFalse(Crisp.setUserAvatar("no url"));
        assertTrue(Crisp.setUserEmail("ann@example.com", "hmac-1"));
        Crisp.setUserNickname("Ann");
        open();
        // The wait is on the nickname alone; email and email_verify are then checked on that same
        // snapshot, and the second setEmail argument is expected as email_verify.
        JSONObject user = held("replayed user data", s -> "Ann".equals(s.optJSONObject("user").opt("nickname"))).getJSONObject("user");
        assertEquals("ann@example.com", user.get("email"));
        assertEquals("hmac-1", user.get("email_verify"));

        assertTrue(Crisp.setUserPhone("+33 6 12 34 56 78"));
        assertTrue(Crisp.setUserAvatar("https://example.com/ann.png"));
        Crisp.setUserCompany(new Company("Acme", new URL("https://acme.example"), "Anvils", null, null));
        // Waits until company is non-null, then checks the phone and avatar set with it on the
        // same snapshot.
        user = held("user data", s -> !s.optJSONObject("user").isNull("company")).getJSONObject("user");
        assertEquals("+33 6 12 34 56 78", user.get("phone"));
        assertEquals("https://example.com/ann.png", user.get("avatar"));
        assertEquals("Acme", user.getJSONObject("company").get("name"));
        assertEquals("https://acme.example", user.getJSONObject("company").get("url"));
    }

    @Test
    public void sessionDataSegmentsAndEventsReachTheServerBatched() throws Exception {
        Crisp.configure(context, "plain-website", true);
        // A key with a dot, and later an empty key, are refused, so the final data object holds
        // only plan, trial and seats.
        Crisp.setSessionString("bad.key", "refused");
        Crisp.setSessionString("plan", "pro");
        Crisp.setSessionSegment("\"early\"");
        SessionEvent signup = new SessionEvent("Signed up", SessionEvent.Color.BLUE);
        signup.setInt("step", 1);
        Crisp.pushSessionEvent(signup);
        open();
        // The data and segments go out in one batch after the 6 s debounce.
        JSONObject replayed = held("replayed data", s -> s.optJSONObject("data").has("plan") && s.optJSONArray("segments").length() > 0);
        assertEquals("[\"early\"]", replayed.getJSONArray("segments").toString());

        Crisp.setSessionBool("trial", true);
        Crisp.setSessionInt("seats", 3);
        Crisp.setSessionString("", "refused");
        // The test expects this list to replace the earlier segment, leaving exactly
        // ["vip","beta"].
        Crisp.setSessionSegments(Arrays.asList("vip", "beta"), true);
        Crisp.pushSessionEvents(Arrays.asList(new SessionEvent("Paid", SessionEvent.Color.GREEN)));
        // Events accumulate: the one pushed before opening and the one pushed after make two, in
        // that order.
        JSONObject session = held("data", s -> s.optJSONObject("data").has("seats") && s.optJSONArray("events").length() == 2);
        JSONObject data = session.getJSONObject("data");
        // Compared as exact JSON text, so the key order of the server's reply matters as well as
        // the values.
        assertEquals("{\"plan\":\"pro\",\"trial\":true,\"seats\":3}", data.toString());
        assertEquals("[\"vip\",\"beta\"]", held("segments replaced", s -> s.optJSONArray("segments").length() == 2).getJSONArray("segments").toString());
        assertEquals("Signed up", session.getJSONArray("events").getJSONObject(0).get("text"));
        assertEquals(1, session.getJSONArray("events").getJSONObject(0).getJSONObject("data").get("step"));
        // The GREEN color arrives on the server as the lowercase string "green".
        assertEquals("green", session.getJSONArray("events").getJSONObject(1).get("color"));
    }

    @Test
    public void botScenarioReachesTheServer() throws Exception {
        Crisp.configure(context, "demo-website", true);
        Crisp.runBotScenario("welcome-flow");
        open();
        // Each scenario is matched by its name field anywhere in the server's scenarios array; the
        // first one, set before opening, must be replayed on join.
        held("scenario replayed", s -> StandIn.has(s.optJSONArray("scenarios"), "name", "welcome-flow"));
        Crisp.runBotScenario("pricing");
        held("scenario", s -> StandIn.has(s.optJSONArray("scenarios"), "name", "pricing"));
    }
}
