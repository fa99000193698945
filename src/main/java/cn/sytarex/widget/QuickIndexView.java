/*
 * Draws a vertical column of index strings, one per fixed-height cell from the top, and maps
 * touches back to strings by dividing the touch y by the cell height. mTouchIndex holds the last
 * reported cell, so sliding within one cell reports it only once. Release or cancel resets it to
 * -1, so the next touch reports again even on the same cell.
 */
package cn.sytarex.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

/**
 * The letter index bar beside a list. It draws the letters given to setIndexArr, one fixed-height
 * cell each. Touching or sliding over it reports each newly touched letter through
 * {@link OnIndexChangedListener#onIndexChanged}; lifting the finger reports onUp.
 */
public class QuickIndexView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mCellHeight;
    private ArrayList<String> mIndexArr = new ArrayList<>();
    private int mTouchIndex = -1;
    private OnIndexChangedListener mOnIndexChangedListener;

    public QuickIndexView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // scaledDensity follows the user's font size setting, so both the 12 sp text and the 20 sp
        // cells grow with it; e.g. at 3.0 a cell is 60 px.
        float density = context.getResources().getDisplayMetrics().scaledDensity;
        mPaint.setColor(0xFF666666);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(12 * density);
        mCellHeight = 20 * density;
    }

    public void setOnIndexChangedListener(OnIndexChangedListener listener) {
        mOnIndexChangedListener = listener;
    }

    public void setIndexArr(ArrayList<String> indexArr) {
        // The list is stored as given and redrawn at once; mTouchIndex is not reset by a new list.
        mIndexArr = indexArr;
        invalidate();
    }

    /**
     * The height all the letters need.
     */
    public float getTotalHeight() {
        // For example, 27 entries at 60 px per cell need 1620 px; touches below the last cell
        // report nothing.
        return mCellHeight * mIndexArr.size();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Centres each string vertically in its cell. Because ascent is negative, (cell - ascent -
        // descent) / 2 puts the middle of the text box at the cell's middle; e.g. cell 60, ascent
        // -34 and descent 9 give a baseline at 42.5.
        float baseline = (mCellHeight - mPaint.ascent() - mPaint.descent()) / 2;
        for (int i = 0; i < mIndexArr.size(); i++) {
            canvas.drawText(mIndexArr.get(i), getWidth() / 2f, i * mCellHeight + baseline, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // The cast truncates toward zero, so y = -10 gives cell 0 rather than -1, and with
                // 60 px cells y = 125 gives cell 2.
                int index = (int) (event.getY() / mCellHeight);
                // A repeated or out-of-range cell reports nothing and leaves mTouchIndex
                // unchanged.
                if (index != mTouchIndex && index >= 0 && index < mIndexArr.size()) {
                    mTouchIndex = index;
                    if (mOnIndexChangedListener != null) {
                        mOnIndexChangedListener.onIndexChanged(mIndexArr.get(index));
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouchIndex = -1;
                if (mOnIndexChangedListener != null) {
                    mOnIndexChangedListener.onUp();
                }
                break;
        }
        // Returning true for every event, DOWN included, claims the gesture, so the MOVE and UP
        // events keep arriving here.
        return true;
    }

    public interface OnIndexChangedListener {
        void onIndexChanged(String word);

        void onUp();
    }
}
