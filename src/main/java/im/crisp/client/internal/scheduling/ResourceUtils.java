package im.crisp.client.internal.scheduling;

import android.content.Context;
import android.content.res.Resources;

/**
 * Utility functions related to resources.
 */
public final class ResourceUtils {

    /**
     * Gets the device density.
     *
     * @param context Application context.
     *
     * @return Density as a `float`.
     */
    public static float getDensity(Context context) {
        return context.getResources().getDisplayMetrics().density;
    }

    /**
     * Converts pixel values into density-independent pixel (dp) ones.
     *
     * @param context Application context.
     * @param px      Pixel value.
     *
     * @return dp value as `int`.
     */
    public static int pxToDp(Context context, int px) {
        final float density = getDensity(context);
        // floor truncates toward lower values, for example 301 px at density 2.0 gives 150 dp.
        return (int) Math.floor(px / density);
    }

    /**
     * Converts density-independent pixel (dp) values into pixels ones.
     *
     * @param context Application context.
     * @param dp      dp value.
     *
     * @return px value as `int`.
     */
    public static int dpToPx(Context context, int dp) {
        final float density = getDensity(context);
        // At density 1.5, 3 dp becomes floor(4.5) = 4 px.
        return (int) Math.floor(dp * density);
    }

    /**
     * Reads the "crisp_is_rtl" bool resource by name. getBoolean throws
     * Resources.NotFoundException when the lookup returns 0.
     */
    public static boolean isRtl(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("crisp_is_rtl", "bool", context.getPackageName());
        return resources.getBoolean(resourceId);
    }

    /**
     * Returns 0 when no drawable resource with that name exists in the app package.
     */
    public static int getDrawableResId(Context context, String resourceName) {
        return context
            .getResources()
            .getIdentifier(
                resourceName,
                "drawable",
                context.getPackageName()
            );
    }

    /**
     * Returns 0 when no raw resource with that name exists.
     */
    public static int getRawResourceId(Context context, String resourceName) {
        return context
            .getResources()
            .getIdentifier(resourceName, "raw", context.getPackageName());
    }

    /**
     * Returns 0 when no string resource with that name exists. Callers that pass the id to
     * getString or makeText then fail.
     */
    public static int getStringResourceId(Context context, String resourceName) {
        return context
            .getResources()
            .getIdentifier(
                resourceName,
                "string",
                context.getPackageName()
            );
    }

    /**
     * Performs the same lookup as getDrawableResId.
     */
    public static int getDrawableResourceId(Context context, String resourceName) {
        return context
            .getResources()
            .getIdentifier(
                resourceName,
                "drawable",
                context.getPackageName()
            );
    }

}
