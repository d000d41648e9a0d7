package com.selravan.plus360admin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.selravan.plus360admin.activity.AutoConfigureActivity;
import com.selravan.plus360admin.activity.LoginActivity;
import com.selravan.plus360admin.activity.MainActivity;
import com.selravan.plus360admin.adapter.AuthButtonListAdapter;
import com.selravan.plus360admin.dao.DatabaseHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import districtserver.DistrictServer;

/**
 * The host's part of a run under Robolectric: starts the backend stand-in, launches the manifest's launcher
 * activity, starts each activity that the app asks for, lets the main looper and background tasks run, and
 * shows a screen as its texts and a PNG.
 */
public class AppHost {

	public static final String DISTRICT_KEY = "DEMO360";

	private static DistrictServer server;

	public static synchronized DistrictServer server() {
		if (server == null) {
			server = DistrictServer.start();
		}
		return server;
	}

	/** Launches the activity that the manifest names as MAIN/LAUNCHER. */
	public static Activity launch() throws Exception {
		server();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
		main.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		return start(main);
	}

	/** A new user's way in: launcher, district key, password sign-in; returns the main screen. */
	public static Activity signIn(String user, String password) throws Exception {
		launch();
		Activity configure = follow(AutoConfigureActivity.class);
		((EditText) configure.findViewById(R.id.autoconfig_input_districtkey)).setText(DISTRICT_KEY);
		configure.findViewById(R.id.autoconfig_button_verify).performClick();
		Activity login = follow(LoginActivity.class);
		click(login, AuthButtonListAdapter.ESCHOOLPLUS_LABEL);
		((EditText) login.findViewById(R.id.login_edittext_username)).setText(user);
		((EditText) login.findViewById(R.id.login_edittext_password)).setText(password);
		login.findViewById(R.id.login_button_login).performClick();
		return follow(MainActivity.class);
	}

	/** Waits for a visible view showing the text and clicks it. */
	public static void click(Activity activity, String text) {
		View[] found = new View[1];
		waitFor(() -> (found[0] = find(activity.getWindow().getDecorView(), text)) != null);
		found[0].performClick();
		settle();
	}

	/** The first visible text view that shows the text, or null. */
	public static View find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View match = find(group.getChildAt(i), text);
				if (match != null) {
					return match;
				}
			}
		}
		return null;
	}

	/** Creates, starts and resumes the activity for an intent, as the system would. */
	public static Activity start(Intent intent) throws Exception {
		@SuppressWarnings("unchecked")
		Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		Activity activity = Robolectric.buildActivity(type, intent).setup().get();
		settle();
		return activity;
	}

	/** Waits until the app starts an activity of the given class and starts it; other started activities are passed over. */
	public static Activity follow(Class<? extends Activity> expected) throws Exception {
		Intent intent = await(expected);
		return start(intent);
	}

	/** Waits until the app asks for an activity of the given class and returns the intent. */
	public static Intent await(Class<? extends Activity> expected) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] found = new Intent[1];
		waitFor(() -> {
			Intent next;
			while ((next = app.getNextStartedActivity()) != null) {
				if (next.getComponent() != null && next.getComponent().getClassName().equals(expected.getName())) {
					found[0] = next;
					return true;
				}
			}
			return false;
		});
		return found[0];
	}

	/** Runs the main looper and background work until the condition holds (20 seconds at most). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Runs the next service of the given class that the app started, as the system would. */
	public static <T extends Service> T runService(Class<T> type) {
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = app.getNextStartedService()) != null
				&& type.getName().equals(started[0].getComponent().getClassName()));
		return Robolectric.buildService(type, started[0]).create().startCommand(0, 1).get();
	}

	/** Puts the device on a Wi-Fi network. */
	public static void onWifi() {
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** The text that a text view of the activity shows. */
	public static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** The first column of a query on the app's database, as text. */
	public static List<String> column(String sql) {
		List<String> values = new ArrayList<>();
		SQLiteDatabase db = new DatabaseHelper(RuntimeEnvironment.getApplication()).getReadableDatabase();
		try (Cursor cursor = db.rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				values.add(cursor.getString(0));
			}
		} finally {
			db.close();
		}
		return values;
	}

	/** The number that a COUNT query on the app's database gives. */
	public static int count(String sql) {
		return Integer.parseInt(column(sql).get(0));
	}

	/** Lets pending main-looper work and short background tasks finish. */
	public static void settle() {
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(30);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts of the visible text views of a view tree, in layout order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		collect(view, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView) {
			CharSequence text = ((TextView) view).getText();
			CharSequence hint = ((TextView) view).getHint();
			if (text != null && text.length() > 0) {
				texts.add(text.toString());
			} else if (hint != null && hint.length() > 0) {
				texts.add("[" + hint + "]");
			}
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				collect(group.getChildAt(i), texts);
			}
		}
	}

	/** Draws the activity's window content into a PNG file. */
	public static void png(Activity activity, File file) throws Exception {
		View root = activity.getWindow().getDecorView();
		int width = 720;
		int height = 1280;
		root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, width, height);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
