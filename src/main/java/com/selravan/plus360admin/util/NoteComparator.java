/*
 * Orders notes newest first by parsing each note timestamp into epoch milliseconds and comparing
 * in reverse; a parse failure on either side makes the pair compare equal.
 */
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
		
		
		// The aa field reads the AM or PM marker, and Locale.ENGLISH fixes the text it expects, so
		// hh lands in the right half of the day.
		fullDateTimeFormat = new SimpleDateFormat("MM-dd-yyy hh:mm:ss aa", Locale.ENGLISH);
	}

	@Override
	public int compare(Note lhs, Note rhs)
	{
		Long lhsMillis;
		Long rhsMillis;
		
		try
		{
			Date lhsDate = fullDateTimeFormat.parse(lhs.getNoteDateTime());
			lhsMillis = Long.valueOf(lhsDate.getTime());
					
			Date rhsDate = fullDateTimeFormat.parse(rhs.getNoteDateTime());
			rhsMillis = Long.valueOf(rhsDate.getTime());
		}
		catch (ParseException e) {
			return 0;
		}
		
		//Sort descending
		return rhsMillis.compareTo(lhsMillis);
	}
}
