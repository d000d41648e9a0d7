/*
 * Backs a student picker that lists name-search results under A-Z section headers. filter queries
 * the student facade, marks which of the 26 fixed sections are in use, and rebuilds data as a flat
 * array mixing section objects and StudentCarouselItem rows. Until filter is first called, the
 * list is empty. getView dispatches on each element's class to one of two binders, which share a
 * single layout and differ only in text and colours.
 */
package com.selravan.plus360admin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.facade.StudentFacade;
import com.selravan.plus360admin.model.StudentCarouselItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class SelectStudentAdapter extends BaseAdapter {

    /**
     * Holds SelectStudentAdapterSection and StudentCarouselItem objects in display order.
     */
    private Object[] data = new Object[0];
    private SelectStudentAdapterSection[] sections;
    private StudentFacade studentFacade;

    public SelectStudentAdapter(StudentFacade studentFacade) {
        this.studentFacade = studentFacade;

        // initialize the sections
        sections = new SelectStudentAdapterSection[26];
        for (int i=0;i<sections.length;i++) {
            SelectStudentAdapterSection section = new SelectStudentAdapterSection();
            // Index i gets the letter 65 + i, so sections[0] is A and sections[25] is Z, matching
            // getStudentLetterIndex.
            section.setLabel(String.valueOf((char)(65 + i)));
            sections[i] = section;
        }
    }

    public void filter(String name) {
        List<StudentCarouselItem> students = studentFacade.findStudentsByName(name);

        // No matches leave data empty and every section hidden.
        if (students.isEmpty()) {
            data = new StudentCarouselItem[0];
            for (SelectStudentAdapterSection section : sections) {
                section.setVisible(false);
            }
        } else {
            // determine what sections need to be visible
            for (SelectStudentAdapterSection section : sections) {
                section.setVisible(false);
            }

            // populate data with the filtered students and the appropriate section headers
            List<Object> filteredStudents = new ArrayList<Object>();
            // A header is emitted whenever the letter changes from the previous student's, so the
            // grouping follows the order findStudentsByName returns: Adams, Allen, Baker give [A,
            // Adams, Allen, B, Baker].
            int lastVisibleSection = -1;
            for (StudentCarouselItem student : students) {
                int sectionIndex = getStudentLetterIndex(student);

                // if no other student in the section was handled, add the section
                if (lastVisibleSection != sectionIndex) {
                    SelectStudentAdapterSection section = sections[sectionIndex];
                    section.setVisible(true);
                    filteredStudents.add(section);
                    lastVisibleSection = sectionIndex;
                }

                filteredStudents.add(student);
            }

            // Replaces data in one assignment; filter does not itself notify observers.
            data = filteredStudents.toArray(new Object[filteredStudents.size()]);
        }

    }

    // LAST NAME is being used for the A-Z index
    private int getStudentLetterIndex(StudentCarouselItem student) {
        // characters outside A-Z fall into the first section
        char firstChar = student.getLastName().toUpperCase(Locale.ENGLISH).charAt(0);
        // 'C' (67) gives 2 and '3' gives 0; an empty last name makes charAt(0) throw.
        return firstChar < 65 || firstChar > 90 ? 0 : firstChar - 65;
    }

    /**
     * Returns the live array, so its visibility flags reflect the most recent filter.
     */
    public SelectStudentAdapterSection[] getSections() {
        return sections;
    }

    @Override
    public int getCount() {
        return data.length;
    }

    @Override
    public Object getItem(int position) {
        return data[position];
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever filter rebuilds data.
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Section header rows are not clickable.
        return getItem(position) instanceof StudentCarouselItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);

        // Anything that is not a StudentCarouselItem is cast to a section, which holds because
        // filter adds only these two kinds.
        return item instanceof StudentCarouselItem ?
                getView((StudentCarouselItem) item, convertView, parent) :
                getView((SelectStudentAdapterSection) item, convertView, parent);
    }

    public View getView(StudentCarouselItem item, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            convertView = vi.inflate(R.layout.list_item_select_student, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(item.toString());

        // make it look different than a section header
        TextView tv = (TextView) convertView;
        // Both row kinds share list_item_select_student, so a recycled view may arrive styled as a
        // header and the colours are set on every bind. The cast requires the layout's root to be
        // the text1 TextView itself.
        tv.setBackgroundColor(parent.getContext().getResources().getColor(android.R.color.white));
        tv.setTextColor(parent.getContext().getResources().getColor(android.R.color.black));

        return convertView;
    }

    public View getView(SelectStudentAdapterSection item, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {
            LayoutInflater vi = LayoutInflater.from(parent.getContext());
            convertView = vi.inflate(R.layout.list_item_select_student, null);
            holder = new ViewHolder();
            holder.textView = (TextView) convertView.findViewById(android.R.id.text1);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textView.setText(item.getLabel());

        // make it look like a section header
        TextView tv = (TextView) convertView;
        // Reset here for the same reason in reverse, because the recycled view may have been a
        // student row.
        tv.setBackgroundColor(parent.getContext().getResources().getColor(android.R.color.darker_gray));
        tv.setTextColor(parent.getContext().getResources().getColor(android.R.color.white));
        return convertView;
    }

    private class ViewHolder {
        public TextView textView;
    }

    /**
     * The constructor sets each section's label, and every call to filter resets and then sets its
     * visibility.
     */
    public class SelectStudentAdapterSection {
        private String label;
        private boolean visible;

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public boolean isVisible() {
            return visible;
        }

        public void setVisible(boolean visible) {
            this.visible = visible;
        }
    }
}
