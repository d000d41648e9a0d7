/*
 * Exercises discipline incidents, student notes and notifications under Robolectric against the
 * district server, from the signed-in dashboard and the student details screen. Before each test
 * the device is given a camera, StrictMode is set to throw on file URIs handed to other apps, and
 * FileProvider's cached folders are cleared; after each test the StrictMode setting is lifted
 * again. Tests drive the forms as a user would. takePicture plays the camera by writing into the
 * URI the app asks for, and results of started activities are handed back by hand. Each test then
 * checks what the server holds through AppHost.server(). restored() rebuilds an activity from its
 * saved state passed through a parcel, to check that open forms outlive the end of the app's
 * process.
 */
package com.selravan.plus360admin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.test.platform.app.InstrumentationRegistry;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.adapter.SelectStudentAdapter.SelectStudentAdapterSection;
import com.selravan.plus360admin.model.dto.IncidentResponse;
import com.selravan.plus360admin.model.dto.Note;
import com.selravan.plus360admin.model.dto.Notification;
import com.selravan.plus360admin.ui.CarouselView;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Locale;
import java.util.Map;

import districtserver.DistrictServer;

@RunWith(RobolectricTestRunner.class)
public class DisciplineNotesNotificationsTest {

	@Before
	public void deviceHasCamera() {
		// The device reports a camera, which the photo steps below rely on.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// as Android 7 and later do for an app that targets them: a file URI handed to another app throws
		StrictMode.enableDeathOnFileUriExposure();
		// a new process starts without the file provider's folders, which here are new for each test
		((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
	}

	@After
	public void fileUrisAllowedAgain() {
		// The file-URI setting is process-wide, so it is turned off again to keep it from carrying
		// into tests that run later.
		StrictMode.disableDeathOnFileUriExposure();
	}

	@Test
	public void incidentWithStudentAndPhotoReachesServer() throws Exception {
		// Page 3 of the dashboard pager is the discipline form; the referral test checks the same
		// index.
		Activity main = page(3);
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		main.findViewById(R.id.discipline_input_date).performClick();
		AppHost.settle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePickerDialog takes a zero-based month, as Calendar.MONTH gives, so yesterday's
		// fields pass straight through.
		date.updateDate(yesterday.get(Calendar.YEAR), yesterday.get(Calendar.MONTH), yesterday.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		main.findViewById(R.id.discipline_input_time).performClick();
		AppHost.settle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// 8:30 is expected back on the server as incidentTime "08:30".
		time.updateTime(8, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();

		main.findViewById(R.id.discipline_action_add).performClick();
		IntentForResult select = nextForResult(main);
		Activity picker = AppHost.start(select.intent);
		ListView list = picker.findViewById(R.id.selectstudent_list);
		AppHost.waitFor(() -> list != null && list.getAdapter() != null);
		((ViewGroup) picker.findViewById(R.id.selectstudent_index)).getChildAt(2).performClick();
		AppHost.settle();
		assertEquals("C", ((SelectStudentAdapterSection) list.getAdapter().getItem(list.getSelectedItemPosition())).getLabel());
		clickItem(list, "Castillo, Nia Jo");
		// Picking a student asks for a role; victim is sent as studentRole "V".
		ShadowDialog.getLatestDialog().findViewById(R.id.select_role_victim).performClick();
		assertTrue(picker.isFinishing());
		// The picker's own result code and intent are handed to the main screen, as the system
		// would deliver them.
		shadowOf(main).receiveResult(select.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		AppHost.settle();

		main.findViewById(R.id.discipline_action_camera).performClick();
		IntentForResult camera = nextForResult(main);
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// With file-URI exposure set to throw, getting this far means the app put a content URI in
		// EXTRA_OUTPUT. The picture is written there before RESULT_OK arrives.
		takePicture(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		// A capture into EXTRA_OUTPUT returns no data intent, so null is passed.
		shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ViewGroup photos = main.findViewById(R.id.discipline_photo_container);
		// The photo counts as shown only once its ImageView has a drawable, meaning the picture
		// was decoded.
		AppHost.waitFor(() -> photos.getChildCount() == 1 && ((ImageView) photos.getChildAt(0)).getDrawable() != null);

		choose(main.findViewById(R.id.discipline_input_type), "Bullying");
		choose(main.findViewById(R.id.discipline_input_location), "Cafeteria");
		((TextView) main.findViewById(R.id.discipline_input_notes)).setText("Food thrown in the cafeteria.");
		main.findViewById(R.id.discipline_action_submit).performClick();
		AppHost.waitFor(() -> main.getString(R.string.discipline_success_title).equals(dialogTitle()));
		// The server's record for the student holds the notes, the BULL code for Bullying,
		// yesterday as yyyyMMdd, the time and the victim role, checked as one run of JSON fields.
		String held = AppHost.server().incidentsOf("10003");
		assertTrue(held, held.contains("\"comments\":\"Food thrown in the cafeteria.\"") && held.contains("\"incidentCode\":\"BULL\"")
				&& held.contains("\"incidentDate\":\"" + new SimpleDateFormat("yyyyMMdd", Locale.US).format(yesterday.getTime())
				+ "\",\"incidentTime\":\"08:30\",\"studentRole\":\"V\""));
		// the form is cleared for the next incident
		assertEquals(0, ((TableLayout) main.findViewById(R.id.discipline_studentTable)).getChildCount());
		assertEquals(0, photos.getChildCount());
		assertEquals(0, ((Spinner) main.findViewById(R.id.discipline_input_type)).getSelectedItemPosition());

		// the app's process ends while the camera is open; the form comes back
		main.findViewById(R.id.discipline_action_camera).performClick();
		nextForResult(main);
		assertTrue(restored(main).findViewById(R.id.discipline_action_submit) != null);
	}

	@Test
	public void submitNamesTheFirstMissingItem() throws Exception {
		// Submitting reports one missing item at a time, in order: type, then location, then
		// student. Each error is dismissed before the next field is filled.
		Activity main = page(3);
		submitExpecting(main, R.string.discipline_error_missingType_message);
		choose(main.findViewById(R.id.discipline_input_type), "Fighting");
		submitExpecting(main, R.string.discipline_error_missingLocation_message);
		choose(main.findViewById(R.id.discipline_input_location), "Hallway");
		submitExpecting(main, R.string.discipline_error_missingStudent_message);
	}

	@Test
	public void disciplineDrawerListsIncidentsAndShowsOneWithActions() throws Exception {
		Activity details = details(AppHost.signIn("admin", "admin123"), "10002");
		ListView incidents = openDrawer(details, R.id.studentdetails_customdrawer_discipline, android.R.id.list);
		AppHost.waitFor(() -> incidents.getAdapter().getCount() > 0);
		// The rows are scanned for the FIGHT incident so its position does not depend on the
		// server's order.
		int fight = 0;
		while (!"FIGHT".equals(((IncidentResponse) incidents.getAdapter().getItem(fight)).getIncidentCode())) {
			fight++;
		}
		clickRow(incidents, fight);
		AppHost.waitFor(() -> details.findViewById(R.id.studentdetails_discipline_detailed_studentrole) != null);
		View detail = details.findViewById(R.id.studentdetails_discipline_detailed_actions_container);
		// The actions are listed in the detail view in the order their texts appear.
		assertEquals("[OSS - Out-of-school suspension (1 day), PC - Parent conference]", AppHost.texts(detail).toString());
		assertEquals("Offender", AppHost.text(details, R.id.studentdetails_discipline_detailed_studentrole));
		assertEquals("Pushing match at lunch; separated by staff.", AppHost.text(details, R.id.studentdetails_discipline_detailed_notes));

		// closed with the Back key instead of its own button, the next tap opens it again
		details.onBackPressed();
		AppHost.settle();
		// After Back the detail view is gone, so the second tap proves the list can open it again.
		assertEquals(null, details.findViewById(R.id.studentdetails_discipline_detailed_studentrole));
		clickRow(incidents, fight);
		AppHost.waitFor(() -> details.findViewById(R.id.studentdetails_discipline_detailed_studentrole) != null);
	}

	@Test
	public void referralFromCarouselStudentStartsIncidentForThatStudent() throws Exception {
		Activity main = page(0);
		CarouselView carousel = main.findViewById(R.id.student_carousel);
		AppHost.waitFor(() -> carousel.getAdapter() != null && carousel.getAdapter().getCount() > 1);
		// The second carousel item is tapped, which is why the wait above asks for more than one
		// item.
		carousel.performItemClick(null, 1, carousel.getAdapter().getItemId(1));
		IntentForResult shown = nextForResult(main);
		Activity details = AppHost.start(shown.intent);
		openDrawer(details, R.id.studentdetails_customdrawer_discipline, android.R.id.list);
		// The referral button finishes the details screen with a result, which is handed back to
		// main.
		details.findViewById(R.id.studentdetails_button_referral).performClick();
		assertTrue(details.isFinishing());
		shadowOf(main).receiveResult(shown.intent, shadowOf(details).getResultCode(), shadowOf(details).getResultIntent());
		AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.select_role_witness) != null);
		ShadowDialog.getLatestDialog().findViewById(R.id.select_role_witness).performClick();
		AppHost.settle();
		// Choosing witness moves the pager to the discipline page with the student already in its
		// table.
		assertEquals(3, ((ViewPager) main.findViewById(R.id.dashboard_pager)).getCurrentItem());
		TableLayout students = main.findViewById(R.id.discipline_studentTable);
		assertEquals(1, students.getChildCount());
		assertEquals("[Baker, Lucas, 10002, Witness]", AppHost.texts(students).toString());
		// the student goes to the discipline screen of this app alone
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (sent.getAction().endsWith("_ACTION_CREATE_INCIDENT_FOR_STUDENT")) {
				// Every create-incident broadcast must name this app's package, which keeps it
				// from reaching other apps.
				assertEquals(main.getPackageName(), sent.getPackage());
			}
		}
	}

	@Test
	public void newNoteWithPhotoReachesServerAndListAndItsDetailShowsThePhoto() throws Exception {
		Activity details = details(AppHost.signIn("admin", "admin123"), "10003");
		ListView notes = openDrawer(details, R.id.studentdetails_customdrawer_notes, R.id.studentdetails_note_list);
		// The student starts with no notes, so the one row later is the new note.
		assertEquals(0, notes.getAdapter().getCount());
		details.findViewById(R.id.studentdetails_button_newnote).performClick();
		AppHost.settle();
		ToggleButton isPrivate = details.findViewById(R.id.studentdetails_addnote_toggle_private);
		// Both the private and sensitive toggles must be usable for admin; only private is turned
		// on, and it is sent as privateFlag "Y".
		assertTrue(isPrivate.isEnabled() && ((View) details.findViewById(R.id.studentdetails_addnote_toggle_sensitive)).isEnabled());
		isPrivate.performClick();
		choose(details.findViewById(R.id.studentdetails_addnote_spinner_type), "Counselor");
		((TextView) details.findViewById(R.id.studentdetails_addnote_edittext_note)).setText("Asked about tutoring.");
		details.findViewById(R.id.studentdetails_addnote_picture).performClick();
		// The first capture is cancelled; the second one is the photo that must reach the note.
		shadowOf(details).receiveResult(nextForResult(details).intent, Activity.RESULT_CANCELED, null);
		details.findViewById(R.id.studentdetails_addnote_picture).performClick();
		IntentForResult camera = nextForResult(details);
		takePicture(camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
		shadowOf(details).receiveResult(camera.intent, Activity.RESULT_OK, null);
		ViewGroup photos = details.findViewById(R.id.studentdetails_newnote_photo_container);
		AppHost.waitFor(() -> photos.getChildCount() == 1);
		details.findViewById(R.id.studentdetails_addnote_button_submit).performClick();
		AppHost.waitFor(() -> details.getString(R.string.studentdetails_note_success_title).equals(dialogTitle()));
		String held = AppHost.server().notesOf("10003");
		assertTrue(held, held.contains("\"note\":\"Asked about tutoring.\"") && held.contains("\"privateFlag\":\"Y\""));
		// the cancelled capture is not among the note's photos
		assertEquals(1, ((StudentDetailsActivity) details).getNotePhotoUriList().size());
		assertEquals(1, notes.getAdapter().getCount());
		clickRow(notes, 0);
		AppHost.waitFor(() -> details.findViewById(R.id.studentdetails_detailednote_photo_container) != null);
		assertEquals("Counselor", AppHost.text(details, R.id.studentdetails_detailed_notetype));
		assertEquals("Private", AppHost.text(details, R.id.studentdetails_detailed_private));
		ViewGroup shown = details.findViewById(R.id.studentdetails_detailednote_photo_container);
		assertEquals(1, shown.getChildCount());
		assertTrue(((ImageView) shown.getChildAt(0)).getDrawable() != null);
		// built again, as after a rotation, the detail still shows its photo
		FragmentManager fragments = ((FragmentActivity) details).getSupportFragmentManager();
		Fragment detail = fragments.findFragmentById(R.id.studentdetails_notes_content);
		// Detaching and attaching with commitNow destroys and rebuilds the fragment's views at
		// once, so the photo must be shown again from the fragment's own state.
		fragments.beginTransaction().detach(detail).commitNow();
		fragments.beginTransaction().attach(detail).commitNow();
		assertEquals(1, ((ViewGroup) details.findViewById(R.id.studentdetails_detailednote_photo_container)).getChildCount());

		// the app's process ends while the camera is open for the next note; the form comes back
		details.findViewById(R.id.studentdetails_detailed_note_back).performClick();
		details.findViewById(R.id.studentdetails_button_newnote).performClick();
		AppHost.settle();
		details.findViewById(R.id.studentdetails_addnote_picture).performClick();
		// The camera is opened and left pending, so restored() catches the new-note form with a
		// capture in progress.
		nextForResult(details);
		assertTrue(restored(details).findViewById(R.id.studentdetails_addnote_button_submit) != null);
	}

	@Test
	public void editedNoteReachesServerAndReplacesListEntry() throws Exception {
		Activity details = details(AppHost.signIn("admin", "admin123"), "10006");
		ListView notes = openDrawer(details, R.id.studentdetails_customdrawer_notes, R.id.studentdetails_note_list);
		// The student has exactly one note, which the edit replaces in place.
		AppHost.waitFor(() -> notes.getAdapter().getCount() == 1);
		clickRow(notes, 0);
		AppHost.waitFor(() -> details.findViewById(R.id.studentdetails_detailed_note_edit) != null);
		details.findViewById(R.id.studentdetails_detailed_note_edit).performClick();
		AppHost.settle();
		((TextView) details.findViewById(R.id.studentdetails_edittext_note)).setText("Left class without a pass; parent called.");
		details.findViewById(R.id.studentdetails_editnote_picture).performClick();
		// A cancelled capture during the edit; the list of photo URIs must stay empty afterwards.
		shadowOf(details).receiveResult(nextForResult(details).intent, Activity.RESULT_CANCELED, null);
		details.findViewById(R.id.studentdetails_button_update).performClick();
		AppHost.waitFor(() -> details.getString(R.string.studentdetails_note_success_title).equals(dialogTitle()));
		String held = AppHost.server().notesOf("10006");
		assertTrue(held, held.contains("\"note\":\"Left class without a pass; parent called.\""));
		assertEquals(1, notes.getAdapter().getCount());
		assertEquals("Left class without a pass; parent called.", ((Note) notes.getAdapter().getItem(0)).getNote());
		// the cancelled capture is not handed on as a photo
		assertEquals(0, ((StudentDetailsActivity) details).getNotePhotoUriList().size());

		// the app's process ends while the edit screen is open; it comes back
		clickRow(notes, 0);
		AppHost.waitFor(() -> details.findViewById(R.id.studentdetails_detailed_note_edit) != null);
		details.findViewById(R.id.studentdetails_detailed_note_edit).performClick();
		AppHost.settle();
		assertTrue(restored(details).findViewById(R.id.studentdetails_button_update) != null);
	}

	@Test
	public void deletedNoteLeavesServerAndList() throws Exception {
		Activity details = details(AppHost.signIn("admin", "admin123"), "10011");
		ListView notes = openDrawer(details, R.id.studentdetails_customdrawer_notes, R.id.studentdetails_note_list);
		AppHost.waitFor(() -> notes.getAdapter().getCount() == 1);
		clickRow(notes, 0);
		AppHost.waitFor(() -> details.findViewById(R.id.studentdetails_detailed_note_delete) != null);
		details.findViewById(R.id.studentdetails_detailed_note_delete).performClick();
		// The delete asks for confirmation; OK on the latest alert dialog confirms it.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.waitFor(() -> notes.getAdapter().getCount() == 0);
		// The server's list for the student is an empty JSON array once the note is gone.
		assertEquals("[]", AppHost.server().notesOf("10011"));
	}

	@Test
	public void notificationOpensAsReadAndIsDeleted() throws Exception {
		Activity main = page(2);
		ListView list = main.findViewById(R.id.notification_list);
		AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
		assertTrue(list.getAdapter().getItem(0) instanceof String); // a date section comes first
		int at = list.getAdapter().getCount() - 1; // the oldest unread one, which PushTest leaves alone
		// Walking back from the end finds the last row that is a Notification with status "U",
		// skipping date sections and read items.
		while (!(list.getAdapter().getItem(at) instanceof Notification)
				|| !"U".equals(((Notification) list.getAdapter().getItem(at)).getUserStatus())) {
			at--;
		}
		Notification unread = (Notification) list.getAdapter().getItem(at);
		clickRow(list, at);
		View item = main.findViewById(R.id.notification_item);
		assertEquals(View.VISIBLE, item.getVisibility());
		assertEquals(unread.getLongMessage(), AppHost.text(main, R.id.notification_item_body));
		// Opening the item is enough to mark it read ("R") on the server.
		AppHost.waitFor(() -> "R".equals(status(unread.getId())));
		main.findViewById(R.id.notification_item_back).performClick();
		assertEquals(View.GONE, item.getVisibility());

		clickRow(list, at);
		int count = list.getAdapter().getCount();
		// Delete closes the item view and removes the row at once, and the server entry is gone
		// soon after.
		main.findViewById(R.id.notification_item_delete).performClick();
		assertEquals(View.GONE, item.getVisibility());
		assertTrue(list.getAdapter().getCount() < count);
		AppHost.waitFor(() -> status(unread.getId()) == null);

		// the server's 24-hour stamp in the noon hour shows as afternoon, not as midnight
		Notification noon = new Notification();
		noon.setTimestamp("2024-05-06 12:30:00");
		// The stamp is read as UTC and shown in the device zone. The expected text is built the
		// same way, so the check holds in any zone: 12:30 gives "12:30 PM" under UTC.
		ZonedDateTime local = ZonedDateTime.of(2024, 5, 6, 12, 30, 0, 0, ZoneOffset.UTC).withZoneSameInstant(ZoneId.systemDefault());
		assertEquals(DateTimeFormatter.ofPattern("hh:mm a", Locale.US).format(local), noon.getTimeString());
		assertEquals(DateTimeFormatter.ofPattern("EEE. MM/dd/yy", Locale.US).format(local), noon.getDateString());
	}

	@Test
	public void noteEditedAfterItWasDeletedElsewhereIsNotShownAsSaved() throws Exception {
		Activity details = details(AppHost.signIn("admin", "admin123"), "10002");
		ListView notes = openDrawer(details, R.id.studentdetails_customdrawer_notes, R.id.studentdetails_note_list);
		AppHost.waitFor(() -> notes.getAdapter().getCount() == 1);
		Note note = (Note) notes.getAdapter().getItem(0);
		clickRow(notes, 0);
		AppHost.waitFor(() -> details.findViewById(R.id.studentdetails_detailed_note_edit) != null);
		details.findViewById(R.id.studentdetails_detailed_note_edit).performClick();
		AppHost.settle();
		((TextView) details.findViewById(R.id.studentdetails_edittext_note)).setText("Course selection done.");
		// meanwhile the note is deleted from another device
		String at = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
				.format(new SimpleDateFormat("MM-dd-yyyy hh:mm:ss a", Locale.US).parse(note.getNoteDateTime()));
		HttpURLConnection delete = (HttpURLConnection) new URL(System.getProperty("districtserver.baseUrl",
				DistrictServer.DEFAULT_BASE_URL) + "/student/note/10002/" + at.replace(" ", "%20") + "/" + note.getNoteTypeCode()).openConnection();
		delete.setRequestMethod("DELETE");
		delete.setRequestProperty("Authorization", "OAuth " + new PreferenceHelper(details).getString(R.string.pref_key_auth_token));
		// The server confirms the delete before the app's update is sent.
		assertEquals(200, delete.getResponseCode());

		details.findViewById(R.id.studentdetails_button_update).performClick();
		// The update of a note that no longer exists ends in the error dialog, and the server
		// still holds no note for the student.
		AppHost.waitFor(() -> details.getString(R.string.studentdetails_note_error_title).equals(dialogTitle()));
		assertEquals("[]", AppHost.server().notesOf("10002"));
	}

	// ---- helpers ----

	/** Student details as the app starts it from the student carousel. */
	private static Activity details(Activity main, String studentId) throws Exception {
		// The intent is built with the app's own screen-transition helper plus the student id
		// extra, as the app builds it.
		Intent intent = AccessControlUtil.createScreenTransitionIntent(main, StudentDetailsActivity.class)
				.putExtra(StudentDetailsActivity.INTENT_STUDENT_LOOKUP_KEY_EXTRA, studentId);
		return AppHost.start(intent);
	}

	/** Opens a drawer as its handle does and waits until its lazily loaded list is there. */
	private static ListView openDrawer(Activity details, int drawerId, int listId) {
		((SlidingDrawer) details.findViewById(drawerId)).open();
		View[] list = new View[1];
		// The list is looked up inside the drawer, and the lookup repeats until the drawer's
		// content has been loaded.
		AppHost.waitFor(() -> (list[0] = details.findViewById(drawerId).findViewById(listId)) != null);
		return (ListView) list[0];
	}

	private static void clickRow(ListView list, int position) {
		// getView builds a real row view to pass along, as the click listener would receive from a
		// touch.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		AppHost.settle();
	}

	/** Picks the spinner entry with the label, as the drop-down does. */
	private static void choose(Spinner spinner, String label) {
		for (int i = 0; i < spinner.getCount(); i++) {
			// The spinner's items are compared as strings with the label; a missing label fails
			// the test.
			if (label.equals(spinner.getItemAtPosition(i))) {
				spinner.setSelection(i);
				return;
			}
		}
		throw new AssertionError("no " + label);
	}

	private static void submitExpecting(Activity main, int message) {
		main.findViewById(R.id.discipline_action_submit).performClick();
		AppHost.settle();
		// Only the latest alert dialog is read; its title and message are checked, then it is
		// dismissed so the next submit starts clean.
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.discipline_error_title), String.valueOf(shadowOf(dialog).getTitle()));
		assertEquals(main.getString(message), String.valueOf(shadowOf(dialog).getMessage()));
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppHost.settle();
	}

	/** The status the server holds for one of admin's notifications; null once it is deleted. */
	private static String status(int id) {
		// The server's notifications for admin are a JSON array keyed by PAMU_ID, with the status
		// in PAMU_UserStatus.
		for (JsonElement n : JsonParser.parseString(AppHost.server().notificationsOf("admin")).getAsJsonArray()) {
			if (n.getAsJsonObject().get("PAMU_ID").getAsInt() == id) {
				return n.getAsJsonObject().get("PAMU_UserStatus").getAsString();
			}
		}
		return null;
	}

	/** Signs in as admin and swipes the main pager to the page. */
	private static Activity page(int index) throws Exception {
		Activity main = AppHost.signIn("admin", "admin123");
		((ViewPager) main.findViewById(R.id.dashboard_pager)).setCurrentItem(index);
		AppHost.settle();
		return main;
	}

	private static IntentForResult nextForResult(Activity activity) {
		IntentForResult[] found = new IntentForResult[1];
		// The next activity started for result is returned whatever its request code; this empties
		// the queue one entry per call.
		AppHost.waitFor(() -> (found[0] = shadowOf(activity).getNextStartedActivityForResult()) != null);
		return found[0];
	}

	/** Taps the list row that shows the text, as a finger would. */
	private static void clickItem(ListView list, String text) {
		// A row matches when the item's string form equals the text; waiting covers a list still
		// being filled.
		int[] at = {-1};
		AppHost.waitFor(() -> {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
					at[0] = i;
					return true;
				}
			}
			return false;
		});
		clickRow(list, at[0]);
	}

	/**
	 * The camera's part: writes a small picture where the app asked for it. It writes through the descriptor's file
	 * stream, since closing a ParcelFileDescriptor here needs java.io opened to Robolectric.
	 */
	private static void takePicture(Uri output) throws Exception {
		ParcelFileDescriptor file = RuntimeEnvironment.getApplication().getContentResolver().openFileDescriptor(output, "w");
		try (FileOutputStream out = new FileOutputStream(file.getFileDescriptor())) {
			// A 40 by 30 PNG is written; PNG ignores the quality value. Closing the stream also
			// closes the descriptor it wraps.
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** The activity as the system brings it back after the app's process ended: a new one, from its saved state in a parcel. */
	private static Activity restored(Activity activity) {
		Bundle state = new Bundle();
		// The state is written into a parcel and read back, as across a real process end, so
		// anything that cannot be parcelled fails here.
		InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(activity, state);
		Parcel parcel = Parcel.obtain();
		state.writeToParcel(parcel, 0);
		// The position is rewound to zero before reading, or createFromParcel would start past the
		// data.
		parcel.setDataPosition(0);
		Bundle saved = Bundle.CREATOR.createFromParcel(parcel);
		parcel.recycle();
		// A new instance of the same class is built with the same intent and the restored bundle,
		// and runs the full create, start and resume.
		Activity next = Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(saved).get();
		AppHost.settle();
		return next;
	}

	private static String dialogTitle() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Null when no dialog has been shown or the latest is dismissed, so waits on a title keep
		// polling until the right dialog is up.
		return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
	}
}
