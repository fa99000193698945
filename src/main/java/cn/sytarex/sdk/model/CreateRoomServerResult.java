/*
 * Both fields start null and are filled by the caller; the whole pair is Serializable.
 */
package cn.sytarex.sdk.model;

import java.io.Serializable;

/**
 * 创建会议的结果和该房间的音视频服务器，一次回调交给调用者
 */
public class CreateRoomServerResult implements Serializable {

    public CreateRoomResult createRoomResult;

    public GetAudioServerResult serverResult;
}
