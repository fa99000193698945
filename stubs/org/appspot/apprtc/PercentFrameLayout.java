// Stand-in for org.appspot.apprtc.PercentFrameLayout of the AppRTC demo (not served anywhere):
// a layout that places its children inside a rectangle given in percent of its own size
// (setPosition(x, y, width, height), default 0, 0, 100, 100), each child centred in it.
package org.appspot.apprtc;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Measures each visible child with an at-most spec of the area's pixel size, then centres it in
 * that area, using the percents last passed to setPosition, which calls requestLayout so that a
 * new rectangle takes effect on the next pass.
 */
public class PercentFrameLayout extends ViewGroup {
    private int mXPercent = 0;
    private int mYPercent = 0;
    private int mWidthPercent = 100;
    private int mHeightPercent = 100;

    public PercentFrameLayout(Context context) {
        super(context);
    }

    public PercentFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(int x, int y, int width, int height) {
        mXPercent = x;
        mYPercent = y;
        mWidthPercent = width;
        mHeightPercent = height;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(Integer.MAX_VALUE, widthMeasureSpec);
        int height = getDefaultSize(Integer.MAX_VALUE, heightMeasureSpec);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec),
                MeasureSpec.getSize(heightMeasureSpec));
        int childWidthSpec = MeasureSpec.makeMeasureSpec(width * mWidthPercent / 100,
                MeasureSpec.AT_MOST);
        int childHeightSpec = MeasureSpec.makeMeasureSpec(height * mHeightPercent / 100,
                MeasureSpec.AT_MOST);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        int areaLeft = width * mXPercent / 100;
        int areaTop = height * mYPercent / 100;
        int areaWidth = width * mWidthPercent / 100;
        int areaHeight = height * mHeightPercent / 100;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                int childLeft = areaLeft + (areaWidth - child.getMeasuredWidth()) / 2;
                int childTop = areaTop + (areaHeight - child.getMeasuredHeight()) / 2;
                child.layout(childLeft, childTop, childLeft + child.getMeasuredWidth(),
                        childTop + child.getMeasuredHeight());
            }
        }
    }
}
