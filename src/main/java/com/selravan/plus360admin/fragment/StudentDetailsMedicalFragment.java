/*
 * Loads and shows a student's physician, hospital and insurance details. onCreateView shows a
 * progress placeholder and hands the fragment to the hosting StudentDetailsActivity, and loading
 * starts only when populateMedicalInformation is called. That method fetches the record in the
 * background through studentFacade using the activity's student ID. On success it swaps the
 * placeholder for the medical layout, binds the TextViews with initializeFields and fills them
 * with populateMedicalFields, which must come second because it writes through the fields the
 * first one sets.
 */
package com.selravan.plus360admin.fragment;

import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.EmergencyContact;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.zalbenix.android.ioc.annotation.Autowired;

public class StudentDetailsMedicalFragment extends AbstractSlidingDrawerFragment {
	@Autowired
	private StudentFacade studentFacade;
	private StudentDetailsActivity studentDetailsActivity;
	
	/** Field TextViews **/
	private TextView tvPhysician;
	private TextView tvPhysicianPhone;
	private TextView tvHospitalCode;
	private TextView tvInsuranceCompany;
	private TextView tvInsuranceId;
	private TextView tvGroupNumber;
	private TextView tvGroupName;
	private TextView tvSubscriberName;
	private int mLinkTextColor;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		// The placeholder holds the view with id progress, whose parent is later looked up as the
		// container that the loaded layout replaces.
		View v = inflater.inflate(R.layout.progress_item, container, false);
		
		// The cast throws ClassCastException if the fragment is hosted by any other activity.
		studentDetailsActivity = (StudentDetailsActivity) getActivity();
		studentDetailsActivity.setStudentDetailsMedicalFragment(this);
		
		return v;
	}
	
	public void initializeFields(View topContainer) {
		tvPhysician = (TextView) topContainer.findViewById(R.id.studentdetails_medical_physician);
		tvPhysicianPhone = (TextView) topContainer.findViewById(R.id.studentdetails_medical_physicianphone);
		tvHospitalCode = (TextView) topContainer.findViewById(R.id.studentdetails_medical_hospitalcode);
		tvInsuranceCompany = (TextView) topContainer.findViewById(R.id.studentdetails_medical_insurancecomp);
		tvInsuranceId = (TextView) topContainer.findViewById(R.id.studentdetails_medical_insuranceid);
		tvGroupNumber = (TextView) topContainer.findViewById(R.id.studentdetails_medical_groupnumber);
		tvGroupName = (TextView) topContainer.findViewById(R.id.studentdetails_medical_groupname);
		tvSubscriberName = (TextView) topContainer.findViewById(R.id.studentdetails_medical_subscribername);
		// The link colour is read once here so populateMedicalFields can apply it to the physician
		// phone text.
		mLinkTextColor = getActivity().getResources().getColor(R.color.text_link);
	}
	
	public void populateMedicalInformation(View v) {
		StudentDetailsActivity activity = (StudentDetailsActivity) getActivity();
		String studentId = activity.getStudentId();
		ViewGroup mainContainer = (ViewGroup) activity.findViewById(R.id.progress).getParent();
		
		ErrorHandlingAsyncTask<String, Void, EmergencyContact> mTask = new ErrorHandlingAsyncTask<String, Void, EmergencyContact>(activity, activity, mainContainer) {
			@Override
			protected EmergencyContact doInBackgroundAndCatchError(String... params) {
				// params[0] is the student ID passed to execute at the end of
				// populateMedicalInformation.
				return studentFacade.getMedicalInformation(params[0]);
			}
			
			@Override
			protected void onPostExecuteSuccess(EmergencyContact result) {
				ViewGroup mainContainer = (ViewGroup) getView().findViewById(R.id.progress).getParent();
				// Clearing the container removes the progress placeholder before the medical
				// layout is inflated into the same container.
				mainContainer.removeAllViews();
				
				// With a null result the container is left empty, with neither the spinner nor any
				// fields.
				if (result != null) {
					View.inflate(getActivity(), R.layout.activity_studentdetails_medical, mainContainer);
					initializeFields(mainContainer);
					populateMedicalFields(result);
				}
			}
		};

		registerTask(mTask.execute(studentId));
	}
	
	private void populateMedicalFields(EmergencyContact medInfo) {
		/** Populate all the fields with medical information **/
		tvPhysician.setText(medInfo.getPhysician());
		tvPhysicianPhone.setText(medInfo.getPhysicianPhone());
		// Clearing the auto-link mask means the links come only from the Linkify call below, which
		// turns any phone number, web address or email in the text into a tappable link in
		// mLinkTextColor.
		tvPhysicianPhone.setAutoLinkMask(0);
		tvPhysicianPhone.setLinkTextColor(mLinkTextColor);
		Linkify.addLinks(tvPhysicianPhone, Linkify.ALL);
		tvHospitalCode.setText(medInfo.getHospitalDesc());
		tvInsuranceCompany.setText(medInfo.getInsuranceCo());
		tvInsuranceId.setText(medInfo.getInsuranceId());
		tvGroupNumber.setText(medInfo.getGroupId());
		tvGroupName.setText(medInfo.getGroupName());
		tvSubscriberName.setText(medInfo.getSubscriber());
	}

	public StudentFacade getStudentFacade() {
		return studentFacade;
	}

	/**
	 * Lets callers replace the injected facade.
	 */
	public void setStudentFacade(StudentFacade studentFacade) {
		this.studentFacade = studentFacade;
	}
}
