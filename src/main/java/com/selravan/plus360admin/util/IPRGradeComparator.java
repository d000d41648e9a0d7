package com.selravan.plus360admin.util;

import com.selravan.plus360admin.model.dto.MarkingPeriod;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

/**
 * Comparator for sorting arrays by the run date attribute of
 * {@link MarkingPeriod} objects
 */
public class IPRGradeComparator implements Comparator<MarkingPeriod> {
	
	/**
	 * A separate format per comparator instance, so one comparator must not be shared across
	 * threads.
	 */
	private SimpleDateFormat mpDateFormat;
	
	public IPRGradeComparator() {
		super();
		
		mpDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
	}

	/**
	 * Sorts by run date, newest first; run dates use the pattern "yyyyMMdd".
	 */
	@Override
	public int compare(MarkingPeriod param, MarkingPeriod param2)
	{
		Long param1Millis;
		Long param2Millis;
		
		try
		{
			Date param1Date = mpDateFormat.parse(param.getRunDate());
			param1Millis = Long.valueOf(param1Date.getTime());
					
			Date param2Date = mpDateFormat.parse(param2.getRunDate());
			param2Millis = Long.valueOf(param2Date.getTime());
		}
		catch (ParseException e) {
			// If either run date does not parse, the pair compares as equal.
			return 0;
		}
		
		//Sort descending
		return param2Millis.compareTo(param1Millis);
	}
}
