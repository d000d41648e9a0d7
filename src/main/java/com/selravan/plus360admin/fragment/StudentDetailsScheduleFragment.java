/*
 * Shows a student's schedule as a list in a drawer fragment. onCreateView shows a progress
 * placeholder and hands the fragment to the hosting StudentDetailsActivity. Loading starts only
 * when populateSchedule is called: it builds a StudentDetailsScheduleAdapter on a background
 * thread from the activity, the student ID, studentFacade and cacheDao. On success it replaces the
 * placeholder with the schedule layout and attaches the adapter to the list. If the fragment's
 * view is gone when the task finishes, the result is dropped.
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
import com.selravan.plus360admin.adapter.StudentDetailsScheduleAdapter;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.facade.DashboardFacade;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.Contact;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.zalbenix.android.ioc.annotation.Autowired;

public class StudentDetailsScheduleFragment extends AbstractSlidingDrawerFragment {
	@Autowired
	private DashboardFacade dashboardFacade;
	
	@Autowired
	private StudentFacade studentFacade;
	
	@Autowired
	private CacheDao cacheDao;
	
	/** UI Elements **/
	private ListView lvScheduleList;
	
	public interface OnContactItemSelectedListener {
		public void onContactSelected(Contact contact, int index);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.progress_item, container, false);
		
		StudentDetailsActivity activity = (StudentDetailsActivity) getActivity();
		activity.setStudentDetailsScheduleFragment(this);
		
		return v;
	}
	
	/**
	 * The layout is inflated straight into mainContainer, so the list lookup that follows searches
	 * the newly added views; the caller clears the container first.
	 */
	public void initializeFields(ViewGroup mainContainer, StudentDetailsScheduleAdapter adapter) {
		View.inflate(getActivity(), R.layout.activity_studentdetails_schedule, mainContainer);
		
		lvScheduleList = (ListView) mainContainer.findViewById(R.id.studentdetails_schedule_list);
		lvScheduleList.setAdapter(adapter);
	}
	
	public void populateSchedule() {
		StudentDetailsActivity activity = (StudentDetailsActivity) getActivity();
		String studentId = activity.getStudentId();		
		ViewGroup mainContainer = (ViewGroup) activity.findViewById(R.id.progress).getParent();
		
		ErrorHandlingAsyncTask<Object, Void, StudentDetailsScheduleAdapter> mTask = new ErrorHandlingAsyncTask<Object, Void, StudentDetailsScheduleAdapter>(activity, activity, mainContainer) {
			// The casts rely on the argument order of the execute call below (Context, String,
			// StudentFacade, CacheDao), and a different order fails with ClassCastException.
			@Override
			protected StudentDetailsScheduleAdapter doInBackgroundAndCatchError(Object... params) {
				// order of fields in params: Context, String, StudentFacade, CacheDao
				return new StudentDetailsScheduleAdapter((Context) params[0], (String) params[1], (StudentFacade) params[2], (CacheDao) params[3]);
			}
			
			@Override
			protected void onPostExecuteSuccess(StudentDetailsScheduleAdapter result) {
				View v = getView();

				// getView returns null once the fragment's view has been destroyed, for example if
				// the user leaves before the load finishes, and then the adapter is discarded.
				if (v != null) {
					/** Obtain the main container so we can remove all children at the end **/
					ViewGroup mainContainer = (ViewGroup) v.findViewById(R.id.progress).getParent();
					// Removing the progress placeholder first leaves the schedule layout as the
					// container's only child.
					mainContainer.removeAllViews();

					initializeFields(mainContainer, result);
				}
			}
		};
		
		/** Run the task with the context, the student ID, the student facade and the cache DAO as parameters. **/
		registerTask(mTask.execute(activity, studentId, studentFacade, cacheDao));
	}
}
