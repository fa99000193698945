/*
 * Serializable candidate with a name, email and mobile, plus one shared default instance.
 */
package cn.sytarex.sdk.model;

import java.io.Serializable;

/**
 * <p/>
 * 被面试者
 */
public class Interviewee implements Serializable {

    private static Interviewee sInstance;
    private String name;//姓名
    private String email;
    private String mobile;

    public String getName() {
        // A null name is replaced by "" and stored, so getName never returns null, even though
        // setName(null) is allowed.
        if (this.name == null) this.name = "";
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Created on the first call with a fixed sample name; later calls return that same object, so
     * changes to it are seen by every caller.
     */
    public static Interviewee getDefaultInterviewee() {
        if (sInstance == null) {
            sInstance = new Interviewee();
            sInstance.setName("Sample condidate");
        }
        return sInstance;
    }
}
