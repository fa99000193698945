/*
 * Exposes Build.VERSION.SDK_INT through a method so callers can read the API level.
 */
package cn.sytarex.service.cache;

import android.os.Build;

public class AndroidBuild {

	/** 系统的 API 版本号 */
	public static int getVersion() {
		return Build.VERSION.SDK_INT;
	}
}
