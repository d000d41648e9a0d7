/*
 * Shows a student's contact entries in a drawer of StudentDetailsActivity. onCreateView inflates a
 * progress placeholder and registers the fragment with the activity. populateContactListing builds
 * a StudentDetailsContactAdapter in a background task from the activity, the activity's student id
 * and the facade. On success the placeholder's parent is emptied, and initializeFields inflates
 * the contact layout there and binds the adapter.
 */
package com.selravan.plus360admin.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.FragmentActivity;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.adapter.StudentDetailsContactAdapter;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.zalbenix.android.ioc.annotation.Autowired;

public class StudentDetailsContactFragment extends AbstractSlidingDrawerFragment {

	private ListView lvContactList;
	
	@Autowired
	private StudentFacade studentFacade;
		
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.progress_item, container, false);

		StudentDetailsActivity sdActivity = (StudentDetailsActivity)getActivity();
		// The activity keeps this reference so it can reach the fragment later, for example to
		// call populateContactListing.
		sdActivity.setStudentDetailsContactFragment(this);

		return v;
	}

    /**
     * activity_studentdetails_contacts must contain studentdetails_contact_list; the list is
     * looked up inside flContact after inflation.
     */
    public void initializeFields(ViewGroup flContact, StudentDetailsContactAdapter studentContactAdapter) {
		// Add the contact content to the fragment
		View.inflate(getActivity(), R.layout.activity_studentdetails_contacts, flContact);
		
		lvContactList = (ListView)flContact.findViewById(R.id.studentdetails_contact_list);
		
		lvContactList.setAdapter(studentContactAdapter);
	}
    
    /**
     * Populates the ListView that holds the contact information for the selected student.
     */
    public void populateContactListing() {
    	StudentDetailsActivity sdActivity = (StudentDetailsActivity)getActivity();
    	String studentId = sdActivity.getStudentId();
    	FragmentActivity activity = getActivity();
    	// This lookup searches the activity's whole view tree and takes the first progress view
    	// there, while the success step searches this fragment's own view.
    	ViewGroup fl = ((ViewGroup)getActivity().findViewById(R.id.progress).getParent());
    	registerTask(new ErrorHandlingAsyncTask<Object, Void, StudentDetailsContactAdapter>(activity, sdActivity, fl) {

    		@Override
    		protected StudentDetailsContactAdapter doInBackgroundAndCatchError(Object... params) {
    			// The casts follow the order of the execute arguments: activity, student id,
    			// facade.
    			return new StudentDetailsContactAdapter((Context)params[0], (String)params[1], (StudentFacade)params[2]);
    		}

    		@Override
    		protected void onPostExecuteSuccess(StudentDetailsContactAdapter contactAdapter) {
    			// The progress view in this fragment's view marks the container. Emptying it
    			// removes the placeholder before the contact layout is inflated.
    			ViewGroup flContact = ((ViewGroup)getView().findViewById(R.id.progress).getParent());
    			flContact.removeAllViews();
    			initializeFields(flContact, contactAdapter);
    		}
    	}.execute(sdActivity, studentId, studentFacade));
    	
    }
}
