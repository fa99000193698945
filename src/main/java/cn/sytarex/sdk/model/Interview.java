/*
 * Interview session in memory, identified by a random UUID, with a company, a title and a status.
 * The int status given to the constructor is turned into an InterviewStatus.
 */
package cn.sytarex.sdk.model;

import java.util.UUID;

/**
 * <p>
 * 视频面试
 */
public class Interview {

    private UUID mId;
    private String mCorporation;
    private String mTitle;
    private InterviewStatus mStatus;

    public Interview() {
        // The id is made locally with UUID.randomUUID(), so two Interview objects never share an
        // id even when corporation and title match.
        mId = UUID.randomUUID();
    }

    public Interview(String corp, String title, int status) {
        mId = UUID.randomUUID();
        mCorporation = corp;
        mTitle = title;
        // An int other than 0 or 1 has no InterviewStatus, so mStatus becomes null.
        mStatus = InterviewStatus.getInstanceFromCodeValue(status);
    }

    public UUID getId() {
        return mId;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public InterviewStatus getStatus() {
        return mStatus;
    }

    public void setStatus(InterviewStatus mStatus) {
        this.mStatus = mStatus;
    }

    public String getCorporation() {
        return mCorporation;
    }

    public void setCorporation(String Corporation) {
        mCorporation = Corporation;
    }
    @Override
    public String toString() {
        // The parts are joined with no separator, and a null field prints as "null": corp "X" with
        // title "Dev" gives "XDev面试".
        return mCorporation + mTitle + "面试";
    }
}
