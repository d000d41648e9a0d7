package com.selravan.plus360admin.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Finishes the given activity on any broadcast it is registered for, such as a logout or a
 * finished configuration.
 */
public class FinishActivityBroadcastReceiver extends BroadcastReceiver {

    private final Activity activity;

    public FinishActivityBroadcastReceiver(final Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(final Context context, final Intent intent) {
        activity.finish();
    }
}
