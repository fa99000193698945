/*
 * Login token with user and cid ids, an expiry and an access token. getApiToken and setApiToken
 * read and write access_token.
 */
package cn.sytarex.sdk.model;

public class Token {

    String uid;
    String cid;
    long expire_time;
    String access_token;

    public String getUid() {
        return uid;
    }

    public long getExpireTime() {
        return expire_time;
    }

    public String getApiToken() {
        return access_token;
    }

    public void setApiToken(String apiToken) {
        this.access_token = apiToken;
    }

    public void setExpireTime(long expireTime) {
        this.expire_time = expireTime;
    }
}
