package im.crisp.client.internal.scheduling;

import androidx.fragment.app.Fragment;

/**
 * Fragment state helpers.
 */
public final class FragmentUtils {

    /**
     * Returns whether {@code fragment} is still attached to its
     * activity <em>and</em> has a non-null context.
     *
     * @param fragment the {@link Fragment} to check; must not be {@code null}
     * @return {@code true} if the fragment is added <strong>and</strong> has a non-null
     *         context; {@code false} otherwise
     */
    public static boolean isFragmentActive(Fragment fragment) {
        // Both conditions are checked, because a fragment can report isAdded() while getContext()
        // is already null during teardown.
        return fragment.isAdded() && fragment.getContext() != null;
    }
}
