/*
 * Loads today's schedule for one student on a background thread and draws it as rows of a
 * TableLayout, then arms an alarm so the highlight can move at the next period boundary. The
 * caller executes the task with five arguments in this order: the student id, a Context, a
 * StudentFacade, the target TableLayout and the StudentDetailsActivity. doInBackground stores
 * these in fields and fetches the items, and onPostExecute either shows an error line or builds
 * one TableRow per item through the create* helpers. After the rows are drawn,
 * setScheduleHighlightAlarm works out the next boundary from the current time and passes a
 * broadcast PendingIntent to both the activity and AlarmHelper. An AsyncTask instance runs only
 * once, and every field here is filled during that run.
 */
package com.selravan.plus360admin.ui;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.ScheduleItem;
import com.selravan.plus360admin.util.AlarmHelper;
import com.selravan.plus360admin.util.DateHelper;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.selravan.plus360admin.util.ScheduleItemComparator;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ViewableSimpleSchedule extends AsyncTask<Object, Void, Boolean> {

    /**
     * Schedule times arrive as 24-hour "HH:mm" strings, for example "13:05", and the time cells
     * parse them with this format; Locale.US keeps the digit handling fixed whatever the device
     * locale.
     */
    private final DateFormat simpleScheduleTimeStorageFormat = new SimpleDateFormat("HH:mm", Locale.US);

    /**
     * Period text sizes in sp, chosen by getVariableTextSize from the length of the period name:
     * the shorter the name, the larger the text.
     */
    private final int LONG_PERIOD_TEXT_SIZE = 14;
    private final int MED_PERIOD_TEXT_SIZE = 18;
    private final int SHORT_PERIOD_TEXT_SIZE = 23;
    private final int COURSE_TEXT_SIZE = 14;
    private final int TEACHER_TEXT_SIZE = 12;
    private final int TIME_TEXT_SIZE = 12;
    /**
     * A color resource id rather than a resolved color; createRow passes it to
     * setBackgroundResource to mark the period running now.
     */
    private final int HIGHLIGHTED = R.color.global_highlighted_schedule_item;

    /**
     * Every field below is assigned in doInBackground from the execute arguments and read later on
     * the UI thread in onPostExecute and the helpers it calls.
     */
    private Context context;
    private String studentId;
    private Collection<ScheduleItem> scheduleItems;
    private StudentFacade studentFacade;
    private TableLayout containerView;
    private PreferenceHelper prefHelper;
    private StudentDetailsActivity studentDetailsActivity;
    private String buildingId;
    /**
     * textColor and TEXT_COLOR are read from the same color resource; TEXT_COLOR and
     * LINK_TEXT_COLOR are the two colors createTeacherBlock chooses between.
     */
    private int textColor;
    private int TEXT_COLOR;
    private int LINK_TEXT_COLOR;

    /**
     * Holds any failure from the facade call so that onPostExecute, which runs on the UI thread,
     * can show it instead of drawing rows.
     */
    private Exception asyncTaskException = null;

    @Override
    protected Boolean doInBackground(Object... params) {
        // A null argument ends the task with false before any field is set, and onPostExecute then
        // draws nothing, because asyncTaskException is still null and result is false.
        for (Object param : params) {
            if (param == null)
                return false;
        }
        // The casts depend on the argument order; a value of the wrong type throws
        // ClassCastException here on the worker thread.
        studentId = (String) params[0];
        context = (Context) params[1];
        studentFacade = (StudentFacade) params[2];
        prefHelper = new PreferenceHelper(context);
        buildingId = prefHelper.getString(R.string.pref_key_building_id);
        textColor = context.getResources().getColor(R.color.global_input_text);
        containerView = (TableLayout) params[3];
        studentDetailsActivity = (StudentDetailsActivity) params[4];
        TEXT_COLOR = context.getResources().getColor(R.color.global_input_text);
        LINK_TEXT_COLOR = context.getResources().getColor(R.color.text_link);
        // Only this network or database call is guarded; the task still returns true after a
        // failure, so onPostExecute must check asyncTaskException before it looks at the result.
        try {
            scheduleItems = studentFacade.getScheduleForToday(studentId);
        } catch (Exception exception) {
            this.asyncTaskException = exception;
        }
       return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // On a facade failure a single centered error_403 message is added to the container in
        // place of the rows.
        if (asyncTaskException!=null){
            TextView viewableError=new TextView(context);
            viewableError.setGravity(Gravity.CENTER);
            viewableError.setText(R.string.error_403);
            containerView.addView(viewableError);
        }else{
            // result is false only when an argument was null, and in that case the container is
            // left unchanged.
            if (result) {
                drawSimpleSchedule();
            }
        }

    }

    private void drawSimpleSchedule() {
        // Rows are appended in the collection's own iteration order, so a row's position in the
        // container matches the item's index in setScheduleHighlightAlarm, which copies the same
        // collection in the same order.
        for (ScheduleItem scheduleItem : scheduleItems) {
            containerView.addView(createRow(scheduleItem),
                    new TableLayout.LayoutParams(
                            TableLayout.LayoutParams.FILL_PARENT,
                            TableLayout.LayoutParams.WRAP_CONTENT));
        }
        // The alarm is set only after every row exists, because the indices it carries refer to
        // these rows.
        setScheduleHighlightAlarm(scheduleItems);
    }

    private TableRow createRow(ScheduleItem scheduleItem) {
        TableRow tableRow = new TableRow(context);
        // The highlight is decided once, when the row is built; moving it later is left to the
        // alarm broadcast set up at the end of drawSimpleSchedule.
        if (isActiveScheduleItem(scheduleItem)){
            tableRow.setBackgroundResource(0);
            tableRow.setBackgroundResource(HIGHLIGHTED);
        }else{
            tableRow.setBackgroundResource(0);
            tableRow.setBackgroundResource(R.drawable.table_row_bottom_border);
        }
        // Each row has three cells from left to right: the period name, a stacked
        // course/time/teacher/building block, and the room.
        LinearLayout periodCellLayout = createHorizontalLinearLayout(5, 0, 0, 0, 0);
        periodCellLayout.setGravity(Gravity.CENTER);
        TextView periodView = createPeriodCell(scheduleItem.getPeriod());
        periodCellLayout.addView(periodView);
        tableRow.addView(
                periodCellLayout,
                new TableRow.LayoutParams(
                        TableRow.LayoutParams.FILL_PARENT, TableRow.LayoutParams.FILL_PARENT, 1)
        );
        LinearLayout courseTeacherBlockLayout =
                createHorizontalLinearLayout(7, 0, 0, 0, 0);
        courseTeacherBlockLayout.addView(
                createCourseAndTeacherCell(
                        scheduleItem.getCourseDesc(),
                        scheduleItem.getStaffName(),
                        scheduleItem.getStaffEmail(),
                        scheduleItem.getStartTime(),
                        scheduleItem.getEndTime(),
                        scheduleItem.getBuilding(),
                        scheduleItem.getHomeBuilding()
                )
        );
        tableRow.addView(
                courseTeacherBlockLayout,
                new TableRow.LayoutParams(
                        TableRow.LayoutParams.FILL_PARENT,
                        TableRow.LayoutParams.WRAP_CONTENT
                )
        );
        LinearLayout roomlayoutWrap = createHorizontalLinearLayout(2, 0, 0, 0, 0);
        roomlayoutWrap.addView(
                createRoomCell(
                        scheduleItem.getRoom()
                )
        );
        tableRow.addView(
                roomlayoutWrap,
                new TableRow.LayoutParams(
                        TableLayout.LayoutParams.FILL_PARENT,
                        TableLayout.LayoutParams.WRAP_CONTENT
                )
        );
        // The tag uses the activity's own constant and marks the row as a schedule item; the error
        // TextView from onPostExecute carries no tag.
        tableRow.setTag(StudentDetailsActivity.SCHEDULE_ITEM_TAG);
        return tableRow;
    }


    private TextView createPeriodCell(String period) {
        TextView textView = new TextView(context);
        textView.setPadding(30, 0, 30, 0);
        // The size is chosen from the period as given, before breakPeriodOnHyphen inserts a line
        // break.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getVariableTextSize(period));
        textView.setTextColor(textColor);
        textView.setText(breakPeriodOnHyphen(period));
        return textView;
    }

    /**
     * Example: "P1" has 2 characters and gets 23sp, "Lunch" has 5 and gets 18sp, "Period 10" has 9
     * and gets 14sp.
     */
    private int getVariableTextSize(String period) {
        int currentTextSize = LONG_PERIOD_TEXT_SIZE;
        int lengthOfPeriodName = period.length();
        if (lengthOfPeriodName < 5) {
            currentTextSize = SHORT_PERIOD_TEXT_SIZE;
        } else if (lengthOfPeriodName >= 5 && lengthOfPeriodName < 8) {
            currentTextSize = MED_PERIOD_TEXT_SIZE;
        } else {
            currentTextSize = LONG_PERIOD_TEXT_SIZE;
        }
        return currentTextSize;
    }

    /**
     * Splits only at the first hyphen and keeps the hyphen at the end of the first line, so "1-2"
     * becomes "1-\n2" and "A-B-C" becomes "A-\nB-C".
     */
    private String breakPeriodOnHyphen(String originalPeriod) {
        String period = originalPeriod;
        if (period.contains("-")) {
            int indexOfHyphen = period.indexOf("-");
            // A leading hyphen, as in "-A", gives index 0 and leaves the text as it was, so the
            // first line is never empty.
            if (indexOfHyphen > 0) {
                String firstElement = period.substring(0, indexOfHyphen + 1);
                String secondElement = period.substring(indexOfHyphen + 1);
                period = firstElement + '\n' + secondElement;
            }
        }
        return period;
    }

    /**
     * The parameters named currentBuildingId and assignedBuildingId receive the item's building
     * and home building from createRow.
     */
    private LinearLayout createCourseAndTeacherCell(final String courseDescription,
                                                    final String teacherName,
                                                    final String emailAddress,
                                                    String startTime,
                                                    String endTime,
                                                    String currentBuildingId,
                                                    String assignedBuildingId) {
        // The four blocks are stacked top to bottom in the order they are added: course name, time
        // range, teacher, building.
        LinearLayout baseLayout = createVerticalLinearLayout();

        LinearLayout courseNameImageBlock =
                createCourseNameAndImageBlock(courseDescription, currentBuildingId);
        baseLayout.addView(courseNameImageBlock);
        LinearLayout timeBlock = createTimeBlock(startTime, endTime);
        baseLayout.addView(timeBlock);
        LinearLayout teacherBlock = createTeacherBlock(teacherName, emailAddress);
        baseLayout.addView(teacherBlock);
        LinearLayout courseBldBlock = createCourseBuildingBlock(currentBuildingId,
                assignedBuildingId);
        baseLayout.addView(courseBldBlock);

        // The whole stacked cell becomes the tap target, not only the teacher line, and it is
        // clickable only when createTeacherBlock also draws the name as an underlined link.
        if (emailAddress != null) {
            baseLayout.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // ACTION_SEND with EXTRA_EMAIL set to a one-element array prefills the
                    // recipient, and the chooser lets the user pick the mail app.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(android.content.Intent.EXTRA_EMAIL,
                            new String[]{emailAddress});
                    context.startActivity(
                            Intent.createChooser(intent, "Send mail..."));

                }
            });
        }
        return baseLayout;
    }

    /**
     * The extra right padding here and in createRoomBlock keeps the room value away from the row's
     * right edge.
     */
    private LinearLayout createRoomCell(String room) {
        LinearLayout baseLayout = createVerticalLinearLayout();
        baseLayout.setPadding(0, 0, 10, 0);
        LinearLayout roomBlockLayout = createRoomBlock(room);
        baseLayout.addView(roomBlockLayout);
        return baseLayout;
    }

    private LinearLayout createCourseBuildingBlock(String currentBuildingId,
                                                   String  assignedBuildingId) {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        LinearLayout courseBuildingLayout =  createHorizontalLinearLayout();
        courseBuildingLayout.setOrientation(LinearLayout.HORIZONTAL);
        courseBuildingLayout.setLayoutParams(layoutParams);
        courseBuildingLayout.setPadding(10, 0, 0, 0);
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // The icon size is given in pixels, so its on-screen size depends on the screen density.
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                25, 25);
        LinearLayout horizontalLayout=createHorizontalLinearLayout();

        ImageView imageView = new ImageView(context);
        imageView.setImageDrawable(
                imageView.getResources().getDrawable(R.drawable.black_building_icon));
        imageView.setPadding(0,3,5,0);
        imageView.setLayoutParams(iconParams);
        horizontalLayout.setLayoutParams(imageParams);
        horizontalLayout.setGravity(Gravity.RIGHT);
        horizontalLayout.addView(imageView);
        courseBuildingLayout.setGravity(Gravity.RIGHT);
        // The building icon is shown when the course is held outside the home building
        if(currentBuildingId!=null && assignedBuildingId!=null){
            if(!currentBuildingId.equalsIgnoreCase(assignedBuildingId)){
                courseBuildingLayout.addView(horizontalLayout);
            }
        }
        else{
            // Without both ids the item's building is compared, case-sensitively, with the
            // building id stored in preferences; example: stored "B1" and item building null show
            // the icon, because "B1".equals(null) is false.
            if(!buildingId.equals(currentBuildingId)){
                courseBuildingLayout.addView(horizontalLayout);
            }
        }
        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        TextView textView = new TextView(context);
        textView.setLayoutParams(textParams);
        textView.setGravity(Gravity.RIGHT);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, COURSE_TEXT_SIZE);
        textView.setTextColor(textColor);
        // A null building shows as empty text, so the cell still takes up its place in the row.
        textView.setText(currentBuildingId==null?"":currentBuildingId);
        courseBuildingLayout.addView(textView);
        return courseBuildingLayout;
    }

    /**
     * Builds only the course name line; it shows on a single line and long names are cut with an
     * ellipsis at the end.
     */
    private LinearLayout createCourseNameAndImageBlock(String courseDescription,String currentBuildingId) {
        LinearLayout courseLayout = createHorizontalLinearLayout();
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        TextView courseView = new TextView(context);
        courseView.setPadding(10, 0, 0, 0);
        courseView.setLayoutParams(linearParams);
        courseView.setTextSize(TypedValue.COMPLEX_UNIT_SP, COURSE_TEXT_SIZE);
        courseView.setTextColor(textColor);
        courseView.setText(courseDescription);
        courseView.setEllipsize(TextUtils.TruncateAt.END);
        courseView.setSingleLine(true);
        courseView.setLines(1);
        courseLayout.addView(courseView);
        return courseLayout;
    }


    private LinearLayout createTeacherBlock(final String teacherName, final String emailAddress) {

        LinearLayout teacherLayout = createVerticalLinearLayout();
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        TextView teacherView = new TextView(context);
        teacherView.setEllipsize(TextUtils.TruncateAt.END);
        teacherView.setPadding(10, 0, 0, 0);
        teacherView.setLayoutParams(linearParams);
        teacherView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEACHER_TEXT_SIZE);
        teacherView.setTextColor(textColor);
        teacherLayout.addView(teacherView);
        // An email address turns the name into an underlined link in LINK_TEXT_COLOR, which
        // matches the click listener added in createCourseAndTeacherCell; without one the name is
        // plain text in TEXT_COLOR.
        if (emailAddress != null) {
            SpannableString content = new SpannableString(teacherName);
            content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
            teacherView.setText(content);
            teacherView.setTextColor(LINK_TEXT_COLOR);
        } else {
            teacherView.setText(teacherName);
            teacherView.setTextColor(TEXT_COLOR);
        }
        return teacherLayout;
    }

    /**
     * A bold "Room " label followed by the room value with a 10px left margin, both at the course
     * text size.
     */
    private LinearLayout createRoomBlock(String room) {
        LinearLayout roomLayout = createHorizontalLinearLayout();
        roomLayout.setPadding(0, 0, 10, 0);
        TextView roomTitle = new TextView(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        roomTitle.setLayoutParams(linearParams);
        roomTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, COURSE_TEXT_SIZE);
        roomTitle.setTextColor(textColor);
        roomTitle.setText("Room ");
        roomTitle.setTypeface(null, Typeface.BOLD);
        roomLayout.addView(roomTitle);

        TextView roomView = new TextView(context);
        LinearLayout.LayoutParams roomParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        roomParams.setMargins(10, 0, 0, 0);
        roomView.setLayoutParams(roomParams);
        roomView.setTextSize(TypedValue.COMPLEX_UNIT_SP, COURSE_TEXT_SIZE);
        roomView.setTextColor(textColor);
        roomView.setText(room);
        roomLayout.addView(roomView);
        return roomLayout;
    }

    private LinearLayout createTimeBlock(String startTime, String endTime) {
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        LinearLayout timeLayout =createHorizontalLinearLayout();
        timeLayout.setOrientation(LinearLayout.HORIZONTAL);
        timeLayout.setPadding(10, 0, 0, 0);
        timeLayout.setLayoutParams(linearParams);

        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        // TimeView is a view type from this package; it receives the Date parsed from the stored
        // "HH:mm" string, and only the start view is given the "h:mm" pattern here.
        TimeView startTimeView =new TimeView(context);
        startTimeView.setLayoutParams(timeParams);
        startTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TIME_TEXT_SIZE);
        startTimeView.setTextColor(textColor);
        startTimeView.setFormat12Hour("h:mm");
        startTimeView.setTime(DateHelper.parseDate(startTime, simpleScheduleTimeStorageFormat));
        timeLayout.addView(startTimeView);

        TextView dashView = new TextView(context);
        dashView.setLayoutParams(timeParams);
        dashView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TIME_TEXT_SIZE);
        dashView.setTextColor(textColor);
        dashView.setText(" - ");
        timeLayout.addView(dashView);

        TimeView endTimeView =new TimeView(context);
        endTimeView.setLayoutParams(timeParams);
        endTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TIME_TEXT_SIZE);
        endTimeView.setTextColor(textColor);
        endTimeView.setTime(DateHelper.parseDate(endTime, simpleScheduleTimeStorageFormat));
        timeLayout.addView(endTimeView);
        return timeLayout;
    }


    private LinearLayout createVerticalLinearLayout() {
        LinearLayout verticalLinearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        verticalLinearLayout.setLayoutParams(linearParams);
        verticalLinearLayout.setOrientation(LinearLayout.VERTICAL);
        return verticalLinearLayout;
    }

    /**
     * Margins are in pixels; the no-argument overload below gives weight 0 and no margins.
     */
    private LinearLayout createHorizontalLinearLayout(float weight, int left, int top, int right,
                                                      int bottom) {
        LinearLayout horizontalLinearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT,
                weight);
        linearParams.setMargins(left, top, right, bottom);
        horizontalLinearLayout.setLayoutParams(linearParams);
        horizontalLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        return horizontalLinearLayout;
    }

    private LinearLayout createHorizontalLinearLayout() {
        return createHorizontalLinearLayout(0, 0, 0, 0, 0);
    }
    /**
     * The collection is copied into a list so items can be reached by index; currentPeriodIndex
     * goes up once per item in both branches, so it always equals the index of the item being
     * checked.
     */
    private void setScheduleHighlightAlarm(Collection<ScheduleItem> scheduleItems) {
        List<ScheduleItem> scheduleList = new ArrayList<ScheduleItem>();
        boolean foundAnActiveSchedule = false;
        for (ScheduleItem item : scheduleItems) {
            scheduleList.add(item);
        }
        int currentPeriodIndex = -1;
        for (ScheduleItem item : scheduleList) {
            if (isActiveScheduleItem(item)) {
                foundAnActiveSchedule = true;
                currentPeriodIndex++;
                // Example: items 08:00-08:50, 09:00-09:50 and 10:00-10:50 at 09:10 make item 1
                // active, so an alarm for 10:00 carries (1, 2); an active last item sets no alarm,
                // since nothing follows it.
                if (currentPeriodIndex + 1 < scheduleList.size()) {
                    setAlarmManager((scheduleList.get(currentPeriodIndex + 1)).getStartTime(),
                            currentPeriodIndex, currentPeriodIndex + 1);
                }
            } else {
                currentPeriodIndex++;
            }
        }
        // Between periods, for example at 09:55 in the example above, or before the first or after
        // the last item, no item is active and the fallback looks at start times alone.
        if (!foundAnActiveSchedule) {
            scheduleAlarmForNextScheduleItem(scheduleList);
        }
    }

    private void scheduleAlarmForNextScheduleItem(List<ScheduleItem> scheduleItems) {
        // The list is sorted in place, and the loop relies on that order when it compares each
        // item with the one after it.
        Collections.sort(scheduleItems, new ScheduleItemComparator());
        Calendar cal = Calendar.getInstance();
        // Seconds are cleared so that now lines up with getCalendarFromTime, which also sets the
        // seconds to zero.
        cal.set(Calendar.SECOND, 0);
        int currentPeriodIndex = -1;
        for (ScheduleItem item : scheduleItems) {
            // A started item whose next item has not started yet sets an alarm for that next item,
            // so with starts at 08:00, 09:00 and 10:00 and the time 09:30, one call goes out for
            // (1, 2), and none once every item has started. Before the first start, the alarm
            // (0, 0) highlights the first item when it begins.
            if (cal.compareTo(getCalendarFromTime(item.getStartTime())) >= 0) {
                currentPeriodIndex++;
                if (currentPeriodIndex + 1 < scheduleItems.size() && cal.compareTo(
                        getCalendarFromTime(scheduleItems.get(currentPeriodIndex + 1).getStartTime())) < 0) {
                    setAlarmManager(scheduleItems.get(currentPeriodIndex + 1).getStartTime(),
                            currentPeriodIndex, currentPeriodIndex + 1);
                }
            } else {
                currentPeriodIndex++;
                // Only the first item can set an alarm in this branch; later items that have not
                // started only move the index forward.
                if (currentPeriodIndex == 0) {
                    setAlarmManager(item.getStartTime(), 0, 0);
                }
            }
        }
    }

    /**
     * Gives today's date at the given hour and minute with the seconds at zero; "9:05" works as
     * well as "09:05", but a string with no colon throws ArrayIndexOutOfBoundsException and a
     * non-numeric part throws NumberFormatException, and neither is caught here.
     */
    private Calendar getCalendarFromTime(String time) {
        String[] timeParts = time.split(":");
        Integer hour = Integer.parseInt(timeParts[0]);
        Integer min = Integer.parseInt(timeParts[1]);
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, min);
        cal.set(Calendar.SECOND, 0);
        Log.v("custom", "time set: " + hour + ":" + min);
        return cal;
    }

    /**
     * Request code 0 and the same action are used on every call, and FLAG_UPDATE_CURRENT gives an
     * existing PendingIntent this call's indices. The PendingIntent is handed to the activity so
     * it can cancel the alarm, and only then is the alarm set.
     */
    @SuppressLint("SimpleDateFormat")
    private void setAlarmManager(String nextItemStartTime, int currentIndex, int nextIndex) {
        // The alarm time is today at the next item's start, built from the current date by
        // getCalendarFromTime.
        Calendar newTime = getCalendarFromTime(nextItemStartTime);
        Intent intent = new Intent(StudentDetailsActivity.ALARM_PERIOD_HIGHLIGHT_FILTER);
        // The indices are positions in the list the caller is iterating, which match the row
        // positions in the container; the pair (0, 0) is the one used before the first item
        // starts.
        intent.putExtra(StudentDetailsActivity.CURRENT_HIGHLIGHTED_PERIOD_INDEX, currentIndex);
        intent.putExtra(StudentDetailsActivity.NEXT_HIGHLIGHTED_PERIOD_INDEX, nextIndex);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        studentDetailsActivity.setPendingIntentForCancel(sender);
        AlarmHelper.setAlarm(context, newTime.getTimeInMillis(), sender);
    }

    @SuppressLint("SimpleDateFormat")
    private boolean isActiveScheduleItem(ScheduleItem scheduleItem) {
        boolean result = false;
        // Formatting now as "HH:mm" and parsing it back places now and both item times on the same
        // day and drops the seconds, so only hours and minutes are compared.
        DateFormat format = new SimpleDateFormat("HH:mm", Locale.US);
        Date currentDate = new Date();
        try {
            String currentDateString = format.format(currentDate);
            long currentDateMilli = format.parse(currentDateString).getTime();
            long startMilli = format.parse(scheduleItem.getStartTime()).getTime();
            long endMilli = format.parse(scheduleItem.getEndTime()).getTime();
            // Both ends are inclusive: an item ending at "09:50" is still active at 09:50, and a
            // start later than the end, such as 22:00-01:00, can never match.
            if (currentDateMilli >= startMilli && currentDateMilli <= endMilli) {
                result = true;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }
}
