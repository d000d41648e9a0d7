/*
 * Exposes the lists the app offers as choices: grades, note types, discipline issue types and
 * locations, buildings and house teams. Each getter reads its list straight from the cache DAO and
 * does not change it.
 */
package com.selravan.plus360admin.facade;

import com.google.inject.Inject;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.model.Building;
import com.selravan.plus360admin.model.ListItem;

import java.util.Collection;

public class ListValueFacade {
    private CacheDao cacheDao;

    @Inject
    public ListValueFacade(CacheDao cacheDao) {
        this.cacheDao = cacheDao;
    }

    public Collection<ListItem> getGrades(){
        return cacheDao.getGrades();
    }

    public Collection<ListItem> getNoteTypes(){
        return cacheDao.getNoteTypes();
    }

    public Collection<ListItem> getDisciplineIssueTypes(){
        return cacheDao.getDisciplineIssueTypes();
    }

    public Collection<ListItem> getDisciplineIssueLocations(){
        return cacheDao.getDisciplineIssueLocations();
    }

    public Collection<Building> getBuildings(){
        return cacheDao.getBuildings();
    }

    /**
     * This getter is spelled with a lower-case "teams", unlike the cache method it calls, so
     * callers must use this spelling.
     */
    public Collection<ListItem> getHouseteams() {
        return cacheDao.getHouseTeams();
    }
}
