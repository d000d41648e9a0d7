package com.selravan.plus360admin.util;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.google.zxing.integration.android.IntentIntegrator;

/**
 * Starts the barcode scanner from a support fragment, so the scan result is delivered to that
 * fragment's onActivityResult.
 */
public class FragmentIntentIntegrator extends IntentIntegrator {

    private final Fragment fragment;

    public FragmentIntentIntegrator(final Fragment fragment) {
        super(fragment.getActivity());
        this.fragment = fragment;
    }

    @Override
    protected void startActivityForResult(final Intent intent, final int code) {
        fragment.startActivityForResult(intent, code);
    }
}
