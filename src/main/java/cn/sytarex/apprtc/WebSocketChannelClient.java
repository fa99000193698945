/*
 * Wraps an autobahn WebSocketConnection in a small state machine: NEW, CONNECTED, REGISTERED,
 * CLOSED, ERROR. Its public mutating methods must run on the looper thread of the given
 * LooperExecutor. The inner observer's callbacks arrive on the library's thread, so they post each
 * state change and event onto that looper. Text passed to send() before enterRoom is queued and
 * then flushed once enterRoom writes the registration message and moves to REGISTERED. disconnect
 * closes the socket from CONNECTED, REGISTERED or ERROR and leaves the client CLOSED.
 */
package cn.sytarex.apprtc;

import android.util.Log;

import de.tavendo.autobahn.WebSocket;
import de.tavendo.autobahn.WebSocketConnection;
import de.tavendo.autobahn.WebSocketConnectionHandler;
import de.tavendo.autobahn.WebSocketOptions;

import java.net.URI;
import java.util.LinkedList;

import org.appspot.apprtc.util.LooperExecutor;

public class WebSocketChannelClient {
  private static final int CLOSE_TIMEOUT = 1000;
  private static final String LOG_TAG = "PCRTCClient";
  private static final String DISCONNECT_REASON_MANUAL_CLOSE = "manual_close";
  private final LooperExecutor mLooperExecutor;
  private final IWebSocketChannelEvents mWebSocketChannelEvents;
  private WebSocketConnection mWebSocketConnection;
  /**
   * Holds messages handed to send() while the state is NEW or CONNECTED. It is only touched on the
   * looper thread and is drained by enterRoom.
   */
  private final LinkedList<String> mWebSocketSendQueue;
  private WebSocketObserver mWebSocketObserver;
  private String mWebSocketServerUrl;
  /**
   * Written on the looper thread, either directly by the public methods or by runnables that the
   * observer callbacks post. getState reads it from any thread.
   */
  private WebSocketConnectionState mWebSocketConnectionState;
  final private Object mCloseEventLock = new Object();

  public static enum WebSocketConnectionState {
    NEW,CONNECTED,
    REGISTERED,
    CLOSED,
    ERROR;
  }

  public WebSocketChannelClient(LooperExecutor looperExecutor, IWebSocketChannelEvents events) {
    mLooperExecutor = looperExecutor;
    mWebSocketChannelEvents = events;
    mWebSocketSendQueue = new LinkedList<String>();
    mWebSocketConnectionState = WebSocketConnectionState.NEW;
  }

  public WebSocketConnectionState getState() {
    return mWebSocketConnectionState;
  }

  /**
   * Works only from NEW, so a second call logs and returns. The state stays NEW until onOpen posts
   * CONNECTED. A bad URI or a failed connect is caught and sent to reportError, which moves the
   * client to ERROR.
   */
  public void connect(final String wsUrl, final String[] protocol) {
    checkIfCalledOnValidThread();
    if (mWebSocketConnectionState != WebSocketConnectionState.NEW) {
      Log.e("PCRTCClient", "WebSocket is already connected.");
      return;
    }
    mWebSocketServerUrl = wsUrl;
    Log.d("PCRTCClient", "Connecting WebSocket to: " + wsUrl);
    mWebSocketConnection = new WebSocketConnection();
    mWebSocketObserver = new WebSocketObserver();
    try {
    	mWebSocketConnection.connect(new URI(mWebSocketServerUrl), protocol, mWebSocketObserver, new WebSocketOptions());
    } catch (Exception e) {
      reportError("WebSocket connection error: " + e.getMessage());
    }
  }

  /**
   * 连接到房间
   * @param message 进入房间的消息
   */
  public void enterRoom(String message) {
    // Requires CONNECTED. In any other state the registration message is logged and dropped, not
    // queued.
    checkIfCalledOnValidThread();
    if (mWebSocketConnectionState != WebSocketConnectionState.CONNECTED) {
      Log.w("PCRTCClient", "WebSocket register() in state " + mWebSocketConnectionState);
      return;
    }
    mWebSocketConnection.sendTextMessage(message);
    
    // REGISTERED is set before the flush so that each send() in the loop takes the direct-write
    // branch. Otherwise it would re-add to the list being iterated and throw
    // ConcurrentModificationException.
    mWebSocketConnectionState = WebSocketConnectionState.REGISTERED;
    // Send any previously accumulated messages.
    for (String sendMessage : mWebSocketSendQueue) {
      send(sendMessage);
    }
    mWebSocketSendQueue.clear();
  }

  public void send(String message) {
	  Log.e( "RTCMsg"," SendMessage :" + message);
    checkIfCalledOnValidThread();
    
    // NEW and CONNECTED queue the message, ERROR and CLOSED log and drop it, and only REGISTERED
    // writes to the socket.
    switch (mWebSocketConnectionState) {
    	case NEW:
	    case CONNECTED:
	      // Store outgoing messages and send them after websocket client
	      // is registered.
	      Log.d("PCRTCClient", "WS ACC: " + message);
	      mWebSocketSendQueue.add(message);
	      return;
	    case ERROR:
	    case CLOSED:
	    	Log.e("PCRTCClient", "WebSocket send() in error or closed state : " + message);
	    	return;
	    case REGISTERED:
	    	mWebSocketConnection.sendTextMessage(message);
	    	break;
	    default:
    		break;
    }
  }

  public void disconnect() {
    checkIfCalledOnValidThread();
    Log.d("PCRTCClient", "Disonnect WebSocket. State: " + mWebSocketConnectionState);
    // Demoting REGISTERED lets the single branch below close it too. In NEW or CLOSED nothing is
    // closed and the state is left as it was.
    if (mWebSocketConnectionState == WebSocketConnectionState.REGISTERED) {
      mWebSocketConnectionState = WebSocketConnectionState.CONNECTED;
    }
    // Close WebSocket in CONNECTED or ERROR states only.
    if (mWebSocketConnectionState == WebSocketConnectionState.CONNECTED
        || mWebSocketConnectionState == WebSocketConnectionState.ERROR) {
      mWebSocketConnection.disconnect();
      // After the graceful disconnect request, failConnection forces the underlying connection
      // down.
      tryInternalDisconnect();
      // A close callback processed on the looper after this point finds CLOSED, so a manual
      // disconnect does not reach onWebSocketClose.
      mWebSocketConnectionState = WebSocketConnectionState.CLOSED;
    }
    Log.d("PCRTCClient", "Disonnecting WebSocket done.");
  }
  
  // 强制断开底层Socket连接
  private void tryInternalDisconnect() {
	// Exceptions are logged and swallowed so that disconnect still reaches the CLOSED assignment.
	try {
		mWebSocketConnection.failConnection(
		        WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification.PROTOCOL_ERROR, "Close connection");
	} catch (Exception exc) {
		Log.e(LOG_TAG,"tryInternalDisconnection",exc);
	}
  }
  
  /**
   * Safe to call from any thread because the transition runs on the looper. Only the first error
   * reaches the listener; repeats are ignored while the state stays ERROR.
   */
  private void reportError(final String errorMessage) {
    Log.e("PCRTCClient", errorMessage);
    mLooperExecutor.execute(new Runnable() {
      @Override
	public void run() {
        if (mWebSocketConnectionState != WebSocketConnectionState.ERROR) {
          mWebSocketConnectionState = WebSocketConnectionState.ERROR;
          mWebSocketChannelEvents.onWebSocketError(errorMessage);
        }
      }
    });
  }

  /**
   * Called at the top of connect, enterRoom, send and disconnect; getState skips it.
   */
  private void checkIfCalledOnValidThread() {
    if (!mLooperExecutor.checkOnLooperThread()) {
      throw new IllegalStateException("WebSocket method is not called on valid thread");
    }
  }

  /**
   * Library callbacks run off the looper, so each one re-posts its work to mLooperExecutor instead
   * of touching the state directly.
   */
  private class WebSocketObserver extends WebSocketConnectionHandler {
    @Override
    public void onOpen() {
      Log.d("PCRTCClient", "WebSocket connection opened to: " + mWebSocketServerUrl);
      mLooperExecutor.execute(new Runnable() {
        @Override
		public void run() {
          // CONNECTED is set before the listener runs, so a listener that calls enterRoom passes
          // its state check.
          mWebSocketConnectionState = WebSocketConnectionState.CONNECTED;
          mWebSocketChannelEvents.onWebSocketConnected();
        }
      });
    }

    @Override
    public void onTextMessage(String payload) {
      final String message = payload;
      Log.d("PCRTCClient", "WSS->C: " + payload);
      mLooperExecutor.execute(new Runnable() {
    	  @Override
		public void run() {
    		  // Messages that arrive after close or error are dropped. In CONNECTED they are
    		  // forwarded even before registration.
    		  if (mWebSocketConnectionState == WebSocketConnectionState.CONNECTED
    				  || mWebSocketConnectionState == WebSocketConnectionState.REGISTERED) {
    			  mWebSocketChannelEvents.onWebSocketMessage(message);
    		  }
    	  }
      });
    }

    @Override
    public void onClose(WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification code, String reason) {
      Log.d("PCRTCClient", "WebSocket connection closed. Code: " + code + ". Reason: " + reason + ". State: "
    		  + mWebSocketConnectionState);
      // Wakes any thread waiting on the close lock as soon as the library reports the close.
      synchronized (mCloseEventLock) {
        mCloseEventLock.notify();
      }
      final WebSocket.WebSocketConnectionObserver.WebSocketCloseNotification finalCode = code;
      final String finalReason = reason;
      mLooperExecutor.execute(new Runnable() {
    	  @Override
		public void run() {
    		  // The listener hears about a close at most once per entry into CLOSED.
    		  if (mWebSocketConnectionState != WebSocketConnectionState.CLOSED) {
    			  mWebSocketConnectionState = WebSocketConnectionState.CLOSED;
    			  mWebSocketChannelEvents.onWebSocketClose(finalCode, finalReason);
    		  }
    	  }
      });
    }
    /**
     * Raw and binary frames are ignored; only text payloads are handled.
     */
    @Override
    public void onRawTextMessage(byte[] payload) {}

    @Override
    public void onBinaryMessage(byte[] payload) {}
  }
}
