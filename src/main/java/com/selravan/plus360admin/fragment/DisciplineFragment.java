/*
 * Drives a form for recording a discipline incident: date, time, an issue type and location chosen
 * from list values, free notes, a table of students with roles, and optional camera photos.
 * Spinner positions map onto parallel label and code arrays that onCreate loads, so those arrays
 * must exist before onCreateView wires the spinners. Students reach the table either from the
 * student selection screen's result or from a broadcast that clears the form and asks for a role,
 * which then feeds the same onActivityResult path. Photo URIs are added to a shared list before
 * the camera starts and removed if capture or decoding fails. On submit the form is read on the UI
 * thread, photos are copied to a public pictures folder in the background, and the incident goes
 * to the discipline facade, after which the form and photo sources are cleared.
 */
package com.selravan.plus360admin.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.SelectStudentActivity;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.facade.DisciplineFacade;
import com.selravan.plus360admin.facade.ListValueFacade;
import com.selravan.plus360admin.model.ListItem;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.model.dto.IncidentRequest;
import com.selravan.plus360admin.model.dto.IncidentRequestStudent;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.ui.ErrorMessageDialog;
import com.selravan.plus360admin.ui.TimeView;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.BitmapHelper;
import com.selravan.plus360admin.util.DateHelper;
import com.selravan.plus360admin.util.KeyboardHelper;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.selravan.plus360admin.util.UriHelper;
import com.zalbenix.android.ioc.annotation.Autowired;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.springframework.util.FileCopyUtils;
import org.springframework.util.StringUtils;

/**
 * One page of a view pager; every form field is looked up by ID through the activity, so the
 * handlers below assume this page's view is attached.
 */
public class DisciplineFragment extends AbstractViewPagerFragment {
	/**
	 * Action another component broadcasts, with EXTRA_STUDENT_ID, to start a fresh incident for
	 * one student; the receiver listens only between onAttach and onDetach.
	 */
	public static final String ACTION_CREATE_INCIDENT_FOR_STUDENT = DisciplineFragment.class.getName() + "_ACTION_CREATE_INCIDENT_FOR_STUDENT";
	public static final String EXTRA_STUDENT_ID = "studentId";
	
	/**
	 * Time sent in the request, always 24-hour, so an afternoon entry becomes something like
	 * "14:05" whatever the display format.
	 */
	private static final DateFormat timeFormatStore = new SimpleDateFormat("HH:mm", Locale.US);
	/**
	 * Format shown in the date field and parsed back from it by the click listener, the time
	 * picker and bindIncidentRequest, so all of them must agree with it.
	 */
	private static final DateFormat dateFormatDisplay = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
	/**
	 * Compact date format sent in the request and used in the photo folder name.
	 */
	private static final DateFormat dateFormatStore = new SimpleDateFormat("yyyyMMdd", Locale.US);
	/**
	 * Bundle key for the photo URIs, so photos taken before the fragment is recreated stay
	 * attached to the incident.
	 */
	private static final String BUNDLE_URI_ARRAY = DisciplineFragment.class.getName() + "_BUNDLE_URI_ARRAY";
	/**
	 * Lets onActivityResult tell a camera result apart from the student selection result.
	 */
	private static final int CAMERA_REQUEST_CODE = 47764;
	
	/**
	 * Type and location each use two parallel arrays: index 0 is the blank entry, and for i of 1
	 * or more, label i and code i come from the same list item, so a spinner position indexes the
	 * code array directly.
	 */
	private String[] typeLabels;
	private String[] typeCodes;
	private String[] locationLabels;
	private String[] locationCodes;
	
	/**
	 * Synchronized, because a photo that cannot be read is removed on the decode task's background
	 * thread.
	 */
	private List<Uri> incidentPhotoList = Collections.synchronizedList(new ArrayList<Uri>());
	
	/**
	 * Used by loadListValues during onCreate, so it must be set before onCreate runs.
	 */
	@Autowired
	private ListValueFacade listValueFacade;
	@Autowired
	private DisciplineFacade disciplineFacade;
    @Autowired
    private CacheDao cacheDao;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// With no saved state or no saved array, the photo list simply stays empty.
		if (savedInstanceState != null && savedInstanceState.getParcelableArray(BUNDLE_URI_ARRAY) != null) {
			Parcelable[] array = savedInstanceState.getParcelableArray(BUNDLE_URI_ARRAY);
			for (int i = 0; i < array.length; i++) {
				// The entries are Uri objects because onSaveInstanceState stores a Uri array under
				// this key.
				incidentPhotoList.add((Uri) array[i]);
			}
		}
		
		loadListValues();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		View view = inflater.inflate(R.layout.activity_discipline, container, false);
		// Gives focus to the layout itself rather than to the first input field.
		view.findViewById(R.id.discipline_layout).requestFocus();
		wireSpinner((Spinner) view.findViewById(R.id.discipline_input_location), locationLabels);
		wireSpinner((Spinner) view.findViewById(R.id.discipline_input_type), typeLabels);
		wireTimeDialog(view);
		wireDateDialog(view);
		wireButtons(view);
		
		return view;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// The array is sized from the list, and toArray on the synchronized list copies under the
		// list's lock.
		Uri[] array = new Uri[incidentPhotoList.size()];
		outState.putParcelableArray(BUNDLE_URI_ARRAY, incidentPhotoList.toArray(array));
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(ACTION_CREATE_INCIDENT_FOR_STUDENT);
		// Registered as not exported, so broadcasts from other apps are not delivered to it.
		ContextCompat.registerReceiver(activity, createIncidentForStudentReceiver, filter,
				ContextCompat.RECEIVER_NOT_EXPORTED);
	}
	
	@Override
	public void onDetach() {
		// getActivity is still set here because super.onDetach has not run yet.
		getActivity().unregisterReceiver(createIncidentForStudentReceiver);
		
		super.onDetach();
	}
	
	private void loadListValues() {
		// Each array gets one extra slot for the blank entry; three locations give arrays of four,
		// with real choices at positions 1 to 3.
		Collection<ListItem> entries = listValueFacade.getDisciplineIssueLocations();
		locationLabels = new String[entries.size() + 1];
		locationCodes = new String[entries.size() + 1];
		loadListValues(entries, locationLabels, locationCodes);

		entries = listValueFacade.getDisciplineIssueTypes();
		typeLabels = new String[entries.size() + 1];
		typeCodes = new String[entries.size() + 1];
		loadListValues(entries, typeLabels, typeCodes);
	}
	
	/**
	 * Fills index 0 with the blank entry and the remaining slots in iteration order; the arrays
	 * must hold entries.size() + 1 elements or this overruns them.
	 */
	private void loadListValues(Collection<ListItem> entries, String[] labels, String[] codes) {
		// initialize defaults
		labels[0] = "";
		codes[0] = "";
		
		// iterate through values and populate arrays
		int i = 1;
		for(ListItem entry : entries) {
			// A missing description falls back to the code and a missing code to the description,
			// so an item holding only code "X" both shows and submits "X".
			labels[i] = (entry.getDesc() != null) ? entry.getDesc() : entry.getCode();
			codes[i] =  (entry.getCode() != null) ? entry.getCode() : entry.getDesc();
			i++;
		}
	}
	
	private void wireSpinner(Spinner spinner, String[] listValues) {
		// The adapter shows the label array, so a selected position lines up with the same index
		// in the matching code array.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), 
				android.R.layout.simple_spinner_item, listValues);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		
		// Closes the soft keyboard when the spinner is touched; see the listener for why the touch
		// still opens it.
		spinner.setOnTouchListener(dismissSoftKeyboardListener);
	}

	private void wireTimeDialog(View parent) {
		TimeView timeEdit = (TimeView) parent.findViewById(R.id.discipline_input_time);
		timeEdit.setOnClickListener(timeClickListener);
		
		// The form starts with the current time.
		resetTime(timeEdit);
	}
	
	private void resetTime(TimeView timeEdit) {
		// Passing null makes the method look the view up through the activity, which the clear
		// handler relies on once the layout is attached.
		if (timeEdit == null) {
			timeEdit = (TimeView) getActivity().findViewById(R.id.discipline_input_time);
		}
		
		timeEdit.setTime(new Date());
	}
	
	private void wireDateDialog(View parent) {
		TextView dateEdit = (TextView) parent.findViewById(R.id.discipline_input_date);
		dateEdit.setOnClickListener(dateClickListener);

		resetDate(dateEdit);
	}
	
	/**
	 * Removes every thumbnail, deletes each photo file and empties the list; this runs from the
	 * clear handler, which is also called after a successful submit and when the broadcast starts
	 * a new incident.
	 */
	private void resetPhotos() {
		ViewGroup linearLayout = (ViewGroup) getActivity().findViewById(R.id.discipline_photo_container);
		linearLayout.removeAllViews();
		
		for(Uri uri : incidentPhotoList) {
			// The stored URIs are file URIs, which UriHelper turns back into paths.
			String absolutePath = UriHelper.convertUriToPath(uri);
			File file = new File(absolutePath);
			file.delete();
		}
		
		incidentPhotoList.clear();
	}
	
	private void resetDate(TextView dateEdit) {
		if (dateEdit == null) {
			dateEdit = (TextView) getActivity().findViewById(R.id.discipline_input_date);
		}
		
		dateEdit.setText(dateFormatDisplay.format(new Date()));
	}
	
	private void resetSpinner(Spinner spinner) {
		// Position 0 is the blank entry, so the submit check will treat the field as unset again.
		spinner.setSelection(0);
	}
	
	private void wireButtons(View parent) {
		parent.findViewById(R.id.discipline_action_add).setOnClickListener(addClickListener);
		ImageButton cameraBtn = (ImageButton) parent.findViewById(R.id.discipline_action_camera);
		// When hasCamera() reports false, the camera button is removed from its parent instead of
		// being left without a handler.
		if(hasCamera()) {
			cameraBtn.setOnClickListener(cameraClickListener);
		} else {
			((ViewManager)cameraBtn.getParent()).removeView(cameraBtn);
		}
		
		parent.findViewById(R.id.discipline_action_clear).setOnClickListener(clearClickListener);
		parent.findViewById(R.id.discipline_action_submit).setOnClickListener(submitClickListener);
	}
	
	private void submitIncidentRequest() {
		// The request is bound in onPreExecute on the UI thread because it reads the form's views;
		// only the file copy and the facade call run in the background.
		AsyncTask<Void, Void, Boolean> task = new ErrorHandlingAsyncTask<Void, Void, Boolean>(getActivity()) {
			private ProgressDialog progressDialog;
			private IncidentRequest incident;
			
			@Override
			protected void onPreExecute() {
				progressDialog = new ProgressDialog(getActivity());
				// Not cancelable, so the form stays blocked until one of the two result callbacks
				// dismisses the dialog.
				progressDialog.setCancelable(false);
				progressDialog.setTitle(R.string.discipline_dialog_wait_title);
				progressDialog.setMessage(getResources().getString(R.string.discipline_dialog_wait_message));
				progressDialog.show();
				
				incident = bindIncidentRequest();
			}
			
			@Override
			protected Boolean doInBackgroundAndCatchError(Void... params) {
				// The incident's stored date and time name the photo folder, giving a name like
				// Incident_yyyyMMdd_HH:mm.
				List<String> incidentPhotoPaths = moveIncidentPhotosToPublicStorage(incident.getDate(), incident.getTime());
				disciplineFacade.addIncident(incident, incidentPhotoPaths);
				// The Boolean result is not read by either callback.
				return null;
			}
			
			@Override
			protected void onPostExecuteSuccess(Boolean result) {
				progressDialog.dismiss();

				// Resets the whole form after a successful submit. Only now are the photo sources
				// deleted, so a failed submit keeps them for the next try.
				clearClickListener.onClick(null);
				
				new ErrorMessageDialog(R.string.discipline_success_title,
						R.string.discipline_success_message).show(
							getParentFragmentManager(), getClass().getName());
			}
			
			@Override
			protected void onPostExecuteError(Boolean result, Exception exception) {
				// Photos and form values are kept here, so the user can submit again.
				progressDialog.dismiss();
				
				new ErrorMessageDialog(R.string.discipline_error_title,
						R.string.discipline_error_message).show(
								getParentFragmentManager(), getClass().getName());
			}
		};
		registerTask(task.execute());
	}
	
	/**
	 * Copies each photo, without deleting the source, into a folder under the shared pictures
	 * directory and returns the paths of only the copies that succeeded.
	 */
	private List<String> moveIncidentPhotosToPublicStorage(String date, String time) {
		File directory = Environment.
				getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
		File incidentPhotoDirectory = new File(directory.getAbsolutePath() + 
				File.separator + "Incident" + "_" + date + "_" + time);
		// Creates the folder and any missing parents before the files are copied in.
		incidentPhotoDirectory.mkdirs();
		
		List<String> incidentPhotoPaths = new ArrayList<String>();
		for(Uri uri : incidentPhotoList) {
			String absolutePath = UriHelper.convertUriToPath(uri);
			File sourceFile = new File(absolutePath);
			
			// Each copy keeps its source file name, which is the camera timestamp.
			File destFile = new File(incidentPhotoDirectory.getAbsolutePath() + 
					File.separator + sourceFile.getName());
			
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			try {
				destFile.createNewFile();
				in = new BufferedInputStream(new FileInputStream(sourceFile));
				out = new BufferedOutputStream(new FileOutputStream(destFile));
				FileCopyUtils.copy(in, out);
				// A path is added only after a full copy, so the result can be shorter than the
				// photo list.
				incidentPhotoPaths.add(destFile.getAbsolutePath());
			} catch(IOException e) {
				// A failed copy is logged and skipped; the other photos and the submit still go
				// ahead.
				Log.e(getClass().getName(), "Error moving file: " +
						sourceFile.getAbsolutePath() + " --> " +
						destFile.getAbsolutePath(), e);
			} finally {
				// Each flush and close has its own catch, so a stream that failed or was never
				// opened does not stop the others from closing.
				try { out.flush(); } catch(Exception ignored) {}
				try { out.close(); } catch(Exception ignored) {}
				try { in.close(); } catch(Exception ignored) {}
			}
		}
		
		return incidentPhotoPaths;
	}

	/**
	 * Reads every form field into a new request; it finds views through the activity, so it must
	 * run on the UI thread while the page is attached.
	 */
	private IncidentRequest bindIncidentRequest() {
		PreferenceHelper prefs = new PreferenceHelper(getActivity());
		TextView dateEdit = (TextView) getActivity().findViewById(R.id.discipline_input_date);
		TimeView timeEdit = (TimeView) getActivity().findViewById(R.id.discipline_input_time);
		Spinner typeSpinner = (Spinner) getActivity().findViewById(R.id.discipline_input_type);
		Spinner locationSpinner = (Spinner) getActivity().findViewById(R.id.discipline_input_location);
		EditText notesEdit = (EditText) getActivity().findViewById(R.id.discipline_input_notes);
		
		IncidentRequest request = new IncidentRequest();
		request.setBuildingId(prefs.getString(R.string.pref_key_building_id));
		// Rewrites the displayed MM/dd/yyyy text as yyyyMMdd for the request.
		request.setDate(DateHelper.translateDateString(dateEdit.getText().toString(), dateFormatDisplay, dateFormatStore, "--:--"));
		request.setTime(timeFormatStore.format(timeEdit.getTime()));
		// Submit has already checked that both positions are above 0, so the blank code at index 0
		// is not sent from the normal path.
		request.setIssueCode(typeCodes[typeSpinner.getSelectedItemPosition()]);
		request.setIssueLocn(locationCodes[locationSpinner.getSelectedItemPosition()]);
		request.setIssueNote(notesEdit.getText().toString());
		
		TableLayout studentTable = (TableLayout) getActivity().findViewById(R.id.discipline_studentTable);
		// Each table row adds one student entry, in table order.
		for (int i = 0; i < studentTable.getChildCount(); i++) {
			TableRow row = (TableRow) studentTable.getChildAt(i);
			TextView idEdit = (TextView) row.findViewById(R.id.discipline_column_studentId);
			TextView roleEdit = (TextView) row.findViewById(R.id.discipline_column_role);
			
			IncidentRequestStudent student = new IncidentRequestStudent();
			// Only the role's first letter, upper-cased, is sent; a role of "Victim" becomes "V".
			String roleValue = roleEdit.getText().toString().toUpperCase(Locale.ENGLISH).substring(0, 1);
			student.setRole(roleValue);
			student.setStudentId(idEdit.getText().toString());
			request.getStudents().add(student);
		}
		
		return request;
	}
	
	/**
	 * Static, so the fragment manager can recreate the dialog without a reference to the outer
	 * fragment; it writes its result straight into the activity's time view.
	 */
	public static class TimePickerFragment extends DialogFragment
			implements TimePickerDialog.OnTimeSetListener {
		public static final String KEY_HOUR = "KEY_HOUR";
		public static final String KEY_MINUTE = "KEY_MINUTE";
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// see if a previous time was passed
			final Calendar c = Calendar.getInstance(Locale.US);
			// The time click listener always sets arguments, but may leave them empty; a missing
			// key falls back to the current hour or minute.
			int hour = getArguments().getInt(KEY_HOUR, c.get(Calendar.HOUR_OF_DAY));
			int minute = getArguments().getInt(KEY_MINUTE, c.get(Calendar.MINUTE));
			
			// Create a new instance of TimePickerDialog and return it
			return new TimePickerDialog(getActivity(), this, hour, minute,
					use24HourTimeFormat()) {
				
				@Override
				public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
					TextView dateEdit = (TextView) getActivity().findViewById(R.id.discipline_input_date);
					// Without a date field or a parseable date, no limit is applied.
					if (dateEdit == null) {
						return;
					}
					
					Date date = DateHelper.parseDate(dateEdit.getText().toString(), dateFormatDisplay);
					if (date == null) {
						return;
					}
					
					Calendar dialogCal = Calendar.getInstance(Locale.US);
					dialogCal.setTimeInMillis(date.getTime());
					dialogCal.set(Calendar.HOUR_OF_DAY, hourOfDay);
					dialogCal.set(Calendar.MINUTE, minute);
					
					Calendar rightNowCal = Calendar.getInstance(Locale.US);
					if (dialogCal.after(rightNowCal)) {
						view.setCurrentHour(rightNowCal.get(Calendar.HOUR_OF_DAY));
						view.setCurrentMinute(rightNowCal.get(Calendar.MINUTE));
					}
				}
			};
		}
	
		/**
		 * Only hour and minute matter here, since the stored time is later formatted as HH:mm.
		 */
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// fill out the text box for the time
			Calendar c = Calendar.getInstance(Locale.US);
			c.set(Calendar.HOUR_OF_DAY, hourOfDay);
			c.set(Calendar.MINUTE, minute);
			((TimeView)getActivity().findViewById(R.id.discipline_input_time)).setTime(c.getTime());
		}
		
		/**
		 * Follows the device's 12- or 24-hour setting.
		 */
		private boolean use24HourTimeFormat() {
			return android.text.format.DateFormat.is24HourFormat(getActivity());
		}
	}
	
	/**
	 * Static for the same recreation reason as the time picker; months use Calendar's zero-based
	 * numbering throughout.
	 */
	public static class DatePickerFragment extends DialogFragment
	implements DatePickerDialog.OnDateSetListener {
		public static final String KEY_YEAR = "KEY_YEAR";
		public static final String KEY_MONTH = "KEY_MONTH";
		public static final String KEY_DAY = "KEY_DAY";
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// see if a previous date was passed
			final Calendar c = Calendar.getInstance(Locale.US);
			final int year = getArguments().getInt(KEY_YEAR, c.get(Calendar.YEAR));
			final int month = getArguments().getInt(KEY_MONTH, c.get(Calendar.MONTH));
			final int day = getArguments().getInt(KEY_DAY, c.get(Calendar.DAY_OF_MONTH));
			
			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day) {
				@Override
				public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
					Calendar dialogCal = Calendar.getInstance(Locale.US);
					dialogCal.set(Calendar.YEAR, year);
					dialogCal.set(Calendar.MONTH, monthOfYear);
					dialogCal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
					
					Calendar rightNowCal = Calendar.getInstance(Locale.US);
					if (dialogCal.after(rightNowCal)) {
						view.updateDate(rightNowCal.get(Calendar.YEAR), 
									rightNowCal.get(Calendar.MONTH), 
									rightNowCal.get(Calendar.DAY_OF_MONTH));
					}
				}
			};
		}
		
		/**
		 * Writes the chosen date back in the display format that the rest of the code parses.
		 */
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// fill out the text box for the date
			Calendar c = Calendar.getInstance(Locale.US);
			c.set(Calendar.YEAR, year);
			c.set(Calendar.MONTH, monthOfYear);
			c.set(Calendar.DAY_OF_MONTH, dayOfMonth);
			((TextView)getActivity().findViewById(R.id.discipline_input_date)).setText(
					dateFormatDisplay.format(c.getTime()));
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 8519: request code of the student selection screen
		if(requestCode == SelectStudentActivity.REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				String studentName = data.getStringExtra(SelectStudentActivity.EXTRA_STUDENT_NAME);
				String studentId = data.getStringExtra(SelectStudentActivity.EXTRA_STUDENT_ID);
				String role = data.getStringExtra(SelectStudentActivity.EXTRA_STUDENT_ROLE);
				
				TableLayout studentTable = (TableLayout) getActivity().findViewById(R.id.discipline_studentTable);
				// Inflating with the table as root attaches the new row, so it is the table's last
				// child, which the next line picks up.
				View.inflate(getActivity(), R.layout.table_row_disciplinestudent, studentTable);
				
				TableRow row = (TableRow) studentTable.getChildAt(studentTable.getChildCount() - 1);
				TextView nameColumn = (TextView) row.findViewById(R.id.discipline_column_name);
				nameColumn.setText(studentName);
				TextView studentIdColumn = (TextView) row.findViewById(R.id.discipline_column_studentId);
				studentIdColumn.setText(studentId);
				TextView roleColumn = (TextView) row.findViewById(R.id.discipline_column_role);
				roleColumn.setText(role);
			} else if(resultCode == SelectStudentActivity.RESULT_NO_STUDENTS) {
				// the building has no students to select
				new ErrorMessageDialog(R.string.discipline_dialog_noStudentsInBuilding_title,
						R.string.discipline_dialog_noStudentsInBuilding_message).show(getParentFragmentManager(), getClass().getName());
			}
		} else if(requestCode == CAMERA_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				// The URI for this capture was added before the camera started, so it is the
				// list's last entry when this runs.
				AsyncTask<Void, Void, Bitmap> task = new ErrorHandlingAsyncTask<Void, Void, Bitmap>(getActivity()) {
					private ImageView incidentPhoto;
					
					@Override
					protected void onPreExecute() {
						// Inflate new image in container
						ViewGroup linearLayout = (ViewGroup) getActivity().findViewById(R.id.discipline_photo_container);
						// Inflating into the container appends an image view, which the next step
						// takes as the container's last child.
						View.inflate(getActivity(), R.layout.activity_discipline_image, linearLayout);
						
						// Find new image
						incidentPhoto = (ImageView)linearLayout.getChildAt(linearLayout.getChildCount() - 1);
					}
					
					@Override
					protected Bitmap doInBackgroundAndCatchError(Void... params) {
						Bitmap b = null;
						Uri uri = incidentPhotoList.get(incidentPhotoList.size() - 1);
						try {
							BitmapHelper bitmapHelper = new BitmapHelper(getActivity());
							// The thumbnail is decoded to the image view's layout height.
							b = bitmapHelper.loadBitmapFromUri(uri, incidentPhoto.getLayoutParams().height, 0.0F);
						} catch(IOException e) {
							// An unreadable photo is dropped from the list, so it is neither
							// submitted nor copied.
							incidentPhotoList.remove(uri);
						}
						return b;
					}
					
					@Override
					protected void onPostExecuteSuccess(Bitmap b) {
						// A null bitmap means decoding failed and the URI was already removed;
						// only a toast is shown.
						if(b == null) {
							Toast.makeText(getActivity(), 
									R.string.discipline_photo_error, 
									Toast.LENGTH_SHORT).show();
						} else {
							incidentPhoto.setImageBitmap(b);
						}
					}
				};
				registerTask(task.execute());
			} else {
				// A cancelled or failed capture removes the URI that the camera listener added
				// before launch.
				incidentPhotoList.remove(incidentPhotoList.size() - 1);				
			}
		}
	}
	
	/**
	 * Used by the role dialog that the broadcast opens; it fakes a successful selection result so
	 * the student is added through the same code path as the selection screen.
	 */
	private class SelectStudentRoleOnClickListener implements View.OnClickListener {
		private Dialog dialog;
		private String studentId;
		public SelectStudentRoleOnClickListener(Dialog dialog, String studentId) {
			this.dialog = dialog;
			this.studentId = studentId;
		}
		
		@Override
		public void onClick(View view) {
			Button button = (Button)view;
			// The role is the text of the pressed button, later reduced to its first letter by
			// bindIncidentRequest.
			String roleText = button.getText().toString();
			
			Student student = cacheDao.getStudent(studentId);
			// The name column shows "Last, First", built from the cached student record.
			String studentName = student.getLastName() + ", " + student.getFirstName();
			
			Intent intent = new Intent();
			intent.putExtra(SelectStudentActivity.EXTRA_STUDENT_ID, studentId);
			intent.putExtra(SelectStudentActivity.EXTRA_STUDENT_NAME, studentName);
			intent.putExtra(SelectStudentActivity.EXTRA_STUDENT_ROLE, roleText);
			onActivityResult(SelectStudentActivity.REQUEST_CODE, Activity.RESULT_OK, intent);
			
			dialog.dismiss();
		}
	}

	private BroadcastReceiver createIncidentForStudentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String studentId = intent.getStringExtra(EXTRA_STUDENT_ID);
			clearClickListener.onClick(null);

			View dialogView = View.inflate(getActivity(), R.layout.dialog_select_role, null);
			
			AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
			alertBuilder.setView(dialogView);
			AlertDialog dialog = alertBuilder.create();
			dialog.setTitle(R.string.select_role_title);
			// All three role buttons share one listener, which tells them apart by their text.
			SelectStudentRoleOnClickListener listener = new SelectStudentRoleOnClickListener(dialog, studentId);
			dialogView.findViewById(R.id.select_role_offender).setOnClickListener(listener);
			dialogView.findViewById(R.id.select_role_victim).setOnClickListener(listener);
			dialogView.findViewById(R.id.select_role_witness).setOnClickListener(listener);
			dialog.show();
		}
	};
	
	private OnClickListener timeClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Bundle bundle = new Bundle();
			
			TextView timeEdit = (TextView) view;
			// An empty field sends no keys, so the picker falls back to the current time.
			if (StringUtils.hasText(timeEdit.getText())) {
				// we're translating to a String then translating back
				// so we can use the user's preferred time format
				MainApplication app = (MainApplication) getActivity().getApplication();
				// The field is read back with the application's time format because that can be a
				// 12- or 24-hour form.
				DateFormat timeFormat = app.getTimeFormat();

				Calendar c = Calendar.getInstance(Locale.US);
				try {
					c.setTime(timeFormat.parse(timeEdit.getText().toString()));
				} catch(ParseException e) {
					// This means someone altered the field and the program isn't going to
					// break because of it, but in this case we can't display the old
					// date as the default, just using current date/time
				}
	
				bundle.putInt(TimePickerFragment.KEY_HOUR, c.get(Calendar.HOUR_OF_DAY));
				bundle.putInt(TimePickerFragment.KEY_MINUTE, c.get(Calendar.MINUTE));
			}

			DialogFragment newFragment = new TimePickerFragment();
			newFragment.setArguments(bundle);
			newFragment.show(getParentFragmentManager(), "timePicker");
			
		}
	};
	
	private OnClickListener dateClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			Bundle bundle = new Bundle();
			
			TextView dateEdit = (TextView) view;
			if (StringUtils.hasText(dateEdit.getText())) {
				Calendar c = Calendar.getInstance(Locale.US);
				try {
					c.setTime(dateFormatDisplay.parse(dateEdit.getText().toString()));
				} catch(ParseException e) {
					// This means someone altered the field and the program isn't going to
					// break because of it, but in this case we can't display the old
					// date as the default, just using today
				}
	
				bundle.putInt(DatePickerFragment.KEY_YEAR, c.get(Calendar.YEAR));
				// Calendar's zero-based month is passed as is, which is what DatePickerDialog
				// expects.
				bundle.putInt(DatePickerFragment.KEY_MONTH, c.get(Calendar.MONTH));
				bundle.putInt(DatePickerFragment.KEY_DAY, c.get(Calendar.DAY_OF_MONTH));
			}
			
			DialogFragment newFragment = new DatePickerFragment();
			newFragment.setArguments(bundle);
			newFragment.show(getParentFragmentManager(), "datePicker");
		}
	};
	
	private OnClickListener addClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			KeyboardHelper.dismissSoftKeyboard(getActivity());
			
			Intent intent = AccessControlUtil.createScreenTransitionIntent(
					getActivity(), SelectStudentActivity.class);
			startActivityForResult(intent, SelectStudentActivity.REQUEST_CODE);
		}
	};
	
	private OnClickListener cameraClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			KeyboardHelper.dismissSoftKeyboard(getActivity());
			
			// The file name is the capture time to the second, such as yyyyMMddHHmmss.jpg.
			String timeStamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
			File directory = getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if(!directory.exists()) directory.mkdirs();
			
			File photo = new File(directory.getPath() + File.separator + timeStamp + ".jpg");
			// The file URI, not the content URI given to the camera, is what goes into the list,
			// because UriHelper turns it back into a path for copying and deleting.
			Uri uri = Uri.fromFile(photo);
			
			Intent intent = new Intent();
			intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
			// The camera gets a content URI for the file; a file URI may not leave the app.
			intent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(getActivity(),
					getActivity().getPackageName() + ".fileprovider", photo));
			// Added before the camera starts; onActivityResult either decodes this last entry or
			// removes it.
			incidentPhotoList.add(uri);
			
			startActivityForResult(intent, CAMERA_REQUEST_CODE);
		}
	};
	
	private OnClickListener clearClickListener = new OnClickListener() {
		// Ignores its view argument, so the submit task and the broadcast receiver call it with
		// null; it also deletes any photo files taken so far.
		@Override
		public void onClick(View view) {
			KeyboardHelper.dismissSoftKeyboard(getActivity());
			
			resetPhotos();
			resetDate(null);
			resetTime(null);
			resetSpinner((Spinner) getActivity().findViewById(R.id.discipline_input_type));
			resetSpinner((Spinner) getActivity().findViewById(R.id.discipline_input_location));
			((EditText) getActivity().findViewById(R.id.discipline_input_notes)).setText("");
			((TableLayout) getActivity().findViewById(R.id.discipline_studentTable)).removeAllViews();
		}
	};
	
	private OnClickListener submitClickListener = new OnClickListener() {
		@Override
		public void onClick(View view) {
			KeyboardHelper.dismissSoftKeyboard(getActivity());
			
			// Zero means nothing is missing, since Android resource IDs are never 0.
			int messageID = 0;
			boolean hasType = ((Spinner) getActivity().findViewById(R.id.discipline_input_type)).getSelectedItemPosition() > 0;
			boolean hasLocation = ((Spinner) getActivity().findViewById(R.id.discipline_input_location)).getSelectedItemPosition() > 0;
			boolean hasStudent = ((TableLayout) getActivity().findViewById(R.id.discipline_studentTable)).getChildCount() > 0;
			
			if(!hasType) {
				messageID = R.string.discipline_error_missingType_message;
			} else if (!hasLocation) {
				messageID = R.string.discipline_error_missingLocation_message;
			} else if (!hasStudent) {
				messageID = R.string.discipline_error_missingStudent_message;
			}
			
			if (messageID != 0) {
				new ErrorMessageDialog(R.string.discipline_error_title, 
						messageID).show(getParentFragmentManager(), getClass().getName());
			} else {
				submitIncidentRequest();
			}
		}
	};
	
	private OnTouchListener dismissSoftKeyboardListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			KeyboardHelper.dismissSoftKeyboard(getActivity());
			// Returning false leaves the touch unconsumed, so the spinner still opens its
			// drop-down.
			return false;
		}
	};

	@Override
	public int getTitleResourceId() {
		return R.string.discipline_title;
	}

}
