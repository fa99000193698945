/*
 * String names used to register and look up each service, plus two action strings for user login
 * and logout.
 */
package cn.sytarex.service;

public interface ISytarexServiceDefines {

    String ONLINE_INTERVIEW_SERVICE = "online_interview";
    String PUSH_SERVICE = "push_service";
    String ONLINE_CONTACT_SERVICE = "contact_service";
    String CONFERENCE_SERVICE = "conference_service";

    String TRANS_SERVICE = "trans_service";
    String THUMB_SERVICE = "thumb_service";

    String ACTION_USER_LOGINED = "action:user_logined";
    String ACTION_USER_LOGOUT = "action:user_logout";
}
