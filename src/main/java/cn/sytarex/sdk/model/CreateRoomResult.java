/*
 * Response result carrying the created conference's details in data.
 */
package cn.sytarex.sdk.model;

/**
 * 创建会议结果
 */
public class CreateRoomResult extends ResponseResult {

    public ConferenceInfo data;
}
