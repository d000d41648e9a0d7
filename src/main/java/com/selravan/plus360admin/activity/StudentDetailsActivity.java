package com.selravan.plus360admin.activity;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.devsmart.android.ui.HorizontalListView;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.adapter.AlertAdapter;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.facade.DashboardFacade;
import com.selravan.plus360admin.facade.DisciplineFacade;
import com.selravan.plus360admin.facade.ListValueFacade;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.fragment.DetailedDisciplineFragment;
import com.selravan.plus360admin.fragment.DetailedNoteFragment;
import com.selravan.plus360admin.fragment.EditDetailedNoteFragment;
import com.selravan.plus360admin.fragment.NewNoteFragment;
import com.selravan.plus360admin.fragment.StudentDetailsAttendanceFragment;
import com.selravan.plus360admin.fragment.StudentDetailsContactFragment;
import com.selravan.plus360admin.fragment.StudentDetailsDemographicsFragment;
import com.selravan.plus360admin.fragment.StudentDetailsDisciplineFragment;
import com.selravan.plus360admin.fragment.StudentDetailsMedicalFragment;
import com.selravan.plus360admin.fragment.StudentDetailsNoteFragment;
import com.selravan.plus360admin.fragment.StudentDetailsScheduleFragment;
import com.selravan.plus360admin.model.Alert;
import com.selravan.plus360admin.model.Permission;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.model.dto.Action;
import com.selravan.plus360admin.model.dto.IncidentResponse;
import com.selravan.plus360admin.model.dto.Note;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.ui.CustomDrawer;
import com.selravan.plus360admin.ui.CustomStudentDrawer;
import com.selravan.plus360admin.ui.ErrorMessageDialog;
import com.selravan.plus360admin.ui.ViewableGrades;
import com.selravan.plus360admin.ui.ViewableSimpleSchedule;
import com.selravan.plus360admin.util.AlarmHelper;
import com.selravan.plus360admin.util.BitmapHelper;
import com.selravan.plus360admin.util.DateHelper;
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
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * Screen for a single student, launched with the student's id as an intent extra; it acts as the
 * listener for the note and discipline fragments, so their create, update, delete, select and
 * close events all arrive here and are turned into background tasks and fragment transactions.
 */
public class StudentDetailsActivity extends
        AbstractAuthCodeAwareActivity implements
        StudentDetailsDisciplineFragment.OnDisciplineItemSelectedListener,
        StudentDetailsNoteFragment.OnNoteItemSelectedListener,
        DetailedNoteFragment.OnNoteDeletedListener,
        EditDetailedNoteFragment.OnNoteUpdateListener,
        NewNoteFragment.OnNoteCreatedListener,
        DetailedDisciplineFragment.OnDisciplineItemClosedListener {
    /**
     * Key of the intent extra holding the student id; onCreate reads it with getString, so the
     * launching intent must carry extras and the value is used as is for every facade call on this
     * screen.
     */
    public final static String INTENT_STUDENT_LOOKUP_KEY_EXTRA = "com.selravan.plus360admin.activity.AbstractActivity_STUDENT_LOOKUP_KEY";
    public static final int NOTE_CAMERA_REQUEST_CODE = 3827;
    /**
     * Action of the alarm broadcast handled by onAlarmExpiredReceiver; its extras carry the two
     * period indexes below.
     */
    public static final String ALARM_PERIOD_HIGHLIGHT_FILTER = "com.selravan.plus360admin.activity.StudentDetailsActivity_UPDATE_PERIOD_ITEM";
    /**
     * Index of the schedule row to highlight next; read with Bundle.getInt, so a missing value
     * becomes 0.
     */
    public static final String NEXT_HIGHLIGHTED_PERIOD_INDEX = "com.selravan.plus360admin.activity.StudentDetailsActivity_NEXT_PERIOD_INDEX";
    /**
     * Index of the schedule row highlighted until now; its highlight is removed before the next
     * one is set.
     */
    public static final String CURRENT_HIGHLIGHTED_PERIOD_INDEX = "com.selravan.plus360admin.activity.StudentDetailsActivity_CURRENT_PERIOD_INDEX";
    /**
     * Tag that AlarmHelper uses to find schedule rows inside llSimpleScheduleContainer when moving
     * the highlight.
     */
    public final static String SCHEDULE_ITEM_TAG = "com.selravan.plus360admin.tablerow.scheduleItem";

    /**
     * Parses a note's stored date-time in createNoteDetailBundle so the detail view can show only
     * the date; unparsable input falls back to "--/--/--".
     */
    private static final SimpleDateFormat noteDateTimeStorageFormat = new SimpleDateFormat(
            "MM-dd-yyy hh:mm:ss aa", Locale.US);
    /**
     * Display format for dates in both note and incident detail bundles.
     */
    private static final SimpleDateFormat noteDateOutputFormat = new SimpleDateFormat(
            "MM/dd/yyyy", Locale.US);
    /**
     * Form in which incident dates arrive from the discipline facade; createDisciplineDetailBundle
     * turns them into the display format above.
     */
    private static final SimpleDateFormat incidentDateStorageFormat = new SimpleDateFormat(
            "yyyyMMdd", Locale.US);

    /**
     * Hand-off between the background task that builds detail arguments and
     * performFragmentTransaction, which attaches whatever is here as the new fragment's arguments;
     * it must be set before a transaction runs.
     */
    private Bundle bundle;
    private PreferenceHelper prefHelper;

    /**
     * Filled by the alerts task off the main thread and read by the adapter and by the click
     * listener, which looks alerts up by list position.
     */
    private List<Alert> alerts;
    private String studentId;
    /**
     * Null when studentFacade finds no record for the id; setStudentInformationHeader then shows
     * "Not found." and skips alerts and photo.
     */
    private Student student;
    /**
     * Replaced by every discipline selection with a fresh facade result;
     * createDisciplineDetailBundle indexes it by the selected position.
     */
    private Collection<IncidentResponse> incidentResponses;
    private StudentDetailsDisciplineFragment studentDetailsDisciplineFragment;
    private StudentDetailsNoteFragment studentDetailsNoteFragment;
    private StudentDetailsMedicalFragment studentDetailsMedicalFragment;
    private StudentDetailsDemographicsFragment studentDetailsDemographicsFragment;
    private StudentDetailsContactFragment studentDetailsContactFragment;
    private StudentDetailsAttendanceFragment studentDetailsAttendanceFragment;
    private StudentDetailsScheduleFragment studentDetailsScheduleFragment;

    private LinearLayout llSimpleScheduleContainer;

    @Autowired
    private StudentFacade studentFacade;
    @Autowired
    private AccessControlFacade accessControlFacade;
    @Autowired
    private DisciplineFacade disciplineFacade;
    @Autowired
    private DashboardFacade dashboardFacade;
    @Autowired
    private ListValueFacade listValueFacade;

    private TableLayout tlRcGrades;
    private TableLayout tlIprGrades;
    private RadioGroup rgGrades;
    private RadioButton rbRcGrades;

    /**
     * Table for the simple schedule summary that ViewableSimpleSchedule fills in onCreate.
     */
    private TableLayout tlSchedule;

    // Drawer-open broadcast actions, one per drawer view
    private final String NOTES_FILTER = CustomDrawer.ACTION_OPEN_DRAWER + "_" + R.id.studentdetails_customdrawer_notes;
    private final String DISCIPLINE_FILTER = CustomDrawer.ACTION_OPEN_DRAWER + "_" + R.id.studentdetails_customdrawer_discipline;
    private final String MEDICAL_FILTER = CustomDrawer.ACTION_OPEN_DRAWER + "_" + R.id.studentdetails_customdrawer_medical;
    private final String DEMOGRAPHICS_FILTER = CustomDrawer.ACTION_OPEN_DRAWER + "_" + R.id.studentdetails_customdrawer_demographics;
    private final String CONTACT_FILTER = CustomDrawer.ACTION_OPEN_DRAWER + "_" + R.id.studentdetails_customdrawer_contact;
    private final String SCHEDULE_FILTER = CustomDrawer.ACTION_OPEN_DRAWER + "_" + R.id.studentdetails_customdrawer_schedule;
    private final String ATTENDANCE_FILTER = CustomDrawer.ACTION_OPEN_DRAWER + "_" + R.id.studentdetails_customdrawer_attendance;
    private final String GRADES_FILTER = CustomDrawer.ACTION_OPEN_DRAWER + "_" + R.id.studentdetails_customdrawer_grades;

    private ImageButton btShowMore;

    private RelativeLayout rlOptionsMenu;

    private TextView tvStudentName;
    private TextView tvStudentGrade;
    private TextView tvStudentAge;
    private TextView tvStudentGender;
    private TextView tvStudentStatus;
    private TextView tvStudentId;
    private ImageView ivStudentPhoto;

    private HorizontalListView hlvAlerts;

    /**
     * Receivers that onDestroy still has to unregister; the drawer receiver removes itself here
     * when it unregisters early, so it is never unregistered twice, which Android rejects with an
     * exception.
     */
    private Collection<BroadcastReceiver> registeredReceivers;
    /**
     * Alarm to cancel when the screen is destroyed; only the last value passed to
     * setPendingIntentForCancel is kept.
     */
    private PendingIntent pendingIntentToCancel;

    /**
     * One entry per drawer action; isRegistered stays true until that drawer has been populated
     * once, and the drawer receiver stays registered while any entry is still true.
     */
    private List<DrawerAction> drawerActions;
    /**
     * Set while a discipline detail is being fetched or shown, so a second selection is ignored
     * until onDisciplineItemClosed clears it.
     */
    private Boolean isDisciplineRecordOpen;

    private RelativeLayout rlMenuBar;

    private ScrollView svIprGrades;
    private ScrollView svRcGrades;

    /**
     * Photo URIs chosen in a note fragment; set on the main thread before an add or update task
     * and read by moveNotePhotosToPublicStorage on the background thread.
     */
    private List<Uri> notePhotoUriList;

    private RelativeLayout rlHeader;
    /**
     * Display form of a note's date-time, as used in the note listing; for example the time part
     * "02:05:09 PM".
     */
    private final DateFormat NOTE_INPUT_FORMAT = new SimpleDateFormat("MM-dd-yyyy hh:mm:ss aa", Locale.US);
    /**
     * Service form sent to the facade; the same "02:05:09 PM" becomes "14:05:09" here.
     */
    private final DateFormat NOTE_OUTPUT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
    /**
     * Date part used in photo folder names and photo lookups.
     */
    private final DateFormat NOTE_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd", Locale.US);
    /**
     * Time part used with the date part; "14:05:09" becomes "140509".
     */
    private final DateFormat NOTE_TIME_FORMAT = new SimpleDateFormat("HHmmss", Locale.US);

    /**
     * The collections are made here because createIntentFilter fills them during onCreate and
     * onDestroy reads them.
     */
    public StudentDetailsActivity() {
        this.registeredReceivers = new HashSet<BroadcastReceiver>();
        this.drawerActions = new ArrayList<DrawerAction>();
        this.isDisciplineRecordOpen = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.prefHelper = new PreferenceHelper(this);

        // Reading the id comes before anything else, since the student lookup, the alerts task and
        // the schedule task all depend on it.
        studentId = getIntent()
                .getExtras()
                .getString(
                        StudentDetailsActivity.INTENT_STUDENT_LOOKUP_KEY_EXTRA);
        CustomStudentDrawer.resetDrawers();
        setContentView(R.layout.activity_studentdetails);
        // Looked up on the main thread before the header is filled, because
        // setStudentInformationHeader reads this field.
        student = studentFacade.getStudent(studentId);
        // Header views have to be found first; setStudentInformationHeader writes into them.
        initializeStudentInformationHeaderViews();
        initializeStudentDetailsDrawerViews();
        setStudentInformationHeader();
        // Receivers are registered after the views exist, because both receivers touch views found
        // above.
        createIntentFilter();
        // The simple schedule is only requested online; tlSchedule was found in
        // initializeStudentDetailsDrawerViews, which therefore has to run before this call.
        if (!accessControlFacade.isOfflineModeEnabled()) {
            new ViewableSimpleSchedule().execute(studentId, this,
                    studentFacade, tlSchedule, this);
        }
    }

    /**
     * Y positions of the last touch-down and touch-up on the header, compared by
     * onHeaderSwipeListener.
     */
    private float initialTouch;
    private float finalTouch;

    /**
     * Registers one filter holding all eight drawer actions on onDrawerOpenReceiver and adds a
     * DrawerAction for each, all starting as registered, so each drawer loads on its first open.
     * The alarm receiver gets its own filter and is not put in registeredReceivers, so onDestroy
     * unregisters it on its own. RECEIVER_NOT_EXPORTED keeps other apps from delivering these
     * actions.
     */
    private void createIntentFilter() {
        IntentFilter iFilter = new IntentFilter();
        iFilter.addAction(DISCIPLINE_FILTER);
        iFilter.addAction(NOTES_FILTER);
        iFilter.addAction(MEDICAL_FILTER);
        iFilter.addAction(DEMOGRAPHICS_FILTER);
        iFilter.addAction(CONTACT_FILTER);
        iFilter.addAction(GRADES_FILTER);
        iFilter.addAction(ATTENDANCE_FILTER);
        iFilter.addAction(SCHEDULE_FILTER);
        this.registerReceiver(onDrawerOpenReceiver, iFilter,
                Context.RECEIVER_NOT_EXPORTED);
        this.registeredReceivers.add(onDrawerOpenReceiver);
        drawerActions.add(new DrawerAction(DISCIPLINE_FILTER,
                R.id.studentdetails_customdrawer_discipline, true));
        drawerActions.add(new DrawerAction(NOTES_FILTER,
                R.id.studentdetails_customdrawer_notes, true));
        drawerActions.add(new DrawerAction(MEDICAL_FILTER,
                R.id.studentdetails_customdrawer_medical, true));
        drawerActions.add(new DrawerAction(DEMOGRAPHICS_FILTER,
                R.id.studentdetails_customdrawer_demographics, true));
        drawerActions.add(new DrawerAction(CONTACT_FILTER,
                R.id.studentdetails_customdrawer_contact, true));
        drawerActions.add(new DrawerAction(GRADES_FILTER,
                R.id.studentdetails_customdrawer_grades, true));
        drawerActions.add(new DrawerAction(ATTENDANCE_FILTER,
                R.id.studentdetails_customdrawer_attendance, true));
        drawerActions.add(new DrawerAction(SCHEDULE_FILTER,
                R.id.studentdetails_customdrawer_schedule, true));
        iFilter = new IntentFilter();
        iFilter.addAction(StudentDetailsActivity.ALARM_PERIOD_HIGHLIGHT_FILTER);
        this.registerReceiver(onAlarmExpiredReceiver, iFilter,
                Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Called from outside with the alarm that drives period highlighting; a later call replaces
     * the earlier intent, so only the latest alarm is cancelled in onDestroy.
     */
    public void setPendingIntentForCancel(PendingIntent pi) {
        this.pendingIntentToCancel = pi;
    }

    @Override
    protected void onDestroy() {
        // Unregisters whatever is still in the set; the drawer receiver is absent if it already
        // unregistered itself after all drawers loaded.
        for (BroadcastReceiver receiver : registeredReceivers) {
            StudentDetailsActivity.this.unregisterReceiver(receiver);
        }
        this.unregisterReceiver(onAlarmExpiredReceiver);
        // The alarm is cancelled through the application context so it stops firing once this
        // screen is gone.
        if (pendingIntentToCancel != null)
            AlarmHelper.cancelAlarmByPendingIntent(
                    this.getApplicationContext(),
                    this.pendingIntentToCancel);
        super.onDestroy();
    }

    /**
     * Hides each drawer whose read permission is missing, finds the grade views and wires the
     * grade toggle. For grades: with neither permission the drawer is hidden; with exactly one,
     * both toggle buttons are hidden and the readable table is shown; with both, the report card
     * button starts checked and the toggle switches tables.
     */
    private void initializeStudentDetailsDrawerViews() {
        if (!this.accessControlFacade
                .hasReadPermission(Permission.PERM_CONTACT)) {
            findViewById(R.id.studentdetails_customdrawer_contact)
                    .setVisibility(View.GONE);
        }
        // Found here rather than with the header views because onCreate hands it to
        // ViewableSimpleSchedule after this method returns.
        tlSchedule = (TableLayout) findViewById(R.id.studentdetails_table_schedule);
        if (!this.accessControlFacade
                .hasReadPermission(Permission.PERM_SCHEDULE)) {
            findViewById(R.id.studentdetails_customdrawer_schedule)
                    .setVisibility(View.GONE);
        }
        if (!this.accessControlFacade
                .hasReadPermission(Permission.PERM_STUDENT_ATTENDANCE)) {
            findViewById(R.id.studentdetails_customdrawer_attendance)
                    .setVisibility(View.GONE);
        }
        tlRcGrades = (TableLayout) findViewById(R.id.studentdetails_table_rcgrades);
        tlIprGrades = (TableLayout) findViewById(R.id.studentdetails_table_iprgrades);
        rbRcGrades = (RadioButton) findViewById(R.id.studentdetails_button_reportcard);
        // Checked before the listener is attached on the next lines, so this initial check does
        // not trigger showRcGrades.
        rbRcGrades.setChecked(true);
        rgGrades = (RadioGroup) findViewById(R.id.studentdetails_radiogroup_reporttoggle);
        rgGrades.setOnCheckedChangeListener(gradeTypeChecked);
        svIprGrades = (ScrollView) findViewById(R.id.studentdetails_scroller_iprgrades);
        svRcGrades = (ScrollView) findViewById(R.id.studentdetails_scroller_rcgrades);

        if (!this.accessControlFacade
                .hasReadPermission(Permission.PERM_RC_GRADES)
                && !this.accessControlFacade
                        .hasReadPermission(Permission.PERM_IPR_GRADES)) {
            findViewById(R.id.studentdetails_customdrawer_grades)
                    .setVisibility(View.GONE);
        } else if (!this.accessControlFacade
                .hasReadPermission(Permission.PERM_RC_GRADES)
                || !this.accessControlFacade
                        .hasReadPermission(Permission.PERM_IPR_GRADES)) {
            // Only one grade type is readable, so the toggle is hidden
            this.rbRcGrades.setVisibility(View.GONE);
            findViewById(R.id.studentdetails_button_interimreport)
                    .setVisibility(View.GONE);
            // For example, with only the IPR permission, PERM_RC_GRADES is missing and the IPR
            // table is shown.
            if (!this.accessControlFacade
                    .hasReadPermission(Permission.PERM_RC_GRADES)) {
                this.showIprGrades();
            } else {
                this.showRcGrades();
            }
        }

        // Check Discipline Permission
        if (!this.accessControlFacade
                .hasReadPermission(Permission.PERM_STUDENT_DISCIPLINE)) {
            findViewById(R.id.studentdetails_customdrawer_discipline)
                    .setVisibility(View.GONE);
        }

        // Check Notes Permission
        if (!this.accessControlFacade
                .hasReadPermission(Permission.PERM_REG_MAINT_NOTES)) {
            findViewById(R.id.studentdetails_customdrawer_notes)
                    .setVisibility(View.GONE);
        }

        // Check Emergency Permission
        if (!this.accessControlFacade
                .hasReadPermission(Permission.PERM_MEDICAL)) {
            findViewById(R.id.studentdetails_customdrawer_medical)
                    .setVisibility(View.GONE);
        }

        // The show-more button is also handed to relayoutDrawers below and raised to the front
        // each time a drawer opens.
        btShowMore = ((ImageButton) findViewById(R.id.studentdetails_button_showmore));
        btShowMore.setOnClickListener(onShowMoreClickListener);
        rlMenuBar = (RelativeLayout) findViewById(R.id.studentdetails_optionsdrawer_menubar);

        // Runs after every permission check above has set drawer visibility.
        CustomStudentDrawer.relayoutDrawers(this, btShowMore);
        llSimpleScheduleContainer = (LinearLayout) findViewById(R.id.studentdetails_simpleschedule_container);
    }

    /**
     * Any checked id other than the report card button shows the IPR table, so the interim report
     * button needs no explicit check.
     */
    private RadioGroup.OnCheckedChangeListener gradeTypeChecked = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            if (checkedId == rbRcGrades.getId()) {
                showRcGrades();
            } else
                showIprGrades();
        }
    };

    /**
     * Closes the screen on a downward drag of more than 5 pixels across the header; for example
     * down at Y=100 and up at Y=106 closes, since 106 is greater than 105, while up at Y=105 does
     * not. Returning true consumes the touch-down, which Android requires for the later touch-up
     * to reach this listener.
     */
    private View.OnTouchListener onHeaderSwipeListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent ev) {
            if (ev.getAction() == MotionEvent.ACTION_DOWN)
                StudentDetailsActivity.this.initialTouch = ev.getY();
            else if (ev.getAction() == MotionEvent.ACTION_UP) {
                StudentDetailsActivity.this.finalTouch = ev.getY();
                if (StudentDetailsActivity.this.finalTouch > (StudentDetailsActivity.this.initialTouch + 5)) {
                    StudentDetailsActivity.this.finish();
                    StudentDetailsActivity.this.overridePendingTransition(
                            R.anim.slideup_animation,
                            R.anim.slidedown_animation);
                }
            }
            return true;
        }
    };

    /**
     * Shows the tapped alert in a dialog whose title depends on the alert code, compared ignoring
     * case; "m" gives "Medical Alert" and any unmatched code gives "Alert". The position indexes
     * the same list the adapter was built from.
     */
    private AdapterView.OnItemClickListener alertlClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                int position, long id) {
            AlertDialog dialog = new AlertDialog.Builder(StudentDetailsActivity.this).create();
            Alert alert = alerts.get(position);
            String alertCode = alert.getCode();
            if (alertCode.equalsIgnoreCase("A"))
                dialog.setTitle("Academic Alert");
            else if (alertCode.equalsIgnoreCase("M"))
                dialog.setTitle("Medical Alert");
            else if (alertCode.equalsIgnoreCase("P"))
                dialog.setTitle("Personal Comment");
            else if (alertCode.equalsIgnoreCase("S"))
                dialog.setTitle("Special Ed Alert");
            else
                dialog.setTitle("Alert");
            dialog.setMessage(alert.getDesc());
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, "Ok",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //Just Close the Dialog
                        }
                    });
            dialog.show();
        }
    };

    /**
     * Finds the header views, attaches the swipe-to-close listener to the header container and
     * colours the options menu bar, which is the same view later stored in rlMenuBar.
     */
    private void initializeStudentInformationHeaderViews() {
        tvStudentName = (TextView) findViewById(R.id.studentdetails_value_studentname);
        tvStudentGrade = (TextView) findViewById(R.id.studentdetails_value_grade);
        tvStudentAge = (TextView) findViewById(R.id.studentdetails_value_age);
        tvStudentGender = (TextView) findViewById(R.id.studentdetails_value_gender);
        tvStudentStatus = (TextView) findViewById(R.id.studentdetails_value_status);
        tvStudentId = (TextView) findViewById(R.id.studentdetails_value_studentid);
        ivStudentPhoto = (ImageView) findViewById(R.id.studentdetails_value_studentimage);
        rlHeader = (RelativeLayout) findViewById(R.id.studentdetails_layout_headercontainer);
        rlHeader.setOnTouchListener(onHeaderSwipeListener);
        hlvAlerts = (HorizontalListView) findViewById(R.id.studentdetails_alert_view);

        rlOptionsMenu = (RelativeLayout) findViewById(R.id.studentdetails_optionsdrawer_menubar);
        setOptionsMenuGradient();
    }

    /**
     * Builds a four-stop gradient drawn bottom to top, so the start colour sits at the bottom edge
     * of the menu bar and the end colour at the top.
     */
    private void setOptionsMenuGradient() {
        int startColor = getResources().getColor(
                R.color.studentdetails_optionsdrawer_menu_transparent_start);
        int endColor = getResources().getColor(
                R.color.studentdetails_optionsdrawer_menu_transparent_end);
        int[] colors = new int[] {
                startColor,
                getResources().getColor(R.color.studentdetails_optionsdrawer_menu_transparent_stop1),
                getResources().getColor(R.color.studentdetails_optionsdrawer_menu_transparent_stop2),
                endColor
        };

        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, colors);
        rlOptionsMenu.setBackgroundDrawable(gd);
    }

    /**
     * Fills the header from the looked-up student, starts the alerts task and picks the photo;
     * with no student only the name line is set.
     */
    private void setStudentInformationHeader() {
        if (student != null) {
            this.tvStudentId.setText(student.getStudentId());
            // Age is computed from the stored birthday by DateHelper, not read from the record.
            this.tvStudentAge.setText(String.valueOf(DateHelper
                    .calculateAge(student.getBirthday())));
            // A null middle name becomes an empty string, so the two spaces remain; "First", null,
            // "Last" gives "First  Last".
            this.tvStudentName
                    .setText(student.getFirstName()
                            + " "
                            + (null != student.getMiddleName() ? student
                                    .getMiddleName() : "")
                            + " " + student.getLastName());
            this.tvStudentGender.setText(student.getGender());
            this.tvStudentGrade.setText(student.getGrade());
            // "A" in either case shows Active; every other status value shows Inactive.
            this.tvStudentStatus
                    .setText(student.getActiveStatus()
                            .equalsIgnoreCase("A") ? "Active"
                            : "Inactive");
            
            // Loads alerts off the main thread into the alerts field and returns nothing; the
            // adapter is only set on success, so after an error or a forbidden response the list
            // stays empty and is just logged.
            registerTask(new ErrorHandlingAsyncTask<String, Void, Object>(this) {
                @Override
                protected List<Alert> doInBackgroundAndCatchError(String... params) {
                    alerts = studentFacade.getAlerts(params[0]);
                    return null;
                }

                @Override
                protected void onPostExecuteSuccess(Object o) {
                    StudentDetailsActivity.this.hlvAlerts.setAdapter(new AlertAdapter(alerts));
                }

                @Override
                protected void onPostExecuteError(Object o, Exception error) {
                    Log.e(StudentDetailsActivity.class.getName(),
                            "Error retreiving alerts.", error);
                }

                @Override
                protected void onPostExecuteForbidden(Object o, Exception error) {
                    Log.i(StudentDetailsActivity.class.getName(),
                            "User does not have security for the alerts endpoint.", error);
                }

                
            }.execute(studentId));

            // The click listener is attached whether or not the alerts arrive; clicks only happen
            // once the adapter has items.
            this.hlvAlerts.setOnItemClickListener(alertlClickListener);
            Bitmap bitmap = null;
            // The stored photo is only loaded when the show-photos preference is on; a missing
            // path or a read error leaves bitmap null and the placeholder is used.
            if(prefHelper.getBoolean(R.string.pref_key_show_photos)){
                String imagePath = studentFacade.getStudentImagePath(studentId);
                
                
                if(imagePath != null){
                    BitmapHelper helper = new BitmapHelper(this);
                    try {
                        bitmap = helper.loadBitmapFromPath(imagePath, ivStudentPhoto.getHeight(), 0);
                    } catch (IOException e) {
                        // Falls back to the placeholder below
                    }
                }
            }
            
            if(bitmap == null)
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.student_placeholder);
            ivStudentPhoto.setImageBitmap(bitmap);
        } else {
            this.tvStudentName.setText("Not found.");
        }
    }

    /**
     * Slides the IPR table out to the right, then slides the report card table in from the left;
     * INVISIBLE keeps both scrollers' layout space, so switching does not move other views.
     */
    private void showRcGrades() {
        hideIprGrades();
        Animation slide = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_from_left);
        svRcGrades.startAnimation(slide);
        svRcGrades.setVisibility(View.VISIBLE);
    }

    /**
     * Mirror of hideIprGrades, exiting to the left; only called from showIprGrades.
     */
    private void hideRcGrades() {
        Animation slide = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_to_left);
        svRcGrades.startAnimation(slide);
        svRcGrades.setVisibility(View.INVISIBLE);
    }

    private void hideIprGrades() {
        Animation slide = AnimationUtils.loadAnimation(this,
                R.anim.slide_out_to_right);
        svIprGrades.startAnimation(slide);
        svIprGrades.setVisibility(View.INVISIBLE);
    }

    /**
     * Mirror of showRcGrades: hides the report card table first, then slides the IPR table in from
     * the right.
     */
    private void showIprGrades() {
        hideRcGrades();
        Animation slide = AnimationUtils.loadAnimation(this,
                R.anim.slide_in_from_right);
        svIprGrades.startAnimation(slide);
        svIprGrades.setVisibility(View.VISIBLE);
    }

    /**
     * Builds the detail arguments off the main thread, since that includes a facade lookup of
     * photo paths, stores them in the shared bundle, and then adds DetailedNoteFragment on the
     * main thread.
     */
    private void showDetailedNote(Note note, int position) {
        registerTask(new ErrorHandlingAsyncTask<Object, Void, Boolean>(this) {
            @Override
            protected Boolean doInBackgroundAndCatchError(Object... params) {
                Bundle bundle = createNoteDetailBundle((Note) params[0], (Integer)params[1]);

                if (bundle != null) {
                    setBundle(bundle);
                    return true;
                }

                return false;
            }

            @Override
            protected void onPostExecuteSuccess(Boolean success) {
                if (success) {
                    performFragmentTransaction(new DetailedNoteFragment(),
                            R.id.studentdetails_notes_content);
                }
            }
        }.execute(note, position));
    }

    /**
     * Saves an edited note in the background behind a non-cancelable progress dialog. The
     * date-time is turned from display into service form for the facade and back again on success,
     * so the listing at the given position keeps the display form; "02:05:09 PM" goes out as
     * "14:05:09" and comes back as "02:05:09 PM".
     */
    private void updateNote(Note note, final int position) {
        // Set before the task starts so the facade receives the note tied to this screen's
        // student.
        note.setStudentId(this.getStudentId());

        registerTask(new ErrorHandlingAsyncTask<Object, Void, Boolean>(this) {
            private ProgressDialog progressDialog;
            private Note taskNote;
            private List<String> paths;
            private Integer nPosition;

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(StudentDetailsActivity.this);
                progressDialog.setCancelable(false);
                progressDialog
                        .setTitle(R.string.studentdetails_dialog_wait_title);
                progressDialog
                        .setMessage(getResources().getString(
                                R.string.studentdetails_dialog_wait_message));
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackgroundAndCatchError(Object... params) {
                taskNote = (Note) params[0];
                nPosition = (Integer) params[1];
                
                boolean result;
                try {
                    String noteDateTime = taskNote.getNoteDateTime();
                    // Converted before the photo move, because moveNotePhotosToPublicStorage
                    // parses the date-time in service form to name the photo folder.
                    taskNote.setNoteDateTime(DateHelper.translateDateString(noteDateTime, NOTE_INPUT_FORMAT, NOTE_OUTPUT_FORMAT));
                    paths = moveNotePhotosToPublicStorage(taskNote);
                    studentFacade.updateNote(taskNote, paths);
                    result = true;
                } catch (Exception e) {
                    Log.e(getClass().getName(),
                            "An error occured while updating the student note.", e);
                    result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecuteSuccess(Boolean success) {
                // The dialog is dismissed before either outcome dialog appears.
                progressDialog.dismiss();
                if (success) {
                    try {
                        String noteDateTime = taskNote.getNoteDateTime();
                        taskNote.setNoteDateTime(DateHelper.translateDateString(noteDateTime, NOTE_OUTPUT_FORMAT, NOTE_INPUT_FORMAT));
                    } catch (ParseException e) {
                        // The date is left in the output format if it
                        // can't be converted back.
                    }
                    studentDetailsNoteFragment.updateNoteListing(taskNote, nPosition);
                    new ErrorMessageDialog(
                            R.string.studentdetails_note_success_title,
                            R.string.studentdetails_note_success_message)
                            .show(getSupportFragmentManager(), getClass().getName());
                } else {
                    new ErrorMessageDialog(
                            R.string.studentdetails_note_error_title,
                            R.string.studentdetails_note_error_message_update)
                            .show(getSupportFragmentManager(), getClass().getName());
                }
            }

        }.execute(note, position));
    }

    /**
     * Creates a note in the background with a date-time taken once, when the task object is made;
     * the service form goes to the facade and names the photo folder, and the display form is
     * written back for the listing, so both describe the same moment, for example "14:05:09" and
     * "02:05:09 PM".
     */
    private void addNote(Note note) {
        registerTask(new ErrorHandlingAsyncTask<Note, Void, Boolean>(this) {
            private ProgressDialog progressDialog;
            private Note taskNote;
            private List<String> paths;
            private Date date = new Date();

            @Override
            protected void onPreExecute() {
                progressDialog = new ProgressDialog(StudentDetailsActivity.this);
                progressDialog.setCancelable(false);
                progressDialog
                        .setTitle(R.string.studentdetails_dialog_wait_title);
                progressDialog
                        .setMessage(getResources().getString(
                                R.string.studentdetails_dialog_wait_message));
                progressDialog.show();
            }

            @Override
            protected Boolean doInBackgroundAndCatchError(Note... params) {
                boolean result;
                try {
                    taskNote = params[0];
                    // The caller's date-time is overwritten, so a new note is always stamped with
                    // the time this task was created.
                    taskNote.setNoteDateTime(NOTE_OUTPUT_FORMAT
                            .format(date));
                    paths = moveNotePhotosToPublicStorage(taskNote);
                    studentFacade.addNote(taskNote, paths);
                    result = true;
                } catch (Exception e) {
                    Log.e(getClass().getName(),
                            "An error occured while creating the student note.",
                            e);
                    result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecuteSuccess(Boolean success) {
                progressDialog.dismiss();
                // Back in display form before insertion so the new row looks like the rows already
                // listed.
                if (success) {
                    taskNote.setNoteDateTime(NOTE_INPUT_FORMAT
                            .format(date));
                    studentDetailsNoteFragment.insertNoteIntoList(taskNote);
                    new ErrorMessageDialog(
                            R.string.studentdetails_note_success_title,
                            R.string.studentdetails_note_success_message)
                            .show(getSupportFragmentManager(),
                                    getClass().getName());
                } else {
                    new ErrorMessageDialog(
                            R.string.studentdetails_note_error_title,
                            R.string.studentdetails_note_error_message_create)
                            .show(getSupportFragmentManager(), getClass()
                                    .getName());
                }
            }
        }.execute(note));
    }

    /**
     * Copies each chosen photo into a folder under the public Pictures directory named from the
     * note's date and time, deletes the source after a successful copy, and returns the copied
     * paths for the facade. A note at "14:05:09" gets a folder ending in "_140509", the same date
     * and time that createNoteDetailBundle uses to look photos up again.
     */
    private List<String> moveNotePhotosToPublicStorage(Note note) {
        List<String> result;

        List<Uri> photoUris = getNotePhotoUriList();
        File publicStorageDir = Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String noteDate;
        String noteTime;
        // If the date-time is not in service form, the current date and time name the folder
        // instead, so the copy still goes ahead.
        try {
            noteDate = DateHelper.translateDateString(note.getNoteDateTime(),
                    NOTE_OUTPUT_FORMAT, NOTE_DATE_FORMAT);
            noteTime = DateHelper.translateDateString(note.getNoteDateTime(),
                    NOTE_OUTPUT_FORMAT, NOTE_TIME_FORMAT);
        } catch (Exception e) {
            noteDate = NOTE_DATE_FORMAT
                    .format(new Date());
            noteTime = NOTE_TIME_FORMAT
                    .format(new Date());
        }
        // Notes stamped with the same date and time to the second share this folder.
        File noteFolder = new File(publicStorageDir.getAbsolutePath()
                + File.separator + "Note_" + noteDate + "_" + noteTime);
        // Creates any missing parent folders; an existing folder is reused.
        noteFolder.mkdirs();
        // One 4096-byte buffer is reused for every file, and each copy keeps the source file's
        // name inside the note folder.
        byte[] buffer = new byte[4096];
        int bytesRead;
        result = new ArrayList<String>();

        for (Uri uri : photoUris) {
            String photoPath = UriHelper.convertUriToPath(uri);
            File file = new File(photoPath);
            File noteFile = new File(noteFolder.getAbsolutePath()
                    + File.separator + file.getName());
            BufferedInputStream input = null;
            BufferedOutputStream output = null;

            try {
                noteFile.createNewFile();
                input = new BufferedInputStream(new FileInputStream(file));
                output = new BufferedOutputStream(
                        new FileOutputStream(noteFile));

                // read returns -1 at end of file, which ends the loop; each pass writes only the
                // bytes actually read.
                while ((bytesRead = input.read(buffer)) > 0) {
                    output.write(buffer, 0, bytesRead);
                }

                // A path is added, and its source deleted, only after its copy loop has finished,
                // so a failed copy is left out of the result, keeps its source and does not stop the
                // other photos.
                result.add(noteFile.getAbsolutePath());
                file.delete();
            } catch (IOException e) {
                Log.e(getClass().getName(),
                        "Error moving file: " + file.getAbsolutePath() + " --> "
                                + noteFile.getAbsolutePath(), e);
            } finally {
                // Each close step has its own try so a failure in one does not skip the others,
                // and errors while closing are dropped.
                try {
                    output.flush();
                } catch (Exception e) {
                }
                try {
                    output.close();
                } catch (Exception e) {
                }
                try {
                    input.close();
                } catch (Exception e) {
                }
            }
        }

        return result;
    }

    /**
     * Deletes a note through the facade in the background. The arguments go through execute and
     * are read back into the task's own fields, which shadow the method parameters. The display
     * date-time is converted to service form first, because the facade identifies the note by
     * student id, type code and that date-time.
     */
    private void deleteNote(final String dateTime, final String typeCode,
            final int position) {
        registerTask(new ErrorHandlingAsyncTask<Object, Void, Boolean>(this) {
            private String dateTime;
            private String typeCode;
            private String id;
            private Integer position;

            @Override
            protected Boolean doInBackgroundAndCatchError(Object... params) {
                boolean result;
                dateTime = (String) params[0];
                typeCode = (String) params[1];
                id = (String) params[2];
                position = (Integer) params[3];
                try {
                    dateTime = DateHelper.translateDateString(dateTime,
                            NOTE_INPUT_FORMAT, NOTE_OUTPUT_FORMAT);
                    studentFacade.deleteNote(id, typeCode, dateTime);
                    result = true;
                } catch (Exception e) {
                    e.printStackTrace();
                    result = false;
                }

                return result;
            }

            @Override
            protected void onPostExecuteSuccess(Boolean success) {
                if (success) {
                    // The row is removed by position only after the facade call succeeded.
                    studentDetailsNoteFragment.deleteNoteListing(position);
                } else {
                    new AlertDialog.Builder(StudentDetailsActivity.this)
                            .setTitle(
                                    getResources()
                                            .getString(
                                                    R.string.studentdetails_dialog_error))
                            .setMessage(
                                    getResources()
                                            .getString(
                                                    R.string.studentdetails_dialog_error_notenotdeleted))
                            .setPositiveButton(
                                    getResources().getString(
                                            R.string.common_button_confirm),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(
                                                DialogInterface dialog,
                                                int which) {
                                            // Pops the top back-stack entry, which
                                            // performFragmentTransaction pushed when the detail
                                            // fragment was opened.
                                            getSupportFragmentManager()
                                                    .popBackStack();
                                        }
                                    }).show();
                }
            }
        }.execute(dateTime, typeCode, this.getStudentId(), position));
    }

    /**
     * Fetches the student's incidents again on every selection, builds the detail for the chosen
     * index and opens DetailedDisciplineFragment. The index travels as a string through execute
     * and is parsed back inside the task. Each path that does not open a fragment clears the open
     * flag.
     */
    private void showDetailedDiscipline(int index) {
        final Integer fIndex = index;
        registerTask(new ErrorHandlingAsyncTask<String, Void, Boolean>(this) {
            private Integer iPos;

            @Override
            protected Boolean doInBackgroundAndCatchError(String... params) {
                incidentResponses = disciplineFacade.findIncidents(params[0]);
                Bundle bundle;
                iPos = Integer.parseInt(params[1]);
                bundle = createDisciplineDetailBundle(iPos);

                if (bundle != null) {
                    setBundle(bundle);
                    return true;
                }

                return false;
            }

            @Override
            protected void onPostExecuteSuccess(Boolean success) {
                if (success) {
                    performFragmentTransaction(
                            new DetailedDisciplineFragment(),
                            R.id.studentdetails_discipline_content);
                } else {
                    onDisciplineItemClosed();
                }
            }

            // With no detail opened, the next selection may try again.
            @Override
            protected void onPostExecuteError(Boolean result, Exception exception) {
                onDisciplineItemClosed();
            }

            @Override
            protected void onPostExecuteForbidden(Boolean result, Exception exception) {
                onDisciplineItemClosed();
            }
        }.execute(studentId, fIndex.toString()));
    }

    /**
     * Attaches the shared bundle as the fragment's arguments, so the caller must have stored it
     * first. The fragment is added over the container rather than replacing it and put on the back
     * stack, so Back removes it; the same slide-in and slide-out animations run for entering and
     * for popping.
     */
    private void performFragmentTransaction(Fragment fragment,
            int containerResourceId) {
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getSupportFragmentManager()
                .beginTransaction();
        transaction
                .setCustomAnimations(R.anim.slide_in_from_right,
                        R.anim.slide_out_to_right, R.anim.slide_in_from_right,
                        R.anim.slide_out_to_right);
        transaction.add(containerResourceId, fragment);
        transaction.addToBackStack(null);
        transaction.commit();
    }

    /**
     * Turns a note into arguments for DetailedNoteFragment. The date is reformatted for display
     * with a "--/--/--" fallback, the private and sensitive flags become labels or a single space,
     * and photo paths are looked up by the note's date and time. Both the time and date-time items
     * receive the full date-time string as stored in the note.
     */
    private Bundle createNoteDetailBundle(Note note, Integer position) {
        Bundle bundle = new Bundle();
        String tempNoteDateTime;
        String tempNoteDate;
        String tempNoteTime;
        String tempNoteType;
        String tempNoteCode;
        String tempSummary;
        String tempCreator;
        String tempPrivate;
        String tempSensitive;
        boolean pubToWeb;
        List<String> tempNotePhotoPaths;

        tempSummary = note.getNote();
        tempNoteDate = DateHelper.translateDateString(note.getNoteDateTime(),
                noteDateTimeStorageFormat, noteDateOutputFormat, "--/--/--");
        tempNoteDateTime = note.getNoteDateTime();
        // Only "Y" in either case counts as set; any other value gives a single space so the label
        // area stays filled.
        tempPrivate = (note.isPrivate().equalsIgnoreCase("Y") ? "Private"
                : " ");
        tempSensitive = (note.isSensitive().equalsIgnoreCase("Y") ? "Sensitive"
                : " ");
        tempCreator = note.getEnteredBy();
        tempNoteType = note.getNoteTypeDesc();
        tempNoteCode = note.getNoteTypeCode();
        tempNoteTime = note.getNoteDateTime();

        // Photo paths are found by the date and time parsed from the display form; a parse failure
        // stores a null list instead of aborting the detail.
        try {
            String noteDate = DateHelper.translateDateString(
                    note.getNoteDateTime(), NOTE_INPUT_FORMAT, NOTE_DATE_FORMAT);
            String noteTime = DateHelper.translateDateString(
                    note.getNoteDateTime(), NOTE_INPUT_FORMAT, NOTE_TIME_FORMAT);
            tempNotePhotoPaths = studentFacade.getNotePhotoPaths(noteDate,
                    noteTime);
            // The cast needs the facade to return an ArrayList, otherwise a ClassCastException is
            // thrown here.
            bundle.putStringArrayList(
                    DetailedNoteFragment.NOTE_PHOTOPATHS_ITEM,
                    (ArrayList<String>) tempNotePhotoPaths);
        } catch (ParseException e) {
            bundle.putStringArrayList(
                    DetailedNoteFragment.NOTE_PHOTOPATHS_ITEM, null);
        }

        // Published to web only for "Y" in either case.
        pubToWeb = note.isPubToWeb().equalsIgnoreCase("Y");

        bundle.putString(DetailedNoteFragment.NOTE_CREATOR_DETAILED_ITEM,
                tempCreator);
        bundle.putString(DetailedNoteFragment.NOTE_TIME_DETAILED_ITEM,
                tempNoteTime);
        bundle.putString(DetailedNoteFragment.NOTE_DATE_DETAILED_ITEM,
                tempNoteDate);
        bundle.putString(DetailedNoteFragment.NOTE_PRIVATE_DETAILED_ITEM,
                tempPrivate);
        bundle.putString(
                DetailedNoteFragment.NOTE_SENSITIVE_DETAILED_ITEM,
                tempSensitive);
        bundle.putString(DetailedNoteFragment.NOTE_TYPE_DETAILED_ITEM,
                tempNoteType);
        bundle.putString(DetailedNoteFragment.NOTE_SUMMARY_DETAILED_ITEM,
                tempSummary);
        bundle.putString(DetailedNoteFragment.NOTE_TYPECODE_DETAILED_ITEM,
                tempNoteCode);
        bundle.putString(DetailedNoteFragment.NOTE_DATETIME_DETAILED_ITEM,
                tempNoteDateTime);
        bundle.putBoolean(DetailedNoteFragment.NOTE_PUBTOWEB_DETAILED_ITEM,
                pubToWeb);
        bundle.putInt(DetailedNoteFragment.NOTE_POSITION, position);
        return bundle;
    }

    /**
     * Builds arguments for DetailedDisciplineFragment from the incident at the given position. The
     * collection is copied into a list so it can be indexed; the index has to be within the list,
     * or get throws IndexOutOfBoundsException. Actions become "code - description" lines, and the
     * date is changed from storage to display format with a "--/--/--" fallback.
     */
    private Bundle createDisciplineDetailBundle(Integer index) {
        Bundle bundle = new Bundle();

        List<String> tempReturnIncidentResponses = new ArrayList<String>();
        Collection<Action> tempIncidentActions = new ArrayList<Action>();
        List<IncidentResponse> tempIncidentReponses = new ArrayList<IncidentResponse>();
        String tempDate;
        String tempTime;
        String tempDesc;
        String tempNotes;
        String tempCompletedBy;
        String tempBuildingId;

        for (IncidentResponse incidentResponse : this.incidentResponses) {
            tempIncidentReponses.add(incidentResponse);
        }

        // With no actions the list gets one " " entry, so the fragment always receives a non-empty
        // list.
        if (null != tempIncidentReponses.get(index).getActions()) {
            tempIncidentActions.addAll(tempIncidentReponses.get(index)
                    .getActions());
            for (Action action : tempIncidentActions) {
                tempReturnIncidentResponses.add(action.getActionCode() + " - "
                        + action.getActionDescription());
            }
        } else
            tempReturnIncidentResponses.add(" ");
        tempNotes = tempIncidentReponses.get(index).getComments();
        tempCompletedBy = tempIncidentReponses.get(index).getStudentRole();
        tempDate = DateHelper.translateDateString(tempIncidentReponses.get(index).getIncidentDate(), incidentDateStorageFormat, noteDateOutputFormat, "--/--/--");
        tempTime = tempIncidentReponses.get(index).getIncidentTime();
        tempDesc = tempIncidentReponses.get(index).getIncidentCode();
        // Appending an empty string turns the building id into text whatever its type.
        tempBuildingId = tempIncidentReponses.get(index).getBuildingId() + "";

        bundle.putString(
                DetailedDisciplineFragment.INCIDENT_DATE_DETAILED_DISCIPLINE_ITEM,
                tempDate);
        bundle.putString(
                DetailedDisciplineFragment.INCIDENT_TIME_DETAILED_DISCIPLINE_ITEM,
                tempTime);
        bundle.putString(
                DetailedDisciplineFragment.INCIDENT_DESC_DETAILED_DISCIPLINE_ITEM,
                tempDesc);
        bundle.putString(
                DetailedDisciplineFragment.INCIDENT_BUILDINGID_DETAILED_DISCIPLINE_ITEM,
                tempBuildingId);
        bundle.putString(
                DetailedDisciplineFragment.INCIDENT_NOTES_DETAILED_DISCIPLINE_ITEM,
                tempNotes);
        bundle.putStringArrayList(
                DetailedDisciplineFragment.INCIDENT_ACTIONS_DETAILED_DISCIPLINE_ITEM,
                (ArrayList<String>) tempReturnIncidentResponses);
        bundle.putString(
                DetailedDisciplineFragment.INCIDENT_ROLE_DETAILED_DISCIPLINE_ITEM,
                tempCompletedBy);
        return bundle;
    }

    /**
     * The photo list has to be stored before the task starts, since the background copy reads it
     * from this field.
     */
    @Override
    public void onNoteUpdated(Note note, int position, List<Uri> photoUriList) {
        setNotePhotoUriList(photoUriList);
        updateNote(note, position);
    }

    /**
     * Synchronized because the list is written on the main thread and read by a background task.
     */
    public synchronized List<Uri> getNotePhotoUriList() {
        return notePhotoUriList;
    }

    public synchronized void setNotePhotoUriList(List<Uri> notePhotoUriList) {
        this.notePhotoUriList = notePhotoUriList;
    }

    @Override
    public void onNoteSelected(Note note, int position) {
        showDetailedNote(note, position);
    }

    /**
     * Opens at most one discipline detail at a time; the flag is cleared by
     * onDisciplineItemClosed, which both the fragment and the failure paths of
     * showDetailedDiscipline call.
     */
    @Override
    public void onDisciplineSelected(int position) {
        synchronized (isDisciplineRecordOpen) {
            if (!isDisciplineRecordOpen) {
                isDisciplineRecordOpen = true;
                showDetailedDiscipline(position);
            }
        }
    }

    @Override
    public void onDisciplineItemClosed() {
        isDisciplineRecordOpen = false;
    }

    @Override
    public void onBackPressed() {
        // Uses the same slide animations as the header swipe, so both ways of leaving look alike.
        super.onBackPressed();
        overridePendingTransition(R.anim.slideup_animation,
                R.anim.slidedown_animation);
    }

    /**
     * Toggles the extra drawer menu: when more is shown it collapses and the arrow points back;
     * otherwise open drawers are closed first, the menu expands and the arrow points down.
     */
    private View.OnClickListener onShowMoreClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (CustomStudentDrawer.isShowingMore()) {
                CustomStudentDrawer.showLess(rlMenuBar);
                StudentDetailsActivity.this.btShowMore.setImageDrawable(StudentDetailsActivity.this.getResources().getDrawable(
                        R.drawable.tab_arrow));
            } else {
                CustomStudentDrawer.closeOpenCustomDrawers();
                CustomStudentDrawer.showMore(rlMenuBar);
                btShowMore.setImageDrawable(getResources().getDrawable(
                        R.drawable.tab_arrow_down));
            }
        }
    };

    /**
     * True while any drawer has not been populated yet; the drawer receiver unregisters itself
     * once this is false.
     */
    private boolean hasDrawerActions() {
        boolean result = false;
        for (DrawerAction da : drawerActions) {
            if (da.getIsRegistered())
                result = true;
        }
        return result;
    }

    /**
     * Moves the schedule highlight when a period alarm fires: the highlight at the current index
     * is removed, then the next index is highlighted. Both indexes default to 0 if missing, and a
     * broadcast without extras changes nothing.
     */
    private BroadcastReceiver onAlarmExpiredReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent
                    .getAction()
                    .equalsIgnoreCase(
                            StudentDetailsActivity.ALARM_PERIOD_HIGHLIGHT_FILTER)) {
                Bundle bundle = intent.getExtras();
                if (null != bundle) {
                    int lastPosition = bundle
                            .getInt(StudentDetailsActivity.CURRENT_HIGHLIGHTED_PERIOD_INDEX);
                    int position = bundle
                            .getInt(StudentDetailsActivity.NEXT_HIGHLIGHTED_PERIOD_INDEX);
                    AlarmHelper
                            .removeHighlight(
                                    llSimpleScheduleContainer,
                                    lastPosition,
                                    StudentDetailsActivity.SCHEDULE_ITEM_TAG);
                    AlarmHelper
                            .highlightPeriod(
                                    llSimpleScheduleContainer,
                                    position,
                                    StudentDetailsActivity.SCHEDULE_ITEM_TAG);
                }
            }
        }
    };

    /**
     * Populates a drawer on its first open. Each branch looks for its DrawerAction that is still
     * registered and whose fragment is set, clears the flag and populates, so later opens do
     * nothing. If the fragment is still null the flag stays set and the next open tries again.
     */
    private BroadcastReceiver onDrawerOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Keeps the show-more button above the drawer that just opened.
            findViewById(R.id.studentdetails_button_showmore).bringToFront();

            if (action.equalsIgnoreCase(NOTES_FILTER)) {
                for (DrawerAction drawerAction : drawerActions) {
                    if (drawerAction.getFilter().equalsIgnoreCase(
                            NOTES_FILTER)
                            && drawerAction.getIsRegistered()
                            && studentDetailsNoteFragment != null) {
                        drawerAction.setIsRegistered(false);
                        studentDetailsNoteFragment.populateNoteListing();
                    }
                }
            } else if (action.equalsIgnoreCase(DISCIPLINE_FILTER)) {
                for (DrawerAction drawerAction : drawerActions) {
                    if (drawerAction.getFilter().equalsIgnoreCase(
                            DISCIPLINE_FILTER)
                            && drawerAction.getIsRegistered()
                            && studentDetailsDisciplineFragment != null) {
                        drawerAction.setIsRegistered(false);
                        studentDetailsDisciplineFragment
                                .populateDisciplineListing(studentDetailsDisciplineFragment
                                        .getView());
                    }
                }
            } else if (action.equalsIgnoreCase(MEDICAL_FILTER)) {
                for (DrawerAction drawerAction : drawerActions) {
                    if (drawerAction.getFilter().equalsIgnoreCase(
                            MEDICAL_FILTER)
                            && drawerAction.getIsRegistered()
                            && studentDetailsMedicalFragment != null) {
                        drawerAction.setIsRegistered(false);
                        studentDetailsMedicalFragment
                                .populateMedicalInformation(studentDetailsMedicalFragment
                                        .getView());
                    }
                }
            } else if (action.equalsIgnoreCase(DEMOGRAPHICS_FILTER)) {
                for (DrawerAction drawerAction : drawerActions) {
                    if (drawerAction.getFilter().equalsIgnoreCase(
                            DEMOGRAPHICS_FILTER)
                            && drawerAction.getIsRegistered()
                            && studentDetailsDemographicsFragment != null) {
                        drawerAction.setIsRegistered(false);
                        studentDetailsDemographicsFragment
                                .populateDemographicsInformation(studentDetailsDemographicsFragment
                                        .getView());
                    }
                }
            } else if (action.equalsIgnoreCase(CONTACT_FILTER)) {
                for (DrawerAction drawerAction : drawerActions) {
                    if (drawerAction.getFilter().equalsIgnoreCase(
                            CONTACT_FILTER)
                            && drawerAction.getIsRegistered()
                            && studentDetailsContactFragment != null) {
                        drawerAction.setIsRegistered(false);
                        // Contact, grades, schedule and attendance check permission again here;
                        // the flag is cleared even without permission, so such a drawer stops
                        // holding the receiver registered.
                        if (accessControlFacade
                                .hasReadPermission(Permission.PERM_CONTACT))
                            studentDetailsContactFragment
                                    .populateContactListing();
                    }
                }
            } else if (action.equalsIgnoreCase(GRADES_FILTER)) {
                for (DrawerAction drawerAction : drawerActions) {
                    // Grades have no fragment; both tables must exist, and ViewableGrades fills
                    // them in one call.
                    if (drawerAction.getFilter().equalsIgnoreCase(GRADES_FILTER)
                            && drawerAction.getIsRegistered()
                            && tlRcGrades != null && tlIprGrades != null) {
                        drawerAction.setIsRegistered(false);
                        if (accessControlFacade
                                .hasReadPermission(Permission.PERM_RC_GRADES)
                                || accessControlFacade
                                        .hasReadPermission(Permission.PERM_IPR_GRADES)) {
                            (new ViewableGrades()).execute(studentId,
                                    StudentDetailsActivity.this, studentFacade,
                                    tlRcGrades, tlIprGrades);
                        }
                    }
                }
            } else if (action.equalsIgnoreCase(SCHEDULE_FILTER)) {
                for (DrawerAction drawerAction : drawerActions) {
                    if (drawerAction.getFilter().equalsIgnoreCase(SCHEDULE_FILTER)
                            && drawerAction.getIsRegistered()
                            && studentDetailsScheduleFragment != null) {
                        drawerAction.setIsRegistered(false);
                        if (accessControlFacade
                                .hasReadPermission(Permission.PERM_SCHEDULE))
                            studentDetailsScheduleFragment.populateSchedule();
                    }
                }
            } else if (action.equalsIgnoreCase(ATTENDANCE_FILTER)) {
                for (DrawerAction drawerAction : drawerActions) {
                    if (drawerAction.getFilter().equalsIgnoreCase(
                            ATTENDANCE_FILTER)
                            && drawerAction.getIsRegistered()
                            && studentDetailsAttendanceFragment != null) {
                        drawerAction.setIsRegistered(false);
                        if (accessControlFacade
                                .hasReadPermission(Permission.PERM_STUDENT_ATTENDANCE))
                            studentDetailsAttendanceFragment
                                    .populateAttendance();
                    }
                }
            }
            // After the last drawer has loaded the receiver unregisters itself and leaves the set,
            // so onDestroy does not unregister it a second time.
            if (!hasDrawerActions()) {
                StudentDetailsActivity.this
                        .unregisterReceiver(onDrawerOpenReceiver);
                registeredReceivers.remove(onDrawerOpenReceiver);
            }
        }
    };

    /**
     * Load state of one drawer: the broadcast action it answers, the view id of its drawer and
     * whether its content still has to be loaded.
     */
    private class DrawerAction {
        private String filter;
        private int id;
        private Boolean isRegistered;

        DrawerAction(String filter, int id, Boolean isRegistered) {
            this.filter = filter;
            this.isRegistered = isRegistered;
            this.id = id;
        }

        public Boolean getIsRegistered() {
            return isRegistered;
        }

        public void setIsRegistered(Boolean isRegistered) {
            this.isRegistered = isRegistered;
        }

        public String getFilter() {
            return filter;
        }

        /**
         * Two actions are equal when their filters match ignoring case; the view id is not
         * compared.
         */
        @Override
        public boolean equals(Object o) {
            boolean result = false;
            if (o instanceof DrawerAction) {
                DrawerAction da = (DrawerAction) o;
                result = (getFilter().equalsIgnoreCase(da.getFilter()));
            }
            return result;
        }

        @Override
        public int hashCode() {
            return id * 41;
        }
    }

    /**
     * Getters and setters for the drawer fragments; a drawer is populated only after its fragment
     * has been set here.
     */
    public StudentDetailsNoteFragment getStudentDetailsNoteFragment() {
        return studentDetailsNoteFragment;
    }

    public void setStudentDetailsNoteFragment(
            StudentDetailsNoteFragment studentDetailsNoteFragment) {
        this.studentDetailsNoteFragment = studentDetailsNoteFragment;
    }

    public StudentDetailsMedicalFragment getStudentDetailsMedicalFragment() {
        return studentDetailsMedicalFragment;
    }

    public void setStudentDetailsMedicalFragment(
            StudentDetailsMedicalFragment studentDetailsMedicalFragment) {
        this.studentDetailsMedicalFragment = studentDetailsMedicalFragment;
    }

    public StudentDetailsDemographicsFragment getStudentDetailsDemographicsFragment() {
        return studentDetailsDemographicsFragment;
    }

    public void setStudentDetailsDemographicsFragment(
            StudentDetailsDemographicsFragment studentDetailsDemographicsFragment) {
        this.studentDetailsDemographicsFragment = studentDetailsDemographicsFragment;
    }

    /**
     * Synchronized because the detail tasks set the bundle on a background thread and
     * performFragmentTransaction reads it on the main thread.
     */
    public synchronized void setBundle(Bundle bundle) {
        this.bundle = bundle;
    }

    public synchronized Bundle getBundle() {
        return this.bundle;
    }

    public String getStudentId() {
        return this.studentId;
    }

    public StudentDetailsDisciplineFragment getStudentDetailsDisciplineFragment() {
        return studentDetailsDisciplineFragment;
    }

    public void setStudentDetailsDisciplineFragment(
            StudentDetailsDisciplineFragment studentDetailsDisciplineFragment) {
        this.studentDetailsDisciplineFragment = studentDetailsDisciplineFragment;
    }

    @Override
    public void onNoteDeleted(String dateTime, String typeCode, int position) {
        deleteNote(dateTime, typeCode, position);
    }

    /**
     * Stamps the new note with the saved username and this screen's student id, stores the photo
     * list for the background copy, then starts the add task.
     */
    @Override
    public void onNoteCreated(Note note, List<Uri> photoUriList) {
        note.setEnteredBy(new PreferenceHelper(this)
                .getString(R.string.pref_key_username));
        note.setStudentId(this.getStudentId());
        setNotePhotoUriList(photoUriList);
        addNote(note);
    }

    public StudentDetailsContactFragment getStudentDetailsContactFragment() {
        return studentDetailsContactFragment;
    }

    public void setStudentDetailsContactFragment(
            StudentDetailsContactFragment studentDetailsContactFragment) {
        this.studentDetailsContactFragment = studentDetailsContactFragment;
    }

    public StudentDetailsScheduleFragment getStudentDetailsScheduleFragment() {
        return studentDetailsScheduleFragment;
    }

    public void setStudentDetailsScheduleFragment(
            StudentDetailsScheduleFragment studentDetailsScheduleFragment) {
        this.studentDetailsScheduleFragment = studentDetailsScheduleFragment;
    }

    public StudentDetailsAttendanceFragment getStudentDetailsAttendanceFragment() {
        return studentDetailsAttendanceFragment;
    }

    public void setStudentDetailsAttendanceFragment(
            StudentDetailsAttendanceFragment studentDetailsAttendanceFragment) {
        this.studentDetailsAttendanceFragment = studentDetailsAttendanceFragment;
    }
}
