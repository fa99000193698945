/*
 * Reads the MemTotal line of /proc/meminfo on each readMemInfo call and keeps the value in bytes.
 */
package cn.sytarex.service.cache;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * 读取 /proc/meminfo 中的内存总量
 */
public class MemInfoReader {

	private long mTotalSize;

	public void readMemInfo() {
		try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.startsWith("MemTotal:")) {
					// e.g. "MemTotal:        3809036 kB"
					mTotalSize = Long.parseLong(line.replaceAll("\\D", "")) * 1024;
					break;
				}
			}
		} catch (IOException e) {
			// A read error sets the total to 0; if no MemTotal line is found, the previous value
			// is kept.
			mTotalSize = 0;
		}
	}

	/** 内存总量（字节）；读不到时为 0 */
	public long getTotalSize() {
		return mTotalSize;
	}
}
