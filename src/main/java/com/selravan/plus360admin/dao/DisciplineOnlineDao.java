/*
 * Reads a student's discipline incidents from the back end and adds new ones. It records each
 * attached photo path in the local database before posting the incident to the server.
 */
package com.selravan.plus360admin.dao;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.selravan.plus360admin.model.IncidentPhoto;
import com.selravan.plus360admin.model.dto.IncidentRequest;
import com.selravan.plus360admin.model.dto.IncidentResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Online data access object for managing discipline incidents.
 */
public class DisciplineOnlineDao implements DisciplineDao {

    private Context context;
    private RestHelper restHelper;

    @Inject
    public DisciplineOnlineDao(Context context, RestHelper restHelper) {
        this.context = context;
        this.restHelper = restHelper;
    }

    @Override
    public Collection<IncidentResponse> findIncidents(String studentId) {
        return restHelper.getAuthenticatedList(
                "/student/discipline/" + studentId,
                new TypeToken<List<IncidentResponse>>() {
                }
        );
    }

    @Override
    public void addIncident(IncidentRequest incident, List<String> photoPaths) {
        // Each photo row copies the incident's date and time, and these values are what link the
        // photo to its incident; an empty path list writes no rows.
        List<IncidentPhoto> photos = new ArrayList<IncidentPhoto>();
        for (String photoPath : photoPaths) {
            IncidentPhoto photo = new IncidentPhoto();
            photo.setDate(incident.getDate());
            photo.setTime(incident.getTime());
            photo.setPath(photoPath);
            photos.add(photo);
        }
        // The local write comes first. If it throws, the incident is never posted, and if the post
        // then fails with an HTTP error, the photo rows stay in the database.
        DatabaseHelper databaseHelper = new DatabaseHelper(context);
        databaseHelper.addCollectionToDatabase(photos);

        restHelper.postAuthenticatedObject("/student/discipline", incident);
    }
}
