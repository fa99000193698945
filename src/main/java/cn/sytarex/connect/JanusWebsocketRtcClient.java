/*
 * Speaks the Janus gateway's JSON protocol over a WebSocket to join and control an audiobridge
 * room. After connectToRoom opens the socket, onWebSocketConnected sends "create", attachPlugin
 * sends "attach" and joinRoom sends a "message" join; the reply to each fills in the session ID,
 * the plugin handle ID or the participant list, and signals the SignalingEvents listener.
 * appendActions stamps every outgoing request with a transaction ID and records it in mActions.
 * onWebSocketMessage uses that record to tell what a reply answers. Sends and state changes run as
 * tasks on mExecutor, while the keepalive timer runs on mHandler.
 */
package cn.sytarex.connect;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.sytarex.apprtc.IWebSocketChannelEvents;
import cn.sytarex.apprtc.WebSocketChannelClient;
import cn.sytarex.connect.model.MediaAnswer;
import cn.sytarex.connect.model.RtcRoom;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.tavendo.autobahn.WebSocket;

import java.util.ArrayList;
import java.util.HashMap;

import org.appspot.apprtc.util.LooperExecutor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

public class JanusWebsocketRtcClient implements JanusRTCClient, IWebSocketChannelEvents, IOnlineDefines {
    private static final String TAG = JanusWebsocketRtcClient.class.getSimpleName();
    private static final String LOG_TAG = "WebSocketRTCClient";

    /**
     * connectToRoomInternal moves the state to CONNECTED as soon as it starts connecting,
     * disconnectFromRoomInternal sets CLOSED, and reportError sets ERROR; sendAnswerSdp refuses to
     * send unless the state is CONNECTED.
     */
    private enum ConnectionState {NEW, CONNECTED, CLOSED, ERROR}

    /**
     * Zero until the reply to "create" arrives; while it is zero, appendActions leaves session_id
     * out of requests.
     */
    private long mSessionID = 0;
    /**
     * Zero until the reply to "attach" arrives; while it is zero, appendActions leaves handle_id
     * out of requests.
     */
    private long mHandleID = 0;

    /**
     * Started in the constructor and stopped by disconnectFromRoom; outgoing requests are queued
     * on it so they run in the order they are made.
     */
    private final LooperExecutor mExecutor;
    // WebSocket客户端
    private WebSocketChannelClient mWebSocketClient;
    // 连接状态
    private ConnectionState mRoomState;
    /**
     * Receives every result of the protocol: session created, plugin attached, room joined, remote
     * SDP, participant changes, close and error.
     */
    private JanusRTCClient.SignalingEvents mSinglingEvents;
    private RoomInfo mRoomInfo;
    private RtcRoom mRtcRoom;
    private Gson mGson;
    private String mRoomUrl;
    // 用户
    private User mSelf;
    // 缓存动作集合
    private HashMap<String, String> mActions;
    // 事务序号
    private long mTransCounter = 0;

    /**
     * Leaves mRoomUrl null, so connectToRoomInternal falls back to its built-in address.
     */
    public JanusWebsocketRtcClient(JanusRTCClient.SignalingEvents events, LooperExecutor executor, User userInfo) {
        mSinglingEvents = events;
        mExecutor = executor;
        mRoomState = ConnectionState.NEW;
        // Gson escapes characters such as '=' and '<' by default; turning that off keeps SDP text
        // in MediaAnswer JSON as it is.
        mGson = new GsonBuilder().disableHtmlEscaping().create();
        // Started before any task can be queued, because every public method posts work to this
        // executor.
        executor.requestStart();
        mSelf = userInfo;
        mActions = new HashMap<String, String>();
    }

    /**
     * Created with no looper argument, so it is bound to the looper of the thread that builds this
     * object; the keepalive timer runs there and not on mExecutor.
     */
    private Handler mHandler = new Handler();

    /**
     * Same setup as the other constructor, plus the WebSocket URL used by connectToRoom.
     */
    public JanusWebsocketRtcClient(JanusRTCClient.SignalingEvents events, LooperExecutor executor, User userInfo, String roomUrl) {
        mSinglingEvents = events;
        mExecutor = executor;
        mRoomState = ConnectionState.NEW;
        mGson = new GsonBuilder().disableHtmlEscaping().create();
        executor.requestStart();
        mSelf = userInfo;
        mActions = new HashMap<String, String>();
        mRoomUrl = roomUrl;
    }

    public void toast(String msg) {
    }

    @Override
    public void createSession(String sessionID) {

    }

    @Override
    public void connectToRoom(final RoomInfo connectionParameters) {
        mRoomInfo = connectionParameters;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                connectToRoomInternal(mRoomUrl);
            }
        });
    }

    /**
     * 设置静音
     *
     * @param mute 是否静音
     */
    @Override
    public void mute(final boolean mute) {
        // Sends a "configure" request with the muted flag; appendActions adds janus, transaction
        // and, once known, session_id and handle_id.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    appendActions("message", obj);
                    JSONObject body = new JSONObject();
                    body.put("request", "configure");
                    // 静音
                    body.put("muted", mute);
                    // 附加消息
                    obj.put("body", body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mWebSocketClient.send(obj.toString());
            }
        });
    }

    /**
     * 设置全体静音
     *
     * @param muteAll 是否静音
     */
    public void muteAll(final boolean muteAll) {
        // Same as mute, but sets the body key mute_all instead of muted.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    appendActions("message", obj);
                    JSONObject body = new JSONObject();
                    body.put("request", "configure");
                    // 静音
                    body.put("mute_all", muteAll);
                    // 附加消息
                    obj.put("body", body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mWebSocketClient.send(obj.toString());
            }
        });
    }

    /**
     * 离开房间
     */
    public void leave() {
        // Cancels the pending keepalive first, so no keepalive is posted after the leave request
        // and socket close that follow.
        mHandler.removeCallbacks(mKeepAliveRunnable);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    // 添加动作
                    appendActions("message", obj);
                    JSONObject body = new JSONObject();
                    // 离开房间
                    body.put("request", "leave");
                    // 附加消息
                    obj.put("body", body);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The leave request is sent before the listener is told of the close and before
                // the socket is shut down, so it goes out while the connection still exists.
                mWebSocketClient.send(obj.toString());
                mSinglingEvents.onChannelClose(true);
                disconnectFromRoomInternal();
            }
        });
    }

    /**
     * 附加插件，添加指定参数
     */
    @Override
    public void attachPlugin() {
        // Requests attachment to the audiobridge plugin; this needs mSessionID from the "create"
        // reply, and the reply's data.id becomes mHandleID.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    obj.put("plugin", "janus.plugin.audiobridge");
                    // 添加动作
                    appendActions("attach", obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mWebSocketClient.send(obj.toString());
            }
        });
    }

    /**
     * The body is built before appendActions runs; the order does not matter because appendActions
     * only adds top-level keys.
     */
    @Override
    public void joinRoom(final long roomID, final String displayName) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    JSONObject body = new JSONObject();
                    // 加入房间
                    body.put("request", "join");
                    // 房间ID
                    body.put("room", roomID);
                    // 显示名称
                    body.put("display", displayName);
                    // 附加消息
                    obj.put("body", body);
                    // 添加动作
                    appendActions("message", obj);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mWebSocketClient.send(obj.toString());
            }
        });
    }

    // Disconnect from room.
    public void disconnectFromRoom() {
        // leave() cancels the keepalive and queues its own task on the executor; stopping is then
        // requested from this task.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                leave();
                mExecutor.requestStop();
            }
        });
    }

    // Connects to room - function runs on a local looper thread.
    private void connectToRoomInternal(String mRoomUrl) {
        mRoomState = ConnectionState.NEW;
        mRoomState = ConnectionState.CONNECTED;
        // A new channel client is made on each connect, with this object as its event receiver.
        mWebSocketClient = new WebSocketChannelClient(mExecutor, this);
        String room = mRoomUrl;
        if (TextUtils.isEmpty(mRoomUrl)) {
            room = "wss://testas1.sytarex.cn:9797";
        }
        // The two strings are passed to connect as the WebSocket subprotocols to offer.
        mWebSocketClient.connect(room, new String[]{"janus-protocol", "http-only"});
    }

    // Disconnect from room - function runs on a local looper thread.
    private void disconnectFromRoomInternal() {
        Log.d(LOG_TAG, "Disconnect. Room state: " + mRoomState);
        // Marked CLOSED before the socket is shut down, even when no socket was ever made.
        mRoomState = ConnectionState.CLOSED;
        if (mWebSocketClient != null) {
            mWebSocketClient.disconnect();
        }
    }

    /**
     * Sends an unmuted "configure" carrying the local offer as jsep; the server's reply to this
     * transaction holds a jsep, which onWebSocketMessage hands back as an ANSWER.
     */
    public void sendOfferSdp(final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    // 添加动作
                    appendActions("message", obj);
                    JSONObject body = new JSONObject();
                    body.put("request", "configure");
                    // 静音
                    body.put("muted", false);
                    // 附加消息
                    obj.put("body", body);
                    JSONObject jsep = new JSONObject();
                    jsep.put("type", "offer");
                    jsep.put("sdp", sdp.description);
                    obj.put("jsep", jsep);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mWebSocketClient.send(obj.toString());
            }
        });
    }

    public void sendAnswerSdp(final SessionDescription sdp) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Only CONNECTED passes; after disconnect (CLOSED) or a reported error (ERROR) the
                // answer is dropped and an error is reported.
                if (mRoomState != ConnectionState.CONNECTED) {
                    reportError("Sending offer SDP in non connected state.");
                    return;
                }
                // The answer is built from the stored room info and user, not from the Janus
                // request format that appendActions produces.
                MediaAnswer answer = new MediaAnswer(mRoomInfo, mSelf, sdp.description);
                String json = answer.toJsonString(mGson);
                mWebSocketClient.send(json);
            }
        });
    }

    // Send Ice candidate to the other participant.
    public void sendLocalIceCandidate(final IceCandidate iceCandidate) {
        // Sends a "trickle" request; the candidate always carries sdpMid "audio" and line index 0,
        // whatever the IceCandidate's own values are.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                try {
                    // 添加动作
                    appendActions("trickle", obj);
                    JSONObject candidate = new JSONObject();
                    candidate.put("candidate", iceCandidate.sdp);
                    candidate.put("sdpMid", "audio");
                    candidate.put("sdpMLineIndex", 0);
                    obj.put("candidate", candidate);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mWebSocketClient.send(obj.toString());
            }
        });
    }

    @Override
    public void onWebSocketMessage(String data) {
        toast(data);
        // Messages are ignored until the channel client reports REGISTERED.
        if (mWebSocketClient.getState() != WebSocketChannelClient.WebSocketConnectionState.REGISTERED) {
            Log.e(LOG_TAG, "Got WebSocket message in non registered state.");
            return;
        }
        JSONObject json = null;
        try {
            json = new JSONObject(data);
            // A reply that carries a transaction is matched to the request that made it through
            // mActions; keepalive entries are removed once acknowledged.
            if (json.has("transaction")) {
                String trans = json.getString("transaction");
                String action = mActions.get(trans);
                if (TextUtils.equals("keepalive", action)) {
                    mActions.remove(trans);
                }
                // The "create" reply carries the new session ID in data.id; the listener is then
                // told the session is ready.
                if (TextUtils.equals("create", action)) {
                    JSONObject jd = json.getJSONObject("data");
                    mSessionID = jd.getLong("id");
                    mSinglingEvents.onConnectedToRoom(null);
                } else if (TextUtils.equals("attach", action)) {
                    JSONObject jd = json.getJSONObject("data");
                    mHandleID = jd.getLong("id");
                    mSinglingEvents.onAttachedToRoom();
                } else if (TextUtils.equals("message", action)) {
                    // 加入成功
                    if (json.has("plugindata")) {
                        // A join reply is told apart from other "message" replies by
                        // plugindata.data.audiobridge being "joined".
                        JSONObject plugindata = json.getJSONObject("plugindata");
                        if (plugindata != null) {
                            JSONObject data2 = plugindata.getJSONObject("data");
                            String type1 = data2.getString("audiobridge");
                            // The current member list is reported even when empty, and the 14.5
                            // second keepalive loop starts only here.
                            if (TextUtils.equals(type1, "joined")) {
                                // 已有成员列表
                                JSONArray participants = data2.getJSONArray("participants");
                                int size = participants.length();
                                ArrayList<JanusParticipant> users = new ArrayList<JanusParticipant>();
                                if (size > 0) {
                                    for (int i = 0; i < size; i++) {
                                        JSONObject jsonPart = participants.getJSONObject(i);
                                        String id = jsonPart.getString("id");
                                        String display = jsonPart.getString("display");
                                        boolean muted = jsonPart.getBoolean("muted");
                                        JanusParticipant user = new JanusParticipant(display, muted, id);
                                        users.add(user);
                                    }
                                }
                                mSinglingEvents.onJoinedRoom(users);
                                keepAlive();
                            } else if (TextUtils.equals(type1, "event")) {

                            }
                        }
                    }
                    // Any jsep on a "message" reply is treated as the server's answer to an offer
                    // sent by sendOfferSdp.
                    if (json.has("jsep")) {
                        JSONObject jsep = json.getJSONObject("jsep");
                        SessionDescription sessionDescription = new SessionDescription(
                                SessionDescription.Type.ANSWER, jsep.getString("sdp"));
                        mSinglingEvents.onRemoteDescription(sessionDescription);
                    }
                }
                json.getString("janus");
            } else if (json.has("plugindata")) {
                JSONObject pjsonAll = json.getJSONObject("plugindata");
                JSONObject pjson = pjsonAll.getJSONObject("data");
                String type1 = pjson.getString("audiobridge");
                if (TextUtils.equals(type1, "event")) { // 有人加入，或离开，或通知
                    if (pjson.has("leaving")) {
                        // 有人离开房间
                        String leaving = pjson.getString("leaving");
                        // 接口回调
                        mSinglingEvents.onUserLeft(leaving);
                    } else {
                        // 房间内已有的成员
                        JSONArray participants = pjson.getJSONArray("participants");
                        // optString gives an empty string when action or oper_uid is missing, so
                        // the listener never gets null for them.
                        String action = pjson.optString("action");
                        // 进行操作的UID
                        String oper_uid = pjson.optString("oper_uid");
                        int size = participants.length();
                        ArrayList<JanusParticipant> users = new ArrayList<JanusParticipant>();
                        // The listener is called only when the list is not empty; for example, an
                        // event with participants [] and no leaving key produces no callback.
                        if (size > 0) {
                            for (int i = 0; i < size; i++) {
                                JSONObject jsonPart = participants.getJSONObject(i);
                                String id = jsonPart.getString("id");
                                String display = jsonPart.getString("display");
                                boolean muted = jsonPart.getBoolean("muted");
                                JanusParticipant user = new JanusParticipant(display, muted, id);
                                users.add(user);
                            }
                            mSinglingEvents.onUserUpdated(users, oper_uid, action);
                        }
                    }
                } else if (TextUtils.equals(type1, "joined")) { // 有人加入
                    // 已有成员列表
                    JSONArray participants = pjson.getJSONArray("participants");
                    // A "joined" event pushed without a transaction announces new members; as with
                    // updates, an empty list produces no callback.
                    int size = participants.length();
                    ArrayList<JanusParticipant> users = new ArrayList<JanusParticipant>();
                    if (size > 0) {
                        for (int i = 0; i < size; i++) {
                            JSONObject jsonPart = participants.getJSONObject(i);
                            String id = jsonPart.getString("id");
                            String display = jsonPart.getString("display");
                            boolean muted = jsonPart.getBoolean("muted");
                            JanusParticipant user = new JanusParticipant(display, muted, id);
                            users.add(user);
                        }
                        mSinglingEvents.onUserJoined(users);
                    }
                }
            }
        } catch (JSONException e) {
            // Any missing key or bad JSON stops processing of this message at that point;
            // callbacks already made are not undone.
            e.printStackTrace();
        }
    }

    @Override
    public void onWebSocketClose(final WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, final String reason) {
        // Passes false here, while leave passes true, so the listener can tell a server-side close
        // from a close it asked for.
        mSinglingEvents.onChannelClose(false);
    }

    /**
     * Runs on mHandler's thread; while the socket is not CLOSED and the executor is alive, it
     * queues a "keepalive" send and posts itself again, so it repeats until the socket closes or
     * leave removes it.
     */
    Runnable mKeepAliveRunnable = new Runnable() {
        @Override
        public void run() {
            if (mWebSocketClient.getState() != WebSocketChannelClient.WebSocketConnectionState.CLOSED && mExecutor.isAlive()) {
                mExecutor.execute(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject obj = new JSONObject();
                        // 添加动作
                        appendActions("keepalive", obj);
                        mWebSocketClient.send(obj.toString());
                    }
                });
                if (mWebSocketClient.getState() != WebSocketChannelClient.WebSocketConnectionState.CLOSED) {
                    keepAlive();
                }
            }
        }
    };

    private void keepAlive() {
        // Handler delays are in milliseconds, so each keepalive follows the last by 14.5 seconds.
        mHandler.postDelayed(mKeepAliveRunnable, 14500);
    }

    @Override
    public void onWebSocketError(final String description) {
        // Errors from the socket go through reportError, so only the first one reaches the
        // listener.
        reportError("WebSocket error: " + description);
    }

    @Override
    public void onWebSocketConnected() {
        // The first request after connecting is "create", sent through enterRoom rather than send;
        // at this point it has no session_id or handle_id.
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject obj = new JSONObject();
                appendActions("create", obj);
                mWebSocketClient.enterRoom(obj.toString());
            }
        });
    }

    /**
     * 添加操作
     *
     * @param action 动作
     * @param obj    Json消息
     * @return 传入的Json消息
     */
    private JSONObject appendActions(String action, JSONObject obj) {
        // With both IDs known, a mute call yields janus "message", a fresh transaction,
        // session_id, handle_id and the body, and mActions maps that transaction to "message".
        try {
            // The transaction ID is the current time in milliseconds plus a running counter,
            // e.g. "1700000000123-0", so requests built in the same millisecond get distinct IDs.
            String trans = System.currentTimeMillis() + "-" + (mTransCounter++);
            obj.put("janus", action);
            obj.put("transaction", trans);
            if (mSessionID > 0) {
                obj.put("session_id", mSessionID);
            }
            if (mHandleID > 0) {
                obj.put("handle_id", mHandleID);
            }
            // This entry is what lets onWebSocketMessage find which request a reply answers.
            mActions.put(trans, action);
        } catch (Exception e) {

        }
        return obj;
    }

    // Helper functions.
    private void reportError(final String errorMessage) {
        Log.e(LOG_TAG, errorMessage);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Only the first error is passed to the listener; further errors are only logged
                // until connectToRoomInternal sets the state again.
                if (mRoomState != ConnectionState.ERROR) {
                    mRoomState = ConnectionState.ERROR;
                    mSinglingEvents.onChannelError(errorMessage);
                }
            }
        });
    }
}
