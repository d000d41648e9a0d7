package com.zalbenix.android.ioc;

import android.app.Activity;
import android.os.Bundle;

import com.zalbenix.android.ioc.util.InjectorUtil;

/**
 * Provides base class for subclassing.
 * Required for teh instance-level dependency injection
 */
public class DependencyInjectingActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		// Injection runs only after super.onCreate returns, so fields stay null during it.
		super.onCreate(savedInstanceState);
		// inject teh page
		InjectorUtil.inject(this);
	}
}
