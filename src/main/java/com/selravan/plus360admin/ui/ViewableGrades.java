/*
 * Loads a student's report-card and interim (IPR) grades off the UI thread and then fills two
 * TableLayouts with one header row per marking period followed by one row per course.
 * doInBackground unpacks five positional arguments, fetches both grade collections through
 * StudentFacade, sorts them and resolves the text colors; onPostExecute then hides the progress
 * view and either shows an error message in both tables or calls the two draw methods. Both draw
 * methods turn courses into StudentGradeRow holders and hand them to
 * createCourseRowsForMarkingPeriod, which builds a three-column row from the teacher, mark-type
 * and mark-value cell helpers. Colors and the Context are fields set in the background step and
 * read by every builder, so drawing only works after doInBackground has completed without an
 * exception.
 */
package com.selravan.plus360admin.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.dto.Course;
import com.selravan.plus360admin.model.dto.Grade;
import com.selravan.plus360admin.model.dto.MarkingPeriod;
import com.selravan.plus360admin.util.DateHelper;
import com.selravan.plus360admin.util.IPRGradeComparator;
import com.selravan.plus360admin.util.RCGradeComparator;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.springframework.util.StringUtils;

public class ViewableGrades extends AsyncTask<Object, Void, Boolean>
{
	/**
	 * Text sizes are in scaled pixels: some are passed with COMPLEX_UNIT_SP, and
	 * setTextSize(float) also uses sp by default.
	 */
	private final int COURSE_TEXT_SIZE = 13;
	private final int COURSE_DESC_SIZE = 12;
	private final int MP_TEXT_SIZE = 15;
	private final int VALUE_TEXT_SIZE = 14;
	private final int TYPE_TEXT_SIZE = 14;
	private final int TEACHER_TEXT_SIZE = 12;
	/**
	 * These three colors are resolved in doInBackground only after both fetches succeed; the
	 * drawing code that reads them runs only when no exception was recorded.
	 */
	private int MP_TEXT_COLOR;
	private int TEXT_COLOR;
	private int LINK_TEXT_COLOR;
	/**
	 * Holds any failure from the fetch step so that onPostExecute, on the UI thread, can report
	 * it; doInBackground still returns true in that case.
	 */
	private Exception asyncTaskException = null;
	
	private TableLayout rcContentArea;
	private TableLayout iprContentArea;
	/**
	 * Sorted copies used for drawing; the Collection fields keep the facade's results as they were
	 * returned.
	 */
	private List<MarkingPeriod> rcMarkingPeriods;
	private List<MarkingPeriod> iprMarkingPeriods;
	private Collection<MarkingPeriod> rcMarkingPeriodCollection;
	private Collection<MarkingPeriod> iprMarkingPeriodCollection;
	/**
	 * Scratch lists reused for each marking period and cleared after its rows are built.
	 */
	private List<StudentGradeRow> studentGradeRows;
	private List<StudentGradeRow> studentIprGradeRows;
	private String studentId;
	private Context context;
	private StudentFacade studentFacade;
	
	@Override
	protected Boolean doInBackground(Object ... params)
	{
		// Arguments are positional: student id, Context, StudentFacade, report-card table, IPR
		// table. Casting a null succeeds, so the null check below still sees the nulls.
		studentId = (String) params[0];
		context = (Context)params[1];
		studentFacade = (StudentFacade)params[2];
		rcContentArea = (TableLayout) params[3];
		iprContentArea = (TableLayout) params[4];
		
		/* Abort if any of the passed in objects is null */
		for (Object param : params) 
		{
			// Returning false draws nothing; onPostExecute only hides the progress view.
			if (param == null)
			{
				return false;
			}
		}
		
		try
		{
			rcMarkingPeriodCollection = studentFacade.getRcGrades(studentId);
			rcMarkingPeriods = new ArrayList<>();
			rcMarkingPeriods.addAll(rcMarkingPeriodCollection);
			// The sort order comes from the comparator, so the order of marking periods on screen
			// is decided there and not by the facade.
			Collections.sort(rcMarkingPeriods, new RCGradeComparator());

			iprMarkingPeriodCollection = studentFacade.getIprGrades(studentId);
			iprMarkingPeriods = new ArrayList<>();
			iprMarkingPeriods.addAll(iprMarkingPeriodCollection);
			Collections.sort(iprMarkingPeriods, new IPRGradeComparator());

			TEXT_COLOR = context.getResources().getColor(R.color.global_input_text);
			LINK_TEXT_COLOR = context.getResources().getColor(R.color.text_link);
			MP_TEXT_COLOR = context.getResources().getColor(R.color.global_label_text);			
		} catch (Exception e) 
		{
			// Any failure, whether in a fetch, a sort or a color lookup, is stored rather than
			// rethrown, because views may only be touched on the UI thread.
			asyncTaskException = e;
		}
		
		return true;
	}
	
	/**
	 * Runs on the UI thread once doInBackground finishes. The progress view is looked up two
	 * levels above the report-card table, so that hierarchy must hold for the lookup to find it.
	 */
	@Override
	protected void onPostExecute(Boolean result)
	{
		((View)rcContentArea.getParent().getParent()).findViewById(R.id.progress).setVisibility(View.GONE);

		// The exception is checked before result because a failed fetch still returns true; any
		// exception produces the same error_403 message in both tables.
		if (asyncTaskException != null)
		{
			TextView errorMessage = new TextView(context);
			errorMessage.setText(R.string.error_403);
			errorMessage.setGravity(Gravity.CENTER);
			rcContentArea.addView(errorMessage);
			
			// A new TextView is needed here because a view can have only one parent.
			errorMessage = new TextView(context);
			errorMessage.setText(R.string.error_403);
			errorMessage.setGravity(Gravity.CENTER);
			iprContentArea.addView(errorMessage);
		} else if (result)
		{
			drawRcGrades();
			drawIprGrades();
		}
	}
	
	/**
	 * Appends to iprContentArea, for each IPR marking period in sorted order, a header showing the
	 * run date and then one row per course. Rows are added and never removed, so running it twice
	 * would duplicate the table.
	 */
	private void drawIprGrades() 
	{
		studentIprGradeRows = new ArrayList<>();
		for (MarkingPeriod markingPeriod : iprMarkingPeriods) 
		{
			List<TableRow> courseLayout = new ArrayList<>();
			Collection<Course> courses = markingPeriod.getCourses();
			// A period with null or no courses gets no header at all, so no empty section is
			// drawn.
			if (courses == null || courses.isEmpty())
			{
				continue;
			}
			courseLayout.add(createIprMarkingPeriod(markingPeriod.getRunDate()));

			for (Course course : courses) 
			{
				studentIprGradeRows.add(new StudentGradeRow(course));
			}
			
			courseLayout.addAll(createCourseRowsForMarkingPeriod(studentIprGradeRows));
			
			for (TableRow tableRow : courseLayout) 
			{
				iprContentArea.addView(tableRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}

			// Clearing the shared list keeps the next period's rows from including this period's
			// courses.
			studentIprGradeRows.clear();
		}
	}

	/**
	 * Same as drawIprGrades but for report-card periods, whose header shows the marking period
	 * name instead of a run date.
	 */
	private void drawRcGrades() 
	{
		studentGradeRows = new ArrayList<>();
		
		for (MarkingPeriod markingPeriod : rcMarkingPeriods) 
		{
			List<TableRow> courseLayout = new ArrayList<>();
			Collection<Course> courses = markingPeriod.getCourses();
			
			if (courses == null || courses.isEmpty())
			{
				continue;
			}
			
			courseLayout.add(createMarkingPeriod(markingPeriod.getMpName()));
			
			for (Course course : courses) 
			{
				studentGradeRows.add(new StudentGradeRow(course));
			}
			
			courseLayout.addAll(createCourseRowsForMarkingPeriod(studentGradeRows));
			
			for (TableRow tableRow : courseLayout) 
			{
				rcContentArea.addView(tableRow, new TableLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
			}

			studentGradeRows.clear();
		}
	}

	/**
	 * Helper class to hold all the grade data we need for a given row. This is everything except marking periods 
	 */
	private class StudentGradeRow
	{
		private String teacherName;
		private String courseName;
		private Collection<Grade> grades;
		private List<String> markTypes = new ArrayList<>();
		private List<String> markValues = new ArrayList<>();
		private String courseSection;
		private String email;
		
		/**
		 * Copies the course fields once and splits each grade into its type and value in the
		 * iteration order of the course's grade collection.
		 */
		StudentGradeRow(Course course)
		{
			this.teacherName = course.getStaffName();
			this.courseName = course.getCourseDesc();
			this.grades = course.getGrades();
			this.courseSection = course.getCourseSection();
			this.email = course.getStaffEmail();
			
			for (Grade grade : grades) 
			{
				markTypes.add(grade.getMarkType());
				markValues.add(grade.getMarkValue());
			}
		}
		
		public String getCourseName() { return courseName; }		
		public String getCourseSection() { return courseSection; }
		public String getTeacherName() { return teacherName; }
		public String getTeacherEmail() { return email; }
		public List<String> getMarkTypes() { return markTypes; }
		public List<String> getMarkValues() { return markValues; }
	}

	/* Below are Android specific helper methods to create UI elements for display */
	
	/**
	 * Creates a table row that contains information for the IPR run date. Placed before a list of grades.
	 */
	private TableRow createIprMarkingPeriod(String runDate)
	{
		TextView markingPeriodTextView = new TextView(context);
		LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		TableRow row = new TableRow(context);
		markingPeriodTextView.setLayoutParams(layoutParams);
		markingPeriodTextView.setTextColor(MP_TEXT_COLOR);
		markingPeriodTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, MP_TEXT_SIZE);
		markingPeriodTextView.setTypeface(null, Typeface.BOLD);

		try
		{
			// Converts the run date from yyyyMMdd to MM/dd/yyyy, for example "20140315" becomes
			// "Run: 03/15/2014".
			SimpleDateFormat oldSDF = new SimpleDateFormat("yyyyMMdd", Locale.US);
			SimpleDateFormat targetSDF = new SimpleDateFormat("MM/dd/yyyy", Locale.US);
			String date = DateHelper.translateDateString(runDate, oldSDF, targetSDF);
			markingPeriodTextView.setText("Run: " + date);
		} catch (Exception e) 
		{
			// Any exception from the conversion, such as a date not in the expected pattern, falls
			// back to a placeholder instead of aborting the whole table.
			markingPeriodTextView.setText("Run: --/--/--");
		}
		
		row.addView(markingPeriodTextView, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		row.setBackgroundResource(R.color.global_header_background_dark);
		row.setPadding(10, 5, 10, 5);

		return row;
	}
	
	
	/**
	 * Creates a table row with information for a marking period. Placed before a list of grades.
	 */
	private TableRow createMarkingPeriod(String markingPeriod)
	{
		TextView markingPeriodTextView = new TextView(context);
		LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		TableRow row = new TableRow(context);
		markingPeriodTextView.setLayoutParams(layoutParams);
		markingPeriodTextView.setTextColor(MP_TEXT_COLOR);
		markingPeriodTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, MP_TEXT_SIZE);
		markingPeriodTextView.setTypeface(null, Typeface.BOLD);
		markingPeriodTextView.setText(markingPeriod);
		row.addView(markingPeriodTextView, new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
		row.setBackgroundResource(R.color.global_header_background_dark);
		row.setPadding(10, 5, 10, 5);

		return row;
	}

	/**
	 * Creates a list of rows for a given list of student grade rows.
	 */
	private List<TableRow> createCourseRowsForMarkingPeriod(List<StudentGradeRow> studentGradeRows)
	{
		List<TableRow> gradeRows = new ArrayList<>();
		
		// Cell widths are 0 with weights 3, 2 and 1 out of a sum of 6, so the teacher cell takes
		// half the row, mark types a third and mark values a sixth.
		int weightSum = 6;
		float teacherCellWeight = 3;
		float markTypeWeight = 2;
		float markValueWeight = 1;
		
		for (StudentGradeRow studentGradeRow: studentGradeRows) 
		{
			TableRow row = createTableRowLayout(weightSum);
			// The weight of 1 given here is replaced, because addView below installs new
			// TableRow.LayoutParams on each cell.
			LinearLayout teacherLayoutCell = createHorizontalLinearLayout(1);
			LinearLayout markTypeCellLayout = createHorizontalLinearLayout(1);
			LinearLayout markValueCellLayout	= createHorizontalLinearLayout(1);

			teacherLayoutCell.addView(createTeacherCourseCell(studentGradeRow));
			markTypeCellLayout.addView(createMarkTypesCell(studentGradeRow.getMarkTypes()));
			markValueCellLayout.addView(createMarkValuesCell(studentGradeRow.getMarkValues()));
			
			row.addView(teacherLayoutCell, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, teacherCellWeight));
			row.addView(markTypeCellLayout, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, markTypeWeight));
			row.addView(markValueCellLayout, new TableRow.LayoutParams(0, LayoutParams.WRAP_CONTENT, markValueWeight));
			// This padding replaces the 0, 5, 10, 5 padding set in createTableRowLayout, so course
			// rows end up with 10 px on both sides.
			row.setPadding(10, 5, 10, 5);
			gradeRows.add(row);
		}
		
		return gradeRows;
	}

	/**
	 * Creates a cell containing the student's mark types, one TextView per mark type.
	 */
	private LinearLayout createMarkTypesCell(List<String> markTypes) 
	{
		LinearLayout markCellLayout = createVerticalLinearLayout(0f);
		LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		// All TextViews share one LayoutParams instance, which is acceptable because none of them
		// changes it.
		for (String markType: markTypes) 
		{
			TextView cellTextView = new TextView(context);
			cellTextView.setLayoutParams(layoutParams);
			cellTextView.setGravity(Gravity.CENTER);
			cellTextView.setTextColor(TEXT_COLOR);
			cellTextView.setTypeface(null, Typeface.BOLD);
			cellTextView.setTextSize(TYPE_TEXT_SIZE);
			cellTextView.setText(markType);
			markCellLayout.addView(cellTextView);
		}
		
		
		return markCellLayout;
	}

	/**
	 * Creates a cell containing all the values of the student's marks for possibly many
	 * mark types.
	 */
	private LinearLayout createMarkValuesCell(List<String> markValues)
	{
		LinearLayout markValueLinearLayout = createVerticalLinearLayout(0f);
		LinearLayout.LayoutParams layoutParams = 
				new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		for (String markValue: markValues) 
		{
			TextView textView = new TextView(context);
			textView.setLayoutParams(layoutParams);
			textView.setTextColor(TEXT_COLOR);
			textView.setGravity(Gravity.CENTER);
			textView.setTypeface(null, Typeface.BOLD);
			textView.setTextSize(VALUE_TEXT_SIZE);
			textView.setText(markValue);
			markValueLinearLayout.addView(textView);
		}
		
		
		return markValueLinearLayout;
	}


	/**
	 * Creates a cell displaying the course name, section and teacher. If the teacher has an
	 * e-mail address, the teacher name is shown as a link that opens a mail chooser.
	 */
	private LinearLayout createTeacherCourseCell(final StudentGradeRow studentGradeRow) 
	{
		LinearLayout linearLayout = createVerticalLinearLayout(0f);

		// Create the text views
		final TextView courseNameTextView = new TextView(context);
		TextView teacherTextView = new TextView(context);
		TextView courseSectionTextView = new TextView(context);
		
		// Create the LinearLayout.LayoutParams
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		
		courseNameTextView.setLayoutParams(layoutParams);
		courseNameTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, COURSE_TEXT_SIZE);
		courseNameTextView.setTypeface(null, Typeface.BOLD);
		courseNameTextView.setTextColor(TEXT_COLOR);
		courseNameTextView.setText(studentGradeRow.getCourseName());
		
		courseSectionTextView.setLayoutParams(layoutParams);
		courseSectionTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, COURSE_DESC_SIZE);
		courseSectionTextView.setTextColor(TEXT_COLOR);
		courseSectionTextView.setText(studentGradeRow.getCourseSection());
		
		teacherTextView.setLayoutParams(layoutParams);
		teacherTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEACHER_TEXT_SIZE);

		// Add the controls when done
		linearLayout.addView(courseNameTextView);
		linearLayout.addView(courseSectionTextView);
		linearLayout.addView(teacherTextView);
		
		// Spring's hasText is false for null, empty or whitespace-only strings, so only an address
		// with visible characters makes the name a link.
		if (StringUtils.hasText(studentGradeRow.getTeacherEmail()))
		{
			teacherTextView.setTextColor(LINK_TEXT_COLOR);
			SpannableString linkText = new SpannableString(studentGradeRow.getTeacherName());
			// The underline covers the whole name, from index 0 to its length.
			linkText.setSpan(new UnderlineSpan(), 0, linkText.length(), 0);
			teacherTextView.setText(linkText);
			// Copied into a final local so the anonymous listener can capture it.
			final String email = studentGradeRow.getTeacherEmail();
			// The listener is on the whole cell, not just the teacher line, so tapping the course
			// name or section also opens the mail chooser.
			linearLayout.setOnClickListener(new View.OnClickListener() 
			{
				@Override
				public void onClick(View view) 
				{
					// ACTION_SEND with a text/plain type and the address in EXTRA_EMAIL lets the
					// chooser offer any app that can send text, with the recipient prefilled.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
					emailIntent.setType("text/plain");
					emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email});
					context.startActivity(Intent.createChooser(emailIntent, "Send mail..."));
				}
			});

		}
		else
		{
			// Without an address the name is plain text in the normal color and the cell has no
			// click handler.
			teacherTextView.setTextColor(TEXT_COLOR);
			teacherTextView.setText(studentGradeRow.getTeacherName());
			
		}

		return linearLayout;
	}

	/**
	 * Creates a linear layout that is vertically aligned. Fills the parent's
	 * width.
	 * 
	 * @param weight
	 *            Weight to be given to the new linear layout. 0 will make this
	 *            layout take just enough space for its controls to appear, a
	 *            nonzero number will make this layout take a relative amount of
	 *            space compared with other linear layouts in the same parent
	 *            that have nonzero weights.
	 */
	private LinearLayout createVerticalLinearLayout(float weight) 
	{
		LinearLayout linearLayout = new LinearLayout(context);
		// LayoutParams here means LinearLayout.LayoutParams, from the import; every caller in this
		// class passes a weight of 0.
		LayoutParams strechyLayoutParams = 
				new LayoutParams(
						LayoutParams.FILL_PARENT,
						LayoutParams.WRAP_CONTENT,
						weight);
		linearLayout.setLayoutParams(strechyLayoutParams);

		linearLayout.setOrientation(LinearLayout.VERTICAL);
		return linearLayout;
	}

	/**
	 * Creates a linear layout that is horizontally aligned. Fills the parent's
	 * width and height.
	 * 
	 * @param weight
	 *            Weight to be given to the new linear layout. 0 will make this
	 *            layout take just enough space for its controls to appear, a
	 *            nonzero number will make this layout take a relative amount of
	 *            space compared with other linear layouts in the same parent
	 *            that have nonzero weights.
	 */
	private LinearLayout createHorizontalLinearLayout(float weight) 
	{
		LinearLayout linearLayout = new LinearLayout(context);
		// Unlike the vertical layout, this one fills the parent's height as well, although the row
		// replaces these parameters when the cell is added.
		LayoutParams strechyLayoutParams = 
				new LayoutParams(
						LayoutParams.FILL_PARENT, 
						LayoutParams.FILL_PARENT, 
						weight);
		linearLayout.setLayoutParams(strechyLayoutParams);

		linearLayout.setOrientation(LinearLayout.HORIZONTAL);
		return linearLayout;
	}

	/**
	 * The weightSum set here is the denominator the cell weights are divided by; the bottom-border
	 * drawable serves as the separator between course rows.
	 */
	private TableRow createTableRowLayout(int weightSum)
	{
		TableRow tableRow = new TableRow(context);
		TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		tableRow.setWeightSum(weightSum);
		tableRow.setLayoutParams(layoutParams);
		tableRow.setBackgroundResource(R.drawable.table_row_bottom_border);
		tableRow.setPadding(0, 5, 10, 5);
		return tableRow;
	}
}
