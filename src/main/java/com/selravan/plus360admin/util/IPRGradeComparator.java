/*
 * Orders marking periods newest first: each run date is parsed as yyyyMMdd, turned into epoch
 * milliseconds, and the right-hand value is compared against the left, reversing the natural
 * order.
 */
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
	
	private SimpleDateFormat mpDateFormat;
	
	public IPRGradeComparator() {
		super();
		
		mpDateFormat = new SimpleDateFormat("yyyyMMdd", Locale.ENGLISH);
	}

	@Override
	public int compare(MarkingPeriod lhs, MarkingPeriod rhs)
	{
		Long lhsMillis;
		Long rhsMillis;
		
		try
		{
			Date lhsDate = mpDateFormat.parse(lhs.getRunDate());
			lhsMillis = Long.valueOf(lhsDate.getTime());
					
			Date rhsDate = mpDateFormat.parse(rhs.getRunDate());
			rhsMillis = Long.valueOf(rhsDate.getTime());
		}
		catch (ParseException e) {
			// If either run date fails to parse, the pair compares as equal instead of throwing,
			// so the sort still finishes.
			return 0;
		}
		
		//Sort descending
		return rhsMillis.compareTo(lhsMillis);
	}
}
