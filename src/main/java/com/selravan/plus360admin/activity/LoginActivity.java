/*
 * Runs the login screen. On each resume it either skips straight to the main activity when the
 * stored token is still valid, or builds the login layout and fetches the authentication
 * configurations in the background to choose between the username/password form and a list of OIDC
 * buttons. Password login runs on a background task that retries, resets permissions and refreshes
 * caches, then checks Play Services and launches MainActivity; in offline mode a PIN is checked on
 * the UI thread instead. OIDC login comes back through onActivityResult, swaps the code for
 * tokens, initializes the server session, stores the auth state in preferences and then runs
 * authenticatedLogin. A connectivity receiver and window focus changes re-apply the enabled state
 * of the inputs once authCheckDone is set, and the stored login type and logout-state preferences
 * steer which view getAuthConfigs and determineLoginType pick.
 */
package com.selravan.plus360admin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.adapter.AuthButtonListAdapter;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.facade.CachePopulationFacade;
import com.selravan.plus360admin.model.AuthConfig;
import com.selravan.plus360admin.model.dto.AuthenticatedUserResponse;
import com.selravan.plus360admin.service.GCMIntentService;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.GCMUtil;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.zalbenix.android.ioc.annotation.Autowired;

import java.util.ArrayList;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;
import net.openid.appauth.AuthorizationResponse;
import net.openid.appauth.AuthorizationService;
import net.openid.appauth.TokenResponse;

import org.springframework.util.StringUtils;

/*
 * The login activity is responsible for
 * authenticating a user, initializing
 * caches, and transferring to the main
 * activity.
 */
public class LoginActivity extends AbstractSplashScreenActivity {

    /**
     * Log tag for the OIDC result handling in onActivityResult.
     */
    private static final String TAG = "LoginActivity";
    /**
     * Size in scaled pixels applied to a field when showCredentialHints marks it as empty.
     */
    private static final float TEXT_SIZE = 17;
    /**
     * Only the presence of this extra on the launching intent is checked; its value is never read.
     */
    public static final String START_FROM_NOTIFICATION = "com.selravan.plus360admin.START_FROM_NOTIFICATION";

    /**
     * Picks initial activity code 2 instead of 1 for MainActivity, and allows the notification id
     * to be forwarded.
     */
    private boolean willStartFromNotification;
    // Flag to indicate whether or not
    // we have performed the check
    // to see if we can do a quick login.
    private boolean authCheckDone = false;

    private Button btnLogin;
    private Button selectNewLoginType;
    private EditText tvPassword;
    private EditText tvUserName;
    private TextView tvPasswordLabel;
    private TextView tvNetworkIndicatorBanner;
    private TextView tvOfflineIndicatorBanner;
    /**
     * Each receiver added here is unregistered in onDestroy; onCreate adds the network receiver.
     */
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<>();
    /**
     * Set only in the non-OIDC branch of setupLoginScreen and used by the IME listener, the tasks
     * and showStandardLogin, so those paths need setupLoginScreen to have run first.
     */
    private Context context;
    private View progressSpinner;
    private View authenticationSelectionView;
    private View standardLoginView;
    private ListView authConfigListView;
    private AuthButtonListAdapter authButtonListAdapter;
    private Intent logoutIntent;

    /**
     * OIDC failure text; showLoginErrorDialog shows it in place of its own argument and then
     * clears it.
     */
    private String authResponseError = null;
    /**
     * Created in onCreate; holds the login type and logout-state keys that getAuthConfigs and
     * determineLoginType read.
     */
    private PreferenceHelper prefHelper;
    /**
     * Performs the OIDC token exchange; released in onDestroy.
     */
    private AuthorizationService authService;
    /**
     * New for each activity instance; updated with the authorization and token responses and
     * serialized to preferences after the server accepts the tokens.
     */
    private AuthState authState;
    /**
     * Non-null after accessControlFacade.init succeeds; onPostExecuteSuccess uses this to decide
     * between authenticatedLogin and an error dialog.
     */
    private AuthenticatedUserResponse authResponse;
    /**
     * Filled by getAuthConfigs' background fetch; stays null when getAuthConfigs takes its
     * stored-login-type shortcut first, which determineLoginType treats like an empty list.
     */
    private List<AuthConfig> authConfigs;

    /**
     * When true, setupLoginScreen keeps the current views and shows the splash instead of
     * rebuilding the layout, then clears the flag.
     */
    public boolean returningFromOIDC = false;

    /**
     * Used for password, PIN and token checks, permission resets, config fetching and OIDC server
     * init.
     */
    @Autowired
    private AccessControlFacade accessControlFacade;

    /**
     * Rebuilds the permission cache and the building cache and fetches missing student images
     * during login.
     */
    @Autowired
    private CachePopulationFacade cachePopulationFacade;

    /**
     * Read from resources in setupLoginScreen; showCredentialHints paints empty-field hints with
     * it.
     */
    private int hintTextColor;

    /**
     * No layout is set here; views are created later by setupLoginScreen from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must be read here because launchMainActivity later relies on it.
        willStartFromNotification = getIntent().hasExtra(START_FROM_NOTIFICATION);

        IntentFilter connectivityIntentFilter =
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered before any views exist; the receiver waits for authCheckDone so it cannot
        // touch unbound fields.
        registerReceiver(networkStateChangeReceiver, connectivityIntentFilter);
        // Recorded so onDestroy can unregister it.
        registeredReceivers.add(networkStateChangeReceiver);
        prefHelper = new PreferenceHelper(this);
        authService = new AuthorizationService(this);
        // A fresh state means every OIDC login in this instance starts from no stored tokens.
        authState = new AuthState();
    }

    /**
     * Called from onResume whenever the login UI is needed, so the layout is rebuilt on each such
     * resume unless an OIDC return is pending.
     */
    private void setupLoginScreen(){
        if(returningFromOIDC){
            showSplashScreen();
            returningFromOIDC = false;
        }
        else {


            // Replacing the layout drops the old views, so initializeFields must run before any
            // field is used.
            setContentView(R.layout.activity_login);
            context = this;

            // Initialize all fields.
            initializeFields();

            Intent intent = new Intent();
            intent.setAction(MainApplication.ACTION_CONFIGURE_SUCCESS);
            // Sent each time the login layout is built.
            sendBroadcast(intent);

            PreferenceHelper pref = new PreferenceHelper(this);
            // Restores the remembered username; the local variable points at the same view as the
            // field.
            if (pref.getBoolean(R.string.pref_key_remember_username)) {
                EditText tvUserName = (EditText) findViewById(R.id.login_edittext_username);
                tvUserName.setText(pref
                        .getString(R.string.pref_key_username));
            }

            hintTextColor = context.getResources().getColor(
                    R.color.login_hint_error);

            // GO on the password keyboard is routed through onImeSubmit to onLoginClick.
            tvPassword.setImeOptions(EditorInfo.IME_ACTION_GO);
            tvPassword.setOnEditorActionListener(onImeSubmit);

            // Determine login type to show according SSO configurations
            getAuthConfigs();
        }
    }

    /**
     * Rebinds every view field to the current layout; it has to run after each setContentView and
     * is run again by the error dialog's OK button.
     */
    private void initializeFields() {

        // Offline in red text.
        tvOfflineIndicatorBanner = (TextView) findViewById(R.id.login_label_offline);

        // No network
        tvNetworkIndicatorBanner = (TextView) findViewById(R.id.login_label_no_network);

        // Password field.
        tvPassword = (EditText) findViewById(R.id.login_edittext_password);

        // Username field.
        tvUserName = (EditText) findViewById(R.id.login_edittext_username);

        // Password label
        tvPasswordLabel = (TextView) findViewById(R.id.login_label_password);

        // Login button.
        btnLogin = (Button) findViewById(R.id.login_button_login);

        // Standard login view
        standardLoginView = findViewById(R.id.standardLogin);

        // Authentication selection view
        authenticationSelectionView = findViewById(R.id.authenticationSelection);

        // The OIDC button list uses the platform list id.
        authConfigListView = (ListView) findViewById(android.R.id.list);

        selectNewLoginType = (Button) findViewById(R.id.selectNewLoginType);

        progressSpinner = findViewById(R.id.progressSpinner);
    }

    /**
     * Offline mode takes precedence: it only changes the banner and the password label, leaving
     * the inputs in whatever enabled state they already have. Otherwise a missing network disables
     * every input, including the OIDC buttons, and a present one enables them all. The network
     * banner is animated only when its visibility really changes, so repeated calls from focus
     * changes and broadcasts do not replay it.
     */
    private void initializeConnectionState() {
        if (isOfflineMode()) {
            showOfflineMode();
        } else {
            hideOfflineMode();

            if (!isNetworkConnected()) {
                if (tvNetworkIndicatorBanner.getVisibility() == View.GONE) {
                    showNoNetwork();
                }

                tvPassword.setEnabled(false);
                tvUserName.setEnabled(false);
                btnLogin.setEnabled(false);
                selectNewLoginType.setEnabled(false);
                // Clears the OIDC buttons' enabled state as well, so no login path stays open
                // without a network.
                updateOIDCButtonState(false);
            } else {
                if (tvNetworkIndicatorBanner.getVisibility() == View.VISIBLE) {
                    hideNoNetwork();
                }
                tvPassword.setEnabled(true);
                tvUserName.setEnabled(true);
                btnLogin.setEnabled(true);
                selectNewLoginType.setEnabled(true);
                updateOIDCButtonState(true);
            }
        }
    }

    /**
     * Read on each call, so a mode change takes effect at the next login attempt or connection
     * refresh.
     */
    private boolean isOfflineMode() {
        return getAccessControlFacade().isOfflineModeEnabled();
    }

    /**
     * The label switches to PIN because offline login in onLoginClick checks a PIN with
     * loginWithPin.
     */
    private void showOfflineMode() {
        final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);
        // Animates only when the banner is not already visible, to avoid repeating the slide-in.
        if (tvOfflineIndicatorBanner.getVisibility() != View.VISIBLE) {
            tvOfflineIndicatorBanner.startAnimation(fadeIn);
            tvOfflineIndicatorBanner.setVisibility(View.VISIBLE);
        }
        tvPasswordLabel.setText(getString(R.string.login_label_pin));
    }

    /**
     * Animates and restores the password label on every call, whatever the banner's current
     * visibility.
     */
    private void hideOfflineMode() {
        final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right);
        tvOfflineIndicatorBanner.startAnimation(fadeOut);
        tvOfflineIndicatorBanner.setVisibility(View.GONE);
        tvPasswordLabel.setText(getString(R.string.login_label_password));
    }

    private void showNoNetwork() {
        final Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.slide_in_from_left);

        tvNetworkIndicatorBanner.startAnimation(fadeIn);
        tvNetworkIndicatorBanner.setVisibility(View.VISIBLE);
    }

    private void hideNoNetwork() {
        final Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.slide_out_to_right);

        tvNetworkIndicatorBanner.startAnimation(fadeOut);
        tvNetworkIndicatorBanner.setVisibility(View.GONE);
    }

    /**
     * Delegate login information to the access control facade.
     * If the facade reports a failed connection (3), retry
     * up to three attempts in total.
     */
    private int isValidLogin(String username, String password) {

        // The loop runs at least once, so this starting value is always overwritten before it is
        // returned.
        int success = 2;

        for (int i = 0; i < 3; i++) {
            // if this isn't the first try, sleep 2 seconds
            if (i > 0) {
                try {
                    // An interrupt ends the wait early and the next attempt goes ahead at once.
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException ie) {
                }
            }

            success = this.accessControlFacade.loginWithPassword(username, password);

            // if we have successful connection regardless to success then break
            if (success != 3) {
                break;
            }
        }

        return success;
    }

    /**
     * Called when either field fails hasText. Only fields that are null or zero-length get a hint,
     * so a username of two spaces fails hasText, has length 2 and gets no hint.
     */
    private void showCredentialHints(String username, String password) {

        if (username == null || username.length() <= 0) {
            tvUserName.setHintTextColor(hintTextColor);
            tvUserName.setTextSize(TypedValue.COMPLEX_UNIT_SP, LoginActivity.TEXT_SIZE);
            tvUserName.setTypeface(null, Typeface.NORMAL);
            tvUserName.setHint(getResources().getString(
                    R.string.login_hint_invalidusername));
        }

        if (password == null || password.length() <= 0) {
            tvPassword.setHintTextColor(hintTextColor);
            tvPassword.setTextSize(TypedValue.COMPLEX_UNIT_SP, LoginActivity.TEXT_SIZE);
            tvPassword.setTypeface(null, Typeface.NORMAL);
            tvPassword.setHint(getResources().getString(
                    R.string.login_hint_invalidpassword));
        }
    }

    /**
     * serverError is a string resource id used when no OIDC error text is pending.
     */
    public void showLoginErrorDialog(int serverError) {

        AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setTitle(getString(R.string.login_dialog_title));
        // Only OK closes it, since OK rebinds the fields to the layout set again before it.
        dialog.setCancelable(false);

        // A pending OIDC error text takes priority over serverError. It is shown once, then
        // cleared.
        String message = authResponseError;
        // Cleared before showing so a later unrelated failure does not reuse the OIDC message.
        authResponseError = null;
        if(message != null){
            dialog.setMessage(message);
        }
        else {
            // handle each error type accordingly
            dialog.setMessage(getString(serverError));
        }

        // OK runs on the UI thread after the dialog closes, rebuilding view references and the
        // choice of login view.
        dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                getString(R.string.login_dialog_ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // The views are looked up again, their connection state (offline banner,
                        // PIN label) is set again and the GO handler is rebound before the login
                        // type is recomputed from the configurations already held.
                        initializeFields();
                        // Reapplies offline and network state before the login type is recomputed.
                        initializeConnectionState();

                        tvPassword.setImeOptions(EditorInfo.IME_ACTION_GO);
                        tvPassword.setOnEditorActionListener(onImeSubmit);

                        // let's go back and forth between auth types
                        determineLoginType(authConfigs);
                    }
                }
        );

        // Non-cancelable, so the OK handler is the only way out of the dialog.
        dialog.show();
    }

    /**
     * Launch the main activity and
     * finish this one.
     */
    private void launchMainActivity() {
        // Code 2 for EXTRA_INITIAL_ACTIVITY marks a notification start, 1 a normal start.
        Intent nextIntent = AccessControlUtil.createScreenTransitionIntent(this, MainActivity.class);
        nextIntent.putExtra(MainActivity.EXTRA_INITIAL_ACTIVITY, willStartFromNotification ? 2 : 1);
        // These flags let the launch reuse an existing MainActivity on top of the stack.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // The notification id is forwarded only when both the notification flag and the id extra
        // are present.
        if (willStartFromNotification && getIntent().hasExtra(GCMIntentService.INTENT_EXTRA_KEY_NOTIFICATION_ID)) {
            nextIntent.putExtra(GCMIntentService.INTENT_EXTRA_KEY_NOTIFICATION_ID,
                    getIntent().getStringExtra(GCMIntentService.INTENT_EXTRA_KEY_NOTIFICATION_ID));
        }
        startActivity(nextIntent);
        // Finishing removes the login screen from the back stack.
        finish();
    }

    /**
     * Only IME_ACTION_GO is consumed; any other action returns false so the default editor
     * handling still runs.
     */
    private TextView.OnEditorActionListener onImeSubmit = new TextView.OnEditorActionListener() {
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;

            if (actionId == EditorInfo.IME_ACTION_GO) {
                // Dismiss keyboard.
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard for the focused view before the login starts.
                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);

                // Passes the edited view in place of the button, so onLoginClick must not depend
                // on which view it gets.
                onLoginClick(v);
                handled = true;
            }

            return handled;
        }
    };

    /**
     * Online, the check runs in a background task that shows the splash; offline, loginWithPin
     * runs on the UI thread with no splash. Empty or whitespace-only input only shows hints.
     */
    public void onLoginClick(View v) {
        String username = getFieldValue(R.id.login_edittext_username);
        String password = getFieldValue(R.id.login_edittext_password);

        // Perform auth check and login account.
        if (StringUtils.hasText(username) && StringUtils.hasText(password)) {
            if (!isOfflineMode()) {
                // Uses GCMCheckTask so onPostExecute can hand this activity to GCMUtil.
                GCMCheckTask<String, Void, Integer> loginTask = new GCMCheckTask<String, Void, Integer>(this) {
                    // Set only by the catch in doInBackground; onPostExecute uses it to override a
                    // good result code.
                    private Exception exception;

                    @Override
                    protected void onPreExecute() {
                        showSplashScreen();
                    }

                    @Override
                    protected Integer doInBackground(String... params) {
                        // params holds username then password, in the order passed to execute
                        // below.
                        int success = isValidLogin(params[0], params[1]);

                        // 0: logged in, 1: PIN required
                        if (success == 0 || success == 1) {
                            // Preseed the permission cache so widget views & adapters
                            // we construct on the UI thread do not block
                            final PreferenceHelper pref = new PreferenceHelper(context);

                            // Read before the cache steps, so clearing the flag below does not
                            // change this run's choice.
                            boolean forceCacheUpdate = pref
                                    .getBoolean(R.string.pref_key_force_cache_update);

                            try {
                                // over here we must first reset the permissions because there could be a
                                // student/staff cached account info present
                                accessControlFacade.resetPermissions();

                                // now that we have reset the permissions, we need populate
                                // the permission cache, which was either deleted, or does
                                // not exist.
                                cachePopulationFacade.populatePermissionCache();

                                // Code 0 does a full repopulate only when due or forced, otherwise
                                // it just fetches missing images; code 1 always repopulates.
                                // Example: code 0, not due, not forced, gives images only; code 0
                                // and forced repopulates and clears the flag.
                                if (success == 0) {
                                    boolean isDueForUpdate = cachePopulationFacade.isDueForCacheUpdate();

                                    if (!isDueForUpdate && !forceCacheUpdate) {
                                        cachePopulationFacade.downloadMissingStudentImages();
                                    } else {
                                        cachePopulationFacade.repopulateCacheForCurrentBuilding();
                                        if (forceCacheUpdate) {
                                            // The flag is cleared only after the repopulate
                                            // returns, so a throw in the repopulate leaves it set
                                            // for the next login.
                                            SharedPreferences.Editor editor = pref.edit();
                                            editor.putBoolean(context
                                                    .getString(R.string.pref_key_force_cache_update), false);
                                            editor.commit();
                                        }
                                    }
                                } else if (success == 1) {
                                    // Code 1 repopulates whether or not the cache is due.
                                    cachePopulationFacade.repopulateCacheForCurrentBuilding();
                                    if (forceCacheUpdate) {
                                        SharedPreferences.Editor editor = pref.edit();
                                        editor.putBoolean(context
                                                .getString(R.string.pref_key_force_cache_update), false);
                                        editor.commit();
                                    }
                                }
                            } catch (Exception e) {
                                // The permission and cache update steps are inside this try. The
                                // saved exception is reported in onPostExecute.
                                exception = e;
                            }
                        }

                        // The code is returned unchanged; a cache failure is signalled through the
                        // exception field.
                        return success;
                    }

                    @Override
                    protected void onPostExecute(Integer success) {

                        // Codes 0 and 1 go on to the main activity only when the cache update did
                        // not throw.
                        if (!(exception == null && (success == 0 || success == 1))) {
                            hideSplashScreen();

                            // Exception is checked first so a cache failure is reported before the
                            // login code.
                            int messageId = exception != null
                                    ? R.string.login_dialog_message_unexpected_error
                                    : success == 2
                                    ? R.string.login_dialog_message_invalid
                                    : R.string.login_dialog_message_server_error;

                            showLoginErrorDialog(messageId);
                        } else {
                            // Only AVAILABLE and UNAVAILABLE launch the main activity; AVAILABLE
                            // also registers for push messages first.
                            GCMUtil playServicesCheckUtil = new GCMUtil(context, activity);
                            switch(playServicesCheckUtil.hasPlayServices()){
                                case AVAILABLE:
                                    playServicesCheckUtil.register();
                                    Log.v("gcm", "HAS PLAY SERVICES");
                                    launchMainActivity();
                                    break;
                                case UNAVAILABLE:
                                    Log.v("gcm", "NO PLAY SERVICES");
                                    launchMainActivity();

                            }

                        }

                        // Runs on both outcomes, so the stored login type becomes the legacy label
                        // after every password attempt.
                        showStandardLogin();
                    }
                };

                // Starting the task returns at once; the result arrives in onPostExecute on the UI
                // thread.
                loginTask.execute(username, password);
            } else {
                // The PIN check blocks the UI thread until the facade answers.
                if (accessControlFacade.loginWithPin(username, password)) {
                    launchMainActivity();
                } else {
                    // user credentials invalid

                    hideSplashScreen();
                    // Offline failures are always reported as invalid credentials.
                    showLoginErrorDialog(R.string.login_dialog_message_invalid);
                }
            }
        } else {
            // Reached when either field is null, empty or whitespace-only.
            showCredentialHints(username, password);
        }
    }

    /**
     * Takes a shortcut when a login type is stored and no logout state is pending, reusing the
     * configs held in memory (null in a new instance) instead of fetching. Otherwise it fetches in
     * the background, saves whether the switch-login button applies, and then picks the view.
     */
    private void getAuthConfigs() {
        if(prefHelper.getString(R.string.pref_key_login_auth_type) != null && prefHelper.getString(R.string.pref_key_login_auth_state_for_logout) == null){
            determineLoginType(authConfigs);
        } else {
        ErrorHandlingAsyncTask task =
                new ErrorHandlingAsyncTask<Object, Void, Void>(context) {
                    @Override
                    protected void onPreExecute() {
                        // The spinner covers the fetch and is hidden on both success and error.
                        progressSpinner.setVisibility(View.VISIBLE);
                    }

                    @Override
                    protected Void doInBackgroundAndCatchError(Object... params) {
                        // Assigned on the background thread and read in onPostExecuteSuccess after
                        // the task completes.
                        LoginActivity.this.authConfigs = accessControlFacade.getAuthConfigs();
                        SharedPreferences.Editor prefEditor = prefHelper.edit();
                        // Show select login button in settings when there are more than one authentication mechanism configured.
                        if(LoginActivity.this.authConfigs == null || LoginActivity.this.authConfigs.size() == 0 ||
                                (LoginActivity.this.authConfigs.size() == 1 && AuthButtonListAdapter.LEGACY_LABEL.equals(LoginActivity.this.authConfigs.get(0).getAuthType()))){
                            // True when only standard login is possible. showStandardLogin shows
                            // the switch button only when this is false. Example: [legacy] stores
                            // true and the button stays hidden; [legacy, OIDC] stores false and
                            // the button is shown.
                            prefEditor.putBoolean(context.getString(R.string.pref_key_show_select_new_login_type_button), true);
                        }else {
                            prefEditor.putBoolean(context.getString(R.string.pref_key_show_select_new_login_type_button), false);
                        }
                        // Written before determineLoginType runs, so showStandardLogin sees the
                        // new value.
                        prefEditor.commit();
                        return null;
                    }

                    @Override
                    protected void onPostExecuteSuccess(Void result) {
                        progressSpinner.setVisibility(View.GONE);
                        determineLoginType(authConfigs);
                    }

                    @Override
                    protected void onPostExecuteError(Void result, Exception exception) {
                        progressSpinner.setVisibility(View.GONE);
                        // The OK button then calls determineLoginType with whatever configs were
                        // held before the failure.
                        showLoginErrorDialog(R.string.login_dialog_message_unexpected_error);
                    }
                };

        registerTask(task.execute());
        }
    }

    /**
     * Inner AsyncTask base that keeps the activity passed to it; the login tasks hand that
     * activity to GCMUtil.
     */
    public abstract class GCMCheckTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {

        public Activity activity;

        public GCMCheckTask(Activity activity) {this.activity = activity;}

    }

    /**
     * Check network state when device network
     * state changes.
     */
    private BroadcastReceiver networkStateChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // authCheckDone is set only on onResume's online path, so in offline mode broadcasts
            // do not refresh the connection state.
            if (authCheckDone){
                initializeConnectionState();
            }
        }
    };

    /**
     * Determine if the device has network connection.
     */
    private boolean isNetworkConnected() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // No active network gives null, which counts as disconnected.
        return (info != null && info.isConnected());
    }

    public AccessControlFacade getAccessControlFacade() {
        return accessControlFacade;
    }

    /**
     * Replaces the injected facade used by every login path.
     */
    public void setAccessControlFacade(AccessControlFacade accessControlFacade) {
        this.accessControlFacade = accessControlFacade;
    }

    /**
     * Online, the token check runs in the background; a valid token skips the login UI completely.
     * Offline, the screen is built without a token check and authCheckDone is left unchanged.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!getAccessControlFacade().isOfflineModeEnabled()) {
            AsyncTask<Void, Void, Boolean> authValidAsyncTask = new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    return getAccessControlFacade().hasValidAuthToken();
                }

                @Override
                protected void onPostExecute(Boolean hasValidAuthToken) {
                    if (hasValidAuthToken) {
                        // Runs on the UI thread before the launch.
                        cachePopulationFacade.downloadMissingStudentImages();
                        launchMainActivity();
                    }else{
                        // The layout is built before authCheckDone is set, so the receiver and
                        // focus handler only touch bound fields.
                        setupLoginScreen();
                        authCheckDone = true;
                        initializeConnectionState();
                    }
                }
            };
            authValidAsyncTask.execute();
        }else{
            // Offline mode builds the screen without the background token check.
            setupLoginScreen();
            initializeConnectionState();
        }


    }

    @Override
    protected void onDestroy() {
        // Remove any registered receivers.
        for (BroadcastReceiver receiver : registeredReceivers) {
            unregisterReceiver(receiver);
        }
        // Releases the OIDC service before the superclass teardown.
        authService.dispose();
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies input state when focus returns, for example after a dialog closes, but only
        // after the online check has set authCheckDone.
        if (authCheckDone){
            initializeConnectionState();
        }

    }

    /**
     * Stores the legacy label as the login type, so the next getAuthConfigs can take its shortcut
     * and determineLoginType picks the standard form while no logout state is pending.
     */
    public void showStandardLogin() {
        setPref(context.getString(R.string.pref_key_login_auth_type), AuthButtonListAdapter.LEGACY_LABEL);

        authenticationSelectionView.setVisibility(View.GONE);
        standardLoginView.setVisibility(View.VISIBLE);
        // The switch button is shown only when the stored flag says more than a lone legacy option
        // was configured.
        if(!prefHelper.getBoolean(R.string.pref_key_show_select_new_login_type_button)){
            selectNewLoginType.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Clears the logout marker first. The standard form is chosen when the stored type is legacy,
     * the configs are null or empty, or the only config is legacy. Otherwise stored OIDC prefs are
     * cleared, the button list is built and the standard form hidden; the selection view appears
     * only if some config is enabled for admin, and if none is, hasAvailableAuthConfigs shows the
     * standard form itself.
     */
    private void determineLoginType(List<AuthConfig> authConfigs){

        // Clearing the logout state here lets the next getAuthConfigs reuse the stored login type
        // without fetching.
        determineIfLoggingOut();


        if((prefHelper.getString(R.string.pref_key_login_auth_type) != null &&
                prefHelper.getString(R.string.pref_key_login_auth_type).equals(AuthButtonListAdapter.LEGACY_LABEL)) //we will always want to go legacy if they chose it before
                || (authConfigs == null || authConfigs.isEmpty()) || (authConfigs.size() == 1 && //if the authConfigs are null or empty do old authentication
                authConfigs.get(0).getAuthType().equals(AuthButtonListAdapter.LEGACY_LABEL))){
            // show standard login
            showStandardLogin();
        } else {
            // Clears stored OIDC preferences before the choice is offered.
            AccessControlUtil.clearOIDCPrefs(this, prefHelper, true, true);
            authButtonListAdapter = new AuthButtonListAdapter(this, authConfigs, prefHelper, this);
            authConfigListView.setAdapter(authButtonListAdapter);

            standardLoginView.setVisibility(View.GONE);
            // INVISIBLE keeps the button's space in the layout while hiding it.
            selectNewLoginType.setVisibility(View.INVISIBLE);
            // if there are no available login options for the user it makes no sense
            // to click to select login options at this point. Show old login screen.
            if(hasAvailableAuthConfigs()) {
                // Stays hidden when no config is enabled for admin.
                authenticationSelectionView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Drops the logout-state key when present by writing null for it.
     */
    private void determineIfLoggingOut() {
        if(prefHelper.getString(R.string.pref_key_login_auth_state_for_logout) != null){
            setPref(context.getString(R.string.pref_key_login_auth_state_for_logout), null);
        }
    }

    /**
     * Clears OIDC prefs, then recomputes the choice through getAuthConfigs from the preferences as
     * they stand afterwards.
     */
    public void onSelectLoginTypeClick(View view){
        AccessControlUtil.clearOIDCPrefs(this, prefHelper, true, true);

        getAuthConfigs();
    }

    /**
     * Commits at once; with the Android editor a null value removes the key.
     */
    private void setPref (String pref, String value){
        SharedPreferences.Editor prefEditor = prefHelper.edit();
        prefEditor.putString(pref, value);
        prefEditor.commit();
    }



    /**
     * Called after the server accepts the OIDC tokens. Online, it hides the selection, resets
     * permissions and refreshes caches in the background, then checks Play Services and launches
     * MainActivity; offline, it returns to the login choice.
     */
    public void authenticatedLogin(){
        if(!isOfflineMode()) {
            GCMCheckTask<String, Void, Integer> authenticated = new GCMCheckTask<String, Void, Integer>(this) {
                @Override
                protected void onPreExecute() {
                    authenticationSelectionView.setVisibility(View.GONE);
                    progressSpinner.setVisibility(View.VISIBLE);
                }

                @Override
                protected Integer doInBackground(String... params) {
                    try {
                        accessControlFacade.resetPermissions();
                        // now that we have reset the permissions, we need populate
                        // the permission cache, which was either deleted, or does
                        // not exist.
                        cachePopulationFacade.populatePermissionCache();

                        boolean forceCacheUpdate = prefHelper.getBoolean(R.string.pref_key_force_cache_update);

                        // With no building id stored, the cache is repopulated and the force flag
                        // cleared whatever the due state. With an id, it repopulates when due or
                        // forced, otherwise it fetches only missing images.
                        if (!StringUtils.hasText(prefHelper.getString(R.string.pref_key_building_id))
                                || forceCacheUpdate) {
                            cachePopulationFacade.repopulateCacheForCurrentBuilding();

                            SharedPreferences.Editor editor = prefHelper.edit();
                            editor.putBoolean(context.getString(R.string.pref_key_force_cache_update), false);
                            editor.commit();
                        } else {
                            if (cachePopulationFacade.isDueForCacheUpdate() || forceCacheUpdate) {
                                cachePopulationFacade.repopulateCacheForCurrentBuilding();

                                // In this branch the flag is cleared only when it was set.
                                if (forceCacheUpdate) {
                                    SharedPreferences.Editor editor = prefHelper.edit();
                                    editor.putBoolean(context.getString(R.string.pref_key_force_cache_update), false);
                                    editor.commit();
                                }
                            } else {
                                cachePopulationFacade.downloadMissingStudentImages();
                            }
                        }
                    } catch (Exception e) {
                        // A failed permission or cache update is reported in onPostExecute.
                        return 1;
                    }
                    // 0 means every permission and cache step returned without throwing.
                    return 0;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // Any non-zero result shows the unexpected error and stops before any launch.
                    if (result != 0) {
                        hideSplashScreen();
                        showLoginErrorDialog(R.string.login_dialog_message_unexpected_error);
                        return;
                    }

                    GCMUtil playServicesCheckUtil = new GCMUtil(context, activity);
                    // Only AVAILABLE and UNAVAILABLE reach launchMainActivity.
                    switch(playServicesCheckUtil.hasPlayServices()){
                        case AVAILABLE:
                            playServicesCheckUtil.register();
                            Log.v("gcm", "HAS PLAY SERVICES");
                            launchMainActivity();
                            break;
                        case UNAVAILABLE:
                            Log.v("gcm", "NO PLAY SERVICES");
                            launchMainActivity();
                            break;
                    }

                    // Runs after the launch request as well, hiding the splash on this finishing
                    // activity.
                    hideSplashScreen();
                }
            };
            // Run with no parameters; doInBackground does not read params.
            authenticated.execute();
        } else {
            authenticationSelectionView.setVisibility(View.GONE);

            hideSplashScreen();

            // Offline, the OIDC result is not used and the login choice is shown again.
            determineLoginType(authConfigs);
        }
    }

    @Override
    public  void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Ignore the Play Services resolution result code.
        if(resultCode == GCMUtil.PLAY_SERVICES_RESOLUTION_REQUEST)
            return;
        

        // A logout result from the OIDC flow only recomputes which login view to show.
        if (resultCode == AuthButtonListAdapter.OIDC_LOGOUT) { // we got here because we logged out from OIDC
            Log.d(TAG, "Logging out from OIDC.");

            determineLoginType(authConfigs);
        } else {
            super.onActivityResult(requestCode, resultCode, data);

            // Only the authorization request code is handled beyond the superclass.
            if(requestCode == AuthButtonListAdapter.OIDC_AUTHORIZATION_REQUEST) {  // we have been returned from our Open ID Authorization Intent
                AuthorizationResponse response = AuthorizationResponse.fromIntent(data);
                AuthorizationException ex = AuthorizationException.fromIntent(data);

                // On error the login choice is rebuilt, and execution still goes on to update
                // authState and reach the error branch below.
                if (ex != null){ // redirected back from Open ID authorizationservice with error, need to return back to normal login menu page
                    determineLoginType(authConfigs);
                }

                // Records the authorization response or error before any token request.
                authState.update(response, ex);

                // The token exchange starts only when there is a response and no error.
                if (response != null && ex == null) {
                    Log.d(TAG, "Authorization Response received.");

                    AuthorizationService.TokenResponseCallback tokenCallback =
                            new AuthorizationService.TokenResponseCallback() {
                                @Override
                                public void onTokenRequestCompleted(TokenResponse response, AuthorizationException ex) {
                                    // The state is updated before branching, so a failed exchange
                                    // is recorded as well.
                                    authState.update(response, ex);
                                    if (response != null) {
                                        Log.d(TAG, "Token Response received.");
                                        ErrorHandlingAsyncTask<Object, Void, Void> makeServerRequestInBackground =
                                                new ErrorHandlingAsyncTask<Object, Void, Void>(context) {
                                                    @Override
                                                    protected void onPreExecute() {
                                                        super.onPreExecute();
                                                        showSplashScreen();
                                                        progressSpinner.setVisibility(View.VISIBLE);
                                                    }

                                                    @Override
                                                    protected Void doInBackgroundAndCatchError(Object... params) {

                                                        try {
                                                            // A thrown exception leaves authResponse as it was
                                                            // and stores a message that showLoginErrorDialog
                                                            // shows in place of the generic OIDC error.
                                                            authResponse = accessControlFacade.init(response.accessToken, response.idToken);
                                                        } catch (Exception e){
                                                            authResponseError = getString(R.string.login_dialog_message_oidc_login_error) + e.getLocalizedMessage();
                                                        }

                                                        return null;
                                                    }

                                                    @Override
                                                    protected void onPostExecuteSuccess(Void result) {
                                                        // A non-null response means success; the stored
                                                        // error is cleared before the state is saved.
                                                        if(authResponse != null) {
                                                            authResponseError = null;
                                                            SharedPreferences.Editor prefEditor = prefHelper.edit();
                                                            // The state is saved twice: once as the current
                                                            // login and once as the logout marker, which makes
                                                            // the next getAuthConfigs fetch configs again until
                                                            // determineLoginType clears it.
                                                            prefEditor.putString(context.getString(R.string.pref_key_login_auth_state), authState.jsonSerializeString());
                                                            prefEditor.putString(context.getString(R.string.pref_key_login_auth_state_for_logout), authState.jsonSerializeString());
                                                            // Keeps the latest access token under its own key.
                                                            prefEditor.putString(context.getString(R.string.pref_key_prev_auth_access_token), authState.getAccessToken());
                                                            prefEditor.commit();
                                                            // Runs the permission and cache steps and the launch
                                                            // only after the state is committed.
                                                            authenticatedLogin();
                                                        }
                                                        else{
                                                            hideSplashScreen();
                                                            // Also shows a message stored by the catch above,
                                                            // since that text takes priority over this resource.
                                                            showLoginErrorDialog(R.string.login_dialog_message_oidc_login_error);
                                                        }
                                                    }

                                                    @Override
                                                    protected void onPostExecuteError(Void result, Exception exception) {
                                                        hideSplashScreen();
                                                        showLoginErrorDialog(R.string.login_dialog_message_unexpected_error);
                                                    }
                                                };
                                        // Starts the server request through registerTask.
                                        registerTask(makeServerRequestInBackground.execute());

                                    } else {
                                        Log.w(TAG, "Token Response Failed", ex);
                                        // The exception text replaces the generic message in the
                                        // dialog.
                                        authResponseError =ex.getLocalizedMessage();
                                        hideSplashScreen();
                                        showLoginErrorDialog(R.string.login_dialog_message_unexpected_error);
                                    }
                                }
                            };
                    // Exchanges the authorization code for tokens; the result arrives in
                    // tokenCallback.
                    authService.performTokenRequest(response.createTokenExchangeRequest(), tokenCallback);
                } else if (ex != null) {
                    // On an authorization error only the splash is hidden and the flag reset; the
                    // login choice was already rebuilt above.
                    hideSplashScreen();
                    returningFromOIDC = false;
                    Log.w(TAG, "There was an issue getting the authorization response.", ex);

                }
            }
        }
    }

    /**
     * getChildAt covers only the rows that currently have views, so indexes up to getCount can
     * return null and are skipped; each row is cast to Button.
     */
    private void updateOIDCButtonState(Boolean isEnabled) {
        // Handle null reference error
        if (authConfigListView != null){
            for (int i = 0, loopLength = authConfigListView.getCount(); i < loopLength; i++) {
                Button v = (Button) authConfigListView.getChildAt(i);

                if (v == null){
                    continue;
                }

                v.setEnabled(isEnabled);
            }
        }


    }

    /**
     * True as soon as any config is enabled for admin. Called only from determineLoginType's
     * non-standard branch, where authConfigs is non-null and non-empty. Example: a single OIDC
     * config not enabled for admin returns false and shows the standard form while the selection
     * view stays hidden.
     */
    private Boolean hasAvailableAuthConfigs() {
        Boolean hasAvailableConfigs = false;
        for(AuthConfig authConfig : authConfigs) {
            if (authConfig.getEnabledAdmin()) {
                hasAvailableConfigs = true;
                break;
            }
        }

        // The standard form is shown here as a side effect so the caller does not have to handle
        // the false case.
        if(!hasAvailableConfigs) {
            showStandardLogin();
        }
        return hasAvailableConfigs;
    }
}
