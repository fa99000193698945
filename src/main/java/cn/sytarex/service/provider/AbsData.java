package cn.sytarex.service.provider;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import cn.sytarex.support.MoreCloseables;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.apache.http.util.LangUtils;

/**
 * Data container. support mirror container with local cache. Use it you can easily manage data
 * container for provider, or extend for local database support.
 * 
 */
public abstract class AbsData implements BaseColumns {
    private static final String LOG_TAG = "AbsData";

    /**
     * mValues holds committed values and mChangedValues holds pending edits. Every getter prefers
     * a pending edit.
     */
    private final ContentValues mValues;
    private final ContentValues mChangedValues;

    /**
     * These sets decide which keys each setter accepts and which columns init reads. A null set
     * makes its setter accept any non-empty key and makes init read nothing of that type.
     */
    private final Set<String> COLUMNS_INT;
    private final Set<String> COLUMNS_LONG;
    private final Set<String> COLUMNS_STR;
    private final Set<String> COLUMNS_BOOL;
    private final boolean mIgnoreNotExist;

    /**
     * Reads the cursor's current row right away. The cursor must already be positioned.
     */
    protected AbsData(Cursor c, boolean ignoreNotExist, Set<String> strColumns,
            Set<String> intColumns, Set<String> longColumns, Set<String> booleanColumns) {
        this(ignoreNotExist, strColumns, intColumns, longColumns, booleanColumns);
        init(c, ignoreNotExist);
    }

    protected AbsData(Set<String> strColumns, Set<String> intColumns, Set<String> longColumns,
            Set<String> boolColumns) {
        // ignoreNotExist defaults to true here.
        this(true, strColumns, intColumns, longColumns, boolColumns);
    }

    protected AbsData(boolean ignoreNotExist, Set<String> strColumns, Set<String> intColumns,
            Set<String> longColumns, Set<String> boolColumns) {
        mIgnoreNotExist = ignoreNotExist;
        COLUMNS_INT = intColumns;
        COLUMNS_LONG = longColumns;
        COLUMNS_STR = strColumns;
        COLUMNS_BOOL = boolColumns;
        mValues = new ContentValues();
        mChangedValues = new ContentValues();
    }

    protected AbsData(boolean ignoreNotExist, Set<String> strColumns, Set<String> intColumns,
            Set<String> longColumns, Set<String> boolColumns, ContentValues values) {
        mIgnoreNotExist = ignoreNotExist;
        COLUMNS_INT = intColumns;
        COLUMNS_LONG = longColumns;
        COLUMNS_STR = strColumns;
        COLUMNS_BOOL = boolColumns;
        // The given object becomes the committed store itself, so later commits write into it.
        mValues = values;
        mChangedValues = new ContentValues();
    }

    /**
     * Reload data from specified cursor. The cursor will
     * not be <code>close</code> by this class. you should maintain cursor status
     * yourself.
     * 
     * @param c {@link Cursor} need to reload.
     * @param cleanChangedOnUnmatchId when true specified, the changed values will be cleared.
     */
    public void reload(Cursor c, boolean cleanChangedOnUnmatchId) {
        // Data is only reloaded when this object has no id yet or the cursor row's _ID equals it.
        // Pending edits that now equal the reloaded values are dropped; for example, a pending
        // name "A" is discarded once the row holds "A". Any other pending edits are kept.
        int id = getId();
        if (c != null && (id <= 0 || id == c.getInt(c.getColumnIndexOrThrow(_ID)))) {
            init(c, mIgnoreNotExist);
            if (cleanChangedOnUnmatchId) {
                mChangedValues.clear();
            } else {
                // Keys are collected first and removed afterwards, so the valueSet iteration does
                // not run while entries are being removed.
                HashSet<String> matchedSet = new HashSet<String>();
                Iterator<Map.Entry<String, Object>> it = mChangedValues.valueSet().iterator();
                while (it.hasNext()) {
                    Map.Entry<String, Object> item = it.next();
                    String k = item.getKey();
                    Object value = item.getValue();
                    if (LangUtils.equals(value, mValues.get(k))) {
                        matchedSet.add(k);
                    }
                }
                Iterator<String> matchedIt = matchedSet.iterator();
                while (matchedIt.hasNext()) {
                    mChangedValues.remove(matchedIt.next());
                }
            }
        } else if (cleanChangedOnUnmatchId) {
            // Here means, id was not matched.
            // So, it may be a new data.
            // But, we must clear changed when specified.
            mChangedValues.clear();
        }
    }

    /**
     * Copies only the listed columns from the current row. A missing column is skipped only when
     * the flag is true.
     */
    private void init(Cursor c, boolean ignoreNotExistCOlumn) {
        Set<String> strColumns = COLUMNS_STR;
        Set<String> intColumns = COLUMNS_INT;
        Set<String> longColumns = COLUMNS_LONG;
        Set<String> boolColumns = COLUMNS_BOOL;

        if (strColumns != null) {
            Iterator<String> it = strColumns.iterator();
            while (it.hasNext()) {
                String key = it.next();
                int index = c.getColumnIndex(key);
                if (index < 0 && ignoreNotExistCOlumn) {
                    continue;
                }
                mValues.put(key, c.getString(index));
            }
        }

        if (longColumns != null) {
            Iterator<String> it = longColumns.iterator();
            while (it.hasNext()) {
                String key = it.next();
                int index = c.getColumnIndex(key);
                if (index < 0 && ignoreNotExistCOlumn) {
                    continue;
                }
                mValues.put(key, c.getLong(index));
            }
        }

        if (intColumns != null) {
            Iterator<String> it = intColumns.iterator();
            while (it.hasNext()) {
                String key = it.next();
                int index = c.getColumnIndex(key);
                if (index < 0 && ignoreNotExistCOlumn) {
                    continue;
                }
                mValues.put(key, c.getInt(index));
            }
        }

        if (boolColumns != null) {
            Iterator<String> it = boolColumns.iterator();
            while (it.hasNext()) {
                String key = it.next();
                int index = c.getColumnIndex(key);
                if (index < 0 && ignoreNotExistCOlumn) {
                    continue;
                }
                // Boolean columns are normalised to 0 or 1. This keeps _setInt's equality check in
                // step with setBoolean.
                mValues.put(key, c.getInt(index) == 0 ? 0 : 1);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T get(String key) {
        Object value = null;
        if (mChangedValues.containsKey(key)) {
            value = mChangedValues.get(key);
        } else {
            value = mValues.get(key);
        }
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment.
        return value == null ? null : (T) value;
    }

    /**
     * 设置需要修改的String
     */
    public void setString(String key, String value) {
        if (TextUtils.isEmpty(key) || (COLUMNS_STR != null && !COLUMNS_STR.contains(key))) {
            throw new IllegalArgumentException(key + " is not a String column.");
        }
        // Setting a value equal to the committed one drops any pending edit. A set followed by a
        // revert therefore leaves nothing to commit.
        if (LangUtils.equals(mValues.getAsString(key), value)) {
            mChangedValues.remove(key);
        } else {
            mChangedValues.put(key, value);
        }
    }

    /**
     * 获取该字段的String
     */
    public String getString(String key) {
        if (mChangedValues.containsKey(key)) {
            return mChangedValues.getAsString(key);
        }
        return mValues.getAsString(key);
    }

    /**
     * 设置需要修改的long
     */
    public void setLong(String key, long value) {
        if (TextUtils.isEmpty(key) || (COLUMNS_LONG != null && !COLUMNS_LONG.contains(key))) {
            throw new IllegalArgumentException(key + " is not a long column.");
        }
        if (LangUtils.equals(mValues.getAsLong(key), value)) {
            mChangedValues.remove(key);
        } else {
            mChangedValues.put(key, value);
        }
    }

    /**
     * 获取该字段的long
     */
    public long getLong(String key) {
        Long value = null;
        if (mChangedValues.containsKey(key)) {
            value = mChangedValues.getAsLong(key);
        } else {
            value = mValues.getAsLong(key);
        }

        // -1 stands for both "absent" and "null", and cannot be told apart from a stored -1.
        return value == null ? -1 : value;
    }

    /**
     * 设置需要修改的int
     */
    public void setInt(String key, int value) {
        if (TextUtils.isEmpty(key) || (COLUMNS_INT != null && !COLUMNS_INT.contains(key))) {
            throw new IllegalArgumentException(key + " is not a int column.");
        }
        _setInt(key, value);
    }

    private final void _setInt(String key, int value) {
        if (LangUtils.equals(mValues.getAsInteger(key), value)) {
            mChangedValues.remove(key);
        } else {
            mChangedValues.put(key, value);
        }
    }

    /**
     * 获取该字段的int
     */
    public int getInt(String key) {
        Integer value = null;
        if (mChangedValues.containsKey(key)) {
            value = mChangedValues.getAsInteger(key);
        } else {
            value = mValues.getAsInteger(key);
        }

        return value == null ? -1 : value;
    }

    /**
     * 设置需要修改的boolean
     */
    public void setBoolean(String key, Boolean value) {
        if (TextUtils.isEmpty(key) || (COLUMNS_BOOL != null && !COLUMNS_BOOL.contains(key))) {
            throw new IllegalArgumentException(key + " is not a bool column.");
        }
        // A null value throws NullPointerException when it is unboxed.
        _setInt(key, value ? 1 : 0);
    }

    /**
     * 获取该字段的boolean
     */
    public boolean getBoolean(String key) {
        return getInt(key) != 0;
    }

    public int getId() {
        // Returns -1 until the row is loaded or inserted.
        return getInt(_ID);
    }

    /**
     * Check whether changed.
     */
    public boolean needCommitChange() {
        return mChangedValues.size() > 0;
    }

    /**
     * Check whether specified key's value is changed.
     */
    public boolean isChanged(String key) {
        return mChangedValues.containsKey(key);
    }

    protected abstract Uri getBaseUri();

    /**
     * 提交存储到数据库(Database) <hr>
     * Note : if need update return true, otherwise return false.
     */
    public boolean commitChange(ContentResolver resolver) {
        // Writes only the pending values. Without an id the row is inserted, otherwise the row at
        // getUri() is updated. It returns true whenever edits were pending; if the insert returned
        // no Uri, the edits stay pending.
        if (!needCommitChange()) {
            return false;
        }

        Uri u = getUri();
        if (u == null) {
            Uri newUri = resolver.insert(getBaseUri(), mChangedValues);
            if (newUri != null) {
                // If the int column set is non-null, it has to contain _ID, or this call throws.
                // The id goes in as a pending edit and is moved to mValues below.
                setInt(AbsData._ID, (int) ContentUris.parseId(newUri));
            } else {
                return true;
            }
        } else {
            resolver.update(u, mChangedValues, null, null);
        }

        // Pending values become committed only after a resolver call that did not fail.
        mValues.putAll(mChangedValues);
        mChangedValues.clear();

        return true;
    }

    /**
     * Reload data from {@link ContentResolver} by {@link #getUri()}.<hr>
     * Note : if ID is setted, when query will use ID to match, if nothing is found, the ID value
     * of this AbsData is removed.
     * 
     * @param cleanChangedOnUnmatchId when true specified, the changed values will be cleared.
     */
    public void reload(ContentResolver resolver, boolean cleanChangedOnUnmatchId) {
        // A null Uri means the row was never saved, so there is nothing to query.
        Uri u = getUri();
        if (u == null) {
            if (cleanChangedOnUnmatchId) {
                mChangedValues.clear();
            }
            return;
        }

        Cursor c = null;
        try {
            c = resolver.query(u, null, null, null, null);
            if (c.moveToFirst()) {
                reload(c, cleanChangedOnUnmatchId);
            } else {
                // With no matching row the id is dropped, getUri() returns null, and the next
                // commitChange inserts a new row.
                mValues.remove(_ID);
                if (cleanChangedOnUnmatchId) {
                    mChangedValues.clear();
                }
            }
        } finally {
            MoreCloseables.closeQuietly(LOG_TAG, c);
        }
    }

    /**
     * Delete data from with id.
     */
    public void delete(ContentResolver resolver) {
        Uri u = getUri();
        if (u != null) {
            resolver.delete(u, null, null);
        }
    }

    public Uri getUri() {
        int id = getId();
        // Returns null for ids of 0 or below, which covers unsaved data.
        return id > 0 ? ContentUris.withAppendedId(getBaseUri(), id) : null;
    }

    /**
     * Get current uncommit changed data's {@link ContentValues}.<hr>
     * Note : If set moveToCommited to true, all uncommitted data will be move to commited.
     * 
     * @param moveToCommited When true, all uncommitted data will be move to commited.
     */
    public ContentValues getUncommitedValues(boolean moveToCommited) {
        ContentValues value = new ContentValues(mChangedValues);
        if (moveToCommited) {
            mValues.putAll(mChangedValues);
            mChangedValues.clear();
        }
        return value;
    }

    /**
     * Get all {@link ContentValues} of current.<hr>
     * Note : If set moveToCommited to true, all uncommitted data will be move to commited.
     * 
     * @param includeID whether the ID value is included
     * @param moveToCommited When true, all uncommitted data will be move to commited.
     */
    public ContentValues getAllValues(boolean includeID, boolean moveToCommited) {
        // Pending edits override committed values in the result.
        ContentValues cv = new ContentValues(mValues);
        cv.putAll(mChangedValues);
        if (moveToCommited) {
            mValues.putAll(mChangedValues);
            mChangedValues.clear();
        }
        if (!includeID) {
            cv.remove(AbsData._ID);
        }
        return cv;
    }

    /**
     * Get all {@link ContentValues} of current.
     */
    public ContentValues getAllValues() {
        return getAllValues(true, false);
    }

    /**
     * Abstract data, do NOT support getUri(), getBaseUri(), commitChanged(resolver),
     * reload(resolver, cleanChanged) and delete(resolver)
     */
    public static abstract class AbsHelperData extends AbsData {

        /**
         * Variant backed by a local table. The provider-facing methods throw, and commits go
         * through commitChange(SQLiteDatabase).
         */
        public AbsHelperData(boolean ignoreNotExist, Set<String> strColumns, Set<String> intColumns,
                Set<String> longColumns, Set<String> boolColumns) {
            super(ignoreNotExist, strColumns, intColumns, longColumns, boolColumns);
        }

        public AbsHelperData(Cursor c, boolean ignoreNotExist, Set<String> strColumns,
                Set<String> intColumns, Set<String> longColumns, Set<String> boolColumns) {
            super(c, ignoreNotExist, strColumns, intColumns, longColumns, boolColumns);
        }

        public AbsHelperData(Set<String> strColumns, Set<String> intColumns,
                Set<String> longColumns, Set<String> boolColumns) {
            super(strColumns, intColumns, longColumns, boolColumns);
        }

        /**
         * @exception UnsupportedOperationException throws
         *                when call this method.<hr>
         *                Not support for this method, not put in a
         *                provider.
         */
        @Override
        protected Uri getBaseUri() {
            throw new UnsupportedOperationException(
                    "AbsHelperData not put in Provider, not support getBaseUri().");
        }

        /**
         * @exception UnsupportedOperationException throws
         *                when call this method.<hr>
         *                Not support for this method, not put in a
         *                provider.
         */
        @Override
        public Uri getUri() {
            throw new UnsupportedOperationException(
                    "AbsHelperData not put in Provider, not support getUri().");
        }

        /**
         * @exception UnsupportedOperationException throws
         *                when call this method.<hr>
         *                Not support for this method, not put in a
         *                provider.
         */
        @Override
        public boolean commitChange(ContentResolver resolver) {
            throw new UnsupportedOperationException(
                    "AbsHelperData not put in Provider, not support commitChange(ContentResolver).");
        }

        /**
         * @exception UnsupportedOperationException
         *                throws when call this method.<hr>
         *                Not support for this method, not put in a
         *                provider.
         */
        @Override
        public void reload(ContentResolver resolver, boolean cleanChangedOnUnmatchId) {
            throw new UnsupportedOperationException(
                    "AbsHelperData not put in Provider, not support reload(ContentResolver, boolean).");
        }

        /**
         * @exception UnsupportedOperationException
         *                throws when call this method.<hr>
         *                Not support for this method, not put in a
         *                provider.
         */
        @Override
        public void delete(ContentResolver resolver) {
            throw new UnsupportedOperationException(
                    "AbsHelperData not put in Provider, not support delete(ContentResolver).");
        }

        /**
         * The table name of current in database.
         */
        protected abstract String getTableName();

        /**
         * 提交存储到本地数据库(Local Database) <hr>
         * Returns true whenever there were changes to commit, even if writing them failed.
         */
        public boolean commitChange(SQLiteDatabase database) {
            // A null database leaves pending edits in place and returns false.
            if (!needCommitChange() || database == null) {
                return false;
            }

            int id = getId();
            try {
                if (id > 0) {
                    database.update(getTableName(), super.mChangedValues, _ID + "=" + id, null);
                } else {
                    // replace returns the row id, or -1 when it fails. Only a positive id is
                    // recorded.
                    id = (int) database.replace(getTableName(), null, super.mChangedValues);
                    if (id > 0) {
                        setInt(_ID, id);
                    } else {
                        return true;
                    }
                }

                // These lines are reached only when the write succeeds. After a failed write the
                // edits stay pending, but the method still returns true.
                super.mValues.putAll(super.mChangedValues);
                super.mChangedValues.clear();
            } catch (Exception e) {
                Log.w(LOG_TAG, "Exception in commitChange() for Local DB", e);
            }
            return true;
        }
    }
}
