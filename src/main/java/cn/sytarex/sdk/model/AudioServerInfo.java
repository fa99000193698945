package cn.sytarex.sdk.model;

import java.io.Serializable;

/**
 * <p>
 * 音视频STUN/TURN服务器信息
 */
public class AudioServerInfo implements Serializable {

    /**
     * Public fields are read directly, and renaming any of them changes the serialized form.
     */
    public String url; // STUN/TURN服务器url地址

    public String username; //用户名
    public String credential; //密码

}
