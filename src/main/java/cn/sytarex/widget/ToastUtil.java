package cn.sytarex.widget;

import android.content.Context;

/**
 * Holds the context that toasts are shown from. Its callers only construct it.
 */
public class ToastUtil {
    private Context mContext;

    public ToastUtil(Context context) {
        mContext = context;
    }
}
