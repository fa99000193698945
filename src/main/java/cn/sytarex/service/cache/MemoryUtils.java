/*
 * Reads the total memory size once through MemInfoReader and caches it; a negative reading is read
 * again on the next call.
 */
package cn.sytarex.service.cache;

public final class MemoryUtils {

	private MemoryUtils() {
	}

	private static long sTotalMemorySize = -1;

	public static long getTotalMemorySize() {
		if (sTotalMemorySize < 0) {
			MemInfoReader reader = new MemInfoReader();
			reader.readMemInfo();
			sTotalMemorySize = reader.getTotalSize();
		}
		return sTotalMemorySize;
	}
}
