/*
 * Base for a sub-provider that serves a block of URI match codes inside a parent ContentProvider.
 * The parent passes each request with its match code and an SQLiteOpenHelper. The public overloads
 * turn that helper into a readable database for query, or a writable one for every other
 * operation, and then call the protected database overloads that subclasses implement. The
 * optional hooks for call names, batch codes and bulk insert all opt out by default.
 */
package cn.sytarex.service.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public abstract class AbsSubProvider<T extends ContentProvider> {
	
	public static final String PARAM_UID = "uid";
	public static final String PARAM_ACCOUNT = "account";
	
	protected final T mParent;
	protected final Context mContext;
	protected final ContentResolver mResolver;
	protected final String mAuthority;
	/**
	 * MIME prefixes joined to the authority for getType results: authority a.b gives
	 * vnd.android.cursor.dir/a.b and vnd.android.cursor.item/a.b.
	 */
	protected final String DIR_BASE_TYPE;
	protected final String ITEM_BASE_TYPE;
	
	/**
	 * Names of call methods this sub-provider answers; the parent maps each name to it, and null
	 * means none.
	 */
	protected String[] getCallMathed() {
		return null;
	}
	
	/**
	 * When this returns false for a code, the parent does not reach bulkInsert here and uses its
	 * own superclass behaviour instead.
	 */
	protected boolean isSupportBulkInsert(int match) {
		return false;
	}
	
	protected int[] getMatchForApplyBatch() {
		return null;
	}
	
	public AbsSubProvider(T parent, String authority) {
		mParent = parent;
		mContext = parent.getContext();
		mResolver = mContext.getContentResolver();
		mAuthority = authority;
		DIR_BASE_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + authority;
		ITEM_BASE_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + authority;
	}
	
	protected void onCreate() {}
	
	protected void shutdown() {}
	
	/**
	 * Puts helpers into the parent's shared array, keyed by match code; a code with no entry
	 * reaches getRealHelper as null.
	 */
	protected abstract void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> heplers);
	
	/**
	 * Adds URIs to the shared matcher with codes code, code+1 and so on, and returns how many it
	 * used. For example, code 1 returning 3 claims codes 1 to 3, so the next sub-provider starts
	 * at 4. A result of zero or less claims none.
	 */
	protected abstract int registerMatch(UriMatcher matcher, int code);
	
	/**
	 * Lets a sub-provider pick a different helper for each URI; by default it keeps the helper
	 * registered for the match code.
	 */
	protected SQLiteOpenHelper getRealHelper(SQLiteOpenHelper helper, int match, Uri uri) {
		return helper;
	}
	
	/**
	 * A null helper gives a null database, which reaches the protected overloads unchanged.
	 */
	protected SQLiteDatabase getDatabase(SQLiteOpenHelper helper, boolean rddb) {
		if (helper == null) {
			return null;
		} else {
			return rddb ? helper.getReadableDatabase() : helper.getWritableDatabase(); 
		}
	}

	public abstract String getType(Uri uri, int match);

	public AssetFileDescriptor openAssetFile(int match, Uri uri, String mode) throws FileNotFoundException {
		ParcelFileDescriptor fd = openFile(match, uri, mode);
		// Wraps the descriptor from offset 0 with unknown length; a null descriptor gives null.
		return fd != null ? new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH) : null;
	}
	
	public ParcelFileDescriptor openFile(int math, Uri uri, String mode) throws FileNotFoundException {
		throw new FileNotFoundException("No files supported by provider at " + uri);
	}
	
	protected abstract Cursor query(SQLiteDatabase db, int match, Uri uri, String[] projection, 
			String selection, String[] selectionArgs, String sortOrder);
	
	public Cursor query(SQLiteOpenHelper helper, int match, Uri uri, String[] projection, 
			String selection, String[] selectionArgs, String sortOrder) {
		return query(getDatabase(helper, true), match, uri, projection, selection, selectionArgs, sortOrder);
	}
	
	protected abstract Uri insert(SQLiteDatabase db, int match, Uri uri, ContentValues values);
	
	public Uri insert(SQLiteOpenHelper helper, int match, Uri uri, ContentValues values) {
		return insert(getDatabase(helper, false), match, uri, values);
	}
	
	protected abstract int update(SQLiteDatabase db, int match, Uri uri, ContentValues values, 
			String selection, String[] whereArgs);
	
	public int update(SQLiteOpenHelper helper, int match, Uri uri, ContentValues values, 
			String selection, String[] whereArgs) {
		return update(getDatabase(helper, false), match, uri, values, selection, whereArgs);
	}
	
	protected abstract int delete(SQLiteDatabase db, int match, Uri uri, String selection,
			String[] selectionArgs);
	
	public int delete(SQLiteOpenHelper helper, int math, Uri uri, String selection,
			String[] selectionArgs) {
		return delete(getDatabase(helper, false), math, uri, selection, selectionArgs);
	}
	
	public void applyBatch(SQLiteOpenHelper helper, ArrayList<ContentProviderOperation> operations,
			ContentProviderResult[] results, int rOffset) throws OperationApplicationException {
		applyBatch(getDatabase(helper, false), operations, results, rOffset);
	}
	
	/**
	 * Stores result i at index i + rOffset and passes that index as the back-reference count, so
	 * an operation can refer to any earlier result in the array, including results from earlier
	 * runs. Each operation is applied through the parent provider, so it goes back through the
	 * parent's URI routing. With a null array, a new one sized to the list is made and the offset
	 * resets to 0.
	 */
	protected ContentProviderResult[] applyBatch(SQLiteDatabase db, ArrayList<ContentProviderOperation> operations,
			ContentProviderResult[] results, int rOffset) throws OperationApplicationException {
		final int numOperations = operations.size();
		if (results == null) {
			results = new ContentProviderResult[numOperations];
			rOffset = 0;
		}
		for (int i = 0; i < numOperations; i++) {
			results[i + rOffset] = operations.get(i).apply(mParent, results, i + rOffset);
		}
		return results;
	}
	
	public int bulkInsert(SQLiteOpenHelper helper, int math, Uri uri, ContentValues[] values) {
		return bulkInsert(getDatabase(helper, false), math, uri, values);
	}
	
	/**
	 * Reached only for codes where isSupportBulkInsert is true, so subclasses that opt in must
	 * override this.
	 */
	protected int bulkInsert(SQLiteDatabase db, int match, Uri uri, ContentValues[] values) {
		throw new UnsupportedOperationException(getClass().getSimpleName() + " not support bulkInsert");
	}
	
	public Bundle call(String method, String arg, Bundle extras) {
		return null;
	}
	
}
