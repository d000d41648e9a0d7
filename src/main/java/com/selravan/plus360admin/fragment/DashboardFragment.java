package com.selravan.plus360admin.fragment;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.facade.DashboardFacade;
import com.selravan.plus360admin.facade.ListValueFacade;
import com.selravan.plus360admin.model.BellSchedule;
import com.selravan.plus360admin.model.Building;
import com.selravan.plus360admin.model.Calendar;
import com.selravan.plus360admin.model.Period;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.ui.CustomDrawer;
import com.selravan.plus360admin.ui.TimeView;
import com.selravan.plus360admin.util.AlarmHelper;
import com.selravan.plus360admin.util.DateHelper;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.zalbenix.android.ioc.annotation.Autowired;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DashboardFragment extends AbstractViewPagerFragment {
    @Autowired
    private DashboardFacade dashboardFacade;
    @Autowired
    private ListValueFacade listValueFacade;
    @Autowired
    private AccessControlFacade accessControlFacade;
    private IntentFilter highlightPeriodIntentFilter;

    private Context context;
    private TextView tvSchoolName;
    private TextView tvTodaysDate;
    private TextView tvCycleDay;
    private TextView tvDayType;
    private TextView tvMarkingPeriod;
    private RelativeLayout rlOptionsMenu;
    private LinearLayout llBellScheduleContainer;
    private Collection<BellSchedule> bellSchedules;
    /**
     * Each alarm gets the next request code, so alarms set together stay apart. onPause cancels
     * the codes handed out and starts again from 0.
     */
    private int alarmCount;
    private PreferenceHelper prefHelper;

    private int TEXT_COLOR;
    private int ROW_TEXT_COLOR;
    private int BELL_HEADER_BACKGROUND;
    private int BELL_HEADER_ROW_BACKGROUND;

    private final int HIGHLIGHTED = R.color.global_highlighted_schedule_item;
    /**
     * Times are formatted as zero-padded 24-hour "HH:mm", so plain string comparison orders them
     * by time. For example, "09:05" sorts before "10:00". Period start and end times are compared
     * against this format as strings, so they must use the same padded form.
     */
    private static final DateFormat bellScheduleFormat = new SimpleDateFormat("HH:mm", Locale.US);
    private final String HIGHLIGHT_CHANGE_FILTER = "com.selravan.plus360admin.fragment.UPDATE_HIGHLIGHTED_SCHEDULE_ITEM";
    private final int TEXT_SIZE = 15;
    public static final String CURRENT_HIGHLIGHTED_PERIOD_INDEX = "com.selravan.plus360admin.activity.DashboardFragment_CURRENT_PERIOD_INDEX";
    public static final String NEXT_HIGHLIGHTED_PERIOD_INDEX = "com.selravan.plus360admin.activity.DashboardFragment_NEXT_PERIOD_INDEX";

    /**
     * These are keys into the header SparseArray built in setDashboardHeaderInformation.
     */
    private final int SCHOOL_NAME = 0;
    private final int MARKING_PERIOD = 1;
    private final int DAY_TYPE = 2;
    private final int DAY_CYCLE = 3;
    private final String PERIOD_TAG = "com.selravan.plus360admin.tablerow.period";

    private String buildingName;
    public String getBuildingName() {
        return buildingName;
    }

    public void setBuildingName(String buildingName) {
        this.buildingName = buildingName;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        
        CustomDrawer.resetDrawers();
        
    	// The context comes from the inflated view and is reused for the header and period rows.
    	View view = inflater.inflate(R.layout.activity_dashboard, container, false);
        context = view.getContext();
        prefHelper = new PreferenceHelper(context);
        // get a reference to the views
        init(view);

        // set the current date
        setTodaysDate();

        // set dashboard header information
        setDashboardHeaderInformation();

        return view;
    }

    @Override
    public int getTitleResourceId() {
        return R.string.dashboard_title;
    }
    
    private void init(View view) {
        // Set a reference for all the labels in the dashboard header
        tvSchoolName = (TextView) view.findViewById(R.id.dashboard_label_schoolname);
        tvTodaysDate = (TextView) view.findViewById(R.id.dashboard_label_date);
        tvCycleDay = (TextView) view.findViewById(R.id.dashboard_label_cycle);
        tvDayType = (TextView) view.findViewById(R.id.dashboard_label_daytype);
        tvMarkingPeriod = (TextView) view.findViewById(R.id.dashboard_label_markingperiod);
        llBellScheduleContainer = (LinearLayout) view.findViewById(R.id.dashboard_bellschedule_container);

        TEXT_COLOR = getResources().getColor(R.color.table_row_text);
        ROW_TEXT_COLOR = getResources().getColor(R.color.global_label_text);
        BELL_HEADER_BACKGROUND = getResources().getColor(R.color.global_header_background_light);
        BELL_HEADER_ROW_BACKGROUND = getResources().getColor(R.color.global_header_background_dark);

        // disable attendance for offline mode
        if(this.accessControlFacade.isOfflineModeEnabled()) {
            // hide attendance button
            view.findViewById(R.id.dashboard_customdrawer_attendance).setVisibility(View.GONE);
        }

        // set the gradient on the options menu
        this.rlOptionsMenu = (RelativeLayout) view.findViewById(R.id.dashboard_optionsdrawer_menubar);
        setOptionsMenuGradient();
    }

    /**
     * Instantiates the GradientDrawable object and applies it to the
     * relative layout containing the custom options menu bars.
     */
    private void setOptionsMenuGradient() {
        // create an array of the transparent color
        int transparentStartColor = getResources().getColor(R.color.studentdetails_optionsdrawer_menu_transparent_start);
        int transparentStopColor = getResources().getColor(R.color.studentdetails_optionsdrawer_menu_transparent_end);
        int[] gradients = new int[] {
                transparentStartColor,     // beginning of the gradient
                getResources().getColor(R.color.studentdetails_optionsdrawer_menu_transparent_stop1),
                getResources().getColor(R.color.studentdetails_optionsdrawer_menu_transparent_stop2),
                transparentStopColor       // end the gradient
        };

        // create the GradientDrawable
        GradientDrawable menuBottomFadeInGradient = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, gradients);
        // The gradient runs bottom to top through the start colour, two stops and the end colour.
        this.rlOptionsMenu.setBackgroundDrawable(menuBottomFadeInGradient);
    }

    private void setDashboardHeaderInformation() {
        String buildingId = prefHelper.getString(R.string.pref_key_building_id);
        registerTask(new ErrorHandlingAsyncTask<String, Void, SparseArray<String>>(getActivity()) {

            @Override
            protected SparseArray<String> doInBackgroundAndCatchError(String... params) {
                // The capacity of 4 matches the four keys 0 to 3 used below.
                SparseArray<String> sparseArray = new SparseArray<String>(4);

                String buildingId = params[0];

                // get the building list
                Collection<Building> buildings = listValueFacade.getBuildings();
                // The stored building id must be numeric or parseInt throws.
                Calendar responseCalendar = dashboardFacade.getBellSchedule(Integer.parseInt(buildingId));

                for(Building building: buildings) {
                    // find the name of the selected building
                    if (Integer.valueOf(building.getBuildingId()).toString().equalsIgnoreCase(buildingId)) {
                        sparseArray.put(SCHOOL_NAME, building.getBuildingName());
                    }
                }

                // store the calendar details
                sparseArray.put(DAY_CYCLE, responseCalendar.getCycleDay());
                sparseArray.put(DAY_TYPE, responseCalendar.getDayTypeCode());
                sparseArray.put(MARKING_PERIOD, responseCalendar.getMps());

                // This is written on the background thread and read in onPostExecuteSuccess.
                // AsyncTask orders doInBackground before onPostExecute.
                bellSchedules = responseCalendar.getBellSchedules();

                return sparseArray;
            }

            @Override
            protected void onPostExecuteSuccess(SparseArray<String> result) {
                setSchoolName(result.get(SCHOOL_NAME));
                setDayCycle(result.get(DAY_CYCLE));
                setDayType(result.get(DAY_TYPE));
                setMarkingPeriod(result.get(MARKING_PERIOD));
                setBellSchedule(bellSchedules);
            }
        }.execute(buildingId));
    }

    /**
     * This removes the progress view that sits two levels above the container. A second call would
     * find no progress view.
     */
    private void setBellSchedule(Collection<BellSchedule> bellSchedules) {
        // destroy the progress spinner
        View progressBar = ((ViewGroup)llBellScheduleContainer.getParent().getParent()).findViewById(R.id.progress);
        ((ViewGroup)progressBar.getParent()).removeView(progressBar);
    	
        List<BellSchedule> scheduleList = new ArrayList<BellSchedule>();

        // A null or empty collection yields an empty list, so no tables are built and no alarms
        // are set.
        if(bellSchedules != null && !bellSchedules.isEmpty()) {
            for(BellSchedule bellSchedule : bellSchedules) {
                scheduleList.add(bellSchedule);
            }
        }

        // create a new bell schedule table
        createBellScheduleTable(scheduleList);

        // set the current period to be highlighted
        setPeriodHighlightAlarm(scheduleList);
    }

    private void createBellScheduleTable(List<BellSchedule> schedule) {
        for(BellSchedule bellSchedule: schedule) {
            // Each bell schedule gets its own table, with a team header and a column header before
            // its period rows.
            Collection<Period> periods = bellSchedule.getPeriods();
    
            // create a table layout to contain the bell schedule content
            TableLayout bellScheduleTable = new TableLayout(getActivity());
            bellScheduleTable.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
    
            // create the header
            bellScheduleTable.addView(createBellHeader(bellSchedule.getHouseTeam()));
            bellScheduleTable.addView(createBellRowHeader());
    
            // add all the rows
            for(Period period : periods) {
                bellScheduleTable.addView(createPeriodRow(period),
                        new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT,
                                TableLayout.LayoutParams.WRAP_CONTENT));
            }
            
            // add bell schedule content to the container
            llBellScheduleContainer.addView(bellScheduleTable);
        }
    }

    private TableRow createBellRowHeader() {
        // create row header
        TableRow row = new TableRow(getActivity());
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));
        // A weight sum of 4 split 2/1/1 with zero widths gives the period column half the row and
        // each time column a quarter. Period rows use the same split so the columns line up.
        row.setWeightSum(4);
        row.setBackgroundColor(BELL_HEADER_ROW_BACKGROUND);
        row.setPadding(0, 5, 5, 5);


        // create period text view header
        TextView periodText = new TextView(getActivity());
        periodText.setTextColor(ROW_TEXT_COLOR);
        periodText.setPadding(10, 0, 0, 0);
        periodText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
        periodText.setTypeface(null, Typeface.BOLD);
        periodText.setText(getResources().getString(R.string.dashboard_label_period));

        // create start time text view header
        TextView startTimeText = new TextView(getActivity());
        startTimeText.setTextColor(ROW_TEXT_COLOR);
        startTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
        startTimeText.setText(getResources().getString(R.string.dashboard_label_starttime));

        // create end time text view header
        TextView endTimeText = new TextView(getActivity());
        endTimeText.setTextColor(ROW_TEXT_COLOR);
        endTimeText.setText(getResources().getString(R.string.dashboard_label_endtime));
        endTimeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);

        // add all the text view headers to the row
        row.addView(periodText, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 2));
        row.addView(startTimeText, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
        row.addView(endTimeText, new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));

        return row;
    }

    /**
     * Creates a TableRow containing the Bell Schedule header
     *
     * @return A TableRow containing the Bell Schedule Header
     */
    private TableRow createBellHeader(String houseTeam) {
        // create table row
        TableRow row = new TableRow(context);
        TableRow.LayoutParams rowParams =
                new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT);
        row.setLayoutParams(rowParams);
        row.setBackgroundColor(BELL_HEADER_BACKGROUND);

        // set padding
        row.setPadding(10, 5, 0, 5);

        // create the header textview
        TextView headerView = new TextView(getActivity());
        headerView.setLayoutParams(rowParams);

        // format the string as the following (Bell Schedule: House Team Name)
        // if there is no house team the name is left blank
        String teamName = houseTeam;
        // A null team or "n/a" in any case becomes a space, so the header reads the label followed
        // by ":  ".
        if(houseTeam == null || houseTeam.equalsIgnoreCase("n/a")) {
            teamName = " ";
        }
        String headerText = getActivity().getResources().getString(R.string.dashboard_label_bellschedule)
                + ": " + teamName;
        headerView.setText(headerText);
        headerView.setTypeface(null, Typeface.BOLD);
        headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        headerView.setTextColor(TEXT_COLOR);
        row.addView(headerView);

        return row;
    }

    /**
     * Creates a TableRow containing the Period Information
     *
     * @param period The period information for the row
     * @return A TableRow containing the Period Details
     */
    private TableRow createPeriodRow(Period period) {
        TableRow row = new TableRow(context);
        row.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT,
                TableRow.LayoutParams.WRAP_CONTENT));

        // check if we need to highlight the current period
        if(isActiveBellItem(period)) {
            // The background is cleared before the new resource is applied.
            row.setBackgroundResource(0);
            row.setBackgroundResource(R.color.global_highlighted_schedule_item);
        } else {
            // apply a the bottom border to the row
            row.setBackgroundResource(0);
            row.setBackgroundResource(R.drawable.table_row_bottom_border);
        }

        // add padding to the row
        row.setPadding(0, 5, 10, 5);

        // set the weights for the table layout
        row.setWeightSum(4);

        // create textview for each piece of data
        row.addView(createPeriodTextView(period.getPer()),
                new TableRow.LayoutParams(0, TableRow.LayoutParams.MATCH_PARENT, 2));
        row.addView(createTimeTextView(period.getStartTime()),
                new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));
        row.addView(createTimeTextView(period.getEndTime()),
                new TableRow.LayoutParams(0, TableRow.LayoutParams.WRAP_CONTENT, 1));

        // set the tag so that we know this is a period row
        row.setTag(PERIOD_TAG);

        return row;
    }

    /**
     * Sets up the alarms for each period item in the schedule.
     *
     * @param schedule The list of {@link BellSchedule}s whose periods are used to set the alarm manager
     */
    private void setPeriodHighlightAlarm(List<BellSchedule> schedule) {
        for(BellSchedule bellSchedule : schedule) {
            List<Period> periods = bellSchedule.getPeriods();

            // this flag is used to check if a period is being highlighted
            boolean highlightedItem = false;

            // loop through each period and check if it's a current period
            // if it is - try to set an alarm for the next bell item
            // if it isn't set a flag to set an alarm for the next period
            for(int index = 0; index < periods.size(); index++) {
                Period period = periods.get(index);
                // At a shared boundary minute two periods can both be active, and then an alarm is
                // requested for each.
                if(isActiveBellItem(period)) {
                    highlightedItem = true;

                    // check to make sure it isn't the last period
                    if(index + 1 < periods.size()) {
                        Period nextPeriod = periods.get(index + 1);
                        // The alarm fires at the next period's start and moves the highlight from
                        // this index to the next. Indexes are positions within this bell
                        // schedule's period list.
                        setAlarmManager(nextPeriod.getStartTime(), index, index+1);
                    }
                }
            }

            // if we don't have any current periods that means we need to set up an alarm for the next period
            if(!highlightedItem) {
                scheduleAlarmForNextPeriod(periods);
            }
        }
    }

    /**
     * When this method is called, it loops through each period to find the first period item that has a start time that is
     * not earlier than the current time. Once that item is found it schedules an alarm for that period.
     *
     * @param schedule A collection of {@link Period} that are used to set an alarm to highlight a period item
     */
    private void scheduleAlarmForNextPeriod(List<Period> schedule) {
        // get the current time
        String currentTime = bellScheduleFormat.format(new Date());

        // go through the list of periods until we find a startTime that is greater than or equal to the current time
        for(int index = 0; index < schedule.size(); index++) {
            String startTime = schedule.get(index).getStartTime();

            // This takes the first period in list order whose start is at or after now, not
            // necessarily the earliest one. If every period has already started, no alarm is set.
            if(startTime.compareTo(currentTime) >= 0) {
                // Current and next index are the same here. When the alarm fires, the receiver
                // removes and then re-adds the highlight on that one row.
                setAlarmManager(schedule.get(index).getStartTime(), index, index);
                break;
            }
        }
    }

    /**
     * Returns a Calendar object for the specified time.
     *
     * @param time The time to get the calendar instance for
     * @return A Calendar object for the specified time
     */
    private java.util.Calendar getCalendarFromTime(String time) {
        // split the time
        String timeItems[] = time.split(":");

        // get the hour and minute
        Integer hour = Integer.parseInt(timeItems[0]);
        Integer minutes = Integer.parseInt(timeItems[1]);

        // set the time on today's date
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // The date stays today's. For example, "13:20" gives 13:20:00 on the current day.
        // Milliseconds keep the current value.
        calendar.set(java.util.Calendar.HOUR_OF_DAY, hour);
        calendar.set(java.util.Calendar.MINUTE, minutes);
        calendar.set(java.util.Calendar.SECOND, 0);
        return calendar;
    }

    /**
     * Creates an <code>AlarmManager</code> which invokes a broadcast receiver when an alarm
     * is triggered.
     *
     * @param alarmTime The time the alarm will be set off. Needs to be in the following format {HH:MM}
     * @param highlightedIndex An int representing the index of the highlighted period
     * @param nextHighlightedIndex An int representing the index of the period that needs to be highlighted
     */
    private void setAlarmManager(String alarmTime, int highlightedIndex, int nextHighlightedIndex) {
        // get the calendar for the alarm time
        java.util.Calendar calendar = getCalendarFromTime(alarmTime);

        // create the intent for the alarm
        Intent alarmIntent = new Intent(HIGHLIGHT_CHANGE_FILTER);
        alarmIntent.putExtra(CURRENT_HIGHLIGHTED_PERIOD_INDEX, highlightedIndex);
        alarmIntent.putExtra(NEXT_HIGHLIGHTED_PERIOD_INDEX, nextHighlightedIndex);
        // Extras do not distinguish PendingIntents, so each alarm takes its own request code, and
        // FLAG_UPDATE_CURRENT gives a reused code this call's extras.
        PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(getActivity(), alarmCount++, alarmIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        AlarmHelper.setAlarm(getActivity(), calendar.getTimeInMillis(), pendingAlarmIntent);
    }

    private boolean isActiveBellItem(Period period) {
        String currentTime = bellScheduleFormat.format(new Date());

        // Both bounds are inclusive and the current time is read only to the minute. At 10:00, a
        // period ending at "10:00" and one starting at "10:00" are both active.
        return (currentTime.compareTo(period.getStartTime()) >= 0
                && currentTime.compareTo(period.getEndTime()) <= 0);
    }

    private TextView createPeriodTextView(String period) {
        // create row text (Period #)
        TextView periodText = new TextView(context);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        periodText.setLayoutParams(layoutParams);
        periodText.setPadding(20, 0, 0, 0);
        periodText.setTypeface(null, Typeface.BOLD);
        periodText.setTextColor(TEXT_COLOR);
        periodText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
        periodText.setText(period);

        return periodText;
    }

    /**
     * Creates a TextView containing with the specified time string.
     *
     * @param time The time string to format into a {@link TextView}
     * @return The time string in a {@link TextView}
     */
    private TextView createTimeTextView(String time) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        Date datetime = DateHelper.parseDate(time, bellScheduleFormat);

        TimeView timeText = new TimeView(context);
        timeText.setLayoutParams(layoutParams);
        timeText.setTextColor(TEXT_COLOR);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE);
        timeText.setTime(datetime);

        return timeText;
    }

    private void setSchoolName(String schoolName) {
        tvSchoolName.setText(schoolName);
    }

    private void setDayCycle(String cycle) {
        // beginning textview string
        String startString = getResources().getString(R.string.dashboard_label_cycle);

        // Null or empty becomes a single space, so the label is still shown, followed by two
        // spaces.
        if(cycle == null || cycle.length() <= 0) {
            cycle = " ";
        }

        // example: Cycle: 11
        String cycleString = startString + " " + cycle;
        tvCycleDay.setText(cycleString);
    }

    private void setDayType(String dayType) {
        // beginning textview string
        String startString = getResources().getString(R.string.dashboard_label_daytype);

        // Null or empty becomes a single space, as in setDayCycle.
        if(dayType == null || dayType.length() <= 0) {
            dayType = " ";
        }

        // example: Day: 11
        String dayTypeString = startString + " " + dayType;
        tvDayType.setText(dayTypeString);
    }

    private void setMarkingPeriod(String markingPeriod) {
        // beginning textview string
        String startString = getResources().getString(R.string.dashboard_label_markingperiod);

        // Null or empty becomes a single space, as in setDayCycle.
        if(markingPeriod == null || markingPeriod.length() <= 0) {
            markingPeriod = " ";
        }

        // example: Marking Period: 1
        String markingPeriodString = startString + " " + markingPeriod;
        tvMarkingPeriod.setText(markingPeriodString);
    }

    /**
     * This method is used to display the current Android system date. The date format looks like
     * {@code <label> WeekDay, M/D/YYYY}.
     */
    private void setTodaysDate() {
        // get the date information
        java.util.Calendar calendar =  java.util.Calendar.getInstance();
    	String dayName = "";
    	// Calendar.MONTH is zero-based, so January is 0 and is shown as 1.
    	int adjustedMonth = calendar.get(java.util.Calendar.MONTH) + 1;
    	// DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday. The names are fixed English
    	// regardless of the device locale.
    	switch (calendar.get(java.util.Calendar.DAY_OF_WEEK)) {
		case java.util.Calendar.SUNDAY:
			dayName = "Sunday";
			break;
		case java.util.Calendar.MONDAY:
			dayName = "Monday";
			break;
		case java.util.Calendar.TUESDAY:
			dayName = "Tuesday";
			break;
		case java.util.Calendar.WEDNESDAY:
			dayName = "Wednesday";
			break;
		case java.util.Calendar.THURSDAY:
			dayName = "Thursday";
			break;
		case java.util.Calendar.FRIDAY:
			dayName = "Friday";
			break;
		case java.util.Calendar.SATURDAY:
			dayName = "Saturday";
			break;
		default:
			break;
		}

        // Numbers are not zero-padded, so month 3 and day 5 print as "3/5". Locale.ENGLISH keeps
        // the digits Western.
        tvTodaysDate.setText(String.format(Locale.ENGLISH, "%s %s, %d/%d/%d", getResources().getString(R.string.dashboard_label_date), dayName,
                adjustedMonth, calendar.get(java.util.Calendar.DAY_OF_MONTH), calendar.get(java.util.Calendar.YEAR)));
    }

    @Override
    protected String getFieldValue(int fieldId) {
        // The id must name an EditText in the activity. Otherwise the cast fails or findViewById
        // returns null.
        EditText editText = (EditText) getActivity().findViewById(fieldId);
        return editText.getEditableText().toString();
    }

    /**
     * A broadcast receiver that receives a broadcast when a scheduled alarm goes off. When the alarm
     * goes off the broadcast receiver will attempt to remove the highlight around the old active
     * bell schedule item.
     */
    private BroadcastReceiver onUpdateCurrentScheduleItem = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the highlight-change action is handled. Any other action is ignored.
            if(intent.getAction().equalsIgnoreCase(HIGHLIGHT_CHANGE_FILTER)) {
                Bundle bundle = intent.getExtras();

                // extract the indexes of the highlighted period
                int highlightedIndex = bundle.getInt(CURRENT_HIGHLIGHTED_PERIOD_INDEX);
                int nextHighlightedIndex = bundle.getInt(NEXT_HIGHLIGHTED_PERIOD_INDEX);

                // remove the highlight around the old bell schedule item
                LinearLayout bellScheduleContainer = (LinearLayout) getActivity().findViewById(R.id.dashboard_bellschedule_container);
                AlarmHelper.removeHighlight(bellScheduleContainer, highlightedIndex, PERIOD_TAG);

                // highlight the new period item
                AlarmHelper.highlightPeriod(bellScheduleContainer, nextHighlightedIndex, PERIOD_TAG);
            }
        }

    };

    @Override
    public void onPause() {
        super.onPause();

        for (int requestCode = 0; requestCode < alarmCount; requestCode++) {
            // recreate the pending intent used by the alarm
            Intent intent = new Intent(HIGHLIGHT_CHANGE_FILTER);
            // This matches the alarm's PendingIntent by action and request code alone. The extras
            // set in setAlarmManager play no part in matching, so this bare intent cancels it.
            PendingIntent pendingAlarmIntent = PendingIntent.getBroadcast(getActivity(), requestCode, intent,
                    PendingIntent.FLAG_IMMUTABLE);

            // cancel the pending alarm manager
            AlarmHelper.cancelAlarmByPendingIntent(getActivity(), pendingAlarmIntent);
        }
        alarmCount = 0;

        // close the BroadCastReceiver
        getActivity().unregisterReceiver(onUpdateCurrentScheduleItem);
    }

    @Override
    public void onResume() {
        super.onResume();

        // register the BroadcastReceiver
        highlightPeriodIntentFilter = new IntentFilter();
        highlightPeriodIntentFilter.addAction(HIGHLIGHT_CHANGE_FILTER);
        // The receiver is registered only between onResume and onPause, so getActivity() in
        // onReceive refers to an attached activity. Not exported, so only this app's alarms
        // reach it.
        getActivity().registerReceiver(onUpdateCurrentScheduleItem, highlightPeriodIntentFilter, Context.RECEIVER_NOT_EXPORTED);

        // set again the alarms that onPause cancelled, once the bell schedule tables are built
        if (llBellScheduleContainer.getChildCount() > 0) {
            setPeriodHighlightAlarm(new ArrayList<BellSchedule>(bellSchedules));
        }
    }
}
