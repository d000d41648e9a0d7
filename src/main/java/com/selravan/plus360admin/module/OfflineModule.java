package com.selravan.plus360admin.module;

import android.content.Context;

import com.selravan.plus360admin.dao.AccessControlDao;
import com.selravan.plus360admin.dao.AccessControlOfflineDao;
import com.selravan.plus360admin.dao.DashboardDao;
import com.selravan.plus360admin.dao.DashboardOfflineDao;
import com.selravan.plus360admin.dao.DisciplineDao;
import com.selravan.plus360admin.dao.DisciplineOfflineDao;
import com.selravan.plus360admin.dao.NotificationDao;
import com.selravan.plus360admin.dao.NotificationOfflineDao;
import com.selravan.plus360admin.dao.StudentDao;
import com.selravan.plus360admin.dao.StudentOfflineDao;

/**
 * Defines a guice module that will be used in offline mode
 */
public class OfflineModule extends BaseModule {
	/**
	 * The Context is handed to BaseModule, which binds it for injection.
	 */
	public OfflineModule(Context context) {
		super(context);
	}

	@Override
	protected void configure() {
		// The shared bindings come from the base. This module only maps the DAO interfaces to
		// their offline implementations. OnlineModule binds the same interfaces, so only one of
		// the two modules can be installed in an injector.
		super.configure();
		
		// these are the only classes that will be modified between
		// online/offline mode
		bind(AccessControlDao.class).to(AccessControlOfflineDao.class);
		bind(DashboardDao.class).to(DashboardOfflineDao.class);
		bind(DisciplineDao.class).to(DisciplineOfflineDao.class);
		bind(NotificationDao.class).to(NotificationOfflineDao.class);
		bind(StudentDao.class).to(StudentOfflineDao.class);
	}
}
