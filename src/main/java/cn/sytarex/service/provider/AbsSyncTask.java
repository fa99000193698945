/*
 * Runnable base for sync tasks that carry a task key and a database-version key, both replaceable
 * after construction, plus an optional callback and an optional completion listener.
 */
package cn.sytarex.service.provider;

import android.util.Log;

import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;

public abstract class AbsSyncTask implements Runnable {
	
	private static final String LOG_TAG = "AbsSyncTask";
	private String mDbVersionKey;
	private String mKey;
	private final ICallback mCallback;
	private final OnTaskCompleteListener mListener;

	public String getKey() {
		return mKey;
	}
	
	public void setKey(String key) {
		mKey = key;
	}
	
	public String getDbVersionKey() {
		return mDbVersionKey;
	}
	
	public void setDbVersionKey(String dbVersionKey) {
		mDbVersionKey = dbVersionKey;
	}
	
	public AbsSyncTask(ICallback callback, String key, String dbVersionKey, OnTaskCompleteListener listener) {
		mDbVersionKey = dbVersionKey;
		mKey = key;
		mCallback = callback;
		mListener = listener;
	}
	
	/**
	 * Wraps the result and the error into one Result for the callback. Any exception the callback
	 * throws is logged and not passed on. With no callback, nothing happens.
	 */
	void callback(String result, Throwable e) {
		if (mCallback != null) {
			Result rs = new Result(null);
			rs.setError(e);
			rs.setResult(result);
			try {
				mCallback.done(rs);
			} catch (Exception ex) {
				Log.w(LOG_TAG, "Exception on ThumbTask#callback(String)", ex);
			}
		} 
	}
	
	public void onComplete() {
		if (mListener != null) {
			// Always reports completion as immediate.
			mListener.onComplete(this, true);
		}
	}
}
