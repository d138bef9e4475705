package im.crisp.client.internal.scheduling;

import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public final class KeyboardUtils {

    public static void hideKeyboard(View view) {
        // Ensure there is a view given as parameter.
        final Context context = (view != null) ? view.getContext() : null;

        if (context != null) {
            final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            // imm is not null-checked.
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * <p>
     * Informs if the device has a hardware keyboard which is currently not hidden.
     * </p>
     *
     * @see android.content.res.Configuration#HARDKEYBOARDHIDDEN_NO
     * @see android.content.res.Configuration#HARDKEYBOARDHIDDEN_YES
     *
     * @see android.content.res.Configuration#KEYBOARD_UNDEFINED
     * @see android.content.res.Configuration#KEYBOARD_NOKEYS
     * @see android.content.res.Configuration#KEYBOARD_QWERTY
     * @see android.content.res.Configuration#KEYBOARD_12KEY
     *
     * @return `true` if a hardware keyboard is available and not hidden.
     */
    public static boolean hasVisibleHardwareKeyboard(View view) {
        // Ensure there is a context inside the view
        final Context context = view.getContext();
        // view itself must not be null, unlike in hideKeyboard.
        if (context == null){
            return false;
        }
        return hasVisibleHardwareKeyboard(context);
    }

    public static void showKeyboard(View view) {
        final Context context = view.getContext();
        // The soft keyboard is requested only when no visible hardware keyboard is detected.
        if (context != null && !hasVisibleHardwareKeyboard(context)) {
            final InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private static boolean hasVisibleHardwareKeyboard(Context context) {
        final Configuration config = context.getResources().getConfiguration();
        // true means a hardware keyboard is present and not hidden.
        return config.keyboard != Configuration.KEYBOARD_NOKEYS
            && config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
    }

}
