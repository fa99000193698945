/*
 * Generic callback that gets a request and its loaded result, which may be null.
 */
package cn.sytarex.service.cache;

public interface OnLoadedListener<K, V> {
	public void onLoaded(K req, V data);
}
