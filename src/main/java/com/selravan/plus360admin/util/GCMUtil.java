package com.selravan.plus360admin.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.dao.RestHelper;

import java.util.HashMap;
import java.util.Map;

import org.springframework.web.client.HttpClientErrorException;

/**
 * A utility class for checking Play Services, obtaining a Firebase
 * registration token and registering it with the backend, and storing the
 * necessary registration information.
 */
public class GCMUtil {

	public static final String GCM_DEBUG_TAG = "gcm";

	/**
	 * Needed for GCM when Play Services is needed.
	 */
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	private Context mContext;
	private Activity mActivity;
	private PreferenceHelper mPreferenceHelper;
	/**
	 * Read once at construction; later preference changes are not seen by this instance.
	 */
	private String SENDER_ID;

	public enum GCM_STATUS {
		AVAILABLE, USER_RECOVERABLE, UNAVAILABLE
	}

	public GCMUtil(Context context) {
		this.mContext = context;
		mPreferenceHelper = new PreferenceHelper(mContext);
		SENDER_ID = mPreferenceHelper
				.getString(R.string.pref_key_gcm_sender_id);
	}
	
	/**
	 * The activity is needed only to show the Play Services error dialog.
	 */
	public GCMUtil(Context context, Activity activity) {
		this(context);
		this.mActivity = activity;
	}

	/**
	 * Check the device for Google Play services. If they are missing but the
	 * error is user-recoverable and an activity is available, display the
	 * error dialog.
	 */
	public GCM_STATUS hasPlayServices() {

		// Reports UNAVAILABLE without checking once the user cancelled the dialog in this process,
		// or when the platform resource is not "android-google".
		if(!MainApplication.isStopCheckingGCMForThisInstance() 
				&& mContext.getString(R.string.notification_platform).equals("android-google"))
		{
			int resultCode = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(mContext);
			if (resultCode != ConnectionResult.SUCCESS) {
				if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
					Log.v(GCM_DEBUG_TAG, "resultCode=" + resultCode);
					// Without an activity no dialog can be shown, so a recoverable error is
					// reported as UNAVAILABLE.
					if(mActivity != null)
					{
						GooglePlayServicesUtil.getErrorDialog(resultCode, mActivity,
								PLAY_SERVICES_RESOLUTION_REQUEST,
								new DialogInterface.OnCancelListener() {
		
									@Override
									public void onCancel(DialogInterface dialog) {
										Log.v(GCM_DEBUG_TAG, "canceled request");
										// The flag stops later checks from showing the dialog
										// again; the current activity is then restarted with its
										// own intent.
										MainApplication.setStopCheckingGCMForThisInstance(true);
										mActivity.startActivity(mActivity.getIntent()); 
									}
								}).show();
		
						// Returned right away while the dialog is still open; the user's choice is
						// not awaited.
						return GCM_STATUS.USER_RECOVERABLE;
					}
					else
						return GCM_STATUS.UNAVAILABLE;
				} else {
					Log.v(GCM_DEBUG_TAG,
							"This device is not supported, resultCode "
									+ resultCode);
	
					return GCM_STATUS.UNAVAILABLE;
				}
			}
	
			return GCM_STATUS.AVAILABLE;
		}

		return GCM_STATUS.UNAVAILABLE;
	}

	/**
	 * Registers the current registration id with the backend in the
	 * background and stores it once done.
	 */
	public void register() {
		// The backend post must run off the main thread; storing the ID happens in onPostExecute
		// on the main thread.
		new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {

				// Empty when nothing is stored or the stored ID is stale; the Firebase token then
				// arrives later, is stored and registered again.
				String registrationId = getRegistrationId();

				/*
				 * register found or newly found registration with the backend
				 */
				if (registrationId != null && !registrationId.isEmpty()) {
					sendRegistrationIdToBackend(registrationId);
				}
				return registrationId;
			}

			@Override
			protected void onPostExecute(String registrationId) {

				/*
				 * Only add if we have a valid registration ID
				 */
				if (registrationId != null
						&& !registrationId.equalsIgnoreCase("")) {

					// Also stores the current app version, which later marks this ID stale after
					// an app update.
					addRegistrationIdToStoredPreferences(registrationId);
				} else {
					Log.e(GCM_DEBUG_TAG, "Failed to get valid registration.");
				}

				return;
			}

		}.execute(null, null, null);

	};

	/**
	 * Get the firebase registrationId from a stored location and if one is not
	 * found, then start a process to retrieve a registrationId from Firebase
	 * asynchronously. May return an empty string.
	 * 
	 * @return
	 */
	public String getRegistrationId() {

		/* See if we have a ready-to-go registration id available */
		String localRegistrationId = getCurrentRegistrationId();

		/* if not, create one */
		if (localRegistrationId.equalsIgnoreCase("")) {

			/*
			 * NOTE: This is a handoff to Firebase and the new value is not
			 * returned by this call; the request completes asynchronously.
			 */
			getNewRegistrationId();
		}

		Log.v(GCM_DEBUG_TAG, "RegistrationId " + localRegistrationId);

		return localRegistrationId;
	}

	/**
	 * Look for the app-specific Firebase registrationId and return it. Or return
	 * an empty string if not found or if a refresh is needed.
	 * 
	 * @return User-independent, device-independent token ID for use by the
	 *         Notification Hub for composing push notifications.
	 */
	private String getCurrentRegistrationId() {

		String registrationId = mPreferenceHelper
				.getString(R.string.pref_key_gcm_registration_id);

		if (registrationId != null && !registrationId.equalsIgnoreCase("")) {

			Log.v(GCM_DEBUG_TAG, "Retrieved registrationId " + registrationId);

			/*
			 * If there is a context reason for invalidating the registration,
			 * then the ID is no longer relevant. As such, we return a value
			 * corresponding to "it is unregistered"
			 */
			if (isRegistrationRefreshNeeded()) {

				Log.v(GCM_DEBUG_TAG, "BUT, we need to refresh it");

				// A stale ID stays in preferences but is reported as unregistered.
				registrationId = "";
			}
		} else {
			registrationId = "";
		}
		return registrationId;
	}

	/**
	 * Request a new app-specific Firebase registration token, store it and
	 * register it with the backend.
	 */
	private void getNewRegistrationId() {
		Log.v(GCM_DEBUG_TAG,"calling Firebase for a new registrationId");
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {

					/**
					 * Note, this callback is launched on the main thread
					 */
					@Override
					public void onComplete(Task<String> task) {
						// Runs on the main thread; a failure is logged and nothing else happens.
						if (!task.isSuccessful()) {
							Log.e(GCM_DEBUG_TAG, "Fetching FCM registration token failed", task.getException());
							return;
						}

						String token = task.getResult();

						Log.e(GCM_DEBUG_TAG, "got registrationid from Firebase: " + token);
						addRegistrationIdToStoredPreferences(token);
						register();
					}
				});
	}

	/**
	 * Send registration information to the backend.
	 * 
	 * @param registrationId
	 */
	private void sendRegistrationIdToBackend(String registrationId) {

		Log.v(GCM_DEBUG_TAG, "sending registrationid to sungard"
						+ registrationId);

		try {
			Map<String, Object> parameters = new HashMap<String, Object>();
			parameters.put("token", registrationId);
			// unreadCount is always sent as 0.
			parameters.put("unreadCount", 0);
			parameters.put("appVersion", getAppVersion());
			parameters.put("platform", "android");

			RestHelper helper = new RestHelper(mContext);
			try {
				// A 4xx response is logged here and any other error by the outer catch; the ID is
				// still stored afterwards either way.
				helper.postAuthenticatedObject("/user/pushToken", parameters);
				Log.v(GCM_DEBUG_TAG, "Successful");
			} catch (HttpClientErrorException e) {
				// The client request failed
				Log.e(GCM_DEBUG_TAG, e.getMessage(), e);
			}
		} catch (Exception e) {
			Log.e(GCM_DEBUG_TAG, "Failed to register with sungard backend", e);
		}
	}

	/**
	 * Add the registrationId to the application's stored shared preferences.
	 * Also keep track of the current version in case the app is updated.
	 */
	private void addRegistrationIdToStoredPreferences(String registrationId) {

		/* Save the appropriate registration Id in the local store */
		SharedPreferences.Editor prefEdit = new PreferenceHelper(mContext).edit();
		prefEdit.putString(mContext.getString(R.string.pref_key_gcm_registration_id),
				registrationId);
		prefEdit.putString(
				mContext.getString(R.string.pref_key_gcm_registration_version),
				getAppVersion());

		prefEdit.commit();
	}

	/**
	 * Is there some reason why a refresh is needed, e.g., an app update or
	 * something like it (i.e., a context change)
	 * 
	 * @return
	 */
	private boolean isRegistrationRefreshNeeded() {
		/*
		 * Check the application version that was generated at the point of
		 * registration with current app version. If the version changed, the
		 * app was updated, and we should register (again) for this app version.
		 */
		String lastAppVersion = getAppVersionAtRegistration();
		String currentAppVersion = getAppVersion();
		// Refresh when either version is blank or they differ: stored "12" against current "13"
		// refreshes, and a current version that cannot be read forces a refresh every time.
		if (currentAppVersion.equalsIgnoreCase("")
				|| lastAppVersion.equalsIgnoreCase("")
				|| !currentAppVersion.equalsIgnoreCase(lastAppVersion)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Return the stored application version at the time of registration or ""
	 * if no value exists.
	 * 
	 * @return
	 */
	private String getAppVersionAtRegistration() {
		String storedAppVersion = mPreferenceHelper
				.getString(R.string.pref_key_gcm_registration_version);
		// Null and empty stored values are both reported as "".
		if (storedAppVersion != null
				&& !storedAppVersion.equalsIgnoreCase("")) {
			return storedAppVersion;
		} else {
			return "";
		}

	}

	/**
	 * Return application version code or "" if that value cannot be found.
	 * 
	 * @return
	 */
	private String getAppVersion() {
		try {
			PackageInfo packageInfo = mContext.getPackageManager()
					.getPackageInfo(mContext.getPackageName(), 0);

			// versionCode as a decimal string, so 42 becomes "42".
			String currentAppVersion = String.valueOf(packageInfo.versionCode);

			Log.v(GCM_DEBUG_TAG, "app version: " + currentAppVersion);
			return currentAppVersion;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e(GCM_DEBUG_TAG, "Could not get app version, require new registration.");
			return "";
		}
	}

}
