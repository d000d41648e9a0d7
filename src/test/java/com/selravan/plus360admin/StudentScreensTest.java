/*
 * Drives the signed-in app under Robolectric as a user would: switch main pager pages, type into
 * fields, pick spinner items, tap views with synthetic touch events, open sliding drawers, then
 * assert on the texts shown. Alarms set by the dashboard and details screens are read back from
 * the shadow AlarmManager as sorted "HH:mm current>next" strings. The alarm and started-activity
 * helpers drain shared shadow queues, so each read sees only what was queued since the previous
 * read. Offline mode is entered by writing the offline preferences, filling the offline store and
 * reconfiguring the injector.
 */
package com.selravan.plus360admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.selravan.plus360admin.activity.ApplicationSettingsActivity;
import com.selravan.plus360admin.activity.MainActivity;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.activity.UserSettingsActivity;
import com.selravan.plus360admin.adapter.DashboardPagerAdapter;
import com.selravan.plus360admin.dao.DatabaseHelper;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.facade.OfflineDataFacade;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.fragment.DashboardFragment;
import com.selravan.plus360admin.model.ScheduleItem;
import com.selravan.plus360admin.service.ImageCacheService;
import com.selravan.plus360admin.ui.TimeView;
import com.selravan.plus360admin.ui.ViewableSimpleSchedule;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.view.DashboardBirthdayView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Main pager, dashboard, student search and student details, tried as a new user would after sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StudentScreensTest {

	/**
	 * Zero-padded 24-hour HH:mm strings compare in the same order as the times they show, which
	 * the range checks and sorts below rely on.
	 */
	private static final SimpleDateFormat HH_MM = new SimpleDateFormat("HH:mm", Locale.US);

	@Test
	public void mainPagerShowsPagesByPermissionAndMenuOpensBothSettings() throws Exception {
		// With the admin account all four pages are present, including Discipline, which the
		// teacher test expects to be absent.
		Activity main = AppHost.signIn("admin", "admin123");
		assertEquals(List.of("Students", "Dashboard", "Notifications", "Discipline"), pageTitles(main));

		// Each menu pick must be handled and must lead to its settings screen before the next pick
		// is made.
		assertTrue(pickMenuItem(main, R.id.menu_user_settings));
		AppHost.follow(UserSettingsActivity.class);
		assertTrue(pickMenuItem(main, R.id.menu_application_settings));
		AppHost.follow(ApplicationSettingsActivity.class);
	}

	@Test
	public void teacherWithoutReferralRightsGetsNoDisciplinePage() throws Exception {
		// This account lacks referral rights, so the pager ends after Notifications.
		Activity main = AppHost.signIn("teacher", "teacher123");
		assertEquals(List.of("Students", "Dashboard", "Notifications"), pageTitles(main));
	}

	@Test
	public void dashboardShowsTodayWithCurrentPeriodAndOpensItsDrawers() throws Exception {
		// The clock is read before sign-in and again after the schedules render, because the
		// highlighted period need only span some instant in that window: its start must be no
		// later than "after" and its end no earlier than "before". For example, with before 10:59
		// and after 11:01, a period 11:00-11:45 passes, while one ending at 10:58 fails.
		String before = HH_MM.format(new Date());
		Activity main = AppHost.signIn("admin", "admin123");
		// Page 1 is the dashboard; the header is read only once the school name has appeared in
		// it.
		View dashboard = pageView(main, 1);
		AppHost.waitFor(() -> AppHost.texts(dashboard).contains("Lincoln High School"));
		LocalDate today = LocalDate.now();
		List<String> header = AppHost.texts(dashboard.findViewById(R.id.dashboard_layout_headercontainer));
		// The date line is rebuilt from today with the English full day name and month, day and
		// year without zero padding.
		assertEquals(List.of("Lincoln High School", String.format(Locale.ENGLISH, "Today: %s, %d/%d/%d",
				today.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH), today.getMonthValue(),
				today.getDayOfMonth(), today.getYear()), "Cycle: 2", "Day: FULL", "Marking Period: Q4"), header);

		// One bell schedule per house team, each with the period that spans now highlighted
		ViewGroup schedules = dashboard.findViewById(R.id.dashboard_bellschedule_container);
		assertEquals(2, schedules.getChildCount());
		String after = HH_MM.format(new Date());
		// A row counts as highlighted only when its background is a ColorDrawable of exactly this
		// colour; any other background type counts as plain.
		int highlightColor = main.getColor(R.color.global_highlighted_schedule_item);
		List<String> alarms = new ArrayList<>();
		for (int t = 0; t < schedules.getChildCount(); t++) {
			TableLayout table = (TableLayout) schedules.getChildAt(t);
			List<String> highlighted = new ArrayList<>();
			// The first two children of each table are skipped, so row r stands for period index r
			// - 2.
			for (int r = 2; r < table.getChildCount(); r++) {
				TableRow row = (TableRow) table.getChildAt(r);
				Drawable background = row.getBackground();
				if (background instanceof ColorDrawable && ((ColorDrawable) background).getColor() == highlightColor) {
					// Child 1 of a period row is its start TimeView and child 2 is its end
					// TimeView.
					String start = HH_MM.format(((TimeView) row.getChildAt(1)).getTime());
					String end = HH_MM.format(((TimeView) row.getChildAt(2)).getTime());
					assertTrue(start + "-" + end, start.compareTo(after) <= 0 && end.compareTo(before) >= 0);
					highlighted.add(start);
					// A highlighted last row has no next period and adds no expected alarm.
					// Otherwise the alarm is expected at the next row's start with current r - 2
					// and next r - 1; for example, a highlighted row 3 gives "<row 4 start> 1>2".
					if (r + 1 < table.getChildCount()) {
						TimeView next = (TimeView) ((TableRow) table.getChildAt(r + 1)).getChildAt(1);
						alarms.add(HH_MM.format(next.getTime()) + " " + (r - 2) + ">" + (r - 1));
					}
				}
			}
			// Exactly one highlighted row per table is required; none or two both fail.
			assertEquals(1, highlighted.size());
		}
		// Each schedule's next period has an alarm of its own, set again when the dashboard comes back from a pause;
		// only the app's own alarms reach the receiver
		alarms.sort(null);
		// The expected list is sorted the same way alarms() sorts the actual one, so the order
		// between schedules does not matter. The call also drains the queue, so the check after
		// the resume sees only alarms set again by it.
		assertEquals(alarms, alarms(DASHBOARD_ALARM, DashboardFragment.CURRENT_HIGHLIGHTED_PERIOD_INDEX,
				DashboardFragment.NEXT_HIGHLIGHTED_PERIOD_INDEX));
		Fragment page = ((DashboardPagerAdapter) ((ViewPager) main.findViewById(R.id.dashboard_pager)).getAdapter()).getFragment(1);
		// Capping the dashboard fragment at STARTED and then raising it to RESUMED forces a pause
		// and a resume without leaving the screen.
		page.getParentFragmentManager().beginTransaction().setMaxLifecycle(page, Lifecycle.State.STARTED).commitNow();
		page.getParentFragmentManager().beginTransaction().setMaxLifecycle(page, Lifecycle.State.RESUMED).commitNow();
		assertEquals(alarms, alarms(DASHBOARD_ALARM, DashboardFragment.CURRENT_HIGHLIGHTED_PERIOD_INDEX,
				DashboardFragment.NEXT_HIGHLIGHTED_PERIOD_INDEX));
		// Fails both when the receiver for this action is registered without RECEIVER_NOT_EXPORTED
		// and when no receiver has the action.
		assertTrue(receiverNotExported(DASHBOARD_ALARM));

		// A dashboard panel built in a themed wrapper of the screen gets its injections too
		new DashboardBirthdayView(new ContextThemeWrapper(main, main.getTheme()));
		// The panel constructor above must not throw under a themed wrapper; the birthday drawer
		// is then opened on the real screen.
		openDrawer(main, R.id.dashboard_customdrawer_birthday);
		AppHost.waitFor(() -> main.findViewById(R.id.birthday_list_content).getVisibility() == View.VISIBLE);
		List<String> birthdays = AppHost.texts(main.findViewById(R.id.birthday_list));
		// Each birthday entry contributes three texts: the name, the current year minus the birth
		// year, and a two-digit number; only the first two entries are compared.
		assertEquals(List.of("Castillo, Nia", String.valueOf(today.getYear() - 2010), "09",
				"Lopez, Diego", String.valueOf(today.getYear() - 2008), "11"), birthdays.subList(0, 6));

		// A student whom the local cache lacks is listed with the names that came from the server
		SQLiteDatabase db = new DatabaseHelper(main).getWritableDatabase();
		db.delete("student", "_id = ?", new String[] {"10008"});
		db.close();
		// The cached row was removed and the handle closed before the drawer loads, so the list is
		// built without that student in the local table.
		openDrawer(main, R.id.dashboard_customdrawer_attendance);
		AppHost.waitFor(() -> main.findViewById(R.id.attendance_list_content).getVisibility() == View.VISIBLE);
		assertEquals("5", ((TextView) main.findViewById(R.id.attendance_header_count)).getText().toString());
		assertEquals(List.of("Hughes, Ava", "A"), AppHost.texts(main.findViewById(R.id.attendance_list)).subList(0, 2));
		// Tapping the entry for the student missing from the cache must still open the details
		// screen, keyed by that student's id.
		AppHost.click(main, "Hughes, Ava");
		Intent details = AppHost.await(StudentDetailsActivity.class);
		assertEquals("10008", details.getStringExtra(StudentDetailsActivity.INTENT_STUDENT_LOOKUP_KEY_EXTRA));
	}

	@Test
	public void studentScheduleAlarmIsForTheNextItemToStart() throws Exception {
		// Skips the test within ten minutes of midnight, since items placed up to five minutes
		// before or after now must stay on the same day for HH:mm strings to order correctly.
		assumeTrue(LocalTime.now().isAfter(LocalTime.of(0, 10)) && LocalTime.now().isBefore(LocalTime.of(23, 50)));
		Activity main = AppHost.signIn("admin", "admin123");
		StudentDetailsActivity details = (StudentDetailsActivity) AppHost.start(AccessControlUtil.createScreenTransitionIntent(
				main, StudentDetailsActivity.class).putExtra(StudentDetailsActivity.INTENT_STUDENT_LOOKUP_KEY_EXTRA, "10010"));
		AppHost.waitFor(() -> AppHost.texts(details.findViewById(R.id.studentdetails_table_schedule)).contains("Physics"));
		// Called only to drain alarms queued while the details screen loaded; the empty keys do
		// not matter because the result is discarded.
		alarms(StudentDetailsActivity.ALARM_PERIOD_HIGHLIGHT_FILTER, "", "");
		LocalTime now = LocalTime.now();

		// Before the first item, at its start; in a gap, at the next start; after the last item, none
		assertEquals(List.of(at(now, 2) + " 0>0"), scheduleAlarms(details, now, 2, 3, 4, 5));
		// With items at (-3,-2) and (2,3), the first has ended, so the alarm is at the second
		// item's start with current 0 and next 1. In the first check both items lie ahead, and the
		// alarm is at the first start as 0>0.
		assertEquals(List.of(at(now, 2) + " 0>1"), scheduleAlarms(details, now, -3, -2, 2, 3));
		// All four bounds are in the past, so the task schedules nothing and the drained list is
		// empty.
		assertEquals(List.of(), scheduleAlarms(details, now, -5, -4, -3, -2));
	}

	@Test
	public void studentSearchFiltersByEveryFieldAndShowsPhotos() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		View page = pageView(main, 0);
		// Photos are fetched before searching so that the carousel item can later show a real
		// photo instead of the placeholder.
		downloadPhotos();

		// The grade spinner shows "Grade 10"; the search must send its code "10"
		type(page, R.id.student_input_studentid, "100");
		type(page, R.id.student_input_firstname, "av");
		type(page, R.id.student_input_lastname, "h");
		choose(page, R.id.student_input_grade, "Grade 10");
		choose(page, R.id.student_input_gender, "Female");
		choose(page, R.id.student_input_status, "Active");
		choose(page, R.id.student_input_houseteam, "RED");
		// All seven filters apply together, so only a student matching every field may appear.
		AppHost.click(main, "Search");
		// The carousel must hold exactly one entry; its photo loads separately and is awaited on
		// its own.
		AppHost.waitFor(() -> carouselNames(page).equals(List.of("Hughes, Ava Alan")));
		ViewGroup item = (ViewGroup) ((ViewGroup) page.findViewById(R.id.student_carousel)).getChildAt(0);
		AppHost.waitFor(() -> showsPhoto(item.findViewById(R.id.studentImageView)));

		// Only the last name changes while the other filters stay set; with no match, the
		// empty-result view replaces the carousel.
		type(page, R.id.student_input_lastname, "Nobody");
		AppHost.click(main, "Search");
		AppHost.waitFor(() -> page.findViewById(R.id.student_no_results).getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, page.findViewById(R.id.student_carousel).getVisibility());
	}

	@Test
	public void scanWarnsOnNoMatchIgnoresACancelAndOpensTheScannedStudent() throws Exception {
		// The scan intent has to resolve to an activity, so a scanner is registered before the app
		// is used.
		installScannerApp();
		Activity main = AppHost.signIn("admin", "admin123");
		pageView(main, 0);
		AppHost.click(main, "Scan ID");
		// An unknown code must raise the no-match dialog instead of opening a details screen.
		scanResult(main, Activity.RESULT_OK, "99999");
		AppHost.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("No Student Found", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

		AppHost.click(main, "Scan ID");
		// A cancelled scan returns no data; the check drains every started activity and requires
		// that none of them is the details screen.
		scanResult(main, Activity.RESULT_CANCELED, null);
		assertFalse(startedActivities().contains(StudentDetailsActivity.class.getName()));

		AppHost.click(main, "Scan ID");
		scanResult(main, Activity.RESULT_OK, "10013");
		Activity details = AppHost.follow(StudentDetailsActivity.class);
		assertEquals("10013", AppHost.text(details, R.id.studentdetails_value_studentid));
	}

	@Test
	public void touchingALetterScrollsTheCarouselToThatInitial() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		View page = pageView(main, 0);
		AppHost.waitFor(() -> !carouselNames(page).isEmpty());
		// The unfiltered carousel starts with the alphabetically first name.
		assertEquals("Anderson, Lucas Rose", carouselNames(page).get(0));
		ViewGroup letters = page.findViewById(R.id.student_letter_strip);
		assertEquals("M", ((TextView) letters.getChildAt(12)).getText().toString());
		// After the tap on the letter, a second of idle time lets the scroll finish before the
		// first name is read.
		tap(letters.getChildAt(12));
		idle(1000);
		assertEquals("Mensah, Zoe Lee", carouselNames(page).get(0));
	}

	@Test
	public void studentDetailsShowHeaderAlertsScheduleAndEveryDrawer() throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		View page = pageView(main, 0);
		downloadPhotos();
		// A last-name search narrows the carousel to one student, whose item is then tapped to
		// open the details screen.
		type(page, R.id.student_input_lastname, "Johnson");
		AppHost.click(main, "Search");
		AppHost.waitFor(() -> carouselNames(page).equals(List.of("Johnson, Priya Ray")));
		tap(((ViewGroup) page.findViewById(R.id.student_carousel)).getChildAt(0));
		Activity details = AppHost.follow(StudentDetailsActivity.class);

		// The expected age is recomputed from the birth date at run time, so the check holds on
		// any day.
		assertEquals(List.of("Priya Ray Johnson", "11", String.valueOf(Period.between(LocalDate.of(2008, 11, 1),
				LocalDate.now()).getYears()), "F", "Active", "10010"), List.of(AppHost.text(details, R.id.studentdetails_value_studentname),
				AppHost.text(details, R.id.studentdetails_value_grade), AppHost.text(details, R.id.studentdetails_value_age),
				AppHost.text(details, R.id.studentdetails_value_gender), AppHost.text(details, R.id.studentdetails_value_status),
				AppHost.text(details, R.id.studentdetails_value_studentid)));
		// Photos were downloaded before the search, so the header image must already be a photo.
		assertTrue(showsPhoto(details.findViewById(R.id.studentdetails_value_studentimage)));
		AppHost.waitFor(() -> AppHost.texts(details.findViewById(R.id.studentdetails_table_schedule)).contains("Physics"));

		// Her two special-education alerts share code S, so they show as one, with both texts in its dialog
		AdapterView<?> alerts = details.findViewById(R.id.studentdetails_alert_view);
		AppHost.waitFor(() -> AppHost.texts(alerts).equals(List.of("S")));
		tap(alerts.getChildAt(0));
		AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Special Ed Alert", shadowOf(alert).getTitle().toString());
		// The dialog joins the texts of the alerts that share a code with a newline, in this
		// order.
		assertEquals("504 plan - preferential seating\nIEP - extended test time", shadowOf(alert).getMessage().toString());
		// The dialog is dismissed so that it does not cover the drawer handles tapped next.
		alert.dismiss();
		assertTrue(drawerTexts(details, R.id.studentdetails_customdrawer_demographics).contains("700"));
		assertTrue(drawerTexts(details, R.id.studentdetails_customdrawer_medical).contains("Dr. Raj Mehta"));
		assertTrue(drawerTexts(details, R.id.studentdetails_customdrawer_contact).contains("248 River St"));
		// a recycled row keeps no e-mail of the guardian's: not for her, nor for the emergency contact with none
		ListView contacts = details.findViewById(R.id.studentdetails_contact_list);
		// getView receives a view already filled for row 1 as its convertView, so any field that
		// row set and row 0 or row 2 leaves empty would show through; both fields must come back
		// blank.
		View student = contacts.getAdapter().getView(0, contacts.getAdapter().getView(1, null, contacts), contacts);
		assertEquals("", ((TextView) student.findViewById(R.id.studentdetails_contact_value_additionalemail)).getText().toString());
		View emergency = contacts.getAdapter().getView(2, contacts.getAdapter().getView(1, null, contacts), contacts);
		assertEquals("", ((TextView) emergency.findViewById(R.id.studentdetails_contact_value_email)).getText().toString());
		assertTrue(drawerTexts(details, R.id.studentdetails_customdrawer_schedule).contains("HR11-01"));
		assertTrue(drawerTexts(details, R.id.studentdetails_customdrawer_attendance).contains("P1"));
		assertTrue(drawerTexts(details, R.id.studentdetails_customdrawer_grades).contains("Q3"));
		// Choosing interim progress shows its scroller and makes the report-card scroller
		// invisible, not gone.
		AppHost.click(details, "Interim Progress");
		assertTrue(AppHost.texts(details.findViewById(R.id.studentdetails_scroller_iprgrades)).contains("IPR"));
		assertEquals(View.INVISIBLE, details.findViewById(R.id.studentdetails_scroller_rcgrades).getVisibility());
	}

	@Test
	public void offlineDetailsShowCachedDrawersAndContactsKeepTheirSendFlags() throws Exception {
		Activity online = AppHost.signIn("admin", "admin123");
		goOffline(online);
		// A fresh main screen is started after the switch so that its pages are built in offline
		// mode; only Students and Dashboard remain.
		Activity main = AppHost.start(AccessControlUtil.createScreenTransitionIntent(online, MainActivity.class));
		assertEquals(List.of("Students", "Dashboard"), pageTitles(main));
		View dashboard = pageView(main, 1);
		// Offline, the dashboard still shows the marking period and bell schedule from the stored
		// data but hides the attendance drawer.
		AppHost.waitFor(() -> AppHost.texts(dashboard).containsAll(List.of("Marking Period: Q4", "Bell Schedule: RED")));
		assertEquals(View.GONE, dashboard.findViewById(R.id.dashboard_customdrawer_attendance).getVisibility());
		View page = pageView(main, 0);
		type(page, R.id.student_input_lastname, "Mensah");
		AppHost.click(main, "Search");
		AppHost.waitFor(() -> carouselNames(page).equals(List.of("Mensah, Zoe Lee")));
		tap(((ViewGroup) page.findViewById(R.id.student_carousel)).getChildAt(0));
		Activity details = AppHost.follow(StudentDetailsActivity.class);

		// Grades and attendance drawers are hidden offline, while the other drawers read the
		// cached data.
		assertEquals(View.GONE, details.findViewById(R.id.studentdetails_customdrawer_grades).getVisibility());
		assertEquals(View.GONE, details.findViewById(R.id.studentdetails_customdrawer_attendance).getVisibility());
		assertTrue(drawerTexts(details, R.id.studentdetails_customdrawer_demographics).contains("285"));
		assertTrue(drawerTexts(details, R.id.studentdetails_customdrawer_medical).contains("Dr. Paul Evans"));
		assertTrue(drawerTexts(details, R.id.studentdetails_customdrawer_schedule).contains("HR11-01"));
		List<String> contacts = drawerTexts(details, R.id.studentdetails_customdrawer_contact);
		assertTrue(contacts.toString(), contacts.contains("zoe.mensah@students.demo360.example"));
		// allowStudent / allowContact put the send button on the student's and the guardian's mail; the guardian has no phone
		ListView list = details.findViewById(R.id.studentdetails_contact_list);
		// Rows 0 and 1 are moved to the top in turn, so child 0 of the list is each row in turn,
		// and each must show the send icon.
		for (int i = 0; i < 2; i++) {
			list.setSelection(i);
			idle(100);
			assertEquals(View.VISIBLE,
					list.getChildAt(0).findViewById(R.id.studentdetails_contact_layout_Paper_Plane_icon).getVisibility());
		}
	}

	// ---- helpers

	private static final String DASHBOARD_ALARM = "com.selravan.plus360admin.fragment.UPDATE_HIGHLIGHTED_SCHEDULE_ITEM";

	/** The alarms with the action set since the last look, each as "HH:mm current>next", in order. */
	private static List<String> alarms(String action, String currentKey, String nextKey) {
		// getNextScheduledAlarm removes each alarm it returns, so this loop empties the queue;
		// alarms with other actions are dropped, not kept for a later call.
		ShadowAlarmManager alarmManager = shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
		List<String> alarms = new ArrayList<>();
		ShadowAlarmManager.ScheduledAlarm alarm;
		while ((alarm = alarmManager.getNextScheduledAlarm()) != null) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (action.equals(intent.getAction())) {
				// A missing extra shows as -1, so an alarm without either key reads as "HH:mm
				// -1>-1".
				alarms.add(HH_MM.format(new Date(alarm.triggerAtTime)) + " " + intent.getIntExtra(currentKey, -1) + ">"
						+ intent.getIntExtra(nextKey, -1));
			}
		}
		// A natural sort of these strings orders them by time first, then by the index text.
		alarms.sort(null);
		return alarms;
	}

	private static boolean receiverNotExported(String action) {
		// Only the first registered receiver whose filter has the action is checked; its flags
		// must carry RECEIVER_NOT_EXPORTED.
		for (ShadowApplication.Wrapper receiver : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers()) {
			if (receiver.intentFilter.hasAction(action)) {
				return (receiver.flags & Context.RECEIVER_NOT_EXPORTED) != 0;
			}
		}
		throw new AssertionError("no receiver for " + action);
	}

	private static String at(LocalTime now, int minutes) {
		// The offset wraps past midnight, which the assumeTrue guard in the schedule test keeps
		// from happening.
		return now.plusMinutes(minutes).format(DateTimeFormatter.ofPattern("HH:mm"));
	}

	/**
	 * Runs the details screen's schedule task on items that start and end at the given minutes from now, one pair
	 * each, and returns the period alarms it sets.
	 */
	private static List<String> scheduleAlarms(StudentDetailsActivity details, LocalTime now, int... minutes) {
		List<ScheduleItem> items = new ArrayList<>();
		// Minutes come in start/end pairs: item i/2+1 uses minutes[i] and minutes[i+1]. For
		// example, (2,3,4,5) gives P1 from now+2 to now+3 and P2 from now+4 to now+5. An odd count
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < minutes.length; i += 2) {
			items.add(new Gson().fromJson(String.format("{period: 'P%d', building: '101', homeBuilding: '101', "
					+ "startTime: '%s', endTime: '%s'}", i / 2 + 1, at(now, minutes[i]), at(now, minutes[i + 1])), ScheduleItem.class));
		}
		// The rows go into a detached table, so the screen's own schedule table keeps what it
		// loaded.
		TableLayout table = new TableLayout(details);
		// The anonymous facade overrides only getScheduleForToday, which hands the task the
		// prepared items instead of looking the student up.
		new ViewableSimpleSchedule().execute("10010", details, new StudentFacade(null, null) {
			@Override
			public Collection<ScheduleItem> getScheduleForToday(String studentId) {
				return items;
			}
		}, table, details);
		// The alarms are read only once the table holds one row per item.
		AppHost.waitFor(() -> table.getChildCount() == items.size());
		return alarms(StudentDetailsActivity.ALARM_PERIOD_HIGHLIGHT_FILTER, StudentDetailsActivity.CURRENT_HIGHLIGHTED_PERIOD_INDEX,
				StudentDetailsActivity.NEXT_HIGHLIGHTED_PERIOD_INDEX);
	}

	private static List<String> pageTitles(Activity main) {
		ViewPager pager = main.findViewById(R.id.dashboard_pager);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles.add(pager.getAdapter().getPageTitle(i).toString());
		}
		return titles;
	}

	/** Picks an item of the options menu as the system does: it builds the panel menu, then selects the item. */
	private static boolean pickMenuItem(Activity activity, int id) {
		// performPanelIdentifierAction prepares the options panel's menu before acting on the id,
		// and its result tells whether an item handled the pick.
		boolean done = activity.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
		AppHost.settle();
		return done;
	}

	/** Brings page i of the main pager on screen, as a swipe would, and returns its view. */
	private static View pageView(Activity main, int i) {
		ViewPager pager = main.findViewById(R.id.dashboard_pager);
		// Without smooth scrolling the pager jumps straight to the page; the idle and settle let
		// it create the page fragment's view.
		pager.setCurrentItem(i, false);
		idle(100);
		AppHost.settle();
		// getView is null here if the fragment's view has not been created yet.
		return ((DashboardPagerAdapter) pager.getAdapter()).getFragment(i).getView();
	}

	private static void type(View page, int id, String text) {
		((EditText) page.findViewById(id)).setText(text);
	}

	private static void choose(View page, int id, String label) {
		Spinner spinner = page.findViewById(id);
		for (int i = 0; i < spinner.getCount(); i++) {
			// Items are compared with equals against the label string, so the adapter must hold
			// the labels themselves; a label not found fails the test.
			if (label.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	private static List<String> carouselNames(View page) {
		ViewGroup carousel = page.findViewById(R.id.student_carousel);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < carousel.getChildCount(); i++) {
			// Each carousel child's name text is read in child order, so the list follows what is
			// on screen.
			names.add(((TextView) carousel.getChildAt(i).findViewById(R.id.studentTextView)).getText().toString());
		}
		return names;
	}

	/** True when the image view shows a downloaded photo (the stand-in's are 160 px square), not the placeholder. */
	private static boolean showsPhoto(ImageView view) {
		Drawable drawable = view.getDrawable();
		// A drawable that is not a bitmap, or a bitmap of another size, counts as no photo.
		if (!(drawable instanceof BitmapDrawable)) {
			return false;
		}
		Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
		return bitmap.getWidth() == 160 && bitmap.getHeight() == 160;
	}

	/**
	 * The host's part of the photo download: the device is on Wi-Fi, and the image service that the app asked for at
	 * sign-in is started; waits until every student of the building has a photo row.
	 */
	private static void downloadPhotos() {
		AppHost.onWifi();
		AppHost.runService(ImageCacheService.class);
		// The wait ends only when exactly 17 studentImage rows have a non-null path; any other
		// count keeps it waiting.
		AppHost.waitFor(() -> AppHost.count("SELECT COUNT(*) FROM studentImage WHERE path IS NOT NULL") == 17);
	}

	/** A scanner app that answers the zxing scan intent, installed on the device. */
	private static void installScannerApp() {
		ComponentName scanner = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		// The activity is added only if absent, so calling this more than once adds no duplicate.
		shadowOf(pm).addActivityIfNotPresent(scanner);
		IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
		// Implicit intents passed to startActivity carry CATEGORY_DEFAULT, so the filter needs it
		// to match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(pm).addIntentFilterForActivity(scanner, filter);
	}

	/** Answers the scan the app started as the scanner app does: its result code and, for a read, the code read. */
	private static void scanResult(Activity main, int resultCode, String code) {
		// Takes the next activity started for a result, which must be the scan; a null code sends
		// a result with no data, as a cancel does.
		ShadowActivity.IntentForResult scan = shadowOf(main).getNextStartedActivityForResult();
		assertEquals("com.google.zxing.client.android.SCAN", scan.intent.getAction());
		shadowOf(main).receiveResult(scan.intent, resultCode,
				code == null ? null : new Intent().putExtra("SCAN_RESULT", code).putExtra("SCAN_RESULT_FORMAT", "CODE_39"));
		AppHost.settle();
	}

	/** The classes of the activities the app has started since the last look. */
	private static List<String> startedActivities() {
		List<String> started = new ArrayList<>();
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			// Intents without a component are recorded by their action instead of a class name.
			started.add(next.getComponent() == null ? next.getAction() : next.getComponent().getClassName());
		}
		return started;
	}

	/**
	 * Fills the offline store through the app's own offline load (OfflineLoadActivity's steps) after the PIN screen
	 * has stored a PIN valid until tomorrow, and switches the app to its offline module.
	 */
	private static void goOffline(Activity activity) throws Exception {
		MainApplication app = (MainApplication) activity.getApplication();
		// commit writes the preferences synchronously, so the later steps read them; the expiry is
		// now plus one day (86400000 ms) formatted as MM/dd/yyyy.
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString(app.getString(R.string.pref_key_offline_pin), "2468")
				.putBoolean(app.getString(R.string.pref_key_offline_enabled), true)
				.putString(app.getString(R.string.pref_key_offline_expires),
						new SimpleDateFormat("MM/dd/yyyy", Locale.US).format(new Date(System.currentTimeMillis() + 86400000L)))
				.commit();
		// Permissions are reset before the offline store is filled, and the injector is configured
		// last, after the store holds the data.
		app.getInjector().getInstance(AccessControlFacade.class).resetPermissions();
		app.getInjector().getInstance(OfflineDataFacade.class).populateOfflineData();
		app.configureInjector();
	}

	/** A finger's tap on the middle of a view, through its window. */
	private static void tap(View view) {
		// Coordinates are taken in window space and dispatched from the root view, so the touch
		// goes through the normal hierarchy and its handlers; the up event comes 40 ms after the
		// down, which reads as a tap, not a long press.
		int[] at = new int[2];
		view.getLocationInWindow(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		View root = view.getRootView();
		long now = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, y, 0));
		idle(100);
		AppHost.settle();
	}

	/** Lets the app's clock run on, for animations and layout. */
	private static void idle(long millis) {
		// idleFor advances the paused main looper's clock and runs every task that falls due
		// within that time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Opens a drawer by a tap on its handle (a handle in the second row needs "show more" first). */
	private static void openDrawer(Activity activity, int id) {
		SlidingDrawer drawer = activity.findViewById(id);
		View more = activity.findViewById(R.id.studentdetails_button_showmore);
		// The show-more button exists only on the details screen; on the dashboard findViewById
		// returns null and the drawer handle is tapped directly.
		if (drawer.getVisibility() != View.VISIBLE && more != null) {
			tap(more);
			idle(1000);
		}
		tap(drawer.getHandle());
		// Each poll also advances the clock by 100 ms so the opening animation can finish.
		AppHost.waitFor(() -> {
			idle(100);
			return drawer.isOpened();
		});
	}

	/** Opens a student details drawer and returns its texts once its content has replaced the spinner. */
	private static List<String> drawerTexts(Activity details, int id) {
		openDrawer(details, id);
		SlidingDrawer drawer = details.findViewById(id);
		// Content that has no progress view, or one that is not visible, counts as loaded.
		AppHost.waitFor(() -> drawer.getContent().findViewById(R.id.progress) == null
				|| drawer.getContent().findViewById(R.id.progress).getVisibility() != View.VISIBLE);
		AppHost.settle();
		return AppHost.texts(drawer.getContent());
	}
}
