/*
 * Shows a spinning image while a task resets permissions and fills the offline data, then
 * reconfigures the application's injector, logs out and closes. If the task fails instead, it
 * clears the stored offline settings, resets permissions, reconfigures the injector and shows an
 * error dialog; logging out and closing wait until that dialog's button is pressed. The task
 * starts from onCreate once the splash layout is set, and the back key does nothing, so the user
 * cannot leave while loading runs.
 */
package com.selravan.plus360admin.activity;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.facade.OfflineDataFacade;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.ui.ErrorMessageDialog;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.zalbenix.android.ioc.annotation.Autowired;

/**
 * Activity that loads required offline data.
 */
public class OfflineLoadActivity extends AbstractActivity {

    @Autowired
    private AccessControlFacade accessControlFacade;
    @Autowired
    private OfflineDataFacade offlineDataFacade;

    /**
     * Built as a field initializer, so each activity instance gets its own task. An
     * AsyncTask-style task can be executed only once.
     */
    private ErrorHandlingAsyncTask<Void, Void, Void> offlineLoadTask = new ErrorHandlingAsyncTask<Void, Void, Void>(this) {

        /**
         * Starts animation.
         */
        @Override
        protected void onPreExecute() {
            // The spinner view comes from activity_splash, so this needs setContentView in
            // onCreate to have run before execute().
            ImageView imageView = (ImageView) findViewById(R.id.connecting_image_spinner);
            Animation spinAnimation =
                    AnimationUtils.loadAnimation(OfflineLoadActivity.this,
                            R.anim.spin_animation);
            imageView.startAnimation(spinAnimation);
        }

        /**
         * Loads offline data.
         * @param params Param data.
         * @return Null param.
         */
        @Override
        protected Void doInBackgroundAndCatchError(Void... params) {
            // Permissions are reset before the offline data is filled, and the two calls run in
            // that order.
            accessControlFacade.resetPermissions();
            offlineDataFacade.populateOfflineData();
            return null;
        }

        /**
         * Reconfigures the injector, logs out and closes this activity.
         * @param result Unused parameter.
         */
        @Override
        protected void onPostExecuteSuccess(Void result) {
            ((MainApplication) getApplication()).configureInjector();
            // Clear the user credentials.
            accessControlFacade.logout();

            // Finishes without calling setResult.
            OfflineLoadActivity.this.finish();
        }

        /**
         * Disables offline mode and shows an error dialog, then logs out and
         * closes this activity.
         *
         * @param result Unused.
         * @param exception Error that occurred.
         */
        @Override
        protected void onPostExecuteError(Void result, final Exception exception) {
            // Clear the offline settings.
            SharedPreferences.Editor editHelper = new PreferenceHelper(OfflineLoadActivity.this).edit();
            // On Android, putting a null string for a key removes that key. The PIN and expiry are
            // dropped and the offline flag is set to false.
            editHelper.putString(getString(R.string.pref_key_offline_pin), null);
            editHelper.putString(getString(R.string.pref_key_offline_expires), null);
            editHelper.putBoolean(getString(R.string.pref_key_offline_enabled), false);
            // commit() writes the preferences synchronously, so the cleared settings are stored
            // before the dialog appears.
            editHelper.commit();

            // Reset permissions.
            accessControlFacade.resetPermissions();
            ((MainApplication) getApplication()).configureInjector();

            // Logout and finish are deferred to the dialog button, so the error stays on screen
            // until the user acknowledges it.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    // Close the dialog.
                    dialog.dismiss();
                    // Clear the user credentials.
                    accessControlFacade.logout();
                    OfflineLoadActivity.this.finish();
                }
            };
            ErrorMessageDialog dialog = new ErrorMessageDialog(R.string.error_title,
                    R.string.error_other, dialogClickListener);
            // The class name serves as the fragment tag.
            dialog.show(getSupportFragmentManager(), getClass().getName());
        }
    };

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Runs after setContentView so that onPreExecute can find the spinner.
        offlineLoadTask.execute();
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items, so no menu entries are created here.
        return true;
    }

    /**
     * Ignores the back key.
     */
    @Override
    public void onBackPressed() {
        // no-op
    }
}
