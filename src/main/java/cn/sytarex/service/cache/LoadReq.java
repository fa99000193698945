/*
 * One image load request: URI, target size and scale type, a weakly held result listener and
 * mergeable extras.
 */
package cn.sytarex.service.cache;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

import org.apache.http.util.LangUtils;

public class LoadReq {
	public final Uri uri;
	public final int width;
	public final int height;
	public final ImageView.ScaleType type;
	/**
	 * Weak, so a pending request does not keep its listener alive; getListener returns null once
	 * the listener is collected.
	 */
	public final WeakReference<OnLoadedListener<Uri, Bitmap>> listenerRef;
	private Bundle extras;
	public long handleTime = -1;

	public LoadReq(Uri uri, int width, int height, ImageView.ScaleType type,
			OnLoadedListener<Uri, Bitmap> listener) {
		super();
		this.uri = uri;
		this.width = width;
		this.height = height;
		this.type = type;
		this.listenerRef = listener == null ? null
				: new WeakReference<OnLoadedListener<Uri, Bitmap>>(listener);
	}

	public Bundle getExtras() {
		return extras;
	}

	/**
	 * The first non-null bundle is kept as given; later bundles are copied into it with putAll.
	 */
	public void putExtras(Bundle extras) {
		if (this.extras == null) {
			this.extras = extras;
		} else if (extras != null) {
			this.extras.putAll(extras);
		}
	}

	public OnLoadedListener<Uri, Bitmap> getListener() {
		return listenerRef == null ? null : listenerRef.get();
	}

	/**
	 * Leaves out the listener, which equals does compare, so requests that are equal still share a
	 * hash.
	 */
	@Override
	public int hashCode() {
		int hash = LangUtils.HASH_SEED;
		hash = LangUtils.hashCode(hash, uri);
		hash = LangUtils.hashCode(hash, width);
		hash = LangUtils.hashCode(hash, height);
		hash = LangUtils.hashCode(hash, type);
		return hash;
	}

	@Override
	public boolean equals(Object o) {
		if (o == null || !(o instanceof LoadReq))
			return false;
		LoadReq other = (LoadReq) o;
		boolean equal = true;
		equal = equal && LangUtils.equals(uri, other.uri);
		equal = equal && width == other.width;
		equal = equal && height == other.height;
		equal = equal && LangUtils.equals(type, other.type);
		if (equal) {
			// Listeners are compared only after every value field matches; two requests whose
			// listeners were both collected compare equal here.
			equal &= LangUtils.equals(getListener(), other.getListener());
		}
		return equal;
	}

	@Override
	public String toString() {
		return String.format("LoadReq: (%s, w=%d, h=%d, type=%s)", uri, width,
				height, type);
	}
}
