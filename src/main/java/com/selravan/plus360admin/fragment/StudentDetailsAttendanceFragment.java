/*
 * Shows a student's attendance listing in a drawer of StudentDetailsActivity. onCreateView
 * inflates only a progress placeholder and registers the fragment with the activity.
 * populateAttendance, called later, builds a StudentDetailsAttendanceAdapter in a background task
 * from the activity, the activity's student id and the facade. On success the placeholder's parent
 * is emptied, and initializeFields inflates the attendance layout into it and binds the adapter.
 */
package com.selravan.plus360admin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.adapter.StudentDetailsAttendanceAdapter;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.zalbenix.android.ioc.annotation.Autowired;

public class StudentDetailsAttendanceFragment extends AbstractSlidingDrawerFragment {

	@Autowired
	private StudentFacade studentFacade;

	private ListView lvAttendanceList;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.progress_item, container, false);

		StudentDetailsActivity sdActivity = (StudentDetailsActivity)getActivity();
		// The activity keeps this reference so it can reach the fragment later, for example to
		// call populateAttendance.
		sdActivity.setStudentDetailsAttendanceFragment(this);
		
	    return v;
	}

	/**
	 * The inflated layout must contain studentdetails_attendance_list, because the list is looked
	 * up inside flAttendanceListing after inflation.
	 */
	public void initializeFields(ViewGroup flAttendanceListing, StudentDetailsAttendanceAdapter attendanceAdapter) {
		// Add the attendance content to the fragment
		View.inflate(getActivity(), R.layout.activity_studentdetails_attendance, flAttendanceListing);

		lvAttendanceList = (ListView)flAttendanceListing.findViewById(R.id.studentdetails_attendance_list);
		lvAttendanceList.setAdapter(attendanceAdapter);
	}
	
	/**
	 * Populates the ListView that holds all of the attendance listing entries.
	 */
	public void populateAttendance() {
		StudentDetailsActivity sdActivity = (StudentDetailsActivity)getActivity();
		String studentId = sdActivity.getStudentId();
		// The parent of the progress view in this fragment's own view is the container that later
		// receives the listing.
		ViewGroup fl = ((ViewGroup)getView().findViewById(R.id.progress).getParent());
		registerTask(new ErrorHandlingAsyncTask<Object, Void, StudentDetailsAttendanceAdapter>(sdActivity, fl) {

			@Override
			protected StudentDetailsAttendanceAdapter doInBackgroundAndCatchError(Object... params) {
				// The casts follow the order of the execute arguments: activity, student id,
				// facade.
				return new StudentDetailsAttendanceAdapter((Context)params[0], (String)params[1], (StudentFacade)params[2]);
			}

			@Override
			protected void onPostExecuteSuccess(StudentDetailsAttendanceAdapter attendanceAdapter) {
				View view = StudentDetailsAttendanceFragment.this.getView();
				// The view is null if the fragment's view was destroyed before the task finished;
				// in that case the result is dropped.
				if (view != null) {
					ViewGroup flAttendanceListing = ((ViewGroup)view.findViewById(R.id.progress).getParent());
					// Removes the progress placeholder before the listing is inflated in its
					// place.
					flAttendanceListing.removeAllViews();
					initializeFields(flAttendanceListing, attendanceAdapter);
				}
			}
			
		}.execute(sdActivity, studentId, studentFacade));
	}
}
