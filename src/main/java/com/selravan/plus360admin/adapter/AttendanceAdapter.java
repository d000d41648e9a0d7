/*
 * Shows today's student attendance for the building id saved in preferences, one row per record
 * with a "last, first" name and an attendance code. The constructor loads the data through
 * checkForUpdates, and the owner can call it again to reload once the calendar day changes. Each
 * row's name label forwards taps to the supplied listener, and getItem(View) maps a row back to
 * its record through the position kept in that row's ViewHolder.
 */
package com.selravan.plus360admin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.DashboardFacade;
import com.selravan.plus360admin.model.dto.StudentAttendanceRecord;
import com.selravan.plus360admin.util.PreferenceHelper;

import java.util.Calendar;
import java.util.Collection;

public class AttendanceAdapter extends ArrayAdapter<StudentAttendanceRecord> {

    private static final String NAME_FORMAT = "%s, %s";

    private Context context;
    private DashboardFacade dashboardFacade;
    private View.OnClickListener studentClickListener;

    /**
     * Month and day of the last load; -1 matches no real date, so the constructor's first
     * checkForUpdates always loads.
     */
    private int displayMonth = -1;
    private int displayDay = -1;

    public AttendanceAdapter(final Context context,
                             final DashboardFacade dashboardFacade,
                             final View.OnClickListener studentClickListener) {
        super(context, 0);
        this.context = context;
        this.dashboardFacade = dashboardFacade;
        this.studentClickListener = studentClickListener;
        checkForUpdates();
    }

    /**
     * The view must carry the ViewHolder tag that getView sets, which means the row view itself
     * rather than one of its children.
     */
    public StudentAttendanceRecord getItem(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        return getItem(holder.position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StudentAttendanceRecord record = getItem(position);

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            convertView = vi.inflate(R.layout.list_item_attendance, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.list_item_attendance_name);
            holder.code = (TextView) convertView.findViewById(R.id.list_item_attendance_code);
            holder.name.setOnClickListener(studentClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The null item appended by checkForUpdates is drawn as a blank final row with its own
        // background; the background is set on both branches because a recycled row may have held
        // either kind.
        if (record == null) {
            holder.name.setText("");
            holder.code.setText("");
            convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white_overscroll));
        } else {
            holder.name.setText(String.format(NAME_FORMAT, record.getLastName(), record.getFirstName()));
            holder.code.setText(record.getAttCode());
            convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.table_row_bottom_border));
        }

        // Refreshed on every bind, since a recycled row may have shown another position.
        holder.position = position;


        return convertView;
    }

    private static class ViewHolder {
        public TextView code;
        public TextView name;
        public int position;
    }

    public void checkForUpdates() {
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        // Only month and day are compared: after a load on 5 March, a later call on 5 March does
        // nothing, while a call on 6 March clears and reloads.
        if (month != displayMonth || day != displayDay) {
            displayMonth = month;
            displayDay = day;

            PreferenceHelper prefHelper = new PreferenceHelper(context);
            String buildingId = prefHelper.getString(R.string.pref_key_building_id);
            // Throws NumberFormatException if the stored building id is missing or is not an
            // integer.
            int buildingIdAsInt = Integer.parseInt(buildingId);

            clear();
            Collection<StudentAttendanceRecord> records = dashboardFacade.getAttendance(buildingIdAsInt);
            for (StudentAttendanceRecord record : records) {
                add(record);
            }
            add(null);
        }
    }
}
