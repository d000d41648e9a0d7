/*
 * Refuses notification access offline: both methods throw UnsupportedOperationException without
 * reading or changing anything.
 */
package com.selravan.plus360admin.dao;

import com.google.inject.Inject;
import com.selravan.plus360admin.model.dto.Notification;

import java.util.List;

/**
 * An offline DAO for managing notifications.
 */
public class NotificationOfflineDao implements NotificationDao {

    /**
     * Empty injectable constructor; the class keeps no state.
     */
    @Inject
    public NotificationOfflineDao() {
    }

    @Override
    public List<Notification> getNotifications(int startId, int numberOfResults) {
        throw new UnsupportedOperationException("getNotifications is not suported in offline mode.");
    }

    @Override
    public void updateNotification(int notificationId, String status) {
        throw new UnsupportedOperationException("updateNotification is not suported in offline mode.");
    }
}
