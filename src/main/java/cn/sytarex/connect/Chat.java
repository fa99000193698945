/*
 * Holds one chat message: the sender's ID, name and image, a timestamp kept as a string, and
 * content whose meaning depends on content_type. For PDF and picture messages the content is a
 * JSON string that the two content getters parse with the shared Gson instance on first use and
 * then cache in their fields.
 */
package cn.sytarex.connect;

import android.text.TextUtils;

import cn.sytarex.sdk.model.UploadPhoto;
import cn.sytarex.support.GsonHelper;

public class Chat {

    public static final String TYPE_REDIRECT_WEB = "redirect";
    public static final String TYPE_MSG = "msg";
    public static final String TYPE_WEB = "url";
    public static final String TYPE_PDF = "pdf";
    public static final String TYPE_PICTURE = "picture";
    public static final String TYPE_SYSTEM = "system";

    public static final String TYPE_BOARD = "whiteboard";

    /**
     * Neither constructor sets this, so every new message is a text message until content_type is
     * assigned directly.
     */
    public String content_type = TYPE_MSG;
    public String user_id;
    public String name;
    public String time;
    public String content;
    public Pdf pdf;
    public UploadPhoto photo;
    public String img;

    public Chat(String content, String userId, String name, String img) {
        this.content = content;
        this.user_id = userId;
        this.name = name;
        // Stamps the message with the current time in epoch milliseconds, stored as a string.
        this.time = String.valueOf(System.currentTimeMillis());
        this.img = img;
    }

    /**
     * The arguments are in a different order from the other constructor (content, img, name, time,
     * userId), so callers must match it exactly.
     */
    public Chat(String content, String img, String name, long time, String userId) {
        this.content = content;
        this.img = img;
        this.name = name;
        this.time = String.valueOf(time);
        this.user_id = userId;
    }

    /**
     * Parses only when no Pdf is cached and the type is pdf; for other types it returns the field
     * as it stands, which is null unless it was set directly.
     */
    public Pdf getContentAsPdf() {
        if (pdf == null && TextUtils.equals(TYPE_PDF, content_type)) {
            pdf = GsonHelper.getGson().fromJson(content, Pdf.class);
        }
        return pdf;
    }

    /**
     * Works like getContentAsPdf, but for picture messages and UploadPhoto.
     */
    public UploadPhoto getContentAsPhoto() {
        if (photo == null && TextUtils.equals(TYPE_PICTURE, content_type)) {
            photo = GsonHelper.getGson().fromJson(content, UploadPhoto.class);
        }
        return photo;
    }

    public String getTime() {
        return time;
    }

    public String getName() {
        return name;
    }

    public String getContent_type() {
        return content_type;
    }

    public String getContent() {
        return content;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getImg() {
        return img;
    }
}
