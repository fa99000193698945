/*
 * Response whose data holds the STUN/TURN servers, a server type string and a media server string,
 * used to set up audio and video connections.
 */
package cn.sytarex.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * <p>
 * STUN/TURN服务器列表
 */
public class GetAudioServerResult extends ResponseResult {

    public TurnServerList data;

    public class TurnServerList implements Serializable {

        public ArrayList<AudioServerInfo> turnservers;
        public String server_type;
        public String mediaserver;
    }
}
