/*
 * Turns an incoming message intent into a system notification. onHandleIntent reads the body and
 * id extras from the intent bundle and, when a body is present, hands both to sendNotification.
 * That method builds an intent back into MainActivity carrying the id and the page to open, wraps
 * it in a PendingIntent, makes sure the notification channel exists and then posts the
 * notification.
 */
package com.selravan.plus360admin.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.activity.MainActivity;
import com.selravan.plus360admin.adapter.DashboardPagerAdapter;

/**
 * This class provides comms stuff for GCM.
 */
public class GCMIntentService extends IntentService
{

    /**
     * Bundle key for the id the sender attaches to the message; it is read as a string and may be
     * absent.
     */
    public static final String KEY_NOTIFICATION_ID = "notificationID";
    /**
     * Extra name under which that id is handed on to MainActivity when the user taps the
     * notification.
     */
    public static final String INTENT_EXTRA_KEY_NOTIFICATION_ID = "com.selravan.plus360admin.notificationID";
    /**
     * Bundle keys under which the title and body of the message arrive in the intent extras.
     */
    public static final String KEY_NOTIFICATION_TITLE = "gcm.notification.title";
    public static final String KEY_NOTIFICATION_MESSAGE = "gcm.notification.body";

    public static final int NOTIFICATION_ID = 1;

    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public GCMIntentService() {
        super("GCMIntentService");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null or empty bundle ends the call without posting anything.
        Bundle extras = intent.getExtras();
        String token = String.valueOf(FirebaseMessaging.getInstance().getToken());

        if (extras != null) {
            if(!extras.isEmpty()){
                Log.i("gcm", "Received: " + extras.toString());
                String title = extras.getString(KEY_NOTIFICATION_TITLE); // get message title
                String message = extras.getString(KEY_NOTIFICATION_MESSAGE); // get message
                String notificationID = extras.getString(KEY_NOTIFICATION_ID); // get notification id

                // Without a body nothing is shown, even if a title is present; a missing id is
                // passed on as null.
                if (message != null) {
                    sendNotification(message, notificationID);
                }
            }
        }
    }

    private void sendNotification(String msg, String notificationID) {

        // Whitespace-only bodies are rejected too, so a body of "  " posts nothing.
        if (msg != null && !msg.trim().isEmpty()) {

            Intent intent = new Intent(this, MainActivity.class);
            // With CLEAR_TOP, an existing MainActivity in the task is brought forward and the
            // activities above it are cleared, instead of a second copy being stacked.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra(INTENT_EXTRA_KEY_NOTIFICATION_ID, notificationID);
            // Tells MainActivity to open the notification page first; with request code 0 and
            // FLAG_UPDATE_CURRENT, a later notification overwrites these extras in the existing
            // pending intent.
            intent.putExtra(MainActivity.EXTRA_INITIAL_ACTIVITY, DashboardPagerAdapter.NOTIFICATION);

            // PendingIntent that wraps our intent
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // The builder and the channel created below must use the same channel id, or the
            // notification is not shown on devices that require channels.
            String strChannelId = "context.com.selravan.plus360admin-eschoolPlus Notification";

            // configure the notification.
            NotificationCompat.Builder builder =
                    new NotificationCompat.Builder(this, strChannelId)
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle("eSchoolPLUS")
                            .setContentText(msg)
                            .setAutoCancel(true) //make the notification auto-cancel when it is clicked on
                            .setSound(alarmSound)
                            .setContentIntent(contentIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // Create the channel.
            NotificationChannel notificationChannel = new NotificationChannel(strChannelId,
                    "eschoolPlus Notification", NotificationManager.IMPORTANCE_DEFAULT);

            // Creating a channel whose id already exists does not make a second one, so running
            // this on every message is harmless.
            notificationManager.createNotificationChannel(notificationChannel);

            // The fixed id 0 makes each new message replace the notification already shown rather
            // than adding another.
            notificationManager.notify(0, builder.build());
        }
    }

}
