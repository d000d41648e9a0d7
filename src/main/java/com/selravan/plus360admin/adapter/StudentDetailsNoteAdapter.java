/*
 * Lists a student's notes in recycled list_item_note rows, with the notes fetched once from
 * StudentFacade and sorted by NoteComparator in the constructor before they reach the adapter.
 * getView reuses a ViewHolder from the row tag and reads each note's single date-time string
 * twice: once into a Date for the TimeView and once translated to an MM/dd/yyyy date. Private and
 * sensitive labels come from string resources and appear only when the note's value is "Y".
 */
package com.selravan.plus360admin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.dto.Note;
import com.selravan.plus360admin.ui.TimeView;
import com.selravan.plus360admin.util.DateHelper;
import com.selravan.plus360admin.util.NoteComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Extends ArrayAdapter<Note> to display note details for a student.
 */
public class StudentDetailsNoteAdapter extends ArrayAdapter<Note> {

	/**
	 * Storage text uses unpadded month and day, a 12-hour clock and an AM/PM marker; the display
	 * form keeps only the zero-padded date.
	 */
	private static final SimpleDateFormat dateFormatStorage = new SimpleDateFormat("M-d-yyyy hh:mm:ss a", Locale.ENGLISH);
	private static final SimpleDateFormat dateFormatDisplay = new SimpleDateFormat("MM/dd/yyyy", Locale.ENGLISH);
    private StudentFacade mStudentFacade;
    public StudentDetailsNoteAdapter(Context context, String studentId, StudentFacade studentFacade) {
		super(context, 0);
		mStudentFacade = studentFacade;
        // Notes are copied into a list because Collections.sort needs a List, then added in sorted
        // order so adapter positions follow NoteComparator.
        Collection<Note> notes = mStudentFacade.getNotes(studentId);
		//Sort notes with NoteComparator before display

		List<Note> listOfNotes = new ArrayList<Note>();
        for (Note note : notes) {
			listOfNotes.add(note);
		}
		Collections.sort(listOfNotes, new NoteComparator());
		for (Note note : listOfNotes) {
			add(note);
		}
	}

	private static class ViewHolder {

		public TextView tvDate;
		public TimeView tvTime;
		public TextView tvNote;
		public TextView tvType;
		public TextView tvPrivate;
		public TextView tvSensitive;

    }

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;

		Note item = getItem(position);

		if (convertView == null) {
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_note, null);

			holder = new ViewHolder();
			holder.tvDate = (TextView)convertView.findViewById(R.id.studentdetails_note_item_date);
			holder.tvTime = (TimeView)convertView.findViewById(R.id.studentdetails_note_item_time);
			holder.tvType = (TextView)convertView.findViewById(R.id.studentdetails_note_item_type);
			holder.tvNote = (TextView)convertView.findViewById(R.id.studentdetails_note_item_note);
			holder.tvPrivate = (TextView)convertView.findViewById(R.id.studentdetails_note_item_private);
			holder.tvSensitive = (TextView)convertView.findViewById(R.id.studentdetails_note_item_sensitive);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		String noteEntryTime = item.getNoteDateTime();
		Date noteDateTime;
		// The same stored string feeds both views: parsed here into a Date for the time, and
		// translated below into the date text with "--/--/--" passed to DateHelper.
		noteDateTime = DateHelper.parseDate(noteEntryTime, dateFormatStorage);

		holder.tvDate.setText(DateHelper.translateDateString(item.getNoteDateTime(), dateFormatStorage, dateFormatDisplay, "--/--/--"));
		holder.tvTime.setTime(noteDateTime);
		holder.tvNote.setText(item.getNote());
		holder.tvType.setText(item.getNoteTypeDesc());
 		// The comparison ignores case, so "y" also counts; any other value sets a single space
 		// rather than the label.
 		holder.tvPrivate.setText((item.isPrivate().equalsIgnoreCase("Y")) ? parent.getResources().getString(R.string.studentdetails_text_private) : " ");
		holder.tvSensitive.setText((item.isSensitive().equalsIgnoreCase("Y")) ? parent.getResources().getString(R.string.studentdetails_text_sensitive) : " ");

		return convertView;
	}
}
