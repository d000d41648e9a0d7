/*
 * Serves student data from a local SQLite copy: alerts, the full schedule, medical and insurance
 * information, contacts with their phones, and the student detail record. Each supported read
 * opens a fresh readable database through DatabaseHelper, queries one table filtered by the
 * student id, and copies each row into a model object by column name. It closes the database in a
 * finally block. getContacts first gathers phone rows through getContactPhones, grouped by
 * priority, then attaches them to each contact. Notes, today's schedule, grades, attendance and
 * note photos throw UnsupportedOperationException instead of returning data.
 */
package com.selravan.plus360admin.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.SparseArray;

import com.google.inject.Inject;
import com.selravan.plus360admin.model.Alert;
import com.selravan.plus360admin.model.Contact;
import com.selravan.plus360admin.model.ContactPhone;
import com.selravan.plus360admin.model.EmergencyContact;
import com.selravan.plus360admin.model.ScheduleItem;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.model.dto.AttendanceRecord;
import com.selravan.plus360admin.model.dto.MarkingPeriod;
import com.selravan.plus360admin.model.dto.Note;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class StudentOfflineDao implements StudentDao {

	/**
	 * Held only to build a new DatabaseHelper in each read method; no database handle is kept
	 * between calls.
	 */
	private Context context;

	@Inject
	public StudentOfflineDao(Context context) {
		this.context = context;
	}

	@Override
	public Collection<Note> getNotes(String studentId) {
		// The note operations have no local table behind them here, so offline callers must either
		// avoid them or catch the UnsupportedOperationException.
		throw new UnsupportedOperationException(
				"getNotes is not suported in offline mode.");
	}

	@Override
	public void addNote(Note note, List<String> photoPaths) {
		throw new UnsupportedOperationException(
				"addNote is not suported in offline mode.");
	}

	@Override
	public void updateNote(Note note, List<String> photoPaths) {
	throw new UnsupportedOperationException(
				"updateNote is not suported in offline mode.");	
	}

	@Override
	public void deleteNote(String studentId, String noteTypeCode, String noteDateTime) {
		throw new UnsupportedOperationException(
				"deleteNote is not suported in offline mode.");
	}

	@Override
	public List<Alert> getAlerts(String studentId) {
		// Every name listed here is later looked up with getColumnIndexOrThrow, so removing one
		// from the projection makes that lookup throw IllegalArgumentException.
		final String[] ALERT_COLUMNS = { "_id", "code",
				"desc", "studentId" };

		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

		try {
			// String.valueOf turns a null studentId into the text null, which is then bound as the
			// argument; rows are matched on the studentId column, not on _id.
			Cursor cursor = db.query("studentAlert", ALERT_COLUMNS,
					"studentId = ?", new String[] { String.valueOf(studentId) },
					null, null, null);
			List<Alert> alerts = new ArrayList<Alert>();

			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop
			// body never runs and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Alert alert = new Alert();
				// The row's _id becomes the alert id, while the student link is read back from its
				// own studentId column.
				alert.setAlertId(cursor.getString(cursor
						.getColumnIndexOrThrow("_id")));
				alert.setCode(cursor.getString(cursor
						.getColumnIndexOrThrow("code")));
				alert.setDesc(cursor.getString(cursor
						.getColumnIndexOrThrow("desc")));
				alert.setStudentId(cursor.getString(cursor
						.getColumnIndexOrThrow("studentId")));
				alerts.add(alert);
				cursor.moveToNext();
			}
			cursor.close();
			return alerts;

		} finally {
			// Closing in finally releases the database even when a column lookup throws partway
			// through the rows.
			db.close();
		}
	}

	@Override
	public Collection<ScheduleItem> getScheduleForToday(String studentId) {
		throw new UnsupportedOperationException(
				"getScheduleForToday is not suported in offline mode.");
	}

	@Override
	public Collection<ScheduleItem> getFullSchedule(String studentId) {
		final String[] SCHEDULE_COLUMNS = { "_id",
				"building", "courseDesc",
				"studentId", "courseDesc",
				"cycles", "mps", "period",
				"room", "staffName",
				"staffEmail" };

		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

		try {
			// A student with no schedule rows yields an empty list, the same as getAlerts.
			Cursor cursor = db.query("scheduleItem",
					SCHEDULE_COLUMNS, "studentId = ?",
					new String[] { String.valueOf(studentId) }, null, null, null);
			List<ScheduleItem> schedule = new ArrayList<ScheduleItem>();

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ScheduleItem si = new ScheduleItem();
				// Here _id holds the course section, not a student key; the student link is the
				// separate studentId column used in the filter.
				si.setCourseSection(cursor.getString(cursor
						.getColumnIndexOrThrow("_id")));
				si.setBuilding(cursor.getString(cursor
						.getColumnIndexOrThrow("building")));
				si.setCourseDesc(cursor.getString(cursor
						.getColumnIndexOrThrow("courseDesc")));
				si.setStudentId(cursor.getString(cursor
						.getColumnIndexOrThrow("studentId")));
				si.setCycles(cursor.getString(cursor
						.getColumnIndexOrThrow("cycles")));
				si.setMps(cursor.getString(cursor
						.getColumnIndexOrThrow("mps")));
				si.setPeriod(cursor.getString(cursor
						.getColumnIndexOrThrow("period")));
				si.setRoom(cursor.getString(cursor
						.getColumnIndexOrThrow("room")));
				si.setStaffName(cursor.getString(cursor
						.getColumnIndexOrThrow("staffName")));
				si.setStaffEmail(cursor.getString(cursor
						.getColumnIndexOrThrow("staffEmail")));
				schedule.add(si);
				cursor.moveToNext();
			}
			cursor.close();
			return schedule;

		} finally {
			db.close();
		}
	}

	@Override
	public EmergencyContact getMedicalInformation(String studentId) {
		final String[] EMERGENCY_CONTACT_COLUMNS = { "_id",
				"physician", "physicianPhone",
				"hospitalDesc", "insuranceCo",
				"insuranceId", "groupId",
				"groupName", "subscriber" };

		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

		try {
			// Unlike the alert and schedule tables, this table holds the student id in _id, so the
			// query filters on _id.
			Cursor cursor = db.query("studentEmergencyContact",
					EMERGENCY_CONTACT_COLUMNS, "_id = ?",
					new String[] { String.valueOf(studentId) }, null, null, null);
			EmergencyContact ec = null;
			// Only the first matching row is read; when none matches, ec stays null and the method
			// returns null rather than an empty object.
			if (cursor.moveToFirst()) {
				ec = new EmergencyContact();
				ec.setStudentId(cursor.getString(cursor
						.getColumnIndexOrThrow("_id")));
				ec.setPhysician(cursor.getString(cursor
						.getColumnIndexOrThrow("physician")));
				ec.setPhysicianPhone(cursor.getString(cursor
						.getColumnIndexOrThrow("physicianPhone")));
				ec.setHospitalDesc(cursor.getString(cursor
						.getColumnIndexOrThrow("hospitalDesc")));
				ec.setInsuranceCo(cursor.getString(cursor
						.getColumnIndexOrThrow("insuranceCo")));
				ec.setInsuranceId(cursor.getString(cursor
						.getColumnIndexOrThrow("insuranceId")));
				ec.setGroupId(cursor.getString(cursor
						.getColumnIndexOrThrow("groupId")));
				ec.setGroupName(cursor.getString(cursor
						.getColumnIndexOrThrow("groupName")));
				ec.setSubscriber(cursor.getString(cursor
						.getColumnIndexOrThrow("subscriber")));
			}
			cursor.close();
			return ec;

		} finally {
			db.close();
		}
	}

	@Override
	public Collection<Contact> getContacts(String studentId) {
		final String[] CONTACT_COLUMNS = { "_id",
				"firstName", "middleName", "lastName",
				"email", "priority", "contactType",
				"livingWith", "relationshipDesc",
				"street1", "street2", "cityStateZip",
				"additionalEmail", "allowStudent",
				"allowContact" };

		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

		try {
			// studentContact rows are filtered on _id, which holds the student id, so all contacts
			// of one student share that _id and are matched to phones by priority.
			Cursor cursor = db.query("studentContact", CONTACT_COLUMNS,
					"_id = ?", new String[] { String.valueOf(studentId) },
					null, null, null);
			// Phones are loaded before the loop through a separate database handle that
			// getContactPhones opens and closes itself; the map is then looked up once per contact
			// by priority.
			SparseArray<List<ContactPhone>> phones = getContactPhones(studentId);
			Collection<Contact> contacts = new ArrayList<Contact>();

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				Contact contact = new Contact();
				contact.setStudentId(cursor.getString(cursor
						.getColumnIndexOrThrow("_id")));
				contact.setFirstName(cursor.getString(cursor
						.getColumnIndexOrThrow("firstName")));
				contact.setMiddleName(cursor.getString(cursor
						.getColumnIndexOrThrow("middleName")));
				contact.setLastName(cursor.getString(cursor
						.getColumnIndexOrThrow("lastName")));
				contact.setEmail(cursor.getString(cursor
						.getColumnIndexOrThrow("email")));
				// priority is read as an int because it is the key into the phone map below.
				contact.setPriority(cursor.getInt(cursor
						.getColumnIndexOrThrow("priority")));
				contact.setContactType(cursor.getString(cursor
						.getColumnIndexOrThrow("contactType")));
				contact.setLivingWith(cursor.getString(cursor
						.getColumnIndexOrThrow("livingWith")));
				contact.setRelationshipDesc(cursor.getString(cursor
						.getColumnIndexOrThrow("relationshipDesc")));
				contact.setStreet1(cursor.getString(cursor
						.getColumnIndexOrThrow("street1")));
				contact.setStreet2(cursor.getString(cursor
						.getColumnIndexOrThrow("street2")));
				contact.setCityStateZip(cursor.getString(cursor
						.getColumnIndexOrThrow("cityStateZip")));
				contact.setAdditionalEmail(cursor.getString(cursor
						.getColumnIndexOrThrow("additionalEmail")));
				// Both allow flags are stored as integers; any non-zero value becomes true, so 0
				// reads as false and 1 or 2 as true.
				contact.setAllowContact(cursor.getInt(cursor
						.getColumnIndexOrThrow("allowContact")) != 0);
				contact.setAllowStudent(cursor.getInt(cursor
						.getColumnIndexOrThrow("allowStudent")) != 0);

				// A contact gets only the phones whose contactPriority equals its own priority.
				// Contacts that share a priority receive the same list instance. Contacts with no
				// phone rows get an empty list, as online.
				if (phones.get(contact.getPriority()) != null) {
					contact.setPhones(phones.get(contact.getPriority()));
				} else {
					contact.setPhones(new ArrayList<ContactPhone>());
				}

				contacts.add(contact);
				cursor.moveToNext();
			}
			cursor.close();
			return contacts;

		} finally {
			db.close();
		}
	}

	/**
	 * Builds a map from contact priority to that priority's phone rows for one student, in cursor
	 * order; a student with no phone rows yields an empty SparseArray, never null.
	 */
	private SparseArray<List<ContactPhone>> getContactPhones(String studentId) {
		final String[] PHONE_COLUMNS = { "_id",
				"contactPriority", "phoneCode",
				"phoneDesc", "phoneExt",
				"phoneNum" };

		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

		try {
			Cursor cursor = db.query("studentContactPhone", PHONE_COLUMNS,
					"_id = ?", new String[] { String.valueOf(studentId) },
					null, null, null);
			SparseArray<List<ContactPhone>> phones = new SparseArray<List<ContactPhone>>();

			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				ContactPhone phone = new ContactPhone();
				phone.setStudentId(cursor.getString(cursor
						.getColumnIndexOrThrow("_id")));
				phone.setContactPriority(cursor.getInt(cursor
						.getColumnIndexOrThrow("contactPriority")));
				phone.setPhoneCode(cursor.getString(cursor
						.getColumnIndexOrThrow("phoneCode")));
				phone.setPhoneDesc(cursor.getString(cursor
						.getColumnIndexOrThrow("phoneDesc")));
				phone.setPhoneExt(cursor.getString(cursor
						.getColumnIndexOrThrow("phoneExt")));
				phone.setPhoneNum(cursor.getString(cursor
						.getColumnIndexOrThrow("phoneNum")));

				// The first phone seen for a priority creates its list and later ones append, so
				// with rows of priority 1, 2, 1 key 1 holds two phones and key 2 holds one.
				if (phones.get(phone.getContactPriority()) == null) {
					phones.put(phone.getContactPriority(),
							new ArrayList<ContactPhone>());
				}
				phones.get(phone.getContactPriority()).add(phone);

				cursor.moveToNext();
			}
			cursor.close();
			return phones;

		} finally {
			db.close();
		}
	}

	@Override
	public Student.StudentDetail getStudentDetails(String studentId) {
		// Only these columns are read; alert, contact and emergency data come from the other
		// tables through their own methods.
		final String[] STUDENT_COLUMNS = { "_id",
				"primaryHrmRoom", "primaryHrmTea",
				"secondaryHrmRoom", "secondaryHrmTea",
				"counselorName", "residencyDesc",
				"houseTeamDesc", "lockerNum",
				"lockerCombo", "homeBuilding" };

		SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();

		try {
			Cursor cursor = db.query("student", STUDENT_COLUMNS,
					"_id = ?", new String[] { String.valueOf(studentId) },
					null, null, null);
			Student student = null;
			if (cursor.moveToFirst()) {
				student = new Student();
				student.setPrimaryHrmRoom(cursor.getString(cursor
						.getColumnIndexOrThrow("primaryHrmRoom")));
				student.setPrimaryHrmTea(cursor.getString(cursor
						.getColumnIndexOrThrow("primaryHrmTea")));
				student.setSecondaryHrmRoom(cursor.getString(cursor
						.getColumnIndexOrThrow("secondaryHrmRoom")));
				student.setSecondaryHrmTea(cursor.getString(cursor
						.getColumnIndexOrThrow("secondaryHrmTea")));
				student.setCounselorName(cursor.getString(cursor
						.getColumnIndexOrThrow("counselorName")));
				student.setResidencyDesc(cursor.getString(cursor
						.getColumnIndexOrThrow("residencyDesc")));
				// A NULL house team or home building is stored as an empty string so callers get
				// text, while a NULL in any other column comes through as null.
				if (cursor.isNull(cursor
						.getColumnIndexOrThrow("houseTeamDesc"))) {
					student.setHouseTeamDesc("");
				}else{
					student.setHouseTeamDesc(cursor.getString(cursor
					.getColumnIndexOrThrow("houseTeamDesc")));
				}
				student.setLockerNum(cursor.getString(cursor
						.getColumnIndexOrThrow("lockerNum")));
				student.setLockerCombo(cursor.getString(cursor
						.getColumnIndexOrThrow("lockerCombo")));
				if (cursor.isNull(cursor
						.getColumnIndexOrThrow("homeBuilding"))) {
					student.setHomeBuilding("");
				}else{
					student.setHomeBuilding(cursor.getString(cursor
							.getColumnIndexOrThrow("homeBuilding")));
				}
			}
			cursor.close();
			// The Student only carries the values read above and is discarded once its detail part
			// is taken; with no matching row the method returns null.
			return student != null ? student.getStudentDetails() : null;

		} finally {
			db.close();
		}
	}

	@Override
	public Collection<MarkingPeriod> getRcGrades(String studentId) {
		throw new UnsupportedOperationException(
				"getRcGrades is not suported in offline mode.");
	}

	@Override
	public Collection<MarkingPeriod> getIprGrades(String studentId) {
		throw new UnsupportedOperationException(
				"getIprGrades is not suported in offline mode.");
	}

	@Override
	public Collection<AttendanceRecord> getAttendance(String studentId) {
		throw new UnsupportedOperationException(
				"getAttendance is not suported in offline mode.");
	}

	@Override
	public List<String> getNotePhotos(String date, String time) {
		// Listing note photos is not available through this class; any call throws.
		throw new UnsupportedOperationException(
				"deleteNote is not suported in offline mode.");
	}

}
