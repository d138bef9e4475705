/*
 * Checks that chat state survives a process restart. The first JVM opens the chat, sends a
 * message, waits until the server holds it, leaves a draft in the composer and closes the chat. It
 * then launches a second JVM that runs NewProcess through JUnitCore, passing the cache directory
 * path and the session id as system properties. The second JVM's base URL points at a local port
 * other than the server's. NewProcess copies the cache into its own cache directory, checks the
 * cache directly, then opens the chat and checks the screen built from it.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.cache.CrispCache;
import im.crisp.client.internal.content.TextMessageContent;

/**
 * J12: the chat is used and closed, then a new process (a second JVM given this one's cache
 * directory, as a device keeps it) reopens it with the settings server out of reach.
 */
@RunWith(RobolectricTestRunner.class)
public class ReopenJobsTest {
    /**
     * The sent text and the draft differ, so the second process can tell the message bubble from
     * the restored composer text.
     */
    private static final String MESSAGE = "Hello before closing";
    private static final String DRAFT = "Draft kept";

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void sessionMessagesSettingsAndDraftComeBackInANewProcess() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Crisp.configure(context, "demo-website");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class).setup();
        EditText input = chat.get().findViewById(R.id.crisp_sdk_compose_input_edittext);
        // Waits for both a session and an enabled input before typing and sending.
        StandIn.await("chat screen", () -> Crisp.getSessionIdentifier(context) != null && input.isEnabled());
        String id = Crisp.getSessionIdentifier(context);
        input.setText(MESSAGE);
        chat.get().findViewById(R.id.crisp_sdk_send).performClick();
        // The send must be on the server before the draft is typed and the chat closed, so the
        // cache copied later reflects a completed send.
        StandIn.await("message held by the server", () -> serverHolds(id, MESSAGE));
        input.setText(DRAFT);
        // The chat is closed with the draft still in the input; the second process expects it as
        // the session's stored text.
        StandIn.close(chat);

        // Reuses this JVM's java binary and classpath. Under Maven Surefire the test classpath is
        // in surefire.test.class.path; otherwise java.class.path is used.
        List<String> command = new ArrayList<>(List.of(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                "-Dim.crisp.client.base_url=http://127.0.0.1:9/", "-Dreopen.cache=" + context.getCacheDir(), "-Dreopen.session=" + id));
        // Forwards every robolectric.* setting and the local Maven repository, so the child's
        // Robolectric setup matches this one's.
        System.getProperties().stringPropertyNames().stream().filter(name -> name.startsWith("robolectric.") || name.equals("maven.repo.local"))
                .forEach(name -> command.add("-D" + name + "=" + System.getProperty(name)));
        // JUnitCore runs the nested class in the child and exits with status 0 only when all of
        // its tests pass.
        command.addAll(List.of("org.junit.runner.JUnitCore", NewProcess.class.getName()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Reading all the output before waitFor keeps the child from blocking on a full pipe. The
        // output becomes the failure message if the exit status is not 0.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, process.waitFor());
    }

    /**
     * True once the server's messages array, as JSON text, contains the text anywhere. This is a
     * substring match, so any message containing the text counts.
     */
    private static boolean serverHolds(String id, String text) {
        try {
            return StandIn.session(id).getJSONArray("messages").toString().contains(text);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Depth-first search for a shown TextView whose text equals the given text exactly. A view
     * group's children are searched before the group itself is tested.
     */
    private static boolean shows(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text);
    }

    /** The second process: run by the test above only, on a phone-sized screen. */
    @RunWith(RobolectricTestRunner.class)
    @Config(qualifiers = "w411dp-h891dp")
    public static class NewProcess {
        @Test
        public void reopens() throws Exception {
            Context context = RuntimeEnvironment.getApplication();
            // Copies the first process's cache tree into this process's cache directory before the
            // library reads it. Files.walk yields each directory before its contents, so
            // createDirectories runs before any copy into that directory.
            Path from = Path.of(System.getProperty("reopen.cache"));
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path to = context.getCacheDir().toPath().resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) {
                        Files.createDirectories(to);
                    } else {
                        Files.copy(file, to);
                    }
                }
            }
            // Reads the copied cache directly, before any chat opens, so the draft and message
            // checks cover the stored state alone.
            CrispCache cache = CrispCache.obtain(context);
            assertEquals(DRAFT, cache.getSession().getState().getStoredText());
            assertTrue(cache.getMessages().stream().anyMatch(message -> message.getContent() instanceof TextMessageContent
                    && MESSAGE.equals(((TextMessageContent) message.getContent()).getText())));

            ChatActivity chat = Robolectric.buildActivity(ChatActivity.class).setup().get();
            // A session identifier together with a shown loaded-content view marks the chat as
            // built.
            StandIn.await("chat screen", () -> Crisp.getSessionIdentifier(context) != null
                    && chat.findViewById(R.id.crisp_sdk_content_loaded).isShown());
            // Same session id as the first process: the reopened chat continues the stored session
            // instead of creating one.
            assertEquals(System.getProperty("reopen.session"), Crisp.getSessionIdentifier(context));
            // With this JVM's base URL moved off the local server, per the class comment, this
            // title must come from what the first process cached.
            assertEquals("Demo Shop", ((TextView) chat.findViewById(R.id.crisp_sdk_header_title)).getText().toString());
            assertEquals(DRAFT, ((EditText) chat.findViewById(R.id.crisp_sdk_compose_input_edittext)).getText().toString());
            // The bubble is found by an exact text match on any shown TextView in the window.
            StandIn.await("message bubble", () -> shows(chat.getWindow().getDecorView(), MESSAGE));
        }
    }
}
