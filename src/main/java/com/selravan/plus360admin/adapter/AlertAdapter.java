/*
 * Feeds a list view one row per Alert, each row a single text label showing the alert's code; rows
 * are inflated once and then reused through a ViewHolder stored as the view's tag.
 */
package com.selravan.plus360admin.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.model.Alert;

import java.util.List;

public class AlertAdapter extends BaseAdapter {

	private List<Alert> alerts;

	public AlertAdapter(List<Alert> alerts) {
		this.alerts = alerts;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the adapter can be attached to a view before any alerts
		// arrive.
		return alerts == null ? 0 : alerts.size();
	}

	@Override
	public Object getItem(int position) {
		return alerts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell alerts apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v=convertView;
		
		Alert alert=alerts.get(position);

		ViewHolder holder;

		if (v == null) {

			LayoutInflater vi = LayoutInflater.from(parent.getContext());
			v = vi.inflate(R.layout.alert_item, null);
			holder = new ViewHolder();
			holder.textView = (TextView) v.findViewById(R.id.alert_letter);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		holder.textView.setText(alert.getCode());
		
		return v;
	}

	private static class ViewHolder {
		public TextView textView;
	}

}
