/*
 * Row model and schema for the upload table. The static sets tell AbsData which type to read each
 * column as when a row is built from a cursor. BUILDER creates the table, and on any version
 * change drops and recreates it. getContentUri gives the table URI under the main provider.
 * Instances are read by the handler and the provider, and are written back by the upload job
 * through commitChange.
 */
package cn.sytarex.service.trans;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.sytarex.service.provider.AbsData;
import cn.sytarex.service.provider.DatabaseHelper;
import cn.sytarex.service.provider.SytarexProvider;
import cn.sytarex.support.SQLUtility;

import java.util.HashSet;

public class UploadTask extends AbsData implements IVideoDefines {

    private static final String LOG_TAG = "Upload";

    public final static String DATABASE = "upload.db";
    public final static int DATABASE_VERSION = 6;
    public final static String TABLE_NAME = "upload";
    public final static String CONTENT_NAME = "upload";
    private final static String TAG_DIVIDER = ":";

    /**
     * Column type registries passed to AbsData. COLUMNS_BOOL stays empty because no column is
     * registered as boolean.
     */
    private final static HashSet<String> COLUMNS_INT = new HashSet<String>();
    private final static HashSet<String> COLUMNS_STR = new HashSet<String>();
    private final static HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private final static HashSet<String> COLUMNS_BOOL = new HashSet<String>();

    static {
        COLUMNS_STR.add(DOCUMENT_ID);
        COLUMNS_STR.add(PATH);
        COLUMNS_STR.add(TITLE);
        COLUMNS_STR.add(UPLOAD_ID);
        COLUMNS_STR.add(ROOM_NAME);
        COLUMNS_STR.add(FILE_TYPE);
        COLUMNS_STR.add(FILE_NAME);
        COLUMNS_STR.add(BASE_URL);

        // _id is the autoincrement primary key declared in createTable.
        COLUMNS_INT.add("_id");
        COLUMNS_INT.add(STATUS);
        COLUMNS_INT.add(DEST_STATUS);
        COLUMNS_INT.add(NET_TYPE);
        COLUMNS_INT.add(ERROR_CODE);
        COLUMNS_INT.add(PNG_COUNT);
        COLUMNS_INT.add(CURRENT_NUM);

        COLUMNS_LONG.add(CURRENNT_SIZE);
        COLUMNS_LONG.add(SIZE);
        COLUMNS_LONG.add(FILE_SIZE);
        COLUMNS_LONG.add(CREATE_TIME);
    }

    /**
     * Built on the first call and cached. There is no locking, so concurrent first calls may each
     * build an equal Uri.
     */
    private static Uri sContentUri = null;

    public static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(SytarexProvider.getContentUri(),
                            CONTENT_NAME);
        }
        return sContentUri;
    }

    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
        @Override
        public void createTable(final Context context, final SQLiteDatabase db) {
            final StringBuilder builder = new StringBuilder();
            builder.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");

            builder.append(STATUS).append(" INTEGER , ");
            builder.append(DEST_STATUS).append(" INTEGER , ");
            builder.append(NET_TYPE).append(" INTEGER, ");
            builder.append(ERROR_CODE).append(" INTEGER, ");

            builder.append(DOCUMENT_ID).append(" TEXT , ");
            builder.append(PATH).append(" TEXT ,");
            builder.append(UPLOAD_ID).append(" TEXT ,");
            builder.append(BASE_URL).append(" TEXT ,");
            builder.append(ROOM_NAME).append(" TEXT ,");
            builder.append(TITLE).append(" TEXT ,");
            builder.append(FILE_TYPE).append(" TEXT ,");
            builder.append(FILE_NAME).append(" TEXT ,");

            // SQLite gives the declared type LONG numeric affinity, so sizes and times are stored
            // as integers.
            builder.append(FILE_SIZE).append(" LONG, ");
            builder.append(SIZE).append(" LONG, ");
            builder.append(CURRENNT_SIZE).append(" LONG, ");
            builder.append(CREATE_TIME).append(" LONG ,");
            builder.append(PNG_COUNT).append(" INTEGER ,");
            // The last entry ends without a comma so the column list stays valid SQL.
            builder.append(CURRENT_NUM).append(" INTEGER ");

            SQLUtility.createTable(db, TABLE_NAME, builder.toString());
        }

        @Override
        public boolean updateTable(final SQLiteDatabase db, final int oldVersion, final int newVersion) {
            dropTable(db);
            createTable(null, db);
            return true;
        }
    };

    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    public UploadTask(Cursor cursor) {
        // Built from the cursor's current position, as the handler and the provider do after
        // moveToNext.
        super(cursor, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    @Override
    public void setInt(String column, int value) {
        super.setInt(column, value);
    }

    @Override
    public void setString(String column, String value) {
        super.setString(column, value);
    }

    @Override
    public void setLong(String column, long value) {
        super.setLong(column, value);
    }
}
