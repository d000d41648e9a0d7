package com.selravan.plus360admin.util;

import com.selravan.plus360admin.model.dto.Note;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

public class NoteComparator implements Comparator<Note> {
	
	private SimpleDateFormat fullDateTimeFormat;
	
	public NoteComparator() {
		super();
		
		
		// hh is a 12-hour field, so the AM/PM marker decides the time of day; "yyy" still accepts
		// a four-digit year.
		fullDateTimeFormat = new SimpleDateFormat("MM-dd-yyy hh:mm:ss aa", Locale.ENGLISH);
	}

	/**
	 * Sorts by note time, newest first.
	 */
	@Override
	public int compare(Note param, Note param2)
	{
		Long param1Millis;
		Long param2Millis;
		
		try
		{
			Date param1Date = fullDateTimeFormat.parse(param.getNoteDateTime());
			param1Millis = Long.valueOf(param1Date.getTime());
					
			Date param2Date = fullDateTimeFormat.parse(param2.getNoteDateTime());
			param2Millis = Long.valueOf(param2Date.getTime());
		}
		catch (ParseException e) {
			// If either timestamp does not parse, the pair compares as equal.
			return 0;
		}
		
		//Sort descending
		return param2Millis.compareTo(param1Millis);
	}
}
