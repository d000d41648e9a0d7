/*
 * Tests that sign in through AppHost, open the application or user settings from MainActivity's
 * options menu, and drive preferences with the tap and choose helpers. Results are checked in
 * preference summaries, toasts, dialogs, started intents and the SQLite cache, read through
 * AppHost.count and AppHost.column. The sql helper changes the cache directly so that a later
 * refill can be told apart from leftover rows. Each helper that clicks calls AppHost.settle before
 * returning, so posted work has run before the next assertion. expectOverlay reads the activities
 * started since its last call, so each call covers only the screens visited after the previous
 * one.
 */
package com.selravan.plus360admin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selravan.plus360admin.activity.ApplicationSettingsActivity;
import com.selravan.plus360admin.activity.AutoConfigureActivity;
import com.selravan.plus360admin.activity.HelpOverlayActivity;
import com.selravan.plus360admin.activity.LoginActivity;
import com.selravan.plus360admin.activity.MainActivity;
import com.selravan.plus360admin.activity.ManualCacheRefreshActivity;
import com.selravan.plus360admin.activity.OfflineLoadActivity;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.activity.UserSettingsActivity;
import com.selravan.plus360admin.activity.ViewLicenseActivity;
import com.selravan.plus360admin.adapter.AuthButtonListAdapter;
import com.selravan.plus360admin.adapter.StudentAdapter;
import com.selravan.plus360admin.dao.DatabaseHelper;
import com.selravan.plus360admin.service.ImageCacheService;
import com.selravan.plus360admin.ui.CarouselView;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.PreferenceHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Application and user settings, caches, FAQ, licenses and help overlays, as a signed-in user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	// ---- application settings ----------------------------------------------------------------

	@Test
	public void applicationSettingsShowDistrictAndRefreshCodes() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		PreferenceActivity app = open(main, R.id.menu_application_settings, ApplicationSettingsActivity.class);
		assertEquals("Demo Unified School District", summary(app, R.string.pref_key_config_district_name));
		assertEquals("6f1c2a7e-3d45-4b8e-9c10-2a5e7d9b3601", summary(app, R.string.pref_key_config_district_guid));
		// The expected URL is the districtserver.baseUrl system property when it is set, so the
		// test follows whatever server the run is pointed at.
		assertEquals(System.getProperty("districtserver.baseUrl", "http://127.0.0.1:8360/api"),
				summary(app, R.string.pref_key_config_server_url));

		// Emptying listValue first means the later count can only pass if the refresh wrote the
		// rows again.
		sql("DELETE FROM listValue");
		tap(app, R.string.pref_action_cache_refresh_codes);
		// The dialog is captured right after the tap; its dismissal at the next step is what marks
		// the end of the refresh.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog);
		AppHost.waitFor(() -> !progress.isShowing());
		// Five distinct code types are expected once the refresh completes.
		assertEquals(5, AppHost.count("SELECT COUNT(DISTINCT type) FROM listValue"));
	}

	@Test
	public void refreshImagesFetchesEveryStudentPhoto() throws Exception {
		// Photo caching is steered by the network type (see photoSwitchesSteerTheImageService), so
		// Wi-Fi is switched on before signing in.
		AppHost.onWifi();
		Activity main = AppHost.signIn("admin", "admin123");
		// Clears Robolectric's record of services started during sign-in before the refresh action
		// is tapped.
		drainStartedServices();
		PreferenceActivity app = open(main, R.id.menu_application_settings, ApplicationSettingsActivity.class);
		tap(app, R.string.pref_action_cache_refresh_images);
		assertEquals(app.getString(R.string.settings_toast_refresh_images), ShadowToast.getTextOfLatestToast());

		AppHost.runService(ImageCacheService.class);
		// 17 is the student count for the signed-in building, so this waits until every student
		// has a stored image path.
		AppHost.waitFor(() -> AppHost.count("SELECT COUNT(*) FROM studentImage WHERE path IS NOT NULL") == 17);
		for (String path : AppHost.column("SELECT path FROM studentImage")) {
			// A PNG file starts with one non-ASCII byte followed by the ASCII letters PNG, so
			// bytes 1 to 3 check that each cached file is really an image.
			assertEquals("PNG", new String(Files.readAllBytes(new File(path).toPath()), 1, 3, "US-ASCII"));
		}
	}

	@Test
	public void resetHelpShowsOverlaysAgain() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		PreferenceActivity app = open(main, R.id.menu_application_settings, ApplicationSettingsActivity.class);
		tap(app, R.string.pref_action_reset_help);
		assertEquals(app.getString(R.string.settings_toast_reset_help), ShadowToast.getTextOfLatestToast());

		// Opening the dashboard the way the app does shows whether the reset brought back its help
		// overlay.
		AppHost.start(AccessControlUtil.createScreenTransitionIntent(main, MainActivity.class));
		assertEquals("SGDashboardViewController.html", overlayFile(AppHost.await(HelpOverlayActivity.class)));
	}

	@Test
	public void leavingOfflineModeReturnsToOnlineSignIn() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		PreferenceActivity user = open(main, R.id.menu_user_settings, UserSettingsActivity.class);
		// Checking the offline box launches the PIN screen for a result instead of changing the
		// setting at once.
		tap(user, R.string.pref_key_offline_enabled);
		Intent pinIntent = shadowOf(user).getNextStartedActivityForResult().intent;
		// Robolectric only records the launch, so the PIN screen is started by hand from the
		// recorded intent.
		Activity pin = AppHost.start(pinIntent);
		((EditText) pin.findViewById(R.id.pin_pin)).setText("4821");
		((EditText) pin.findViewById(R.id.pin_verifyPin)).setText("4821");
		// The expiry is set two days ahead and formatted with a fixed US pattern, so it is a valid
		// future date whatever the device locale is.
		Calendar expires = Calendar.getInstance();
		expires.add(Calendar.DAY_OF_MONTH, 2);
		((EditText) pin.findViewById(R.id.pin_expirationDate))
				.setText(new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(expires.getTime()));
		AppHost.click(pin, pin.getString(R.string.pin_text_save));
		// Robolectric does not return the PIN screen's result on its own, so RESULT_OK is
		// delivered to the settings screen here, as if the PIN screen had finished successfully.
		shadowOf(user).receiveResult(pinIntent, Activity.RESULT_OK, null);
		AppHost.follow(OfflineLoadActivity.class);
		Activity login = AppHost.follow(LoginActivity.class);
		((EditText) login.findViewById(R.id.login_edittext_username)).setText("admin");
		((EditText) login.findViewById(R.id.login_edittext_password)).setText("4821");
		login.findViewById(R.id.login_button_login).performClick();
		main = AppHost.follow(MainActivity.class);

		PreferenceActivity app = open(main, R.id.menu_application_settings, ApplicationSettingsActivity.class);
		// Refreshing the code lists is disabled while the app works offline.
		assertFalse(pref(app, R.string.pref_action_cache_refresh_codes).isEnabled());
		tap(app, R.string.pref_action_reset_offline_mode);
		login = AppHost.follow(LoginActivity.class);
		PreferenceHelper prefs = new PreferenceHelper(login);
		assertFalse(prefs.getBoolean(R.string.pref_key_offline_enabled));
		assertNull(prefs.getString(R.string.pref_key_offline_pin));
		// With offline mode cleared, the password field's label is back to its normal text rather
		// than the PIN prompt.
		assertEquals(login.getString(R.string.login_label_password),
				((TextView) login.findViewById(R.id.login_label_password)).getText().toString());
	}

	// ---- user settings -----------------------------------------------------------------------

	@Test
	public void userSettingsShowAccountAndKeepRefreshInterval() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		PreferenceActivity user = open(main, R.id.menu_user_settings, UserSettingsActivity.class);
		// The district code shown here is the same GUID as the district GUID in the application
		// settings.
		assertEquals("6f1c2a7e-3d45-4b8e-9c10-2a5e7d9b3601", summary(user, R.string.pref_key_district_code));
		assertEquals("1.0", summary(user, R.string.pref_key_app_version));
		assertEquals("360.4.2", summary(user, R.string.pref_key_server_build_number));
		// The building entries combine number and name, listed in this order, so index 1 in the
		// next test picks the second building.
		assertArrayEquals(new CharSequence[] {"101-Lincoln High School", "102-Roosevelt Middle School"},
				((ListPreference) pref(user, R.string.pref_key_building_id)).getEntries());
		assertEquals("101-Lincoln High School", summary(user, R.string.pref_key_building_id));
		assertEquals("Monthly", summary(user, R.string.pref_key_cache_refresh_interval));

		// Index 1 of the interval list is shown as "Daily" but stored as "D": the summary shows
		// the entry, while the preference keeps the value.
		choose(user, R.string.pref_key_cache_refresh_interval, 1);
		assertEquals("Daily", summary(user, R.string.pref_key_cache_refresh_interval));
		assertEquals("D", new PreferenceHelper(user).getString(R.string.pref_key_cache_refresh_interval));
	}

	@Test
	public void changingBuildingRefillsCacheWithItsStudents() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		PreferenceActivity user = open(main, R.id.menu_user_settings, UserSettingsActivity.class);
		choose(user, R.string.pref_key_building_id, 1);
		// Changing the building restarts the dashboard, and the cache is refilled for the new
		// building.
		AppHost.follow(MainActivity.class);
		assertEquals("102-Roosevelt Middle School", summary(user, R.string.pref_key_building_id));
		// 11 students belong to the second building, against 17 for the first.
		assertEquals(11, AppHost.count("SELECT COUNT(*) FROM student"));
		// Both the old dashboard and the settings screen are finished, so the user cannot navigate
		// back to them.
		assertTrue(main.isFinishing());
		assertTrue(user.isFinishing());
	}

	@Test
	public void refreshNowReloadsTheCache() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		PreferenceActivity user = open(main, R.id.menu_user_settings, UserSettingsActivity.class);
		// With the student table emptied, a count of 17 afterwards shows the refresh reloaded the
		// cache.
		sql("DELETE FROM student");
		tap(user, R.string.pref_action_refresh_now);
		Activity refresh = AppHost.follow(ManualCacheRefreshActivity.class);
		// The refresh screen finishes itself once loading is done, so its finishing state serves
		// as the completion signal.
		AppHost.waitFor(refresh::isFinishing);
		assertEquals(17, AppHost.count("SELECT COUNT(*) FROM student"));
	}

	@Test
	public void photoSwitchesSteerTheImageService() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		AppHost.runService(ImageCacheService.class);
		// Without a Wi-Fi connection and with the Wi-Fi-only option checked, the service run
		// caches no images.
		AppHost.settle();
		assertEquals(0, AppHost.count("SELECT COUNT(*) FROM studentImage"));

		PreferenceActivity user = open(main, R.id.menu_user_settings, UserSettingsActivity.class);
		tap(user, R.string.pref_key_cache_photos_wifi_only);
		// The option starts checked, so one tap clears it; photos are then fetched without Wi-Fi.
		assertFalse(((CheckBoxPreference) pref(user, R.string.pref_key_cache_photos_wifi_only)).isChecked());
		AppHost.waitFor(() -> AppHost.count("SELECT COUNT(*) FROM studentImage WHERE path IS NOT NULL") == 17);

		StudentAdapter students = (StudentAdapter) ((CarouselView) main.findViewById(R.id.student_carousel)).getAdapter();
		// The carousel adapter belongs to the still-open dashboard; the show-photos switch changes
		// it without a restart.
		assertTrue(students.isShowImg());
		tap(user, R.string.pref_key_show_photos);
		assertFalse(new PreferenceHelper(user).getBoolean(R.string.pref_key_show_photos));
		assertFalse(students.isShowImg());
	}

	@Test
	public void faqOpensTheBundledPdfInTheReader() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		PreferenceActivity user = open(main, R.id.menu_user_settings, UserSettingsActivity.class);
		// A reader activity is registered under the package named in the FAQ resources, with a
		// filter for PDF views.
		ComponentName reader = new ComponentName(user.getString(R.string.faq_reader_package), "Reader");
		IntentFilter pdfs = new IntentFilter(Intent.ACTION_VIEW);
		pdfs.addCategory(Intent.CATEGORY_DEFAULT);
		pdfs.addDataType("application/pdf");
		shadowOf(user.getPackageManager()).addActivityIfNotPresent(reader);
		shadowOf(user.getPackageManager()).addIntentFilterForActivity(reader, pdfs);
		// With activity checking on, startActivity fails for intents that no activity resolves, so
		// the FAQ intent must match the registered reader.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		tap(user, R.string.pref_action_view_faq);
		Intent[] view = new Intent[1];
		// Assigns inside the lambda through an array, as in PushTest; the wait ends at the first
		// started activity.
		AppHost.waitFor(() -> (view[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		assertEquals("application/pdf", view[0].getType());
		assertEquals(reader, user.getPackageManager().resolveActivity(view[0], 0).activityInfo.getComponentName());
		try (InputStream asset = user.getAssets().open(user.getString(R.string.faq_file_name))) {
			// The file the intent points to must match the bundled FAQ asset byte for byte, so it
			// is a full copy of the asset.
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(new File(view[0].getData().getPath()).toPath()));
		}
	}

	@Test
	public void licenseListsLibrariesWithWorkingLinks() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		PreferenceActivity user = open(main, R.id.menu_user_settings, UserSettingsActivity.class);
		tap(user, R.string.pref_action_about_license);
		Activity license = AppHost.follow(ViewLicenseActivity.class);
		// The texts include the separate pieces of a license line (library name, joining words,
		// license name), so each clickable part is its own text.
		assertTrue(AppHost.texts(license.getWindow().getDecorView()).containsAll(List.of(
				"Guice", ": Licensed under the ", "Apache License 2.0", "AndroidX")));
		AppHost.click(license, "Guice");
		Intent link = shadowOf(license).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertEquals("https://github.com/google/guice", link.getDataString());
		// The Done button only finishes the license screen.
		AppHost.click(license, license.getString(R.string.license_text_done));
		assertTrue(license.isFinishing());
	}

	// ---- help overlays -----------------------------------------------------------------------

	@Test
	public void eachMappedScreenShowsItsHelpOnce() throws Exception {
		AppHost.launch();
		Activity configure = AppHost.follow(AutoConfigureActivity.class);
		// Each expectOverlay call also taps the overlay's hide action, so the flow continues on
		// the screen below.
		expectOverlay("SGAutoConfigureViewController.html");
		((EditText) configure.findViewById(R.id.autoconfig_input_districtkey)).setText(AppHost.DISTRICT_KEY);
		configure.findViewById(R.id.autoconfig_button_verify).performClick();
		Activity login = AppHost.follow(LoginActivity.class);
		expectOverlay("SGLoginViewController.html");
		// Picks the username and password sign-in among the listed authentication buttons before
		// filling its fields.
		AppHost.click(login, AuthButtonListAdapter.ESCHOOLPLUS_LABEL);
		((EditText) login.findViewById(R.id.login_edittext_username)).setText("admin");
		((EditText) login.findViewById(R.id.login_edittext_password)).setText("admin123");
		login.findViewById(R.id.login_button_login).performClick();
		Activity main = AppHost.follow(MainActivity.class);
		expectOverlay("SGDashboardViewController.html");

		ViewPager pager = main.findViewById(R.id.dashboard_pager);
		// Indexed by pager position; page 1 has no help overlay and is left out of the loop.
		String[] pages = {"SGStudentSearchViewController.html", null, "SGNotificationsViewController.html",
				"SGDisciplineViewController.html"};
		for (int page : new int[] {0, 2, 3}) {
			pager.setCurrentItem(page);
			AppHost.settle();
			expectOverlay(pages[page]);
		}
		// Returning to the first page must not show its help a second time: each overlay is shown
		// once.
		pager.setCurrentItem(0);
		AppHost.settle();
		expectOverlay(null);

		Intent details = AccessControlUtil.createScreenTransitionIntent(main, StudentDetailsActivity.class)
				.putExtra("com.selravan.plus360admin.activity.AbstractActivity_STUDENT_LOOKUP_KEY", "10001");
		AppHost.start(details);
		expectOverlay("SGStudentViewController.html");
		// The second visit to the same screen expects no overlay.
		AppHost.start(details);
		expectOverlay(null);

		PreferenceActivity user = open(main, R.id.menu_user_settings, UserSettingsActivity.class);
		tap(user, R.string.pref_key_offline_enabled);
		AppHost.start(shadowOf(user).getNextStartedActivityForResult().intent);
		expectOverlay("SGOfflineLoginViewController.html");
	}

	// ---- helpers -----------------------------------------------------------------------------

	private static PreferenceActivity open(Activity main, int menuItem, Class<? extends Activity> screen) throws Exception {
		// Fires the options-menu item on the shadow; AppHost.follow then returns the settings
		// screen that was started.
		shadowOf(main).clickMenuItem(menuItem);
		return (PreferenceActivity) AppHost.follow(screen);
	}

	private static Preference pref(PreferenceActivity screen, int key) {
		return screen.findPreference(screen.getString(key));
	}

	private static String summary(PreferenceActivity screen, int key) {
		// String.valueOf turns a missing summary into the text "null" rather than throwing, so a
		// mismatch fails as an assertion.
		return String.valueOf(pref(screen, key).getSummary());
	}

	/** Taps a preference in the list, as the framework's list click does. */
	private static void tap(PreferenceActivity screen, int key) {
		// Passing the preference screen makes the click follow the framework path, including the
		// preference's own click handling and any change listeners.
		pref(screen, key).performClick(screen.getPreferenceScreen());
		AppHost.settle();
	}

	/** Taps a list preference and picks the entry at the index in its dialog. */
	private static void choose(PreferenceActivity screen, int key, int index) {
		tap(screen, key);
		// Picks the entry in the list dialog that the tap opened, which stores the value at that
		// index.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
		AppHost.settle();
	}

	/** The screens just visited asked for the help overlay on this page, and it hides when tapped (null: no overlay). */
	private static void expectOverlay(String page) throws Exception {
		Intent overlay = null;
		// Drains every activity started since the last check, so activities started earlier cannot
		// show up in the next call.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			if (next.getComponent() != null && HelpOverlayActivity.class.getName().equals(next.getComponent().getClassName())) {
				// More than one overlay request in the same stretch fails the test.
				assertNull(overlay);
				overlay = next;
			}
		}
		if (page == null) {
			assertNull(overlay);
			return;
		}
		assertNotNull("no help for " + page, overlay);
		assertEquals(page, overlayFile(overlay));
		Activity shown = AppHost.start(overlay);
		WebView web = shown.findViewById(R.id.helpOverlayWebView);
		assertEquals("file:///android_asset/" + page, shadowOf(web).getLastLoadedUrl());
		try (InputStream html = shown.getAssets().open(page)) {
			// The page itself must wire a click to bridge.hide, the same method invoked below.
			assertTrue(new String(html.readAllBytes(), "UTF-8").contains("onclick=\"bridge.hide()\""));
		}
		// The JavaScript interface is fetched by the name the page uses, and hide is invoked as
		// the page's click would invoke it.
		Object bridge = shadowOf(web).getJavascriptInterface("bridge");
		Method hide = bridge.getClass().getMethod("hide");
		// Needed because the interface object's class may not be public, which blocks reflective
		// calls even to its public methods.
		hide.setAccessible(true);
		hide.invoke(bridge);
		// Hiding the help finishes the overlay activity.
		assertTrue(shown.isFinishing());
	}

	private static String overlayFile(Intent intent) {
		// Fails fast if the intent targets another activity before its help-file extra is read.
		assertEquals(HelpOverlayActivity.class.getName(), intent.getComponent().getClassName());
		return intent.getStringExtra(HelpOverlayActivity.INTENT_EXTRA_HELPFILE);
	}

	private static void drainStartedServices() {
		// Each call removes one recorded service, so the empty loop ends when the record is empty.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
	}

	private static void sql(String sql) {
		// Opens its own database helper and closes it after the statement, leaving no handle open
		// in the test.
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getWritableDatabase();
		db.execSQL(sql);
		db.close();
	}
}
