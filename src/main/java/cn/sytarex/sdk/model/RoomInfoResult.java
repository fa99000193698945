/*
 * Response whose data carries a RoomInfo.
 */
package cn.sytarex.sdk.model;

public class RoomInfoResult extends ResponseResult {

    public RoomInfo data;

}
