/*
 * Response for an offline interview whose data type declares no fields.
 */
package cn.sytarex.sdk.model;

public class OfflineInterviewResult extends ResponseResult {
    public Data data;

    public class Data {
    }

}
