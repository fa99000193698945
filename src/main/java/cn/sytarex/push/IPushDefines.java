/*
 * SytarexPushReceiver broadcasts four of these actions: call while meeting, refuse, finish and
 * peer on call. The sender and every listener must use the identical string, or a broadcast is
 * silently missed.
 */
package cn.sytarex.push;

/**
 * Action strings for in-app broadcasts that SytarexPushReceiver sends with setPackage, plus
 * user-facing texts for call outcomes.
 */
public interface IPushDefines {
    ///////////////////Push command/////////////////////
    public static final String ACTION_CALL_PROMPT = "com.xiaobanhui.android.ACTION_CALL_PROMPT";
    /**
     * SytarexPushReceiver attaches the refusing user under its REFUSE_FROM_CONTACT extra.
     */
    public static final String ACTION_REFUSE_CALL = "com.xiaobanhui.android.ACTION_PUSH_REFUSE_CALL";// 对方拒绝接听
    /**
     * Sent with the busy user under ON_CALL_FROM_CONTACT.
     */
    public static final String ACTION_PEER_ON_CALL = "com.xiaobanhui.android.ACTION_PUSH_ANOTHER_ON_CALL";// 对方正在通话中
    public static final String ACTION_FINISH_CALL = "com.xiaobanhui.android.ACTION_PUSH_FINISH_CALL";// 对方结束会议
    public static final String ACTION_NETWORK_DISCONNECT = "com.xiaobanhui.android.ACTION_NETWORK_DISCONNECT";// 网络断开连接
    
    /**
     * Sent with the PushMessage under the extra "EXTRA_CALL_PUSH".
     */
    public static final String ACTION_RECEIVE_CALL_WHEN_MEETING = "com.xiaobanhui.android.ACTION_RECEIVE_CALL_WHEN_MEETING";	//会议中接受呼叫，在push中接收到
        
    /////////////////Description///////////////////
    public static final String DESCRIPTION_CALLING = "正在呼叫您...";
    public static final String DESCRIPTION_BUSY = "对方可能在忙，建议稍后再次尝试";
    public static final String DESCRIPTION_ON_CALL = "对方正在通话中，请稍后再试";
    public static final String DESCRIPTION_REFUSE = "对方暂时不方便接听您的会议";
    public static final String DESCRIPTION_FINISH = "对方结束了通话";
    
}
