/*
 * Account, room and file operations, most of which take an ICallback for their outcome. Every
 * int-returning method hands back an operation ID that can be passed to cancelAction. downloadPDF
 * returns void, so it yields no ID to cancel. logout and getUser take no callback at all; getUser
 * returns the user directly.
 */
package cn.sytarex.service.account;

import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;

/**
 * 账号与房间相关的服务接口，由 OnlineInterviewService 实现。返回 int 的方法返回操作 ID，可用于 cancelAction。
 */
public interface IOnlineInterviewService {

    int getRoomInfo(String roomName, String password, ICallback cb);

    int login(String name, String password, ICallback cb);

    int setAvatar(String filePath, ICallback cb);

    int register(String phoneNumber, String password, String verfyCode, String sex, String name, ICallback cb);

    int updateUserInfo(ICallback cb);

    int getMobileVerifyCode(String phoneNumber, ICallback cb);

    int loginTempUser(ICallback cb);

    int getResetPasswordCode(String phone, ICallback cb);

    int resetPassword(String phone, String password, String code, ICallback cb);

    int changePassword(String oldPassword, String newPasswrod, ICallback cb);

    int getFileList(ICallback cb);

    int getRoomType(String roomID, ICallback cb);

    int checkRoomAuth(String roomName, String roomType, String password, ICallback cb);

    void downloadPDF(String fileID, ICallback cb);

    int updateProfile(String name, String sex, String phone, String email, ICallback cb);

    void logout();

    boolean cancelAction(int id);

    User getUser();
}
