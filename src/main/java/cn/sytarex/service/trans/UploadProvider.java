/*
 * Sub-provider for the upload table that adds side effects to the generic operations. Queries are
 * tied to the table URI for change notifications. Inserts start SytarexService with
 * EVENT_ADD_VIDEO and the new row URI. Updates and deletes on a single row are narrowed by its id,
 * and deletes also remove each matching row's file before deleting the rows.
 */
package cn.sytarex.service.trans;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import cn.sytarex.service.SytarexService;
import cn.sytarex.service.provider.SytarexProvider;
import cn.sytarex.service.provider.SimpleSubProvider;
import cn.sytarex.support.MoreCloseables;
import cn.sytarex.support.SQLUtility;

import java.io.File;

public class UploadProvider extends SimpleSubProvider<SytarexProvider> implements ITransServiceDef {

    private static final String LOG_TAG = "VideoProvider";

    public UploadProvider(SytarexProvider host, String appKey) {
        super(host, appKey, UploadTask.class, true);
    }

    /**
     * Delivers the event as a service start intent, not as a broadcast.
     */
    private void sendAction(String action, Bundle extras) {
        Intent intent = new Intent(mContext, SytarexService.class);
        intent.setAction(action);
        if (extras != null) {
            intent.putExtras(extras);
        }
        mContext.startService(intent);
    }

    @Override
    public Cursor query(SQLiteDatabase db, int matchCode, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor c = super.query(db, matchCode, uri, projection, selection, selectionArgs, sortOrder);
        if (c != null) {
            // Registering the table URI means notifyChange on the table URI, or on any row URI
            // under it, reaches this cursor.
            c.setNotificationUri(mResolver, UploadTask.getContentUri());
        }
        return c;
    }

    @Override
    public Uri insert(SQLiteDatabase db, int matchCode, Uri uri, ContentValues initialValues) {
        Uri result = super.insert(db, matchCode, uri, initialValues);

        if (result != null) {
            Bundle bundle = new Bundle();
            bundle.putParcelable(EXTRA_VIDEO_URL, result);
            sendAction(EVENT_ADD_VIDEO, bundle);
            mResolver.notifyChange(result, null, false);
        }
        return result;
    }

    @Override
    public int update(SQLiteDatabase db, int matchCode, Uri uri, ContentValues values, String where, String[] whereArgs) {
        if (matchCode == MATCH_ITEM) {
            // Example: an item URI ending in 42 with a where of status=1 becomes the _id=42
            // condition joined with status=1.
            long id = ContentUris.parseId(uri);
            where = SQLUtility.and(_ID + "=" + id, where);
        }
        int result = super.update(db, matchCode, uri, values, where, whereArgs);
        mResolver.notifyChange(UploadTask.getContentUri(), null, false);
        return result;
    }

    @Override
    public int delete(SQLiteDatabase db, int matchCode, Uri uri, String where, String[] whereArgs) {
        if (matchCode == MATCH_ITEM) {
            long id = ContentUris.parseId(uri);
            where = SQLUtility.and(_ID + "=" + id, where);
        }

        // Uses the same narrowed where, so only the files of rows about to be deleted are removed.
        // A failed file.delete is ignored, and the cursor is closed before the rows are deleted.
        Cursor cursor = query(db, matchCode, uri, null, where, whereArgs, null);
        while (cursor.moveToNext()) {
            UploadTask video = new UploadTask(cursor);
            File file = new File(video.getString(UploadTask.PATH));
            file.delete();
        }
        MoreCloseables.closeQuietly(LOG_TAG, cursor);

        int result = super.delete(db, matchCode, uri, where, whereArgs);
        mResolver.notifyChange(UploadTask.getContentUri(), null, false);
        return result;
    }

}
