/*
 * Dashboard panel that lists student attendance in a drawer and loads the list only when that
 * drawer is opened. On attach it registers a receiver for the drawer-open broadcast whose action
 * ends in this drawer's view id; the first broadcast unregisters it and runs a background task
 * that builds an AttendanceAdapter from the injected DashboardFacade. The task's success callback
 * hides the placeholder, sets the adapter, fills the header count and shows the content. Tapping a
 * row opens StudentDetailsActivity for that student. A shared flag records whether the receiver is
 * registered so detach does not unregister it twice.
 */
package com.selravan.plus360admin.view;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.adapter.AttendanceAdapter;
import com.selravan.plus360admin.facade.DashboardFacade;
import com.selravan.plus360admin.model.dto.StudentAttendanceRecord;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.ui.CustomDrawer;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.zalbenix.android.ioc.annotation.Autowired;
import com.zalbenix.android.ioc.util.InjectorUtil;

public class DashboardAttendanceView extends LinearLayout {

    /**
     * Filled by InjectorUtil.inject in init, before any background task can use it.
     */
    @Autowired
    private DashboardFacade dashboardFacade;

    /**
     * unregisterReceiver throws IllegalArgumentException for a receiver that is not registered, so
     * detach and the receiver check this flag; attach sets it each time.
     */
    private boolean drawerOpenReceiverRegistered = true;

    public DashboardAttendanceView(Context context) {
        super(context);
        init(context);
    }

    public DashboardAttendanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * defStyleAttr is not passed on to the superclass.
     */
    public DashboardAttendanceView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        // Injection runs before inflation, so fields are set by the time child views exist.
        InjectorUtil.inject(this);
        inflate(context, R.layout.activity_dashboard_attendance, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter intentFilter = new IntentFilter();
        // The action is the drawer-open action, "_" and the numeric id of the attendance drawer,
        // so opens of other drawers do not match.
        intentFilter.addAction(CustomDrawer.ACTION_OPEN_DRAWER + "_" + R.id.dashboard_customdrawer_attendance);
        getContext().registerReceiver(drawerOpenReceiver, intentFilter,
                Context.RECEIVER_EXPORTED);
        // Registered again on every attach, so after returning to the dashboard the next drawer
        // open rebuilds the adapter.
        drawerOpenReceiverRegistered = true;

        // refresh the adapter when we return
        ListView listView = (ListView) findViewById(R.id.attendance_list);
        // The adapter is null until the first drawer open; once set, checkForUpdates refreshes it
        // when the view returns to the window.
        if (listView.getAdapter() != null) {
            ((AttendanceAdapter) listView.getAdapter())
                    .checkForUpdates();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (drawerOpenReceiverRegistered) {
            getContext().unregisterReceiver(drawerOpenReceiver);
            drawerOpenReceiverRegistered = false;
        }
    }

    private BroadcastReceiver drawerOpenReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering first makes loading happen once per attach; later opens of the drawer
            // do nothing.
            getContext().unregisterReceiver(drawerOpenReceiver);
            drawerOpenReceiverRegistered = false;

            ViewGroup parent = (ViewGroup) findViewById(R.id.attendance_list_placeholder)
                    .getParent();
            // The context must be a FragmentActivity, or this cast throws ClassCastException.
            FragmentActivity fa = (FragmentActivity) getContext();
            ErrorHandlingAsyncTask<Void, Void, AttendanceAdapter> task = new ErrorHandlingAsyncTask<Void, Void, AttendanceAdapter>(
                    fa, parent) {

                @Override
                protected AttendanceAdapter doInBackgroundAndCatchError(
                        Void... params) {
                    // Runs in the task's background step; the click listener is passed in so rows
                    // route taps back to this view.
                    return new AttendanceAdapter(DashboardAttendanceView.this.getContext(),
                            dashboardFacade, studentClickListener);
                }

                @Override
                protected void onPostExecuteSuccess(
                        AttendanceAdapter result) {
                    findViewById(R.id.attendance_list_placeholder)
                    .setVisibility(View.GONE);
                    ListView attendanceList = (ListView) findViewById(R.id.attendance_list);
                    attendanceList.setAdapter(result);
                    TextView count = (TextView) DashboardAttendanceView.this
                            .findViewById(R.id.attendance_header_count);
                    // The header shows one less than the adapter count, e.g. 11 rows show 10.
                    count.setText(String.valueOf(result.getCount() - 1));
                    DashboardAttendanceView.this.findViewById(
                            R.id.attendance_list_content).setVisibility(VISIBLE);
                }

            };
            task.execute();
        }

    };

    private OnClickListener studentClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // The adapter maps the parent of the tapped view back to its record; a null result
            // makes the tap do nothing.
            StudentAttendanceRecord item = ((AttendanceAdapter) ((ListView) DashboardAttendanceView.this
                    .findViewById(R.id.attendance_list)).getAdapter())
                    .getItem((View) v.getParent());
            Activity context = (Activity) DashboardAttendanceView.this.getContext();
            if (item != null) {
                Intent intent = AccessControlUtil.createScreenTransitionIntent(
                        context,
                        StudentDetailsActivity.class);
                intent.putExtra(
                        StudentDetailsActivity.INTENT_STUDENT_LOOKUP_KEY_EXTRA,
                        item.getStudentId());
                // Request code 0; the slide animations replace the default transition for this
                // start.
                context.startActivityForResult(intent, 0);
                context.overridePendingTransition(
                        R.anim.slideup_animation,
                        R.anim.slidedown_animation);
            }
        }
    };

}
