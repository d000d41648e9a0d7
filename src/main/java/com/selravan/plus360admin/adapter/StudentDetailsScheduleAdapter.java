/*
 * Shows one student's full schedule as list rows. The constructor reads the current building's
 * name once, using the building id stored in preferences and the cache, then loads every schedule
 * item from the facade. getView then fills a reused row for each item. A row shows an icon when
 * its building differs from that stored name. The teacher name becomes an underlined link that
 * opens a mail chooser when the item has a staff email.
 */
package com.selravan.plus360admin.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.ScheduleItem;
import com.selravan.plus360admin.util.PreferenceHelper;

import java.util.Collection;

import org.springframework.util.StringUtils;

/**
 * Adapter for the student details full schedule.  Shows room, building and period/class info.
 */

public class StudentDetailsScheduleAdapter extends ArrayAdapter<ScheduleItem> {

    private int TEXT_COLOR;
    private int LINK_TEXT_COLOR;
    
	private StudentFacade mStudentFacade;
	private String mBuildingName;
	
	public StudentDetailsScheduleAdapter(Context context, String studentPersonId, StudentFacade studentFacade, CacheDao cacheDao) {
		super(context, 0);
		// The building id comes from preferences, and only its name is kept, for comparing with
		// each item's building in getView.
		String buildingNumber = new PreferenceHelper(context).getString(R.string.pref_key_building_id);
		// The cache must return a building for this id, because the name is read straight from the
		// result.
		mBuildingName = cacheDao.getBuilding(buildingNumber).getBuildingName();
		mStudentFacade = studentFacade;
        // Both colors are resolved once here, so getView only applies them; TEXT_COLOR undoes the
        // link color on reused rows.
        TEXT_COLOR = context.getResources().getColor(R.color.global_input_text);
        LINK_TEXT_COLOR = context.getResources().getColor(R.color.text_link);
        
		// The schedule is fetched while the adapter is being built, and rows keep the order the
		// collection iterates in.
		Collection<ScheduleItem> items = mStudentFacade.getFullSchedule(studentPersonId);
		for (ScheduleItem item: items) {
			this.add(item);
		}
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ScheduleItem item = getItem(position);
		ViewHolder holder;
	
		// A new row is inflated and its views are looked up only once and stored in the tag; a
		// reused row takes them back from the tag.
		if(convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_schedule, null);
			holder = new ViewHolder();
			holder.tvPeriod = (TextView) convertView.findViewById(R.id.studentdetails_fullschedule_period);
			holder.tvCourseName = (TextView)convertView.findViewById(R.id.studentdetails_fullschedule_coursename);
			holder.tvTeacher = (TextView)convertView.findViewById(R.id.studentdetails_fullschedule_teacher);
			holder.tvCourseDesc = (TextView)convertView.findViewById(R.id.studentdetails_fullschedule_coursedescription);
			holder.tvDays = (TextView)convertView.findViewById(R.id.studentdetails_fullschedule_days);
			holder.tvRoom = (TextView)convertView.findViewById(R.id.studentdetails_fullschedule_room);
			holder.altBuilding = (ImageView) convertView.findViewById(R.id.studentdetails_building_icon);
			holder.tvCourseBuilding = (TextView)convertView.findViewById(R.id.studentdetails_fullschedule_coursebuilding);
			convertView.setTag(holder);
		}
		else {
			holder = (ViewHolder)convertView.getTag();
		}
		holder.tvPeriod.setText(item.getPeriod());
		// The course-name view gets the course description and the description view gets the
		// section.
		holder.tvCourseName.setText(item.getCourseDesc());
		holder.tvCourseDesc.setText(item.getCourseSection());
		holder.tvRoom.setText(item.getRoom());
		holder.tvDays.setText(item.getCycles());
		// A null building becomes "", so equals can't fail; for example, a null building against a
		// stored "North" gives "" ≠ "North", and the icon shows.
		final String buildingName = item.getBuilding() == null ? "" : item.getBuilding();
		holder.tvCourseBuilding.setText(buildingName);
		// Visibility is set in both branches because a reused row keeps whatever its last item
		// set.
		if (!buildingName.equals(mBuildingName)) {
		    // offsite building
            holder.altBuilding.setVisibility(View.VISIBLE);
		}
		else {
            holder.altBuilding.setVisibility(View.GONE);
		}
		final String email = item.getStaffEmail();
		// hasText is false for null, "" or whitespace such as " ", so those rows show plain
		// teacher text.
		if(StringUtils.hasText(email))
        {
		    // The underline spans the whole staff name, from 0 to its length, to mark it as a
		    // link.
		    SpannableString content = new SpannableString(item.getStaffName());
		    content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        	    holder.tvTeacher.setText(content);
        	    holder.tvTeacher.setTextColor(LINK_TEXT_COLOR);
        	    holder.tvTeacher.setOnClickListener(new View.OnClickListener(){
     			@Override
     			public void onClick(View v) {
     			    // A plain-text ACTION_SEND with EXTRA_EMAIL as a one-entry array fills the
     			    // recipient, and the chooser lets the user pick the mail app.
     			    Intent i = new Intent(Intent.ACTION_SEND);
     			    i.setType("text/plain");
     			    i.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
     			    getContext().startActivity(Intent.createChooser(i, "Send mail..."));
     			}
         	    });
        }
		else
		{
		    // Color and listener are both reset, so a row that showed a link before no longer
		    // opens mail.
		    holder.tvTeacher.setText(item.getStaffName());
		    holder.tvTeacher.setTextColor(TEXT_COLOR);
		    holder.tvTeacher.setOnClickListener(null);
		}
		return convertView;
	}

	private static class ViewHolder
	{
		TextView tvPeriod;
		TextView tvCourseName;
		TextView tvTeacher;
		TextView tvCourseDesc;
		TextView tvDays;
		TextView tvRoom;
		ImageView altBuilding; // alternate building if not in local
		TextView tvCourseBuilding;
	}
}
