/*
 * Hides the soft keyboard by asking the input method service to close input attached to the window
 * of the activity's content view.
 */
package com.selravan.plus360admin.util;

import android.app.Activity;
import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardHelper {

	/**
	 * Dismisses the soft keyboard
	 * 
	 * @param fromActivity
	 *            The Activity to operate on.
	 */
	public static void dismissSoftKeyboard(Activity fromActivity) {

		if (fromActivity == null)
			return;

		View view = fromActivity.findViewById(android.R.id.content);
		IBinder wToken = view.getWindowToken();

		InputMethodManager inputManager = (InputMethodManager) fromActivity
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		// HIDE_NOT_ALWAYS leaves a keyboard the user opened explicitly on screen.
		inputManager.hideSoftInputFromWindow(wToken,
				InputMethodManager.HIDE_NOT_ALWAYS);

		return;
	}

}
