/*
 * Serves local files named by file URIs and, for video files, builds a scaled thumbnail bitmap.
 * load turns a request's URI path into an existing regular file and passes it, or null, to the
 * listener. supportCreateBitmap checks the file name against the shared video-extension matcher.
 * It then pulls a frame through MediaMetadataRetriever, reached by reflection, and shrinks it by a
 * power-of-two factor derived from the request's size and scale type.
 */
package cn.sytarex.service.cache;

import android.content.UriMatcher;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileThumbLoader implements FileLoader {

	private static final String LOG_TAG = "FileThumbLoader";

	/**
	 * A file URI for the root directory; only its scheme and authority are read from it.
	 */
	private static final Uri CONTENT_URI = Uri.fromFile(new File("/"));

	@Override
	public String getScheme() {
		return CONTENT_URI.getScheme();
	}

	@Override
	public String getKey(Uri uri) {
		return uri != null ? uri.buildUpon().query(null).fragment(null)
				.build().toString() : null;
	}

	@Override
	public int registerUri(UriMatcher matcher, int matchType) {
		int count = 0;
		// Only one match type is taken, so count ends at 1 and the method returns 1; all 256
		// patterns map to matchType itself.
		int type = matchType + count++;
		String authority = CONTENT_URI.getAuthority();
		// Match file paths of up to 256 segments: "*", "*/*", "*/*/*", ...
		StringBuilder paths = new StringBuilder("*");
		for (int i = 0; i <= 255; i++) {
			matcher.addURI(authority, paths.toString(), type);
			paths.append("/*");
		}
		return count;
	}

	@Override
	public boolean isOrigion(LoadReq request, int maxWidth, int maxHeight) {
		return true;
	}

	@Override
	public void load(LoadReq request, OnLoadedListener<LoadReq, File> listener) {
		// A null listener ends the call with no callback; otherwise the listener is called exactly
		// once, with the file or with null.
		if (listener == null)
			return;
		Uri uri = request == null ? null : request.uri;
		String path = uri == null ? null : uri.getPath();
		File file = path == null ? null : new File(path);
		if (file != null && file.isFile() && file.exists()) {
			listener.onLoaded(request, file);
		} else {
			Log.w(LOG_TAG, "File not exist: " + file);
			listener.onLoaded(request, null);
		}
	}

	@Override
	public boolean isLIFO() {
		return false;
	}

	@Override
	public ImageCache.BitmapValueNode supportCreateBitmap(File file, LoadReq request) {
		// The matcher is one shared static instance and its reset/matches state is not
		// thread-safe, so every use here locks on it.
		synchronized (VIDEO_EXT_MATCHER) {
			if (file == null || request == null
					|| !VIDEO_EXT_MATCHER.reset(file.getName()).matches()) {
				// Null input or a non-video name yields null; a failed frame extraction still
				// yields a node, just with no value set.
				return null;
			}
		}
		ImageCache.BitmapValueNode node = new ImageCache.BitmapValueNode();
		String path = file.getAbsolutePath();
		Bitmap source = getVideoThumbnail(path);
		if (source != null) {
			int scale = 1;
			int origWidth = source.getWidth();
			int origHeight = source.getHeight();
			if (request.width > 0 || request.height > 0) {
				scale = ImageCache.computeBestScale(origWidth, origHeight,
						request.width, request.height, request.type);
			}
			// Example: if rounding gives 4, a 1920x1080 frame becomes 480x270 and the full-size
			// bitmap is recycled.
			scale = ImageCache.getPowerSize(scale);
			if (scale > 1) {
				int width = origWidth / scale;
				int height = origHeight / scale;
				Bitmap copy = Bitmap.createScaledBitmap(source, width, height,
						true);
				source.recycle();
				source = copy;
			}
			node.setValue(source);
			node.width = source.getWidth();
			node.height = source.getHeight();
			node.inNative = false;
			// A scale of 1 or less keeps the frame at its extracted size, which is then flagged as
			// original.
			node.isOrigion = scale <= 1;
			node.scale = scale;
		}
		return node;
	}

	private Bitmap getVideoThumbnail(String path) {
		Class<?> retriever = null;
		Object refer = null;
		Bitmap frame = null;
		try {
			retriever = Class.forName("android.media.MediaMetadataRetriever");
			Method method = null;
			refer = retriever.newInstance();
			method = retriever.getMethod("setDataSource", String.class);
			method.invoke(refer, path);
			// API level 9 and below use captureFrame; newer levels try the embedded cover picture
			// first and fall back to getFrameAtTime.
			if (Build.VERSION.SDK_INT <= 9) {
				frame = (Bitmap) retriever.getMethod("captureFrame").invoke(
						refer);
			} else {
				byte[] data = (byte[]) retriever.getMethod("getEmbeddedPicture")
						.invoke(refer);
				if (data != null) {
					frame = BitmapFactory.decodeByteArray(data, 0, data.length);
				}
				if (frame == null) {
					frame = 
							(Bitmap) retriever.getMethod("getFrameAtTime")
							.invoke(refer);
				}
			}
		} catch (InstantiationException ex) {
			frame = null;
		} catch (Exception ex) {
			Log.w(LOG_TAG, "getVideoThumbnail", ex);
			frame = null;
		} finally {
			// The retriever is released whenever it was created, even after a failure; errors from
			// release are ignored.
			if (refer != null) {
				try {
					retriever.getMethod("release").invoke(refer);
				} catch (Exception ex) {
				}
			}
		}
		return frame;
	}

	/**
	 * Case-insensitive; because it is used with matches(), the whole name must end in a dot and
	 * one of these extensions.
	 */
	public static final Matcher VIDEO_EXT_MATCHER = Pattern
			.compile(
					"^.*\\.(3g2|3gp|3gpp|3gpp2|asf|asx|avi|dif|dl|dv|fli|lsf|lsx|m4v|mkv|mng|mov|movie|mp4|mpe|mpeg|mpg|mxu|qt|ts|vob|vod|webm|wm|wmv|wmx|wvx)",
					Pattern.CASE_INSENSITIVE).matcher("");
}
