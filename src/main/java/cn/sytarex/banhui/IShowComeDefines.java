/*
 * Declares one compile-time boolean constant, fixed at false.
 */
package cn.sytarex.banhui;

public interface IShowComeDefines {
    //是否显示转屏标识
    boolean IS_TABLE = false;
}
