/*
 * Contact type codes stored in the type column, plus the column names that ContactSyncTask uses
 * for contact rows in the provider.
 */
package cn.sytarex.service.contact;

public interface IContactDefines {
    int TYPE_ADDED = 1;
    int TYPE_RECOMMEND = 2;

    String AVATAR = "avatar";
    String CONTACT_ID = "contact_id";
    String EMAIL = "email";
    String MOBILE = "mobile";
    String NAME = "name";
    String PINYIN = "pinyin";
    String NICK_NAME = "nick_name";
    String SEX = "sex";
    String STATUS = "status";
    String TITLE = "title";
    String USER_ID = "user_id";
    String TYPE_UNBIND = "unbind";
    String TYPE_ = "bind";
    String DESCRIPTION = "description";

    String TYPE = "type";
    String UPDATE_TIME = "update_time";

}
