/*
 * Takes a district key, either typed in or read from the code query parameter of the launching
 * URI, and passes it to AccessControlFacade.autoconfigure in a background task. A success result
 * code sets the force-cache-update preference and opens LoginActivity. Any other result shows an
 * error dialog and raises a failure count kept in preferences; once MAX_AUTOCONFIG_FAILURES
 * failures are counted, the user is sent to ManualConfigureActivity instead. If a server URL is
 * already stored, the screen skips straight to login. A connectivity receiver, onResume and window
 * focus changes keep a no-network banner and the input controls in step with the network state.
 */
package com.selravan.plus360admin.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.broadcast.FinishActivityBroadcastReceiver;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.zalbenix.android.ioc.annotation.Autowired;

import org.springframework.util.StringUtils;

public class AutoConfigureActivity extends AbstractSplashScreenActivity {
    /**
     * Query parameter of the launching URI whose value becomes the district key.
     */
    private static final String PARAM_CODE = "code";
    /**
     * Failures tolerated before giving up on auto-configuration: stored counts 0, 1 and 2 still
     * show the error dialog.
     */
    private static final int MAX_AUTOCONFIG_FAILURES = 3;
    @Autowired
    private AccessControlFacade accessControlFacade;
    private EditText etDistrictKey;
    /**
     * Filled from the URI or the input field and passed as the single parameter of the
     * verification task.
     */
    private String districtKey;
    private FinishActivityBroadcastReceiver finishActivityBroadcastReceiver;
    private TextView networkIndicatorBanner;
    private Button verify;
    /**
     * Returns true only for the GO action, so any other editor action is left to the default
     * handling.
     */
    private TextView.OnEditorActionListener onImeSubmit = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_GO) {
                onDistrictVerifyClick(textView);
                handled = true;
            }
            return handled;
        }
    };
    /**
     * Re-runs the connection check on each connectivity broadcast, so the banner and controls
     * follow network changes while the screen is open.
     */
    private BroadcastReceiver networkStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            initializeConnectionState();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_autoconfigure);
        initializeFields();
        IntentFilter finishCreateIntentFilter = new IntentFilter();
        finishCreateIntentFilter.addAction(MainApplication.ACTION_CONFIGURE_SUCCESS);
        finishActivityBroadcastReceiver = new FinishActivityBroadcastReceiver(this);
        // Both receivers are registered before the branch below, so onDestroy can unregister both
        // even when this activity finishes at once.
        registerReceiver(finishActivityBroadcastReceiver, finishCreateIntentFilter, Context.RECEIVER_EXPORTED);
        IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkStateChangeReceiver, connectivityFilter, Context.RECEIVER_EXPORTED);

        PreferenceHelper preferenceHelper = new PreferenceHelper(this);
        String serverUrl = preferenceHelper.getString(R.string.pref_key_config_server_url);
        // A stored, non-empty server URL means configuration already happened, so the launching
        // URI is ignored and the user goes to login.
        if (serverUrl != null && serverUrl.length() > 0) {
            startActivity(AccessControlUtil.createScreenTransitionIntent(getApplicationContext(), LoginActivity.class));
            finish();
        } else {
            parseUriData(getIntent().getData());
        }
    }

    private void parseUriData(Uri uri) {
        if (uri != null) {
            districtKey = uri.getQueryParameter(PARAM_CODE);
            etDistrictKey.setText(districtKey);
            // Submits at once without a tap; the verify handler re-reads the field, so the text
            // set just above is what gets sent, and a URI without a code leaves the field empty
            // and only shows the blank hint.
            onDistrictVerifyClick(findViewById(R.id.autoconfig_input_districtkey));
        }
    }

    /**
     * Must run again after any setContentView, because the view references and the IME listener
     * belong to the layout that was inflated when it last ran.
     */
    private void initializeFields() {
        etDistrictKey = findViewById(R.id.autoconfig_input_districtkey);
        etDistrictKey.setOnEditorActionListener(onImeSubmit);
        networkIndicatorBanner = findViewById(R.id.autoconfig_label_no_network);
        verify = findViewById(R.id.autoconfig_button_verify);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(finishActivityBroadcastReceiver);
        unregisterReceiver(networkStateChangeReceiver);
    }

    /**
     * The result is one of the AccessControlFacade discovery codes, and each code picks a branch
     * in the success callback.
     */
    private void validateDistrict() {
        new ErrorHandlingAsyncTask<String, Void, Integer>(this) {
            @Override
            protected void onPreExecute() {
                showSplashScreen();
            }

            @Override
            protected Integer doInBackgroundAndCatchError(String... params) {
                return accessControlFacade.autoconfigure(params[0]);
            }

            @Override
            protected void onPostExecuteSuccess(Integer result) {
                // Only this code counts as configured; the force-cache-update flag is committed
                // before LoginActivity is started.
                if (result == AccessControlFacade.DISCOVERY_SERVICE_SUCCESS) {    // ideal response
                    SharedPreferences.Editor editor = new PreferenceHelper(getApplicationContext()).edit();
                    editor.putBoolean(getApplicationContext().getString(R.string.pref_key_force_cache_update), true);
                    editor.commit();
                    Intent nextIntent = AccessControlUtil.createScreenTransitionIntent(AutoConfigureActivity.this, LoginActivity.class);
                    startActivity(nextIntent);
                } else if (result == AccessControlFacade.DISCOVERY_SERVICE_CREDENTIALS) {    // invalid passkey
                    handleConfigureErrorResponse(R.string.autoconfigure_dialog_invalidpasskey);
                } else if (result == AccessControlFacade.DISCOVERY_SERVICE_CONNECTION_FAILURE) {     // no internet connection or server unreachable
                    // A connection failure and any unrecognised code show the same
                    // unreachable-server message, and both count toward the failure limit.
                    handleConfigureErrorResponse(R.string.autoconfigure_dialog_serverunreachable);
                } else {        // unknown error
                    handleConfigureErrorResponse(R.string.autoconfigure_dialog_serverunreachable);
                }
            }
        }.execute(districtKey);
    }

    /**
     * While fewer than MAX_AUTOCONFIG_FAILURES failures have been counted, the failure count is increased and an
     * error alert is shown. Once the limit is reached, the count is reset and the user is sent to the
     * ManualConfigureActivity.
     */
    private void handleConfigureErrorResponse(int errorMessageId) {
        PreferenceHelper preferenceHelper = new PreferenceHelper(getApplicationContext());
        SharedPreferences.Editor editor = preferenceHelper.edit();
        // The count lives in preferences, so failures add up across separate launches of this
        // screen, not just within one instance.
        int configFailureCount = preferenceHelper.getInt(R.string.pref_key_config_failures);
        if (configFailureCount < MAX_AUTOCONFIG_FAILURES) {
            // Inflating the layout again gives a fresh screen with new views; the old field
            // references stay stale until the dialog's OK calls initializeFields.
            setContentView(R.layout.activity_autoconfigure);
            // Worked example: stored counts 0, 1 and 2 become 1, 2 and 3 with a dialog each time;
            // the next failure reads 3, resets it to 0 and opens manual configuration.
            editor.putInt(getString(R.string.pref_key_config_failures), configFailureCount + 1);
            editor.commit();
            showLoginErrorDialog(getResources().getString(R.string.autoconfigure_dialog_error),
                    getResources().getString(errorMessageId));
        } else {
            // Resetting to 0 gives a later return to this screen the full number of attempts
            // again.
            editor.putInt(getString(R.string.pref_key_config_failures), 0);
            editor.commit();
            startActivity(AccessControlUtil.createScreenTransitionIntent(getApplicationContext(), ManualConfigureActivity.class));
        }
    }

    private void showLoginErrorDialog(String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(AutoConfigureActivity.this).create();
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        // Only OK closes it, since OK rebinds the fields to the layout set again before it.
        alertDialog.setCancelable(false);
        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.login_dialog_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogInterface, int i) {
                initializeFields();
            }
        });
        alertDialog.show();
    }

    /**
     * Also reached from the IME GO action and from the URI path, so the key always comes from the
     * current field text and not from the caller.
     */
    public void onDistrictVerifyClick(View v) {
        districtKey = getFieldValue(R.id.autoconfig_input_districtkey);
        /*
         * Check for a blank field here, since the keyboard's go action also triggers verification.
         */
        if (StringUtils.hasText(districtKey)) {
            InputMethodManager keyboard = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
            // The keyboard is hidden before the task starts so it does not stay over the screen
            // while verification runs.
            keyboard.hideSoftInputFromWindow(findViewById(R.id.autoconfig_input_districtkey).getWindowToken(), 0);
            validateDistrict();
        } else {
            ((TextView) findViewById(R.id.autoconfig_input_districtkey)).setHint(R.string.autoconfigure_hint_blank);
        }
    }

    /**
     * Called from onResume, focus changes and the connectivity receiver; the visibility checks run
     * the slide animation only on an actual change, so a repeated offline call leaves a visible
     * banner as it is.
     */
    private void initializeConnectionState() {
        if (!isNetworkConnected()) {
            if (networkIndicatorBanner.getVisibility() == View.GONE) {
                showNoNetwork();
            }
            // Input and the verify button stay disabled while offline, so no verification can
            // start without a network.
            etDistrictKey.setEnabled(false);
            verify.setEnabled(false);
        } else {
            if (networkIndicatorBanner.getVisibility() == View.VISIBLE) {
                hideNoNetwork();
            }
            etDistrictKey.setEnabled(true);
            verify.setEnabled(true);
        }
    }

    private boolean isNetworkConnected() {
        ConnectivityManager cm = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, which counts as
        // disconnected.
        return networkInfo != null && networkInfo.isConnected();
    }

    private void showNoNetwork() {
        Animation slideInFromLeftAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);
        networkIndicatorBanner.startAnimation(slideInFromLeftAnimation);
        networkIndicatorBanner.setVisibility(View.VISIBLE);
    }

    private void hideNoNetwork() {
        Animation slideOutToRightAnimation = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right);
        networkIndicatorBanner.startAnimation(slideOutToRightAnimation);
        networkIndicatorBanner.setVisibility(View.GONE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        initializeConnectionState();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        initializeConnectionState();
    }
}
