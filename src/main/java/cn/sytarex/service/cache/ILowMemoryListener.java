/*
 * Single low-memory callback that receives another listener as its argument.
 */
package cn.sytarex.service.cache;

public interface ILowMemoryListener {
	/**
	 * 内存不足时回调
	 */
	abstract void onLowMemory(ILowMemoryListener whitelist);
}
