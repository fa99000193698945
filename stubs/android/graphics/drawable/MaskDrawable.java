// Stand-in for android.graphics.drawable.MaskDrawable, which no Android SDK has: draws the first
// drawable only where the second one (the mask, e.g. a round portrait shape) is opaque.
package android.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;

public class MaskDrawable extends Drawable {
    private final Drawable mDrawable;
    private final Drawable mMask;
    private final Paint mMaskPaint = new Paint();

    public MaskDrawable(Drawable drawable, Drawable mask) {
        mDrawable = drawable;
        mMask = mask;
        mMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        mDrawable.setBounds(bounds);
        mMask.setBounds(bounds);
    }

    @Override
    public void draw(Canvas canvas) {
        int save = canvas.saveLayer(getBounds().left, getBounds().top, getBounds().right,
                getBounds().bottom, null);
        mDrawable.draw(canvas);
        int maskSave = canvas.saveLayer(getBounds().left, getBounds().top, getBounds().right,
                getBounds().bottom, mMaskPaint);
        mMask.draw(canvas);
        canvas.restoreToCount(maskSave);
        canvas.restoreToCount(save);
    }

    @Override
    public int getIntrinsicWidth() {
        return mMask.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return mMask.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        mDrawable.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        mDrawable.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
