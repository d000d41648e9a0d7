package com.selravan.plus360admin.dao;

import com.selravan.plus360admin.model.dto.Notification;

import java.util.List;

/**
 * Data access object for managing notifications.
 */
public interface NotificationDao {

    /**
     * Retrieves a list of notifications for the current user from the back-end service.
     *
     * @param startId         the ID to start at
     * @param numberOfResults the number of results to return
     * @return a list of notifications
     */
    public List<Notification> getNotifications(int startId, int numberOfResults);

    /**
     * Updates a notification.
     *
     * @param notificationId the notification ID
     * @param status         the notification status
     */
    public void updateNotification(int notificationId, String status);
}
