/*
 * Combines a room-type result and a STUN/TURN server list result in one response object that can
 * be serialized.
 */
package cn.sytarex.sdk.model;

import java.io.Serializable;

public class EnterRoomServerResult extends ResponseResult implements Serializable {

    public RoomTypeResult roomTypeResult;

    public GetAudioServerResult serverResult;
}
