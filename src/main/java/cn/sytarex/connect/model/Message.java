/*
 * Incoming message whose nested Data and UserInfo expose only some of their fields through
 * getters; it does not extend BaseModel, so it has no toJsonString.
 */
package cn.sytarex.connect.model;

public class Message {
    private String action;
    private String type;
    private Data data;

    public Data getData() {
        // Returns data as stored, so callers must handle null when the message had no data.
        return data == null ? null : data;
    }

    public class Data {
        String uuid;
        boolean video;
        boolean mute;
        UserInfo userInfo;

        public String getUuid() {
            return uuid;
        }

        public UserInfo getUserInfo() {
            return userInfo;
        }

        public boolean getMute() {
            return mute;
        }

        public boolean getVideo() {
            return video;
        }
    }

    public class UserInfo {
        boolean mute;
        String role;
        String head_image;
        boolean videoActivate;
        String name;
        String id;
        String uuid;

        public String getName() {
            return name;
        }

        public boolean getMute() {
            return mute;
        }

    }
}
