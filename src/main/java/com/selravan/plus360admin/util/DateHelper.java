package com.selravan.plus360admin.util;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.joda.time.LocalDate;
import org.joda.time.Years;
import org.springframework.util.StringUtils;

public class DateHelper {

	private static final String EMPTY_STRING = "";

	/**
	 * One shared SimpleDateFormat instance, so calls from several threads must not overlap.
	 */
	private static final SimpleDateFormat birthdayDateFormat = new SimpleDateFormat(
			"yyyyMMdd", Locale.ENGLISH);

	/**
	 * Returns the number of years based on the provided {@code birthdayDate}
	 * and the current date. The provided birthday date must match the following
	 * pattern "yyyyMMdd".
	 */
	public static int calculateAge(String birthdayDate) {
		Date birthday;
		try {
			// A string that does not parse gives an age of 0 rather than an exception.
			birthday = birthdayDateFormat.parse(birthdayDate);
		} catch (ParseException e) {
			Log.i(DateHelper.class.getName(), "Birthday '" + birthdayDate
					+ "' does not match pattern '"
					+ birthdayDateFormat.toPattern() + "'.");
			return 0;
		}

		LocalDate now = new LocalDate();
		LocalDate birthdate = new LocalDate(birthday);
		// Counts only completed years, so a birthday falling tomorrow is not yet counted.
		Years age = Years.yearsBetween(birthdate, now);

		return age.getYears();
	}

	/**
	 * Convenience method for {@link #translateDateString(String, DateFormat, DateFormat)} which
	 * does not throw a {@link ParseException} but rather returns {@code defaultValue}. This one
	 * is especially handy if e.g. your UI requires a string from a date but the user did not set
	 * the date yet.
	 * @param value The date string that will be transformed.
	 * @param from The format of {@code value}
	 * @param to The format of the returned string.
	 * @param defaultValue The value that will be returned if {@code value} cannot be parsed.
	 * @return The transformed date string or {@code defaultValue} if {@code value} cannot be parsed.
	 */
	public static String translateDateString(String value, DateFormat from, DateFormat to,
			String defaultValue) {
		// hasText is false for null, empty and whitespace-only strings, which return defaultValue
		// without parsing.
		if (!StringUtils.hasText(value)) {
			return defaultValue;
		}
		
		try {
			return translateDateString(value, from, to);
		} catch (ParseException e) {
			return defaultValue;
		}
	}
	
	/**
	 * The typical way to go from a {@link DateFormat}'s standard date and a {@link DateFormat} standard string
	 * to a standard date string. If the passed value is {@code null} or empty, {@link #EMPTY_STRING} will
	 * be returned as well.
	 * @param value The date string that will be transformed.
	 * @param from The format of {@code value}
	 * @param to The format of the returned string.
	 * @return The transformed date string.
	 * @throws ParseException Thrown if {@code value} could not be parsed according to {@code from}. It is recommended to use the
	 * more lenient {@link #translateDateString(String, DateFormat, DateFormat, String)} most of the time (e.g. in activities)
	 */
	public static String translateDateString(String value, DateFormat from, DateFormat to) throws ParseException {
		// Blank input returns "", but a non-blank unparseable value throws ParseException to the
		// caller.
		if (!StringUtils.hasText(value)) {
			return EMPTY_STRING;
		}
		return to.format(from.parse(value));
	}
	
	/**
	 * Parses a date string based on {@code format}. If {@code dateString} does not have text or cannot be parsed,
	 * null will be returned instead.
	 */
	public static Date parseDate(String dateString, DateFormat format) {
		if (!StringUtils.hasText(dateString)) {
			return null;
		}
		
		Date parsedDate = null;
		try {
			// Unparseable text yields null, the same result as blank input.
			parsedDate = format.parse(dateString);
		} catch (ParseException e) {
			// on purpose
		}
		
		return parsedDate;
	}
}
