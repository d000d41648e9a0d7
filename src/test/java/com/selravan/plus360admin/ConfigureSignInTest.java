/*
 * Drives the app end to end under Robolectric against the district server: setting up the district
 * by typed key, by deep link or by manual entry, then signing in by password or OpenID Connect,
 * then an offline PIN mode, the next start with a live session, and logout. Each test begins at
 * the launcher through AppHost and follows each screen the app starts. Its assertions check what
 * the user sees (hints, dialog messages, labels) and what is left behind in preferences, the local
 * database and the server. The private helpers fill fields and press buttons, then settle or wait
 * so the next assertion sees the app's reaction. nextDialog also presses OK, so the flow can go on
 * past each dialog. The tests share only the two constants.
 */
package com.selravan.plus360admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.selravan.plus360admin.activity.AutoConfigureActivity;
import com.selravan.plus360admin.activity.LoginActivity;
import com.selravan.plus360admin.activity.MainActivity;
import com.selravan.plus360admin.activity.ManualConfigureActivity;
import com.selravan.plus360admin.activity.OfflineLoadActivity;
import com.selravan.plus360admin.activity.UserSettingsActivity;
import com.selravan.plus360admin.adapter.AuthButtonListAdapter;
import com.selravan.plus360admin.model.AuthConfig;
import com.selravan.plus360admin.util.PreferenceHelper;

import net.openid.appauth.AuthorizationRequest;
import net.openid.appauth.AuthorizationResponse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import districtserver.DistrictServer;

/** District set-up, the ways of signing in, offline mode and the session, each from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class ConfigureSignInTest {

	/**
	 * District GUID that is typed into manual configuration, and the value the district key is
	 * expected to leave in preferences.
	 */
	private static final String GUID = "6f1c2a7e-3d45-4b8e-9c10-2a5e7d9b3601";
	/**
	 * Name of the OpenID Connect sign-in type, matched both as a button label on the login screen
	 * and against AuthConfig.getAuthName in ssoConfig.
	 */
	private static final String SSO_LABEL = "District SSO";

	@Test
	public void typedKeyErrorsLeadToManualConfigureThenLogin() throws Exception {
		AppHost.launch();
		Activity configure = AppHost.follow(AutoConfigureActivity.class);
		// A blank key raises no dialog; the only sign is that the key field's hint switches to the
		// blank-key hint.
		verify(configure, "");
		assertEquals(configure.getString(R.string.autoconfigure_hint_blank),
				((TextView) configure.findViewById(R.id.autoconfig_input_districtkey)).getHint().toString());
		// Each wrong key gives the invalid-key dialog, and nextDialog dismisses it before the next
		// try. The fourth wrong key then opens manual configuration, and no dialog is read for it.
		for (int i = 0; i < 3; i++) {
			verify(configure, "NOSUCHKEY");
			assertEquals(configure.getString(R.string.autoconfigure_dialog_invalidpasskey), nextDialog());
		}
		verify(configure, "NOSUCHKEY");
		Activity manual = AppHost.follow(ManualConfigureActivity.class);

		// The server address comes from the system property and falls back to
		// DistrictServer.DEFAULT_BASE_URL, so the same test can point at another server.
		String url = System.getProperty("districtserver.baseUrl", DistrictServer.DEFAULT_BASE_URL);
		// Both the all-empty form and URL plus name without a GUID get the same error dialog, so
		// the GUID alone is enough to block saving.
		manualSave(manual, "", "", "");
		assertEquals(manual.getString(R.string.manualconfigure_error_message), nextDialog());
		manualSave(manual, url, "Demo", "");
		assertEquals(manual.getString(R.string.manualconfigure_error_message), nextDialog());
		manualSave(manual, url, "Demo", GUID);
		Activity login = AppHost.follow(LoginActivity.class);
		// the login screen lists the district's sign-in types, read with the stored URL and GUID
		showsTypes(login);
		// Both set-up screens are finishing once login opens, so they are off the back stack and
		// Back from login cannot return to them.
		assertTrue(manual.isFinishing());
		assertTrue(configure.isFinishing());
	}

	@Test
	public void configureLinkWithCodeOpensLogin() throws Exception {
		AppHost.server();
		// A browsable VIEW intent for the app's configure scheme, with the district key as the
		// code query parameter, as a link tapped in a browser would send.
		Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("plus360admin://configure?code=" + AppHost.DISTRICT_KEY))
				.addCategory(Intent.CATEGORY_BROWSABLE);
		// Resolving through the package manager checks the manifest's intent filter: the link must
		// land on AutoConfigureActivity.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0);
		assertEquals(AutoConfigureActivity.class.getName(), info.activityInfo.name);
		// The intent is made explicit with the resolved component before AppHost.start receives
		// it.
		link.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		AppHost.start(link);
		Activity login = AppHost.follow(LoginActivity.class);
		showsTypes(login);
		// The key in the link alone configured the district: the GUID is stored without any
		// typing.
		assertEquals(GUID, prefs().getString(R.string.pref_key_config_district_guid));
	}

	@Test
	public void passwordLoginShowsHintsAndInvalidThenOpensMain() throws Exception {
		Activity login = configure();
		AppHost.click(login, AuthButtonListAdapter.ESCHOOLPLUS_LABEL);
		// Pressing login with both fields empty reports the problem through the fields' hints, not
		// through a dialog.
		login.findViewById(R.id.login_button_login).performClick();
		assertEquals(login.getString(R.string.login_hint_invalidusername),
				((EditText) login.findViewById(R.id.login_edittext_username)).getHint().toString());
		assertEquals(login.getString(R.string.login_hint_invalidpassword),
				((EditText) login.findViewById(R.id.login_edittext_password)).getHint().toString());
		enter(login, "admin", "wrong");
		assertEquals(login.getString(R.string.login_dialog_message_invalid), nextDialog());
		enter(login, "admin", "admin123");
		AppHost.follow(MainActivity.class);
		// A good sign-in stores building 101, loads 15 permission rows and fills in students of
		// that building in the local database.
		assertEquals("101", prefs().getString(R.string.pref_key_building_id));
		assertEquals(15, AppHost.count("SELECT COUNT(*) FROM permissions"));
		assertTrue(AppHost.count("SELECT COUNT(*) FROM student WHERE buildingId = 101") > 0);
	}

	@Test
	public void openIdConnectLoginAfterChoosingAnotherType() throws Exception {
		// The fake browser has to be installed before the login screen tries the OpenID Connect
		// type, because AppAuth needs a browser to start the request.
		installBrowser();
		Activity login = configure();
		AppHost.click(login, AuthButtonListAdapter.ESCHOOLPLUS_LABEL);
		// Choosing the password type and then "select new type" brings back the type list, so SSO
		// is picked after another type was chosen first.
		AppHost.click(login, login.getString(R.string.login_text_select_new_type));
		// an issuer that can't be reached brings the sign-in types back with an error
		AuthConfig sso = ssoConfig(login);
		// The real issuer is kept so it can be put back once the failure path has been checked.
		String issuer = sso.getIdPUrl();
		sso.setIdPUrl("https://127.0.0.1:1");
		AppHost.click(login, SSO_LABEL);
		assertEquals(login.getString(R.string.login_dialog_message_unexpected_error), nextDialog());
		showsTypes(login);
		sso.setIdPUrl(issuer);
		AppHost.click(login, SSO_LABEL);

		// Request code 100 is the one the login screen uses to start AppAuth's authorization
		// activity. Its intent carries the serialized request under authRequest and the browser
		// intent under authIntent.
		Intent authorize = awaitForResult(login, 100);
		AuthorizationRequest request = AuthorizationRequest.jsonDeserialize(authorize.getStringExtra("authRequest"));
		Uri auth = ((Intent) authorize.getParcelableExtra("authIntent")).getData();
		// The test plays the browser: it opens the authorization URL itself, adding the
		// credentials as query parameters, and expects a 302 redirect straight back to the app.
		HttpURLConnection browser = (HttpURLConnection) new URL(auth.toString() + "&username=admin&password="
				+ URLEncoder.encode("admin123", StandardCharsets.UTF_8)).openConnection();
		// Redirects are not followed, so the Location header, which holds the app's redirect URI
		// with the response, can be read.
		browser.setInstanceFollowRedirects(false);
		assertEquals(302, browser.getResponseCode());
		Uri redirect = Uri.parse(browser.getHeaderField("Location"));
		// the browser hands the redirect to the app's receiver, which returns it to LoginActivity as below
		assertEquals("net.openid.appauth.RedirectUriReceiverActivity", RuntimeEnvironment.getApplication().getPackageManager()
				.resolveActivity(new Intent(Intent.ACTION_VIEW, redirect).addCategory(Intent.CATEGORY_BROWSABLE), 0)
				.activityInfo.name);
		// The response is built from the redirect against the original request, as AppAuth's
		// receiver does, and given to LoginActivity as the result of request 100.
		AuthorizationResponse response = new AuthorizationResponse.Builder(request).fromUri(redirect).build();
		shadowOf(login).receiveResult(authorize, Activity.RESULT_OK, response.toIntent());

		AppHost.follow(MainActivity.class);
		AppHost.settle();
		// Every activity start still queued is drained. A second MainActivity among them would
		// mean the sign-in completed twice.
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
			assertNotEquals("the main screen starts once", MainActivity.class.getName(), next.getComponent().getClassName());
		}
		// An OpenID Connect session is kept as the serialized auth state, apart from the password
		// token.
		assertNotNull(prefs().getString(R.string.pref_key_login_auth_state));
		assertEquals("101", prefs().getString(R.string.pref_key_building_id));
		assertEquals(15, AppHost.count("SELECT COUNT(*) FROM permissions"));
	}

	@Test
	public void nextStartWithValidSessionSkipsLogin() throws Exception {
		// signIn leaves a live session, and launching again plays the app's next start:
		// configuration and login pass straight through to the main screen.
		AppHost.signIn("teacher", "teacher123");
		AppHost.launch();
		AppHost.follow(AutoConfigureActivity.class);
		Activity login = AppHost.follow(LoginActivity.class);
		AppHost.follow(MainActivity.class);
		// The username field was never inflated, so the login form was never shown on the way
		// through.
		assertNull(login.findViewById(R.id.login_edittext_username));
	}

	@Test
	public void offlinePinLoadLoginAndLeave() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		PreferenceActivity settings = userSettings(main);
		clickPreference(settings, R.string.pref_key_offline_enabled);
		// Turning offline mode on starts the PIN screen for result with request code 1. The test
		// starts it itself and later returns its result to settings.
		Intent pinIntent = awaitForResult(settings, 1);
		Activity pin = AppHost.start(pinIntent);
		SimpleDateFormat df = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
		// The PIN rules are checked in order: too short, not matching, no expiration date, a date
		// too far ahead. Only a matching four-digit PIN expiring in 7 days is accepted.
		savePin(pin, "12", "12", "");
		assertEquals(pin.getString(R.string.pin_error_shortpin_message), nextDialog());
		savePin(pin, "1234", "1235", "");
		assertEquals(pin.getString(R.string.pin_error_mismatchedpin_message), nextDialog());
		savePin(pin, "1234", "1234", "");
		assertEquals(pin.getString(R.string.pin_error_noexp_message), nextDialog());
		savePin(pin, "1234", "1234", df.format(daysFromNow(8)));
		// The error names the allowed range, which starts tomorrow in MM/dd/yyyy form. A date 8
		// days ahead is past its end, while 7 days is inside.
		assertTrue(nextDialog().startsWith("The expiration date must be between " + df.format(daysFromNow(1))));
		savePin(pin, "1234", "1234", df.format(daysFromNow(7)));
		assertTrue(pin.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
		// RESULT_OK reaches settings as the system would deliver it; from there the offline data
		// load and then login follow.
		shadowOf(settings).receiveResult(pinIntent, Activity.RESULT_OK, null);

		AppHost.follow(OfflineLoadActivity.class);
		Activity login = AppHost.follow(LoginActivity.class);
		// The offline load brings its own data: 4 permission rows instead of the 15 an online
		// sign-in loads, plus schedule, emergency contacts and calendar periods.
		assertEquals(4, AppHost.count("SELECT COUNT(*) FROM permissions"));
		assertTrue(AppHost.count("SELECT COUNT(*) FROM scheduleItem") > 0);
		assertTrue(AppHost.count("SELECT COUNT(*) FROM studentEmergencyContact") > 0);
		assertTrue(AppHost.count("SELECT COUNT(*) FROM calendarPeriod") > 0);
		// In offline mode the login screen shows the offline label and relabels the password field
		// as the PIN.
		AppHost.waitFor(() -> login.findViewById(R.id.login_label_offline) != null
				&& login.findViewById(R.id.login_label_offline).getVisibility() == View.VISIBLE);
		assertEquals(login.getString(R.string.login_label_pin),
				((TextView) login.findViewById(R.id.login_label_password)).getText().toString());
		// A wrong PIN gives the invalid dialog, and the screen stays in offline mode.
		enter(login, "admin", "9999");
		assertEquals(login.getString(R.string.login_dialog_message_invalid), nextDialog());
		assertEquals(View.VISIBLE, login.findViewById(R.id.login_label_offline).getVisibility());
		assertEquals(login.getString(R.string.login_label_pin),
				((TextView) login.findViewById(R.id.login_label_password)).getText().toString());
		enter(login, "admin", "1234");
		main = AppHost.follow(MainActivity.class);

		settings = userSettings(main);
		// Tapping the same preference again turns offline mode off. It returns to login and clears
		// both the flag and the stored PIN, and the online form shows again.
		clickPreference(settings, R.string.pref_key_offline_enabled);
		Activity online = AppHost.follow(LoginActivity.class);
		assertFalse(prefs().getBoolean(R.string.pref_key_offline_enabled));
		assertNull(prefs().getString(R.string.pref_key_offline_pin));
		AppHost.waitFor(() -> online.findViewById(R.id.login_button_login) != null
				&& online.findViewById(R.id.login_button_login).isShown());
		assertEquals(View.GONE, online.findViewById(R.id.login_label_offline).getVisibility());
		assertEquals(online.getString(R.string.login_label_password),
				((TextView) online.findViewById(R.id.login_label_password)).getText().toString());
	}

	@Test
	public void logoutEndsSessionAndGuardReturnsToLogin() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		// The token is kept before logout so the server can be asked afterwards whether it still
		// accepts it.
		String token = prefs().getString(R.string.pref_key_auth_token);
		PreferenceActivity settings = userSettings(main);
		clickPreference(settings, R.string.pref_action_logout);
		Activity login = AppHost.follow(LoginActivity.class);
		AppHost.waitFor(main::isFinishing);
		assertNull(prefs().getString(R.string.pref_key_auth_token));
		// A 401 for the old token shows that logout ended the session on the server, not only in
		// preferences.
		assertEquals(401, ping(token));
		AppHost.waitFor(() -> login.findViewById(R.id.login_edittext_username) != null);

		// a screen of the signed-in app opened without a valid token sends the user back to login
		Activity guarded = AppHost.start(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
		AppHost.await(LoginActivity.class);
		// The guarded screen finishes itself rather than staying behind the login screen.
		assertTrue(guarded.isFinishing());
	}

	// ---- helpers ------------------------------------------------------------------------------

	private static PreferenceHelper prefs() {
		// A new helper on each call reads whatever the app has stored at that moment.
		return new PreferenceHelper(RuntimeEnvironment.getApplication());
	}

	/** Launcher, district key, and the login screen with its sign-in types listed. */
	private static Activity configure() throws Exception {
		AppHost.launch();
		Activity configure = AppHost.follow(AutoConfigureActivity.class);
		verify(configure, AppHost.DISTRICT_KEY);
		return AppHost.follow(LoginActivity.class);
	}

	/** The district's OpenID Connect configuration that the login screen holds. */
	@SuppressWarnings("unchecked")
	private static AuthConfig ssoConfig(Activity login) throws Exception {
		// Reflection reaches LoginActivity's private authConfigs list. The object returned is the
		// one the screen uses, so changing its IdP URL changes what the next tap on SSO contacts.
		Field held = LoginActivity.class.getDeclaredField("authConfigs");
		held.setAccessible(true);
		for (AuthConfig config : (List<AuthConfig>) held.get(login)) {
			if (SSO_LABEL.equals(config.getAuthName())) {
				return config;
			}
		}
		// The test fails if the district offers no type with the SSO name.
		throw new AssertionError("no " + SSO_LABEL);
	}

	/** Waits until the login screen lists both sign-in types of the district. */
	private static void showsTypes(Activity login) {
		View root = login.getWindow().getDecorView();
		// Both labels must be present in the window's view tree, which also covers dialogs and
		// lists that are still loading.
		AppHost.waitFor(() -> AppHost.find(root, SSO_LABEL) != null
				&& AppHost.find(root, AuthButtonListAdapter.ESCHOOLPLUS_LABEL) != null);
	}

	/**
	 * Any key, including an empty one, is typed in and verified, and the app's reaction is settled
	 * before returning.
	 */
	private static void verify(Activity configure, String key) {
		((EditText) configure.findViewById(R.id.autoconfig_input_districtkey)).setText(key);
		configure.findViewById(R.id.autoconfig_button_verify).performClick();
		AppHost.settle();
	}

	private static void manualSave(Activity manual, String url, String name, String guid) {
		((EditText) manual.findViewById(R.id.manualconfigure_input_dataurl)).setText(url);
		((EditText) manual.findViewById(R.id.manualconfigure_input_districtname)).setText(name);
		((EditText) manual.findViewById(R.id.manualconfigure_input_districtguid)).setText(guid);
		// The save button is found by its text label.
		AppHost.click(manual, manual.getString(R.string.manualconfigure_text_save));
	}

	private static void enter(Activity login, String user, String password) {
		// The login form may not be shown yet after a type is chosen or while offline mode sets
		// up; waiting keeps the field lookups from finding nothing.
		AppHost.waitFor(() -> login.findViewById(R.id.login_button_login) != null
				&& login.findViewById(R.id.login_button_login).isShown());
		((EditText) login.findViewById(R.id.login_edittext_username)).setText(user);
		((EditText) login.findViewById(R.id.login_edittext_password)).setText(password);
		login.findViewById(R.id.login_button_login).performClick();
		AppHost.settle();
	}

	private static void savePin(Activity pin, String value, String again, String expires) {
		((EditText) pin.findViewById(R.id.pin_pin)).setText(value);
		((EditText) pin.findViewById(R.id.pin_verifyPin)).setText(again);
		((EditText) pin.findViewById(R.id.pin_expirationDate)).setText(expires);
		AppHost.click(pin, pin.getString(R.string.pin_text_save));
	}

	private static java.util.Date daysFromNow(int days) {
		// Calendar.add rolls over month and year ends, so the result is always the date that many
		// days ahead.
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTime();
	}

	/** Waits for the next alert dialog shown, returns its message and presses its OK button. */
	private static String nextDialog() {
		// A one-element array lets the lambda keep the dialog it found. Waiting for isShowing
		// skips an earlier dialog that is already dismissed.
		AlertDialog[] dialog = new AlertDialog[1];
		AppHost.waitFor(() -> (dialog[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && dialog[0].isShowing());
		// The message is read before OK is pressed, because the click dismisses the dialog.
		String message = shadowOf(dialog[0]).getMessage().toString();
		dialog[0].getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppHost.settle();
		return message;
	}

	/** Waits until the app starts an activity for a result with this request code and returns its intent. */
	private static Intent awaitForResult(Activity activity, int requestCode) {
		Intent[] found = new Intent[1];
		AppHost.waitFor(() -> {
			ShadowActivity.IntentForResult next;
			// Starts with another request code are taken off the queue and dropped, so a later
			// call cannot find them.
			while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
				if (next.requestCode == requestCode) {
					found[0] = next.intent;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	private static PreferenceActivity userSettings(Activity main) throws Exception {
		// The user-settings menu item opens UserSettingsActivity, which the test then follows.
		shadowOf(main).clickMenuItem(R.id.menu_user_settings);
		return (PreferenceActivity) AppHost.follow(UserSettingsActivity.class);
	}

	/** Taps the preference with this key in the settings list, as the list's item click does. */
	private static void clickPreference(PreferenceActivity settings, int key) {
		// The key is a string resource id; it is compared with each Preference's key across the
		// flattened root adapter of the screen.
		ListAdapter adapter = settings.getPreferenceScreen().getRootAdapter();
		String wanted = settings.getString(key);
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && wanted.equals(((Preference) item).getKey())) {
				settings.getListView().performItemClick(null, i, adapter.getItemId(i));
				AppHost.settle();
				return;
			}
		}
		// No preference with that key in the list fails the test.
		throw new AssertionError("no preference " + wanted);
	}

	/** The browser the host provides: AppAuth sends the authorization request to one. */
	private static void installBrowser() {
		PackageInfo browser = new PackageInfo();
		browser.packageName = "test.browser";
		browser.versionName = "1";
		browser.signatures = new Signature[] {new Signature("0102")};
		browser.applicationInfo = new ApplicationInfo();
		browser.applicationInfo.packageName = browser.packageName;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(browser);
		ComponentName activity = new ComponentName(browser.packageName, "test.browser.Browser");
		// A browser answers VIEW intents in the DEFAULT and BROWSABLE categories for http and
		// https, which is what the authorization request sends.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addCategory(Intent.CATEGORY_BROWSABLE);
		filter.addDataScheme("http");
		filter.addDataScheme("https");
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(activity);
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(activity, filter);
	}

	/** The status the stand-in gives a call made with this password sign-in token. */
	private static int ping(String token) throws Exception {
		// The address is built as in the other calls: property or default base URL, then the ping
		// path, with the token sent under the OAuth scheme the app uses.
		String url = System.getProperty("districtserver.baseUrl", DistrictServer.DEFAULT_BASE_URL) + "/user/ping";
		HttpURLConnection call = (HttpURLConnection) new URL(url).openConnection();
		call.setRequestProperty("Authorization", "OAuth " + token);
		return call.getResponseCode();
	}
}
