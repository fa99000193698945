/*
 * Maps one row of the interview table onto an AbsData record and defines that table's schema. The
 * static column sets sort each column by type and are handed to both AbsData constructors, for
 * records built from ContentValues or from a Cursor. BUILDER creates the table and, on any version
 * change, drops and recreates it, so stored rows do not survive an upgrade. getContentUri appends
 * the table name to the provider's base URI on first use.
 */
package cn.sytarex.service.conference;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import cn.sytarex.service.provider.AbsData;
import cn.sytarex.service.provider.DatabaseHelper;
import cn.sytarex.service.provider.IConferenceDefines;
import cn.sytarex.service.provider.SytarexProvider;
import cn.sytarex.support.SQLUtility;

import java.util.HashSet;

public class Conference extends AbsData implements IConferenceDefines {
	public static final String DATABASE = "interview.db";
	public static final int DATABASE_VERSION = 4;
	public static final String TABLE_NAME = "interview";
	public static final String CONTENT_NAME = TABLE_NAME;
	private static final String LOG_TAG = "Interview";
	private static final String TAG_DIVIDER = ":";
	private static final HashSet<String> COLUMNS_INT = new HashSet<String>();
	private static final HashSet<String> COLUMNS_STR = new HashSet<String>();
	private static final HashSet<String> COLUMNS_LONG = new HashSet<String>();
	private static final HashSet<String> COLUMNS_BOOL = new HashSet<String>();
	
	/**
	 * Built on the first call and reused afterwards.
	 */
	private static Uri sContentUri = null;
	public static Uri getContentUri() {
		if(sContentUri == null) {
			sContentUri = Uri.withAppendedPath(SytarexProvider.getContentUri(), CONTENT_NAME);
		}
		return sContentUri;
	}

	public static final DatabaseHelper.DBBuilder BUILDER = new DatabaseHelper.AbsDBBuilder(
			TABLE_NAME) {

		@Override
		public void createTable(Context context, SQLiteDatabase db) {
			StringBuilder builder = new StringBuilder();
			// Every column clause ends with a comma except the last, since the whole text is
			// passed to SQLUtility.createTable as the column list.
			builder.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
			builder.append(CONFERENCE_ID).append(" TEXT ,");
			builder.append(STATUS).append(" TEXT , ");
			builder.append(TITLE).append(" TEXT , ");
			builder.append(TYPE).append(" TEXT ,");
			// The time and duration columns are declared LONG and registered in COLUMNS_LONG
			// below; the other non-id columns are TEXT and registered in COLUMNS_STR.
			builder.append(START_TIME).append(" LONG ,");
			builder.append(CATEGORY).append(" TEXT ,");
			builder.append(WX_QRCODE).append(" TEXT ,");
			builder.append(WX_URL).append(" TEXT ,");
			builder.append(ROOM_URL).append(" TEXT ,");
			builder.append(ROOM_NAME).append(" TEXT ,");
			builder.append(ROOM_ID).append(" TEXT ,");
			builder.append(PASSWORD).append(" TEXT ,");
			builder.append(UPDATE_TIME).append(" LONG ,");
			builder.append(DURATION).append(" LONG ,");
			builder.append(DESCRIPTION).append(" TEXT ,");
			builder.append(IMAGE_URL).append(" TEXT ,");
			builder.append(OWNER_ID).append(" TEXT ,");
			builder.append(MANAGER_NAME).append(" TEXT ");

			SQLUtility.createTable(db, TABLE_NAME, builder.toString());
		}

		@Override
		public boolean updateTable(SQLiteDatabase db, int previousVersion,
				int newVersion) {
			// Ignores both version numbers: the table is always dropped and rebuilt from the
			// current schema, losing existing rows. createTable never reads its Context, so null
			// is accepted.
			dropTable(db);
			createTable(null, db);

			return true;
		}
	};

	static {

		// Each schema column name is added to exactly one set; COLUMNS_BOOL stays empty.
		COLUMNS_INT.add(_ID);

		COLUMNS_LONG.add(UPDATE_TIME);
		COLUMNS_LONG.add(START_TIME);
		COLUMNS_LONG.add(DURATION);

		COLUMNS_STR.add(IMAGE_URL);
		COLUMNS_STR.add(ROOM_NAME);
		COLUMNS_STR.add(ROOM_ID);
		COLUMNS_STR.add(CONFERENCE_ID);
		COLUMNS_STR.add(TYPE);
		COLUMNS_STR.add(OWNER_ID);
		COLUMNS_STR.add(STATUS);
		COLUMNS_STR.add(CATEGORY);
		COLUMNS_STR.add(DESCRIPTION);
		COLUMNS_STR.add(PASSWORD);
		COLUMNS_STR.add(WX_QRCODE);
		COLUMNS_STR.add(WX_URL);
		COLUMNS_STR.add(ROOM_URL);
		COLUMNS_STR.add(TITLE);
		COLUMNS_STR.add(MANAGER_NAME);
	}

	public Conference(ContentValues cvs) {
		super(true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL, cvs);
	}

	public Conference(Cursor cursor) {
		super(cursor, true, COLUMNS_STR, COLUMNS_INT, COLUMNS_LONG, COLUMNS_BOOL);
	}

	@Override
	protected Uri getBaseUri() {
		return getContentUri();
	}

	/**
	 * The setter overrides only delegate to AbsData.
	 */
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
