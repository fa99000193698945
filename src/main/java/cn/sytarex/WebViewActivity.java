/*
 * Shows one web page, taken from the URL and title extras of the launching intent, in a WebView
 * under a toolbar and a progress bar. initViews configures the WebView and loads the page once,
 * and onResume reloads it each time the activity comes to the foreground. A boolean extra turns on
 * a mode where leaving asks for confirmation in a dialog and a refresh menu item appears. onTouch
 * turns two-finger movement into stepwise zoomIn/zoomOut calls, and downloads go to another app
 * through an ACTION_VIEW intent.
 */
package cn.sytarex;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.sytarex.banhui.R;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.fb.ConversationActivity;
import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.util.Res;

public class WebViewActivity extends BasicActivity implements View.OnTouchListener, DownloadListener {

    public static final String EXTRA_URL = "extra_url";
    public static final String EXTRA_TITLE = "extra_title";
    /**
     * Key of a boolean extra. When it is true, the back key and toolbar navigation open the exit
     * dialog instead of finishing, and the refresh menu is inflated.
     */
    public static final String EXTRA_TYPE = "wx_live";
    private static final String LOG_TAG = "WebViewActivity";

    private WebView mWebView;

    private ProgressBar mProgressBar;

    private Toolbar mToolbar;

    private String mLiveUrl;

    private String mTitle;

    /**
     * Cached pinch threshold in squared pixels. It stays below 10 until the WebView has a real
     * size; see getZoomLimit.
     */
    private float mZoomLimit;

    /**
     * Squared distance between the first two pointers at the last zoom step, or -1 while no pinch
     * baseline exists.
     */
    private float OldDis = -1;

    /**
     * Built on the first doExit call and reused after that, so its listeners are attached only
     * once.
     */
    private MaterialDialog mExitDialog;

    private boolean mWebViewType;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initViews();

    }

    private void initViews() {
        setContentView(R.layout.activity_webview);

        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mTitle = getIntent().getStringExtra(EXTRA_TITLE);
        mToolbar.setTitle(mTitle);
        mToolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        setSupportActionBar(mToolbar);

        // A missing extra reads as false, which gives plain finish-on-back behavior.
        mWebViewType = getIntent().getBooleanExtra(EXTRA_TYPE, false);

        mWebView = (WebView) findViewById(R.id.web_view);

        mWebView.setDrawingCacheEnabled(true);

        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mWebViewType)
                    doExit();
                else
                    finish();
            }
        });
        WebSettings settings = mWebView.getSettings();
        settings.getUserAgentString();

        settings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Mixed-content modes exist only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        settings.setJavaScriptEnabled(true);

        settings.setUseWideViewPort(true);

        settings.setSupportZoom(true);

        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        mWebView.setWebViewClient(new CustomClient());

        mWebView.setWebChromeClient(new CustomChromeClient());

        mWebView.setOnTouchListener(this);

        mWebView.setDownloadListener(this);

        mProgressBar = (ProgressBar) findViewById(R.id.web_progress);

        mLiveUrl = getIntent().getStringExtra(EXTRA_URL);

        // Passing true also deletes cached files on disk, so the first load does not reuse earlier
        // responses.
        mWebView.clearCache(true);

        mWebView.loadUrl(mLiveUrl);
    }


    /**
     * Threshold is (width² + height²) / 64, the squared view diagonal divided by 8². Example:
     * 1080×1920 gives (1166400 + 3686400) / 64 = 75825. The result is compared against squared
     * finger distances, so no square root is needed.
     */
    private float getZoomLimit() {
        // Any value under 10, including the initial 0, counts as not yet computed, so the
        // calculation is retried until layout has given the view a size.
        if (mZoomLimit >= 10)
            return mZoomLimit;
        if (mWebView != null) {
            float mWidth = mWebView.getWidth();
            float mHeight = mWebView.getHeight();
            if (mWidth > 0 && mHeight > 0)
                mZoomLimit = (float) (Math.pow(mWidth, 2) + Math.pow(mHeight, 2)) / 8 / 8;
        }
        return mZoomLimit;
    }

    /**
     * Returns the squared distance between pointers 0 and 1, or 0 with fewer than two pointers.
     * Example: (0,0) and (300,400) give 90000 + 160000 = 250000.
     */
    private float getDis(MotionEvent e) {
        if (e.getPointerCount() < 2)
            return 0;
        float x1 = e.getX(0);
        float y1 = e.getY(0);
        float x2 = e.getX(1);
        float y2 = e.getY(1);
        return (float) (Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        int action = event.getAction();

        // Masking removes the pointer-index bits, so a second or later finger going down still
        // matches ACTION_POINTER_DOWN.
        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN:
                // 记录下当前两指距离到OldDis中
                if (event.getPointerCount() >= 2 && OldDis <= 0)
                    OldDis = getDis(event);
                break;
            case MotionEvent.ACTION_MOVE:
                // 多指触摸时才处理
                if (event.getPointerCount() >= 2 && OldDis > 0) {
                    // 移动时的位置
                    float newDist = getDis(event);
                    // Guards against a move event where getDis found fewer than two pointers.
                    if (newDist <= 0)
                        break;

                    // 如果距离变化大于控件高宽平方和的1/64，则进行缩放
                    float zoomLimit = getZoomLimit();
                    // Example with limit 75825: a baseline of 250000 and a new distance of 160000
                    // differ by 90000, so the view zooms out one step. A new distance of 200000
                    // differs by only 50000, so nothing happens.
                    if (Math.abs(OldDis - newDist) >= zoomLimit) {
                        // 如果相距缩小，则调小
                        if (OldDis > newDist) {
                            mWebView.zoomOut();
                        } else {
                            mWebView.zoomIn();
                        }
                        // Moving the baseline makes the next step need another full threshold of
                        // change, so one long pinch gives several zoom steps.
                        OldDis = newDist;
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                OldDis = -1;
                break;
            case MotionEvent.ACTION_UP:
                // Lifting one of several fingers is not handled here. The baseline resets only on
                // the final ACTION_UP or on ACTION_CANCEL.
                if (event.getPointerCount() < 2 && action == MotionEvent.ACTION_UP) {
                    OldDis = -1;
                }
                break;
        }
        // Returning false lets the WebView still process the event itself for scrolling and taps.
        return false;
    }

    @Override
    public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                String mimetype, long contentLength) {
        // Hands the download URL to whatever app handles ACTION_VIEW for it. If no app can take
        // it, the exception is only logged.
        try {
            Uri uri = Uri.parse(url);
            Intent it = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(it);
        } catch (Exception e) {
            Log.w(LOG_TAG, "Failed download: " + url);
        } finally {
            // Runs on success and on failure: if there is history, the WebView steps back one
            // page.
            if (mWebView.canGoBack())
                mWebView.goBack();
        }
    }

    @Override
    public void onBackPressed() {
        // Steps back through page history first and leaves the activity only when there is none.
        if (mWebView.canGoBack())
            mWebView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Always returns true, so every item counts as handled here.
        switch (item.getItemId()) {
            case R.id.feedback:
                // Sets the package name on the feedback library's Res class and constructs a
                // FeedbackAgent before the conversation screen opens.
                Res.setPackageName(getApplication().getPackageName());
                new FeedbackAgent(this);
                Intent intent = new Intent(this, ConversationActivity.class);
                startActivity(intent);
                break;
            case R.id.action_refresh:
                if (mWebView != null)
                    mWebView.reload();
                break;
            // Any other item id, including the toolbar home item, closes the activity.
            default:
                finish();
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try {
            // Consumes the back key here: it closes the activity or asks first, depending on
            // mWebViewType. Other keys return false, marking them unhandled.
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    if (mWebView != null) {
                        if (mWebViewType) {
                            doExit();
                        } else
                            finish();
                    }
                    break;
                default:
                    return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mWebView != null)
                mWebView.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Confirm finishes the activity; cancel only dismisses the dialog, keeping the page open.
     */
    private void doExit() {
        if (mExitDialog == null) {
            mExitDialog = new MaterialDialog(this);
            mExitDialog.setTitle(R.string.dialog_title_exit_live);
            mExitDialog.setMessage(R.string.dialog_contact_exit_live);
            mExitDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            mExitDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mExitDialog.dismiss();
                }
            });
        }
        mExitDialog.show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mWebView != null) {
            mWebView.onResume();
            // Because onResume also follows onCreate, the first display runs loadUrl and then this
            // reload. Every later return to the foreground refetches the page as well.
            mWebView.reload();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mWebView != null)
            mWebView.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The refresh item exists only when mWebViewType is true. The method returns true in both
        // cases, so the menu is still shown.
        if (mWebViewType)
            getMenuInflater().inflate(R.menu.menu_refresh, menu);
        return true;
    }

    /**
     * Shows the progress bar when a page starts and hides it when the page finishes, fails, or
     * hits a certificate error.
     */
    private class CustomClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.v(LOG_TAG, url);
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (mProgressBar != null) {
                mProgressBar.setVisibility(View.GONE);
                // Puts the intent title back on the toolbar after the page's own title arrived
                // through onReceivedTitle.
                mToolbar.setTitle(mTitle);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Defers to the base class, whose default lets the WebView load the link itself rather
            // than handing it to another app.
            return super.shouldOverrideUrlLoading(view, url);
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Cancelling the handler stops the load of a page with a certificate error.
            handler.cancel();
            if (mProgressBar != null)
                mProgressBar.setVisibility(View.GONE);
        }
    }

    private class CustomChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (mProgressBar != null) {
                // Every value below 100 keeps the bar visible with that progress; 100 hides it.
                if (newProgress != 100) {
                    mProgressBar.setVisibility(View.VISIBLE);
                    mProgressBar.setProgress(newProgress);
                } else {
                    mProgressBar.setVisibility(View.GONE);
                }
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            // Sets the activity title to the title the page reports.
            setTitle(title);
        }
    }
}
