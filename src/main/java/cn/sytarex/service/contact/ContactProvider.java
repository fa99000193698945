/*
 * Exposes contact rows through the shared SytarexProvider by delegating all four operations to
 * SimpleSubProvider, bound to ContactData. Query results are tied to their request URI for change
 * notification. Updates and deletes on an item URI are limited to the id parsed from that URI.
 */
package cn.sytarex.service.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.sytarex.service.provider.SytarexProvider;
import cn.sytarex.service.provider.SimpleSubProvider;
import cn.sytarex.support.SQLUtility;

import java.util.ArrayList;

public class ContactProvider extends SimpleSubProvider<SytarexProvider> implements
		IContactDefines {
	private static final String LOG_TAG = "InterviewProvider";

	public ContactProvider(SytarexProvider parent, String authority) {
		super(parent, authority, ContactData.class, true);
	}

	@Override
	public Cursor query(SQLiteDatabase db, int match, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {

		Cursor c = super.query(db, match, uri, projection, selection,
				selectionArgs, sortOrder);

		// Registering the request URI as notification URI lets observers of this cursor learn of
		// changes announced on it. A null cursor is passed back unchanged.
		if (c != null) {
			c.setNotificationUri(mResolver, uri);
		}
		return c;
	}

	@Override
	public Uri insert(SQLiteDatabase db, int match, Uri uri,
			ContentValues values) {
		Uri result = super.insert(db, match, uri, values);
		return result;
	}

	@Override
	public int update(SQLiteDatabase db, int match, Uri uri,
			ContentValues values, String selection, String[] selectionArgs) {
		ArrayList<String> argCostomer = new ArrayList<String>();
		String where = selection;
		// An item URI such as contact/7 yields id 7 through ContentUris.parseId. "_id=7" is then
		// joined with the caller's selection by SQLUtility.and, so only that contact can be
		// touched.
		if (match == MATCH_ITEM) {
			long id = ContentUris.parseId(uri);
			where = SQLUtility.and(_ID + "=" + id, where);
		}
		int result = super.update(db, match, uri, values, where, selectionArgs);

		return result;
	}

	@Override
	public int delete(SQLiteDatabase db, int match, Uri uri, String selection,
			String[] selectionArgs) {
		String where = selection;
		// Same id narrowing as update, so deleting contact/7 removes only row 7 within the
		// caller's selection.
		if (match == MATCH_ITEM) {
			long id = ContentUris.parseId(uri);
			where = SQLUtility.and(_ID + "=" + id, where);
		}
		int count = super.delete(db, match, uri, where, selectionArgs);
		return count;
	}
}
