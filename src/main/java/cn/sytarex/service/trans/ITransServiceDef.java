/*
 * Shared cache folder names, the extra key for an upload row URI, and the actions of the upload
 * add and delete events.
 */
package cn.sytarex.service.trans;

public interface ITransServiceDef {
    public final static String CACHE_VIDEO_FOLDER = "video";
    public final static String CACHE_THUMB_FOLDER = "thumb";

    public final static String EXTRA_VIDEO_URL = "extra_video_url";

    public final static String EVENT_ADD_VIDEO = "event:add_video";
    public final static String EVENT_DELETE_VIDEO = "event:delete_video";
}
