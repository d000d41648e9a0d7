/*
 * Passes a student's discipline incident lookups and inserts straight to an injected DAO, which a
 * setter can swap after construction.
 */
package com.selravan.plus360admin.facade;

import com.google.inject.Inject;
import com.selravan.plus360admin.dao.DisciplineDao;
import com.selravan.plus360admin.model.dto.IncidentRequest;
import com.selravan.plus360admin.model.dto.IncidentResponse;

import java.util.Collection;
import java.util.List;

public class DisciplineFacade {
    private DisciplineDao dao;

    @Inject
    public DisciplineFacade(DisciplineDao dao) {
        this.dao = dao;
    }

    /**
     * Returns whatever the DAO finds for the student id; nothing is filtered or reordered here.
     */
    public Collection<IncidentResponse> findIncidents(String studentId) {
        return dao.findIncidents(studentId);
    }
    /**
     * The request and the whole photo path list go to the DAO in a single call.
     */
    public void addIncident(IncidentRequest req, List<String> photoPaths){
        dao.addIncident(req, photoPaths);
    }

    public DisciplineDao getDao() {
        return dao;
    }

    public void setDao(DisciplineDao dao) {
        this.dao = dao;
    }
}
