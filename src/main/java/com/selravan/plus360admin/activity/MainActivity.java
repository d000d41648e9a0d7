/*
 * Hosts the dashboard: a ViewPager fed by DashboardPagerAdapter, which opens on the page given by
 * EXTRA_INITIAL_ACTIVITY (page 1 when absent). Each page change dismisses the soft keyboard and,
 * when HelpOverlayHelper maps the page's fragment class to a help file, opens HelpOverlayActivity
 * for it. A notification id delivered with the launching or a later intent is stored for other
 * code to read through getNotificationToShow. createIncident switches to page 3 and broadcasts the
 * student id to DisciplineFragment inside this app.
 */
package com.selravan.plus360admin.activity;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.firebase.FirebaseApp;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.adapter.DashboardPagerAdapter;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.fragment.DisciplineFragment;
import com.selravan.plus360admin.service.GCMIntentService;
import com.selravan.plus360admin.util.HelpOverlayHelper;
import com.selravan.plus360admin.util.KeyboardHelper;
import com.zalbenix.android.ioc.annotation.Autowired;

public class MainActivity extends AbstractAuthCodeAwareActivity {

    public static final String EXTRA_INITIAL_ACTIVITY = "INITIAL_ACTIVITY";
    @Autowired
    private AccessControlFacade accessControlFacade;
    private DashboardPagerAdapter dashboardPagerAdapter;
    private ViewPager dashboardViewPager;
    private HelpOverlayHelper helpOverlayHelper;
    /**
     * Stays null unless an intent carried the GCMIntentService notification id extra.
     */
    private String notificationToShow = null;

    private ViewPager.OnPageChangeListener dashboardPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            KeyboardHelper.dismissSoftKeyboard(MainActivity.this);
            Fragment currentFragment = dashboardPagerAdapter.getItem(position);
            showHelpOverlay(currentFragment);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pager_adapter);
        FirebaseApp.initializeApp(MainActivity.this);

        helpOverlayHelper = new HelpOverlayHelper(this);
        dashboardPagerAdapter = new DashboardPagerAdapter(getSupportFragmentManager(), this, accessControlFacade);
        dashboardViewPager = (ViewPager)MainActivity.this.findViewById(R.id.dashboard_pager);
        dashboardViewPager.setAdapter(dashboardPagerAdapter);
        // Without the extra the pager opens on page 1, not page 0.
        dashboardViewPager.setCurrentItem(getIntent().getIntExtra(EXTRA_INITIAL_ACTIVITY, 1));
        // The listener is attached after setting the initial page, so the first page shown does
        // not go through the keyboard and help overlay logic.
        dashboardViewPager.setOnPageChangeListener(dashboardPageChangeListener);

        if (getIntent().hasExtra(GCMIntentService.INTENT_EXTRA_KEY_NOTIFICATION_ID)) {
            setNotificationToShow((getIntent().getStringExtra(GCMIntentService.INTENT_EXTRA_KEY_NOTIFICATION_ID)));
        }
    }

    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);
        // The pager moves to the requested page, or page 1 when absent, even if the intent carries
        // no notification.
        dashboardViewPager.setCurrentItem(newIntent.getIntExtra(EXTRA_INITIAL_ACTIVITY, 1));
        // Example: an intent for page 2 with a notification id stores it; the same id with page 3
        // is ignored and the earlier stored value is kept.
        if (newIntent.getIntExtra(EXTRA_INITIAL_ACTIVITY, 1) == 2 && newIntent.hasExtra(GCMIntentService.INTENT_EXTRA_KEY_NOTIFICATION_ID)) {
            setNotificationToShow((newIntent.getStringExtra(GCMIntentService.INTENT_EXTRA_KEY_NOTIFICATION_ID)));
        }
    }

    private void showHelpOverlay(Fragment fragment) {
        // check to see if a flag exists to specify this fragment should show a help overlay
        String helpOverlayFile = helpOverlayHelper.getHelpOverlayFile(fragment.getClass());
        // if a help overlay file exists then show the overlay activity
        if (helpOverlayFile != null) {
            Intent helpOverlayIntent = new Intent(this, HelpOverlayActivity.class);
            helpOverlayIntent.putExtra(HelpOverlayActivity.INTENT_EXTRA_HELPFILE, helpOverlayFile);
            startActivity(helpOverlayIntent);
        }
    }

    /**
     * Switches to page 3 before broadcasting, so the incident is created on the page that is then
     * visible.
     */
    public void createIncident(String studentId) {
        dashboardViewPager.setCurrentItem(3);
        Intent sendingIntent = new Intent();
        sendingIntent.setAction(DisciplineFragment.ACTION_CREATE_INCIDENT_FOR_STUDENT);
        sendingIntent.putExtra(DisciplineFragment.EXTRA_STUDENT_ID, studentId);
        // Setting the package limits delivery of the broadcast to receivers in this app.
        sendingIntent.setPackage(getPackageName());
        sendBroadcast(sendingIntent);
    }

    public String getNotificationToShow() {
        return this.notificationToShow;
    }

    public void setNotificationToShow(String notificationToShow) {
        this.notificationToShow = notificationToShow;
    }
}
