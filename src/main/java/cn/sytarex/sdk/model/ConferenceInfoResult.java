/*
 * Response result carrying one conference's details in data.
 */
package cn.sytarex.sdk.model;

/**
 * 会议详情
 */
public class ConferenceInfoResult extends ResponseResult {

    public ConferenceInfo data;
}
