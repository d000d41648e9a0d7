/*
 * Builds and migrates the local SQLite database from SQL statements kept in XML asset files, and
 * writes model objects into it. onCreate reads the full schema asset and onUpgrade reads the
 * version 1 to 2 asset, both through readFeed, then run the statements in file order. After that
 * upgrade a preference flag is set to true, marking cached data for refresh. The write methods
 * open the writable database, insert or update each model's ContentValues in the table the model
 * names, and close the database when done.
 */
package com.selravan.plus360admin.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.Xml;

import com.google.inject.Inject;
import com.selravan.plus360admin.R;
import com.selravan.plus360admin.model.PersistableModel;
import com.selravan.plus360admin.model.UpdatableModel;
import com.selravan.plus360admin.util.PreferenceHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Database access helper.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String TAG = DatabaseHelper.class.getName();

    private static final String DATABASE_NAME = "sungard.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade on existing installs, and onUpgrade acts
     * only on the step from 1 to 2.
     */
    private static final int DATABASE_VERSION = 2;

    private final Context context;

    /**
     * Creates a new instance and passes name, version, and context to super constructor.
     *
     * @param context the context containing information about the app
     */
    @Inject
    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        Log.i(TAG, "Creating database, name=" + DATABASE_NAME + ", version=" + DATABASE_VERSION + ".");

        // Stays null if the asset can't be opened, read or parsed; that error is only logged, so
        // onCreate returns normally and creates no tables.
        List<String> statements = null;
        try (InputStream ddl = context.getAssets().open("ddl.xml")) {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(ddl, null);
            // Moves to the root element so that the require check in readFeed finds the START_TAG
            // of ddl.
            parser.nextTag();
            statements = readFeed(parser);
        } catch (Resources.NotFoundException nfe) {
            Log.e(TAG, "Sql file was not found. " + nfe.getMessage());
        } catch (XmlPullParserException e) {
            Log.e(TAG, "Sql file could not be parsed. " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "Sql file could not be read. " + e.getMessage());
        }

        if (statements != null) {
            int i = 0;
            for (String statement : statements) {
                // The pre-increment numbers statements from 1, so with 3 statements the log reads
                // 1 of 3, 2 of 3, 3 of 3.
                Log.i(TAG, "Creating table " + ++i + " of " + statements.size() + ".");
                // An SQL error here is not caught and propagates out of onCreate.
                db.execSQL(statement);
            }
        }

    }

    /**
     * Reads an XML file, adding any statement tags to the result.
     *
     * @param parser the parser used to read the XML file
     * @return a list of statements read from the XML file
     * @throws XmlPullParserException if the parser encounters a problem
     * @throws IOException            if the file cannot be read
     */
    private List<String> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Statements come back in document order; a file with no create or alter elements yields
        // an empty list, not null.
        List<String> statements = new ArrayList<String>();

        // Throws XmlPullParserException if the root element is not ddl, which the callers catch
        // and log.
        parser.require(XmlPullParser.START_TAG, null, "ddl");
        // The loop stops at the first END_TAG that this next() returns; the end tags of create and
        // alter are consumed inside the body so they don't end it.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();
            if (name.equals("create") || name.equals("alter")) {
                // An empty create or alter element has no TEXT event and adds nothing; after text,
                // nextTag moves to the element's end tag so the outer next() goes past it.
                if (parser.next() == XmlPullParser.TEXT) {
                    statements.add(parser.getText());
                    parser.nextTag();
                }
            }
        }

        return statements;
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Only the 1 to 2 step is handled; any other pair of versions leaves the schema and the
        // preference unchanged.
        if (oldVersion == 1 && newVersion == 2) {

            List<String> statements = null;
            try (InputStream ddl = context.getAssets().open("ddl1_2.xml")) {
                final XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(ddl, null);
                parser.nextTag();
                statements = readFeed(parser);
            } catch (Resources.NotFoundException nfe) {
                Log.e(TAG, "Sql file was not found. " + nfe.getMessage());
            } catch (XmlPullParserException e) {
                Log.e(TAG, "Sql file could not be parsed. " + e.getMessage());
            } catch (IOException e) {
                Log.e(TAG, "Sql file could not be read. " + e.getMessage());
            }

            if (statements != null) {

                int i = 0;
                for (String statement : statements) {
                    Log.i(TAG, "Executing statement " + ++i + " of " + statements.size() + ".");
                    db.execSQL(statement);
                }
            }

            // The flag is set even when the upgrade statements failed to load, and commit writes
            // it synchronously before onUpgrade returns.
            PreferenceHelper preferenceHelper = new PreferenceHelper(context);
            SharedPreferences.Editor editor = preferenceHelper.edit();
            editor.putBoolean(context.getString(R.string.pref_key_force_cache_update), true);
            editor.commit();
        }
    }

    /**
     * Writes a single object to the database.
     *
     * @param object the object to write
     */
    public void addObjectToDatabase(PersistableModel object) {
        ContentValues values = object.toContentValues();
        SQLiteDatabase db = this.getWritableDatabase();
        // CONFLICT_REPLACE replaces any row that collides on a unique or primary key, so writing
        // the same object twice leaves one row.
        db.insertWithOnConflict(object.getTableName(), null, values, SQLiteDatabase.CONFLICT_REPLACE);
        db.close();
    }

    /**
     * Writes a collection of objects to the database.
     *
     * @param objects a collection of objects to write
     */
    public void addCollectionToDatabase(Collection<? extends PersistableModel> objects) {
        // All inserts run in one transaction. If one throws SQLException, setTransactionSuccessful
        // is never reached and endTransaction rolls back the whole batch. Plain insert reports a
        // failed row by returning -1 rather than throwing, so such a row is skipped without
        // failing the batch.
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.beginTransaction();

            for (PersistableModel object : objects) {
                ContentValues values = object.toContentValues();
                db.insert(object.getTableName(), null, values);
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally {
            // The transaction must be ended before the database is closed.
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Updates a collection of objects in the database.
     *
     * @param objects the collection of objects
     */
    public void updateCollectionInDatabase(Collection<? extends UpdatableModel> objects) {
        SQLiteDatabase db = this.getWritableDatabase();

        try {
            db.beginTransaction();

            for (UpdatableModel object : objects) {
                ContentValues values = object.toContentValues();
                // Rows are matched on _id equal to getId().toString(); an object whose ID matches
                // no row changes nothing and raises no error.
                db.update(object.getTableName(), values, "_id= ?", new String[] {object.getId().toString()});
            }

            db.setTransactionSuccessful();
        } catch (SQLException e) {
            throw e;
        } finally {
            db.endTransaction();
            db.close();
        }
    }
}
