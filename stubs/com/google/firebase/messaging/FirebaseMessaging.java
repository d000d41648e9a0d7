/*
 * Stand-in for com.google.firebase.messaging.FirebaseMessaging of the Firebase Android SDK. The
 * machines this app is built and run on have no Firebase push service. Instead of a registration
 * token from that service, getToken gives a random id made once per install and kept in the
 * app's SharedPreferences, in a file of this stand-in.
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    private static final String PREFERENCES_FILE = "firebase_messaging_stand_in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /**
     * The task completes on the main thread once FirebaseApp has been initialised, which may be
     * after this call returns.
     */
    public Task<String> getToken() {
        return FirebaseApp.whenInitialized().continueWith(new Continuation<Void, String>() {
            @Override
            public String then(final Task<Void> task) {
                return getOrCreateToken(FirebaseApp.getInstance().getApplicationContext());
            }
        });
    }

    private static synchronized String getOrCreateToken(final Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.edit().putString(KEY_TOKEN, token).apply();
        }
        return token;
    }
}
