package cn.sytarex.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatCheckBox;
import android.util.AttributeSet;

/**
 * A check box that reports only the user's taps through {@link OnCheckListener}; setChecked from
 * code reports nothing, so rebinding a recycled row does not fire the listener.
 */
public class MaterialCheckBox extends AppCompatCheckBox {
    private OnCheckListener mOnCheckListener;

    public MaterialCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOncheckListener(OnCheckListener listener) {
        mOnCheckListener = listener;
    }

    @Override
    public boolean performClick() {
        boolean handled = super.performClick();
        if (mOnCheckListener != null) {
            mOnCheckListener.onCheck(this, isChecked());
        }
        return handled;
    }

    public interface OnCheckListener {
        void onCheck(MaterialCheckBox view, boolean check);
    }
}
