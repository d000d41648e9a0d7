/*
 * Stand-in for com.google.firebase.FirebaseApp of the Firebase Android SDK. The machines this app
 * is built and run on have no Firebase push service, so the SDK is not used. This class keeps
 * only what the app and the FirebaseMessaging stand-in need: the application context, handed
 * over when MainActivity initialises the app.
 */
package com.google.firebase;

import android.content.Context;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

public class FirebaseApp {

    private static final TaskCompletionSource<Void> initialized = new TaskCompletionSource<Void>();
    private static FirebaseApp instance;

    private final Context applicationContext;

    private FirebaseApp(final Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    public static synchronized FirebaseApp initializeApp(final Context context) {
        instance = new FirebaseApp(context.getApplicationContext());
        initialized.trySetResult(null);
        return instance;
    }

    /**
     * @throws IllegalStateException before initializeApp has been called
     */
    public static synchronized FirebaseApp getInstance() {
        if (instance == null) {
            throw new IllegalStateException("FirebaseApp.initializeApp(Context) has not been called");
        }
        return instance;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }

    /**
     * Stand-in only: completes when initializeApp is first called, so work that needs the context
     * can wait for it.
     */
    public static Task<Void> whenInitialized() {
        return initialized.getTask();
    }
}
