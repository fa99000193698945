/*
 * Release helpers, one overload per resource kind, that do nothing for null and turn close
 * failures into warnings logged under the given tag, staying silent when the tag is null or empty.
 * The Cursor and HttpRequestBase overloads catch any Throwable, while the Closeable and
 * AssetFileDescriptor overloads catch only IOException.
 */
package cn.sytarex.support;

import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import java.io.Closeable;
import java.io.IOException;
import java.net.SocketException;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpRequestBase;

public class MoreCloseables {
	public static void closeQuietly(String name, Cursor cursor) {
		if (cursor != null) {
			try {
				cursor.close();
			} catch (Throwable e) {
				if (!TextUtils.isEmpty(name)) {
					Log.w(name, "Error on close.", e);
				}
			}
		}
	}

	public static void closeQuietly(String name,
			AssetFileDescriptor assetFileDescriptor) {
		if (assetFileDescriptor != null) {
			try {
				assetFileDescriptor.close();
			} catch (IOException e) {
				if (!TextUtils.isEmpty(name)) {
					Log.w(name, "Error on close.", e);
				}
			}
		}
	}

	public static void closeQuietly(String name, Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				if (!TextUtils.isEmpty(name)) {
					Log.w(name, "Error on close.", e);
				}
			}
		}
	}
	
	/**
	 * A request is released by aborting it rather than closing it.
	 */
	public static void closeQuietly(String name, HttpRequestBase httpRequestBase) {
		if (httpRequestBase != null) {
			try {
				httpRequestBase.abort();
			} catch (Throwable e) {
				if (!TextUtils.isEmpty(name)) {
					Log.w(name, "Error on abort.", e);
				}
			}
		}
	}

	/**
	 * Drains the entity instead of closing it; a SocketException while draining is dropped without
	 * any log entry.
	 */
	public static void closeQuietly(String name, HttpEntity httpEntity) {
		if (httpEntity != null) {
			try {
				httpEntity.consumeContent();
			} catch (SocketException e) {// Ignored.
			} catch (Throwable e) {
				if (!TextUtils.isEmpty(name)) {
					Log.w(name, "Error on consumeContent.", e);
				}
			}
		}
	}
}
