/*
 * Constant keys for thumbnail extras (bundle, original, remote, sha1, height, width) and network
 * levels numbered 0 to 4 from NONE to ALL. ThumbService defaults normal use to ALL and background
 * sync to WIFI.
 */
package cn.sytarex.service.thumb;

public interface IThumbServiceDef {
    public String EXTRA_BUNDLE      = "IThumbService.BUNDLE";
    public String EXTRA_ORIG        = "IThumbService.ORIG";
    public String EXTRA_REMOTE      = "IThumbService.REMOTE";
    public String EXTRA_SHA1        = "IThumbService.SHA1";
    public String EXTRA_HEIGHT      = "IThumbService.HEIGHT";
    public String EXTRA_WIDTH       = "IThumbService.WIDTH";

    public static final int NETWORK_LEVEL_NONE = 0;

    public static final int NETWORK_LEVEL_ENET = 1;

    public static final int NETWORK_LEVEL_WIFI = 2;

    public static final int NETWORK_LEVEL_3G = 3;

    public static final int NETWORK_LEVEL_ALL = 4;
}
