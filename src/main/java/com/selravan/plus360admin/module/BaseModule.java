package com.selravan.plus360admin.module;

import android.content.Context;

import com.google.inject.AbstractModule;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.dao.CachePopulationDao;
import com.selravan.plus360admin.dao.OfflinePopulationDao;
import com.selravan.plus360admin.dao.RestHelper;
import com.selravan.plus360admin.facade.AccessControlFacade;
import com.selravan.plus360admin.facade.CachePopulationFacade;
import com.selravan.plus360admin.facade.DashboardFacade;
import com.selravan.plus360admin.facade.DisciplineFacade;
import com.selravan.plus360admin.facade.NotificationFacade;
import com.selravan.plus360admin.facade.OfflineDataFacade;
import com.selravan.plus360admin.facade.StudentFacade;

/**
 * Defines a base Guice module
 */
public abstract class BaseModule extends AbstractModule {

	
	/**
	 * Bound as an instance in configure(), so every injected class receives this same Context.
	 */
	private Context context;
	
	public BaseModule(Context context) {
        this.context = context;
    }
	
	/**
	 * Subclasses call this and then add their own DAO bindings. A type bound here must not be
	 * bound again in a subclass, because Guice rejects duplicate bindings of the same key.
	 */
	@Override
	protected void configure() {
		// This is the only binding that supplies a pre-built object; every other type is
		// constructed by Guice.
		bind(Context.class).toInstance(context);

        // bind CacheDao to itself as there should only be one
        bind(CacheDao.class);

        // bind CachePopulationDao which populates data from server to cache
        bind(CachePopulationDao.class);

        // bind OfflinePopulationDao which populates data for offline mode
        bind(OfflinePopulationDao.class);

        // bind facades to themselves as there should be only one
        bind(AccessControlFacade.class);
        bind(DashboardFacade.class);
        bind(DisciplineFacade.class);
        bind(NotificationFacade.class);
        bind(StudentFacade.class);

        // bind CachePopulationFacade who populates data for cache
        bind(CachePopulationFacade.class);

        // bind cache OfflineDataFacade who picks the data from CacheDao and provides data for offline DAO's
        bind(OfflineDataFacade.class);

		//bind helper classes
        bind(RestHelper.class);
	}
}
