/*
 * Implementers build their controls from the parent view passed to initView.
 */
package cn.sytarex;

import android.view.View;

/**
 * 弹出控制窗口接口，初始化控制窗口视图
 */
public interface IBottomPopupWindow {

    public void initView(View parent);
}
