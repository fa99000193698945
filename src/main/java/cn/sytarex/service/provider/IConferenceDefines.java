/*
 * String keys for conference records, grouped under the existing headings: record ids, basic
 * information, manager, password, timing, images, detail URLs, and owner and update time. As
 * interface fields, each is implicitly public static final.
 */
package cn.sytarex.service.provider;

public interface IConferenceDefines {
	/*------------记录号----------------*/
	String CONFERENCE_ID = "conference_id";
	String ROOM_ID = "room_id";
	
	/*------------基础信息----------------*/
	String TITLE = "title";
	String DESCRIPTION = "description";
	String CATEGORY = "category";
	String TYPE = "type";
	String STATUS = "status";
	
	/*------------管理者信息---------------*/
	
	String MANAGER_NAME = "manager_name";
	/*------------密码---------------*/
	String PASSWORD = "password";
	
	/*------------时间----------------*/
	String START_TIME = "start_time";
	String DURATION  = "duration";
	
	/*-----------图片----------------*/
	String IMAGE_URL= "imagae_url";
	String PHOTO_KEY= "key";
	
	/*-----------其他URL(详情)------------*/
	String ROOM_URL = "room_url";
	String ROOM_NAME = "room_name";
	String WX_URL = "wx_url";
	String WX_QRCODE = "wx_qrcode";
	String UPLOAD_FILE = "upload_file";
	
	/*------------其他--------------*/
	String OWNER_ID = "owner_id";
	String UPDATE_TIME = "update_time";
	
}
