package cn.sytarex.connect.model;

/**
 * Sent as {"action":"message","type":"muteAll","data":{"mute":true}}, or false to lift it. The
 * server passes it on to the others with the sender's uuid and userInfo added, as Message reads it.
 */
public class MuteAll extends BaseModel {
    private String action = "message";
    private String type = "muteAll";

    private Data data = new Data();

    public MuteAll(boolean mute) {
        data.mute = mute;
    }

    public class Data {
        boolean mute = true;
    }
}
