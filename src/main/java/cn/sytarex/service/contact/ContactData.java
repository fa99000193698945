/*
 * Describes one contact record kept in table "contact" of contact.db. Static column sets tell the
 * AbsData base which typed accessor each column uses. BUILDER creates and upgrades the table, and
 * getContentUri gives the provider URI under which these rows are reached. Every constructor
 * passes the same four column sets, so the type mapping stays identical however a record is built:
 * empty, from a cursor row, or from ContentValues.
 */
package cn.sytarex.service.contact;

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

public class ContactData extends AbsData implements IContactDefines {

    public static final String DATABASE = "contact.db";
    public static final int DATABASE_VERSION = 3;

    private static final String TAG_DIVIDER = ":";
    public static final String TABLE_NAME = "contact";
    public static final String CONTENT_NAME = "contact";

    /**
     * Column-to-type sets handed to every AbsData constructor. A column added to the table in
     * createTable also needs an entry in the set matching its type here. COLUMNS_BOOL receives no
     * entries in the static block.
     */
    private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
    private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
    private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
    private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();

    static {
        COLUMNS_INT.add("_id");
        COLUMNS_LONG.add("update_time");
        COLUMNS_STR.add("title");
        COLUMNS_INT.add("type");
        COLUMNS_STR.add("description");
        COLUMNS_STR.add("mobile");
        COLUMNS_STR.add("avatar");
        COLUMNS_STR.add("name");
        COLUMNS_STR.add("nick_name");
        COLUMNS_STR.add("sex");
        COLUMNS_STR.add("email");
        COLUMNS_STR.add("contact_id");
        COLUMNS_STR.add("user_id");
        COLUMNS_STR.add("pinyin");
    }

    private static Uri sContentUri = null;

    /**
     * Appends CONTENT_NAME to the provider root, giving root/contact, and keeps the result in
     * sContentUri so later calls return the same object.
     */
    public static Uri getContentUri() {
        if (sContentUri == null) {
            sContentUri = Uri.withAppendedPath(SytarexProvider.getContentUri(),
                    CONTENT_NAME);
        }
        return sContentUri;
    }

    public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(TABLE_NAME) {

        // Builds the column list as text and passes it to SQLUtility.createTable. _id is an
        // autoincrementing primary key, and update_time is declared LONG to match its place in
        // COLUMNS_LONG.
        @Override
        public void createTable(Context context, SQLiteDatabase db) {
            StringBuilder sb = new StringBuilder();
            sb.append("_id").append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append("update_time").append(" LONG , ");
            sb.append("title").append(" TEXT , ");
            sb.append("type").append(" INTEGER ,");
            sb.append("mobile").append(" TEXT ,");
            sb.append("description").append(" TEXT ,");
            sb.append("name").append(" TEXT ,");
            sb.append("nick_name").append(" TEXT ,");
            sb.append("pinyin").append(" TEXT ,");
            sb.append("sex").append(" TEXT ,");
            sb.append("email").append(" EMAIL ,");
            sb.append("avatar").append(" TEXT ,");
            sb.append("contact_id").append(" TEXT ,");
            sb.append("user_id").append(" TEXT ");

            SQLUtility.createTable(db, TABLE_NAME, sb.toString());
        }

        // Upgrades by dropping the table and recreating it, so every stored contact is discarded
        // on a version change and must be synced again. createTable gets a null Context because
        // its body never reads it.
        @Override
        public boolean updateTable(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            SQLUtility.dropTable(db, TABLE_NAME);
            createTable(null, db);
            return false;
        }
    };

    /**
     * Base URI for AbsData, the same value getContentUri returns.
     */
    @Override
    protected Uri getBaseUri() {
        return getContentUri();
    }

    public ContactData() {
        super(null, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    /**
     * Builds a record from the cursor's current row, reading columns by the types in the sets
     * above.
     */
    public ContactData(Cursor c) {
        super(c, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
    }

    /**
     * Builds a record from ContentValues, for example the values handed to a provider insert.
     */
    public ContactData(ContentValues values) {
        super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL,
                values);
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
