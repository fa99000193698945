/*
 * Caches decoded bitmaps under keys supplied by per-Uri loaders, and loads missing or undersized
 * ones in the background. getBitmap looks up the entry; on a miss or an undersized hit, pushReq
 * queues a LoadReq and posts MSG_REQ_INCREASE to a background HandlerThread. handleMessage then
 * starts an AsyncTask that polls one request and hands it to a FileLoader or StreamLoader. Their
 * callbacks post back to the background thread, where _onDataLoaded decodes with a power-of-two
 * sample size, stores a BitmapValueNode and posts the listener call to the main thread. mLoadReqs
 * is the lock for both the pending queue and mHandlingReqs, and arriving data is used only if its
 * request is still in mHandlingReqs.
 */
package cn.sytarex.service.cache;

import android.app.ActivityManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ImageView.ScaleType;

import cn.sytarex.support.MoreCloseables;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.LinkedList;

/**
 * 本图片缓存中的是Bitmap Object<p>
 * 本类专门为非UI线程使用，如果为UI线程使用，将会出现直接加载大大小小的图片到内存，容易造成UI颠簸<p>
 */
public class ImageCache extends ObjectCache<String, Bitmap> implements
		ILowMemoryListener, Handler.Callback {

	public static final String IMAGE_CACHE_SERVICE = "ImageCacheService";

	/**
	 * Adapts the Bitmap callback into a Drawable callback by wrapping the bitmap in a
	 * BitmapDrawable built with the given context's resources.
	 */
	public static abstract class OnDrawableLoadedListener implements
			OnLoadedListener<Uri, Bitmap> {
		private final Context mContext;

		/**
		 * 在内部创建Drawable，需要一个Context对象，通过构造函数传入
		 * 
		 * @param context
		 */
		public OnDrawableLoadedListener(Context context) {
			this.mContext = context;
		}

		@Override
		public final void onLoaded(Uri obj, Bitmap data) {
			// A null bitmap is passed on as a null drawable, so subclasses see a failed load as
			// null.
			onLoaded(obj, data == null ? null : new BitmapDrawable(
					mContext.getResources(), data));
		}

		public abstract void onLoaded(Uri obj, Drawable data);

	}

	private static final String LOG_TAG = "ImageCache";
	/**
	 * Bitmap存入内存时默认最少尺寸1MB
	 */
	private static final int MIN_SIZE = 1024 * 1024;
	/**
	 * 低于 Android 3.0, Bitmap存入内存时默认最大尺寸8MB
	 */
	private static final int MAX_SIZE = 8 * 1024 * 1024;
	/**
	 * Android 3.0以上, Bitmap存入内存时默认最大尺寸64MB
	 */
	private static final int LARGE_MAX_SIZE = 64 * 1024 * 1024;
	/**
	 * Bytes per pixel assumed when estimating a decoded bitmap's memory for the inNative decision.
	 */
	private static final int BYTE_PRE_PIX = 4;

	/**
	 * Message codes read by handleMessage on the background thread.
	 */
	private static final int MSG_REQ_INCREASE = 0;
	private static final int MSG_REMOVE_TIMEOUT = 1;

	/**
	 * Cap on pending requests; pushReq drops the excess from the tail and notifies each dropped
	 * request with null.
	 */
	private static final int MAX_REQ_COUNT = 100;

	private static final int MAX_NATIVE_SIZE = 512 * 1024;
	/**
	 * Estimated bitmap size, in bytes, at or above which native allocation is tried; for example,
	 * a 24 MB cache gives min(524288, 25165824 / 80) = 314572 bytes.
	 */
	private final int NATIVE_SIZE;

	/**
	 * Loader callbacks only forward to onDataLoaded, which reposts the work to the background
	 * thread.
	 */
	private final OnLoadedListener<LoadReq, File> mFileLoadedListener = new OnLoadedListener<LoadReq, File>() {

		@Override
		public void onLoaded(LoadReq req, File data) {
			onDataLoaded(req, data);
		}
	};
	private final OnLoadedListener<LoadReq, InputStream> mStreamLoadedListener = new OnLoadedListener<LoadReq, InputStream>() {

		@Override
		public void onLoaded(LoadReq req, InputStream data) {
			onDataLoaded(req, data);
		}
	};

	private final CacheLoaderFactory mLoaderFactory;

	/**
	 * Main-looper handler, used only to deliver listener results.
	 */
	private final Handler mUIHandler = new Handler(Looper.getMainLooper());

	/**
	 * Created lazily by getBgHandler, which also registers this object as the handler's callback.
	 */
	private HandlerThread mBgThread;
	private Handler mBgHandler;

	/**
	 * Requests waiting to be dispatched; also the lock guarding mHandlingReqs.
	 */
	private final LinkedList<LoadReq> mLoadReqs;
	/**
	 * Requests given to a loader and awaiting data, appended in dispatch order; removeTimeoutReq
	 * relies on that order when it scans from the head.
	 */
	private final LinkedList<LoadReq> mHandlingReqs;
	private final Context mContext;
	/**
	 * Timeout in milliseconds, measured against SystemClock.elapsedRealtime; any value of 0 or
	 * below disables timeout handling.
	 */
	private long mTimeout = -1;

	private ILowMemoryListener mLowMemoryListener;

	public ImageCache(Context context, CacheLoaderFactory loaderFactory) {
		super(ImageCache.getBestMaxSize(context));
		this.mContext = context;
		this.mLoaderFactory = loaderFactory;
		this.mLoadReqs = new LinkedList<LoadReq>();
		this.mHandlingReqs = new LinkedList<LoadReq>();

		// NATIVE_SIZE depends on maxSize(), so it must be computed after the super constructor has
		// set the cache size.
		this.NATIVE_SIZE = Math.min(MAX_NATIVE_SIZE, maxSize() / 80);
	}

	/**
	 * Picks the cache size from the memory class. On API 11+ with 64 MB: max(8 MB, min(48 MB, 64
	 * MB)) = 48 MB. On API 5–10 with 24 MB: max(3 MB, min(12 MB, 8 MB)) = 8 MB. Below API 5 it is
	 * a flat 8 MB.
	 */
	public static int getBestMaxSize(Context context) {
		int result = 0;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		int version = AndroidBuild.getVersion();
		if (version >= 11) {
			int memClass = ActivityManagerCompat.getMemoryClass(
					activityManager, context) * 1024 * 1024;
			result = Math.max(memClass / 8, MIN_SIZE);
			result = Math.max(result,
					Math.min(memClass / 4 * 3, LARGE_MAX_SIZE));
		} else if (version >= 5) {
			int memClass = activityManager.getMemoryClass() * 1024 * 1024;
			result = Math.max(memClass / 8, MIN_SIZE);
			result = Math.max(result, Math.min(memClass / 2, MAX_SIZE));
		} else {
			result = MAX_SIZE;
		}
		Log.d(LOG_TAG, "ImageCache MaxSize set to " + result);
		return result;
	}

	public ImageCache(Context context) {
		this(context, new CacheLoaderFactory(context));
	}

	public CacheLoaderFactory getCacheLoaderFactory() {
		return mLoaderFactory;
	}

	/**
	 * Only requests dispatched after this call get a timeout message scheduled, because
	 * addHandlingReq reads mTimeout at dispatch time.
	 */
	public void setTimeout(long timeout) {
		this.mTimeout = timeout;
	}

	/**
	 * 获得指定Uri的BitmapDrawable<br>
	 * 如果Cache中没有，会触发异步从相应数据源获取指定Uri的数据，加载完成后通过{@link OnDrawableLoadedListener}
	 * 通知，同时会更新Cache
	 * <p>
	 * 为了缓存更多对象，缓存时的对象需要与输入参数有关的BitmapDrawable可能与实际传入的参数大小不同，在需要的地方
	 * 根据使用情况计算Scale进行缩放，详见{@link #computeBestScale(int, int, int, int, ScaleType)}<br>
	 * Cache时的BitmapDrawable会根据尺寸最小的物理图像进行调整，详见
	 * {@link #getBitmap(Uri, int, int, ScaleType, boolean, OnLoadedListener)}<br>
	 * 
	 * @param uri
	 * @param width
	 * @param height
	 * @param scaleType
	 * @param listener
	 * @return 如果Cache中没有对应对象，返回null，同时触发异步下载数据
	 */
	public Drawable getDrawable(Uri uri, int width, int height,
			ScaleType scaleType, OnDrawableLoadedListener listener) {
		// Each call wraps the same cached bitmap in a new BitmapDrawable.
		Bitmap result = getBitmap(uri, width, height, scaleType, listener);
		return result == null ? null : new BitmapDrawable(
				this.mContext.getResources(), result);
	}

	/**
	 * 从Cache中获取Drawable对象，如果Cache中没有,返回null，不触发异步获取数据<br>
	 * 
	 * @param uri
	 * @param width
	 * @param height
	 * @param scaleType
	 * @return 如果Cache中没有对应对象，返回null
	 */
	public Drawable fetchDrawable(Uri uri, int width, int height,
			ScaleType scaleType) {
		Bitmap result = fetchBitmap(uri, width, height, scaleType);
		return result == null ? null : new BitmapDrawable(
				this.mContext.getResources(), result);
	}

	/**
	 * 从Cache中获取Bitmap对象，如果Cache中没有,返回null，不触发异步获取数据
	 * 
	 * @param uri
	 * @param width
	 * @param height
	 * @param scaleType
	 * @return 如果Cache中没有对应对象，返回null
	 */
	public Bitmap fetchBitmap(Uri uri, int width, int height, ScaleType scaleType) {
		// Passing true lets an undersized cached bitmap be returned as-is.
		return fetchBitmap(uri, width, height, scaleType, true);
	}

	/**
	 * 从Cache中获取Bitmap对象，如果Cache中没有,返回null，不触发异步获取数据<br>
	 * 
	 * @param uri
	 * @param width
	 * @param height
	 * @param scaleType
	 * @param allowLowQuality
	 *            是否允许返回低质量对象
	 * @return 如果Cache中没有对应对象，返回null
	 */
	public Bitmap fetchBitmap(Uri uri, int width, int height,
			ScaleType scaleType, boolean allowLowQuality) {
		Bitmap result = null;
		// Returns null, and only logs, when no loader or key exists for the Uri.
		ICacheLoader loader = this.mLoaderFactory.getLoader(uri);
		if (loader == null) {
			Log.w(LOG_TAG, "Not found loader for uri: " + uri);
		} else {
			String key = loader.getKey(uri);
			if (key == null) {
				Log.w(LOG_TAG, "Failed create key for uri: " + uri);
			} else {
				ValueNode<Bitmap> node = getEntry(key);
				BitmapValueNode bpNode = null;
				if (node instanceof BitmapValueNode) {
					bpNode = (BitmapValueNode) node;
				}
				result = node == null ? null : node.mValue;
				// With allowLowQuality false, an entry that isSizeNeedChange rejects counts as a
				// miss; an entry that is not a BitmapValueNode is never rejected for size.
				if (!allowLowQuality && bpNode != null
						&& bpNode.isSizeNeedChange(width, height, scaleType)) {
					result = null;
				}

			}
		}
		return result;
	}

	/**
	 * 获得指定Uri的Bitmap<br>
	 * 如果Cache中没有，会触发异步从相应数据源获取指定Uri的数据，加载完成后通过{@link OnDrawableLoadedListener}
	 * 通知，同时会更新Cache
	 * <p>
	 * 为了缓存更多大范围的对象，缓存时的对象需要与输入参数有关的Bitmap可能与实际传入的参数大小不同，在需要的地方
	 * 根据使用情况计算Scale进行缩放，详见{@link #computeBestScale(int, int, int, int, ScaleType)}
	 * <p>
	 * Cache时的BitmapDrawable会根据尺寸最小的物理图像进行调整，比如实际需要为 300x800， 物理图像为1000x1000，加载时会对原始图像进行缩放
	 * ， 由于受加载算法中最佳缩放值的限制，得到的图像大小可能是250x500，但是Cache对象是200x500，Cache时是使用最小边的
	 * 200来计算的，这样就首先保证不会缓存过多的大块图像。 <br>
	 * 为了避免再次进行缩放导致质量明显下降，默认情况下，如果Cache中的对象虽然不够大，但是达到了原始最大尺寸，会把该
	 * 对象按照原比例返回，但是不再进行缩放处理。
	 * 
	 * @param uri
	 * @param width
	 * @param height
	 * @param scaleType
	 * @param listener
	 * @return 如果Cache中没有对应对象，返回null，同时触发异步下载数据
	 */
	public Bitmap getBitmap(Uri uri, int width, int height,
			ScaleType scaleType, OnLoadedListener<Uri, Bitmap> listener) {
		return getBitmap(uri, width, height, scaleType, true, listener);
	}

	/**
	 * 获得指定Uri的Bitmap<br>
	 * 如果Cache中没有，会触发异步从相应数据源获取指定Uri的数据，加载完成后通过{@link OnDrawableLoadedListener}
	 * 通知，同时会更新Cache
	 * <p>
	 * 为了缓存更多大范围的对象，缓存时的对象需要与输入参数有关的Bitmap可能与实际传入的参数大小不同，在需要的地方
	 * 根据使用情况计算Scale进行缩放，详见{@link #computeBestScale(int, int, int, int, ScaleType)}
	 * <p>
	 * Cache时的BitmapDrawable会根据尺寸最小的物理图像进行调整，比如实际需要为 300x800， 物理图像为1000x1000，加载时会对原始图像进行缩放
	 * ， 由于受加载算法中最佳缩放值的限制，得到的图像大小可能是250x500，但是Cache对象是200x500，Cache时是使用最小边的
	 * 200来计算的，这样就首先保证不会缓存过多的大块图像。 <br>
	 * 为了避免再次进行缩放导致质量明显下降，默认情况下，如果Cache中的对象虽然不够大，但是达到了原始最大尺寸，会把该
	 * 对象按照原比例返回，但是不再进行缩放处理。
	 * 
	 * @param uri
	 * @param width
	 * @param height
	 * @param scaleType
	 * @param allowLowQuality
	 *            是否允许返回低质量对象
	 * @param listener
	 * @return 如果Cache中没有对应对象，返回null，同时触发异步下载数据
	 */
	public Bitmap getBitmap(Uri uri, int width, int height,
			ScaleType scaleType, boolean allowLowQuality,
			OnLoadedListener<Uri, Bitmap> listener) {
		Bitmap result = null;
		// Unlike the later async results, loader or key failures call the listener directly on the
		// caller's thread, not through the main-thread handler.
		ICacheLoader loader = this.mLoaderFactory.getLoader(uri);
		if (loader == null) {
			Log.w(LOG_TAG, "Not found loader for uri: " + uri);
			if (listener != null) {
				listener.onLoaded(uri, null);
			}
		} else {
			String key = loader.getKey(uri);
			if (key == null) {
				Log.w(LOG_TAG, "Failed create key for uri: " + uri);
				if (listener != null) {
					listener.onLoaded(uri, null);
				}
			} else {
				ValueNode<Bitmap> node = getEntry(key);
				BitmapValueNode bpNode = null;
				if (node instanceof BitmapValueNode) {
					bpNode = (BitmapValueNode) node;
				}
				result = node == null ? null : node.mValue;
				// needChange is computed before result may be nulled, so the reload check below
				// still sees an undersized hit when allowLowQuality is false.
				boolean needChange = bpNode != null
						&& bpNode.isSizeNeedChange(width, height, scaleType);
				if (!allowLowQuality && needChange) {
					result = null;
				}

				// The listener is only called through the queue on a miss or when the cached bitmap
				// is too small; a too-small bitmap is still returned when allowLowQuality is true.
				if (bpNode == null || result == null || needChange) {
					// On a plain hit no request is queued and the listener is never called; the
					// caller must use the return value.
					LoadReq req = new LoadReq(uri, width, height, scaleType,
							listener);
					// Queue position follows the loader: isLIFO() true puts newer requests ahead
					// of older ones.
					pushReq(req, loader.isLIFO());
				}
			}
		}
		return result;
	}

	private void pushReq(LoadReq req, boolean addFirst) {
		if (req != null) {
			synchronized (this.mLoadReqs) {
				// A request equal to one already being loaded is ignored and posts no message; an
				// equal pending request is removed first, so asking again moves it to the head or
				// tail.
				if (!inHandling(req)) {
					this.mLoadReqs.remove(req);
					// A loader whose isLIFO() is true puts the request at the head, which pollReq
					// takes next; otherwise it goes to the tail.
					if (addFirst) {
						this.mLoadReqs.addFirst(req);
					} else {
						this.mLoadReqs.addLast(req);
					}
				} else
					return;
				// Trimming takes from the tail, so in FIFO mode with a full queue the request just
				// added is the one dropped with null.
				while (this.mLoadReqs.size() > MAX_REQ_COUNT) {
					LoadReq req1 = this.mLoadReqs.removeLast();
					if (req1 != null) {
						notifyListener(req1, null);
					}
				}
			}
			// One message is posted per accepted request, and each message starts at most one task
			// polling one request; front-of-queue posting puts dispatch ahead of decode runnables
			// already queued on the same thread.
			getBgHandler().sendMessageAtFrontOfQueue(
					Message.obtain(null, MSG_REQ_INCREASE));
		}
	}

	private LoadReq pollReq() {
		synchronized (this.mLoadReqs) {
			LoadReq result = this.mLoadReqs.poll();
			return result;
		}
	}

	public void cancel(Uri uri, int width, int height, ScaleType scaleType,
			OnLoadedListener<Uri, Bitmap> listener) {
		// Builds an equal request to remove; a request removed from mHandlingReqs has its later
		// data ignored by _onDataLoaded, and no listener call is made for it.
		LoadReq req = new LoadReq(uri, width, height, scaleType, listener);
		synchronized (this.mLoadReqs) {
			this.mLoadReqs.remove(req);
			this.mHandlingReqs.remove(req);
		}
	}

	public void cancelAll(OnLoadedListener<Uri, Bitmap> listener) {
		if (listener != null) {
			synchronized (this.mLoadReqs) {
				// Iterates backward so that index-based removal does not skip entries; a null
				// listener removes nothing.
				for (int i = this.mLoadReqs.size() - 1; i >= 0; i--) {
					LoadReq req = this.mLoadReqs.get(i);
					if (req == null || listener.equals(req.getListener())) {
						this.mLoadReqs.remove(i);
					}
				}

				for (int i = this.mHandlingReqs.size() - 1; i >= 0; i--) {
					LoadReq req = this.mHandlingReqs.get(i);
					if (req == null || listener.equals(req.getListener())) {
						this.mHandlingReqs.remove(i);
					}
				}
			}
		}
	}

	private void onDataLoaded(final LoadReq req, final InputStream in) {
		Log.v(LOG_TAG, "onDataLoaded(InputStream)");
		// Decoding runs on the background thread, and the stream is closed in finally after every
		// outcome, including early returns.
		getBgHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					_onDataLoaded(req, in);
				} finally {
					MoreCloseables.closeQuietly(LOG_TAG, in);
				}
			}
		});
	}

	private void onDataLoaded(final LoadReq req, final File file) {
		Log.v(LOG_TAG, "onDataLoaded(" + file + ")");
		getBgHandler().post(new Runnable() {
			@Override
			public void run() {
				_onDataLoaded(req, file);
			}
		});
	}

	private void _onDataLoaded(LoadReq req, File file) {
		// removeHandlingReq works as a claim: cancelled or timed-out requests fail it and are
		// dropped here silently, since a timeout has already reported null.
		if (req != null && removeHandlingReq(req) != null) {
			ICacheLoader loader = this.mLoaderFactory.getLoader(req.uri);
			if (loader == null) {
				Log.w(LOG_TAG, "Not found loader for uri: " + req.uri);
				notifyListener(req, null);
			} else {
				String key = loader.getKey(req.uri);
				// Re-checks the cache because another request for the same key may have filled it
				// while this one waited for data.
				ValueNode<Bitmap> node = getEntry(key);
				BitmapValueNode bpNode = null;
				if (node instanceof BitmapValueNode) {
					bpNode = (BitmapValueNode) node;
				}
				if (bpNode != null && bpNode.mValue != null
						&& !bpNode.isSizeNeedChange(req)) {
					notifyListener(req, bpNode.mValue);
				} else {
					if (file == null) {
						notifyListener(req, null);
					} else {
						BitmapFactory.Options preloadOpt = new BitmapFactory.Options();
						// A bounds-only decode reads the dimensions without allocating pixels.
						preloadOpt.inJustDecodeBounds = true;
						try {
							BitmapFactory.decodeFile(file.getAbsolutePath(),
									preloadOpt);
						} catch (OutOfMemoryError e) {
							try {
								// On OutOfMemoryError, trims the cache to half and runs gc, then
								// retries once; if the retry also fails, the request gets null.
								onLowMemory(null);
								System.gc();
								BitmapFactory.decodeFile(file.getAbsolutePath(),
										preloadOpt);
							} catch (Throwable t1) {
								Log.w(LOG_TAG, "Failed decode bitmap file in preload.", t1);
								notifyListener(req, null);
								return;
							}
						}
						int imageHeight = preloadOpt.outHeight;
						int imageWidth = preloadOpt.outWidth;
						// BitmapFactory sets outWidth and outHeight to -1 when it cannot decode
						// the file.
						if (imageWidth < 0 || imageHeight < 0) {
							notifyListener(req, null);
						} else {

							int scale = 1;
							if (req.width > 0 || req.height > 0) {
								scale = computeBestScale(imageWidth, imageHeight,
										req.width, req.height, req.type);
							}
							// For a 1000x1000 image and a 300x800 request, CENTER_INSIDE gives
							// scale 3, rounded down to 2, for 500x500; CENTER_CROP gives scale 1,
							// keeping 1000x1000.
							scale = getPowerSize(scale);
							int targetWidth = imageWidth / scale;
							int targetHeight = imageHeight / scale;

							final boolean[] inNative = new boolean[1];
							// For 500x500: 500*500*4 = 1000000 bytes, which is at least
							// NATIVE_SIZE, so native allocation is tried. The flag is held in an
							// array so createBitmap can clear it.
							inNative[0] = targetWidth * targetHeight * BYTE_PRE_PIX >= NATIVE_SIZE;

							BitmapFactory.Options loadOpt = new BitmapFactory.Options();
							loadOpt.inSampleSize = scale;
							loadOpt.inInputShareable = true;
							loadOpt.inPurgeable = true;
							loadOpt.inDither = true;

							if (inNative[0]) {
								// Sets inNativeAlloc through reflection only where the field
								// exists; any exception falls back to normal allocation, and
								// sizeOf then counts the full pixel size.
								try {
									Field field = loadOpt.getClass().getField(
											"inNativeAlloc");
									field.setBoolean(loadOpt, true);
								} catch (Exception e) {
									inNative[0] = false;
								}
							}

							Bitmap bm = null;
							try {
								bm = createBitmap(file, loadOpt, inNative);
							} catch (OutOfMemoryError e) {
								try {
									onLowMemory(null);
									System.gc();
									bm = createBitmap(file, loadOpt, inNative);
								} catch (Throwable t1) {
									Log.w(LOG_TAG, "Failed decode bitmap file.", t1);
								}
							}

							// When decoding fails but an older bitmap exists for the key, the
							// older one is delivered. With no older bitmap, a node with a null
							// value is stored and the listener gets null; isSizeNeedChange reports
							// that node as needing a reload.
							if (bm == null && bpNode != null
									&& bpNode.mValue != null) {
								notifyListener(req, bpNode.mValue);
							} else {
								bpNode = getNode(bm);
								Log.v(LOG_TAG,
										String.format("Load %s to cache (%d x %d)", req.uri,
												bpNode.width, bpNode.height));
								bpNode.inNative = inNative[0];
								// The loader decides whether these dimensions count as the
								// original; isSizeNeedChange uses that flag together with scale.
								bpNode.isOrigion = loader.isOrigion(req,
										bpNode.width, bpNode.height);
								bpNode.scale = loadOpt.inSampleSize;
								putEntry(key, bpNode);
								notifyListener(req, bpNode.mValue);
								// Above 75% of maxSize, the chained listener is told so other
								// caches can shrink; passing this keeps the call from trimming
								// this cache in return.
								if (size() > maxSize() * 0.75f
										&& this.mLowMemoryListener != null) {
									this.mLowMemoryListener.onLowMemory(this);
								}
							}
						}

					}
				}

			}
		}

	}

	/**
	 * Decodes the file and applies EXIF rotation for 90, 180 and 270 degrees; other orientation
	 * values leave the bitmap unchanged, and an IOException while reading EXIF keeps the unrotated
	 * bitmap.
	 */
	public static Bitmap createBitmap(File file, Options loadOpt,
			boolean[] inNative) {
		Bitmap bm = BitmapFactory.decodeFile(file.getAbsolutePath(), loadOpt);

		if (bm != null && supportExif(file)) {
			try {
				ExifInterface exif = new ExifInterface(file.getAbsolutePath());
				int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
						ExifInterface.ORIENTATION_UNDEFINED);
				Matrix m = new Matrix();
				switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					m.setRotate(90);
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					m.setRotate(180);
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					m.setRotate(270);
					break;
				default:
					m = null;
					break;	
				}
				if (m != null) {
					// A 90 or 270 degree rotation swaps width and height, so the node records the
					// rotated size even though the sample size was computed from the unrotated
					// bounds.
					bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(),
							m, true);
					if (inNative != null && inNative.length > 0) {
						inNative[0] = false;// exif返回后变为java byte alloc
					}
				}
			} catch (IOException e) {
			}
		}
		return bm;
	}

	private static boolean supportExif(File file) {
		// Only names ending in .jpg or .jpeg, in any letter case, and files over 10 KB are checked
		// for EXIF.
		String path = file.getName().toLowerCase();
		return file.length() > 10 * 1024
				&& (path.endsWith(".jpg") || path.endsWith(".jpeg"));
	}

	private void _onDataLoaded(LoadReq req, InputStream in) {
		if (req != null && removeHandlingReq(req) != null) {
			ICacheLoader loader = this.mLoaderFactory.getLoader(req.uri);
			if (loader == null) {
				Log.w(LOG_TAG, "Not found loader for uri: " + req.uri);
				notifyListener(req, null);
			} else {
				String key = loader.getKey(req.uri);
				ValueNode<Bitmap> node = getEntry(key);
				BitmapValueNode bpNode = null;
				if (node instanceof BitmapValueNode) {
					bpNode = (BitmapValueNode) node;
				}
				if (bpNode != null && bpNode.mValue != null
						&& !bpNode.isSizeNeedChange(req)) {
					notifyListener(req, bpNode.mValue);
				} else {
					if (in == null) {
						notifyListener(req, null);
					} else {

						// Without mark support there is no bounds pass: loadOpt stays null, the
						// stream is decoded at full size, inNative stays false and scale is
						// recorded as 1.
						Options loadOpt = null;
						boolean inNative = false;

						if (in.markSupported()) {
							// The unlimited read limit keeps the mark valid however much of the
							// stream the bounds decode consumes.
							in.mark(Integer.MAX_VALUE);
							BitmapFactory.Options preloadOpt = new BitmapFactory.Options();
							preloadOpt.inJustDecodeBounds = true;
							BitmapFactory.decodeStream(in, null, preloadOpt);
							try {
								in.reset();
							} catch (IOException e) {
								Log.e(LOG_TAG, "Mark supported Stream failed reset.");
							}
							int imageHeight = preloadOpt.outHeight;
							int imageWidth = preloadOpt.outWidth;
							if (imageWidth < 0 || imageHeight < 0) {
								notifyListener(req, null);
								// Returning here is enough, because the runnable in onDataLoaded
								// closes the stream.
								return;
							}

							int scale = 1;
							if (req.width > 0 || req.height > 0) {
								scale = computeBestScale(imageWidth, imageHeight,
										req.width, req.height, req.type);
							}
							scale = getPowerSize(scale);
							int targetWidth = imageWidth / scale;
							int targetHeight = imageHeight / scale;
							inNative = targetWidth * targetHeight * BYTE_PRE_PIX >= NATIVE_SIZE;

							loadOpt = new BitmapFactory.Options();
							loadOpt.inSampleSize = scale;
							loadOpt.inInputShareable = true;
							loadOpt.inPurgeable = true;

							if (inNative) {
								try {
									Field field = loadOpt.getClass().getField(
											"inNativeAlloc");
									field.setBoolean(loadOpt, true);
								} catch (Exception e) {
									inNative = false;
								}
							}
						}

						Bitmap bm = null;
						try {
							bm = BitmapFactory.decodeStream(in, null, loadOpt);
						} catch (OutOfMemoryError e) {
							try {
								onLowMemory(null);
								System.gc();
								// A retry is only possible on a markable stream; otherwise bm
								// stays null and the listener gets null.
								if (in.markSupported()) {
									in.reset();
									bm = BitmapFactory.decodeStream(in, null, loadOpt);
								}
							} catch (Throwable t1) {
								Log.w(LOG_TAG, "Failed decode bitmap file.", t1);
							}
						}

						// Unlike the file path, a failed stream decode always reports null and
						// never falls back to an older cached bitmap.
						if (bm == null) {
							notifyListener(req, null);
						} else {
							bpNode = getNode(bm);
							Log.v(LOG_TAG,
									String.format("Load %s to cache (%d x %d)", req.uri,
											bpNode.width, bpNode.height));
							bpNode.inNative = inNative;
							bpNode.isOrigion = loader.isOrigion(req, bpNode.width,
									bpNode.height);
							bpNode.scale = loadOpt == null ? 1 : loadOpt.inSampleSize;
							putEntry(key, bpNode);
							notifyListener(req, bpNode.mValue);
							if (size() > maxSize() * 0.75f
									&& this.mLowMemoryListener != null) {
								this.mLowMemoryListener.onLowMemory(this);
							}
						}
					}

				}
			}
		}

	}

	/**
	 * Returns the largest power of two not above size, e.g. 3 gives 2 and 4 gives 4; inputs below
	 * 1 give 0, but computeBestScale never returns less than 1.
	 */
	public static int getPowerSize(int size) {
		int powerSize = 1;
		while (powerSize <= size) {
			powerSize = powerSize << 1;
		}
		return powerSize >> 1;
	}

	private void notifyListener(final LoadReq req, final Bitmap data) {
		// Posts to the main thread; it does nothing when the request has no listener.
		if (req != null && req.getListener() != null) {
			this.mUIHandler.post(new Runnable() {
				@Override
				public void run() {
					_notifyListener(req, data);
				}
			});
		}
	}

	private static void _notifyListener(LoadReq req, Bitmap data) {
		OnLoadedListener<Uri, Bitmap> listener = req == null ? null : req
				.getListener();
		if (listener != null) {
			// Exceptions thrown by a listener are logged and swallowed so they do not propagate
			// into the main looper.
			try {
				listener.onLoaded(req.uri, data);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Meet Exception when notify listener", e);
			}
		}
	}

	/**
	 * Picks an integer downscale factor. MATRIX and CENTER always get 1. FIT_XY and CENTER_CROP
	 * take the smaller ratio, so both sides stay at least the requested size; a missing dimension
	 * counts as Float.MAX_VALUE so the other one decides. CENTER_INSIDE and other types take the
	 * larger ratio, so the image fits inside; a missing dimension counts as 1.
	 */
	public static int computeBestScale(int imageWidth, int imageHeight,
			int width, int height, ScaleType scaleType) {
		int result = 1;
		switch (scaleType) {
		case MATRIX:
			result = 1;
			break;
		case FIT_XY:
		case CENTER_CROP:
			float scaleX = width > 0 ? (float) imageWidth / width
					: Float.MAX_VALUE;
			float scaleY = height > 0 ? (float) imageHeight / height
					: Float.MAX_VALUE;
			result = (int) Math.min(scaleX, scaleY);
			result = Math.max(1, result);
			break;
		case CENTER:
			result = 1;
			break;
		case CENTER_INSIDE:
		default:
			scaleX = width > 0 ? (float) imageWidth / width : 1f;
			scaleY = height > 0 ? (float) imageHeight / height : 1f;
			result = (int) Math.max(scaleX, scaleY);
			result = Math.max(1, result);
			break;
		}
		return result;
	}

	/**
	 * Cache entry holding the decoded size, the sample size used, whether the loader judged the
	 * size original, and whether native allocation was used; -1 means the value is unknown.
	 */
	public static class BitmapValueNode extends ValueNode<Bitmap> implements
			Cloneable {
		public int width = -1;
		public int height = -1;
		public int scale = -1;
		public boolean isOrigion = true;
		public boolean inNative = false;

		/**
		 * Shallow copy: both nodes share the same Bitmap object.
		 */
		public void copy(BitmapValueNode node) {
			super.mValue = node.mValue;
			this.width = node.width;
			this.height = node.height;
			this.isOrigion = node.isOrigion;
			this.scale = node.scale;
			this.inNative = node.inNative;
		}

		@Override
		protected BitmapValueNode clone() {
			BitmapValueNode node = new BitmapValueNode();
			node.copy(this);
			return node;
		}

		/**
		 * A null bitmap always needs a reload. Otherwise a reload is considered only if the bitmap
		 * is not a full-resolution original, the request has a dimension of at least 1, and the
		 * bitmap is smaller in some requested dimension; the scale type then decides. For a cached
		 * 500x500 bitmap at scale 2 and a 300x800 request, CENTER_INSIDE says no, because the
		 * width already fits, while CENTER_CROP, MATRIX and CENTER say yes.
		 */
		public boolean isSizeNeedChange(int width, int height,
				ScaleType scaleType) {
			boolean result = false;
			if (this.mValue == null) {
				result = true;
			} else {
				if ((!this.isOrigion || this.scale != 1)
						&& (width >= 1 || height >= 1) // 无效参数不进行处理
						&& (this.width < width || this.height < height)) { // 不够大，需要重新加载图片
					// 进行比例检查，不进行拉伸处理
					boolean needReload = false;
					switch (scaleType) {
					case MATRIX:
						needReload = this.scale > 1;
						break;
					case FIT_XY:
					case CENTER_CROP:
						// 整体拉伸，拉伸最大到边完全充满，比较原始尺寸是否够大
						needReload = this.width < width || this.height < height;
						break;
					case CENTER:
						needReload = this.scale > 1;
						break;
					case CENTER_INSIDE:
					default:
						needReload = (width >= 1 && this.width >= width)
								|| (height >= 1 && this.height >= height);
						needReload = !needReload;
						break;
					}
					result = needReload;
				}
			}
			return result;
		}

		public boolean isSizeNeedChange(LoadReq req) {
			// A null request never needs a change.
			return req == null ? false : isSizeNeedChange(req.width, req.height,
					req.type);
		}

	}

	@Override
	protected BitmapValueNode getNode(Bitmap value) {
		BitmapValueNode result = new BitmapValueNode();
		// A null bitmap leaves width and height at -1.
		if (value != null) {
			result.setValue(value);
			result.width = value.getWidth();
			result.height = value.getHeight();
		}
		return result;
	}

	@Override
	protected int sizeOf(String key, ValueNode<Bitmap> node) {
		int result = 0;
		BitmapValueNode bpNode = (BitmapValueNode) node;
		// Natively allocated bitmaps count as a flat 16384 bytes whatever their pixel size; others
		// count rowBytes*height, e.g. 2000*500 = 1000000 for a 500x500 bitmap at 4 bytes per
		// pixel.
		if (bpNode.inNative) {
			result = 16384;
		} else {
			Bitmap bm = node == null ? null : node.mValue;
			result = bm == null ? 0 : bm.getRowBytes() * bm.getHeight();
		}
		return result;
	}

	private Handler getBgHandler() {
		// Creates the thread and handler on first use; a dead thread is replaced only while
		// mBgHandler is still null.
		if (this.mBgHandler == null) {
			if (this.mBgThread == null || !this.mBgThread.isAlive()) {
				this.mBgThread = new HandlerThread("Image cache Thread");
				this.mBgThread.start();
			}
			this.mBgHandler = new Handler(this.mBgThread.getLooper(), this);
		}
		return this.mBgHandler;
	}

	public void setLowMemoryListener(ILowMemoryListener listener) {
		this.mLowMemoryListener = listener;
	}

	@Override
	public void onLowMemory(ILowMemoryListener caller) {
		// Calls that originate from this cache are ignored, which stops the chain from looping
		// back. Otherwise the cache is trimmed to half of min(maxSize, size), e.g. 10 MB used
		// under a 24 MB limit becomes 5 MB, and the call is forwarded with this as the caller when
		// none was given.
		if (caller != this) {
			Log.i(LOG_TAG, "Low memory to free cache");
			int size = Math.min(maxSize(), size());
			trimToSize(size >> 1);
			if (this.mLowMemoryListener != null) {
				caller = caller == null ? this : caller;
				this.mLowMemoryListener.onLowMemory(caller);
			}
		}
	}

	public void onTrimMemory(int level) {
		// Clears the whole cache at TRIM_MEMORY_MODERATE and at every higher level.
		if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE) {
			Log.i(LOG_TAG, "Trim memory to free cache");
			cleanAll();
		}
	}

	/**
	 * Number of tasks started and not yet finished, guarded by this object's monitor.
	 */
	private int mTaskNum = 0;
	private static final int MAX_TASK = 3;

	private synchronized AsyncTask<Void, Void, Void> genTask() {
		try {
			// Blocks the calling thread while more than MAX_TASK tasks are counted, so up to
			// MAX_TASK + 1 can be counted at once. While it waits, the background thread runs no
			// other messages, including decode runnables. An interrupt ends the wait and the task
			// is created anyway.
			while (this.mTaskNum > MAX_TASK) {
				wait();
			}
		} catch (InterruptedException e) {
			Log.w(LOG_TAG, "ImageCache Background thread Interrupted.", e);
		}
		this.mTaskNum++;
		return new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				try {
					_handleReq();
				} finally {
					// The count is decremented and waiters are woken in finally, so a failing
					// _handleReq still frees its slot.
					synchronized (ImageCache.this) {
						mTaskNum--;
						ImageCache.this.notifyAll();
					}
				}

				return null;
			}
		};
	}

	private void handleReq() {
		synchronized (this.mLoadReqs) {
			// Skips creating a task when nothing is pending, e.g. when an earlier message already
			// polled the request this message was posted for.
			if (this.mLoadReqs.isEmpty()) {
				return;
			}
		}

		AsyncTask<Void, Void, Void> task = genTask();
		if (task != null) {
			task.execute();
		}
	}

	private void _handleReq() {
		LoadReq req = pollReq();
		if (req != null) {
			// Checks the cache again without accepting low-quality entries, since an earlier
			// request may already have loaded this size.
			Bitmap data = fetchBitmap(req.uri, req.width, req.height, req.type,
					false);
			if (data != null) {
				notifyListener(req, data);
			} else {
				ICacheLoader loader = this.mLoaderFactory.getLoader(req.uri);
				if (loader == null) {
					Log.w(LOG_TAG, "Not found loader for uri: " + req.uri);
					notifyListener(req, null);
				} else if (loader instanceof FileLoader) {
					// The request enters mHandlingReqs before load is called, so even a loader
					// that calls back at once finds it there in removeHandlingReq.
					addHandlingReq(req);
					FileLoader fileLoader = (FileLoader) loader;
					fileLoader.load(req, mFileLoadedListener);
				} else if (loader instanceof StreamLoader) {
					addHandlingReq(req);
					StreamLoader streamLoader = (StreamLoader) loader;
					streamLoader.load(req, mStreamLoadedListener);
				} else {
					notifyListener(req, null);
				}
			}
		}
	}

	private void addHandlingReq(LoadReq req) {
		if (req != null) {
			synchronized (mLoadReqs) {
				// handleTime stamps the dispatch time; each dispatch schedules its own timeout
				// check mTimeout milliseconds later.
				req.handleTime = SystemClock.elapsedRealtime();
				mLoadReqs.remove(req);
				mHandlingReqs.addLast(req);
			}
			if (mTimeout > 0) {
				getBgHandler().sendMessageDelayed(
						Message.obtain(null, MSG_REMOVE_TIMEOUT), mTimeout);
			}
		}
	}

	private void removeTimeoutReq() {
		if (mTimeout > 0) {
			long current = SystemClock.elapsedRealtime();
			// With a 10000 ms timeout at time 50000, the cutoff is 40000: a request dispatched at
			// 39000 is removed and gets null, and the scan stops at one dispatched at 41000.
			long timeout = current - mTimeout;
			synchronized (this.mLoadReqs) {
				while (!mHandlingReqs.isEmpty()) {
					LoadReq req = mHandlingReqs.getFirst();
					if (req.handleTime < timeout) {
						req = this.mHandlingReqs.removeFirst();
						Log.w(LOG_TAG,
								String.format("Request timeout: %s, %d(ms)", req,
										current - req.handleTime));
						notifyListener(req, null);
					} else {
						break;
					}
				}
			}
		}
	}

	private boolean inHandling(LoadReq req) {
		boolean result = false;
		if (req != null) {
			synchronized (mLoadReqs) {
				result = mHandlingReqs.contains(req);
			}
		}
		return result;
	}

	private LoadReq removeHandlingReq(LoadReq req) {
		LoadReq result = null;
		if (req != null) {
			synchronized (mLoadReqs) {
				// Returns the request only if this call removed it, so among a timeout and a late
				// data callback only the first to arrive acts on the request.
				if (mHandlingReqs.remove(req)) {
					result = req;
				}
			}
		}
		return result;
	}

	@Override
	public boolean handleMessage(Message msg) {
		boolean result = true;
		switch (msg.what) {
		case MSG_REQ_INCREASE:
			handleReq();
			break;
		case MSG_REMOVE_TIMEOUT:
			// This case has no break, so it falls into default and returns false; the Handler then
			// also calls its own handleMessage.
			removeTimeoutReq();
		default:
			result = false;
			break;
		}
		return result;
	}
}
