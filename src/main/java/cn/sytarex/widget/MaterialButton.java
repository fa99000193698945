package cn.sytarex.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

/**
 * A button whose clickability can be switched off and on again by the screen that holds it.
 */
public class MaterialButton extends AppCompatButton {

    public MaterialButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * false makes the button ignore taps until it is set back to true.
     */
    public void setmIsClickable(boolean isClickable) {
        setClickable(isClickable);
    }
}
