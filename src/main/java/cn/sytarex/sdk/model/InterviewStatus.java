/*
 * Two interview states, each tied to an int code, with a lookup from the code back to the
 * constant.
 */
package cn.sytarex.sdk.model;

import java.util.HashMap;

/**
 * <p/>
 * 视频面试的状态
 */
public enum InterviewStatus {
    Started(0), Starting(1);  /*已开始,准备中*/

    private final int statusCode;
    /**
     * Filled by the static block once the constants exist, so lookups work as soon as the enum is
     * loaded.
     */
    private static HashMap<Integer, InterviewStatus> codeValueMap = new HashMap<>(2);
    static {
        for (InterviewStatus type : values()) {
            codeValueMap.put(type.statusCode, type);
        }
    }
    private InterviewStatus(int code) {
        statusCode = code;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Started is 0 and Starting is 1; any other code returns null from the map.
     */
    public static InterviewStatus getInstanceFromCodeValue(int codeValue) {
        return codeValueMap.get(codeValue);
    }

}
