/*
 * Represents one row of the historyrecord table as an AbsData record and owns that table's schema
 * and content URI. The static sets sort column names by value kind and are passed to AbsData by
 * every constructor, which builds a record from a cursor row, from ContentValues, or from a null
 * cursor. BUILDER creates the table and recreates it from scratch on any version change, so stored
 * history does not survive an upgrade. getBaseUri and getContentUri point records at the
 * historyrecord path under SytarexProvider.
 */
package cn.sytarex.service.conference;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.sytarex.service.provider.AbsData;
import cn.sytarex.service.provider.DatabaseHelper;
import cn.sytarex.service.provider.SytarexProvider;
import cn.sytarex.support.SQLUtility;

import java.util.HashSet;

public class HistoryRecord extends AbsData implements IHistoryRecordDefines {
    public static final String CONTENT_NAME = "historyrecord";

    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE = "historyrecord.db";
    public static final String TABLE_NAME = "historyrecord";

    private static final String TAG_DIVIDER = ":";

    private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();

    static {
        COLUMNS_INT.add(_ID);

        COLUMNS_STR.add(RECORD_ID);
        COLUMNS_STR.add(TYPE);
        COLUMNS_STR.add(ROOM_NAME);
        COLUMNS_STR.add(TIME);
        COLUMNS_STR.add(CALLER);
        COLUMNS_STR.add(CALLEE);

        // connect_status is the only boolean column, matching its BOOLEAN type in the schema
        // below.
        COLUMNS_BOOL.add(CONNECT_STATUS);
    }

    private static Uri sContentUri = null;

    /**
     * Built on first use by appending historyrecord to the provider root, then cached and reused.
     */
    public static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(SytarexProvider.getContentUri(),CONTENT_NAME);
        return sContentUri;
    }

    /**
     * Reads the cursor's current row; positioning and closing the cursor stay with the caller.
     */
    public HistoryRecord(Cursor c) {
        super(c, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    @Override
    public void setInt(String key, int value) {
        super.setInt(key, value);
    }

    @Override
    public void setString(String key, String value) {
        super.setString(key, value);
    }

    @Override
    public void setLong(String key, long value) {
        super.setLong(key, value);
    }

    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
        @Override
        public void createTable(Context context,SQLiteDatabase db) {
            // Produces a column list like '_id INTEGER PRIMARY KEY AUTOINCREMENT, room_name TEXT ,
            // ...' that ends with connect_status BOOLEAN and has no trailing comma.
            StringBuilder builder = new StringBuilder();
            builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            builder.append(ROOM_NAME).append(" TEXT , ");
            builder.append(CALLER).append(" TEXT , ");
            builder.append(CALLEE).append(" TEXT , ");
            builder.append(TYPE).append(" TEXT , ");
            builder.append(TIME).append(" TEXT ,");
            builder.append(CONNECT_STATUS).append(" BOOLEAN ");
            SQLUtility.createTable(db, TABLE_NAME, builder.toString());
        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            dropTable(db);
            createTable(null,db);
            return true;
        }

    };


    /**
     * Passes a null cursor instead of a row, for a record that is then filled through the setters.
     */
    public HistoryRecord() {
        super(null, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    /**
     * Builds the record from ContentValues; this AbsData constructor takes the column sets first
     * and the values last.
     */
    public HistoryRecord(android.content.ContentValues values) {
        super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL, values);
    }
}
