package com.selravan.plus360admin.broadcast;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.legacy.content.WakefulBroadcastReceiver;

import com.selravan.plus360admin.service.GCMIntentService;

/**
 * Receives GCM messages and hands them to GCMIntentService.
 *
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver { 
    
	@Override
    public void onReceive(Context context, Intent intent) {        
		Log.v("gcm", "message received");
        // Kick the message off to be handled in the service
        ComponentName comp = new ComponentName(context.getPackageName(), GCMIntentService.class.getName());	
        
        // The explicit component sends this same intent to GCMIntentService. startWakefulService
        // holds a wake lock until the service completes the wakeful intent.
        startWakefulService(context, (intent.setComponent(comp)));
        // A result code only applies to ordered broadcasts.
        if (isOrderedBroadcast()) {
            setResultCode(Activity.RESULT_OK);
        }
    }
}
