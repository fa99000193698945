// Stand-in for com.umeng.fb.util.Res of the Umeng feedback SDK (not served on Maven Central):
// where the SDK looks up its resources. The stand-in screen uses no resources, so it is not kept.
package com.umeng.fb.util;

public class Res {
    public static void setPackageName(String packageName) {
    }
}
