package im.crisp.client;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import im.crisp.client.external.Crisp;

/**
 * The stand-in chat server of stubs/server for the tests: started once (node, 127.0.0.1:80) unless
 * one already listens, with the library's settings base URL pointed at it; its operator API; and
 * a wait that keeps the main looper running.
 */
public final class StandIn {
    /**
     * Each request path is appended to this, so paths are written without a leading slash.
     */
    public static final String BASE = "http://127.0.0.1/";
    /**
     * The server started by this JVM, or null if none was started here because one already
     * listened.
     */
    private static Process process;

    private StandIn() {
    }

    /**
     * Synchronized so that two callers cannot both start a server. Nothing starts if this JVM
     * already started one or if the port accepts a connection. Otherwise it runs server.js from
     * stubs/server relative to the working directory, logs its output to a file in the temp
     * directory, and kills it at JVM exit. It then polls the port every 100 ms up to 100 times,
     * about 10 s, and returns afterwards whether or not the port opened.
     */
    public static synchronized void start() throws Exception {
        System.setProperty("im.crisp.client.base_url", BASE);
        if (process != null || listening()) {
            return;
        }
        process = new ProcessBuilder("node", "server.js").directory(new File("stubs/server"))
                .redirectErrorStream(true).redirectOutput(new File(System.getProperty("java.io.tmpdir"), "stand-in-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        for (int i = 0; i < 100 && !listening(); i++) {
            Thread.sleep(100);
        }
    }

    /**
     * A plain TCP connect; any failure, refused or otherwise, counts as not listening.
     */
    private static boolean listening() {
        try (Socket ignored = new Socket("127.0.0.1", 80)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A status below 400 reads the body stream and anything else reads the error stream, so
     * callers get the server's error body as text. A body is sent as JSON only when it is
     * non-null, and the reply is decoded as UTF-8.
     */
    public static String request(String method, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(BASE + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        InputStream in = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        in.transferTo(bytes);
        return bytes.toString("UTF-8");
    }

    /**
     * The server's JSON view of one session; the tests read user, data, segments, events,
     * messages, scenarios and notification_tokens from it.
     */
    public static JSONObject session(String sessionId) throws Exception {
        return new JSONObject(request("GET", "sessions/" + sessionId, null));
    }

    /**
     * Posts to operator/<session>/<action>, for example operator/<id>/available with
     * {"available":true}, acting as an operator on that session.
     */
    public static JSONObject operator(String sessionId, String action, String body) throws Exception {
        return new JSONObject(request("POST", "operator/" + sessionId + "/" + action, body));
    }

    /** Runs the main looper until the condition holds, failing after the timeout. */
    public static void await(String what, BooleanSupplier condition) {
        // Polls every 25 ms for up to 20 s. The looper is idled before each check, so work posted
        // to the main thread has run before the condition is read.
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                // fail throws an AssertionError, which ends the loop.
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /** Closes the chat and waits for its socket to close: only then may the website change. */
    public static void close(ActivityController<?> chat) {
        // The controller is taken through pause and stop to destroy; the session identifier
        // turning null is the sign that the socket has closed.
        chat.pause().stop().destroy();
        await("socket closed", () -> Crisp.getSessionIdentifier(chat.get()) == null);
    }

    /** Runs the main looper for a while, for things that must not happen. */
    public static void idleFor(long millis) throws InterruptedException {
        // There is no condition: the looper is idled every 25 ms for the whole duration.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
    }

    /** The first fragment of this type at any depth under the activity, or null. */
    public static <T extends Fragment> T fragment(FragmentActivity activity, Class<T> type) {
        return fragment(activity.getSupportFragmentManager(), type);
    }

    /**
     * Depth-first over each manager's fragments. A fragment of the type is returned itself;
     * otherwise its child fragments are searched before its later siblings.
     */
    private static <T extends Fragment> T fragment(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            T found = type.isInstance(fragment) ? type.cast(fragment) : fragment(fragment.getChildFragmentManager(), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The first shown text view, the view itself or under it, whose text matches, or null. */
    public static TextView findText(View view, Predicate<String> text) {
        // The view is tested before its children. A hidden group's children cannot match either,
        // since isShown also checks their ancestors.
        if (view instanceof TextView && view.isShown() && text.test(((TextView) view).getText().toString())) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    public static boolean has(JSONArray array, String key, String value) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            // Elements that are not objects are skipped. A missing key becomes "null" through
            // String.valueOf, so a value of "null" matches it.
            if (o != null && value.equals(String.valueOf(o.opt(key)))) {
                return true;
            }
        }
        return false;
    }
}
