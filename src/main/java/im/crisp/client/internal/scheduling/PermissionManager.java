package im.crisp.client.internal.scheduling;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.util.ArrayMap;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.button.MaterialButton;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class PermissionManager {
    /**
     * Defines the behavior of the positive button of the rationale dialog
     * shown by {@code requestPermissions()}.
     */
    public enum RationaleAction {
        START_SETTINGS,       // Launch the application details settings screen.
        /**
         * Positive button action in the rationale dialog.
         */
        LAUNCH_PERMISSION     // Re-trigger permission request dialog.
    }

    /**
     * This interface receives boolean values for each requested permission.
     */
    public interface PermissionResultCallback {
        /**
         * Receives one entry per requested permission, true when granted.
         */
        void onResult(final Map<String, Boolean> permissionMap);
    }

    /**
     * One launcher per fragment, plus the pending permissions and callback of its request in
     * progress.
     */
    private static final class PermissionRequest {
        /**
         * Holds the temporary callback of the request in progress,
         * until {@code deliverResult()} is called.
         */
        private PermissionResultCallback callback;

        /**
         * Holds the permissions of the request in progress.
         */
        private String[] requestedPermissions;

        /**
         * Launcher for the {@link ActivityResultContracts.RequestMultiplePermissions} contract,
         * registered in the constructor.
         */
        private final ActivityResultLauncher<String[]> launcher;

        /**
         * Weak reference to the fragment that registered the request.
         */
        private final WeakReference<Fragment> fragment;

        private PermissionRequest(Fragment fragment) {
            this.fragment = new WeakReference<>(fragment);
            /**
             * Registers the RequestMultiplePermissions contract, whose result
             * tells whether the permissions have been granted or not.
             */
            launcher = fragment.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::deliverResult
            );
        }

        private Fragment getFragment() {
            return fragment.get();
        }

        private ActivityResultLauncher<String[]> getLauncher() {
            return launcher;
        }

        private PermissionResultCallback getCallback() {
            return callback;
        }

        private String[] getRequestedPermissions() {
            return requestedPermissions;
        }

        private void setRequestedPermissions(String[] requestedPermissions) {
            this.requestedPermissions = requestedPermissions;
        }

        private void setCallback(PermissionResultCallback callback) {
            this.callback = callback;
        }

        /**
         * Invokes the registered callback with permission results, then clears internal state.
         *
         * @param result A map of permission results.
         */
        private void deliverResult(Map<String, Boolean> result) {
            // The callback is held until this delivery, so a caller's inline lambda is not
            // collected while the user answers.
            final PermissionResultCallback callback = getCallback();
            if (callback != null) {
                callback.onResult(result);
            }
            // State is cleared after delivery, so notifyResult does nothing for a request that is
            // already finished.
            setRequestedPermissions(null);
            setCallback(null);
        }
    }

    /**
     * Lazily created without synchronization.
     */
    private static PermissionManager instance;

    /**
     * Permission requests registered by fragments.
     */
    private final List<PermissionRequest> permissionRequests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Get the singleton Instance.
     *
     * @return The existing `PermissionManager` instance or create a new one.
     */
    public static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }

        return instance;
    }

    /**
     * @param permission Permission to check.
     * @return true if the permission is declared in the manifest file.
     */
    public boolean hasDeclaredPermission(final Context context, final String permission) {
        try {
            final PackageInfo info = context.getPackageManager().getPackageInfo(
                context.getPackageName(),
                PackageManager.GET_PERMISSIONS
            );
            // requestedPermissions is null when the app declares no permissions.
            return info.requestedPermissions != null && Arrays.asList(info.requestedPermissions).contains(permission);
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        return false;
    }

    /**
     * Adds a new permission request (with launcher) from passed fragment.
     *
     * @param fragment Fragment that requests permissions.
     */
    public void request(Fragment fragment) {
        // A fragment has at most one registered request; registering again replaces the old entry.
        removeRequest(fragment);
        synchronized (permissionRequests) {
            permissionRequests.add(new PermissionRequest(fragment));
        }
    }

    /**
     * Removes the permission request registered for the given fragment.
     *
     * @param sender Fragment whose request is removed
     */
    public void removeRequest(Fragment sender) {
        synchronized (permissionRequests) {
            Iterator<PermissionRequest> iterator = permissionRequests.iterator();
            boolean deleted = false;
            while (!deleted && iterator.hasNext()) {
                PermissionRequest request = iterator.next();
                // Entries whose fragment was garbage-collected return null here and are never
                // matched or pruned.
                if (sender.equals(request.getFragment())) {
                    iterator.remove();
                    deleted = true;
                }
            }
        }
    }

    /**
     * Delivers the current grant state of the pending permissions to the request's callback.
     *
     * @param fragment          The source fragment.
     */
    public void notifyResult(final Fragment fragment) {
        // Rebuilds the grant map from the current grant state without launching anything, for
        // example after returning from the settings screen.
        final PermissionRequest request = findRequest(fragment);
        if (request != null) {
            final String[] requestedPermissions = request.getRequestedPermissions();
            if ((requestedPermissions != null) && (request.getCallback() != null)) {
                // requireActivity throws if the fragment is detached.
                final FragmentActivity activity = fragment.requireActivity();
                final ArrayMap<String, Boolean> permissionMap = new ArrayMap<>(requestedPermissions.length);
                for (String permission : requestedPermissions) {
                    permissionMap.put(permission, isPermissionGranted(activity, permission));
                }
                request.deliverResult(permissionMap);
            }
        }
    }

    /**
     * Used internally to find any current permission request that is in progress.
     *
     * @param sourceFragment The source fragment.
     *
     * @return PermissionRequest, null if there is no any permission request matching the sourceFragment.
     */
    private PermissionRequest findRequest(final Fragment sourceFragment) {
        synchronized (permissionRequests) {
            PermissionRequest foundRequest = null;
            final Iterator<PermissionRequest> iterator = permissionRequests.iterator();
            while (foundRequest == null && iterator.hasNext()) {
                final PermissionRequest permissionRequest = iterator.next();
                if (sourceFragment.equals(permissionRequest.getFragment())) {
                    foundRequest = permissionRequest;
                }
            }
            return foundRequest;
        }
    }

    /**
     * See last full method.
     *
     * @see PermissionManager#requestPermissions(Fragment, String[], String, String, int, String, String, RationaleAction, PermissionResultCallback)
     */
    public void requestPermissions(
        final Fragment sourceFragment,
        final String[] requestPermissions,
        final PermissionResultCallback callback
    ) {
        // With no rationale title or message, a pending rationale case delivers the current states
        // instead of showing a dialog.
        requestPermissions(sourceFragment, requestPermissions, null, null, 0, callback);
    }

    /**
     * See last full method.
     *
     * @see PermissionManager#requestPermissions(Fragment, String[], String, String, int, String, String, RationaleAction, PermissionResultCallback)
     */
    public void requestPermissions(
        final Fragment sourceFragment,
        final String[] requestPermissions,
        final String rationaleTitle,
        final String rationaleMessage,
        final int accentColor,
        final PermissionResultCallback callback
    ) {
        requestPermissions(
            sourceFragment,
            requestPermissions,
            rationaleTitle,
            rationaleMessage,
            accentColor,
            null,
            null,
            null,
            callback
        );
    }

    /**
     * See last full method.
     *
     * @see PermissionManager#requestPermissions(Fragment, String[], String, String, int, String, String, RationaleAction, PermissionResultCallback)
     */
    public void requestPermissions(
        final Fragment sourceFragment,
        final String[] requestPermissions,
        final String rationaleTitle,
        final String rationaleMessage,
        final int accentColor,
        final String rationalePositiveLabel,
        final String rationaleNegativeLabel,
        final PermissionResultCallback callback
    ) {
        requestPermissions(
            sourceFragment,
            requestPermissions,
            rationaleTitle,
            rationaleMessage,
            accentColor,
            rationalePositiveLabel,
            rationaleNegativeLabel,
            null,
            callback
        );
    }

    /**
     * See last full method.
     *
     * @see PermissionManager#requestPermissions(Fragment, String[], String, String, int, String, String, RationaleAction, PermissionResultCallback)
     */
    public void requestPermissions(
        final Fragment sourceFragment,
        final String[] requestPermissions,
        final String rationaleTitle,
        final String rationaleMessage,
        final int accentColor,
        final RationaleAction rationaleAction,
        final PermissionResultCallback callback
    ) {
        requestPermissions(
            sourceFragment,
            requestPermissions,
            rationaleTitle,
            rationaleMessage,
            accentColor,
            null,
            null,
            rationaleAction,
            callback
        );
    }

    /**
     * Run the actual permission request.
     * The method logic:
     * 1. {@code isPermissionGranted()} returns true or false for each permission
     * and then we add it into the {@code permissionMap}; if all are granted, the map is delivered.
     * <p>
     * 2. if a rationale should be shown for one of the permissions, a rationale dialog is shown
     * when a title or a message is given, otherwise the map is delivered as is.
     * <p>
     * 3. otherwise the permissions are requested by {@code launch(requestedPermissions)}.
     *
     * @param sourceFragment         The source fragment.
     * @param requestPermissions     The permissions strings in a String array.
     * @param rationaleTitle         The rationale dialog title.
     * @param rationaleMessage       The rationale dialog message.
     * @param accentColor            The rationale dialog buttons accent color.
     * @param rationalePositiveLabel The rational dialog positive button label
     * @param rationaleNegativeLabel The rational dialog negative button label
     * @param rationaleAction        What the positive button of the rationale dialog does;
     *                               defaults to {@link RationaleAction#START_SETTINGS}.
     * @param callback               Receives the grant state of each permission.
     */
    public void requestPermissions(
        final Fragment sourceFragment,
        final String[] requestPermissions,
        final String rationaleTitle,
        final String rationaleMessage,
        final int accentColor,
        final String rationalePositiveLabel,
        final String rationaleNegativeLabel,
        final RationaleAction rationaleAction,
        final PermissionResultCallback callback
    ) {
        // Nothing happens, and the callback is never called, unless request(sourceFragment)
        // registered a launcher first.
        final PermissionRequest request = findRequest(sourceFragment);
        if (request != null) {
            /**
             * Set the temporary permission list and callback, used until the result is delivered.
             */
            request.setRequestedPermissions(requestPermissions);
            // Held until the result arrives, then cleared by deliverResult.
            request.setCallback(callback);

            /**
             * This boolean is true if there is at least one permission which has not already been granted.
             */
            boolean mustRequestPermissions = false;

            final Activity activity = sourceFragment.requireActivity();
            /**
             * Check every granted/not-granted permission and store them into this map.
             */
            final ArrayMap<String, Boolean> permissionMap = new ArrayMap<>(requestPermissions.length);
            // Duplicate permission names collapse to one map entry.
            for (String permission : requestPermissions) {
                final boolean isPermissionGranted = isPermissionGranted(activity, permission);
                permissionMap.put(permission, isPermissionGranted);
                if (!isPermissionGranted) {
                    mustRequestPermissions = true;
                }
            }

            // An empty permission array also reaches this point and delivers an empty map.
            if (!mustRequestPermissions) {
                /**
                 * Every permission has already been granted.
                 */
                request.deliverResult(permissionMap);
                return;
            }

            /**
             * Check whether a rationale should be shown for any of the permissions.
             */
            boolean showRationale = false;
            for (String permission : requestPermissions) {
                // The system dialog is skipped as soon as any permission needs a rationale.
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    showRationale = true;
                    break;
                }
            }

            if (!showRationale) {
                /**
                 * Rationale is not required, so we can request the permission directly
                 */
                request.getLauncher().launch(requestPermissions);
                return;
            }

            // A title or a message alone is enough to show the dialog.
            if (rationaleTitle == null && rationaleMessage == null) {
                /**
                 * No rationale dialog requested: deliver the current permission states.
                 */
                request.deliverResult(permissionMap);
                return;
            }

            final String acceptButtonLabel = (rationalePositiveLabel != null)
                ? rationalePositiveLabel
                : activity.getString(ResourceUtils.getStringResourceId(activity, "crisp_permission_button_settings"));

            final String refuseButtonLabel = (rationaleNegativeLabel != null)
                ? rationaleNegativeLabel
                : activity.getString(ResourceUtils.getStringResourceId(activity, "crisp_permission_button_ignore"));
            final RationaleAction evaluatedRationaleAction = (rationaleAction != null)
                ? rationaleAction
                : RationaleAction.START_SETTINGS;
            final AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(rationaleTitle)
                .setMessage(rationaleMessage)
                .setPositiveButton(
                    acceptButtonLabel,
                    (dialog, which) -> {
                        // Neither positive action delivers a result right away. START_SETTINGS
                        // needs a later notifyResult to finish the request.
                        switch (evaluatedRationaleAction) {
                            case START_SETTINGS:
                                // Start the App Settings screen.
                                final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                final Uri uri = Uri.parse("package:" + activity.getPackageName());
                                intent.setData(uri);
                                activity.startActivity(intent);
                                break;
                            case LAUNCH_PERMISSION:
                                // Re-launch the permission dialog.
                                request.getLauncher().launch(requestPermissions);
                                break;
                        }
                    }
                )
                .setNegativeButton(
                    refuseButtonLabel,
                    /**
                     * Deliver the current permission states.
                     */
                    (dialog, which) -> request.deliverResult(permissionMap)
                )
                .setCancelable(false)
                .show();


            // Buttons exist only after show(), so styling has to follow it. The cast assumes a
            // Material theme.
            final MaterialButton positiveButton = (MaterialButton) alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            // accentColor is 0 from the shorter overloads, which makes the text fully transparent.
            positiveButton.setTextColor(accentColor);
            ButtonColors.applyRippleColor(positiveButton, accentColor);

            final MaterialButton negativeButton = (MaterialButton) alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);
            negativeButton.setTextColor(accentColor);
            ButtonColors.applyRippleColor(negativeButton, accentColor);
        }
    }


    /**
     * Verify if a permission is granted.
     *
     * @param context    The application context.
     * @param permission The permission name.
     *
     * @return true if the permission is granted.
     */
    public boolean isPermissionGranted(final Context context, final String permission) {
        // Non-static although it uses no instance state.
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

}
