/*
 * Serializable record of one video conference. It holds the room identity and links, an attached
 * file and image, the password and wx fields, a status, an expiry, an interview id and the
 * participant list. Every field is public and the class has no logic.
 */
package cn.sytarex.sdk.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 视频会议信息
 */
public class ConferenceInfo implements Serializable {

    public String room_name;
    public String start_time;
    public String room_id;
    public String room_type;
    public String room_category;
    public String owner_id;
    public String room_url;
    
    public String meeting_url;
    public String file_id;
    public String image_id;
    public String file_url;
    public String image_url;
    public String file_name;
    public String image_name;
    
    public String password;
    public String wx_qrcode;
    public String wx_url;
    
    public String status;
    
    /**
     * expire_time is the only numeric field here; start_time and the other times or states are
     * kept as strings.
     */
    public long expire_time;
    
    public String title;
    public String speaker;
    public String interview_id;
    public ArrayList<ParticipantInfo> participants;
    
    /**
     * Static nested, so a ParticipantInfo can be built and serialized on its own without an
     * enclosing ConferenceInfo.
     */
    public static class ParticipantInfo implements Serializable {
        public String user_id;
        public String name;
        public String phone;
        public String email;
        public String status;
        public String head_image;
    }
    
}
