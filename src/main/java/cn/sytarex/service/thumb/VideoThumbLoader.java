/*
 * Serves requests for the http scheme as a FileLoader. Once the service manager is ready, the URI
 * string of each request goes to ThumbService.loadThumb. The resulting path comes back through
 * PortraitCallback and reaches the listener as a File, or as null when there is no usable file.
 */
package cn.sytarex.service.thumb;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;
import android.util.Log;

import cn.sytarex.service.ICallback;
import cn.sytarex.service.SytarexApplication;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceManager;
import cn.sytarex.service.cache.FileLoader;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.LoadReq;
import cn.sytarex.service.cache.OnLoadedListener;

import java.io.File;

public class VideoThumbLoader implements FileLoader {

    private final static String LOG_TAG = "KscProtraitLoader";

    private final static Uri CONTENT_URI = Uri.parse("http://");
    private Context mContext;
    private final int MATCH_INFO = 0;
    private final int MATCH_ID = 1;

    private final UriMatcher mMatcher;

    public VideoThumbLoader(Context context) {
        super();
        mContext = context;
        mMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    }

    @Override
    public String getScheme() {
        return CONTENT_URI.getScheme();
    }

    @Override
    public String getKey(Uri uri) {
        // The whole URI string is the cache key, so URIs that differ in any part, query included,
        // are cached apart.
        return uri == null ? null : uri.toString();
    }

    @Override
    public int registerUri(UriMatcher matcher, int basicCode) {
        int count = 0;
        int code = basicCode + count++;
        String host = CONTENT_URI.getAuthority();
        int maxDeep = 255;

        StringBuilder path = new StringBuilder("*");
        for (int i = 0; i <= maxDeep; i++) {
            matcher.addURI(host, path.toString(), code);
            path.append("/*");
        }

        return count;
    }

    @Override
    public void load(LoadReq req, OnLoadedListener<LoadReq, File> listener) {
        // With no listener, no request is sent at all.
        if (listener != null) {
            loadByInfo(req, listener);
        }
    }


    private void loadByInfo(final LoadReq req, final OnLoadedListener<LoadReq, File> listener) {
        try {
            final String url = req.uri.toString();
            SytarexApplication application = (SytarexApplication) mContext.getApplicationContext();
            // The request waits until services are ready. If anything here throws, such as a
            // missing URI or a failed cast, it is only logged and the listener is never called.
            application.getServiceManager().callAfterReady(new ServiceManager.Callback() {
                @Override
                public void onServiceReady(ServiceManager serviceManager) {
                    ThumbService serv = (ThumbService) serviceManager
                            .getService(ThumbService.class);
                    ICallback callback = new PortraitCallback(req, listener);
                    serv.loadThumb(url, callback);
                }
            });
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed call load to service.");
        }

    }

    @Override
    public boolean isOrigion(LoadReq req, int reqWidth, int reqHeight) {
        return false;
    }

    @Override
    public boolean isLIFO() {
        return false;
    }

    private class PortraitCallback implements ICallback {
        private final LoadReq req;
        private final OnLoadedListener<LoadReq, File> listener;

        public PortraitCallback(LoadReq req, OnLoadedListener<LoadReq, File> listener) {
            this.req = req;
            this.listener = listener;
        }


        @Override
        public void done(Result result) {
            String path = (String) result.getResult();
            Throwable e = result.getError();
            // An error and a missing path both reach the listener as null.
            if (e != null || path == null) {
                Log.w(LOG_TAG, "Exception on call IAccountService.loadPortrait()", e);
                listener.onLoaded(req, null);
            } else {
                File ret = new File(path);
                // A path that doesn't name an existing regular file is also reported as null, so
                // the listener gets either a real file or null.
                if (!ret.isFile() || !ret.exists()) {
                    Log.w(LOG_TAG, "File not exist: " + ret);
                    ret = null;
                }
                listener.onLoaded(req, ret);
            }
        }

    }

    @Override
    public ImageCache.BitmapValueNode supportCreateBitmap(File src, LoadReq req) {
        return null;
    }

}
