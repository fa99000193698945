/*
 * Response whose data carries a single call-history record.
 */
package cn.sytarex.sdk.model;

public class HistoryRecordResult extends ResponseResult {
    public HistoryRecordInfo data;
}
