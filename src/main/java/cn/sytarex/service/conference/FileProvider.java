/*
 * Serves the file table through SytarexProvider, adding change tracking and single-row handling on
 * top of SimpleSubProvider. query registers the request URI for notifications, and insert
 * announces the new row's URI, so cursors opened through query learn of later inserts. For item
 * URIs, update and delete turn the trailing id into an _id condition before handing the call to
 * the base class.
 */
package cn.sytarex.service.conference;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import cn.sytarex.service.provider.IConferenceDefines;
import cn.sytarex.service.provider.SytarexProvider;
import cn.sytarex.service.provider.SimpleSubProvider;
import cn.sytarex.support.MoreCloseables;
import cn.sytarex.support.SQLUtility;

import java.util.ArrayList;

/**
 * Sub-provider for the file table under the shared SytarexProvider authority.
 */
public class FileProvider extends SimpleSubProvider<SytarexProvider> implements IConferenceDefines {
    private static final String LOG_TAG = FileProvider.class.getSimpleName();

    public FileProvider(SytarexProvider parent, String authority) {
        super(parent, authority, File.class, true);
    }

    /**
     * Registering the request URI lets a later mResolver.notifyChange on that URI or a row URI
     * beneath it reach this cursor's observers; a null cursor is returned without registration.
     */
    @Override
    public Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        Cursor c = super.query(db, match, uri, projection, selection, selectionArgs, sortOrder);
        if (c != null) {
            c.setNotificationUri(mResolver, uri);
        }
        return c;
    }

    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
        // A null result means no row was inserted, so no change is announced.
        Uri result = super.insert(db, match, uri, values);
        if (result != null)
        {
            Bundle data = new Bundle();
            data.putParcelable("status", result);
            mResolver.notifyChange(result, null);
        }
        return result;
    }

    @Override
    public int update(SQLiteDatabase db, int match, Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {
        ArrayList<Uri> modified = new ArrayList<Uri>();
        // An item URI such as .../file/7 yields id 7, which SQLUtility.and joins with any caller
        // selection; parseId throws NumberFormatException if the last segment is not a number.
        if (match == MATCH_ITEM) {
                long id = ContentUris.parseId(uri);
                selection = SQLUtility.and(_ID + "=" + id, selection);
        }

        int result = super.update(db, match, uri, values, selection, selectionArgs);
        return result;
    }

    @Override
    public int delete(SQLiteDatabase db, int match, Uri uri, String selection, String[] selectionArgs) {
        if (match == MATCH_ITEM) {
                long id = ContentUris.parseId(uri);
                selection = SQLUtility.and(_ID + "=" + id, selection);
        }


        Cursor cursor = query(db, match, uri, null, selection, selectionArgs, null);

        MoreCloseables.closeQuietly(LOG_TAG, cursor);

        // After the narrowing above, an item URI deletes at most one row, because _id is the
        // primary key.
        int result = super.delete(db, match, uri, selection, selectionArgs);

        return result;
    }
}
