/*
 * Records at startup whether the app runs on a device flagged by a manufacturer check or a build
 * resource, and lazily builds a Guice injector whose module depends on the offline preference.
 * getInjector builds the injector on first use, and configureInjector can be called again later to
 * rebuild it after the offline flag changes. Anyone still holding the old injector keeps its old
 * bindings. The static flags are shared by the whole process.
 */
package com.selravan.plus360admin;

import android.app.Application;
import android.os.Build;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.selravan.plus360admin.module.OfflineModule;
import com.selravan.plus360admin.module.OnlineModule;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.zalbenix.android.ioc.DependencyInjectingApplication;

import java.text.DateFormat;
import java.util.Locale;

public class MainApplication extends Application implements DependencyInjectingApplication {

	public static final String ACTION_LOGOUT = "com.selravan.plus360admin.ACTION_LOGOUT";
	public static final String ACTION_CONFIGURE_SUCCESS = "com.selravan.plus360admin.ACTION_CONFIGURE_SUCCESS";

	private static boolean isAmazonDevice;

	/**
	 * Process-wide flag, false until a caller sets it; being static, it outlives any single
	 * activity.
	 */
	private static boolean stopCheckingGCMForThisInstance = false;

	private Injector injector;

	@Override
	public void onCreate() {
		// True if the lowercased manufacturer contains the marker text, or if the string resource
		// equals "true" in any case; it is set before super.onCreate and read only through the
		// static accessor.
		isAmazonDevice = Build.MANUFACTURER.toLowerCase(Locale.ENGLISH)
				.contains("amazon")
				|| getString(R.string.is_from_amazon_marketplace)
						.equalsIgnoreCase("true");

		super.onCreate();
	}

	public void configureInjector() {
		PreferenceHelper prefHelper = new PreferenceHelper(this);
		// A true offline preference selects the offline bindings; anything else selects the online
		// ones. Replacing the field means every later getInjector call returns the new injector.
		if (prefHelper.getBoolean(R.string.pref_key_offline_enabled)) {
			injector = Guice.createInjector(new OfflineModule(this));
		} else {
			injector = Guice.createInjector(new OnlineModule(this));
		}
	}

	public void configurePreferenceHelper() {
		PreferenceHelper prefHelper = new PreferenceHelper(this);
		prefHelper.configureDefaultValues();
	}

	@Override
	public Injector getInjector() {
		// The first call builds the injector, and later calls return that same instance until
		// configureInjector replaces it.
		if (injector == null) {
			this.configureInjector();
		}

		return injector;
	}

	public static boolean isAmazonDevice() {
		return MainApplication.isAmazonDevice;
	}

	public DateFormat getTimeFormat() {
		// Uses the platform time format for this context, which follows the user's 12/24-hour
		// setting.
		return android.text.format.DateFormat.getTimeFormat(this);
	}

	/**
	 * @return true when next check should not be done.
	 */
	public static boolean isStopCheckingGCMForThisInstance() {
		return stopCheckingGCMForThisInstance;
	}

	/**
	 * @param stopCheckingGCMForThisInstance
	 *            true when next check should not be done.
	 */
	public static void setStopCheckingGCMForThisInstance(
			boolean stopCheckingGCMForThisInstance) {
		MainApplication.stopCheckingGCMForThisInstance = stopCheckingGCMForThisInstance;
	}
}
