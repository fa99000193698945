/*
 * Describes one row of the phone_contact table, and how that table is created and upgraded. The
 * four static column-type sets tell the AbsData base class which accessor type each column uses.
 * All three constructors hand it the same sets, whether the row starts empty, from a Cursor or
 * from ContentValues. The content URI is built once from the shared provider's URI. BUILDER is the
 * hook DatabaseHelper uses to create or replace the table.
 */
package cn.sytarex.service.PhontContact;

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

public class PhoneContact extends AbsData implements IPhoneContactDefines {

    public static final String TABLE_NAME = "phone_contact";

    public static final String CONTENT_NAME = TABLE_NAME;

    public static final String DATABASE = "phone_contact.db";

    public static final int DATABASE_VERSION = 3;

    /**
     * Every column that createTable defines appears in exactly one of these four sets, so a new
     * column must be added both here and in createTable.
     */
    private final static HashSet<String> COLUMNS_INT = new HashSet<String>();

    private final static HashSet<String> COLUMNS_STR = new HashSet<String>();

    private final static HashSet<String> COLUMNS_LONG = new HashSet<String>();

    private final static HashSet<String> COLUMNS_BOOL = new HashSet<String>();

    static {
        COLUMNS_INT.add(_ID);
        COLUMNS_INT.add(STATUS_NUM);
        COLUMNS_LONG.add(UPDATE_TIME);
        COLUMNS_STR.add(NUMBER);
        COLUMNS_STR.add(NUMBER_MD5);
        COLUMNS_STR.add(DISPLAY_NAME);
        COLUMNS_STR.add(PHONE_UID);
        COLUMNS_STR.add(STATUS);
        COLUMNS_STR.add(HEAD_IMAGE);
        COLUMNS_STR.add(PINYIN);
        COLUMNS_BOOL.add(IS_INVITES);
    }

    private static Uri sContentUri = null;
    /**
     * Built on the first call by appending the table name to SytarexProvider's base URI, so rows
     * are addressed as that base plus /phone_contact; later calls reuse the cached value.
     */
    public static Uri getContentUri() {
        if(sContentUri == null) {
            sContentUri = Uri.withAppendedPath(SytarexProvider.getContentUri(), CONTENT_NAME);
        }
        return sContentUri;
    }

    public final static DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME){

        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder builder = new StringBuilder();
            builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            builder.append(UPDATE_TIME).append(" LONG , ");
            builder.append(STATUS_NUM).append(" INTEGER , ");
            builder.append(NUMBER).append(" TEXT , ");
            builder.append(NUMBER_MD5).append(" TEXT ,");
            builder.append(DISPLAY_NAME).append(" TEXT ,");
            builder.append(PINYIN).append(" TEXT ,");
            builder.append(PHONE_UID).append(" TEXT ,");
            builder.append(STATUS).append(" TEXT ,");
            builder.append(IS_INVITES).append(" BOOLEAN ,");
            builder.append(HEAD_IMAGE).append(" TEXT ");
            SQLUtility.createTable(db, TABLE_NAME, builder.toString());
        }

        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
            SQLUtility.dropTable(db, TABLE_NAME);
            return false;
        }

    };

    public PhoneContact() {
        super(null, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    public PhoneContact(Cursor c) {
        super(c, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    public PhoneContact(ContentValues value) {
        super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL, value);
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
