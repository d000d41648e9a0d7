/*
 * Shows the notification list and a sliding detail panel for one notification on a view pager
 * page. onCreateView wires the list and the back button. onResume loads notifications in a
 * background task when the list has no adapter yet or MainActivity holds a pending notification
 * id; the task's success step installs a fresh adapter and opens the pending item if it is in the
 * list. Tapping a row calls showSingleNotification, which fills the panel, marks the item read and
 * binds the delete button to that item. showItem and showList swap between panel and list and
 * toggle the list's click listener, so only one side reacts to taps at a time.
 */
package com.selravan.plus360admin.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.MainActivity;
import com.selravan.plus360admin.adapter.NotificationAdapter;
import com.selravan.plus360admin.facade.NotificationFacade;
import com.selravan.plus360admin.model.dto.Notification;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;
import com.selravan.plus360admin.ui.TimeView;
import com.selravan.plus360admin.util.DateHelper;
import com.selravan.plus360admin.util.NotificationHelper;
import com.zalbenix.android.ioc.annotation.Autowired;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class NotificationFragment extends AbstractViewPagerFragment {

	/**
	 * Parses the stored time text of a notification, for example "03:15 PM"; Locale.US keeps the
	 * AM/PM markers in English whatever the device language is.
	 */
	private static final DateFormat notificationTimeStorageFormat = new SimpleDateFormat("hh:mm aa", Locale.US);
	
	@Autowired
	private NotificationFacade notificationFacade;
	
	private ListView notificationListView;
	private LinearLayout notificationItemView;
	private Button mDeleteButton;
	
	/**
	 * Fires when the user taps an item in the notification list.
	 */
	private AdapterView.OnItemClickListener notificationClick = new AdapterView.OnItemClickListener() {
		// The row is read back from the adapter, so the position maps to the same Notification
		// object the list is drawing.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Notification item = (Notification)parent.getAdapter().getItem(position);
			showSingleNotification(item, position);
		}
	};

	/**
	 * A new instance is created each time a notification is opened. It holds the id used for the
	 * status update and the list position used to remove the row.
	 */
	private class DeleteButtonClickListener implements View.OnClickListener {

		private int mNotificationId;
		private int mPosition;

		public DeleteButtonClickListener(int notificationId, int position)
		{
			mNotificationId = notificationId;
			mPosition = position;   			
		}
		public void onClick(View v) 
		{
			mDeleteButton.setOnClickListener(null); // Unset it so they don't double fire

			NotificationAdapter notificationAdapter = (NotificationAdapter) notificationListView.getAdapter();
			// Removes the row at the position captured when the item was opened, then slides back
			// to the list before the facade marks the notification with status "D".
			notificationAdapter.deleteItem(mPosition);

			showList();

			notificationFacade.updateNotification(mNotificationId, "D");

		}
	}

	/**
	 * Only returns to the list; with the delete listener dropped, a tap on the hidden delete
	 * button does nothing until another item is opened.
	 */
	private View.OnClickListener backButtonClick = new View.OnClickListener() {
		public void onClick(View view) {
			mDeleteButton.setOnClickListener(null); // Unset it so they don't double fire
			showList();
		}
	};
	
    @Override
    public void onResume()
    {
    	super.onResume();
    	FragmentActivity fragmentActivity = getActivity();
    	String notificationToShow = null;
    	if (fragmentActivity instanceof MainActivity) {
    		// Only MainActivity can hand over a pending id; any other host leaves it null.
    		notificationToShow = ((MainActivity) fragmentActivity).getNotificationToShow();
    	}
    	NotificationAdapter oldListAdapter = (NotificationAdapter) notificationListView.getAdapter();

    	// Reloads only when there is a pending notification to open or nothing has been loaded
    	// yet; a plain resume with an adapter keeps the current list.
    	if (notificationToShow != null || oldListAdapter == null) {
    		if (notificationToShow != null && oldListAdapter != null) {

    			// We want to refresh the list adapter
    			notificationListView.setEmptyView(null);
    			oldListAdapter.clear();
    		}
    		// If the detail panel is open, the fragment returns to the list first so the pending
    		// item opens from the list state.
    		if (notificationToShow != null && notificationItemView.getVisibility() == View.VISIBLE) {
    			showList();
    		}
    		View emptyListView = getView().findViewById(R.id.notification_list_empty);
    		ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progress);
    		// Both views must be in the layout; if either is missing, no load starts.
    		if (emptyListView != null && progressBar != null) {
    			progressBar.setVisibility(View.VISIBLE);

    			ViewGroup progressBarHolder = (ViewGroup) progressBar.getParent();

    			registerTask(new ErrorHandlingAsyncTask<View, Void, List<Notification>>(
    					fragmentActivity, progressBarHolder) {
    				// These fields receive the views passed to execute, so the success step works
    				// on the same instances.
    				private View emptyListView;
    				private View progressBar;

    				@Override
    				protected List<Notification> doInBackgroundAndCatchError(
    						View... params) {
    					emptyListView = params[0];
    					progressBar = params[1];
    					return notificationFacade.getNotifications();
    				}

    				@Override
    				protected void onPostExecuteSuccess(List<Notification> notificationList)
    				{
    					// A new adapter replaces any old one, so the list shows only the result of
    					// this fetch.
    					NotificationAdapter itemsAdapter = new NotificationAdapter(notificationList);
    					notificationListView.setAdapter(itemsAdapter);
    					progressBar.setVisibility(View.GONE);

    					// The empty view is attached only after the adapter is set, so the empty
    					// state is not shown while loading runs.
    					notificationListView.setEmptyView(emptyListView);

    					MainActivity mainActivity = null;
    					if (fragmentActivity instanceof MainActivity) {
    						mainActivity = (MainActivity) fragmentActivity;
    					}
    					if (mainActivity != null && mainActivity.getNotificationToShow() != null) {
    						String notificationId = mainActivity.getNotificationToShow();
    						if (notificationId != null) {
    							// The pending id is cleared before the search, so it is used once
    							// even when no row matches, and a later resume does not reload for
    							// it.
    							mainActivity.setNotificationToShow(null);
    							int count = itemsAdapter.getCount();
    							if (count > 0) {
    								for (int i = 0; i < count; i++) {
    									if (itemsAdapter.getItem(i) instanceof Notification) {
    										Notification currentNotification = (Notification) itemsAdapter.getItem(i);
    										// Matching uses getPamId, not getId. The first match
    										// opens and the loop stops; with no match the list
    										// stays on screen.
    										if (notificationId.equals(currentNotification.getPamId())) {
    											showSingleNotification(currentNotification, i);
    											break;
    										}
    									}
    								}
    							}
    						}
    					}
    				}

    			}.execute(emptyListView, progressBar));
    		}
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
    		Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
    	
		View v = inflater.inflate(R.layout.activity_notifications, container, false);
		
		// Set fields
		mDeleteButton = (Button) v.findViewById(R.id.notification_item_delete);
		Button backButton = (Button) v.findViewById(R.id.notification_item_back);
		backButton.setOnClickListener(backButtonClick);
        notificationItemView = (LinearLayout) v.findViewById(R.id.notification_item);

    	notificationListView = (ListView) v.findViewById(R.id.notification_list);
    	notificationListView.setOnItemClickListener(notificationClick);

        return v;
    }
    
	/***
	 * Shows a given notification in the view
	 * @param notification the notification to show
	 * @param position its position in the list
	 */
	private void showSingleNotification(Notification notification, int position) {
		Date d = DateHelper.parseDate(notification.getTimeString(), notificationTimeStorageFormat);
		
		((TextView)getView().findViewById(R.id.notification_item_type)).setText(notification.getCategory());
		((TimeView)getView().findViewById(R.id.notification_item_time)).setTime(d);
		((TextView)getView().findViewById(R.id.notification_item_date)).setText(notification.getDateString());
		((TextView)getView().findViewById(R.id.notification_item_title)).setText(notification.getShortMessage());
		((TextView)getView().findViewById(R.id.notification_item_body)).setText(notification.getLongMessage());
		
		
		// Get the right image for the notification
		int resourceId = NotificationHelper.getNotificationIcon(notification.getSourceApplication(), "R");
		ImageView icon = (ImageView)getView().findViewById(R.id.notification_item_icon);
		icon.setBackgroundResource(resourceId);

		// If unread, mark it as read and refresh the list
		if (!notification.getUserStatus().equalsIgnoreCase("R")) {
			notificationFacade.updateNotification(notification.getId(), "R");
			notification.setUserStatus("R");
			BaseAdapter notificationAdapter = (BaseAdapter) notificationListView.getAdapter();
			notificationAdapter.notifyDataSetChanged();
		}
		
		// A new listener is bound each time and replaces the last one, so delete always acts on
		// the item on screen.
		mDeleteButton.setOnClickListener(new DeleteButtonClickListener(notification.getId(), position));
	
		showItem();
	}
	
	/***
	 * Shows the list, re-enables the item click.
	 */
	private void showList() {
		notificationListView.setOnItemClickListener(notificationClick); // Set the listener back
		
		// Animate
		Animation push = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_to_right);
		// The panel is set to GONE right after the slide-out starts.
		notificationItemView.startAnimation(push);
		notificationItemView.setVisibility(View.GONE);
	}
	
	/***
	 * Shows the display item, disables the item click from the list.
	 */
	private void showItem() {
		notificationListView.setOnItemClickListener(null); // Unset the click listener.
		
		// Animate
		Animation push = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_from_right);
		notificationItemView.startAnimation(push);
		notificationItemView.setVisibility(View.VISIBLE);
	}

	@Override
	public int getTitleResourceId() {
		// Title string resource for this page.
		return R.string.notifications_title;
	}
	
}
