/*
 * Plain stand-in for the Firebase Messaging library, which no package registry serves: only the
 * members this project calls, so that its code builds and runs without Google services.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

/**
 * Service that receives push messages and new registration tokens; subclasses override the two
 * callbacks.
 */
public abstract class FirebaseMessagingService extends Service {

    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    public void onNewToken(@NonNull String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
