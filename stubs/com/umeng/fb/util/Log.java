// Stand-in for com.umeng.fb.util.Log of the Umeng feedback SDK (not served on Maven Central): the
// switch that turns the SDK's own logging on.
package com.umeng.fb.util;

public class Log {
    public static boolean LOG = false;
}
