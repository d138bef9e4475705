/*
 * Builds a camera request that writes a photo into a Uri the caller supplies, and returns that
 * same Uri when the camera reports success. createImageFile prepares that Uri: it makes an
 * attachments folder under the app's private files directory, creates an empty, uniquely named
 * JPEG in it, and exposes the file through FileProvider. It returns null if the folder or the file
 * cannot be made. createIntent must run before parseResult, because it stores the Uri in
 * pendingUri, which parseResult reads and then clears.
 */
package im.crisp.client.internal.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import im.crisp.client.external.Crisp;
import im.crisp.client.internal.utils.AppNameProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Contract that opens the system camera to take a picture into the given Uri.
 * <p>
 * The Uri is kept and returned as the result when the capture succeeds.
 */
public final class CameraCaptureContract extends ActivityResultContract<Uri, Uri> {

    public static final String STATE_URI_KEY = "im.crisp.client.intent.AttachmentTakeIntent.STATE_URI";

    private static final String ATTACHMENTS_DIR = "im.crisp.client/attachments";
    private static final String FILE_PREFIX = "IMG_";
    private static final String FILE_SUFFIX = ".jpg";
    /**
     * Second-resolution prefix for file names; createTempFile adds its own random part, so two
     * captures in the same second still get distinct files.
     */
    private static final SimpleDateFormat TIMESTAMP_FORMAT = new SimpleDateFormat("yyyyMMdd_HHmmss");

    private Uri pendingUri;

    public CameraCaptureContract() {
        super();
    }

    public CameraCaptureContract(Uri pendingUri) {
        super();
        this.pendingUri = pendingUri;
    }

    public Uri getPendingUri() {
        return pendingUri;
    }

    public static Uri createImageFile(@NonNull Context context) {
        final String picsDir = context.getFilesDir().getAbsolutePath() + File.separator + ATTACHMENTS_DIR;
        final File picsDirFile = new File(picsDir);

        Uri uri = null;
        // The folder is created only when missing; if it neither exists nor can be made, no file
        // is created and null is returned.
        if (picsDirFile.exists() || picsDirFile.mkdirs()) {
            try {
                // The resulting name is prefix, timestamp, a random part, then ".jpg".
                final File imageFile = File.createTempFile(FILE_PREFIX + TIMESTAMP_FORMAT.format(new Date()), FILE_SUFFIX, picsDirFile);
                uri = FileProvider.getUriForFile(context, AppNameProvider.getAuthority(context), imageFile);
            } catch (IOException e) {
                // A failed file creation is logged and leaves uri null, so callers must handle a
                // null result.
                Crisp.logException("Crisp", e);
            }
        }

        return uri;
    }

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull Uri input) {
        this.pendingUri = input;

        final Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingUri);
        // These flags let the camera app read and write the content Uri it was given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        return intent;
    }

    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        // A cancelled or failed capture yields Uri.EMPTY, not null, and leaves pendingUri set;
        // only RESULT_OK returns a rebuilt copy of the stored Uri and clears it.
        Uri uri = Uri.EMPTY;
        if (resultCode == Activity.RESULT_OK) {
            uri = pendingUri.buildUpon().build();
            pendingUri = null;
        }

        return uri;
    }

}
