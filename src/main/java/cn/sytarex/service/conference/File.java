/*
 * Maps one row of the file table to an AbsData record and supplies that table's schema and content
 * URI. The static column sets group each column name by value kind and are handed to AbsData in
 * the cursor constructor, while getContentUri and getBaseUri tie records to the file path under
 * SytarexProvider. BUILDER creates the table and, on a version change, drops and recreates it, so
 * DATABASE_VERSION and the CREATE text have to change together. FileSyncTask fills this table from
 * the remote file list and uses the update_time column to find rows to remove.
 */
package cn.sytarex.service.conference;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.sytarex.service.provider.AbsData;
import cn.sytarex.service.provider.DatabaseHelper;
import cn.sytarex.service.provider.SytarexProvider;
import cn.sytarex.support.SQLUtility;

import java.util.HashSet;

public class File extends AbsData implements IFileDefines {
    private static final String LOG_TAG = File.class.getSimpleName();
    public static final String CONTENT_NAME = "file";

    public static final int DATABASE_VERSION = 5;
    public static final String DATABASE = "file.db";
    public static final String TABLE_NAME = "file";

    private static final String TAG_DIVIDER = ":";

    /**
     * Column names grouped by value kind; each column should sit in the set that matches its
     * declared SQL type, e.g. size and update_time are LONG both here and in the schema below.
     */
    private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();

    static {
        // _id and page_count are read as ints, and the text columns that follow are read as
        // strings.
        COLUMNS_INT.add(_ID);
        COLUMNS_INT.add(PAGE_COUNT);

        COLUMNS_STR.add(BASE_URL);

        COLUMNS_LONG.add(SIZE);
        COLUMNS_LONG.add(UPDATE_TIME);

        COLUMNS_STR.add(FILE_ID);
        COLUMNS_STR.add(FILE_NAME);
        COLUMNS_STR.add(FILE_LINK);
        COLUMNS_STR.add(STATUS);
        COLUMNS_STR.add(TIME);
        COLUMNS_STR.add(BASE_URL);
        COLUMNS_STR.add(FILE_TYPE);
    }

    /**
     * Stays null until the first getContentUri call, then holds the cached Uri.
     */
    private static Uri sContentUri = null;

    /**
     * Appends CONTENT_NAME to the provider root, so the result ends in /file, and returns that
     * same Uri on later calls.
     */
    public static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(SytarexProvider.getContentUri(),CONTENT_NAME);
        return sContentUri;
    }

    /**
     * Reads the cursor's current row; the caller moves the cursor to a row first and closes it
     * afterwards, as doSaveFile does.
     */
    public File(Cursor c) {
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


    /**
     * createTable joins the columns into one string, e.g. '_id INTEGER PRIMARY KEY AUTOINCREMENT,
     * file_id TEXT , ...', with no trailing comma after base_url, and passes it to
     * SQLUtility.createTable with the table name.
     */
    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
            @Override
            public void createTable(Context context,SQLiteDatabase db) {
                StringBuilder builder = new StringBuilder();
                builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
                builder.append(FILE_ID).append(" TEXT , ");
                builder.append(STATUS).append(" TEXT , ");
                builder.append(FILE_NAME).append(" TEXT , ");
                builder.append(FILE_LINK).append(" TEXT ,");
                builder.append(FILE_TYPE).append(" TEXT ,");
                builder.append(TIME).append(" TEXT ,");
                builder.append(UPDATE_TIME).append(" LONG ,");
                builder.append(SIZE).append(" LONG, ");
                builder.append(PAGE_COUNT).append(" INTEGER , ");
                builder.append(BASE_URL).append(" TEXT ");
                SQLUtility.createTable(db, TABLE_NAME, builder.toString());
            }

            @Override
            public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
                dropTable(db);
                createTable(null,db);
                return true;
            }

        };
}
