/*
 * Serializable question of an offline interview, with its index, title, status, answer time and
 * the owning interview's id. The type field tells an online interview from an offline one.
 */
package cn.sytarex.sdk.model;

import java.io.Serializable;

/**
 * <p/>
 * 离线面试的某个问题
 * <p/>
 * 面试Interview时，如果type是CONVERSATION代表是在线面试
 * type是OFFLINE代表离线面试
 */
public class OfflineQuestion implements Serializable {

    /**
     * Fixed at 30,000 ms and has no setter, so every question gets the same preparation time.
     */
    private long mPrepareTime = 30 * 1000;// 面试题准备时间

    private String id;
    private String title;
    private int index;
    private String status;
    private long expire_time;// 回答时间
    private String interview_id;
    private String type;

    private Answer answer;

    public String getID() {
        return id;
    }

    public void setID(String id) {
        this.id = id;
    }

    public String getInterviewID() {
        return interview_id;
    }

    public long getPrepareTime() {
        return mPrepareTime;
    }

    public void setAnswerTime(long answerTime) {
        this.expire_time = answerTime;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    /**
     * The stored value is multiplied by 1000 on the way out, while setAnswerTime stores its
     * argument unchanged: setAnswerTime(45) makes getAnswerTime return 45,000, the same scale as
     * mPrepareTime.
     */
    public long getAnswerTime() {
        return expire_time * 1000;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public int getIndex() {
        return index;
    }

    public String getStatus() {
        return status;
    }


}
