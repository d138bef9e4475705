/*
 * Robolectric tests that drive ChatActivity through the attachment dialog and check what reaches
 * StandIn. Each test configures the SDK and waits for a session in openChat. Then choose taps the
 * attachment button and one dialog row, and returns the activity the library started, which the
 * test answers with receiveResult. share writes files under the FileProvider's shared folder so
 * the library can read them by content Uri. file and assertSent read the session back from StandIn
 * to find the file message and fetch its bytes by URL.
 */
package im.crisp.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.content.FileProvider;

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
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;
import im.crisp.client.internal.chat.ComposeFragment;
import im.crisp.client.internal.dialog.AttachmentDialog;
import im.crisp.client.internal.utils.Labels;

/** J14 attach a file (and the size error), J15 take a photo: both through the attachment dialog. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentJobsTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private ActivityController<ChatActivity> chat;
    private ChatActivity activity;
    /**
     * Read once the session exists; file and the size test use it to query StandIn.
     */
    private String sessionId;

    @BeforeClass
    public static void server() throws Exception {
        // Runs once for the whole class, before any test's setup.
        StandIn.start();
    }

    @Before
    public void openChat() throws Exception {
        // Each test has its own files dir, while FileProvider keeps the roots it found first.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The field is private and static, so reflection must open it before it can be read with a
        // null instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // Configured before the activity is built, so the chat starts with this website.
        Crisp.configure(context, "demo-website");
        chat = Robolectric.buildActivity(ChatActivity.class).setup();
        activity = chat.get();
        // The session is created asynchronously once the activity is set up, so the identifier is
        // read only after it becomes non-null.
        StandIn.await("session", () -> Crisp.getSessionIdentifier(context) != null);
        sessionId = Crisp.getSessionIdentifier(context);
    }

    @After
    public void closeChat() {
        // Takes the activity through its teardown lifecycle in order, so the next test starts with
        // a fresh activity.
        chat.pause().stop().destroy();
    }

    /** Taps the attachment button, then the dialog's row; returns the activity the library started. */
    private ShadowActivity.IntentForResult choose(int row) {
        View button = StandIn.fragment(activity, ComposeFragment.class).requireView().findViewById(R.id.crisp_sdk_attachment_button);
        // Taps only once the button is on screen and enabled.
        StandIn.await("attachment button", () -> button.isShown() && button.isEnabled());
        button.performClick();
        StandIn.await("attachment dialog", () -> StandIn.fragment(activity, AttachmentDialog.class) != null);
        StandIn.fragment(activity, AttachmentDialog.class).requireView().findViewById(row).performClick();
        // peek leaves the started activity in the queue, and get then removes it, so a later
        // choose sees only the next one started.
        StandIn.await("picker", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    /** A file of this text and length in the folder the library's FileProvider shares, as a content:// Uri. */
    private Uri share(String name, String text, long length) throws Exception {
        // The path under the files dir must fall inside the folder the library's FileProvider
        // shares, or getUriForFile cannot map it.
        File file = new File(context.getFilesDir(), "im.crisp.client/attachments/" + name);
        file.getParentFile().mkdirs();
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
            // setLength pads with zero bytes past the text or cuts it. For example, "order 42" is
            // 8 bytes with a length of 8, so it is exact; big.txt is 11,000,000 zero bytes.
            out.setLength(length);
        }
        // The authority is the package name plus ".crisp.fileprovider", the same one that
        // AppNameProvider.getAuthority builds.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".crisp.fileprovider", file);
    }

    /** The content of the user's file message of this name at the server, or null. */
    private JSONObject file(String name) {
        try {
            JSONArray messages = StandIn.session(sessionId).getJSONArray("messages");
            for (int i = 0; i < messages.length(); i++) {
                JSONObject content = messages.getJSONObject(i).getJSONObject("content");
                // Matches only user messages of type "file" whose content name equals the one
                // asked for, and returns the first match.
                if ("file".equals(messages.getJSONObject(i).getString("type")) && name.equals(content.optString("name"))) {
                    return content;
                }
            }
            return null;
        } catch (Exception e) {
            // Wraps the checked JSON errors so file can be called inside the await conditions.
            throw new RuntimeException(e);
        }
    }

    /** Waits for the file message and checks that the server serves the uploaded bytes at its URL. */
    private void assertSent(String name, String type, String body) throws Exception {
        StandIn.await("file message", () -> file(name) != null);
        assertEquals(type, file(name).getString("type"));
        // The message URL is absolute; stripping BASE leaves the path that StandIn.request
        // expects.
        assertEquals(body, StandIn.request("GET", file(name).getString("url").substring(StandIn.BASE.length()), null));
    }

    @Test
    public void attachesAPickedFile() throws Exception {
        Uri uri = share("notes.txt", "order 42", 8);
        ShadowActivity.IntentForResult picker = choose(R.id.crisp_sdk_attachment_file);
        // The file row opens a chooser rather than a picker directly.
        assertEquals(Intent.ACTION_CHOOSER, picker.intent.getAction());
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertSent("notes.txt", "text/plain", "order 42");

        // A provider's stream may tell of no available bytes before its end: it is still sent whole.
        Uri provided = share("provided.txt", "order 43", 8);
        // This stream reports 0 available bytes from the start, yet the test expects all 8 bytes
        // to arrive.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(provided, () -> new ByteArrayInputStream("order 43".getBytes(StandardCharsets.UTF_8)) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        // A second choose works because the first started activity was taken out of the queue.
        picker = choose(R.id.crisp_sdk_attachment_file);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(provided));
        assertSent("provided.txt", "text/plain", "order 43");
    }

    @Test
    public void refusesAFileOverTheServerLimit() throws Exception {
        // 11 * 1000 * 1000 is 11,000,000 bytes, the size the session's uploads list is then
        // expected to show.
        Uri uri = share("big.txt", "", 11 * 1000 * 1000);
        // Goes through the image row, so the size check is not tied to the file row.
        ShadowActivity.IntentForResult picker = choose(R.id.crisp_sdk_attachment_image);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(uri));
        // Resolved through Labels, as the library does, so the expected text matches whether it
        // comes from the settings or from the bundled string.
        String error = Labels.ThemeStrings.getSizeErrorText(context);
        StandIn.await("size error", () -> StandIn.findText(activity.getWindow().getDecorView(), error::equals) != null);
        JSONObject session = StandIn.session(sessionId);
        // The upload is recorded at StandIn with its size, yet no file message of that name is
        // sent.
        assertTrue(StandIn.has(session.getJSONArray("uploads"), "size", "11000000"));
        assertNull(file("big.txt"));
    }

    @Test
    public void sendsAPhotoFromTheCamera() throws Exception {
        // A host app that declares no permissions at all: the camera opens without asking.
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).requestedPermissions = null;
        ShadowActivity.IntentForResult camera = choose(R.id.crisp_sdk_attachment_camera);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The library hands the camera a content Uri to write the photo to.
        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", output.getScheme());
        // Writes the bytes at that Uri, as a camera app would.
        try (OutputStream out = context.getContentResolver().openOutputStream(output)) {
            out.write("jpeg bytes".getBytes(StandardCharsets.UTF_8));
        }
        // The result carries no data Intent, so the library has to read the photo back from the
        // output Uri it gave.
        shadowOf(activity).receiveResult(camera.intent, Activity.RESULT_OK, null);
        // The sent file is named after the last segment of the output Uri and typed image/jpeg.
        assertSent(output.getLastPathSegment(), "image/jpeg", "jpeg bytes");
    }
}
