/*
 * Opens a chooser for picking a single item, where the Integer request code picks the MIME filter
 * and chooser title, then reads back the picked Uri.
 */
package im.crisp.client.internal.attachment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.R;

public final class ImagePickContract extends ActivityResultContract<Integer, Uri> {

    public static final int REQUEST_IMAGE = 30105;
    public static final int REQUEST_ANY_FILE = 29155;

    @NonNull
    @Override
    public Intent createIntent(@NonNull Context context, @NonNull Integer input) {
        final Resources resources = context.getResources();
        // This is the any-file title; only REQUEST_IMAGE replaces it.
        String title = resources.getString(R.string.crisp_sdk_chat_chat_attachment_select_file);

        final Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
        // Any other code leaves the MIME type unset and keeps the any-file title.
        switch (input) {
            case REQUEST_ANY_FILE:
                intent.setType("*/*");
                break;
            case REQUEST_IMAGE:
                intent.setType("image/*");
                title = resources.getString(R.string.crisp_sdk_chat_chat_attachment_select_photo);
                break;
        }

        return Intent.createChooser(intent, title);
    }

    @Override
    public Uri parseResult(int resultCode, @Nullable Intent intent) {
        // Three outcomes: Uri.EMPTY when not RESULT_OK, null when OK but no Intent came back,
        // otherwise the Intent's data.
        Uri uri = Uri.EMPTY;
        if (resultCode == Activity.RESULT_OK) {
            uri = intent == null ? null : intent.getData();
        }

        return uri;
    }

}
