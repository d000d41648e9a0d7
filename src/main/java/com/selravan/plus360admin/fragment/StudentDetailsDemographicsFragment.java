/*
 * Shows a student's demographic details in a drawer of StudentDetailsActivity. onCreateView
 * inflates a progress placeholder and registers the fragment with the activity.
 * populateDemographicsInformation fetches the student with details, by the activity's student id,
 * in a background task. On success the placeholder is removed and, for a non-null student, the
 * demographics layout is inflated in its place; initializeFields then binds the TextView fields to
 * it and populateDemographicsFields writes the values. The TextView fields therefore stay null
 * until a load returns a student.
 */
package com.selravan.plus360admin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.zalbenix.android.ioc.annotation.Autowired;

public class StudentDetailsDemographicsFragment extends AbstractSlidingDrawerFragment  {

	@Autowired
	private StudentFacade studentFacade;

	/**
	 * Kept from onCreateView; populateDemographicsInformation fetches the activity again through
	 * getActivity instead of using this field.
	 */
	private StudentDetailsActivity studentDetailsActivity;

	/**
	 * These fields are bound by initializeFields after each successful load. Until then they are
	 * null, and populateDemographicsFields must not run.
	 */
	private TextView tvNickname;
	private TextView tvStudentId;
	private TextView tvLanguageDesc;
	private TextView tvHouseTeam;
	private TextView tvCounselor;
	private TextView tvHomeroomName;
	private TextView tvHomeroomTeacher;
	private TextView tvPrimaryHomeroom;
	private TextView tvSecondaryHomeroom;
	private TextView tvResidencyDesc;
	private TextView tvLockerNumber;
	private TextView tvLockerCombo;
	private TextView tvBuildingNumber;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View v = inflater.inflate(R.layout.progress_item, container, false);

		studentDetailsActivity = (StudentDetailsActivity)getActivity();
		studentDetailsActivity.setStudentDetailsDemographicsFragment(this);
		
	    return v;
	}

	/**
     * Initializes the field variables to represent the various items in the UI
     */
    private void initializeFields(View v) {
    	// Views are looked up under the given container, so this must run after the demographics
    	// layout has been inflated into it.
    	tvNickname = (TextView)v.findViewById(R.id.studentdetails_demographics_nickname);
    	tvStudentId = (TextView)v.findViewById(R.id.studentdetails_demographics_studentid);
    	tvLanguageDesc = (TextView)v.findViewById(R.id.studentdetails_demographics_language);
    	tvHouseTeam = (TextView)v.findViewById(R.id.studentdetails_demographics_houseteam);
    	tvCounselor = (TextView)v.findViewById(R.id.studentdetails_demographics_counselor);
    	tvHomeroomName = (TextView)v.findViewById(R.id.studentdetails_demographics_homeroomname);
    	tvHomeroomTeacher = (TextView)v.findViewById(R.id.studentdetails_demographics_homeroomteacher);
    	tvPrimaryHomeroom = (TextView)v.findViewById(R.id.studentdetails_demographics_primaryhomeroom);
    	tvSecondaryHomeroom = (TextView)v.findViewById(R.id.studentdetails_demographics_secondaryhomeroom);
    	tvResidencyDesc = (TextView)v.findViewById(R.id.studentdetails_demographics_residencydesc);
    	tvLockerNumber = (TextView)v.findViewById(R.id.studentdetails_demographics_lockernumber);
    	tvLockerCombo = (TextView)v.findViewById(R.id.studentdetails_demographics_lockercombo);
    	tvBuildingNumber = (TextView)v.findViewById(R.id.studentdetails_demographics_building);
    }
    
    /**
     * Populates the body of the fragment with the student's demographic information.
     */
	public void populateDemographicsInformation(View view) {
		StudentDetailsActivity sdActivity = (StudentDetailsActivity)getActivity();
		String studentId = sdActivity.getStudentId();
		// Searches the activity's whole view tree and takes the first progress view; the success
		// step looks inside this fragment's own view instead.
		ViewGroup fl = ((ViewGroup)sdActivity.findViewById(R.id.progress).getParent());
		registerTask(new ErrorHandlingAsyncTask<String, Void, Student>(sdActivity, sdActivity, fl) {

			@Override
			protected Student doInBackgroundAndCatchError(String... params) {
				// The id passed to execute is used here in the task's background step.
				return studentFacade.getStudentWithDetails(params[0]);
			}

			@Override
			protected void onPostExecuteSuccess(Student student) {
				ViewGroup flDemographics = ((ViewGroup)getView().findViewById(R.id.progress).getParent());

				// The placeholder is removed before the null check, so a null student leaves the
				// drawer empty instead of showing progress.
				flDemographics.removeAllViews();

				if (student != null) {
					// Add the body demographic content to the fragment
					View.inflate(getActivity(), R.layout.activity_studentdetails_demographics, flDemographics);
					
					initializeFields(flDemographics);

					populateDemographicsFields(student);
				}
			}
			
		}.execute(studentId));
	}
	
	/**
	 * Populates the student's demographics information fields.
	 */
	private void populateDemographicsFields(Student currentStudent) {
		// Populate the fields
		tvNickname.setText(currentStudent.getNickname());
		tvStudentId.setText(currentStudent.getStudentId());
		tvLanguageDesc.setText(currentStudent.getHomeLangDesc());
		// A null house team is shown as an empty string.
		tvHouseTeam.setText(currentStudent.getHouseTeamDesc() == null ? "" : currentStudent.getHouseTeamDesc());
		tvCounselor.setText(currentStudent.getCounselorName());
		// The homeroom name is always set to a single space and is not read from the student.
		tvHomeroomName.setText(" ");
		tvHomeroomTeacher.setText(currentStudent.getPrimaryHrmTea());
		tvPrimaryHomeroom.setText(currentStudent.getPrimaryHrmRoom());
		tvSecondaryHomeroom.setText(currentStudent.getSecondaryHrmRoom());
		tvResidencyDesc.setText(currentStudent.getResidencyDesc());
		tvLockerNumber.setText(currentStudent.getLockerNum());
		tvLockerCombo.setText(currentStudent.getLockerCombo());
		// Appending "" turns the building into text, so 12 becomes "12". The null check gives ""
		// where concatenation alone would give "null".
		tvBuildingNumber.setText(currentStudent.getHomeBuilding() != null ? 
				currentStudent.getHomeBuilding() + "" : "");
	}

	/**
	 * @return the studentFacade
	 */
	public StudentFacade getStudentFacade() {
		// Exposes the injected facade; the setter lets another StudentFacade replace it.
		return studentFacade;
	}

	/**
	 * @param studentFacade the studentFacade to set
	 */
	public void setStudentFacade(StudentFacade studentFacade) {
		this.studentFacade = studentFacade;
	}

	
}
