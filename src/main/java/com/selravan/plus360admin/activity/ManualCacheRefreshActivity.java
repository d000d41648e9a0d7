/*
 * Shows the splash layout with a spinning image while CachePopulationFacade repopulates the cache
 * for the current building in a background task. On success the activity finishes; on error it
 * shows an ErrorMessageDialog whose OK button finishes it. The back button does nothing, so the
 * screen can only close through one of these two paths.
 */
package com.selravan.plus360admin.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Menu;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.CachePopulationFacade;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.ui.ErrorMessageDialog;
import com.zalbenix.android.ioc.annotation.Autowired;

public class ManualCacheRefreshActivity extends AbstractActivity {
    @Autowired
    private CachePopulationFacade mCachePopulationFacade;
    /**
     * Built once per activity instance and started only from onCreate; a task instance like this
     * can execute only once.
     */
    private ErrorHandlingAsyncTask<Void, Void, Void> manualCacheRefreshTask = new ErrorHandlingAsyncTask<Void, Void, Void>(this) {
        @Override
        protected void onPreExecute() {
            // The spinner view comes from the splash layout set in onCreate before execute is
            // called.
            ImageView connectingImage = findViewById(R.id.connecting_image_spinner);
            Animation connectingAnimation = AnimationUtils.loadAnimation(ManualCacheRefreshActivity.this, R.anim.spin_animation);
            connectingImage.startAnimation(connectingAnimation);
        }

        @Override
        protected Void doInBackgroundAndCatchError(Void... params) {
            mCachePopulationFacade.repopulateCacheForCurrentBuilding();
            return null;
        }

        @Override
        protected void onPostExecuteSuccess(Void result) {
            finish();
        }

        @Override
        protected void onPostExecuteError(Void result, Exception error) {
            // The activity stays open behind the dialog until OK is pressed.
            DialogInterface.OnClickListener okClickListener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };
            ErrorMessageDialog dialog = new ErrorMessageDialog(R.string.error_title, R.string.error_other, okClickListener);
            dialog.show(getSupportFragmentManager(), getClass().getName());
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        manualCacheRefreshTask.execute();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any items to the menu.
        return true;
    }

    /**
     * Empty on purpose of this screen's flow: back is ignored while the refresh runs.
     */
    @Override
    public void onBackPressed() {
    }
}
