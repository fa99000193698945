/*
 * Sub-provider for the interview table that adds change notification and single-row scoping on top
 * of SimpleSubProvider. Queries register the request URI for notifications and inserts notify the
 * new row's URI. For item URIs, update and delete combine the id from the URI's last segment with
 * the caller's selection.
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

public class ConferenceProvider extends SimpleSubProvider<SytarexProvider>
		implements IConferenceDefines {
	private static final String LOG_TAG = "InterviewProvider";

	public ConferenceProvider(SytarexProvider parent, String authority) {
		super(parent, authority, Conference.class, true);
	}

	@Override
	public Cursor query(SQLiteDatabase db, int matchId, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		Cursor cursor = super.query(db, matchId, uri, projection, selection,
				selectionArgs, sortOrder);
		if (cursor != null) {
			// Lets cursors from this query observe notifyChange calls on this URI, such as the one
			// made in insert.
			cursor.setNotificationUri(mResolver, uri);
		}
		return cursor;
	}

	@Override
	public Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues cvs) {
		Uri result = super.insert(db, match, uri, cvs);
		if (result != null) {
			Bundle extras = new Bundle();
			extras.putParcelable("status", result);
			// Notifies only the inserted row's URI; observers on a parent URI see it only if they
			// registered for descendants.
			mResolver.notifyChange(result, null);
		}
		return result;
	}

	@Override
	public int update(SQLiteDatabase db, int match, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {
		ArrayList<String> ancestorList = new ArrayList<String>();
		// For an item URI such as .../interview/7, the id 7 is combined with any caller selection
		// through SQLUtility.and, restricting the update to that id.
		if (match == MATCH_ITEM) {
			long id = ContentUris.parseId(uri);
			selection = SQLUtility
					.and(_ID + "=" + id, selection);
		}
		int result = super.update(db, match, uri, values, selection,
				selectionArgs);
		return result;
	}

	@Override
	public int delete(SQLiteDatabase db, int match, Uri uri, String selection,
			String[] selectionArgs) {
		// Same id scoping as in update, applied before the delete runs.
		if (match == MATCH_ITEM) {
			long id = ContentUris.parseId(uri);
			selection = SQLUtility
					.and(_ID + "=" + id, selection);
		}
		int count = super.delete(db, match, uri, selection, selectionArgs);
		return count;
	}
}
