package com.selravan.plus360admin.module;

import android.content.Context;

import com.selravan.plus360admin.dao.AccessControlDao;
import com.selravan.plus360admin.dao.AccessControlOnlineDao;
import com.selravan.plus360admin.dao.DashboardDao;
import com.selravan.plus360admin.dao.DashboardOnlineDao;
import com.selravan.plus360admin.dao.DisciplineDao;
import com.selravan.plus360admin.dao.DisciplineOnlineDao;
import com.selravan.plus360admin.dao.NotificationDao;
import com.selravan.plus360admin.dao.NotificationOnlineDao;
import com.selravan.plus360admin.dao.StudentDao;
import com.selravan.plus360admin.dao.StudentOnlineDao;

/**
 * Defines a guice module that will be used in online mode
 */
public class OnlineModule extends BaseModule {
	/**
	 * The Context is handed to BaseModule, which binds it for injection.
	 */
	public OnlineModule(Context context) {
		super(context);
	}

	@Override
	protected void configure() {
		// The shared bindings come from the base. This module only maps the DAO interfaces to
		// their online implementations. OfflineModule binds the same interfaces, so only one of
		// the two modules can be installed in an injector.
		super.configure();
		
		// these are the only classes that will be modified between
		// online/offline mode
		bind(AccessControlDao.class).to(AccessControlOnlineDao.class);
		bind(DashboardDao.class).to(DashboardOnlineDao.class);
		bind(DisciplineDao.class).to(DisciplineOnlineDao.class);
		bind(NotificationDao.class).to(NotificationOnlineDao.class);
		bind(StudentDao.class).to(StudentOnlineDao.class);
	}
}
