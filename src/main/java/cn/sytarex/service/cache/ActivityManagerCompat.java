/*
 * Picks the heap limit that matches the manifest: getLargeMemoryClass when the app sets largeHeap,
 * and getMemoryClass otherwise; both values are in megabytes.
 */
package cn.sytarex.service.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;

public class ActivityManagerCompat {

	/** 应用可用的内存上限（MB）；声明了 largeHeap 的应用取大内存上限 */
	public static int getMemoryClass(ActivityManager am, Context context) {
		boolean largeHeap = (context.getApplicationInfo().flags & ApplicationInfo.FLAG_LARGE_HEAP) != 0;
		return largeHeap ? am.getLargeMemoryClass() : am.getMemoryClass();
	}
}
