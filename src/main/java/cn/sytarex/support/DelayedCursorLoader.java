/*
 * Throttles a CursorLoader so forced reloads start at most once per delay window. onForceLoad
 * posts one message to mHandler, and its handler calls _onForceLoad. That method starts the real
 * load only when none is running, and onLoadInBackground clears the loading flag once the query
 * ends, even on failure.
 */
package cn.sytarex.support;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.util.Log;

public class DelayedCursorLoader extends CursorLoader {
	private static final int MSG_START_LOAD = 1000;
	private int mDelayDuration = 2000;
	private static final int FORCE_LOAD_DELAY_DURATION = 2000;

	private long mLastLoadTime;
	private boolean mLoadingFlag;

	public DelayedCursorLoader(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		super(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	public void setDelayDuration(int duration) {
		if (duration >= 0) {
			mDelayDuration = duration;
		}
	}

	@Override
	protected Cursor onLoadInBackground() {
		Cursor cursor = null;
		try {
			cursor = super.onLoadInBackground();
		} catch (Exception e) {
			Log.e(DelayedCursorLoader.class.getSimpleName(), getContext()
					.getPackageName(), e);
		} finally {
			setLoading(false);
		}
		return cursor;
	}

	@Override
	protected void onForceLoad() {
		if (!mHandler.hasMessages(MSG_START_LOAD)) {
			final long current = System.currentTimeMillis();
			// With the default 2000 ms, a request 500 ms after the last load is posted with a 1500
			// ms delay, and any request made while that message is pending is absorbed by it.
			final long delta = current - mLastLoadTime;
			if (delta >= mDelayDuration) {
				mHandler.sendEmptyMessage(MSG_START_LOAD);
			} else {
				mHandler.sendEmptyMessageDelayed(MSG_START_LOAD, mDelayDuration
						- delta);
			}
		}
	}

	private synchronized boolean isLoading() {
		return mLoadingFlag;
	}

	/**
	 * Synchronized because the flag is set on the handler's thread and cleared on the loader's
	 * background thread.
	 */
	protected synchronized void setLoading(boolean val) {
		mLoadingFlag = val;
	}

	protected void _onForceLoad() {
		if (!isLoading()) {
			setLoading(true);
			mLastLoadTime = System.currentTimeMillis();
			super.onForceLoad();
		}
	}

	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_START_LOAD: {
				_onForceLoad();
				break;
			}
			}
		};
	};
}
