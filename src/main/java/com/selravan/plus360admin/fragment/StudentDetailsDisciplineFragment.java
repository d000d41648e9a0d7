/*
 * Shows a student's discipline incidents in a drawer of StudentDetailsActivity and hands
 * selections back to the host. onAttach requires the host activity to implement
 * OnDisciplineItemSelectedListener, and list clicks are passed to it by position.
 * populateDisciplineListing builds the adapter in a background task that is tracked through a weak
 * reference and cancelled in onDestroy if it has not finished. On success the placeholder is
 * replaced by the discipline layout. The referral button shows only with read-write permission on
 * "DISC-MAINT-REFERRAL"; tapping it finishes the activity with the student id as its result.
 */
package com.selravan.plus360admin.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.adapter.StudentDetailsDisciplineAdapter;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.facade.DisciplineFacade;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.zalbenix.android.ioc.annotation.Autowired;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

public class StudentDetailsDisciplineFragment extends AbstractSlidingDrawerFragment {

	@Autowired
	private AccessControlFacade accessControlFacade;
	
	@Autowired
	private DisciplineFacade disciplineFacade;
	
	@SuppressWarnings("unused")
	@Autowired
	private StudentFacade studentFacade;
		
	/**
	 * Weak references let finished tasks be collected, while onDestroy can still cancel those that
	 * are still running.
	 */
	private Collection<WeakReference<AsyncTask<?, ?, ?>>> registeredTasks = new ArrayList<WeakReference<AsyncTask<?, ?, ?>>>();
		
	/**
	 * Fires when the referral button is clicked.
	 */
	public View.OnClickListener addReferralClick = new View.OnClickListener() {
		public void onClick(View v) {
			Intent returnIntent = new Intent();
			returnIntent.putExtra(StudentFragment.EXTRA_STUDENT_ID, ((StudentDetailsActivity)getActivity()).getStudentId());
			getActivity().setResult(Activity.RESULT_OK, returnIntent);
			getActivity().finish();
		}
	};
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.progress_item, container, false);

		StudentDetailsActivity sdActivity = (StudentDetailsActivity)getActivity();
		// The activity keeps this reference so it can reach the fragment later, for example to
		// call populateDisciplineListing.
		sdActivity.setStudentDetailsDisciplineFragment(this);

		return v;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// A host of the wrong type fails at attach time rather than on the first click, with a
			// message naming the activity.
			disciplineItemSelectedCallback = (OnDisciplineItemSelectedListener)activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " StudentDetailsActivity must implement OnDisciplineItemSelectedListener");
		}
	}
	
	public void initializeFields(ViewGroup flDiscipline, StudentDetailsDisciplineAdapter studentDisciplineAdapter) {
		View.inflate(getActivity(), R.layout.activity_studentdetails_discipline, flDiscipline);

		// Without read-write permission the whole button header is hidden; with it, only the
		// referral button gets the click listener.
		if (!accessControlFacade.hasReadWritePermission("DISC-MAINT-REFERRAL")) {
			flDiscipline.findViewById(R.id.studentdetails_referral_buttonheader).setVisibility(View.GONE);
		} else {
			ImageButton referralButton = (ImageButton)flDiscipline.findViewById(R.id.studentdetails_button_referral);
			referralButton.setOnClickListener(addReferralClick);
		}

		// Uses the platform id android.R.id.list, so the layout must give its ListView that id.
		ListView lvDisciplineList = (ListView)flDiscipline.findViewById(android.R.id.list);
		
		lvDisciplineList.setAdapter(studentDisciplineAdapter);

		// Attach the listener
		lvDisciplineList.setOnItemClickListener(disciplineItemClickListener);
	}
	
	/**
	 * Loads the discipline listing for the selected student in the background.
	 */
	public void populateDisciplineListing(final View view) {
		final FragmentActivity activity = getActivity();
		
		ViewGroup fl = ((ViewGroup)view.findViewById(R.id.progress).getParent());
		// The task is added to this fragment's own list so that onDestroy can cancel it.
		registeredTasks.add(new WeakReference<AsyncTask<?,?,?>>(new ErrorHandlingAsyncTask<Void, Void, StudentDetailsDisciplineAdapter>(activity, activity, fl)
		{
			@Override
			protected StudentDetailsDisciplineAdapter doInBackgroundAndCatchError(Void... params) {
				// The student id is read from the host inside the background step rather than
				// passed to execute.
				StudentDetailsActivity sdActivity = (StudentDetailsActivity)getActivity();
				String studentId = sdActivity.getStudentId();
				
				return new StudentDetailsDisciplineAdapter(getActivity(), studentId, disciplineFacade);
			}

			@Override
			protected void onPostExecuteSuccess(StudentDetailsDisciplineAdapter adapter) {

				// The progress holder is found in this fragment's own view, not the first one on the
				// screen, which may belong to another drawer.
				ViewGroup flDiscipline = ((ViewGroup)getView().findViewById(R.id.progress).getParent());
				
				flDiscipline.removeAllViews();

				initializeFields(flDiscipline, adapter);
			}
		}.execute()));
	}
	
	@Override
	public void onDestroy() {
		for (WeakReference<AsyncTask<?, ?, ?>> taskRef : registeredTasks) {
			AsyncTask<?, ?, ?> task = taskRef.get();
			// Only tasks that still exist and have not finished are cancelled; true allows a
			// running background step to be interrupted.
			if (task != null && !task.getStatus().equals(AsyncTask.Status.FINISHED)) {
				task.cancel(true);
			}
		}
		super.onDestroy();
	}

	/**
	 * Fires when a discipline incident item is clicked in the listing.
	 */
	private AdapterView.OnItemClickListener disciplineItemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Only the position is passed, so the host must map it to the incident itself.
			disciplineItemSelectedCallback.onDisciplineSelected(position);
		}
		
	};
	
	// Container Activity must implement this interface
    public interface OnDisciplineItemSelectedListener {
        /**
         * Called with the position of the clicked row in the discipline list.
         */
        public void onDisciplineSelected(int position);
    }

    /**
     * Set in onAttach and null before it, so item clicks depend on onAttach having run.
     */
    private OnDisciplineItemSelectedListener disciplineItemSelectedCallback;


}
