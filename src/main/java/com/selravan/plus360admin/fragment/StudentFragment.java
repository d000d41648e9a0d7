/*
 * Runs the student search page of the dashboard pager: a search form with id, name, grade, gender,
 * status and house team fields, a barcode scan button, a carousel of matching students with an A
 * to Z letter strip for jumping, and a progress bar for image downloads. onCreate builds the grade
 * and house team label and code arrays, and onCreateView then fills the spinners, wires the
 * buttons, carousel and receivers, and posts a first search. performSearch turns spinner positions
 * into codes and hands the query to StudentAdapter, whose completion broadcast reaches
 * searchResultsReceiver; for scans that receiver shows an alert or opens the first hit. A student
 * id returned from the details screen is passed to MainActivity.createIncident, and every receiver
 * registered here is tracked so onDestroy can unregister it.
 */
package com.selravan.plus360admin.fragment;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.MainActivity;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.activity.UserSettingsActivity;
import com.selravan.plus360admin.adapter.StudentAdapter;
import com.selravan.plus360admin.facade.ListValueFacade;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.ListItem;
import com.selravan.plus360admin.model.StudentCarouselItem;
import com.selravan.plus360admin.service.ImageCacheService;
import com.selravan.plus360admin.ui.CarouselView;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.FragmentIntentIntegrator;
import com.selravan.plus360admin.util.KeyboardHelper;
import com.zalbenix.android.ioc.annotation.Autowired;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Fragment that allows a user to interact with the student search screen
 */
public class StudentFragment extends AbstractViewPagerFragment {

    // =========================
    // Constants
    // =========================
    public static final int REQUEST_CODE_SHOW_STUDENT = 6805;
    /**
     * Key read from the details screen's result Intent under REQUEST_CODE_SHOW_STUDENT; a non-null
     * value starts an incident for that student.
     */
    public static final String EXTRA_STUDENT_ID = "com.selravan.plus360admin.StudentFragment_EXTRA_STUDENT_ID";

    private static final String TAG = "StudentFragment";

    // =========================
    // Private Instance Variables
    // =========================
    private String[] gradeCodes;
    /**
     * gradeLabels and gradeCodes are parallel arrays: the spinner shows the label at position i
     * and performSearch sends the code at the same i, and index 0 of both is "" as the blank
     * choice.
     */
    private String[] gradeLabels;

    /**
     * Built like the grade arrays, except that the label is the code itself and falls back to the
     * description only when the code is null.
     */
    private String[] houseteamCodes;
    private String[] houseteamLabels;

    /**
     * Indexed directly by the selected position of the gender and status spinners, so their order
     * must match the entries those spinners show.
     */
    private String[] genderCodes;
    private String[] statusCodes;

    private ProgressBar progressBar;

    /**
     * Geometry of the letter strip in screen pixels; these stay -1 until calculateWidthsAndOffsets
     * runs on the first ACTION_DOWN on the strip.
     */
    private int firstLetterEndXCoordinate = -1;
    private int lastLetterStartXCoordinate = -1;
    private int letterWidthInPixels = -1;
    /**
     * The letter the finger was last over in the current gesture; -1 means none, and it is reset
     * on ACTION_UP or ACTION_CANCEL so the next touch always scrolls.
     */
    private int lastLetterSelectedIndex = -1;

    /**
     * Filled only through the private registerReceiver so that onDestroy can unregister exactly
     * what was registered.
     */
    private List<BroadcastReceiver> registeredReceivers = new ArrayList<BroadcastReceiver>();

    // =========================
    // Injectable Dependencies
    // =========================
    @Autowired
    private ListValueFacade listValueFacade;

    @Autowired
    private StudentFacade studentFacade;

    // =========================
    // Listeners, Receivers, etc
    // =========================
    private StudentAdapter studentAdapter;

    private final BroadcastReceiver imageDownloadStatusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals(ImageCacheService.INTENT_IMAGE_DOWNLOADED)) {

                // The progress comes from the broadcast extra and falls back to 0 when the extra
                // is absent.
                progressBar.setProgress(
                        intent.getIntExtra(ImageCacheService.EXTRA_IMAGE_DOWNLOAD_PROGRESS, 0)
                );
            }
        }
    };

    private View.OnClickListener scanClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The scan result comes back to onActivityResult below under
            // IntentIntegrator.REQUEST_CODE.
            new FragmentIntentIntegrator(StudentFragment.this).initiateScan();
        }
    };

    private View.OnClickListener searchClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            performSearch(false);
        }
    };

    private View.OnTouchListener scrollingLetterTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.dashboard_pager);
            // The end of a gesture hands horizontal drags back to the pager and returns false so
            // the event is not consumed.
            if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                lastLetterSelectedIndex = -1;
                viewPager.requestDisallowInterceptTouchEvent(false);
                return false;
            }
            // While a finger is on the strip, the pager must not read a sideways slide across the
            // letters as a page swipe.
            viewPager.requestDisallowInterceptTouchEvent(true);

            int letterIndex = getLetterIndexForXCoordinate(motionEvent.getRawX());

            // The carousel scrolls only when the finger moves to a different letter, so holding
            // still over one letter does not rescroll on every move event.
            if(lastLetterSelectedIndex < 0 || lastLetterSelectedIndex != letterIndex) {
                lastLetterSelectedIndex = letterIndex;
                CarouselView carouselView = (CarouselView) getActivity().findViewById(R.id.student_carousel);
                Integer studentIndex = ((StudentAdapter) carouselView.getAdapter()).getStudentIndexForLetterIndex(letterIndex);
                // The adapter gives null when no student maps to that letter, and the carousel
                // then stays where it is.
                if(studentIndex != null) {
                    carouselView.scrollToIndex(studentIndex);
                }
            }

            return true;
        }
    };

    private View.OnTouchListener carouselTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {

            ViewPager viewPager = (ViewPager) getActivity().findViewById(R.id.dashboard_pager);
            if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                // Releasing the finger lets the pager intercept again, and the UP or CANCEL event
                // is left unconsumed.
                viewPager.requestDisallowInterceptTouchEvent(false);
                return false;
            }

            // keep the pager from intercepting the gesture while touching the carousel
            viewPager.requestDisallowInterceptTouchEvent(true);

            return true;
        }
    };

    private AdapterView.OnItemClickListener carouselClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            // The item is looked up by the id cast to int rather than by position, so this relies
            // on the adapter's item id matching the item's index.
            StudentCarouselItem studentCarouselItem = (StudentCarouselItem) parent.getItemAtPosition((int) id);
            openStudentDetails( studentCarouselItem.getStudentId() );
        }
    };

    private BroadcastReceiver searchResultsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            int numResults = intent.getIntExtra(StudentAdapter.EXTRA_NUMBER_OF_RESULTS, 0);
            boolean fromScan = intent.getBooleanExtra(StudentAdapter.EXTRA_SEARCH_FROM_SCAN, false);

            // Only searches started by a scan act on completion here; a manual search simply fills
            // the carousel.
            if(fromScan) {

                if(numResults == 0) {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                    alertDialog.setTitle(R.string.student_no_results_alert_title);
                    alertDialog.setMessage(R.string.student_no_results_alert_message);
                    // A null listener means the confirm button just dismisses the dialog.
                    alertDialog.setPositiveButton(R.string.common_button_confirm, null);

                    alertDialog.create().show();
                }
                else {
                    // With one or more results, the first one is opened directly without asking
                    // the user to choose.
                    String studentId = studentAdapter.getItem(0).getStudentId();
                    openStudentDetails(studentId);
                }
            }
        }
    };

    private BroadcastReceiver showPhotosToggleReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // A missing extra counts as showing photos.
            boolean toggleValue = intent.getBooleanExtra(UserSettingsActivity.EXTRA_SHOW_PHOTOS, true);

            CarouselView carouselView = (CarouselView) getActivity().findViewById(R.id.student_carousel);
            StudentAdapter adapter = (StudentAdapter) carouselView.getAdapter();

            adapter.setShowImg(toggleValue);
        }
    };

    // =========================
    // Public Instance Methods
    // =========================
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The lists load here because onCreate runs before onCreateView, and the spinners built
        // there read gradeLabels and houseteamLabels.
        super.onCreate(savedInstanceState);

        // initialize state
        this.loadGrades();
        this.loadHouseteams();

        genderCodes = getResources().getStringArray(R.array.student_spinner_gender_codes);
        statusCodes = getResources().getStringArray(R.array.student_spinner_status_codes);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);

        // initialize view
        View view = inflater.inflate(
                R.layout.activity_student,
                container,
                false
        );

        // wire and load data!
        this.populateGradeSpinner(view);
        this.populateHouseteamSpinner(view);

        this.wireSearchButton(view);
        this.wireScanButton(view);

        this.wireCarousel(view);

        this.wireReceivers();

        progressBar = (ProgressBar) view.findViewById(R.id.student_image_progress);
        // A pending count of zero means no download broadcasts are expected, so the bar is shown
        // full instead of waiting at its starting value.
        if(ImageCacheService.totalImagesToLoad.get() == 0) {
            progressBar.setProgress(100);
        }

        Spinner spinner = (Spinner) view.findViewById(R.id.student_input_status);
        // Position 1 of the status spinner is preselected, so statusCodes[1] is the status filter
        // of the first search that wireCarousel posts.
        if(spinner != null) {
            spinner.setSelection(1);
        }

        return view;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.student_title;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == IntentIntegrator.REQUEST_CODE) {

            IntentResult result = IntentIntegrator.parseActivityResult(
                    requestCode, resultCode, data
            );

            // A cancelled scan yields null contents and leaves the form unchanged; otherwise the
            // scanned text becomes the student id and a scan search runs.
            if(result != null && result.getContents() != null) {

                EditText studentIdText = (EditText) getActivity().findViewById(R.id.student_input_studentid);
                studentIdText.setText(result.getContents());

                this.performSearch(true);
            }
        }
        else if(requestCode == StudentFragment.REQUEST_CODE_SHOW_STUDENT) {

            String studentId = null;
            // data is null when the details screen closes without a result, and then no incident
            // is created.
            if(data != null) {
                studentId = data.getStringExtra(StudentFragment.EXTRA_STUDENT_ID);
            }

            if(studentId != null) {
                ((MainActivity) getActivity()).createIncident(studentId);
            }
        }
    }

    @Override
    public void onDestroy() {

        // Each receiver was registered on the activity, so it is unregistered on that same
        // activity, and the list is then cleared.
        for(BroadcastReceiver receiver : registeredReceivers) {
            getActivity().unregisterReceiver(receiver);
        }
        registeredReceivers.clear();

        super.onDestroy();
    }

    // =========================
    // Private Instance Methods
    // =========================
    private void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        getActivity().registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        registeredReceivers.add(receiver);
    }

    private void calculateWidthsAndOffsets(LinearLayout scrollingLetterLayout) {

        // used to extract the X coordinate of a view
        int xyCoordinates[] = new int[2];

        // The strip is read as at least 26 children, with child 0 as the first letter and child 25
        // as the last. The first letter's end is its screen x plus its width plus half its right
        // padding, and the last letter's start is its screen x minus half its left padding.
        TextView letterView = (TextView) scrollingLetterLayout.getChildAt(0);
        letterView.getLocationOnScreen(xyCoordinates);
        firstLetterEndXCoordinate = xyCoordinates[0]
                + letterView.getWidth()
                + letterView.getPaddingRight() / 2;

        letterView = (TextView) scrollingLetterLayout.getChildAt(25);
        letterView.getLocationOnScreen(xyCoordinates);
        lastLetterStartXCoordinate = xyCoordinates[0] - letterView.getPaddingLeft() / 2;

        // Between those two edges lie 24 letters, so the gap divided by 24 gives one letter's
        // width in whole pixels; for example, a first end of 60 and a last start of 540 give a
        // width of 20.
        letterWidthInPixels = (
                (lastLetterStartXCoordinate - firstLetterEndXCoordinate) / 24
        );
    }

    private int getLetterIndexForXCoordinate(float xCoordinate) {

        // Anything left of the first letter's end counts as index 0, and anything right of the
        // last letter's start counts as index 25.
        if(xCoordinate <= firstLetterEndXCoordinate) {
            return 0;
        }
        else if(xCoordinate >= lastLetterStartXCoordinate) {
            return 25;
        }

        // Inside the gap, the index is the offset in letter widths rounded up. With end 60 and
        // width 20, x = 61 and x = 80 both give 1, x = 81 gives 2, and x = 539 gives ceil(479 /
        // 20) = 24.
        return (int) Math.ceil(
                (xCoordinate - firstLetterEndXCoordinate) / letterWidthInPixels
        );
    }

    private void loadGrades() {

        // The label prefers the description and the code prefers the code, each falling back to
        // the other, so an item with only a code shows and sends that code.
        Collection<ListItem> grades = listValueFacade.getGrades();

        gradeLabels = new String[grades.size() + 1];
        gradeLabels[0] = "";

        gradeCodes = new String[grades.size() + 1];
        gradeCodes[0] = "";

        int ii = 1;
        for(ListItem item : grades) {

            gradeLabels[ii] = item.getDesc() != null ? item.getDesc() : item.getCode();
            gradeCodes[ii] = item.getCode() != null ? item.getCode() : item.getDesc();
            ii++;
        }
    }

    private void loadHouseteams() {

        Collection<ListItem> houseteams = listValueFacade.getHouseteams();

        // A null list is treated as empty, which leaves only the blank entry at index 0.
        if(houseteams == null) {
            houseteams = new ArrayList<ListItem>();
        }

        houseteamLabels = new String[houseteams.size() + 1];
        houseteamLabels[0] = "";

        houseteamCodes = new String[houseteams.size() + 1];
        houseteamCodes[0] = "";

        int ii = 1;
        for(ListItem item : houseteams) {

            if(item.getCode() != null) {

                houseteamLabels[ii] = item.getCode();
                houseteamCodes[ii] = item.getCode();
            }
            else {
                // As for grades, a missing code falls back to the description.
                houseteamLabels[ii] = item.getDesc();
                houseteamCodes[ii] = item.getDesc();
            }
            ii++;
        }
    }

    private void wireSearchButton(View parentView) {

        View searchButton = parentView.findViewById(R.id.student_button_search);
        searchButton.setOnClickListener(searchClickListener);

        EditText studentIdEditText = (EditText) parentView.findViewById(R.id.student_input_studentid);
        studentIdEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // The keyboard's Done action runs the same search as the button, and returning
                // true consumes the action.
                if(actionId == EditorInfo.IME_ACTION_DONE) {

                    searchClickListener.onClick(null);
                    return true;
                }

                return false;
            }
        });
    }

    private void wireScanButton(View parentView) {

        View scanButton = parentView.findViewById(R.id.student_button_scan);

        // When isAmazonDevice is true, the scan button is removed from its parent layout
        // altogether; otherwise it is wired and made visible.
        if (MainApplication.isAmazonDevice()) {

            ViewManager parentLayout = (ViewManager) scanButton.getParent();
            parentLayout.removeView(scanButton);

        } else {

            scanButton.setOnClickListener(scanClickListener);
            scanButton.setVisibility(View.VISIBLE);
        }
    }

    private void wireCarousel(View parentView) {

        // The adapter is kept in a field because performSearch and searchResultsReceiver both use
        // it.
        studentAdapter = new StudentAdapter(getActivity().getApplicationContext(), studentFacade);
        CarouselView carouselView = (CarouselView) parentView.findViewById(R.id.student_carousel);
        carouselView.setAdapter(studentAdapter);

        carouselView.setOnTouchListener(carouselTouchListener);
        carouselView.setOnItemClickListener(carouselClickListener);

        // The letter positions are measured when a touch starts, once the strip is on screen.
        parentView.findViewById(R.id.student_letter_strip).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // The strip is measured again on each ACTION_DOWN, and every event, down included,
                // then goes to scrollingLetterTouchListener.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    calculateWidthsAndOffsets((LinearLayout) view);
                }
                return scrollingLetterTouchListener.onTouch(view, motionEvent);
            }
        });

        // Posting delays the first search until the carousel is attached. It then runs
        // performSearch(false) with whatever the fields hold, including the status preselected in
        // onCreateView.
        carouselView.post(new Runnable() {
            @Override
            public void run() {

                // pre-populate the carousel to showcase all students prior to a search
                searchClickListener.onClick(null);
            }
        });
    }

    private void wireReceivers() {

        IntentFilter toggleFilter = new IntentFilter();
        toggleFilter.addAction(UserSettingsActivity.ACTION_TOGGLE_SHOW_PHOTOS);
        // Three receivers are registered here: the photo toggle, search completion and image
        // download progress.
        registerReceiver(showPhotosToggleReceiver, toggleFilter);

        // register as a search receiver (callback from StudentAdapter after a search finishes)
        IntentFilter searchCompleteFilter = new IntentFilter();
        searchCompleteFilter.addAction(StudentAdapter.ACTION_SEARCH_COMPLETE);
        registerReceiver(searchResultsReceiver, searchCompleteFilter);

        IntentFilter imageDownloadsFilter = new IntentFilter();
        imageDownloadsFilter.addAction(ImageCacheService.INTENT_IMAGE_DOWNLOADED);
        registerReceiver(imageDownloadStatusReceiver, imageDownloadsFilter);
    }

    private void populateGradeSpinner(View parentView) {

        Spinner gradeInputField = (Spinner) parentView.findViewById(R.id.student_input_grade);

        // Generate a drop down adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                gradeLabels
        );

        // The spinner shows labels, while performSearch maps the selected position back into
        // gradeCodes, so both arrays must keep the same length and order.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Setup the spinner
        gradeInputField.setAdapter(adapter);
    }

    private void populateHouseteamSpinner(View parentView) {

        Spinner houseInputField = (Spinner) parentView.findViewById(R.id.student_input_houseteam);

        // Generate a drop down adapter
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                houseteamLabels
        );

        // The same position-to-code mapping applies here, with houseteamCodes.
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Setup the spinner
        houseInputField.setAdapter(adapter);
    }

    private void performSearch(boolean fromScan) {

        String gradeId = "";
        String houseteam = "";

        // The keyboard is dismissed first so it does not cover the results.
        KeyboardHelper.dismissSoftKeyboard(getActivity());

        String studentId = this.getFieldValue(R.id.student_input_studentid);

        // A scan search uses only the id field; its result returns through StudentAdapter's
        // completion broadcast marked as coming from a scan.
        if (fromScan) {
            studentAdapter.findStudentsFromScan(studentId);
        } else {

            String lastName = "";
            String firstName = "";
            String gender = "";
            String status = "";

            // If any of these lookups throws NullPointerException, the error is logged and the
            // search still runs with the values read so far, and the rest stay "".
            try {
                firstName = this.getFieldValue(R.id.student_input_firstname);
                lastName = this.getFieldValue(R.id.student_input_lastname);

                Spinner gradeSpinner = (Spinner) getActivity().findViewById(R.id.student_input_grade);
                // Position 0 of the grade spinner maps to the empty code added in loadGrades.
                gradeId = gradeCodes[gradeSpinner.getSelectedItemPosition()];

                Spinner genderSpinner = (Spinner) getActivity().findViewById(R.id.student_input_gender);
                int genderPos = genderSpinner.getSelectedItemPosition();
                gender = genderCodes[genderPos];

                Spinner statusSpinner = (Spinner) getActivity().findViewById(R.id.student_input_status);
                int statusPos = statusSpinner.getSelectedItemPosition();
                status = statusCodes[statusPos];

                Spinner houseSpinner = (Spinner) getActivity().findViewById(R.id.student_input_houseteam);
                int housePos = houseSpinner.getSelectedItemPosition();
                houseteam = houseteamCodes[housePos];
            }
            catch(NullPointerException npe) {

                Log.e(TAG, "minor issue with search, ignoring", npe);
            }

            // Results arrive asynchronously through ACTION_SEARCH_COMPLETE rather than as a return
            // value.
            studentAdapter.findStudents(
                    studentId,
                    firstName,
                    lastName,
                    gradeId,
                    gender,
                    status,
                    houseteam
            );
        }
    }

    private void openStudentDetails(String studentId) {

        // The intent comes from AccessControlUtil, and the student id travels as the details
        // screen's lookup extra.
        Intent studentDetailsIntent = AccessControlUtil.createScreenTransitionIntent(
                getActivity(), StudentDetailsActivity.class
        );

        studentDetailsIntent.putExtra(
                StudentDetailsActivity.INTENT_STUDENT_LOOKUP_KEY_EXTRA,
                studentId
        );

        // Starting for result with REQUEST_CODE_SHOW_STUDENT routes the returned student id to
        // onActivityResult.
        startActivityForResult(
                studentDetailsIntent,
                StudentFragment.REQUEST_CODE_SHOW_STUDENT
        );

        // Called right after the activity starts, this replaces the default transition with the
        // slide animations.
        getActivity().overridePendingTransition(R.anim.slideup_animation, R.anim.slidedown_animation);
    }
}
