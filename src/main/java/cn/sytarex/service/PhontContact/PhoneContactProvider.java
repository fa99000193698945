/*
 * Serves the phone_contact table as a sub-provider of SytarexProvider, mostly passing each call on
 * to SimpleSubProvider. Queries register the request URI for change notification. Updates and
 * deletes on a single-item URI are narrowed to that row's id before the base class runs them.
 */
package cn.sytarex.service.PhontContact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.sytarex.service.provider.SytarexProvider;
import cn.sytarex.service.provider.SimpleSubProvider;
import cn.sytarex.support.SQLUtility;

import java.util.ArrayList;

public class PhoneContactProvider extends SimpleSubProvider<SytarexProvider>  implements IPhoneContactDefines {

    @SuppressWarnings("unused")
    private static final String LOG_TAG = "InterviewProvider";

    public PhoneContactProvider(SytarexProvider parent, String authority) {
        super(parent, authority, PhoneContact.class, true);
    }

    @Override
    public Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = super.query(db, match, uri, projection, selection, selectionArgs, sortOrder);
        if(c != null) {
            // Registering the URI lets cursors opened on it be told to requery when a change is
            // later notified on that URI.
            c.setNotificationUri(mResolver, uri);
        }
        return c;
    }

    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
        Uri result = super.insert(db, match, uri, values);
        return result;
    }

    @Override
    public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values,
            String selection, String[] selectionArgs) {
        ArrayList<String> arr = new ArrayList<String>();

        // For an item URI such as .../phone_contact/7, the id 7 is parsed from the last path
        // segment and ANDed with any caller selection, giving a filter of _id=7 plus that
        // selection.
        if(match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            selection = SQLUtility.and(_ID + "=" + id, selection);
        }
        int result = super.update(db, match, uri, values, selection ,selectionArgs);
        return result;
    }

    @Override
    public int delete(SQLiteDatabase db, int match, Uri uri, String selection,
            String[] selectionArgs) {
        // This is the same narrowing as in update, so deleting an item URI removes at most the row
        // with that id.
        if(match == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            selection = SQLUtility.and(_ID + "=" + id, selection);
        }
        int count = super.delete(db, match, uri, selection, selectionArgs);
        return count;
    }
}
