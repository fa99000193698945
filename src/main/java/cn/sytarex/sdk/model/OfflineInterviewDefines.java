/*
 * Shared constants for offline interviews: time spans in milliseconds, interview type strings,
 * help and legal page addresses, and extra keys.
 */
package cn.sytarex.sdk.model;

/**
 * <p/>
 * 离线面试定义
 */
public interface OfflineInterviewDefines {

    /**
     * Each span is built from the one before it, so DAY is 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    long SECOND = 1 * 1000;
    long MINUTE = 60 * SECOND;
    long HOUR = 60 * MINUTE;
    long DAY = 24 * HOUR;

    String TYPE_OFFLINE = "OFFLINE";//离线
    String TYPE_SAMPLE = "SAMPLE";//样例
    String TYPE_CONVERSATION = "CONVERSATION";//实时

    String URL_HELP = "http://help.sample.example";//帮助页面
    String URL_LEGAL = "http://help.sample.example/privacy.html";// 法律条款

    String EXTRA_QUESTION_INDEX = "extra_question_index";
    String EXTRA_INTERVIEW = "extra_interview";
}
