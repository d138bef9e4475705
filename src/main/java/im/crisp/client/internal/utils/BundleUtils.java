package im.crisp.client.internal.utils;

import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public final class BundleUtils {
    /**
     * The typed getter exists from API 33 (Tiramisu); older versions use the untyped one.
     */
    @Nullable
    @SuppressWarnings("deprecation")
    public static <T extends Parcelable> T getParcelable(@NonNull Bundle bundle, @Nullable String key, @NonNull Class<T> clazz) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The typed getter also checks that the stored object is of the given class.
            return bundle.getParcelable(key, clazz);
        }
        // The untyped getter returns whatever is stored. An object of another class fails only at
        // the caller's assignment.
        return bundle.getParcelable(key);
    }
}
