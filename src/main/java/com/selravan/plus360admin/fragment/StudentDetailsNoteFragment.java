package com.selravan.plus360admin.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.adapter.StudentDetailsNoteAdapter;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.dto.Note;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.util.NoteComparator;
import com.zalbenix.android.ioc.annotation.Autowired;

/**
 * Sliding-drawer tab listing a student's notes. Taps are forwarded to the host activity, and the
 * add-note button is shown only with read/write permission on REG-MAINT-NOTES.
 */
public class StudentDetailsNoteFragment extends AbstractSlidingDrawerFragment implements AdapterView.OnItemClickListener {
	@Autowired
	private StudentFacade studentFacade;
	
	@Autowired
	private AccessControlFacade accessControlFacade;
	
	/** UI Elements **/
	private ListView lvNoteList;
	
	/** Callback listener for note items on list **/
	private OnNoteItemSelectedListener noteItemSelectedCallback;
	
	/**
	 * Implemented by the host activity. The index is the tapped row's position in the adapter.
	 */
	public interface OnNoteItemSelectedListener {
		public void onNoteSelected(Note note, int index);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.progress_item, container, false);
		
		StudentDetailsActivity activity = (StudentDetailsActivity) getActivity();
		activity.setStudentDetailsNoteFragment(this);
		
		return v;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		
		try {
			// The host must implement the listener. The rethrown exception names the host, so a
			// mismatch fails at attach time.
			noteItemSelectedCallback = (OnNoteItemSelectedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " StudentDetailsActivity must implement " +
					"OnNoteItemSelectedListener");
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Note selected = (Note) parent.getAdapter().getItem(position);
		
		noteItemSelectedCallback.onNoteSelected(selected, position);
	}
	
	/**
	 * Inflates the notes layout into mainContainer itself, so the caller must clear the container
	 * first or the layout appears twice.
	 */
	public void initializeFields(ViewGroup mainContainer, StudentDetailsNoteAdapter adapter) {
		View.inflate(getActivity(), R.layout.activity_studentdetails_notes, mainContainer);
		
		/** If the user does not have read/write privilege, empty out the "Add New Note" button 
		 * 	area, otherwise enable the button. **/
		if (!accessControlFacade.hasReadWritePermission("REG-MAINT-NOTES")) {
			mainContainer.findViewById(R.id.studentdetails_addnote_buttonheader).setVisibility(View.GONE);
		} else {
			ImageButton imgNewNote = (ImageButton) mainContainer.findViewById(R.id.studentdetails_button_newnote);
			imgNewNote.setOnClickListener(onAddNoteClick);
		}
		
		lvNoteList = (ListView) mainContainer.findViewById(R.id.studentdetails_note_list);
		lvNoteList.setOnItemClickListener(this);
		lvNoteList.setAdapter(adapter);
	}
	
	public void populateNoteListing() {
		StudentDetailsActivity activity = (StudentDetailsActivity) getActivity();
		String studentId = activity.getStudentId();		
		ViewGroup mainContainer = (ViewGroup) activity.findViewById(R.id.progress).getParent();
		
		// The adapter is built off the main thread, so whatever its constructor loads does not
		// block the UI.
		ErrorHandlingAsyncTask<Object, Void, StudentDetailsNoteAdapter> mTask = new ErrorHandlingAsyncTask<Object, Void, StudentDetailsNoteAdapter>(activity, activity, mainContainer) {
			@Override
			protected StudentDetailsNoteAdapter doInBackgroundAndCatchError(Object... params) {
				// order of fields in params: Context, String, StudentFacade
				return new StudentDetailsNoteAdapter((Context) params[0], (String) params[1], (StudentFacade) params[2]);
			}
			
			@Override
			protected void onPostExecuteSuccess(StudentDetailsNoteAdapter result) {
				View v = getView();

				// The fragment's view can be gone by the time loading ends, and the result is then
				// dropped.
				if (v != null) {
					/** Obtain the main container so we can remove all children at the end **/
					ViewGroup mainContainer = (ViewGroup) v.findViewById(R.id.progress).getParent();
					mainContainer.removeAllViews();

					initializeFields(mainContainer, result);
				}
			}
		};
		
		/** Run the task with the context, the student ID and the student facade as parameters. **/
		registerTask(mTask.execute(activity, studentId, studentFacade));
	}
	
	/**
	 * Adds on top rather than replacing, so the note list stays beneath and Back pops the new
	 * fragment. The second animation pair plays on that pop.
	 */
	private void performFragmentTransaction(Fragment newFragment, int newFragmentId) {
		androidx.fragment.app.FragmentManager fm = getParentFragmentManager();
		androidx.fragment.app.FragmentTransaction ft = fm.beginTransaction();
		
		/** Sets our transition animations. Pass in the IN ANIMATION then
		 * 	the OUT ANIMATION. So pass in what will BECOME VISIBLE and then
		 *  what will become INVISIBLE. **/
		ft.setCustomAnimations(
				R.anim.slide_in_from_right, R.anim.slide_out_to_right,
				R.anim.slide_in_from_right, R.anim.slide_out_to_right);
		
		/** Place the new fragment that is passed in over the given container, using the
		 *  animation we set in the previous step. **/
		ft.add(newFragmentId, newFragment);
		
		/** At the end of all of this, add to backstack, the new fragment that we "placed over" the current one,
		 * 	that way the user can disengage the fragment by pressing the "Back" button. **/
		ft.addToBackStack(null);
		
		// commit() schedules the change for the main thread and throws if the host has already
		// saved its state.
		ft.commit();
	}
	
	/** When the user clicks the "New Note" button in StudentDetailsNoteFragment **/
	public View.OnClickListener onAddNoteClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			/** Create the Fragment Object **/
			Fragment newNoteFragment = new NewNoteFragment();
			
			/** Perform the Fragment Transaction then.**/
			performFragmentTransaction(newNoteFragment, R.id.studentdetails_notes_content);
		}
	};
	
	/***
	 * Replaces the note at the given position in the list view with the updated note
	 * 
	 * @param note the updated note
	 * @param position  the position of the note in the list view 
	 */
	public void updateNoteListing(Note note, int position) {
		// Needs the list to be loaded first, since lvNoteList is null until then. The replacement
		// goes to its sorted place, not necessarily the old position.
		StudentDetailsNoteAdapter adapter = (StudentDetailsNoteAdapter) lvNoteList.getAdapter();
		//remove the old note
		Note oldNote = adapter.getItem(position);
		adapter.remove(oldNote);
		
		//add the new note to take the old place
		adapter.add(note);
		
		adapter.sort(new NoteComparator());
		adapter.notifyDataSetChanged();
	}
	
	/***
	 * Inserts the note into the adapter of the fragment
	 * 
	 * @param note the note to insert
	 */
	public void insertNoteIntoList(Note note) {
		StudentDetailsNoteAdapter adapter = (StudentDetailsNoteAdapter) lvNoteList.getAdapter();
		
		//insert the note into the adapter
		adapter.add(note);
		
		// add appends at the end, so sorting restores NoteComparator order.
		adapter.sort(new NoteComparator());
		adapter.notifyDataSetChanged();
	}
	
	/***
	 * Deletes a note from a list view
	 * 
	 * @param position the position of the note in the list view
	 */
	public void deleteNoteListing(int position) {
		// Removal keeps the remaining order, so no re-sort is needed.
		StudentDetailsNoteAdapter adapter = (StudentDetailsNoteAdapter) lvNoteList.getAdapter();
		
		//remove the note from the adapter
		Note oldNote = adapter.getItem(position);
		adapter.remove(oldNote);
	}
}
