/*
 * Base activity that injects its dependencies in onCreate and, on resume, sends the user back to
 * login when the force-cache-update preference is set. It also opens a help overlay activity when
 * the helper has one for the concrete class. Subclasses hand running AsyncTasks to registerTask,
 * and onDestroy cancels any that are still reachable and not finished. Tasks are held through weak
 * references, so a task that has been garbage-collected is skipped.
 */
package com.selravan.plus360admin.activity;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.selravan.plus360admin.R;
import com.selravan.plus360admin.util.AccessControlUtil;
import com.selravan.plus360admin.util.HelpOverlayHelper;
import com.selravan.plus360admin.util.PreferenceHelper;
import com.zalbenix.android.ioc.util.InjectorUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Base activity.
 */
public abstract class AbstractActivity extends FragmentActivity {

	private HelpOverlayHelper helpOverlayHelper;
	/**
	 * Weak references mean registering never keeps a task alive; entries are never removed, only
	 * checked in onDestroy.
	 */
	private Collection<WeakReference<AsyncTask<?, ?, ?>>> registeredTasks;

	public AbstractActivity() {
		super();
		this.registeredTasks = new ArrayList<WeakReference<AsyncTask<?, ?, ?>>>();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Built in onCreate so that showHelpOverlay, which runs from onResume, always has a
		// helper.
		this.helpOverlayHelper = new HelpOverlayHelper(this);

		InjectorUtil.inject(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		PreferenceHelper prefHelper = new PreferenceHelper(this);
		// This compares the exact class, so only LoginActivity itself is exempt; a subclass of it
		// would still be redirected.
		if (!this.getClass().equals(LoginActivity.class)) {
			if (prefHelper.getBoolean(R.string.pref_key_force_cache_update)) {
				AccessControlUtil.clearAuthTokenAndReturnToLoginScreen(this);
				this.finish();
			}
		}

		this.showHelpOverlay();
	}

	@Override
	protected void onDestroy() {
		for (WeakReference<AsyncTask<?, ?, ?>> weakTask : this.registeredTasks) {
			AsyncTask<?, ?, ?> task = weakTask.get();
			// Skips tasks that have been collected or are finished; cancel(true) may also
			// interrupt a worker thread that is running.
			if (task != null
					&& !task.getStatus().equals(AsyncTask.Status.FINISHED)) {
				task.cancel(true);
			}
		}
		super.onDestroy();
	}

	private void showHelpOverlay() {
		// A null result means no overlay exists for this class; otherwise the file name is passed
		// to the overlay activity as an extra.
		String helpFile = this.helpOverlayHelper
				.getHelpOverlayFile(this.getClass());

		if (helpFile != null) {
			Intent intent = new Intent(this, HelpOverlayActivity.class);

			intent.putExtra(
					HelpOverlayActivity.INTENT_EXTRA_HELPFILE,
					helpFile);
			this.startActivity(intent);
		}
	}

	protected void registerTask(AsyncTask<?, ?, ?> task) {
		WeakReference<AsyncTask<?, ?, ?>> weakTask = new WeakReference<AsyncTask<?, ?, ?>>(
				task);
		this.registeredTasks.add(weakTask);
	}

	/**
	 * Retrieve the value from an EditText.
	 * 
	 * @param elementId
	 *            id of the EditText.
	 * @return the text of the EditText.
	 */
	protected String getFieldValue(int elementId) {
		// Throws ClassCastException if the view is not an EditText, and NullPointerException if
		// the id is not in the current layout.
		return ((EditText) this.findViewById(elementId)).getText().toString();
	}
}
