/*
 * Contract every cache loader meets: scheme, cache key, URI registration, original-size check,
 * queue order.
 */
package cn.sytarex.service.cache;

import android.content.UriMatcher;
import android.net.Uri;

public interface ICacheLoader {
	public String getScheme();

	public String getKey(Uri uri);

	public int registerUri(UriMatcher matcher, int matchType);

	public boolean isOrigion(LoadReq request, int maxWidth, int maxHeight);

	public boolean isLIFO();
}
