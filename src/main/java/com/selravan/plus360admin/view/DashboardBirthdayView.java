/*
 * Dashboard panel that lists student birthdays in a drawer and fills the list only when that
 * drawer is first opened. Attaching registers a receiver for the drawer-open broadcast tagged with
 * this drawer's view id; the first broadcast unregisters it and starts a background task that
 * builds a BirthdayAdapter from the injected CacheDao, and on success the list gets the adapter,
 * the placeholder is hidden and the content shown. Tapping a row starts StudentDetailsActivity for
 * that student. A flag shared by attach, detach and the receiver keeps unregisterReceiver from
 * running twice.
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

import androidx.fragment.app.FragmentActivity;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.StudentDetailsActivity;
import com.selravan.plus360admin.adapter.BirthdayAdapter;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.ui.CustomDrawer;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.zalbenix.android.ioc.annotation.Autowired;
import com.zalbenix.android.ioc.util.InjectorUtil;

public class DashboardBirthdayView extends LinearLayout {

    /**
     * Set by InjectorUtil.inject in init and handed to the adapter built in the background task.
     */
    @Autowired
    private CacheDao cacheDao;

    /**
     * Tracks registration because unregistering a receiver that is not registered throws
     * IllegalArgumentException.
     */
    private boolean drawerOpenReceiverRegistered = true;

    public DashboardBirthdayView(Context context) {
        super(context);
        init(context);
    }

    public DashboardBirthdayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DashboardBirthdayView(Context context, AttributeSet attrs,
            int defStyleAttr) {
        // defStyleAttr is dropped here.
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        InjectorUtil.inject(this);
        inflate(context, R.layout.activity_dashboard_birthday, this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter
                .addAction(CustomDrawer.ACTION_OPEN_DRAWER + "_" + R.id.dashboard_customdrawer_birthday);
        getContext().registerReceiver(drawerOpenReceiver, intentFilter,
                Context.RECEIVER_EXPORTED);
        // Set on every attach, so re-attaching re-arms the lazy load for the next drawer open.
        drawerOpenReceiverRegistered = true;

        // refresh the adapter when we return
        ListView listView = (ListView) findViewById(R.id.birthday_list);
        // No adapter exists before the first load; afterwards checkForUpdates refreshes it on
        // re-attach.
        if (listView.getAdapter() != null) {
            ((BirthdayAdapter) listView.getAdapter())
                    .checkForUpdates();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The receiver may already have unregistered itself on the first drawer open.
        if (drawerOpenReceiverRegistered) {
            getContext().unregisterReceiver(drawerOpenReceiver);
            drawerOpenReceiverRegistered = false;
        }
    }

    private BroadcastReceiver drawerOpenReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Unregistering before loading means further drawer opens during this attach do not
            // rebuild the list.
            getContext().unregisterReceiver(drawerOpenReceiver);
            drawerOpenReceiverRegistered = false;

            // Throws ClassCastException if the view is not hosted by a FragmentActivity.
            FragmentActivity fa = (FragmentActivity) getContext();
            ViewGroup parent = (ViewGroup) findViewById(R.id.birthday_list_placeholder)
                    .getParent();
            ErrorHandlingAsyncTask<Void, Void, BirthdayAdapter> task = new ErrorHandlingAsyncTask<Void, Void, BirthdayAdapter>(
                    fa, parent) {

                @Override
                protected BirthdayAdapter doInBackgroundAndCatchError(
                        Void... params) {
                    // The adapter is built in the task's background step and keeps the click
                    // listener for its rows.
                    return new BirthdayAdapter(DashboardBirthdayView.this.getContext(),
                            cacheDao, studentClickListener);
                }

                @Override
                protected void onPostExecuteSuccess(BirthdayAdapter result) {
                    // Unlike the attendance panel, no count header is filled here.
                    ListView birthdayList = ((ListView) DashboardBirthdayView.this.findViewById(R.id.birthday_list));
                    birthdayList.setAdapter(result);
                    DashboardBirthdayView.this.findViewById(R.id.birthday_list_placeholder)
                            .setVisibility(View.GONE);
                    DashboardBirthdayView.this.findViewById(
                            R.id.birthday_list_content).setVisibility(VISIBLE);
                }
            };

            task.execute();
        }
    };

    private OnClickListener studentClickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // getItem receives the parent of the tapped view and returns its Student, or null, in
            // which case nothing opens.
            Student item = ((BirthdayAdapter) ((ListView) DashboardBirthdayView.this
                    .findViewById(R.id.birthday_list)).getAdapter())
                    .getItem((View) v.getParent());
            Activity context = (Activity) DashboardBirthdayView.this.getContext();
            if (item != null) {
                Intent intent = AccessControlUtil.createScreenTransitionIntent(
                        context,
                        StudentDetailsActivity.class);
                intent.putExtra(
                        StudentDetailsActivity.INTENT_STUDENT_LOOKUP_KEY_EXTRA,
                        item.getStudentId());
                // Request code 0, followed by the slide-up and slide-down transition.
                context.startActivityForResult(intent, 0);
                context.overridePendingTransition(
                        R.anim.slideup_animation,
                        R.anim.slidedown_animation);
            }
        }
    };

}
