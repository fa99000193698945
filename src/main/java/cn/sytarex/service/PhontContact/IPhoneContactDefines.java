/*
 * Names the columns of the phone_contact table, the status strings kept in its status column, and
 * the operation and mode strings sent when contacts are synced with the server.
 */
package cn.sytarex.service.PhontContact;

public interface IPhoneContactDefines {
    String NUMBER = "number";

    String NUMBER_MD5 = "number_md5";

    String DISPLAY_NAME = "display_name";

    String PHONE_UID = "phone_uid";

    String UPDATE_TIME = "update_time";

    String STATUS_NUM = "status_num";

    String STATUS = "status";

    String IS_INVITES = "is_invited";

    String HEAD_IMAGE = "head_image";

    String PINYIN = "pinyin";

    /**
     * PhoneContactSyncTask.statusNum maps these four statuses to 1 or 2.
     */
    String STATUS_REGISTERED = "registered";

    String STATUS_UNREGISTERED = "unregistered";

    String STATUS_ADDED = "added";

    String STATUS_INVITED = "invited";

    String TYPE_ALL = "all";

    String TYPE_PART = "part";

    String TYPE_ADD = "add";

    String TYPE_DELETE = "delete";

    String TYPE_UNBIND = "unbind";

    String TYPE_ = "bind";
}
