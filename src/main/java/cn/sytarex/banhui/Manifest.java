package cn.sytarex.banhui;

public final class Manifest {
    public static final class permission {
        /**
         * Custom permission name kept as a string constant for runtime checks.
         */
        public static final String MIPUSH_RECEIVE = "com.xiaobanhui.android.permission.MIPUSH_RECEIVE";
        /** Declared in the manifest; receivers registered with it take broadcasts from this app only. */
        public static final String APP_BROADCAST = "cn.sytarex.banhui.permission.APP_BROADCAST";
    }
}
