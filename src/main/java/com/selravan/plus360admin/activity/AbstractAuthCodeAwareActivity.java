/*
 * Base for screens that need an authenticated user. Access is checked through the access control
 * facade in onCreate, onStart and onResume, so every return to the screen checks it again. Each
 * instance registers a receiver for the logout action in onCreate and unregisters it in onDestroy,
 * which ties the registration to the activity's lifetime. The options menu leads to the
 * application settings and user settings screens.
 */
package com.selravan.plus360admin.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.selravan.plus360admin.MainApplication;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.broadcast.FinishActivityBroadcastReceiver;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.zalbenix.android.ioc.annotation.Autowired;

public abstract class AbstractAuthCodeAwareActivity extends AbstractActivity {

	@Autowired
	private AccessControlFacade accessControlFacade;

	private FinishActivityBroadcastReceiver finishActivityBroadcastReceiver;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.menu_logged_in, menu);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent = null;

		if (item.getItemId() == R.id.menu_application_settings) {
			intent = AccessControlUtil.createScreenTransitionIntent(this,
					ApplicationSettingsActivity.class);
		} else if (item.getItemId() == R.id.menu_user_settings) {
			intent = AccessControlUtil.createScreenTransitionIntent(this,
					UserSettingsActivity.class);
		}

		this.startActivity(intent);
		return true;
	}

	public AbstractAuthCodeAwareActivity() {
		super();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs after super.onCreate, which performs injection, so the facade field is already set
		// here.
		this.accessControlFacade.authenticateActivityAccess(this);

		IntentFilter filter;

		filter = new IntentFilter();
		filter.addAction(MainApplication.ACTION_LOGOUT);
		// The receiver is given this activity and is registered only for the logout action.
		this.finishActivityBroadcastReceiver = new FinishActivityBroadcastReceiver(
				this);

		this.registerReceiver(this.finishActivityBroadcastReceiver, filter,
				RECEIVER_EXPORTED);
	}

	@Override
	protected void onStart() {
		super.onStart();

		this.accessControlFacade.authenticateActivityAccess(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		this.accessControlFacade.authenticateActivityAccess(this);
	}

	@Override
	protected void onDestroy() {
		// Matches the registration in onCreate; without it the receiver would stay registered
		// after the activity is destroyed.
		this.unregisterReceiver(this.finishActivityBroadcastReceiver);
		super.onDestroy();
	}
}
