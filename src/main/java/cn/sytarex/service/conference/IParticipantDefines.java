/*
 * Column names for the participant table, plus the two string values bind and unbind.
 */
package cn.sytarex.service.conference;

public interface IParticipantDefines {

    public static final String CONTACT_ID = "contact_id";

    public static final String CONFERENCE_ID = "conference_id";

    public static final String USER_ID = "user_id";

    public static final String TITLE = "title";

    public static final String TYPE = "type";

    public static final String DESCRIPTION = "description";

    public static final String MOBILE = "mobile";

    public static final String AVATAR = "avatar";

    /**
     * TYPE_ and TYPE_UNBIND are values rather than column names; they appear in neither
     * Participant's column sets nor its schema.
     */
    public static final String TYPE_ = "bind";

    public static final String TYPE_UNBIND = "unbind";

    /**
     * Participant reads and stores this column as a long.
     */
    public static final String UPDATE_TIME = "update_time";

    public static final String NAME = "name";
    public static final String NICK_NAME = "nick_name";
    public static final String SEX = "sex";
    public static final String EMAIL = "email";

}
