package com.selravan.plus360admin.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.LoginActivity;
import com.selravan.plus360admin.facade.AccessControlFacade;

import net.openid.appauth.AuthState;

import org.json.JSONException;

/**
 * Helpers for screen-transition intents, logout, and reading or clearing the stored OIDC
 * preferences.
 */
public class AccessControlUtil {

	private static String TAG = "AccessControlUtil";

	/**
	 * Create an intent for use during screen transition, which is some
	 * post-login activity or within the app.
	 * 
	 * @param context
	 * @param toScreen
	 * @return
	 */
	public static Intent createScreenTransitionIntent(Context context,
			Class<?> toScreen) {

		// The extra key here must match the one read in isScreenTransitionIntent.
		Intent transitionIntent = new Intent(context, toScreen);

		// mark the start activity as a proper screen transition
		transitionIntent.putExtra(
				AccessControlFacade.EXTRA_SCREEN_TRANSITION, true);

		return transitionIntent;
	}

	/**
	 * Is this intent part of a screen transition effort?
	 * 
	 * @param intent
	 * @return
	 */
	public static boolean isScreenTransitionIntent(Intent intent) {

		// Intents not built by createScreenTransitionIntent lack the extra and so read as false.
		return intent.getBooleanExtra(
				AccessControlFacade.EXTRA_SCREEN_TRANSITION, false);

	}

	/**
	 * Log the user out of the app and return to the login screen. Clears away
	 * the auth token and REST API calls with the existing token are no longer
	 * possible.
	 * 
	 * @param context
	 */
	public static void clearAuthTokenAndReturnToLoginScreen(Context context) {

		// remove auth token
		SharedPreferences.Editor prefEit = new PreferenceHelper(context).edit();
		prefEit.remove(context
				.getString(R.string.pref_key_auth_token));
		// commit() writes synchronously, so the token is already gone when the broadcast goes out
		// and the login screen starts.
		prefEit.commit();

		// broadcast so activities can act on logout event
		Intent logoutIntent = new Intent();
		logoutIntent.setAction(MainApplication.ACTION_LOGOUT);
		context.sendBroadcast(logoutIntent);

		// start new clean login activity
		Intent startNewActivity = AccessControlUtil
				.createScreenTransitionIntent(context, LoginActivity.class);
		// NEW_TASK lets this start from a non-Activity context, which Android otherwise rejects.
		startNewActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(startNewActivity);
	}

	/**
	 * Create an auth state from the Share Preferences. Or null if not
	 * previously stored or if it cannot be de-serialized.
	 * 
	 * @return
	 */
	public static AuthState getAuthState(PreferenceHelper preferenceHelper) {

		/*
		 * Return null if authstate has never been stored in SharedPreferences
		 */
		String authStateJsonString = preferenceHelper
				.getString(R.string.pref_key_login_auth_state);
		// A null string means the state was never stored; a stored but malformed string falls
		// through to the catch and also yields null.
		if (authStateJsonString != null) {

			AuthState reclaimedAuthState = null;
			try {
				reclaimedAuthState = AuthState.jsonDeserialize(authStateJsonString);
			
			} catch (JSONException e) {

				Log.d(TAG,
						"There was an issue de-serializing the Authorization State.",
						e);
				
				/*
				 * If state cannot be obtained, return "null", so that we can
				 * attempt a full login (based on the assumption that the AuthState
				 * is no longer valid (e.g., possibly affected by a data
				 * de-serialization issue))
				 */
			}
			return reclaimedAuthState;
		}
		return null;
	}

	/**
	 * Both flags are unboxed, so neither may be null; with both false this still commits an empty
	 * edit.
	 */
	public static void clearOIDCPrefs(Context context,
			PreferenceHelper preferenceHelper, Boolean clearAuthType,
			Boolean clearAuthState) {

		SharedPreferences.Editor prefEit = preferenceHelper.edit();

		if (clearAuthType) {
			prefEit.remove(context
					.getString(R.string.pref_key_login_auth_type));
		}

		if (clearAuthState) {
			prefEit.remove(context
					.getString(R.string.pref_key_login_auth_state));
		}

		prefEit.commit();
	}
}
