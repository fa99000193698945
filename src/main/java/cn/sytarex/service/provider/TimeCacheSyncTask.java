/*
 * Decides whether a subclass should fetch data from the server by comparing the server's last
 * update time with one stored in SharedPreferences under getKey(). A db version is stored under
 * getDbVersionKey(); a newer version passed to needUpdate forces a fetch and resets the stored
 * time to 0.
 */
package cn.sytarex.service.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.sdk.model.UpdateTimeResult;
import cn.sytarex.service.ICallback;
import cn.sytarex.support.DateUtil;

/**
 * 通过比较同步时间和db版本，判定是否需要从服务器拉去数据
 * 
 */
public abstract class TimeCacheSyncTask extends AbsSyncTask {

    private static final String LOG_TAG = "TimeCache";
    protected Context mContext;
    private SharedPreferences mSharedPreference;
    private long mServerUpdateTime;
    protected SytarexApi mApi;

    public TimeCacheSyncTask(SytarexApi api, Context context, ICallback callback, String dataKey,
            String dbVersionCacheKey, OnTaskCompleteListener listener) {
        super(callback, dataKey, dbVersionCacheKey, listener);
        mContext = context;
        mSharedPreference = mContext.getSharedPreferences(LOG_TAG, Context.MODE_PRIVATE);
        mApi = api;
    }

    public boolean needUpdate(String type, int version) {
        // Starts true, so a failed API call or date conversion returns true and forces a fetch.
        boolean update = true;
        try {
            long mLastUpdateTime = getLastUpdateTime();
            UpdateTimeResult result = mApi.getLastUpdateTime(type);
            mServerUpdateTime = DateUtil.convertDateTimeToMills(result.data.update_time);

            if (mLastUpdateTime == mServerUpdateTime)
                update = false;
            else
                update = true;
            int dbVersion = getDbVersion();
            // Example: with stored version 2 and argument 3, version 3 is saved, the stored time
            // becomes 0 and true is returned; -1 means no version was saved yet.
            if (version > dbVersion || dbVersion == -1) {
                saveDbVersion(version);
                mServerUpdateTime = 0;
                saveLastUpdateTime();
                update = true;
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "update " + getKey(), e);
        }
        return update;
    }

    /**
     * 获得db版本号
     */
    private int getDbVersion() {
        int dbVersion = mSharedPreference.getInt(getDbVersionKey(), -1);
        return dbVersion;
    }

    /**
     * 保存db版本号
     */

    protected void saveDbVersion(int dbVerison) {
        mSharedPreference.edit().putInt(getDbVersionKey(), dbVerison).commit();
    }

    /*
     * 服务器最近写入时间
     */
    private long getLastUpdateTime() {
        return mSharedPreference.getLong(getKey(), 0);
    }

    protected void saveLastUpdateTime() {
        // Saves the server time read by the last needUpdate call, or 0 if that call reset it for a
        // new db version.
        mSharedPreference.edit().putLong(getKey(), mServerUpdateTime).commit();
    }
}
