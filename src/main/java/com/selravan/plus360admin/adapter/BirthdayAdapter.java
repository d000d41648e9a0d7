/*
 * Lists the students whose birthdays the cache returns, one row each with a "last, first" name,
 * the current age and the grade. The constructor fills the list through checkForUpdates, which
 * reloads only when the calendar day has changed since the last load. Name labels forward taps to
 * the supplied listener, and getItem(View) recovers the student from the ViewHolder position
 * stored on a row.
 */
package com.selravan.plus360admin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.model.Student;
import com.selravan.plus360admin.util.DateHelper;

import java.util.Calendar;
import java.util.List;

public class BirthdayAdapter extends ArrayAdapter<Student> {

    private static final String NAME_FORMAT = "%s, %s";

    private Context context;
    private CacheDao cacheDao;
    private View.OnClickListener studentClickListener;

    /**
     * -1 never equals a real month or day, so the constructor's first check always loads.
     */
    private int displayMonth = -1;
    private int displayDay = -1;

    public BirthdayAdapter(final Context context,
                           final CacheDao cacheDao,
                           final View.OnClickListener studentClickListener) {
        super(context, 0);
        this.cacheDao = cacheDao;
        this.context = context;
        this.studentClickListener = studentClickListener;
        checkForUpdates();
    }

    /**
     * Expects the row view returned by getView, since that is the only view given a ViewHolder
     * tag.
     */
    public Student getItem(View view) {
        ViewHolder holder = (ViewHolder) view.getTag();
        return getItem(holder.position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Student student = getItem(position);

        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            convertView = vi.inflate(R.layout.list_item_birthday, null);
            holder = new ViewHolder();
            holder.name = (TextView) convertView.findViewById(R.id.list_item_birthday_name);
            holder.age = (TextView) convertView.findViewById(R.id.list_item_birthday_age);
            holder.grade = (TextView) convertView.findViewById(R.id.list_item_birthday_grade);
            holder.name.setOnClickListener(studentClickListener);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The null item appended by checkForUpdates becomes a blank final row whose texts are a
        // single space; the background is reset on both branches because a recycled row may have
        // held either kind.
        if (student == null) {
            holder.name.setText(" ");
            holder.age.setText(" ");
            holder.grade.setText(" ");
            convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.white_overscroll));
        } else {
            holder.name.setText(String.format(NAME_FORMAT, student.getLastName(), student.getFirstName()));

            // Age is recomputed from the birthday on every bind.
            int age = DateHelper.calculateAge(student.getBirthday());
            holder.age.setText(String.valueOf(age));
            holder.grade.setText(student.getGrade());

            convertView.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.table_row_bottom_border));
        }

        // Kept current on each bind so getItem(View) maps a recycled row to its new student.
        holder.position = position;


        return convertView;
    }

    private static class ViewHolder {
        public TextView age;
        public TextView grade;
        public TextView name;
        public int position;
    }

    public void checkForUpdates() {
        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        // Compares month and day only: a load on 5 March is kept for later calls that day and
        // replaced by a fresh load on 6 March.
        if (month != displayMonth || day != displayDay) {
            displayMonth = month;
            displayDay = day;
            clear();
            List<Student> students = cacheDao.getBirthdays();
            for (Student student : students) {
                add(student);
            }
            add(null);
        }
    }
}
