package com.selravan.plus360admin.model;

/**
 * A photo file attached to a note.
 */
public class NotePhoto extends Photo {

    @Override
    public String getTableName() {
        return "notePhoto";
    }
}
