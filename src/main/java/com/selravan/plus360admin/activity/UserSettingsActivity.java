/*
 * Shows the user settings screen, built from a preferences XML, and gives each entry its behavior.
 * Entries get summaries that mirror stored values, a building switch that rebuilds the cache in
 * the background, an offline toggle that hands off to a PIN screen, logout, FAQ viewing, and
 * broadcasts when photo options change. onCreate sets things up in a fixed order: inject, check
 * access, inflate, fill the read-only text and the building list, bind listeners, then remove or
 * disable sections based on the stored offline flags. State is shared through the preference
 * store, read via PreferenceHelper, and through a list of weakly held AsyncTasks that onDestroy
 * cancels. A settings observer and a time-change receiver are registered in onCreate and removed
 * in onDestroy, and they keep the "last updated" summary current.
 */
package com.selravan.plus360admin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.facade.CachePopulationFacade;
import com.selravan.plus360admin.facade.ListValueFacade;
import com.selravan.plus360admin.facade.OfflineDataFacade;
import com.selravan.plus360admin.model.Building;
import com.selravan.plus360admin.service.ImageCacheService;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.zalbenix.android.ioc.annotation.Autowired;
import com.zalbenix.android.ioc.util.InjectorUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.util.FileCopyUtils;

/**
 * Every findPreference lookup below assumes the screen inflated in onCreate is loaded; each lookup
 * result is used without a null check, so the keys must exist in that XML.
 */
public class UserSettingsActivity extends PreferenceActivity {
    /**
     * Action of the broadcast sent by downloadPhotosOverWifiListener; the new checkbox value
     * travels under EXTRA_DOWNLOAD_PHOTOS_WIFI_ONLY.
     */
    public static final String ACTION_TOGGLE_DOWNLOAD_PHOTOS_WIFI_ONLY = "com.selravan.plus360admin.activity.SettingsActivity_ACTION_TOGGLE_DOWNLOAD_PHOTOS_WIFI_ONLY";
    public static final String EXTRA_DOWNLOAD_PHOTOS_WIFI_ONLY = "com.selravan.plus360admin.activity.SettingsActivity_EXTRA_DOWNLOAD_PHOTOS_WIFI_ONLY";
    /**
     * Action of the broadcast sent by showPhotosOnChangeListener; the new value travels under
     * EXTRA_SHOW_PHOTOS.
     */
    public static final String ACTION_TOGGLE_SHOW_PHOTOS = "com.selravan.plus360admin.SettingsActivity_ACTION_TOGGLE_SHOW_PHOTOS";
    /**
     * Boolean extra on the launching intent; when it is true, authenticateActivityAccess skips the
     * facade check in onCreate, onStart and onResume.
     */
    public static final String INTENT_EXTRA_LAUNCH_FROM_HOMESCREEN = "com.selravan.plus360admin.SettingsActivity_INTENT_EXTRA_LAUNCH_FROM_HOMESCREEN";
    public static final String EXTRA_SHOW_PHOTOS = "com.selravan.plus360admin.SettingsActivity_EXTRA_SHOW_PHOTOS";
    private static final String TAG = UserSettingsActivity.class.getName();
    /**
     * Identifies the PIN screen started by onlineModeStatusChangeListener, so onActivityResult
     * reacts only to that result.
     */
    private static final int REQUEST_CODE_PIN_DIALOG = 1;
    @Autowired
    private CachePopulationFacade cachePopulationFacade;

    @Autowired
    private ListValueFacade listValueFacade;

    @Autowired
    private OfflineDataFacade offlineDataFacade;

    @Autowired
    private AccessControlFacade accessControlFacade;

    private PreferenceHelper prefHelper;
    /**
     * Only the building-change and FAQ tasks are added here; the logout task is not. Weak
     * references keep the list from holding completed tasks reachable, and onDestroy walks it to
     * cancel whatever is still running.
     */
    private List<WeakReference<AsyncTask<?, ?, ?>>> registeredTasks = new ArrayList<WeakReference<AsyncTask<?, ?, ?>>>();
    /**
     * Fixed month/day/year pattern with Locale.US, so the date part does not follow the device
     * locale; the time part comes from the application's own format.
     */
    private DateFormat cacheUpdateDateFormat = new SimpleDateFormat("MM/dd/yyyy", Locale.US);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Injection comes before everything else because configureBuildingList, the offline check
        // and the access check all call the injected facades.
        InjectorUtil.inject(this);
        prefHelper = new PreferenceHelper(this);

        // Access is checked before the screen is inflated, and again in onStart and onResume, so a
        // first launch runs the check three times unless the home-screen extra is set.
        authenticateActivityAccess();

        addPreferencesFromResource(R.xml.preferences_user);

        // configureBuildingList must run before bindUpdateSummaryListener, because the building
        // summary is resolved by matching the stored id against the entry values set there.
        configureReadOnlyTextPreferences();
        configureBuildingList();
        bindActionListeners();
        bindUpdateSummaryListener(new int[] { R.string.pref_key_building_id, R.string.pref_key_cache_refresh_interval,
                R.string.pref_key_offline_pin, R.string.pref_key_offline_expires });
        // A Preference holds one change listener, so this replaces the summary listener just set
        // on the building list; buildingChangeListener calls the summary listener itself when it
        // finishes.
        bindBuildingActionListener();

        // Devices whose stored can-go-offline flag is false lose the whole offline category,
        // including the checkbox bound in bindActionListeners.
        if (!prefHelper.getBoolean(R.string.pref_key_can_go_offline)) {
            removeOfflineMode();
        }

        // While offline mode is on, building switching and the cache and photo options are greyed
        // out rather than removed.
        if (accessControlFacade.isOfflineModeEnabled()) {
            disableBuildingPreferences();
            disableCachePreferences();
        }

        // Both registrations are undone in onDestroy; the observer and the receiver only refresh
        // the "last updated" summary.
        registerObserver();
        registerReceiver();
    }

    @Override
    protected void onStart() {
        super.onStart();

        authenticateActivityAccess();
    }

    @Override
    protected void onResume() {
        super.onResume();

        authenticateActivityAccess();
        // Refreshed on every resume so a return from ManualCacheRefreshActivity shows the new
        // cache time.
        updateCacheUpdateTime();
    }

    @Override
    protected void onDestroy() {
        // Unregistering mirrors the registration in onCreate; a receiver left registered after
        // destroy would leak this activity.
        unregisterObserver();
        unregisterReceiver();

        // Cleanup tasks that were registered
        for (WeakReference<AsyncTask<?, ?, ?>> taskRef : registeredTasks) {
            AsyncTask<?, ?, ?> task = taskRef.get();
            if (task != null) {
                // Only cancel tasks that have not finished yet.
                if (!task.getStatus().equals(AsyncTask.Status.FINISHED)) {
                    // cancel(false) does not interrupt a running doInBackground; it only stops the
                    // result callbacks from being delivered.
                    task.cancel(false);
                }
            }
        }

        // The references are dropped after cancelling, because the tasks must not be touched once
        // the activity is gone.
        registeredTasks.clear();

        super.onDestroy();
    }

    // Register the receiver to be notified when the time is set
    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        // Only ACTION_TIME_CHANGED is listened for, so a manual clock change re-renders the
        // summary with the current time format.
        registerReceiver(mIntentReceiver, filter);
    }

    /**
     * Observe the system setting for time format changes.
     */
    private void registerObserver() {
        // notifyForDescendants is true, so a change to any system setting, not only the time
        // format, triggers a summary refresh.
        getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, mFormatChangeObserver);
    }

    // Unregister the receiver so we don't handle time changes.
    private void unregisterReceiver() {
        unregisterReceiver(mIntentReceiver);
    }

    // Unregister the observer so we don't handle format changes.
    private void unregisterObserver() {
        getContentResolver().unregisterContentObserver(mFormatChangeObserver);
    }

    /**
     * The task is wrapped in a WeakReference, so registering does not extend its lifetime;
     * onDestroy skips references that have already been cleared.
     */
    private void registerTask(AsyncTask<?, ?, ?> task) {
        WeakReference<AsyncTask<?, ?, ?>> taskRef = new WeakReference<AsyncTask<?, ?, ?>>(task);
        registeredTasks.add(taskRef);
    }

    private void authenticateActivityAccess() {
        // Intents without the extra default to false, so access is checked unless the caller
        // explicitly marks a home-screen launch.
        if (!getIntent().getBooleanExtra(INTENT_EXTRA_LAUNCH_FROM_HOMESCREEN, false)) {
            accessControlFacade.authenticateActivityAccess(this);
        }
    }

    private void bindBuildingActionListener() {
        ListPreference buildingId = (ListPreference) findPreference(this.getString(R.string.pref_key_building_id));
        buildingId.setOnPreferenceChangeListener(buildingChangeListener);
    }

    private void configureReadOnlyTextPreferences() {
        // The district entry shows the stored district GUID as plain text; these summaries are set
        // once and have no change listeners.
        findPreference(this.getString(R.string.pref_key_district_code)).setSummary(
                prefHelper.getString(R.string.pref_key_config_district_guid));

        try {
            // The server build number is set inside the same try, so if the package lookup fails
            // its summary is also left unset.
            findPreference(this.getString(R.string.pref_key_app_version)).setSummary(
                    this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName);
            findPreference(this.getString(R.string.pref_key_server_build_number)).setSummary(
                    prefHelper.getString(R.string.pref_key_server_build_number));
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(this.getClass().getName(), "Cannot find application package!");
        }

        // These raw values are overwritten moments later by bindUpdateSummaryListener, which masks
        // the PIN or shows "not configured".
        findPreference(this.getString(R.string.pref_key_offline_pin)).setSummary(
                prefHelper.getString(R.string.pref_key_offline_pin));
        findPreference(this.getString(R.string.pref_key_offline_expires)).setSummary(
                prefHelper.getString(R.string.pref_key_offline_expires));
    }

    private void updateCacheUpdateTime() {
        Preference refreshNowPref = findPreference(this.getString(R.string.pref_action_refresh_now));
        // The stored value is a millisecond timestamp, rendered below as the date followed by the
        // time.
        Date cacheUpdateTime = new Date(prefHelper.getLong(R.string.pref_key_last_cache_update));
        DateFormat timeFormat = ((MainApplication) this.getApplication()).getTimeFormat();

        // The result has the form "Last updated on <date> at <time>.", where the date uses the
        // fixed US pattern and the time uses the app's format.
        refreshNowPref.setSummary("Last updated on " + cacheUpdateDateFormat.format(cacheUpdateTime) + " at "
                + timeFormat.format(cacheUpdateTime) + ".");
    }

    private void configureBuildingList() {
        ListPreference buildingPref = (ListPreference) findPreference(this.getString(R.string.pref_key_building_id));
        // Each building becomes one entry. For example, id 12 named "North" yields the value "12"
        // and the label "12-North". An empty collection gives empty arrays, so the list has
        // nothing to choose.
        Collection<Building> buildings = listValueFacade.getBuildings();
        String[] entries = new String[buildings.size()];
        String[] entryValues = new String[buildings.size()];
        int index = 0;
        for (Building building : buildings) {
            entryValues[index] = Integer.toString(building.getBuildingId());
            entries[index] = entryValues[index] + "-" + building.getBuildingName();
            index++;
        }
        buildingPref.setEntries(entries);
        buildingPref.setEntryValues(entryValues);
    }

    private void bindActionListeners() {
        Preference logoutButton = findPreference(this.getString(R.string.pref_action_logout));
        // Click listeners start actions, and change listeners react to new values; each change
        // listener's return value decides whether the value is persisted.
        logoutButton.setOnPreferenceClickListener(logoutPreferenceOnClickListener);

        Preference licenseButton = findPreference(this.getString(R.string.pref_action_about_license));
        licenseButton.setOnPreferenceClickListener(licenseOnClickListener);

        Preference offlineMode = findPreference(this.getString((R.string.pref_key_offline_enabled)));
        // Bound even if removeOfflineMode later drops the category; a removed preference never
        // fires the listener.
        offlineMode.setOnPreferenceChangeListener(onlineModeStatusChangeListener);

        Preference showPhotosPref = findPreference(this.getString((R.string.pref_key_show_photos)));
        showPhotosPref.setOnPreferenceChangeListener(showPhotosOnChangeListener);

        Preference wifiOnly = findPreference(this.getString(R.string.pref_key_cache_photos_wifi_only));
        wifiOnly.setOnPreferenceChangeListener(downloadPhotosOverWifiListener);

        Preference helpButton = findPreference(this.getString(R.string.pref_action_view_faq));
        helpButton.setOnPreferenceClickListener(viewFaqClickListener);

        Preference refreshNowButton = findPreference(this.getString(R.string.pref_action_refresh_now));
        refreshNowButton.setOnPreferenceClickListener(refreshNowOnClickListener);
    }

    /**
     * For each key, installs the shared summary listener, then calls it once with the stored value
     * so the summary is correct before any user change.
     */
    private void bindUpdateSummaryListener(int[] prefKeys) {
        for (int prefKey : prefKeys) {
            Preference pref = findPreference(this.getString(prefKey));
            pref.setOnPreferenceChangeListener(updateSummaryOnChangeListener);
            // The value is read as a string, which may be null; the listener turns null into an
            // empty string.
            Object value = prefHelper.getString(prefKey);
            updateSummaryOnChangeListener.onPreferenceChange(pref, value);
        }
    }

    private void showErrorDialog(int messageResource) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(R.string.error_title);
        dialog.setMessage(messageResource);
        // A null listener on the button just dismisses the dialog.
        dialog.setPositiveButton(R.string.common_button_confirm, null);
        dialog.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result leaves the checkbox unchecked, because the change listener returned
        // false when it opened the PIN screen.
        if (requestCode == REQUEST_CODE_PIN_DIALOG && resultCode == Activity.RESULT_OK) {
            ((CheckBoxPreference) findPreference(this.getString(R.string.pref_key_offline_enabled))).setChecked(true);
            Preference pinPreference = findPreference(this.getString(R.string.pref_key_offline_pin));
            Object pinPreferenceValue = prefHelper.getString(R.string.pref_key_offline_pin);
            // The PIN and expiry are re-read from preferences so their summaries reflect values
            // stored while the PIN screen was open.
            updateSummaryOnChangeListener.onPreferenceChange(pinPreference, pinPreferenceValue);

            Preference expirationPreference = findPreference(this.getString(R.string.pref_key_offline_expires));
            Object expirationPreferenceValue = prefHelper.getString(R.string.pref_key_offline_expires);
            updateSummaryOnChangeListener.onPreferenceChange(expirationPreference, expirationPreferenceValue);

            // After going offline the user is sent to OfflineLoadActivity, and this screen
            // finishes so it is not left on the back stack.
            Intent intent = AccessControlUtil.createScreenTransitionIntent(this.getApplicationContext(),
                    OfflineLoadActivity.class);
            startActivity(intent);

            finish();
        }
    }

    private Preference.OnPreferenceChangeListener updateSummaryOnChangeListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Null becomes an empty string so the equality and length checks below never see null.
            if (newValue == null) {
                newValue = "";
            }
            if (preference instanceof ListPreference) {
                ListPreference listPreference = (ListPreference) preference;
                // Matches the new value against entry values and shows the paired label; with no
                // match, for example an empty value, the summary is left unchanged but the change
                // is still accepted.
                for (int i = 0; i < listPreference.getEntryValues().length; i++) {
                    if (listPreference.getEntryValues()[i].equals(newValue)) {
                        // For example, with values ["12","15"] and labels ["12-North","15-South"],
                        // the value "15" sets the summary to "15-South".
                        listPreference.setSummary(listPreference.getEntries()[i]);
                        return true;
                    }
                }
            } else {
                if (preference.getKey().equals(UserSettingsActivity.this.getString(R.string.pref_key_offline_pin))) {
                    if (newValue.toString().trim().length() == 0) {
                        preference.setSummary(UserSettingsActivity.this.getString(R.string.settings_not_configured));
                    } else {
                        // The pattern "." is a regular expression matching any character but a
                        // line terminator, so "1234" becomes "****" and the PIN length stays
                        // visible.
                        preference.setSummary(newValue.toString().replaceAll(".", "*"));
                    }
                } else if (preference.getKey().equals(
                        UserSettingsActivity.this.getString(R.string.pref_key_offline_expires))) {
                    // The expiry shows its stored text as is, or "not configured" when that text
                    // is blank or only whitespace.
                    if (newValue.toString().trim().length() == 0) {
                        preference.setSummary(UserSettingsActivity.this.getString(R.string.settings_not_configured));
                    } else {
                        preference.setSummary(newValue.toString());
                    }
                } else {
                    // Any other preference shows its raw value as the summary.
                    preference.setSummary(newValue.toString());
                }
            }
            return true;
        }
    };

    private OnPreferenceClickListener licenseOnClickListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Returning true marks the click as handled.
            Intent intent = AccessControlUtil.createScreenTransitionIntent(preference.getContext(),
                    ViewLicenseActivity.class);
            UserSettingsActivity.this.startActivity(intent);
            return true;
        }
    };

    private OnPreferenceClickListener logoutPreferenceOnClickListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Logout runs in the background; the screen finishes once it completes.
            AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Void doInBackground(Void... params) {
                    // Logout runs off the UI thread; its effects live in the facade.
                    accessControlFacade.logout();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // Finishing in onPostExecute runs on the UI thread once logout has returned.
                    finish();
                }
            };

            // The click handler returns at once; finish() runs when onPostExecute is posted.
            task.execute();
            return true;
        }
    };

    private OnPreferenceClickListener refreshNowOnClickListener = new OnPreferenceClickListener() {

        @Override
        public boolean onPreferenceClick(Preference preference) {
            // The refresh itself runs in ManualCacheRefreshActivity; the summary here updates in
            // onResume when the user comes back.
            Intent intent = AccessControlUtil.createScreenTransitionIntent(getApplicationContext(),
                    ManualCacheRefreshActivity.class);
            startActivity(intent);
            return true;
        }
    };

    private OnPreferenceChangeListener onlineModeStatusChangeListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // If the value is not checked, we must allow the change to occur
            if (!((Boolean) newValue).booleanValue()) {
                // Clear the password and expiry fields
                SharedPreferences.Editor prefsEditor = preference.getSharedPreferences().edit();
                // Unchecking clears the PIN, the expiry and the enabled flag together, and commit
                // writes them synchronously before the screen reloads the injector.
                prefsEditor.putString(UserSettingsActivity.this.getString(R.string.pref_key_offline_pin), null);
                prefsEditor.putString(UserSettingsActivity.this.getString(R.string.pref_key_offline_expires), null);
                prefsEditor.putBoolean(UserSettingsActivity.this.getString(R.string.pref_key_offline_enabled), false);
                prefsEditor.commit();
                // Summaries are set by hand because writing through the editor does not call the
                // summary listener.
                findPreference(UserSettingsActivity.this.getString(R.string.pref_key_offline_pin)).setSummary(
                        UserSettingsActivity.this.getString(R.string.settings_not_configured));
                findPreference(UserSettingsActivity.this.getString(R.string.pref_key_offline_expires)).setSummary(
                        UserSettingsActivity.this.getString(R.string.settings_not_configured));

                // Permissions are reset before the injector is reconfigured and the session
                // cleared, so the next login starts from a fresh state.
                accessControlFacade.resetPermissions();

                ((MainApplication) getApplication()).configureInjector();
                AccessControlUtil.clearAuthTokenAndReturnToLoginScreen(getApplicationContext());

                // Returning true after finish still lets the unchecked value be stored.
                finish();
            } else {
                // The value will be set when the offline dialog closes, so we can cancel it for now
                Intent intent = AccessControlUtil.createScreenTransitionIntent(preference.getContext(),
                        OfflinePinActivity.class);
                // The PIN screen decides whether offline mode is enabled, and onActivityResult
                // checks the box on success.
                startActivityForResult(intent, REQUEST_CODE_PIN_DIALOG);

                // Returning false rejects the change, so the checkbox stays unchecked until the
                // PIN screen reports RESULT_OK.
                return false;
            }
            return true;
        }
    };

    // Changing buildings repopulates the cache for the selected building
    // and returns to the main screen.
    private OnPreferenceChangeListener buildingChangeListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            // Runs through ErrorHandlingAsyncTask, which routes the outcome to the success, error
            // or forbidden callbacks below.
            AsyncTask<String, Void, Void> task = new ErrorHandlingAsyncTask<String, Void, Void>(UserSettingsActivity.this) {

                private ProgressDialog dialog;

                @Override
                protected void onPreExecute() {
                    this.dialog = new ProgressDialog(UserSettingsActivity.this);
                    this.dialog.setTitle(UserSettingsActivity.this
                            .getString(R.string.settings_dialog_building_change_title));
                    this.dialog.setMessage(UserSettingsActivity.this
                            .getString(R.string.settings_dialog_building_change_message));
                    // The dialog cannot be cancelled, so the user cannot interact with settings
                    // while the cache is rebuilt.
                    this.dialog.setCancelable(false);
                    this.dialog.show();
                }

                @Override
                protected Void doInBackgroundAndCatchError(String... params) {
                    // The image cache service is stopped before repopulating, so it does not keep
                    // working on the previous building's data.
                    stopService(new Intent(UserSettingsActivity.this, ImageCacheService.class));
                    cachePopulationFacade.repopulateCacheForSpecificBuilding(params[0]);

                    // Permissions are cleared and then rebuilt for the new building; the reverse
                    // order would leave an empty permission cache.
                    accessControlFacade.resetPermissions();
                    cachePopulationFacade.populatePermissionCache();

                    return null;
                }

                @Override
                protected void onPostExecuteSuccess(Void result) {
                    // The isShowing check avoids dismissing a dialog that is no longer on screen.
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }

                    Intent intent = new Intent();
                    // The MainApplication.ACTION_LOGOUT broadcast is sent before MainActivity is
                    // started again for the new building.
                    intent.setAction(MainApplication.ACTION_LOGOUT);
                    UserSettingsActivity.this.sendBroadcast(intent);

                    Intent i = AccessControlUtil.createScreenTransitionIntent(UserSettingsActivity.this.getApplicationContext(),
                            MainActivity.class);
                    // setFlags replaces every flag set by createScreenTransitionIntent with
                    // FLAG_ACTIVITY_NEW_TASK alone.
                    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(i);

                    finish();
                }

                @Override
                protected void onPostExecuteError(Void result, Exception e) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // An error keeps the user on this screen; the preference value was already
                    // accepted when the task started.
                    showErrorDialog(R.string.error_other);
                }

                @Override
                protected void onPostExecuteForbidden(Void result, Exception e) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    // A forbidden response gets its own message, error_403, instead of the generic
                    // one.
                    showErrorDialog(R.string.error_403);
                }
            };

            // Registering lets onDestroy cancel the rebuild if the screen is destroyed before the
            // task finishes.
            registerTask(task);

            // The new value is the building id string taken from the entry values built in
            // configureBuildingList.
            task.execute((String) newValue);

            // This returns at once while the task runs, so the new building is stored and its
            // label shown before the cache rebuild completes.
            return updateSummaryOnChangeListener.onPreferenceChange(preference, newValue);
        }
    };

    private OnPreferenceChangeListener showPhotosOnChangeListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Intent intent = new Intent();
            intent.setAction(ACTION_TOGGLE_SHOW_PHOTOS);
            // The cast assumes the preference produces a Boolean; returning true stores the new
            // value after the broadcast is sent.
            intent.putExtra(EXTRA_SHOW_PHOTOS, (Boolean) newValue);
            UserSettingsActivity.this.sendBroadcast(intent);

            return true;
        }
    };

    private OnPreferenceChangeListener downloadPhotosOverWifiListener = new OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object newValue) {
            Intent intent = new Intent();
            intent.setAction(ACTION_TOGGLE_DOWNLOAD_PHOTOS_WIFI_ONLY);
            // Same pattern as the show-photos toggle: broadcast the new Boolean, then accept the
            // change.
            intent.putExtra(EXTRA_DOWNLOAD_PHOTOS_WIFI_ONLY, (Boolean) newValue);
            UserSettingsActivity.this.sendBroadcast(intent);

            return true;
        }
    };

    private void disableBuildingPreferences() {
        Preference pref = findPreference(this.getString(R.string.pref_category_building));
        // Disabling the whole category disables every preference inside it.
        pref.setEnabled(false);
    }

    private void disableCachePreferences() {
        PreferenceCategory pref = (PreferenceCategory) findPreference(this.getString(R.string.pref_category_sync));
        // Only these four entries are disabled; any other entry in the sync category stays usable
        // offline.
        pref.findPreference(this.getString(R.string.pref_key_cache_refresh_interval)).setEnabled(false);
        pref.findPreference(this.getString(R.string.pref_action_refresh_now)).setEnabled(false);

        pref.findPreference(this.getString(R.string.pref_key_show_photos)).setEnabled(false);
        pref.findPreference(this.getString(R.string.pref_key_cache_photos_wifi_only)).setEnabled(false);
    }

    private void removeOfflineMode() {
        PreferenceCategory pref = (PreferenceCategory) findPreference("pref_category_offline");
        // The category is looked up by a literal key, and removing it drops all its child
        // preferences from the screen.
        getPreferenceScreen().removePreference(pref);
    }

    private OnPreferenceClickListener viewFaqClickListener = new OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // Copies the bundled FAQ PDF out of the assets once, then opens it with the configured
            // reader package.
            AsyncTask<Void, Void, File> task = new ErrorHandlingAsyncTask<Void, Void, File>(UserSettingsActivity.this) {
                @Override
                protected File doInBackgroundAndCatchError(Void... voids) {
                    BufferedInputStream inputStream = null;
                    BufferedOutputStream outputStream = null;
                    File faqPdfFile = null;

                    try {
                        // The file goes in the app's external files directory; later clicks reuse
                        // it instead of copying again.
                        faqPdfFile = new File(getExternalFilesDir(null), getString(R.string.faq_file_name));

                        if (faqPdfFile.exists()) {
                            return faqPdfFile;
                        } else {
                            // Both streams are opened only on this path, so after the early return
                            // above they are still null when the finally block runs.
                            inputStream = new BufferedInputStream(getAssets().open(getString(R.string.faq_file_name)));
                            outputStream = new BufferedOutputStream(new FileOutputStream(faqPdfFile));
                            FileCopyUtils.copy(inputStream, outputStream);

                            return faqPdfFile;
                        }
                    } catch (IOException ioException) {
                        Log.e(getClass().getName(), "Unable to copy the FAQ PDF to the external files directory.",
                                ioException);
                        // A partial copy is removed, so the next click copies the asset again.
                        faqPdfFile.delete();

                        // An IOException yields null rather than an error, so onPostExecuteSuccess
                        // runs and shows the error toast.
                        return null;
                    }
                    finally {
                        // Each stream call has its own catch, so a failure in one, including one
                        // on a null stream, does not skip the others; flush runs before close.
                        try {
                            outputStream.flush();
                        } catch (Exception e) {
                        }

                        try {
                            outputStream.close();
                        } catch (Exception e) {
                        }

                        try {
                            inputStream.close();
                        } catch (Exception e) {
                        }
                    }
                }

                @Override
                protected void onPostExecuteSuccess(File faqPdfFile) {
                    // Null means the copy failed in doInBackgroundAndCatchError.
                    if (faqPdfFile == null) {
                        Toast.makeText(UserSettingsActivity.this, getString(R.string.faq_file_error), Toast.LENGTH_LONG)
                                .show();
                    } else {
                        Intent intent = new Intent();
                        // The intent names a single package, so if that reader is not installed,
                        // startActivity throws ActivityNotFoundException instead of showing a
                        // chooser.
                        intent.setPackage(getString(R.string.faq_reader_package));
                        intent.setDataAndType(Uri.fromFile(faqPdfFile), "application/pdf");

                        try {
                            // A file URI with the PDF MIME type hands the copied file to the
                            // reader.
                            startActivity(intent);
                        } catch (ActivityNotFoundException e) {
                            AlertDialog.Builder downloadPdfReaderMessage = new AlertDialog.Builder(
                                    UserSettingsActivity.this);
                            downloadPdfReaderMessage.setTitle(R.string.settings_dialog_install_reader_title);
                            downloadPdfReaderMessage.setMessage(R.string.settings_dialog_install_reader_message);
                            downloadPdfReaderMessage.setNegativeButton(android.R.string.cancel, null);
                            downloadPdfReaderMessage.setPositiveButton(android.R.string.ok,
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Opens the configured reader download URL with
                                            // ACTION_VIEW when the user accepts the prompt.
                                            startActivity(new Intent(Intent.ACTION_VIEW, Uri
                                                    .parse(getString(R.string.pdf_reader_url))));
                                        }
                                    });

                            downloadPdfReaderMessage.show();
                        }
                    }
                }
            };

            // Registered so onDestroy can cancel the copy if the screen goes away first.
            registerTask(task);

            task.execute();

            return true;
        }
    };

    /**
     * The Handler is created when the activity is constructed on the main thread, so onChange runs
     * there and may touch preferences directly.
     */
    private final ContentObserver mFormatChangeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            updateCacheUpdateTime();
        }

        // Both onChange overloads are overridden so the refresh runs whichever one the platform
        // calls.
        @Override
        public void onChange(boolean selfChange, Uri uri) {
            updateCacheUpdateTime();
        }
    };

    /**
     * Registered receivers run onReceive on the main thread, so updating the preference summary
     * here needs no thread switch.
     */
    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateCacheUpdateTime();
        }
    };
}
