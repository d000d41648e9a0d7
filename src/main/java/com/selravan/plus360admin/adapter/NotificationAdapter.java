/*
 * Displays notifications grouped under date headers in one list with two row kinds. The
 * constructor flattens the input into items, a mixed list of date strings and Notification
 * objects. The view type, enabled state and id of each row are all derived from which kind sits at
 * that position. deleteItem removes a notification and also drops any header it leaves with no
 * notifications below it.
 */
package com.selravan.plus360admin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.model.dto.Notification;
import com.selravan.plus360admin.ui.TimeView;
import com.selravan.plus360admin.util.DateHelper;
import com.selravan.plus360admin.util.NotificationHelper;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationAdapter extends BaseAdapter {

	private static final int TYPE_SECTION_HEADER = 0;
	private static final int TYPE_NOTIFICATION = 1;
	/**
	 * Parses the stored time strings, which are 12-hour times with an AM/PM marker, using the US
	 * locale.
	 */
	private static final DateFormat notificationTimeStorageFormat = new SimpleDateFormat("hh:mm aa", Locale.US);

	private List<Object> items = new ArrayList<Object>();

	public NotificationAdapter(List<Notification> data) {
		String previousDate = null;
		for (Notification notification : data) {
			// A header is inserted whenever the date string differs from the previous
			// notification's, so dates A, A, B give [A, n1, n2, B, n3]. Grouping follows input
			// order, so a date that reappears later gets a second header.
			if (previousDate == null || !previousDate.equals(notification.getDateString())) {
				previousDate = notification.getDateString();
				items.add(notification.getDateString());
			}
			items.add(notification);
		}
	}

	public static class ViewHolder {
		public TextView type;
		public TimeView time;
		public TextView title;
		public TextView body;
		public ImageView icon;
		public TextView date;
		public int itemType;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return getItemViewType(position) == TYPE_NOTIFICATION ? ((Notification) items.get(position)).getId() : 0;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Header rows cannot be selected or clicked.
		return getItemViewType(position) == TYPE_NOTIFICATION;
	}

	@Override
	public int getItemViewType(int position) {
		return getItem(position) instanceof Notification ? TYPE_NOTIFICATION : TYPE_SECTION_HEADER;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		int itemType = getItemViewType(position);

		View v = convertView;

		ViewHolder holder = null;

		// A recycled view is reused only when its holder was built for the same row kind;
		// otherwise a fresh view is inflated.
		if (v != null) {
			holder = (ViewHolder) v.getTag();
			if (holder.itemType != itemType)
				v = null;
		}

		if (v == null) {
			holder = new ViewHolder();
			if (itemType == TYPE_SECTION_HEADER) {
				LayoutInflater vi = LayoutInflater.from(parent.getContext());
				v = vi.inflate(R.layout.notification_section, null);
				holder.date = (TextView) v.findViewById(R.id.notification_list_date);
				holder.itemType = TYPE_SECTION_HEADER;
			} else {
				LayoutInflater vi = LayoutInflater.from(parent.getContext());
				v = vi.inflate(R.layout.notification_item, null);
				holder.type = (TextView) v.findViewById(R.id.notification_list_type);
				holder.time = (TimeView) v.findViewById(R.id.notification_list_time);
				holder.title = (TextView) v.findViewById(R.id.notification_list_title);
				holder.body = (TextView) v.findViewById(R.id.notification_list_body);
				holder.icon = (ImageView) v.findViewById(R.id.notification_list_icon);
				holder.itemType = TYPE_NOTIFICATION;
			}
			v.setTag(holder);
		}

		if (itemType == TYPE_SECTION_HEADER) {
			String dateString = (String) getItem(position);
			holder.date.setText(dateString);
		} else {
			Notification notification = (Notification) getItem(position);
			Date date = DateHelper.parseDate(notification.getTimeString(), notificationTimeStorageFormat);

			// Locale.ENGLISH keeps the upper-casing independent of the device language.
			holder.type.setText(notification.getCategory().toUpperCase(Locale.ENGLISH));
			holder.time.setTime(date);
			holder.title.setText(notification.getShortMessage());
			holder.body.setText(notification.getLongMessage());
			int icon = NotificationHelper.getNotificationIcon(notification.getSourceApplication(), notification.getUserStatus());
			holder.icon.setBackgroundResource(icon);
		}

		return v;
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}

	/**
	 * Expects position to be a notification row; every notification has a header above it, so
	 * position - 1 is never negative.
	 */
	public void deleteItem(int position) {
		items.remove(position);

		// After removal, the row at position is whatever followed the deleted item; if that row
		// and the one above are both headers, the upper header is now empty. Example: [H1, n1, H2,
		// n2] deleting 1 gives [H1, H2, n2], and then H1 is removed.
		if (items.size() > position) { // normal delete (not last item)
			if (getItemViewType(position) == TYPE_SECTION_HEADER && getItemViewType(position - 1) == TYPE_SECTION_HEADER) {
				// delete title with no notifications
				items.remove(position - 1);
			}
		} else if (items.size() == position) {  // deleted last item, which was a notification
			// The deleted notification was the last row; if the row now last is its header, that
			// header is removed too, so [H1, n1, H2, n2] deleting 3 ends as [H1, n1].
			if (getItemViewType(position - 1) == TYPE_SECTION_HEADER) {  // delete the section header above the deleted item
				items.remove(position - 1);
			}
		}

		notifyDataSetChanged();
	}
}
