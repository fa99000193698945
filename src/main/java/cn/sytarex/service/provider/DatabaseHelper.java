/*
 * SQLiteOpenHelper whose schema is made of the tables of a list of builders, and each builder
 * creates its own table. On a version change, each builder first gets a chance to migrate its
 * table in place. If any builder declines or the migration throws, the tables of all builders are
 * dropped and recreated empty.
 */
package cn.sytarex.service.provider;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static final String LOG_TAG = "DatabaseHelper";
	private final Context mContext;
	private final String mDbName;
	private final int mDbVersion;
	private final DBBuilder[] mBuilders;
	
	public DatabaseHelper(Context context, String name,
			int version, DBBuilder... builders) {
		super(context, name, null, version);
		mContext = context;
		mDbName = name;
		mDbVersion = version;
		mBuilders = builders;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		if (mBuilders != null) {
			for (DBBuilder builder : mBuilders) {
				builder.createTable(mContext, db);
			}
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Builders are asked in order, and && stops at the first false, so later builders are not
		// called. The transaction is still committed when one declines, and the tables are then
		// dropped below. For example, with a stored version of 2, a current version of 3 and an
		// AbsDBBuilder that returns false, oldVersion stays 2 and every table is rebuilt.
		if (oldVersion < mDbVersion) {
			boolean success = true;
			db.beginTransaction();
			try {
				for (DBBuilder builder : mBuilders) {
					success = success && builder.updateTable(db, oldVersion, newVersion);
				}
				if (success) {
					oldVersion = mDbVersion;
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				// After a SQLException the transaction is rolled back and oldVersion stays
				// unchanged, which forces the rebuild below.
				Log.e(LOG_TAG, "Update DB failed.", e);
			} finally {
				db.endTransaction();
			}
		}
		if (oldVersion != mDbVersion && mBuilders != null) {
			Log.w(LOG_TAG, "Destroying all old data.");
			for (DBBuilder builder : mBuilders) {
				builder.dropTable(db);
			}
			onCreate(db);
		}
	}
	
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Mirrors onUpgrade, using downgradeTable for a stored version above the current one.
		if (oldVersion > mDbVersion) {
			boolean success = true;
			db.beginTransaction();
			try {
				for (DBBuilder builder : mBuilders) {
					success = success && builder.downgradeTable(db, oldVersion, newVersion);
				}
				if (success) {
					oldVersion = mDbVersion;
				}
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				Log.e(LOG_TAG, "Update DB failed.", e);
			} finally {
				db.endTransaction();
			}
		}
		if (oldVersion != mDbVersion && mBuilders != null) {
			Log.w(LOG_TAG, "Destroying all old data.");
			for (DBBuilder builder : mBuilders) {
				builder.dropTable(db);
			}
			onCreate(db);
		}
	}

	@Override
	protected void finalize() throws Throwable {
		close();
		super.finalize();
	}
	
	/**
	 * Builder for one named table; it drops the table by name and declines every in-place
	 * migration, so any version change rebuilds the table.
	 */
	public static abstract class AbsDBBuilder implements DBBuilder {
		private final String TABLE_NAME;
		
		protected AbsDBBuilder(String tableName) {
			TABLE_NAME = tableName;
		}

		@Override
		public void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);			
		}

		@Override
		public boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion) {
			return false;
		}
		
		@Override
		public boolean downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion) {
			return false;
		}

		@Override
		public String getTableName() {
			return TABLE_NAME;
		}
	}
	
	public static interface DBBuilder {
		void createTable(Context context, SQLiteDatabase db);
		boolean updateTable(SQLiteDatabase db, int oldVersion, int newVersion);
		boolean downgradeTable(SQLiteDatabase db, int oldVersion, int newVersion);
		void dropTable(SQLiteDatabase db);
		String getTableName();
	}
}
