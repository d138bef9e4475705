/*
 * Builds a plain alert dialog for troubleshooting. It lists the Android release and API level,
 * whatever the cache holds for the website, and the current session ID.
 */
package im.crisp.client.internal.dialog;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import im.crisp.client.R;
import im.crisp.client.internal.cache.CrispCache;

/**
 * Debug information: device, website and session.
 */
public final class DebugDialogFragment extends DialogFragment {

    @NonNull
    public static DebugDialogFragment newInstance() {
        return new DebugDialogFragment();
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        final CrispCache cache = CrispCache.obtain(requireContext());
        // String concatenation turns missing values into text: with no cached session the line
        // reads "Session: null" rather than throwing.
        final String message = "Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"
                + "\nWebsite: " + cache.loadWebsite()
                + "\nSession: " + (cache.getSession() != null ? cache.getSession().getSessionId() : null);
        // The OK button needs no listener, because AlertDialog dismisses itself on any button tap.
        return new AlertDialog.Builder(requireContext())
                .setTitle(R.string.crisp_sdk_debug_title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
