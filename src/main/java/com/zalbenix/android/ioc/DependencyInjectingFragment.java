package com.zalbenix.android.ioc;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zalbenix.android.ioc.util.InjectorUtil;

/**
 * Provides base class for subclassing.
 * Required for teh instance-level dependency injection
 */
public class DependencyInjectingFragment extends Fragment {

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// InjectorUtil calls getActivity() without a null check, so the fragment must be attached.
		super.onCreate(savedInstanceState);
		// inject teh page
		InjectorUtil.inject(this);
	}
}
