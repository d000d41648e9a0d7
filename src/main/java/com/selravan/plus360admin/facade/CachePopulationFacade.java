/*
 * Refills the local SQLite cache from the server through CachePopulationDao, writes the results
 * with CacheDao, and decides from preferences when a refresh is due. Every refresh step is keyed
 * by the building id stored in preferences or passed in. Each repopulate call does nothing while
 * offline mode is enabled. A full refresh records its completion time, which isDueForCacheUpdate
 * compares against the chosen interval.
 */
package com.selravan.plus360admin.facade;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.dao.CacheDao;
import com.selravan.plus360admin.dao.CachePopulationDao;
import com.selravan.plus360admin.model.ListItem;
import com.selravan.plus360admin.model.dto.ListValues;
import com.selravan.plus360admin.util.PreferenceHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * <p>Repopulates the local cache from the server.</p>
 *
 */
public class CachePopulationFacade {

    /**
     * Stored values of the cache refresh interval preference; any value other than N, D or W is
     * treated as monthly by isDueForCacheUpdate.
     */
    public static final String UPDATE_PERIOD_NEVER = "N";
    public static final String UPDATE_PERIOD_DAILY = "D";
    public static final String UPDATE_PERIOD_WEEKLY = "W";
    public static final String UPDATE_PERIOD_MONTHLY = "M";

    private PreferenceHelper preferenceHelper;
    private CachePopulationDao cachePopulationDao;
    private CacheDao cacheDao;
    private Context context;

    @Inject
    public CachePopulationFacade(CacheDao cacheDao,
                                 CachePopulationDao cachePopulationDao,
                                 Context context) {
        this.cacheDao = cacheDao;
        this.cachePopulationDao = cachePopulationDao;
        preferenceHelper = new PreferenceHelper(context);
        this.context = context;
    }

    public void populatePermissionCache() {
        String buildingId = preferenceHelper.getString(R.string.pref_key_building_id);
        cacheDao.populatePermissions(cachePopulationDao.getPermissions(buildingId));
    }

    /**
     * Refreshes only the list values, not students or buildings, and does not update the
     * last-refresh time.
     */
    public void repopulateValidationCodes() {
        if (!preferenceHelper.getBoolean(R.string.pref_key_offline_enabled)) {
            String buildingId = preferenceHelper.getString(R.string.pref_key_building_id);
            cacheDao.clearAllListValues();
            repopulateListValues(buildingId);
        }
    }

    public void repopulateCacheForCurrentBuilding() {
        String buildingId = preferenceHelper.getString(R.string.pref_key_building_id);
        repopulateCacheForSpecificBuilding(buildingId);
    }

    public void repopulateCacheForSpecificBuilding(String buildingId) {
        // Skipped entirely in offline mode so offline data is not replaced.
        if (!preferenceHelper.getBoolean(R.string.pref_key_offline_enabled)) {
            cacheDao.clearAllListValues();
            repopulateListValues(buildingId);
            repopulateStudentCache(buildingId);
            repopulateBuildingList();
            // Runs last, so an exception in any earlier step leaves the old timestamp in place and
            // the cache still shows as due.
            setCacheUpdateTime();
        }
    }

    public void downloadAllStudentImages() {
        cacheDao.downloadAllStudentImages();
    }

    public void downloadMissingStudentImages() {
        cacheDao.downloadMissingStudentImages();
    }

    private void setCacheUpdateTime() {
        SharedPreferences.Editor editor = preferenceHelper.edit();
        editor.putLong(context.getString(R.string.pref_key_last_cache_update), new Date().getTime());
        editor.commit();
    }

    private void repopulateStudentCache(String buildingId) {
        cacheDao.populateStudents(cachePopulationDao.getStudents(buildingId));
    }

    /**
     * repopulates list values
     *
     * @param buildingId the id of the current building used as a parameter
     */
    private void repopulateListValues(String buildingId) {
        // Clears again on its own, so every caller starts from an empty list value table.
        cacheDao.clearAllListValues();
        List<ListItem> cacheItems = new ArrayList<ListItem>();
        ListValues listValues;

        // Discipline List values don't depend on buildingId
        listValues = cachePopulationDao.getDiciplineListValues();
        for (ListItem listItem : listValues.getIssueLocations()) {
            listItem.setType(CacheDao.TYPE_ISSUE_LOCATION);
            cacheItems.add(listItem);
        }
        for (ListItem listItem : listValues.getIssueTypes()) {
            listItem.setType(CacheDao.TYPE_ISSUE);
            cacheItems.add(listItem);
        }

        // get District List values (they are dependent on buildingId)
        listValues = cachePopulationDao.getDistrictListValues(buildingId);
        for (ListItem listItem : listValues.getGrades()) {
            listItem.setType(CacheDao.TYPE_GRADE);
            // Integer.valueOf requires a numeric building id string; a non-numeric one throws
            // NumberFormatException before anything is written.
            listItem.setBuildingId(Integer.valueOf(buildingId));
            cacheItems.add(listItem);
        }
        for (ListItem listItem : listValues.getNoteType()) {
            listItem.setType(CacheDao.TYPE_NOTE);
            listItem.setBuildingId(Integer.valueOf(buildingId));
            cacheItems.add(listItem);
        }
        // House team values may be missing from the response; a null list adds no entries.
        if (listValues.getHouseTeam() != null) {
            for (ListItem listItem : listValues.getHouseTeam()) {
                listItem.setType(CacheDao.TYPE_HOUSETEAM);
                listItem.setBuildingId(Integer.valueOf(buildingId));
                cacheItems.add(listItem);
            }
        }

        // assuming the endpoints have returned valid values, populate cache
        cacheDao.populateListValues(cacheItems);
    }

    private void repopulateBuildingList() {
        cacheDao.populateBuildingList(cachePopulationDao.getBuildings());
    }

    /**
     * Adds one interval to the last refresh time and reports due once that moment has been
     * reached; a "N" interval never reports due.
     */
    public boolean isDueForCacheUpdate() {
        String refreshPeriod = preferenceHelper.getString(R.string.pref_key_cache_refresh_interval);
        if (refreshPeriod.equalsIgnoreCase(UPDATE_PERIOD_NEVER)) {
            return false;
        }
        else {
            long lastUpdate = preferenceHelper.getLong(R.string.pref_key_last_cache_update);
            Calendar calendar = new GregorianCalendar();
            calendar.setTime(new Date(lastUpdate));
            if (refreshPeriod.equalsIgnoreCase(UPDATE_PERIOD_DAILY)) {
                calendar.add(Calendar.DATE, 1);
            }
            else if (refreshPeriod.equalsIgnoreCase(UPDATE_PERIOD_WEEKLY)) {
                // Adding one WEEK_OF_MONTH moves the date forward 7 days.
                calendar.add(Calendar.WEEK_OF_MONTH, 1);
            }
            else {
                calendar.add(Calendar.MONTH, 1);
            }
            // Example: daily interval, last refresh Monday 10:00, gives a threshold of Tuesday
            // 10:00; at Tuesday 09:59 the result is false, and from 10:00 on it is true.
            return calendar.compareTo(new GregorianCalendar()) <= 0;
        }
    }
}
