/*
 * Serves the historyrecord table through SytarexProvider on top of SimpleSubProvider. query
 * registers the request URI so its cursor learns of later changes, and insert announces the new
 * row's URI, which reaches those cursors. For an item URI, update and delete add an _id condition
 * taken from the URI's last segment before handing off to the base class.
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
import cn.sytarex.support.SQLUtility;

import java.util.ArrayList;

/**
 * Sub-provider for the historyrecord table under the shared SytarexProvider authority.
 */
public class HistoryRecordProvider extends SimpleSubProvider<SytarexProvider> implements IConferenceDefines {
    private static final String LOG_TAG = HistoryRecordProvider.class.getSimpleName();

    public HistoryRecordProvider(SytarexProvider parent, String authority) {
        super(parent, authority, HistoryRecord.class, true);
    }

    @Override
    public Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        // A null cursor from the base query is returned unchanged, without registration.
        Cursor c = super.query(db, match, uri, projection, selection, selectionArgs, sortOrder);
        if (c != null) {
            c.setNotificationUri(mResolver, uri);
        }
        return c;
    }

    @Override
    public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values) {
        // Only a successful insert, which returns a non-null row URI, triggers notifyChange.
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
        // For .../historyrecord/12 with the selection type='out', the update is limited to rows
        // matching both _id=12 and that selection; a non-numeric last segment makes parseId throw.
        if (match == MATCH_ITEM) {
                long id = ContentUris.parseId(uri);
                selection = SQLUtility.and(_ID + "=" + id, selection);
        }

        int result = super.update(db, match, uri, values, selection, selectionArgs);
        return result;
    }

    @Override
    public int delete(SQLiteDatabase db, int match, Uri uri, String selection, String[] selectionArgs) {
        // Uses the same id narrowing as update, so an item URI deletes at most one row, since _id
        // is the primary key.
        if (match == MATCH_ITEM) {
                long id = ContentUris.parseId(uri);
                selection = SQLUtility.and(_ID + "=" + id, selection);
        }

        int result = super.delete(db, match, uri, selection, selectionArgs);

        return result;
    }
}
