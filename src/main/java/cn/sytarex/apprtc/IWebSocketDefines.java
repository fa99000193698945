/*
 * Maps the message-type strings used by the business server to enum constants, in both directions:
 * getValue gives the wire text and getMsgType looks a constant up from it.
 */
package cn.sytarex.apprtc;

import android.text.TextUtils;

/**
 * @brief 业务服务器接口的消息文本对应
 */
public interface IWebSocketDefines {

    enum MsgType {

        ROOM_INFO("roomInfo"),

        /**
         * 回复所有Answers
         */
        ANSWER("answers"),

        /**
         * 被邀请者收到此消息
         */
        MEDIA_ANSWER("mediaAnswer"),

        /**
         * 开始Call的信息
         */
        MEDIA_OFFER("mediaOffer"),

        /**
         * 用户离开房间时收到此消息
         */
        USER_LEAVE("userLeave"),

        /**
         * 加入房间时收到此消息
         */
        JOIN_ROOM("commingRoom"),

        /**
         * ICE候选消息
         */
        ICE_CANDIDATE("iceCandidate"),

        DIRECT_OFFERS("directOffers"),

        /**
         * 回复指定人的Answer
         */
        DIRECT_ANSWERS("directAnswers"),

        RELEASE_PEER("releasePeer"),

        MESSAGE("message");

        /**
         * Wire text of the constant, fixed in the constructor.
         */
        private String type;

        MsgType(String type) {
            this.type = type;
        }

        public String getValue() {
            return type;
        }

        /**
         * Compares the name with each constant's text in turn, case-sensitively, and returns the
         * first match. Example: "commingRoom" gives JOIN_ROOM, while "CommingRoom" or any unknown
         * text gives null. A null name also gives null, since no constant's text is null.
         */
        public static MsgType getMsgType(String typeName) {
            MsgType msgType = null;
            if (TextUtils.equals(typeName, ROOM_INFO.getValue()))
                msgType = ROOM_INFO;
            else if (TextUtils.equals(typeName, MEDIA_ANSWER.getValue()))
                msgType = MEDIA_ANSWER;
            else if (TextUtils.equals(typeName, MEDIA_OFFER.getValue()))
                msgType = MEDIA_OFFER;
            else if (TextUtils.equals(typeName, USER_LEAVE.getValue()))
                msgType = USER_LEAVE;
            else if (TextUtils.equals(typeName, ANSWER.getValue()))
                msgType = ANSWER;
            else if (TextUtils.equals(typeName, JOIN_ROOM.getValue()))
                msgType = JOIN_ROOM;
            else if (TextUtils.equals(typeName, DIRECT_ANSWERS.getValue()))
                msgType = DIRECT_ANSWERS;
            else if (TextUtils.equals(typeName, DIRECT_OFFERS.getValue()))
                msgType = DIRECT_OFFERS;
            else if (TextUtils.equals(typeName, ICE_CANDIDATE.getValue()))
                msgType = ICE_CANDIDATE;
            else if (TextUtils.equals(typeName, RELEASE_PEER.getValue()))
                msgType = RELEASE_PEER;
            else if (TextUtils.equals(typeName, MESSAGE.getValue()))
                msgType = MESSAGE;
            return msgType;
        }
    }
}
