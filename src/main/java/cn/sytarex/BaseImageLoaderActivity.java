/*
 * Activity base that fetches an ImageCache from the application context and asks it for 150×150
 * center-cropped bitmaps. Any bitmap returned at once is forwarded to onLoaded, which does nothing
 * here. A nested activity shows a layout with a toolbar whose back icon finishes it.
 */
package cn.sytarex;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sytarex.banhui.R;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;

public class BaseImageLoaderActivity extends BasicActivity implements OnLoadedListener<Uri, Bitmap> {
    private ImageCache mCache;

    @Override
    protected void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cache is looked up by this custom service name; if the application context returns
        // null, loadImage does nothing.
        mCache = (ImageCache) getApplicationContext().getSystemService("ImageCacheService");
    }

    /**
     * The string is parsed as a Uri both for the request and for the callback key. A null return
     * from getBitmap skips onLoaded here, although this activity was also passed to the cache as
     * the listener.
     */
    public void loadImage (String data) {
        if (mCache != null && data != null) {
            final Bitmap bm = mCache.getBitmap(Uri.parse(data), 150, 150, ImageView.ScaleType
                    .CENTER_CROP, this);
            if (bm != null) {
                onLoaded(Uri.parse(data), bm);
            }
        }
    }

    @Override
    public void onLoaded (Uri key, Bitmap data) {

    }

    /**
     * Sets the toolbar as the action bar before changing its icon, and the back icon simply
     * finishes this activity. afterServiceReady is left empty.
     */
    public static class testMeetingActivity extends BasicActivity {

        private static final int ACTION_LOGIN = 2000;
        private static final int ACTION_CHECK_BIND = 2001;

        private String mMobileNumber;

        // UI references.
        private AutoCompleteTextView mEmailView;
        private EditText mPasswordView;
        private View mLoginFormView;
        private LinearLayout mForgetPwd;

        @Override
        protected void onCreate (Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_test_meeting);

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick (View v) {
                    finish();
                }
            });
        }

        @Override
        public void afterServiceReady (int callId, ServiceCaller caller, Object... args) {

        }
    }
}
