/*
 * Represents one row of the participant table, kept in conference.db, as an AbsData record and
 * defines that table's schema and content URI. The static block sorts column names into int,
 * string and long sets, and every constructor passes these to AbsData along with a cursor row,
 * ContentValues, or a null cursor. BUILDER creates the table and drops and recreates it on any
 * version change, discarding stored participants. getContentUri caches the participant path under
 * SytarexProvider, and getBaseUri returns it.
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

public class Participant extends AbsData implements IParticipantDefines {
    public static final String CONTENT_NAME = "participant";

    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE = "conference.db";
    public static final String TABLE_NAME = "participant";

    private static final String TAG_DIVIDER = ":";

    private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();

    static {
        COLUMNS_INT.add(_ID);

        COLUMNS_STR.add(TITLE);
        // type is read as an int, matching its INTEGER column, unlike the string columns around
        // it.
        COLUMNS_INT.add(TYPE);
        COLUMNS_STR.add(DESCRIPTION);
        COLUMNS_STR.add(MOBILE);
        COLUMNS_STR.add(AVATAR);
        COLUMNS_STR.add(NAME);
        COLUMNS_STR.add(NICK_NAME);
        COLUMNS_STR.add(SEX);
        COLUMNS_STR.add(EMAIL);

        COLUMNS_STR.add(USER_ID);
        COLUMNS_STR.add(CONFERENCE_ID);
        COLUMNS_STR.add(CONTACT_ID);
        // update_time is the only long column, matching the LONG type in the schema.
        COLUMNS_LONG.add(UPDATE_TIME);
    }

    /**
     * Null until the first getContentUri call, then reused.
     */
    private static Uri sContentUri = null;

    /**
     * The first call appends participant to the provider root; later calls return the cached Uri.
     */
    public static Uri getContentUri() {
        if (sContentUri == null)
            sContentUri = Uri.withAppendedPath(SytarexProvider.getContentUri(),CONTENT_NAME);
        return sContentUri;
    }



    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {
        @Override
        public void createTable(Context context,SQLiteDatabase db) {
            // Produces '_id INTEGER PRIMARY KEY AUTOINCREMENT, update_time LONG , title TEXT ,
            // ...', ending with user_id TEXT and no trailing comma, and passes it to
            // SQLUtility.createTable.
            StringBuilder builder = new StringBuilder();
            builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            builder.append(UPDATE_TIME).append(" LONG , ");
            builder.append(TITLE).append(" TEXT , ");
            builder.append(TYPE).append(" INTEGER ,");
            builder.append(MOBILE).append(" TEXT ,");
            builder.append(DESCRIPTION).append(" TEXT ,");
            builder.append(NAME).append(" TEXT ,");
            builder.append(NICK_NAME).append(" TEXT ,");
            builder.append(SEX).append(" TEXT ,");
            builder.append(EMAIL).append(" EMAIL ,");
            builder.append(AVATAR).append(" TEXT ,");
            builder.append(CONTACT_ID).append(" TEXT ,");
            builder.append(CONFERENCE_ID).append(" TEXT ,");
            builder.append(USER_ID).append(" TEXT ");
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
     * A null cursor gives a record with no row behind it, to be filled through the setters.
     */
    public Participant() {
        super(null, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    /**
     * Builds the record from ContentValues, with the column sets passed before the values.
     */
    public Participant(android.content.ContentValues values) {
        super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL, values);
    }

    /**
     * Reads the cursor's current row; the caller positions the cursor first and closes it
     * afterwards.
     */
    public Participant(Cursor c) {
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
}
