/*
 * Draws a row of dots for a ViewPager's pages and highlights the selected one. setViewPager
 * subscribes to page selection and to adapter data changes, and both of these trigger a redraw,
 * with data changes also triggering a re-measure. It also reads the starting page. Before a pager
 * is set, getCount is zero, so the view measures to its padding plus one pixel and draws nothing.
 */
package cn.sytarex.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * One dot per page of a ViewPager; the current page's dot is filled with the fill colour.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPaintPage = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    private int mCurrentPage;

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The dot radius is 3 dp, e.g. 9 px at density 3.
        mRadius = 3 * context.getResources().getDisplayMetrics().density;
        mPaintPage.setColor(0x88888888);
        mPaintFill.setColor(0xFF666666);
    }

    public void setFillColor(int fillColor) {
        mPaintFill.setColor(fillColor);
        invalidate();
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        mViewPager.addOnPageChangeListener(this);
        // The pager must already have its adapter, since the observer is registered on it here.
        mViewPager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                requestLayout();
                invalidate();
            }
        });
        mCurrentPage = mViewPager.getCurrentItem();
        requestLayout();
        invalidate();
    }

    private int getCount() {
        return mViewPager == null ? 0 : mViewPager.getAdapter().getCount();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Width is count dots of diameter 2r plus count-1 gaps of 2r, plus padding and one pixel.
        // For example, 4 pages at r = 9 px give 72 + 54 + 1 = 127 px; max keeps zero pages from
        // giving a negative gap.
        int width = (int) (getPaddingLeft() + getPaddingRight() + count * 2 * mRadius
                + Math.max(0, count - 1) * mRadius * 2 + 1);
        // Height is one dot diameter plus vertical padding and one pixel.
        int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        // Centres are 4r apart, one diameter plus one gap, and the row is centred in the actual
        // width. For example, width 200 with 4 dots at r = 9 gives dotsWidth 126, a first centre
        // at 37 + 9 = 46, and centres 46, 82, 118 and 154.
        float step = 4 * mRadius;
        float dotsWidth = count * 2 * mRadius + (count - 1) * 2 * mRadius;
        float x = (getWidth() - dotsWidth) / 2 + mRadius;
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(x + i * step, y, mRadius, i == mCurrentPage ? mPaintFill : mPaintPage);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // Only a completed selection moves the highlight; the scroll callbacks are empty, so the
        // filled dot jumps instead of sliding.
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
