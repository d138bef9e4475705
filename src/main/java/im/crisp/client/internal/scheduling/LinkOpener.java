package im.crisp.client.internal.scheduling;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

public final class LinkOpener {

    /**
     * normalizeScheme lowercases the scheme, so "FILE:" and "CONTENT:" are still refused.
     */
    public static boolean openLink(Context context, String link){
        return openLink(context, Uri.parse(link).normalizeScheme());
    }

    /**
     * Opens a link in an external application. File and content links are refused, so no app is
     * handed this app's files or the read grant on its providers.
     *
     * @param context The {@code Context} in use
     * @param uri {@link Uri} to open
     */
    public static boolean openLink(Context context, Uri uri) {
        // Stays false for file and content URIs and when launching fails, which leads to the toast
        // below.
        boolean succeed = false;

        // Launch with the action view intent
        if (!"file".equals(uri.getScheme()) && !"content".equals(uri.getScheme())) {
            Intent action = new Intent(Intent.ACTION_VIEW, uri);

            // Tell the browser which application opened the link.
            action.putExtra("com.android.browser.application_id", context.getPackageName());

            // Required to allow temporary access to the uri
            action.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                context.startActivity(action);
                succeed = true;
            } catch (SecurityException exception) {
            } catch (ActivityNotFoundException exception) {
            }
        }

        if (!succeed) {
            Toast
                .makeText(
                    context,
                    ResourceUtils.getStringResourceId(context, "crisp_link_open_failure"),
                    Toast.LENGTH_LONG
                )
                .show();
        }

        return succeed;
    }
}
