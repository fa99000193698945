/*
 * Runs room signaling on top of WebSocketChannelClient. connectToRoom posts socket creation to the
 * looper. onWebSocketConnected then starts a keep-alive timer and sends the EnterRoom message that
 * registers the channel. onWebSocketMessage dispatches incoming JSON by its "action" field to
 * SignalingEvents callbacks for room info, SDP, ICE candidates and membership. Outgoing SDP, ICE
 * and control messages are built on the looper thread, serialized with mGson and passed to the
 * channel, which queues them until registration. A connector id of -1 is replaced with the id
 * learned from the room-info message, and errors funnel through reportError to a single
 * onChannelError.
 */
package cn.sytarex.apprtc;

import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.sytarex.connect.model.Answer;
import cn.sytarex.connect.model.CloseVideo;
import cn.sytarex.connect.model.DirectAnswer;
import cn.sytarex.connect.model.DirectOffer;
import cn.sytarex.connect.model.EnterRoom;
import cn.sytarex.connect.model.IceState;
import cn.sytarex.connect.model.MediaAnswer;
import cn.sytarex.connect.model.MediaOffer;
import cn.sytarex.connect.model.Message;
import cn.sytarex.connect.model.Mute;
import cn.sytarex.connect.model.MuteAll;
import cn.sytarex.connect.model.ReleasePeer;
import cn.sytarex.connect.model.RtcRoom;
import cn.sytarex.connect.model.UserLeave;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.tavendo.autobahn.WebSocket;

import org.appspot.apprtc.AppRTCClient;
import org.appspot.apprtc.util.LooperExecutor;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.SessionDescription;

/**
 * Negotiates signaling with the media server over a websocket. To use: create
 * an instance of this object (registering a message handler) and call
 * connectToRoom(). Once the room information is received the
 * onConnectedToRoom() callback with room parameters is invoked. Messages sent
 * before the room is entered are queued and delivered afterwards.
 */

public class WebSocketRTCClient implements AppRTCClient, IWebSocketChannelEvents, IOnlineDefines {

  private static final String LOG_TAG = "WebSocketRTCClient";
  /**
   * Room-level state, kept apart from the channel's own state. Every sender except the
   * ICE-candidate path requires CONNECTED.
   */
  private enum ConnectionState { NEW, CONNECTED,CLOSED, ERROR };
  private final LooperExecutor mExecutor;
  private SignalingEvents events;
  private WebSocketChannelClient mWebSocketClient;
  private ConnectionState mRoomState;
  private RoomInfo mRoomInfo;
  private Gson mGson;
  private User mSelf;
  private boolean mIsAudio; 
  private String mRoomUrl;
  private String mUuid;
  private User mToUserInfo;
  private RtcRoom mRtcRoom;
  /**
   * Set from the ROOM_INFO message. It replaces a connector id of -1 in outgoing offers, answers,
   * ICE candidates and ICE states.
   */
  private int mConnectorId;
  /**
   * A no-argument Handler binds to the Looper of the constructing thread, so the keep-alive timer
   * ticks there rather than on mExecutor.
   */
  private Handler mHandler = new Handler();

  public WebSocketRTCClient(SignalingEvents events, LooperExecutor looperExecutor, User user) {
	  this.events = events;
	  mExecutor = looperExecutor;
	  mRoomState = ConnectionState.NEW;
	  // HTML escaping is disabled so that characters such as < and = in SDP text are written
	  // literally rather than as unicode escapes.
	  mGson = new GsonBuilder().disableHtmlEscaping().create();
	  // Starts the looper thread before anything is posted to it.
	  looperExecutor.requestStart();
	  mSelf = user;
  }
  
  public WebSocketRTCClient(SignalingEvents events, LooperExecutor looperExecutor, User user, String roomUrl,boolean isAudio) {
	  this.events = events;
	  mExecutor = looperExecutor;
	  mRoomState = ConnectionState.NEW;
	  mGson = new GsonBuilder().disableHtmlEscaping().create();
	  looperExecutor.requestStart();
	  mSelf = user;
	  this.mRoomUrl = roomUrl;
	  this.mIsAudio = isAudio;
  }

  /**
   * Asynchronously connect to the room URL using supplied connection
   * parameters. Once connection is established onConnectedToRoom()
   * callback with room parameters is invoked.
   */
  @Override
  public void connectToRoom(RoomInfo connectionParameters) {
	  // Stored on the caller's thread before the post, because EnterRoom and the outgoing offers
	  // and ICE candidates read it later on the looper.
	  this.mRoomInfo = connectionParameters;
	  mExecutor.execute(new Runnable() {
		  @Override
		  public void run() {
			 	connectToRoomInternal(mRoomUrl);
		  }
	  });
  }

  @Override
  public void disconnectFromRoom() {
    mExecutor.execute(new Runnable() {
      @Override
	public void run() {
        disconnectFromRoomInternal();
      }
    });
    mExecutor.requestStop();
  }

  // Connects webSocket; the room is entered once the socket is connected.
  private void connectToRoomInternal(String roomUrl) {
	  // A null or empty room URL falls back to a built-in default.
	  if(TextUtils.isEmpty(roomUrl)) {
		  roomUrl = "wss://media.example:3700/media";
	  }
	  mRoomState = ConnectionState.NEW;
	  // The room is marked CONNECTED before the socket opens. Senders therefore pass their state
	  // check, and their messages wait in the channel queue until enterRoom.
	  mRoomState = ConnectionState.CONNECTED;
	  // Create WebSocket client and connect to WebSocket server.
	  mWebSocketClient = new WebSocketChannelClient(mExecutor, this);
	  mWebSocketClient.connect(roomUrl, null); //null -> String[] protocol
  }
  
  /**
   * Every 14500 ms posts an {"action":"alive"} message to the looper and reschedules itself. The
   * chain stops at the first tick that finds the channel CLOSED; a tick that finds it in ERROR
   * still sends, and the channel drops that message.
   */
  private void keepAlive() {
	  mHandler.postDelayed(new Runnable() {
	
			@Override
			public void run() {
				mExecutor.execute(new Runnable() {
					
					@Override
					public void run() {
						JSONObject json = new JSONObject();
						try {
							json.put("action", "alive");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						mWebSocketClient.send(json.toString());
					}
				});
				if(mWebSocketClient.getState() != WebSocketChannelClient.WebSocketConnectionState.CLOSED) {
					keepAlive();
				}
			}
		}, 14500);
  }

  // Disconnect from room.
  private void disconnectFromRoomInternal() {
    Log.d(LOG_TAG, "Disconnect. Room state: " + mRoomState);
    // Set before closing, so any sender posted afterwards fails its CONNECTED check and goes to
    // reportError.
    mRoomState = ConnectionState.CLOSED;
    if (mWebSocketClient != null) {
    	mWebSocketClient.disconnect();
    }
  }

  /**
   * 发送在线Offer
   */
  @Override
  public void sendOfferSdp(final int connectID, final SessionDescription sdp) {
	  mExecutor.execute(new Runnable() {
		  @Override
		public void run() {
			  if (mRoomState != ConnectionState.CONNECTED) {
				  reportError("Sending offer SDP in non connected state.");
				  return;
			  }
			  MediaOffer mediaBean = new MediaOffer(mRoomInfo,mSelf,sdp.type.canonicalForm(),sdp.description);
			  // Example: with mConnectorId 7 from room info, a call with connectID -1 sends
			  // connector 7, while a call with 3 sends 3.
			  if(connectID == -1) {
				  mediaBean.setConnectorId(mConnectorId);
			  } else {
				  mediaBean.setConnectorId(connectID);
			  }
			  mWebSocketClient.send(mediaBean.toJsonString(mGson));
		  }
	  });
  }
  /***
   * 静音处理
   * @param stopAudio true 静音 false 取消静音
   */
  public void mute(final boolean stopAudio) {
	  mExecutor.execute(new Runnable() {
		  @Override
		public void run() {
			  if (mRoomState != ConnectionState.CONNECTED) {
				  reportError("Sending offer SDP in non connected state.");
				  return;
			  }
			  Mute mute =  new Mute(stopAudio);
			  String jsonString = mute.toJsonString(mGson);
			  mWebSocketClient.send(jsonString);
		  }
	  });
	  
  }
  /**
   * 发送ice状态
   */
  public void sendIceState(final boolean state,final int connectorID) {
	  mExecutor.execute(new Runnable() {
		  @Override
		public void run() {
			  if (mRoomState != ConnectionState.CONNECTED) {
				  reportError("Sending offer SDP in non connected state.");
				  return;
			  }
			  String stateResult ;
			  // The ICE outcome is reported as the string "success" or "failed" together with the
			  // chosen connector id.
			  if(state) {
				  stateResult = "success";
			  } else {
				  stateResult = "failed";
			  }
			  int connectorId = 0;
			  // Same -1 substitution as the offer and answer paths.
			  if(connectorID == -1) {
				  connectorId = mConnectorId;
			  } else {
				  connectorId =connectorID;
			  }
			  IceState iceState = new IceState(stateResult,connectorId);
			  String jsonString = iceState.toJsonString(mGson);
			  mWebSocketClient.send(jsonString);
		  }
	  });
  }
  
  /**
   * 设置全场静音
   */
  public void muteAll(final boolean muteAll) {
	  mExecutor.execute(new Runnable() {
		  @Override
		public void run() {
			  if (mRoomState != ConnectionState.CONNECTED) {
				  reportError("Sending offer SDP in non connected state.");
				  return;
			  }
			  MuteAll muteAllBean = new MuteAll(muteAll);
			  String jsonString = muteAllBean.toJsonString(mGson);
			  mWebSocketClient.send(jsonString);
		  }
	  });
  }
  /**
   * 设置是否关闭所有人的视频
   */
  public void closeVideo(final boolean isCloseVideo) {
	  mExecutor.execute(new Runnable() {
		  @Override
		public void run() {
			  if (mRoomState != ConnectionState.CONNECTED) {
				  reportError("Sending offer SDP in non connected state.");
				  return;
			  }
			  CloseVideo cv = new CloseVideo(isCloseVideo);
			  String jsonString = cv.toJsonString(mGson);
			  mWebSocketClient.send(jsonString);
		  }
	  });
  }
  
  /**
   * 发送在线answer
   */
  @Override
  public void sendAnswerSdp(final int connectID, final SessionDescription sdp) {
    mExecutor.execute(new Runnable() {
      @Override
	public void run() {
        if (mRoomState != ConnectionState.CONNECTED) {
          reportError("Sending offer SDP in non connected state.");
          return;
        }
        // Unlike MediaOffer, the answer carries only the SDP text and the connector id, without
        // room or user info.
        DirectAnswer answer = new DirectAnswer(sdp.description);
        if(connectID == -1) {
        	answer.setConnectorId(mConnectorId);
        } else {
        	answer.setConnectorId(connectID);
        }
        mWebSocketClient.send(answer.toJsonString(mGson));
      }
    });
  }

  @Override
  public void sendLocalIceCandidate(final int connectID, final IceCandidate candidate) {
	  mExecutor.execute(new Runnable() {
		 @Override
		 public void run() {
			  sendLocalIceCandidateInternal(connectID,candidate);
		 }
	 });
  }
  
  /**
   * There is no room-state check here. The channel's state alone decides whether the candidate is
   * queued, sent or dropped.
   */
  private void sendLocalIceCandidateInternal(int connectID, IceCandidate candidate) {
	  cn.sytarex.connect.model.IceCandidate  sendCandidate = new  cn.sytarex.connect.model.IceCandidate();
	  sendCandidate.setRoomInfo(mRoomInfo);
	  sendCandidate.setUserInfo(mSelf);
	  sendCandidate.setCandidate(candidate);
	  if(connectID == -1) {
		 sendCandidate.setConnectorId(mConnectorId);
	  } else {
		 sendCandidate.setConnectorId(connectID);
	  }
	  mWebSocketClient.send(sendCandidate.toJsonString(mGson));
  }

  // --------------------------------------------------------------------
  // WebSocketChannelEvents interface implementation.
  // All events are called by WebSocketChannelClient on a local looper thread
  // (passed to WebSocket client constructor).
  @Override
  public void onWebSocketMessage(final String msg) {
    // Messages arriving while the channel is only CONNECTED, before enterRoom, are forwarded by
    // the channel but discarded here.
    if (mWebSocketClient.getState() != WebSocketChannelClient.WebSocketConnectionState.REGISTERED) {
      Log.e(LOG_TAG, "Got WebSocket message in non registered state.");
      return;
    } 
    Log.e("RTCMsg" ,"GetMessage :" +msg);
    try {
    	JSONObject json = new JSONObject(msg);
    	String action = json.optString("action");
    	// An unknown action gives a null type. The switch is then skipped, but the "message"
    	// handling below still runs.
    	IWebSocketDefines.MsgType messageType = IWebSocketDefines.MsgType.getMsgType(action);
    	if(messageType != null) {
	    	switch (messageType) {
	    		case ROOM_INFO://  第一次连接成功
	    			
	    			// ROOM_INFO replaces mSelf with the server's view of this user and records the
	    			// connector id used for -1 substitutions.
	    			mRtcRoom = mGson.fromJson(msg,RtcRoom.class);
	    			mSelf = mRtcRoom.getSelf();
	    			int connectotId = mRtcRoom.getConnectorId();
	    			mConnectorId = mRtcRoom.getConnectorId();
	    			mToUserInfo = mRtcRoom.getToUserInfo();
	    			events.onConnectedToRoom(mRtcRoom);
	    			events.onConnectedUserStatus(connectotId,mToUserInfo);
	    			break;
	    		case MEDIA_ANSWER://mediaAnswer
	    			MediaAnswer answer = mGson.fromJson(msg,MediaAnswer.class);
	    			// MEDIA_ANSWER and ANSWER both become remote ANSWER descriptions keyed by the
	    			// message's connector id.
	    			SessionDescription sdpAnswerMedia = new SessionDescription(SessionDescription.Type.ANSWER, answer.getSdpAnswer());
	    			events.onRemoteDescription(answer.getConnectorId(),sdpAnswerMedia);
	    			break;
	    		case USER_LEAVE://有人离开时候的消息
	    			UserLeave user = mGson.fromJson(msg,UserLeave.class);
	    			events.onUserLeave(user);
	    			break;
	    		case JOIN_ROOM://有人进来
	    			EnterRoom enterRoom = mGson.fromJson(msg,EnterRoom.class);
	    			events.onUserJoined(enterRoom.getUserInfo());
	    			break;
	    		case ICE_CANDIDATE://serverIce
	    			cn.sytarex.connect.model.IceCandidate serverIceCandidate = mGson.fromJson(msg,cn.sytarex.connect.model.IceCandidate.class);
	                events.onRemoteCandidate(serverIceCandidate.getConnectorId(),serverIceCandidate.getIceCandidate());
	    			break;
	    		case ANSWER:
	    			Answer ans = mGson.fromJson(msg,Answer.class);
	    			SessionDescription sdpAnswer = new SessionDescription(SessionDescription.Type.ANSWER, ans.getSdpAnswer());
	    			events.onRemoteDescription(ans.getConnectorId(),sdpAnswer);
	    			break;
	    		case DIRECT_OFFERS:
	    			DirectOffer directOffer = mGson.fromJson(msg,DirectOffer.class);
	    			// A direct offer from the remote side is delivered as an OFFER, which the
	    			// listener must answer through sendAnswerSdp.
	    			SessionDescription offerSdp = new SessionDescription(SessionDescription.Type.OFFER,directOffer.offer.sdp);
	    			events.onRemoteDescription(directOffer.getConnectorId(),offerSdp);
	    			break;
	    		case RELEASE_PEER:
	    			ReleasePeer peer = mGson.fromJson(msg,ReleasePeer.class);
	    			events.onPeerClosed(peer.getConnectorId());
	    			break;
	    		default:
	    			break;
	    	}
    	}
    	
    	//判断是否是message类型的消息
    	if(TextUtils.equals("message", action)) {
    		String type = json.optString("type");
    		if(TextUtils.equals("uuid", type)) {
    			String uuid = json.optString("data");
    			if(!TextUtils.isEmpty(uuid)) {
    				// An empty uuid leaves the previously stored one in place.
    				mUuid = uuid;
    			}
    		} else if(TextUtils.equals("stateChange", type)) {
	    		Message message = mGson.fromJson(msg,Message.class);
	    		Message.Data data = message.getData();
	    		String uuid = data.getUuid();
	    		boolean mute = data.getMute();
	    		boolean vidoe = data.getVideo();
	    		events.onChangeMuteStatus(uuid,mute,vidoe);
    		} else if(TextUtils.equals("muteAll", type)) {
    			Message message = mGson.fromJson(msg,Message.class);
    			Message.Data data = message.getData();
    			String uuid = data.getUuid();
	    		// A muteAll that carries our own uuid is ignored, and so is one with mute false.
	    		// If both uuids are null, TextUtils.equals treats them as equal, so the message is
	    		// also ignored.
	    		if(!TextUtils.equals(uuid, mUuid)) {
	    			if(data.getMute()) {
		    			String name = data.getUserInfo().getName();
		    			events.onMuteAll(name);
	    			}
	    		}
    		}
    	}
    	
	} catch (JSONException e) {
		// Malformed text fails at the JSONObject constructor and is reported once through
		// reportError.
		reportError("WebSocket message JSON parsing error: " + e.toString());
	}
  }

  @Override
  public void onWebSocketClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
	  // Every close is forwarded as onChannelClose, whatever its code or reason.
	  events.onChannelClose();
  }

  @Override
  public void onWebSocketError(final String description) {
    reportError("WebSocket error: " + description);
  }

  @Override
  public void onWebSocketConnected() {
	  // Each connection starts its own keep-alive chain on mHandler.
	  keepAlive();
	  mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				EnterRoom enterRoom = new EnterRoom(mRoomInfo, mSelf);
				if(mIsAudio) {
					enterRoom.roomInfo.setType("4");
				}
				String msg = enterRoom.toJsonString(mGson);
				Log.e( "RTCMsg",msg);
				// Registers the channel, which then flushes every offer, candidate or control
				// message queued before registration.
				mWebSocketClient.enterRoom(msg);
			}
		});
  }
  
  // --------------------------------------------------------------------
  // Helper functions.
  private void reportError(final String errorMessage) {
    // Like the channel's reportError, this may be called from any thread. Only the first error
    // reaches onChannelError until the state leaves ERROR.
    Log.e(LOG_TAG, errorMessage);
    mExecutor.execute(new Runnable() {
      @Override
	public void run() {
        if (mRoomState != ConnectionState.ERROR) {
          mRoomState = ConnectionState.ERROR;
          events.onChannelError(errorMessage);
        }
      }
    });
  }

}
