/*
 * Reads notifications and updates their status through a notification DAO that is injected and can
 * be replaced by a setter.
 */
package com.selravan.plus360admin.facade;

import com.google.inject.Inject;
import com.selravan.plus360admin.dao.NotificationDao;
import com.selravan.plus360admin.model.dto.Notification;

import java.util.List;

public class NotificationFacade {
    private NotificationDao dao;

    @Inject
    public NotificationFacade(NotificationDao dao) {
        this.dao = dao;
    }

    /**
     * Always passes the fixed arguments 0 and 200 to the DAO; callers cannot choose other values.
     */
    public List<Notification> getNotifications() {
        return dao.getNotifications(0, 200);
    }

    public void updateNotification(int notificationId, String status) {
        dao.updateNotification(notificationId, status);
    }

    public NotificationDao getDao() {
        return dao;
    }

    public void setDao(NotificationDao dao) {
        this.dao = dao;
    }
}
