/*
 * Plain stand-in for the Firebase Messaging library, which no package registry serves: only the
 * members this project calls, so that its code builds and runs without Google services.
 */
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<TResult> {
    void onComplete(@NonNull Task<TResult> task);
}
