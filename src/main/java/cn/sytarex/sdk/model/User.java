/*
 * Serializable profile of the signed-in user, with its ids, contact details, role, mute and video
 * flags, token, expiry and a cookie. Most fields are package-private and are reached through
 * getters and setters. getLoginKey picks a phone or email identifier, and clone copies only the
 * profile fields.
 */
package cn.sytarex.sdk.model;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * <p/>
 * 用户的信息
 */
public class User implements Serializable {

    String uuid;
    String name;
    String sex;
    String user_id;
    String email;
    String phone;
    String head_image;
    String role;
    String mute;
    String videoActivate;
    long expire_time;
    String api_token;

    /**
     * The cookie is public, so it can be set directly or through setCookie.
     */
    public String cookie;

    public static enum Type {TEMP, REAL}
    
    public String getCookie() {
        return cookie;
    }
    
    public String getImg() {
        return head_image;
    }

    public String getEmail() {
        return email;
    }
    
    public String getMuteStatus() {
        return mute;
    }
    
    public String getVideoActivate() {
        return videoActivate;
    }

    public String getGender() {
        return sex;
    }

    public String getID() {
        return user_id;
    }

    public String getUuid(){
        return uuid;
    }

    public String getName() {
        return name;
    }

    public void setCookie(String cookie) {
        this.cookie = cookie;
    }
    
    public void setEmail(String email) {
        this.email = email;
    }
    
    public void setName(String name) {
        this.name = name;
    }

    public void setGender(String sex) {
        this.sex = sex;
    }

    public void setMuteStatus(String mute) {
        this.mute = mute;
    }

    public void setVideoActivate(String active) {
        this.videoActivate = active;
    }
    
    public void setImg(String img) {
        head_image = img;
    }

    public void setID(String Id) {
        user_id = Id;
    }
    
    public void setPhone(String phone) {
        this.phone = phone;
    }

    public long getExpireTime() {
        return expire_time;
    }

    public String getToken() {
        return api_token;
    }


    /**
     * Get current user's role
     */
    public String getRole() {
        return role;
    }

    public String getPhone() {
        return phone;
    }

    /**
     * TextUtils.isEmpty treats null and "" alike, so an empty phone falls back to the email, which
     * may itself be null.
     */
    public String getLoginKey() {
        return TextUtils.isEmpty(phone) ? getEmail() : getPhone();
    }
    
    
    /**
     * Builds a fresh User without calling super.clone, so no Cloneable is needed. Only image,
     * name, sex, phone, email and user_id are copied; uuid, role, mute, videoActivate, api_token,
     * cookie and expire_time keep their defaults of null or 0.
     */
    public User clone() {
        User u = new User();
        u.head_image = this.head_image;
        u.name = this.name;
        u.sex = this.sex;
        u.phone = this.phone;
        u.email = this.email;
        u.user_id = this.user_id;
        return u;
    }

}
