/*
 * Creates and opens the local SQLite history database, which holds one table of called contacts
 * with an operation code, an optional contact name and a time. The schema is created from
 * SQL_CREATE_ENTRIES; on a version upgrade the table is dropped and rebuilt, so all history is
 * lost. A lookup method returns the operation of the newest row for a given contact.
 */
package cz.obvero.odorikcallback2.support;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

public class dbInterface extends SQLiteOpenHelper {

    // If you change the database schema, you must increment the database version.
    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "odorikcallback.db";

    /**
     * operation defaults to 0, called_contact is required, contact_name may be null, and _ID comes
     * from BaseColumns as the integer primary key.
     */
    public static final String SQL_CREATE_ENTRIES =
            "CREATE TABLE " + calledlist.TABLE_NAME + " ("
                    + calledlist._ID + " INTEGER PRIMARY KEY, "
                    + calledlist.ROW_OPERATION +" INTEGER DEFAULT 0, "
                    + calledlist.ROW_CALLED_CONTACT + " TEXT NOT NULL, "
                    + calledlist.ROW_CONTACT_NAME + " TEXT DEFAULT NULL, "
                    + calledlist.ROW_TIME + " DATETIME);";

    public static final String SQL_DELETE_ENTRIES =
            "DROP TABLE IF EXISTS " + calledlist.TABLE_NAME;

    /**
     * Relies on the time column being named "time"; sorting descending puts the newest call first.
     */
    public static final String ORDER_BY_RULE = "time DESC";


    public dbInterface(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(SQL_CREATE_ENTRIES);
    }
    /**
     * Keeps no old rows; every upgrade starts with an empty table.
     */
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Discard the data and start over
        db.execSQL(SQL_DELETE_ENTRIES);
        onCreate(db);
    }


    /**
     * The caller supplies an open database and remains responsible for closing it; only the cursor
     * is closed here.
     */
    public int getLatestAppModeForNumberFromHistory(SQLiteDatabase db, String userCalledContact) {

        // 0 is returned for a null contact, for no matching row, and on a query error, which is
        // the same value as the column default, so callers cannot tell these cases apart.
        int retVal=0;

        if (userCalledContact!=null) {
        String[] projection = {
                calledlist.ROW_TIME,
                calledlist.ROW_CALLED_CONTACT,
                calledlist.ROW_OPERATION
        };

        String sortOrder = ORDER_BY_RULE;
        String selection = calledlist.ROW_CALLED_CONTACT + "=?";
        String[] selectionArgs = { userCalledContact };
        // A limit of 1 combined with the descending time order returns only the latest call to
        // this contact.
        String limit = "1";
        Cursor cursor = null;


            try {
                cursor = db.query(
                        calledlist.TABLE_NAME,   // The table to query
                        projection,             // The array of columns to return (pass null to get all)
                        selection,              // The columns for the WHERE clause
                        selectionArgs,          // The values for the WHERE clause
                        null,                   // don't group the rows
                        null,                   // don't filter by row groups
                        sortOrder,               // The sort order
                        limit
                );

                // moveToFirst is false when the contact has no history, so retVal stays 0.
                if (cursor.moveToFirst()) {
                    retVal=cursor.getInt(cursor.getColumnIndexOrThrow(calledlist.ROW_OPERATION));
                    }
            } catch (Exception e) {
                Log.e("cz.obvero.androidcallback.support.dbInterface.getLatestAppModeForNumber()", "nepodarilo se ziskat zaznam z historie " + e.toString());
            }
            finally {
                // The cursor is still null if the query threw, so it is checked before closing.
                if (cursor!=null){
                    cursor.close();
                }
            }
        }

        return retVal;

    }

    /**
     * Holds the table and column names used by the SQL above; it is abstract, so it serves only as
     * a source of constants and inherits _ID from BaseColumns.
     */
    public static abstract class calledlist implements BaseColumns {
        public static final String TABLE_NAME = "calledlist";
        public static final String ROW_ID = "_ID";
        public static final String ROW_OPERATION = "operation";
        public static final String ROW_CALLED_CONTACT="called_contact";
        public static final String ROW_TIME  = "time";
        public static final String ROW_CONTACT_NAME="contact_name";
    }

}
