package cn.sytarex.banhui;

public final class Manifest {
    public static final class permission {
        /**
         * Custom permission name kept as a string constant for runtime checks.
         */
        public static final String MIPUSH_RECEIVE = "com.xiaobanhui.android.permission.MIPUSH_RECEIVE";
    }
}
