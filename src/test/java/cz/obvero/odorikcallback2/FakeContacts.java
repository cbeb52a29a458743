package cz.obvero.odorikcallback2;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

/**
 * The host's contacts provider for the tests: one contact (id 7, "Mum") with one phone entry, as
 * the contact picker and the phone lookup see it.
 */
public class FakeContacts extends ContentProvider {
    public static final String NAME = "Mum";
    public static final String NUMBER = "+420 (606) 111-222";

    @Override
    public boolean onCreate() { return true; }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor;
        switch (uri.getPathSegments().get(0)) {
            case "contacts":
                cursor = new MatrixCursor(new String[] { "_id", "has_phone_number" });
                cursor.addRow(new Object[] { "7", "1" });
                break;
            case "phone_lookup":
                cursor = new MatrixCursor(new String[] { "display_name" });
                if (uri.getLastPathSegment().endsWith("606111222")) cursor.addRow(new Object[] { NAME });
                break;
            default: // a phone entry (data/N), or the phones of contact 7 (data/phones)
                cursor = new MatrixCursor(new String[] { "data1" });
                cursor.addRow(new Object[] { NUMBER });
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) { return null; }

    @Override
    public Uri insert(Uri uri, ContentValues values) { return null; }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
