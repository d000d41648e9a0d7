/*
 * Turns one student's attendance records from StudentFacade into list rows, one per run of records
 * that share a date, and each row carries that date's course descriptions and attendance codes.
 * The rows are sorted by AttendanceRow's own ordering before being added. getView reuses a row
 * view through ViewHolder and rebuilds the course and code TextViews on every bind.
 */
package com.selravan.plus360admin.adapter;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.dto.AttendanceRecord;
import com.selravan.plus360admin.ui.AttendanceRow;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class StudentDetailsAttendanceAdapter extends ArrayAdapter<AttendanceRow> {

	private StudentFacade mStudentFacade;
	/**
	 * Kept after construction because the per-date lookups rescan it for each new row.
	 */
	private Collection<AttendanceRecord> attendanceRecords;
	private final int COURSE_TEXT_SIZE = 14;
	private final int CODE_TEXT_SIZE = 14;

	public StudentDetailsAttendanceAdapter(Context context, String studentId,
			StudentFacade studentFacade) {
		super(context, 0);
		mStudentFacade = studentFacade;
		// Records are fetched synchronously, so the constructor waits for the facade call to
		// return.
		attendanceRecords = studentFacade.getAttendance(studentId);
		String prevDate = "";

		List<AttendanceRow> attendance = new ArrayList<AttendanceRow>();

		for (AttendanceRecord record : attendanceRecords) {
			// A row opens whenever a record's date differs, ignoring case, from the previous
			// record's date. Example: dates D1, D1, D2 give two rows, while D1, D2, D1 give three,
			// and the first and third rows are identical because each collects every D1 record.
			if (!prevDate.equalsIgnoreCase(record.getAttDate())) {
				attendance.add(new AttendanceRow(record.getAttDate(),
						getListOfCoursesGroupedByDate(record.getAttDate()),
						getListOfCodesGroupedByDate(record.getAttDate())));
			}
			prevDate = record.getAttDate();
		}

		// Sorting happens after grouping, so row order follows AttendanceRow's compareTo rather
		// than record order.
		Collections.sort(attendance);

		for (AttendanceRow row : attendance) {
			add(row);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		AttendanceRow item = getItem(position);

		ViewHolder viewHolder;
		if (convertView == null) {
			viewHolder = new ViewHolder();
			convertView = LayoutInflater.from(parent.getContext()).inflate(
					R.layout.list_item_studentdetail_attendance, null);

			viewHolder.tvDate = ((TextView) convertView
					.findViewById(R.id.studentdetails_attendance_date));

			viewHolder.llCourses = ((LinearLayout) convertView
					.findViewById(R.id.studentdetails_attendance_courses));

			viewHolder.llCodes = ((LinearLayout) convertView
					.findViewById(R.id.studentdetails_attendance_codes));

			viewHolder.courses = new ArrayList<TextView>();
			viewHolder.codes = new ArrayList<TextView>();

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		viewHolder.tvDate.setText(item.getFormattedDate());

		// Both lists come from the same ordered scan of the records, so the i-th course lines up
		// with the i-th code across the two columns.
		generateCourses(viewHolder, item.getCourses());
		generateCodes(viewHolder, item.getCodes());

		return convertView;
	}

	/**
	 * Removes only the TextViews this holder added on an earlier bind, then creates one per
	 * course, so a reused row shows just this date's entries and other children of the layout
	 * stay. All the new TextViews share one LayoutParams instance.
	 */
	private void generateCourses(ViewHolder holder, Collection<String> courses) {
		List<TextView> currentCourses = holder.courses;
		for (TextView tv : currentCourses) {
			holder.llCourses.removeView(tv);
		}
		holder.courses.clear();
		TextView tv;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		for (String course : courses) {
			tv = new TextView(getContext());
			tv.setLayoutParams(layoutParams);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, COURSE_TEXT_SIZE);
			tv.setTextColor(getContext().getResources().getColor(
					R.color.global_input_text));
			tv.setText(course);

			holder.courses.add(tv);
			holder.llCourses.addView(tv);
		}

	}

	/**
	 * Rebuilds the codes column the same way as generateCourses, with each code right-aligned and
	 * given 10 pixels of right padding.
	 */
	private void generateCodes(ViewHolder holder, Collection<String> codes) {
		List<TextView> currentCodes = holder.codes;
		for (TextView tv : currentCodes) {
			holder.llCodes.removeView(tv);
		}
		holder.codes.clear();
		TextView tv;
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		for (String code : codes) {
			tv = new TextView(getContext());
			tv.setLayoutParams(layoutParams);
			tv.setPadding(0, 0, 10, 0);
			tv.setGravity(Gravity.RIGHT);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, CODE_TEXT_SIZE);
			tv.setTextColor(getContext().getResources().getColor(
					R.color.global_input_text));
			tv.setText(code);

			holder.codes.add(tv);
			holder.llCodes.addView(tv);
		}
	}

	/**
	 * Matches dates ignoring case and keeps record order; a date with no matching records yields
	 * an empty list.
	 */
	private List<String> getListOfCoursesGroupedByDate(String date) {
		List<String> listOfCourses = new ArrayList<String>();

		for (AttendanceRecord record : attendanceRecords) {
			if (record.getAttDate().equalsIgnoreCase(date)) {
				listOfCourses.add(record.getPeriodDesc());
			}
		}
		return listOfCourses;
	}

	private List<String> getListOfCodesGroupedByDate(String date) {
		List<String> listOfCodes = new ArrayList<String>();

		for (AttendanceRecord record : attendanceRecords) {
			if (record.getAttDate().equalsIgnoreCase(date)) {
				listOfCodes.add(record.getAttCode());
			}
		}
		return listOfCodes;
	}

	/**
	 * courses and codes track the TextViews this adapter added, so the next bind can remove
	 * exactly those.
	 */
	private static class ViewHolder {
		List<TextView> courses;
		List<TextView> codes;
		TextView tvDate;
		LinearLayout llCodes;
		LinearLayout llCourses;
	}
}
