/*
 * Rejects both discipline operations when the app runs without the back end. Each method throws
 * UnsupportedOperationException and reads or writes nothing, so callers must check the mode or
 * catch the exception.
 */
package com.selravan.plus360admin.dao;

import com.google.inject.Inject;
import com.selravan.plus360admin.model.dto.IncidentRequest;
import com.selravan.plus360admin.model.dto.IncidentResponse;

import java.util.Collection;
import java.util.List;

/**
 * Offline data access object for retrieving discipline incidents.
 */
public class DisciplineOfflineDao implements DisciplineDao {

    /**
     * Holds no state; the empty constructor lets the injector build it.
     */
    @Inject
    public DisciplineOfflineDao() {
    }

    @Override
    public Collection<IncidentResponse> findIncidents(String studentId) {
        throw new UnsupportedOperationException("findIncidents is not suported in offline mode.");
    }

    @Override
    public void addIncident(IncidentRequest incident, List<String> photoPaths) {
        throw new UnsupportedOperationException("addIncident is not suported in offline mode.");
    }
}
