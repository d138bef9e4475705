/*
 * Plain stand-in for the Firebase Messaging library, which no package registry serves: only the
 * members this project calls, so that its code builds and runs without Google services.
 */
package com.google.firebase.messaging;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.io.IOException;

/**
 * There is no messaging backend behind this stand-in, so no registration token can be issued:
 * getToken fails the way the real library does on a device without Google Play services. Tokens
 * reach the SDK through FirebaseMessagingService.onNewToken instead.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    @NonNull
    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void setAutoInitEnabled(boolean enable) {
        // No backend to register with automatically.
    }

    @NonNull
    public Task<String> getToken() {
        return new Task<>(null, new IOException("SERVICE_NOT_AVAILABLE"));
    }
}
