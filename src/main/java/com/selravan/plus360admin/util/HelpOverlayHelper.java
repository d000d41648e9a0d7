package com.selravan.plus360admin.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.selravan.plus360admin.activity.AutoConfigureActivity;
import com.selravan.plus360admin.activity.LoginActivity;
import com.selravan.plus360admin.activity.MainActivity;
import com.selravan.plus360admin.activity.OfflinePinActivity;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.fragment.DisciplineFragment;
import com.selravan.plus360admin.fragment.NotificationFragment;
import com.selravan.plus360admin.fragment.StudentFragment;

import java.util.HashMap;
import java.util.Map;

/**
 * Helps decide the help overlay screen to use for a Screen.
 */
public class HelpOverlayHelper {

	/**
	 * Clears every key in this preferences file, so every mapped screen shows its overlay again;
	 * the file must hold only seen markers.
	 */
	public void resetSeenHelpContent() {
		// Reset all the markers for help content seen
		SharedPreferences.Editor editor = sharedPreferences.edit();
		for (String key : sharedPreferences.getAll().keySet()) {
			editor.remove(key);
		}
		editor.commit();
	}
	
	/**
	 * Name of the preferences file holding seen markers; changing it makes every overlay appear
	 * again.
	 */
	public static final String PREFERENCES_HELP_OVERLAYS_SEEN = "com.selravan.plus360admin.PREFERENCES_HELP_OVERLAYS_SEEN";
	
	/**
	 * Lookup uses the exact class, so a subclass or an unmapped screen never gets an overlay.
	 */
	private static Map<Class<?>, String> helpFiles = new HashMap<Class<?>, String>();
	static {
		helpFiles.put(AutoConfigureActivity.class, "SGAutoConfigureViewController.html");
		helpFiles.put(MainActivity.class, "SGDashboardViewController.html");
		helpFiles.put(DisciplineFragment.class, "SGDisciplineViewController.html");
		helpFiles.put(LoginActivity.class, "SGLoginViewController.html");
		helpFiles.put(NotificationFragment.class, "SGNotificationsViewController.html");
		helpFiles.put(OfflinePinActivity.class, "SGOfflineLoginViewController.html");
		helpFiles.put(StudentFragment.class, "SGStudentSearchViewController.html");
		helpFiles.put(StudentDetailsActivity.class, "SGStudentViewController.html");
	}
	
	private SharedPreferences sharedPreferences;
	
	public HelpOverlayHelper(Context context) {

		sharedPreferences = context.getSharedPreferences(PREFERENCES_HELP_OVERLAYS_SEEN, Context.MODE_PRIVATE);
	}
	
	/**
	 * Determine if the current screen has seen a help overlay and if not record the fact that the
	 * screen has now been seen and then return the help file that should be displayed. Null is
	 * returned if the screen has already been seen or a content can't be found for it.
	 *
	 * @return The name of the file that contains the help content or null if content can't be found
	 * or the screen has already been seen.
	 */
	public String getHelpOverlayFile(Class<?> screen) {
		// The seen marker is keyed by the fully qualified class name, so renaming or moving a
		// class shows its overlay again.
		String key = screen.getName();
		String helpFile = helpFiles.get(screen);
		boolean seen = sharedPreferences.getBoolean(key, false);
		
		// Unmapped screens return null without recording anything.
		if ((helpFile == null) || (seen == true) || !isWebViewTransparencySupported()) {
			// Previously seen or no content to be seen
			return null;
		}
		
		// Mark the help for this activity as seen
		SharedPreferences.Editor editor = sharedPreferences.edit();
		// Marked seen before the caller shows the overlay, so it appears at most once even if
		// showing it fails.
		editor.putBoolean(key, true);
		editor.commit();
		
		return helpFile;
	}
	
	private boolean isWebViewTransparencySupported() {
		// Transparent WebView backgrounds are treated as always supported.
		return true;
	}
}
