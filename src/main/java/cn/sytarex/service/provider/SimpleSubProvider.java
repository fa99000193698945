/*
 * Routes one table of a SQLite database through a parent content provider. registerMatch claims
 * two consecutive match ids, one for the directory URI and one for the numeric item URI, and
 * registerSQLiteOpenHelper maps both ids to one lazily created DatabaseHelper. Query, update and
 * delete narrow an item URI to its row by adding an _ID condition to the caller's selection, while
 * insert and bulk insert accept only the directory URI. When write checking is on, every write
 * path refuses callers whose Binder pid is not this process, including getDatabase for writable
 * access. Each single write notifies observers of the URI it was given, and shutdown closes and
 * drops the helper so a later registration builds a new one.
 */
package cn.sytarex.service.provider;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Binder;
import android.provider.BaseColumns;
import android.util.Log;
import android.util.SparseArray;

import cn.sytarex.support.SQLUtility;

import java.util.ArrayList;

/**
 * 简单的自包含的SubProvider
 * 
 * @param <T>
 *            父 Provider
 */
public class SimpleSubProvider<T extends ContentProvider> extends AbsSubProvider<T> {
    /* 构造函数参数 */
    protected final String DATABASE;
    protected final int DATABASE_VERSION;
    protected final String TABLE_NAME;
    /**
     * Passed unchanged to DatabaseHelper when the helper is first created.
     */
    protected final DatabaseHelper.DBBuilder BUILDER;
    protected final String CONTENT_NAME;
    /**
     * Column name used to build the row condition for item URIs; with the reflective constructor
     * it can come from BaseColumns._ID, since getField also finds public interface fields.
     */
    protected final String _ID;

    /* SQLiteOpenHelper */
    protected DatabaseHelper mOpenHelper;

    /* uri match */
    protected int MATCH_DIR;
    /**
     * Assigned only by registerMatch, so both stay 0 until it runs; getType, query and the write
     * methods compare against them.
     */
    protected int MATCH_ITEM;

    private static final String LOG_TAG = "SimpleSubProvider";

    /**
     * When true, writes from any process other than the one that built this object are refused.
     */
    private final boolean WRITE_CHECKING;
    /**
     * Process id at construction, compared with the Binder calling pid in isCallingFromSelf.
     */
    private final int mPid;

    /**
     * Chooses the query path only: false goes through SQLiteQueryBuilder, true calls db.query
     * directly, and both read TABLE_NAME.
     */
    public boolean mIsView = false;

    @SuppressWarnings("unchecked")
    public SimpleSubProvider(T provider, String authority, Class<? extends BaseColumns> vals, boolean writeChecking) {
        super(provider, authority);
        // Reads public static fields of vals by name; a missing field, a non-static field or a
        // wrong type all end in the IllegalArgumentException below.
        try {
            this.DATABASE = (String) vals.getField("DATABASE").get(null);
            this.DATABASE_VERSION = vals.getField("DATABASE_VERSION").getInt(null);

            this.TABLE_NAME = (String) vals.getField("TABLE_NAME").get(null);
            this.BUILDER = (DatabaseHelper.DBBuilder) vals.getField("BUILDER").get(null);
            this.CONTENT_NAME = (String) vals.getField("CONTENT_NAME").get(null);
            this.WRITE_CHECKING = writeChecking;
            this._ID = (String) vals.getField("_ID").get(null);
            this.mPid = android.os.Process.myPid();
        } catch (Exception e) {
            throw new IllegalArgumentException("Target class should define DATABASE, DATABASE_VERSION,"
                    + " TABLE_NAME, BUILDER, CONTENT_NAME & _ID");
        }
    }

    public SimpleSubProvider(T provider, String authority, String contentName, String databaseName, int databaseVersion,
            String tableName, DatabaseHelper.DBBuilder builder, String extId, boolean writeChecking) {
        super(provider, authority);
        this.DATABASE = databaseName;
        this.DATABASE_VERSION = databaseVersion;

        this.TABLE_NAME = tableName;
        this.BUILDER = builder;
        this.CONTENT_NAME = contentName;
        this._ID = extId;
        this.WRITE_CHECKING = writeChecking;
        this.mPid = android.os.Process.myPid();
    }

    @Override
    protected int registerMatch(UriMatcher uriMatcher, int startIndex) {
        // Example: startIndex 10 gives MATCH_DIR 10 and MATCH_ITEM 11, and the method returns 2,
        // the count of ids used.
        int id = 0;

        MATCH_DIR = startIndex + id++;
        MATCH_ITEM = startIndex + id++;

        uriMatcher.addURI(mAuthority, CONTENT_NAME, MATCH_DIR);
        uriMatcher.addURI(mAuthority, CONTENT_NAME + "/#", MATCH_ITEM);

        // 返回注册的匹配数量
        return id;
    }

    @Override
    protected void registerSQLiteOpenHelper(SparseArray<SQLiteOpenHelper> helperArray) {
        // Created once and reused; both match ids map to the same helper, so directory and item
        // URIs share one database.
        if (mOpenHelper == null)
            mOpenHelper = new DatabaseHelper(mContext, DATABASE, DATABASE_VERSION, BUILDER);
        helperArray.put(MATCH_DIR, mOpenHelper);
        helperArray.put(MATCH_ITEM, mOpenHelper);
    }

    @Override
    protected void shutdown() {
        // Nulling the helper lets registerSQLiteOpenHelper create a fresh one if it is called
        // again.
        if (mOpenHelper != null) {
            mOpenHelper.close();
            mOpenHelper = null;
        }
    }

    @Override
    public String getType(Uri uri, int matchId) {
        String type;
        // Any id other than MATCH_DIR gets the item type; with CONTENT_NAME notes, a directory URI
        // yields DIR_BASE_TYPE + ".notes".
        if (matchId == MATCH_DIR)
            type = DIR_BASE_TYPE + "." + CONTENT_NAME;
        else
            type = ITEM_BASE_TYPE + "." + CONTENT_NAME;
        return type;
    }

    /*--------------------------------------------------------------------------------------------*/
    @Override
    protected SQLiteDatabase getDatabase(SQLiteOpenHelper openHelper, boolean isReadOnly) {
        // Read-only access is never blocked; writable access is refused when checking is on and
        // the caller is another process.
        if (!isReadOnly && WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException("Not support opration with write from other process.");
        }
        return super.getDatabase(openHelper, isReadOnly);
    }

    @Override
    public Cursor query(SQLiteDatabase db, int matchId, Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        Cursor cursor;
        // For a URI ending in /5 the row condition is the _ID column equal to 5, merged with the
        // caller's selection by SQLUtility.and; parseId reads the last path segment, which the #
        // pattern keeps numeric.
        if (matchId == MATCH_ITEM) {
            final long tid = ContentUris.parseId(uri);
            selection = SQLUtility.and(_ID + "=" + tid, selection);
        }
        if (!mIsView) {
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
            qb.setTables(TABLE_NAME);
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        } else {
            cursor = db.query(TABLE_NAME, projection, selection, selectionArgs, null, null, sortOrder);
        }
        return cursor;
    }

    @Override
    public Uri insert(SQLiteDatabase db, int matchId, Uri uri, ContentValues values) {
        if (matchId == MATCH_ITEM) {
            throw new IllegalArgumentException("Not support insert for URI: " + uri);
        }
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException("Not support insert from other process.");
        }
        Uri rsl = null;
        // replace removes any row that conflicts on a unique key before inserting and returns -1
        // on failure; then no URI is returned, yet observers are still notified.
        final long rowID = db.replace(TABLE_NAME, null, values);
        if (rowID > 0) {
            rsl = ContentUris.withAppendedId(uri, rowID);
        }
        mResolver.notifyChange(uri, null);

        return rsl;
    }

    @Override
    public int update(SQLiteDatabase db, int matchId, Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException("Not support update from other process.");
        }
        if (matchId == MATCH_ITEM) {
            final long tid = ContentUris.parseId(uri);
            selection = SQLUtility.and(_ID + "=" + tid, selection);
        }
        // Returns the number of rows changed; observers of the given URI are told even when that
        // number is 0.
        int count = db.update(TABLE_NAME, values, selection, selectionArgs);
        mResolver.notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(SQLiteDatabase db, int matchId, Uri uri, String selection, String[] selectionArgs) {
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException("Not support delete from other process.");
        }
        if (matchId == MATCH_ITEM) {
            final long tid = ContentUris.parseId(uri);
            selection = SQLUtility.and(_ID + "=" + tid, selection);
        }
        // Same item narrowing as update; on a directory URI a null selection makes
        // SQLiteDatabase.delete remove every row.
        int count = db.delete(TABLE_NAME, selection, selectionArgs);
        mResolver.notifyChange(uri, null);
        return count;
    }

    @Override
    public int bulkInsert(SQLiteOpenHelper helper, int matchId, Uri uri, ContentValues[] values) {
        // The process check runs here, before the helper is handed to the base class.
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException("Not support bulkInsert from other process.");
        }
        return super.bulkInsert(helper, matchId, uri, values);
    }

    @Override
    protected int bulkInsert(SQLiteDatabase db, int matchId, Uri uri, ContentValues[] valuesArray) {
        if (matchId == MATCH_ITEM) {
            throw new IllegalArgumentException("Not support insert for URI: " + uri);
        }

        int numInserted = 0;
        Uri rsl;
        if (valuesArray != null && valuesArray.length > 0) {
            // Only batches of three or more rows share a transaction; one or two rows are written
            // one by one, so a failure keeps the rows written before it.
            boolean needTransaction = valuesArray.length > 2;
            ArrayList<Uri> inserted = new ArrayList<Uri>();
            if (needTransaction)
                db.beginTransaction();
            try {
                for (ContentValues values : valuesArray) {
                    // Each row goes through insert, which repeats the process check and notifies
                    // observers once per row.
                    rsl = insert(db, matchId, uri, values);
                    if (rsl != null)
                        inserted.add(uri);
                }
                if (needTransaction)
                    db.setTransactionSuccessful();
            } catch (SQLException sqe) {
                Log.e(LOG_TAG, "Insert DB failed.", sqe);
                // With a transaction open its rows are rolled back, so the count drops to 0;
                // without one, rows already written stay counted.
                if (needTransaction)
                    inserted.clear(); // transaction rolled back, nothing was inserted
            } finally {
                // endTransaction without setTransactionSuccessful rolls back, which also covers
                // exceptions other than SQLException that pass through.
                if (needTransaction)
                    db.endTransaction();
            }
            if (!inserted.isEmpty()) {
                for (Uri u : inserted)
                    mResolver.notifyChange(u, null);
            }
            // Counts only inserts that returned a URI; a null or empty array returns 0.
            numInserted = inserted.size();
        }

        return numInserted;
    }

    @Override
    public void applyBatch(SQLiteOpenHelper helper, ArrayList<ContentProviderOperation> operations,
            ContentProviderResult[] results, int offset) throws OperationApplicationException {
        if (WRITE_CHECKING && !isCallingFromSelf()) {
            throw new UnsupportedOperationException("Not support applyBatch from other process.");
        }
        super.applyBatch(helper, operations, results, offset);
    }

    /* --------------------------------------------------------------------- */
    /**
     * 如果调用发生在自身进程，返回true
     */
    protected boolean isCallingFromSelf() {
        // Binder.getCallingPid returns this process's own pid when no IPC call is being handled,
        // so local calls pass as well.
        int pid = Binder.getCallingPid();
        return (pid == 0 || pid == mPid);
    }

    @Override
    protected boolean isSupportBulkInsert(int matchId) {
        // Every match id is reported as supported; the item URI is still rejected inside
        // bulkInsert.
        return true;
    }
}
