/*
 * Loader that hands a request's data to the listener as an InputStream.
 */
package cn.sytarex.service.cache;

import java.io.InputStream;

public interface StreamLoader extends ICacheLoader {
	public void load(LoadReq request,
			OnLoadedListener<LoadReq, InputStream> listener);
}
