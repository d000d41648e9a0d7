/*
 * Shows one discipline incident in detail, using values the host puts into the fragment's
 * arguments under the keys declared here. onCreateView inflates the layout, initializeFields finds
 * the views and wires the back button, and then populateFieldsWithBundledData fills them, so the
 * views must be found before any data is set. The incident time arrives as an "HH:mm" string and
 * is parsed into a Date for the TimeView, the role code is spelled out as a word, and each action
 * gets its own TextView. The host activity must implement OnDisciplineItemClosedListener, which is
 * told when the detail closes.
 */
package com.selravan.plus360admin.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.ui.TimeView;
import com.selravan.plus360admin.util.DateHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class DetailedDisciplineFragment extends Fragment
{
	/**
	 * Argument keys: whoever builds this fragment's bundle must use these same keys, with the time
	 * as an "HH:mm" string and the actions as a string ArrayList.
	 */
	public static final String INCIDENT_TIME_DETAILED_DISCIPLINE_ITEM = "com.selravan.plus360admin.activity.Fragment_INCIDENT_TIME_DETAILED_DISCIPLINE_ITEM";
	public static final String INCIDENT_ROLE_DETAILED_DISCIPLINE_ITEM = "com.selravan.plus360admin.activity.Fragment_INCIDENT_ROLE_DETAILED_DISCIPLINE_ITEM";
	public static final String INCIDENT_NOTES_DETAILED_DISCIPLINE_ITEM = "com.selravan.plus360admin.activity.Fragment_INCIDENT_NOTES_DETAILED_DISCIPLINE_ITEM";
	public static final String INCIDENT_ACTIONS_DETAILED_DISCIPLINE_ITEM = "com.selravan.plus360admin.activity.Fragment_INCIDENT_ACTIONS_DETAILED_DISCIPLINE_ITEM";
	public static final String INCIDENT_DATE_DETAILED_DISCIPLINE_ITEM = "com.selravan.plus360admin.activity.Fragment_INCIDENT_DATE_DETAILED_DISCIPLINE_ITEM";
	public static final String INCIDENT_DESC_DETAILED_DISCIPLINE_ITEM = "com.selravan.plus360admin.activity.Fragment_INCIDENT_DESC_DETAILED_DISCIPLINE_ITEM";
	public static final String INCIDENT_BUILDINGID_DETAILED_DISCIPLINE_ITEM = "com.selravan.plus360admin.activity.Fragment_INCIDENT_BUILDINGID_DETAILED_DISCIPLINE_ITEM";
	
	/**
	 * Size in scaled pixels (sp), applied to every action row in createActionTextView.
	 */
	private final int ACTION_TEXT_SIZE = 15;
	/**
	 * Parses the stored incident time, for example "09:30", on a 24-hour clock; Locale.US keeps
	 * parsing independent of the device locale.
	 */
	private static final SimpleDateFormat incidentTimeStorageFormat = new SimpleDateFormat("HH:mm", Locale.US);
	
	/**
	 * Set from the host activity in onAttach; called both from onDetach and from the back button.
	 */
	private OnDisciplineItemClosedListener onDisciplineItemClosedListener;
	private TextView tvStudentRole, tvStudentNotes, tvIncidentDate, tvIncidentDesc, tvIncidentBuildingid;
	private TimeView tvIncidentTime;
	private LinearLayout llActionContentArea;
	private Context context;
	private Button btnBack;
	
	@Override
	public void onAttach (Activity activity)
	{
		super.onAttach (activity);
		// Casting here fails at attach time, so a host without the interface shows up at once
		// rather than later, when the detail closes.
		try
		{
			// Instantiate the OnDisciplineItemClosedListener so we can send events to the host  
			onDisciplineItemClosedListener = (OnDisciplineItemClosedListener) activity;  
		}
		catch (ClassCastException e)
		{
			// The activity doesn't implement the interface, throw exception  
			throw new ClassCastException (activity.toString() + " StudentDetailsActivity must implement OnDisciplineItemClosedListener");  
		}  
	}
	
	/**
	 * However the detail closes (its back button or the Back key), the host may open the next one.
	 */
	@Override
	public void onDetach ()
	{
		// The host is notified before the fragment finishes detaching.
		onDisciplineItemClosedListener.onDisciplineItemClosed ();
		super.onDetach ();
	}
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView (inflater, container, savedInstanceState);
		View rootView = inflater.inflate (R.layout.activity_studentdetails_discipline_detaileditem, container, false);
		// Kept for createActionTextView, which builds TextViews after the layout is inflated.
		context = getActivity ();
		
		// Must run before populateFieldsWithBundledData, which writes into the views found here.
		initializeFields (rootView);
		populateFieldsWithBundledData (getArguments ());
		
		return rootView;
	}

	/**
	 * Matches case-insensitively, so "v" gives "Victim"; any code other than "O" or "V", including
	 * an empty one, is shown as "Witness".
	 */
	private String getFullStudentRole (String roleCode)
	{
		if (roleCode.equalsIgnoreCase ("O"))
			return "Offender";
		else if (roleCode.equalsIgnoreCase ("V"))
			return "Victim";
		else
			return "Witness";
	}
	
	private void populateFieldsWithBundledData (Bundle dataBundle)
	{
		// DateHelper turns the stored string into a Date using the "HH:mm" format, so "14:05"
		// becomes a time of five past two in the afternoon for the TimeView.
		Date parsedIncidentTime = DateHelper.parseDate (dataBundle.getString(INCIDENT_TIME_DETAILED_DISCIPLINE_ITEM), incidentTimeStorageFormat);
		tvIncidentDate.setText (dataBundle.getString (INCIDENT_DATE_DETAILED_DISCIPLINE_ITEM));
		tvIncidentTime.setTime (parsedIncidentTime);
		tvIncidentDesc.setText (dataBundle.getString (INCIDENT_DESC_DETAILED_DISCIPLINE_ITEM));
		tvIncidentBuildingid.setText (dataBundle.getString (INCIDENT_BUILDINGID_DETAILED_DISCIPLINE_ITEM));		
		tvStudentNotes.setText(dataBundle.getString (INCIDENT_NOTES_DETAILED_DISCIPLINE_ITEM));
		tvStudentRole.setText (getFullStudentRole (dataBundle.getString (INCIDENT_ROLE_DETAILED_DISCIPLINE_ITEM)));
				
		ArrayList<String> incidentActions = dataBundle.getStringArrayList (INCIDENT_ACTIONS_DETAILED_DISCIPLINE_ITEM);
		// A missing or empty list still produces one "..." row, so the actions area is never
		// blank.
		if( (incidentActions != null) && !incidentActions.isEmpty ())
		{
			for (final String action : incidentActions)
			{
				llActionContentArea.addView (createActionTextView(action));	
			}
		}
		else
		{
			llActionContentArea.addView (createActionTextView ("..."));
		}
	}
	
	private void initializeFields (View rootView)
	{
		tvStudentRole = (TextView) rootView.findViewById (R.id.studentdetails_discipline_detailed_studentrole);
		tvStudentNotes = (TextView) rootView.findViewById (R.id.studentdetails_discipline_detailed_notes);
		tvIncidentDate = (TextView) rootView.findViewById (R.id.studentdetails_discipline_item_date);
		tvIncidentTime = (TimeView) rootView.findViewById (R.id.studentdetails_discipline_item_time);
		tvIncidentDesc = (TextView) rootView.findViewById (R.id.studentdetails_discipline_item_incident);
		tvIncidentBuildingid = (TextView) rootView.findViewById (R.id.studentdetails_discipline_item_buildingid);
		llActionContentArea = (LinearLayout) rootView.findViewById (R.id.studentdetails_discipline_detailed_actions_container);
		
		btnBack = (Button) rootView.findViewById (R.id.studentdetails_discipline_detailed_button_back);
		btnBack.setOnClickListener (onBackClicked);
	}
	
	private TextView createActionTextView (final String action)
	{
		// Each row spans the parent's width and wraps its height, so a long action breaks onto
		// extra lines instead of being cut off.
		LinearLayout.LayoutParams linearLayoutParams = new LinearLayout.LayoutParams (LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		TextView actionTextView = new TextView (context);
		actionTextView.setLayoutParams (linearLayoutParams);
		actionTextView.setGravity (Gravity.LEFT);
		actionTextView.setTextColor (getResources().getColor (R.color.global_input_text));
		actionTextView.setTextSize (TypedValue.COMPLEX_UNIT_SP, ACTION_TEXT_SIZE);
		actionTextView.setText (action);
		return actionTextView;
	}
	
	public View.OnClickListener onBackClicked = new View.OnClickListener ()
	{
		@Override
		public void onClick (View v) 
		{
			// Pops this detail off the back stack and then tells the host that it is closed.
			getParentFragmentManager().popBackStack();
			onDisciplineItemClosedListener.onDisciplineItemClosed ();
		} 
	};

	public interface OnDisciplineItemClosedListener
	{
		void onDisciplineItemClosed();
	}	
}
