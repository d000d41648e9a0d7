package com.selravan.plus360admin.dao;

import com.selravan.plus360admin.model.dto.IncidentRequest;
import com.selravan.plus360admin.model.dto.IncidentResponse;

import java.util.Collection;
import java.util.List;

/**
 * Performs data access operations for the "discipline incidents" fragment.
 */
public interface DisciplineDao {

    /**
     * Retrieves a student's discipline incidents from the back-end service and
     * returns the collection.
     *
     * @param studentId the student ID
     * @return the student's incidents
     */
    public Collection<IncidentResponse> findIncidents(String studentId);

    /**
     * Adds an incident, storing its photo paths locally and sending the
     * incident to the back-end service.
     *
     * @param incident   the incident details
     * @param photoPaths the photo paths
     */
    public void addIncident(IncidentRequest incident, List<String> photoPaths);
}
