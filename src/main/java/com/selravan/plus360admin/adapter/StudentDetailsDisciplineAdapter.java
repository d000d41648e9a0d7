/*
 * Binds a student's discipline incidents, fetched once from DisciplineFacade in the constructor,
 * into recycled list_item_discipline rows. getView reuses a ViewHolder from the row tag, converts
 * the stored date to display form and parses the stored time into a Date for the TimeView, then
 * fills in incident code, building description and building id.
 */
package com.selravan.plus360admin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.DisciplineFacade;
import com.selravan.plus360admin.model.dto.IncidentResponse;
import com.selravan.plus360admin.ui.TimeView;
import com.selravan.plus360admin.util.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Extends ArrayAdapter<IncidentResponse> to display discipline incident details for a student.
 */
public class StudentDetailsDisciplineAdapter extends ArrayAdapter<IncidentResponse> {

	/**
	 * Shared by every instance: dates arrive as eight digits in yyyyMMdd order and are shown as
	 * MM/dd/yyyy, while times arrive as 24-hour HH:mm.
	 */
	private static final SimpleDateFormat dateFormatStorage = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
	private static final SimpleDateFormat dateFormatDisplay = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
	private static final SimpleDateFormat timeFormatStorage = new SimpleDateFormat("HH:mm", Locale.ENGLISH);

	public StudentDetailsDisciplineAdapter(Context context, String studentId, DisciplineFacade disciplineFacade) {
		super(context, 0);

		for(IncidentResponse response : disciplineFacade.findIncidents(studentId)){
			add(response);
		}
	}
	
	private static class ViewHolder {
		public TextView incidentDate;
		public TimeView incidentTime;
		public TextView incidentType;
		public TextView incidentBuilding;
		public TextView incidentBuildingId;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		IncidentResponse item = getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_discipline, null);
			
			holder = new ViewHolder();
			holder.incidentDate = (TextView)convertView.findViewById(R.id.studentdetails_discipline_item_date);
			holder.incidentTime = (TimeView)convertView.findViewById(R.id.studentdetails_discipline_item_time);
			holder.incidentType = (TextView)convertView.findViewById(R.id.studentdetails_discipline_item_incident);
			holder.incidentBuilding = (TextView)convertView.findViewById(R.id.studentdetails_discipline_item_building);
            holder.incidentBuildingId = (TextView)convertView.findViewById(R.id.studentdetails_discipline_item_buildingid);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}
		
		// The HH:mm text is turned into a Date by DateHelper so the TimeView receives a time value
		// rather than a string.
		Date incidentTime = DateHelper.parseDate(item.getIncidentTime(), timeFormatStorage);
		
		// Both formats and "--/--/--" go to DateHelper, so eight-digit storage text is rendered in
		// MM/dd/yyyy order.
		holder.incidentDate.setText(DateHelper.translateDateString(item.getIncidentDate(), dateFormatStorage, dateFormatDisplay, "--/--/--"));
		holder.incidentTime.setTime(incidentTime);
		holder.incidentType.setText(item.getIncidentCode());
		holder.incidentBuilding.setText(item.getBuildingDesc());
        // The building id is turned into its decimal text before it is set on the view.
        holder.incidentBuildingId.setText(Integer.valueOf(item.getBuildingId()).toString());
		
		return convertView;
	}
}
