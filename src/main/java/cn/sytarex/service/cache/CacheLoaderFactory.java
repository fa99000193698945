/*
 * Maps a Uri to the ICacheLoader registered for it. It keeps one UriMatcher per scheme and a
 * SparseArray from match codes to loaders.
 */
package cn.sytarex.service.cache;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.util.SparseArray;

import java.util.HashMap;

/**
 * 按 Uri 找到对应的缓存加载器。每个 scheme 一个 UriMatcher，加载器在其中登记自己的路径；匹配时不看主机
 */
public class CacheLoaderFactory {

	private final HashMap<String, UriMatcher> mMatchers = new HashMap<String, UriMatcher>();
	private final SparseArray<ICacheLoader> mLoaders = new SparseArray<ICacheLoader>();
	private int mNextType = 0;

	public CacheLoaderFactory(Context context) {
	}

	public synchronized void registerCacheLoader(ICacheLoader loader) {
		UriMatcher matcher = mMatchers.get(loader.getScheme());
		if (matcher == null) {
			matcher = new UriMatcher(UriMatcher.NO_MATCH);
			mMatchers.put(loader.getScheme(), matcher);
		}
		// Each loader registers its paths with codes starting at mNextType and returns how many
		// codes it used; a first loader using 3 gets codes 0 to 2, and the next loader starts at
		// 3.
		int count = loader.registerUri(matcher, mNextType);
		for (int i = 0; i < count; i++) {
			mLoaders.put(mNextType + i, loader);
		}
		mNextType += count;
	}

	/** 没有对应的加载器时返回 null */
	public synchronized ICacheLoader getLoader(Uri uri) {
		UriMatcher matcher = uri == null ? null : mMatchers.get(uri.getScheme());
		if (matcher == null) {
			return null;
		}
		// The authority is emptied so that only the scheme and path decide the match. A miss gives
		// NO_MATCH (-1), which maps to no loader, so the method returns null.
		return mLoaders.get(matcher.match(uri.buildUpon().encodedAuthority("").build()));
	}
}
