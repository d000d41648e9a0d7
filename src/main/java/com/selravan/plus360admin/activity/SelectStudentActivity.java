/*
 * Lets the user pick a student and then a role, and returns them to the caller as result extras.
 * If the facade reports no students, the activity finishes at once with RESULT_NO_STUDENTS.
 * Otherwise a progress layout shows while a task builds the list adapter; then the real layout is
 * set and the search box, the letter index and the list are wired up. Typing, or the keyboard's Go
 * action, refilters the adapter, and a data set observer then hides or shows index letters to
 * match the adapter's sections. Tapping a student opens a role dialog, and choosing a role
 * finishes with RESULT_OK plus the student's id, name and the role text.
 */
package com.selravan.plus360admin.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TableRow;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.adapter.SelectStudentAdapter;
import com.selravan.plus360admin.adapter.SelectStudentAdapter.SelectStudentAdapterSection;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.StudentCarouselItem;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.util.KeyboardHelper;
import com.zalbenix.android.ioc.annotation.Autowired;

/**
 * Activity for selecting student
 */
public class SelectStudentActivity extends AbstractAuthCodeAwareActivity {
    /**
     * Keys for the extras put on the RESULT_OK intent by SelectStudentRoleOnClickListener.
     */
    public static final String EXTRA_STUDENT_ID =
            "com.selravan.plus360admin.activitySelectStudentActivity_EXTRA_STUDENT_ID";
    public static final String EXTRA_STUDENT_NAME =
            "com.selravan.plus360admin.activitySelectStudentActivity_EXTRA_STUDENT_NAME";
    public static final String EXTRA_STUDENT_ROLE =
            "com.selravan.plus360admin.activitySelectStudentActivity_EXTRA_STUDENT_ROLE";
    public static final int REQUEST_CODE = 8519;
    /**
     * Result code set in onCreate when the facade reports zero students.
     */
    public static final int RESULT_NO_STUDENTS = 41404;

    @Autowired
    private StudentFacade studentFacade;

    /**
     * Shared between the list click listener, which sets it, and the role listener, which reads
     * it. A role can only be chosen from the dialog opened right after this is set.
     */
    private StudentCarouselItem selectedStudent;

    private AdapterView.OnItemClickListener studentClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
        	// Dismiss the keyboard.
        	KeyboardHelper.dismissSoftKeyboard(SelectStudentActivity.this);
        	
        	// Takes the row's item from the list's adapter and casts it to a student.
        	selectedStudent = (StudentCarouselItem) parent.getAdapter().getItem(position);
        	View dialogLayout = View.inflate(SelectStudentActivity.this, R.layout.dialog_select_role, null);
        	
            AlertDialog.Builder adb = new AlertDialog.Builder(SelectStudentActivity.this);
            adb.setView(dialogLayout);
            AlertDialog dialog = adb.create();
            dialog.setTitle(R.string.select_role_title);
            // One listener serves all three role buttons, because the role is read from whichever
            // button's text was clicked.
            SelectStudentRoleOnClickListener roleClickListener = new SelectStudentRoleOnClickListener(dialog);
            dialogLayout.findViewById(R.id.select_role_offender).setOnClickListener(roleClickListener);
            dialogLayout.findViewById(R.id.select_role_victim).setOnClickListener(roleClickListener);
            dialogLayout.findViewById(R.id.select_role_witness).setOnClickListener(roleClickListener);
            dialog.show();
        }
    };

    private TextWatcher searchTextChangeListener = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Runs on every text change, so each keystroke halts scrolling and starts its own
            // search task.
            performSearch(s.toString());
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // no-op.
        }

        @Override
        public void afterTextChanged(Editable s) {
            // no-op.
        }
    };

    private TextView.OnEditorActionListener searchEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        	// Dismiss the keyboard.
        	KeyboardHelper.dismissSoftKeyboard(SelectStudentActivity.this);
        	
            // Perform search now.
            performSearch(v.getText().toString());
            // Returning true marks the editor action as handled.
            return true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Checked synchronously before any layout is set. The return stops the rest of onCreate
        // from building views for an activity that is already finishing.
        if (studentFacade.getStudentCount() == 0) {
            // Cancel the operation, there are no students to select.
            setResult(RESULT_NO_STUDENTS);
            finish();
            return;
        }

        // Display a loading view while things are working in the background.
        setContentView(R.layout.progress_item);

        // Populate the adapter of the ListView.
        ErrorHandlingAsyncTask<Void, Void, SelectStudentAdapter> populateTask =
                new ErrorHandlingAsyncTask<Void, Void, SelectStudentAdapter>(this) {

            @Override
            protected SelectStudentAdapter doInBackgroundAndCatchError(Void... params) {
                // ListView adapter manages all the display logic of the list.
                SelectStudentAdapter adapter = new SelectStudentAdapter(studentFacade);
                // The adapter is first filtered with a null query before being handed to the UI.
                adapter.filter(null);
                return adapter;
            }

            @Override
            protected void onPostExecuteSuccess(SelectStudentAdapter adapter) {
                // The layout must be swapped in first, because both wire methods look up views
                // that exist only in activity_selectstudent.
                setContentView(R.layout.activity_selectstudent);
                wireSearchInput();
                wireStudentList(adapter);
            }
        };

        registerTask(populateTask.execute());
    }

    private void wireSearchInput() {
        // Wire up the search box.
        EditText search = (EditText) findViewById(R.id.selectstudent_search);
        search.addTextChangedListener(searchTextChangeListener);
        // With IME_ACTION_GO the keyboard shows a Go key, and pressing it reaches
        // searchEditorActionListener.
        search.setImeOptions(EditorInfo.IME_ACTION_GO);
        search.setOnEditorActionListener(searchEditorActionListener);
    }

    /**
     * The observer reads the adapter back from the ListView, so it depends on setAdapter below
     * having run. Changes only come later through performSearch, so this holds.
     */
    private void wireStudentList(SelectStudentAdapter adapter) {
        // Students list will update the index if the dataset changes.
        adapter.registerDataSetObserver(filterIndexDataSetObserver);

        // Populate the student index.
        populateStudentIndex(adapter.getSections());

        // Wire up the list itself.
        ListView listView = (ListView) findViewById(R.id.selectstudent_list);

        listView.setOnItemClickListener(studentClickListener);
        listView.setAdapter(adapter);
    }

    /**
     * Cancels any scroll in progress on the student list by dispatching a
     * cancel touch event to it.
     */
    private void haltScroll() {
        // The same uptime is used for both the down time and the event time of the synthetic
        // cancel. Dispatching ACTION_CANCEL makes the list drop whatever touch or scroll gesture
        // it is tracking.
        long uptime = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(uptime, uptime,
                MotionEvent.ACTION_CANCEL, 0, 0, 0);
        ListView listView = (ListView) findViewById(R.id.selectstudent_list);
        listView.dispatchTouchEvent(event);
        // Returns the event to the MotionEvent pool, so it must not be touched after this.
        event.recycle();
    }

    /**
     * Adds one letter view per section, in section order. filterIndexDataSetObserver relies on
     * child i matching section i.
     */
    private void populateStudentIndex(final SelectStudentAdapterSection[] sections) {
        // A..Z
        TableRow.LayoutParams params =
                new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT,
                        TableRow.LayoutParams.WRAP_CONTENT, 1.0f);

        // Wire up the actual choices within the index.
        LinearLayout index =
                (LinearLayout) findViewById(R.id.selectstudent_index);
        // Touches that land on the index container rather than on a letter are consumed here
        // instead of passing to views behind it.
        index.setOnTouchListener(touchConsumingListener);

        // Add an element for each "section" in the index (A-Z).
        for (SelectStudentAdapterSection section : sections) {
            // Inflate the text view for this section.
            TextView text = (TextView) View.inflate(this,
                    R.layout.activity_selectstudent_index, null);

            // Display the label of the section.
            text.setText(section.getLabel());
            // A single params object with weight 1.0 is shared by every letter, so the letters
            // split the index's length evenly.
            text.setLayoutParams(params);

            // Scroll to this section when clicked.
            text.setOnClickListener(studentIndexClickListener);

            // Hide the elements that are not within the results.
            if (!section.isVisible()) {
                // INVISIBLE rather than GONE keeps each letter's slot, so the letters do not shift
                // as results change. Invisible views also receive no clicks.
                text.setVisibility(View.INVISIBLE);
            }

            index.addView(text);
        }
    }

    /**
     * Touch listener that consumes all the touch, but does nothing with it.
     */
    private View.OnTouchListener touchConsumingListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // no-op.
            return true;
        }
    };

    private View.OnClickListener studentIndexClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Scans the adapter from the top for the first section item whose label equals the
            // tapped text. For example, with rows [A header, Adams, C header, Cole], tapping "C"
            // selects position 2. If nothing matches, nothing happens.
            String label = ((TextView) v).getText().toString();
            ListView listView = (ListView) findViewById(R.id.selectstudent_list);
            SelectStudentAdapter adapter = (SelectStudentAdapter) listView.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                Object item =  adapter.getItem(i);
                if (item instanceof SelectStudentAdapterSection) {
                    SelectStudentAdapterSection section =
                            (SelectStudentAdapterSection) item;
                    if (section.getLabel().equals(label)) {
                        // Stops any fling first, so it cannot carry the list past the section just
                        // selected.
                        haltScroll();
                        listView.setSelection(i);
                        break;
                    }
                }
            }
        }
    };

    private DataSetObserver filterIndexDataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            LinearLayout index = (LinearLayout) findViewById(R.id.selectstudent_index);
            ListView listView = (ListView) findViewById(R.id.selectstudent_list);
            SelectStudentAdapter listAdapter = (SelectStudentAdapter) listView.getAdapter();
            SelectStudentAdapterSection[] sections = listAdapter.getSections();

            // Assumes the index has at least as many children as there are sections, in the same
            // order as populateStudentIndex added them.
            for (int i = 0; i < sections.length; i++) {
                SelectStudentAdapterSection section = sections[i];
                View child = index.getChildAt(i);
                child.setVisibility(section.isVisible() ? View.VISIBLE : View.INVISIBLE);
            }
        }
    };

    private void performSearch(final String query) {
        // Used to halt the scrolling.
        haltScroll();

        // Filter the list on the UI thread, where the list view reads the adapter's data.
        ErrorHandlingAsyncTask<String, Void, Object> searchTask = new ErrorHandlingAsyncTask<String, Void, Object>(this) {

            // Captured in onPreExecute so that the later callback filters the same adapter the
            // list held when the search began.
            private SelectStudentAdapter adapter;

            @Override
            protected void onPreExecute() {
                ListView listView = (ListView) findViewById(R.id.selectstudent_list);
                adapter = (SelectStudentAdapter) listView.getAdapter();
            }

            @Override
            protected Object doInBackgroundAndCatchError(String... params) {
                // The background step only passes the query through unchanged.
                return params[0];
            }

            @Override
            protected void onPostExecuteSuccess(Object result) {
                adapter.filter((String) result);
                // The notify refreshes the list and also fires filterIndexDataSetObserver, which
                // updates the letter index.
                adapter.notifyDataSetChanged();
            }
        };

        registerTask(searchTask.execute(query));
    }

	/**
	 * Click listener used when a student role is selected.
	 */
	private class SelectStudentRoleOnClickListener implements View.OnClickListener {
		
		/**
		 * The role dialog, dismissed before the activity finishes.
		 */
		private Dialog dialog;
		
		public SelectStudentRoleOnClickListener(Dialog dialog) {
			this.dialog = dialog;
		}
		
		@Override
		public void onClick(View v) {
			// The role is the button's displayed text, so the caller receives that label as it
			// appears on screen.
			String role = ((Button) v).getText().toString();
        	// Save the results to return to the calling action.  
    		Intent intent = new Intent();
    		intent.putExtra(SelectStudentActivity.EXTRA_STUDENT_ID, selectedStudent.getStudentId());
    		// The name sent back is the item's toString() value.
    		intent.putExtra(SelectStudentActivity.EXTRA_STUDENT_NAME, selectedStudent.toString());
    		intent.putExtra(SelectStudentActivity.EXTRA_STUDENT_ROLE, role);
    		dialog.dismiss();
    		// The result has to be set before finish() so that the caller receives it.
    		SelectStudentActivity.this.setResult(Activity.RESULT_OK, intent);
    		SelectStudentActivity.this.finish();
		}
	}
}
