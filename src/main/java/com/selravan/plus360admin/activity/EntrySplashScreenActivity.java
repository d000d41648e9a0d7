/*
 * Shows a spinning splash image while the application configures its preference helper and then
 * its injector in a background task. When both calls return, it opens AutoConfigureActivity as a
 * new task and finishes itself, so back navigation does not return to the splash.
 */
package com.selravan.plus360admin.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.util.AccessControlUtil;

/**
 * Configures the preference helper and the injector in the background while showing a splash screen,
 * then hands the user off to the AutoConfigureActivity.
 */
public class EntrySplashScreenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        new AsyncTask<Void, Void, Void>() {
            // Read on the main thread in onPreExecute, before doInBackground uses it on the worker
            // thread.
            private MainApplication application;

            @Override
            protected void onPreExecute() {
                ImageView connectingImage = findViewById(R.id.connecting_image_spinner);
                Animation connectingAnimation = AnimationUtils.loadAnimation(EntrySplashScreenActivity.this, R.anim.spin_animation);
                connectingImage.startAnimation(connectingAnimation);
                this.application = (MainApplication)getApplication();
            }

            @Override
            protected Void doInBackground(Void... params) {
                // The preference helper is configured before the injector, matching the order of
                // these two calls.
                application.configurePreferenceHelper();
                application.configureInjector();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                Intent intent = AccessControlUtil.createScreenTransitionIntent(EntrySplashScreenActivity.this, AutoConfigureActivity.class);
                // FLAG_ACTIVITY_NEW_TASK replaces any earlier flags set on the transition intent.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                finish();
            }
        }.execute();
    }
}
