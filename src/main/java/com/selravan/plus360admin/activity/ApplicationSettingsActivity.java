/*
 * Preference screen for application-wide settings, built from an XML resource. It has click
 * actions to refresh validation codes, re-download student images, reset seen help and, in offline
 * mode only, turn offline mode off. Dependencies are injected in onCreate before any listener
 * runs. One shared change listener keeps chosen summaries in line with their values and is also
 * called once at startup to fill them. Disabling offline mode clears the offline keys, rebuilds
 * the application injector and returns to the login screen.
 */
package com.selravan.plus360admin.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.util.Log;
import android.widget.Toast;

import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.facade.CachePopulationFacade;
import com.selravan.plus360admin.facade.ListValueFacade;
import com.selravan.plus360admin.facade.OfflineDataFacade;
import com.selravan.plus360admin.service.ImageCacheService;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.HelpOverlayHelper;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.zalbenix.android.ioc.annotation.Autowired;
import com.zalbenix.android.ioc.util.InjectorUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Activity for displaying the application-wide settings.
 */
public class ApplicationSettingsActivity extends PreferenceActivity {

	public static final String INTENT_EXTRA_LAUNCH_FROM_HOMESCREEN = "com.selravan.plus360admin.SettingsActivity_INTENT_EXTRA_LAUNCH_FROM_HOMESCREEN";

	@Autowired
	private CachePopulationFacade cachePopulationFacade;

	@Autowired
	private ListValueFacade listValueFacade;

	@Autowired
	private AccessControlFacade accessControlFacade;

	@Autowired
	private OfflineDataFacade offlineDataFacade;

	private PreferenceHelper prefHelper;
	/**
	 * Same weak-reference task list as AbstractActivity; this class extends PreferenceActivity, so
	 * it keeps its own.
	 */
	private List<WeakReference<AsyncTask<?, ?, ?>>> registeredTasks;

	/**
	 * Every branch returns true, so the new value is always stored; only the summary text differs.
	 */
	private OnPreferenceChangeListener updateSummaryOnChangeListener = new OnPreferenceChangeListener() {

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			// Null becomes an empty string, so a missing stored value reads as empty and the
			// toString calls below cannot fail on it.
			if (newValue == null) {
				newValue = "";
			}

			if (preference instanceof ListPreference) {
				ListPreference lPref = (ListPreference) preference;

				// For a list, the summary shows the readable entry at the same index as the
				// matching value; for example, value "2" at index 1 shows entries[1]. If nothing
				// matches, the summary is left unchanged.
				int nVal = lPref.getEntryValues().length;
				for (int cVal = 0; cVal < nVal; cVal++) {
					Object keyVal = lPref.getEntryValues()[cVal];

					if (keyVal.equals(newValue)) {
						preference.setSummary(lPref.getEntries()[cVal]);
						return true;
					}
				}
			} else if (preference.getKey().equals(
					ApplicationSettingsActivity.this
							.getString(R.string.pref_key_offline_pin))) {
				// An empty or whitespace-only PIN shows the not-configured text.
				if (newValue.toString().trim().length() == 0) {
					preference.setSummary(ApplicationSettingsActivity.this
							.getString(R.string.settings_not_configured));
				} else {
					// The regex "." matches every character except line terminators, so the PIN
					// "1234" shows as "****": the length stays visible, but the digits do not.
					preference.setSummary(newValue.toString().replaceAll(".",
							"*"));
				}
			} else if (preference.getKey().equals(
					ApplicationSettingsActivity.this
							.getString(R.string.pref_key_offline_expires))) {
				if (newValue.toString().trim().length() == 0) {
					preference.setSummary(ApplicationSettingsActivity.this
							.getString(R.string.settings_not_configured));
				} else {
					preference.setSummary(newValue.toString());
				}
			} else {
				preference.setSummary(newValue.toString());
			}

			return true;
		}

	};

	private OnPreferenceClickListener refreshCodesOnClickListener = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Registered so that onDestroy can cancel it if the screen closes first.
			ApplicationSettingsActivity.this
					.registerTask(new ErrorHandlingAsyncTask<Void, Void, Object>(
							ApplicationSettingsActivity.this) {

						private ProgressDialog progressDialog;

						@Override
						protected void onPreExecute() {
							this.progressDialog = new ProgressDialog(
									ApplicationSettingsActivity.this);
							// Not cancelable, so the user cannot dismiss it while repopulation
							// runs.
							this.progressDialog.setCancelable(false);
							this.progressDialog
									.setTitle(R.string.settings_dialog_refresh_codes_title);
							this.progressDialog
									.setMessage(ApplicationSettingsActivity.this
											.getString(R.string.settings_dialog_refresh_codes_message));

							this.progressDialog.show();
						}

						@Override
						protected Object doInBackgroundAndCatchError(
								Void... params) {
							ApplicationSettingsActivity.this.cachePopulationFacade
									.repopulateValidationCodes();
							return null;
						}

						@Override
						protected void onPostExecuteSuccess(Object object) {
							// Each outcome checks isShowing before dismissing the dialog, then the
							// error and forbidden paths add their own message dialog.
							if (this.progressDialog.isShowing()) {
								this.progressDialog.dismiss();
							}
						}

						@Override
						protected void onPostExecuteError(Object object,
								Exception e) {
							if (this.progressDialog.isShowing()) {
								this.progressDialog.dismiss();
							}

							ApplicationSettingsActivity.this
									.showErrorDialog(R.string.error_other);
						}

						@Override
						protected void onPostExecuteForbidden(Object object,
								Exception e) {
							if (this.progressDialog.isShowing()) {
								this.progressDialog.dismiss();
							}

							ApplicationSettingsActivity.this
									.showErrorDialog(R.string.error_403);
						}

					}.execute());

			return true;
		}
	};

	private OnPreferenceClickListener refreshImagesOnClickListener = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Stops the image cache service before starting the download in a task that is not
			// registered; errors are only logged.
			ApplicationSettingsActivity.this
					.stopService(new Intent(ApplicationSettingsActivity.this,
							ImageCacheService.class));

			new ErrorHandlingAsyncTask<Void, Void, Object>(null) {

				@Override
				protected Object doInBackgroundAndCatchError(Void... params) {
					ApplicationSettingsActivity.this.cachePopulationFacade
							.downloadAllStudentImages();
					return null;
				}

				@Override
				protected void onPostExecuteError(Object object, Exception e) {
					Log.e(this.getClass().getName(), "An unexpected error ocurred when "
							+ "removing student images.",
							e);
				}
			}.execute();

			// The toast appears right away, not when the download finishes.
			Toast.makeText(
					ApplicationSettingsActivity.this,
					ApplicationSettingsActivity.this
							.getString(R.string.settings_toast_refresh_images),
					Toast.LENGTH_SHORT).show();

			return true;
		}
	};

	private OnPreferenceClickListener resetHelpOnClickListener = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The helper gets the application context, not this activity.
			HelpOverlayHelper helpOverlayHelper = new HelpOverlayHelper(
					ApplicationSettingsActivity.this.getApplicationContext());

			helpOverlayHelper.resetSeenHelpContent();

			Toast.makeText(
					ApplicationSettingsActivity.this,
					ApplicationSettingsActivity.this
							.getString(R.string.settings_toast_reset_help),
					Toast.LENGTH_SHORT).show();

			return true;
		}
	};

	private OnPreferenceClickListener disableOfflineModeClickListener = new OnPreferenceClickListener() {

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Writes through the preference's own SharedPreferences.
			SharedPreferences offlinePrefs = preference.getSharedPreferences();
			Editor prefEditor = offlinePrefs.edit();

			// Putting null through the editor removes the key, so both the PIN and the expiry read
			// as unset afterwards.
			prefEditor.putString(
					ApplicationSettingsActivity.this
							.getString(R.string.pref_key_offline_pin), null);
			prefEditor.putString(
					ApplicationSettingsActivity.this
							.getString(R.string.pref_key_offline_expires), null);

			prefEditor.putBoolean(
					ApplicationSettingsActivity.this
							.getString(R.string.pref_key_offline_enabled),
					false);

			// commit writes before it returns, so the offline flag is already false when the
			// injector is rebuilt below.
			prefEditor.commit();

			// Order matters: permissions are reset, the injector is rebuilt with online bindings,
			// then the auth token is cleared and login shown; finish closes this screen.
			ApplicationSettingsActivity.this.accessControlFacade
					.resetPermissions();
			((MainApplication) ApplicationSettingsActivity.this
					.getApplication()).configureInjector();

			AccessControlUtil
					.clearAuthTokenAndReturnToLoginScreen(ApplicationSettingsActivity.this
							.getApplicationContext());
			ApplicationSettingsActivity.this.finish();
			return true;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Injection must come first, because the listeners and the offline check below use the
		// injected facades.
		InjectorUtil.inject(this);

		this.registeredTasks = new ArrayList<WeakReference<AsyncTask<?, ?, ?>>>();

		this.prefHelper = new PreferenceHelper(this);
		this.addPreferencesFromResource(R.xml.preferences_application);

		this.bindActionListeners();
		// Only these three preferences get live summaries.
		this.bindUpdateSummaryListener(R.string.pref_key_config_district_guid,
				R.string.pref_key_config_server_url,
				R.string.pref_key_config_district_name);

        // In offline mode both cache refresh actions are disabled, and the disable-offline action
        // is enabled with its listener; otherwise that action keeps its state from the XML.
        if (this.accessControlFacade.isOfflineModeEnabled()) {
            this.disableCachePreferences();
            this.enableOptionToDisableOfflineMode();
        }
	}

    private void disableCachePreferences() {
        PreferenceCategory cacheCategory;

        // Found by a literal key rather than a string resource; both refresh actions must be
        // children of this category.
        cacheCategory = (PreferenceCategory) this.findPreference("pref_category_cache");

        cacheCategory.findPreference(this.getString(R.string.pref_action_cache_refresh_images))
                .setEnabled(false);
        cacheCategory.findPreference(this.getString(R.string.pref_action_cache_refresh_codes))
                .setEnabled(false);
    }

	private void enableOptionToDisableOfflineMode() {
		Preference disableOffline = this
				.findPreference(this
						.getString(R.string.pref_action_reset_offline_mode));
		disableOffline.setEnabled(true);
		disableOffline.setOnPreferenceClickListener(this.disableOfflineModeClickListener);
	}

	@Override
	protected void onDestroy() {
		Iterator<WeakReference<AsyncTask<?, ?, ?>>> taskIt = this.registeredTasks
				.iterator();

		while (taskIt.hasNext()) {
			WeakReference<AsyncTask<?, ?, ?>> weakTask = taskIt.next();
			AsyncTask<?, ?, ?> task = weakTask.get();

			if (task != null
					&& !task.getStatus().equals(AsyncTask.Status.FINISHED)) {
				// cancel(false) does not interrupt a running thread, unlike the cancel(true) in
				// AbstractActivity.
				task.cancel(false);
			}
		}

		this.registeredTasks.clear();
		super.onDestroy();
	}

	private void registerTask(AsyncTask<?, ?, ?> task) {
		WeakReference<AsyncTask<?, ?, ?>> weakTask = new WeakReference<AsyncTask<?, ?, ?>>(
				task);
		this.registeredTasks.add(weakTask);
	}

	private void bindActionListeners() {
		this.findPreference(
				this.getString(R.string.pref_action_cache_refresh_codes))
				.setOnPreferenceClickListener(
						this.refreshCodesOnClickListener);

		this.findPreference(
				this.getString(R.string.pref_action_cache_refresh_images))
				.setOnPreferenceClickListener(
						this.refreshImagesOnClickListener);

		this.findPreference(
				this.getString(R.string.pref_action_reset_help))
				.setOnPreferenceClickListener(
						this.resetHelpOnClickListener);
	}

	private void bindUpdateSummaryListener(int... preferenceResIds) {
		for (int prefResId : preferenceResIds) {
			Preference preference = this
					.findPreference(this.getString(prefResId));

			preference
					.setOnPreferenceChangeListener(
							this.updateSummaryOnChangeListener);

			// The stored value is passed straight to the listener to fill the summary at startup;
			// calling the listener directly stores nothing.
			String storedValue = this.prefHelper.getString(prefResId);
			this.updateSummaryOnChangeListener.onPreferenceChange(
					preference,
					storedValue);
		}
	}

	private void showErrorDialog(int errorMessageId) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.error_title);
		builder.setMessage(errorMessageId);
		// The confirm button has no listener, so pressing it only closes the dialog.
		builder.setPositiveButton(R.string.common_button_confirm, null);
		builder.create().show();
	}
}
