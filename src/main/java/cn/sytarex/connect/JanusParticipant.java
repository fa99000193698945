/*
 * Holds one participant's id and muted flag, with the user either given directly or kept as raw
 * content text. getUser parses that text into a user on first call and caches it.
 */
package cn.sytarex.connect;

import android.util.Log;

import cn.sytarex.sdk.model.User;
import cn.sytarex.support.GsonHelper;

public class JanusParticipant {
    private static final String LOG_TAG = "JanusParticipant";
    private User user;
    private String id;
    boolean muted;
    private String content;

    public JanusParticipant(User user, String id){
        this.user = user;
        this.id = id;
    }
    /**
     * Leaves user null, so getUser builds it from content.
     */
    public JanusParticipant(String content, boolean muted, String id){
        this.content = content;
        this.muted = muted;
        this.id = id;
    }

    public JanusParticipant(User user, String id, boolean muted){
        this.user = user;
        this.muted = muted;
        this.id = id;
    }

    public User getUser(){
        if (user == null){
            try {
                user = GsonHelper.getGson().fromJson(content, User.class);
                // Null parse results are thrown to share the fallback for bad text: a user named
                // by the raw content, with the current millisecond time as id.
                if (user == null) throw new IllegalArgumentException("empty user content");
            } catch (Throwable tr) {
                Log.e(LOG_TAG, "parse user faile");
                user = new User();
                user.setID(String.valueOf(System.currentTimeMillis()));
                user.setName(content);
                user.setImg(UserManager.getDefaultIconIndex("male"));
            }
        }
        return user;
    }

    public String getID(){return id;}
    public void setMuted(boolean muted){
        this.muted = muted;
    }
    public boolean isMuted(){
        return muted;
    }
}
