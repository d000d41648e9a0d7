/*
 * Lists the current user's alert messages page by page and changes an alert's status on the back
 * end through RestHelper. Listing blocks the calling thread. The status update is handed to a
 * background task, so updateNotification returns before the request completes.
 */
package com.selravan.plus360admin.dao;

import android.content.Context;
import android.util.Log;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.selravan.plus360admin.model.dto.Notification;
import com.selravan.plus360admin.task.ErrorHandlingAsyncTask;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An online DAO for managing notifications.
 */
public class NotificationOnlineDao implements NotificationDao {

    private Context context;
    private RestHelper helper;

    @Inject
    public NotificationOnlineDao(Context context, RestHelper helper) {
        this.context = context;
        this.helper = helper;
    }

    @Override
    public List<Notification> getNotifications(int startId, int numberOfResults) {
        // startId and numberOfResults become path segments, so 10 and 20 request
        // /user/getAlertMessages/10/20.
        return helper.getAuthenticatedList(
                "/user/getAlertMessages/" + startId + "/" + numberOfResults,
                new TypeToken<List<Notification>>() {
                }
        );
    }

    @Override
    public void updateNotification(int notificationId, String status) {

        // The ID and status go both into this JSON body and, through the execute arguments, into
        // the URL path.
        final Map<String, Object> notificationDto = new HashMap<String, Object>();
        notificationDto.put("PAMU_ID", notificationId);
        notificationDto.put("PAMU_UserStatus", status);
        new ErrorHandlingAsyncTask<Object, Void, Void>(context) {

            @Override
            protected Void doInBackgroundAndCatchError(Object... objects) {
                // The varargs arrive in the order given to execute: ID, then status, then the body
                // map.
                helper.putAuthenticatedObject(
                        "/user/changeAlertStatus/" + objects[0] + "/" + objects[1],
                        (Map<String, Object>) objects[2]
                );
                return null;
            }

            @Override
            protected void onPostExecuteError(Void aVoid, Exception e) {
                // A failed update is only logged at info level, and the caller is never told of
                // it.
                Log.i(NotificationOnlineDao.class.getName(), "Error updating notification status.", e);
            }
        }.execute(notificationId, status, notificationDto);
    }
}
