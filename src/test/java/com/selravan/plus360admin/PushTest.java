/*
 * Robolectric tests for push messaging. One test signs in through AppHost and waits until the
 * registration token saved in default shared preferences equals the token the server holds for
 * that user. The other sends a GCM receive broadcast and runs GCMIntentService. It then opens the
 * notification's content intent and checks that MainActivity shows the notifications page with the
 * matching item.
 */
package com.selravan.plus360admin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.selravan.plus360admin.activity.MainActivity;
import com.selravan.plus360admin.service.GCMIntentService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

	@Test
	public void signInRegistersTheDeviceTokenWithTheServer() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		String key = main.getString(R.string.pref_key_gcm_registration_id);
		String[] stored = new String[1];
		// A one-element array carries the value out because a lambda may only capture effectively
		// final locals; the wait ends only when a token is stored and it equals the server's.
		AppHost.waitFor(() -> (stored[0] = PreferenceManager.getDefaultSharedPreferences(main).getString(key, null)) != null
				&& stored[0].equals(AppHost.server().pushTokenOf("admin")));
		assertEquals(stored[0], AppHost.server().pushTokenOf("admin"));
	}

	@Test
	public void pushMessageIsShownAndItsTapOpensThatNotification() throws Exception {
		AppHost.signIn("admin", "admin123");
		Application app = RuntimeEnvironment.getApplication();
		// Addressed to the app's own package as a category; the notificationID extra is the only
		// link between this push and the item checked at the end.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName())
				.putExtra("gcm.notification.body", "Bus 12 is running 20 minutes late").putExtra("notificationID", "5006"));
		AppHost.runService(GCMIntentService.class);
		NotificationManager manager = app.getSystemService(NotificationManager.class);
		AppHost.waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());

		Notification shown = shadowOf(manager).getAllNotifications().get(0);
		assertEquals("Bus 12 is running 20 minutes late", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Starting the intent saved inside the notification's PendingIntent simulates the user
		// tapping the notification.
		Activity opened = AppHost.start(shadowOf(shown.contentIntent).getSavedIntent());
		assertEquals(MainActivity.class, opened.getClass());
		ViewPager pager = opened.findViewById(R.id.dashboard_pager);
		assertEquals(opened.getString(R.string.notifications_title), pager.getAdapter().getPageTitle(pager.getCurrentItem()));
		View item = opened.findViewById(R.id.notification_item);
		AppHost.waitFor(() -> item.getVisibility() == View.VISIBLE);
		// The expected title differs from the pushed body text, so the item's title is not copied
		// from the message.
		assertEquals("Bus 12 delayed", ((TextView) item.findViewById(R.id.notification_item_title)).getText().toString());
	}
}
