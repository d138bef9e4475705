/*
 * Plain stand-in for the Firebase Messaging library, which no package registry serves: only the
 * members this project calls, so that its code builds and runs without Google services.
 */
package com.google.firebase;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * The default app exists once the host app has called initializeApp; until then getInstance
 * throws, which the SDK reads as "Firebase is not configured".
 */
public final class FirebaseApp {
    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    @NonNull
    public static synchronized FirebaseApp initializeApp(@NonNull Context context) {
        // Always succeeds here; the real one gives null without Firebase options.
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }

    @NonNull
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process.");
        }
        return instance;
    }
}
