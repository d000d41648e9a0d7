/*
 * Starts the app from its launcher and checks that the configure screen with its district-key
 * input comes up. It also checks that the cache refresh interval preference already reads "M" and
 * that the app database holds every listed table. Table names are read from sqlite_master, so only
 * the schema is checked, not any rows.
 */
package com.selravan.plus360admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.selravan.plus360admin.activity.AutoConfigureActivity;
import com.selravan.plus360admin.dao.DatabaseHelper;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void launcherOpensConfigureScreenWithDatabaseReady() throws Exception {
		AppHost.launch();
		Activity screen = AppHost.follow(AutoConfigureActivity.class);
		assertNotNull(screen.findViewById(R.id.autoconfig_input_districtkey));
		// A null default makes a missing preference fail instead of matching a fallback value.
		assertEquals("M", PreferenceManager.getDefaultSharedPreferences(screen)
				.getString(screen.getString(R.string.pref_key_cache_refresh_interval), null));

		SQLiteDatabase db = new DatabaseHelper(screen).getReadableDatabase();
		Set<String> tables = new HashSet<>();
		try (Cursor cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type = 'table'", null)) {
			while (cursor.moveToNext()) {
				tables.add(cursor.getString(0));
			}
		}
		db.close();
		for (String table : new String[] {"student", "studentImage", "building", "permissions", "listValue",
				"calendar", "calendarBellSchedule", "calendarPeriod", "studentContact", "studentContactPhone",
				"studentEmergencyContact", "studentAlert", "scheduleItem", "notePhoto", "incidentPhoto"}) {
			// The table name is the assertion message, so a failure names the table that is
			// missing.
			assertTrue(table, tables.contains(table));
		}
	}
}
