package cn.sytarex.service.cache;

import java.io.File;

/**
 * 以本地文件提供图片数据的加载器
 */
public interface FileLoader extends ICacheLoader {

	/**
	 * The result arrives through listener, paired with the original request; a null file means
	 * loading failed.
	 */
	public void load(LoadReq request, OnLoadedListener<LoadReq, File> listener);

	/**
	 * 由加载器自己从文件生成图片；不支持时返回 null
	 */
	public ImageCache.BitmapValueNode supportCreateBitmap(File file, LoadReq request);
}
