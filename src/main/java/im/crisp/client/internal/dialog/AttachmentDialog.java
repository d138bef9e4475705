/*
 * Shows a bottom sheet with three attachment choices. It reports the tapped choice to the parent
 * fragment manager, which must listen on REQUEST_KEY to act on it, and then the sheet closes
 * itself.
 */
package im.crisp.client.internal.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import im.crisp.client.R;

/**
 * Bottom sheet offering camera, image or file. The choice goes back to the parent fragment
 * manager as a fragment result under REQUEST_KEY, with RESULT_EXTRA set to -1 (camera), -2
 * (image) or -3 (any file).
 */
public final class AttachmentDialog extends BottomSheetDialogFragment {
    public static final String REQUEST_KEY = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.ATTACHMENT_REQUEST_CODE";
    public static final String RESULT_EXTRA = "im.crisp.client.internal.ui.fragment.dialog.AttachmentDialogFragment.RESULT_EXTRA";

    /**
     * A listener reads the int under RESULT_EXTRA and matches it against these codes; they are
     * private, so callers compare against the raw values.
     */
    private static final int RESULT_CAMERA = -1;
    private static final int RESULT_IMAGE = -2;
    private static final int RESULT_FILE = -3;

    @NonNull
    public static AttachmentDialog newInstance() {
        return new AttachmentDialog();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the dialog fragment attaches the returned view itself.
        View view = inflater.inflate(R.layout.crisp_sdk_dialog_attachment, container, false);
        view.findViewById(R.id.crisp_sdk_attachment_camera).setOnClickListener(v -> sendResult(RESULT_CAMERA));
        view.findViewById(R.id.crisp_sdk_attachment_image).setOnClickListener(v -> sendResult(RESULT_IMAGE));
        view.findViewById(R.id.crisp_sdk_attachment_file).setOnClickListener(v -> sendResult(RESULT_FILE));
        return view;
    }

    private void sendResult(int result) {
        Bundle bundle = new Bundle();
        bundle.putInt(RESULT_EXTRA, result);
        // The parent manager is used, so a listener registered there under REQUEST_KEY gets the
        // bundle. The result is set before dismiss(), so the choice is recorded as the sheet goes
        // away.
        getParentFragmentManager().setFragmentResult(REQUEST_KEY, bundle);
        dismiss();
    }
}
