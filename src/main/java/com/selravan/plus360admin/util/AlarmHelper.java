package com.selravan.plus360admin.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.selravan.plus360admin.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Schedules one-shot alarms and toggles the background of tagged schedule rows.
 */
public class AlarmHelper {
	
	/**
	 * HIGHLIGHT is a color resource and NO_HIGHLIGHT a drawable; setBackgroundResource accepts
	 * either.
	 */
	public static int HIGHLIGHT = R.color.global_highlighted_schedule_item;
	public static int NO_HIGHLIGHT = R.drawable.table_row_gradient;

	/**
	 * Sets an alarm to fire the given PendingIntent at a set time.
	 * @param context
	 * @param time
	 * @param pi
	 */
	public static void setAlarm(Context context, 
			Long time, 
			PendingIntent pi)
	{
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.set(AlarmManager.RTC, time, pi);
	}	
	
	/**
	 * Cancel an alarm set by setAlarm
	 * @param context
	 * @param pi
	 */
	public static void cancelAlarmByPendingIntent(
			Context context, PendingIntent pi )
	{
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.cancel(pi);
	}

	/**
	 * Returns a list of TableLayouts from a LinearLayout for iteration.
	 * @param table
	 * @return List<TableLayout> - A list of TableLayout objects
	 */
	private static List<TableLayout> getTableLayouts(LinearLayout table)
	{
		List<TableLayout> l = new ArrayList<TableLayout>();
		
		int count = table.getChildCount();
		for(int i = 0; i < count; i++)
		{
			// Every child of the LinearLayout must be a TableLayout, or this cast throws.
			final TableLayout tableLayout = (TableLayout)table.getChildAt(i);
			l.add(tableLayout);
		}
		
		return l;
	}
	
	/**
	 * Resets the background of the row at the supplied index among the rows
	 * tagged with the supplied name, in each TableLayout.
	 * @param table - The LinearLayout containing the TableLayout
	 * @param period - The index of the row to reset
	 * @param row - TableRow elements should match the name of this row
	 */
	public static void removeHighlight(LinearLayout table, int period, String row)
	{
		List<TableLayout> tl = getTableLayouts(table);
		for(TableLayout t : tl)
		{
			//Collect the matching rows
			int count = t.getChildCount();
			List<TableRow> rl = new ArrayList<TableRow>();
			for(int j = 0; j < count; j++)
			{
				final View r = t.getChildAt(j);
				// Tag matching ignores case, and untagged children are skipped; every matching
				// child must be a TableRow.
				if(r.getTag() != null && 
						r.getTag().toString().equalsIgnoreCase(row))
				{
					rl.add((TableRow)r);
				}
			}
			// period indexes only the matching rows, not all children, and must be below their
			// count in every TableLayout that has matches; tables with no match are left alone.
			if(rl.size() > 0) {
				//Erases prior highlight
				rl.get(period).setBackgroundResource(0);
				rl.get(period).setBackgroundResource(NO_HIGHLIGHT);
			}
		}
	}
	
	/**
	 * Highlights the row at the supplied index among the rows tagged with the
	 * supplied name, in each TableLayout.
	 * @param table - The LinearLayout containing the TableLayout
	 * @param period - The index of the row to highlight
	 * @param row - TableRow elements should match the name of this row
	 */
	public static void highlightPeriod(LinearLayout table, int period, String row)
	{
		List<TableLayout> tl = getTableLayouts(table);
		for(TableLayout t : tl)
		{
			//Collect the matching rows
			int count = t.getChildCount();
			List<TableRow> rl = new ArrayList<TableRow>();
			for(int j = 0; j < count; j++)
			{
				final View r = t.getChildAt(j);
				// Same matching rule as removeHighlight, so an index highlighted here resets
				// there.
				if(r.getTag() != null && 
						r.getTag().toString().equalsIgnoreCase(row))
				{
					rl.add((TableRow)r);
				}
			}

			//Set highlight
			if(rl.size() > 0) {
				//Erases prior highlight
				rl.get(period).setBackgroundResource(0);
				rl.get(period).setBackgroundResource(HIGHLIGHT);
			}
		}
	}
}
