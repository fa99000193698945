/*
 * Stands in for the two signalling servers that /service/room/get names (StubServer.JANUS_URL and
 * MEDIA_URL), which can't be had here:
 *  - /janus: the Janus gateway with its audiobridge plugin, as cn.sytarex.connect.
 *    JanusWebsocketRtcClient speaks to it (create, attach, message join/configure/leave, trickle,
 *    keepalive; "joined"/"event"/"leaving" events with participants {id, display, muted}, and the
 *    app's "mute"/"mute_all" actions with oper_uid);
 *  - /media: the media server of cn.sytarex.apprtc.WebSocketRTCClient (enterRoom -> roomInfo,
 *    mediaOffer -> mediaAnswer plus a server candidate, commingRoom, releasePeer and userLeave to the
 *    others).
 * A small working WebSocket server (org.java_websocket) on this machine, started by StubServer.
 * Any numeric room is made on first join. No media flows: an SDP answer is text built from the
 * offer's media lines, and candidates the clients trickle are taken and not used.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class SignalServer extends WebSocketServer {
    private static final String TAG = "SignalServer";
    public static final int PORT = 8054;
    private static final String PATH_JANUS = "/janus";

    /** One connection: a Janus participant or a media-server member. */
    static class Peer {
        String room;
        long session, handle, id;
        String display;
        boolean muted;
        JsonObject user;
    }

    private final CountDownLatch mStarted = new CountDownLatch(1);
    private final Map<String, List<WebSocket>> mRooms = new HashMap<>();
    private long mNextId = 1;

    private SignalServer(int port) {
        super(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        setReuseAddr(true);
    }

    public static SignalServer start(int port) throws InterruptedException {
        SignalServer server = new SignalServer(port);
        server.start();
        server.mStarted.await(5, TimeUnit.SECONDS);
        return server;
    }

    @Override
    public void onStart() {
        mStarted.countDown();
    }

    @Override
    public synchronized void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Peer());
    }

    @Override
    public synchronized void onMessage(WebSocket conn, String message) {
        JsonObject msg = JsonParser.parseString(message).getAsJsonObject();
        if (PATH_JANUS.equals(conn.getResourceDescriptor())) {
            onJanus(conn, conn.<Peer>getAttachment(), msg);
        } else {
            onMedia(conn, conn.<Peer>getAttachment(), msg);
        }
    }

    @Override
    public synchronized void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Peer peer = conn.getAttachment();
        if (peer != null && peer.room != null) {
            leave(conn, peer);
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.out.println(TAG + ": " + ex);
        mStarted.countDown();
    }

    /* ---------- Janus audiobridge ---------- */

    private void onJanus(WebSocket conn, Peer peer, JsonObject msg) {
        String janus = msg.get("janus").getAsString();
        String transaction = msg.has("transaction") ? msg.get("transaction").getAsString() : null;
        if ("create".equals(janus) || "attach".equals(janus)) {
            // One connection holds a single session and a single handle, so a second create or
            // attach replaces the stored id, whereas Janus lets one connection keep several of
            // each.
            long id = mNextId++;
            if ("create".equals(janus)) {
                peer.session = id;
            } else {
                peer.handle = id;
            }
            // In this stub, the reply to create also carries session_id, because peer.session is
            // set just before it is built; Janus gives the new id only under data. Attach does not
            // check which plugin is named, so every handle behaves as the audiobridge, whereas
            // Janus attaches to the named plugin and rejects an unknown one.
            JsonObject reply = janusReply("success", peer, transaction);
            JsonObject data = new JsonObject();
            data.addProperty("id", id);
            reply.add("data", data);
            conn.send(reply.toString());
            return;
        }
        // keepalive, trickle and every plugin message are acknowledged first.
        conn.send(janusReply("ack", peer, transaction).toString());
        // In this stub, a keepalive is only acknowledged and no session ever expires, whereas
        // Janus destroys a session that sends nothing within its timeout.
        if (!"message".equals(janus)) {
            return;
        }
        JsonObject body = msg.getAsJsonObject("body");
        String request = body.get("request").getAsString();
        JsonObject data = new JsonObject();
        if ("join".equals(request)) {
            peer.room = PATH_JANUS + "/" + body.get("room").getAsLong();
            peer.id = mNextId++;
            peer.display = body.get("display").getAsString();
            List<WebSocket> members = members(peer.room);
            data.addProperty("audiobridge", "joined");
            data.addProperty("id", peer.id);
            data.add("participants", participants(members));
            members.add(conn);
            JsonObject joined = new JsonObject();
            joined.addProperty("audiobridge", "joined");
            joined.add("participants", participants(Collections.singletonList(conn)));
            toOthers(conn, joined);
        } else if ("configure".equals(request) && peer.room != null) {
            data.addProperty("audiobridge", "event");
            data.addProperty("result", "ok");
            if (body.has("muted") && body.get("muted").getAsBoolean() != peer.muted) {
                peer.muted = body.get("muted").getAsBoolean();
                toOthers(conn, update(participants(Collections.singletonList(conn)), "mute", peer));
            }
            if (body.has("mute_all")) {
                boolean muteAll = body.get("mute_all").getAsBoolean();
                for (WebSocket member : members(peer.room)) {
                    if (member != conn) {
                        member.<Peer>getAttachment().muted = muteAll;
                    }
                }
                toOthers(conn, update(participants(members(peer.room)), muteAll ? "mute_all" : "unmute_all", peer));
            }
        } else if ("leave".equals(request) && peer.room != null) {
            data.addProperty("audiobridge", "left");
            data.addProperty("id", peer.id);
            leave(conn, peer);
        } else {
            data.addProperty("audiobridge", "event");
            // The error has only text here; the audiobridge plugin also sends an error_code with
            // it.
            data.addProperty("error", "no such room or request: " + request);
        }
        JsonObject event = janusReply("event", peer, transaction);
        event.addProperty("sender", peer.handle);
        event.add("plugindata", pluginData(data));
        // Only configure puts result into data, so an offer sent with join gets no answer in this
        // stub, whereas the audiobridge plugin answers an offer that comes with either request.
        if (msg.has("jsep") && data.has("result")) {
            JsonObject jsep = new JsonObject();
            jsep.addProperty("type", "answer");
            jsep.addProperty("sdp", answer(msg.getAsJsonObject("jsep").get("sdp").getAsString()));
            event.add("jsep", jsep);
        }
        conn.send(event.toString());
    }

    private static JsonObject janusReply(String janus, Peer peer, String transaction) {
        JsonObject reply = new JsonObject();
        reply.addProperty("janus", janus);
        if (peer.session > 0) {
            reply.addProperty("session_id", peer.session);
        }
        if (transaction != null) {
            reply.addProperty("transaction", transaction);
        }
        return reply;
    }

    private static JsonObject pluginData(JsonObject data) {
        JsonObject plugin = new JsonObject();
        plugin.addProperty("plugin", "janus.plugin.audiobridge");
        plugin.add("data", data);
        return plugin;
    }

    private static JsonArray participants(List<WebSocket> members) {
        JsonArray list = new JsonArray();
        for (WebSocket member : members) {
            Peer p = member.getAttachment();
            JsonObject item = new JsonObject();
            item.addProperty("id", p.id);
            item.addProperty("display", p.display);
            item.addProperty("muted", p.muted);
            list.add(item);
        }
        return list;
    }

    private static JsonObject update(JsonArray participants, String action, Peer by) {
        JsonObject data = new JsonObject();
        data.addProperty("audiobridge", "event");
        data.add("participants", participants);
        data.addProperty("action", action);
        data.addProperty("oper_uid", String.valueOf(by.id));
        return data;
    }

    /* ---------- media server ---------- */

    private void onMedia(WebSocket conn, Peer peer, JsonObject msg) {
        String action = msg.get("action").getAsString();
        JsonObject reply = new JsonObject();
        if ("enterRoom".equals(action)) {
            JsonObject roomInfo = msg.getAsJsonObject("roomInfo");
            peer.room = "/media/" + roomInfo.get("id").getAsString();
            peer.id = mNextId++;
            peer.user = msg.getAsJsonObject("userInfo");
            // The server answers every member's offer, so each one offers.
            JsonObject self = peer.user.deepCopy();
            self.addProperty("role", "offer");
            JsonArray users = new JsonArray();
            for (WebSocket member : members(peer.room)) {
                users.add(member.<Peer>getAttachment().user);
            }
            reply.addProperty("action", "roomInfo");
            reply.addProperty("code", "0");
            reply.addProperty("connectorId", peer.id);
            reply.addProperty("role", "offer");
            reply.add("self", self);
            reply.add("userList", users);
            reply.add("roomInfo", roomInfo);
            conn.send(reply.toString());
            JsonObject coming = new JsonObject();
            coming.addProperty("action", "commingRoom");
            coming.add("roomInfo", roomInfo);
            coming.add("userInfo", peer.user);
            toOthers(conn, coming);
            members(peer.room).add(conn);
        } else if ("mediaOffer".equals(action) && peer.room != null) {
            reply.addProperty("action", "mediaAnswer");
            reply.addProperty("connectorId", peer.id);
            reply.addProperty("sdpAnswer", answer(msg.getAsJsonObject("sdpOffer").get("sdp").getAsString()));
            conn.send(reply.toString());
            JsonObject candidate = new JsonObject();
            candidate.addProperty("candidate", "candidate:1 1 udp 2122260223 127.0.0.1 9 typ host");
            candidate.addProperty("sdpMid", "audio");
            candidate.addProperty("sdpMLineIndex", 0);
            JsonObject ice = new JsonObject();
            ice.addProperty("action", "iceCandidate");
            ice.addProperty("connectorId", peer.id);
            ice.add("candidate", candidate);
            conn.send(ice.toString());
        }
        // "iceCandidate" from a client and the "alive" keepalive need no answer.
    }

    /* ---------- rooms ---------- */

    private List<WebSocket> members(String room) {
        List<WebSocket> members = mRooms.get(room);
        if (members == null) {
            members = new ArrayList<>();
            mRooms.put(room, members);
        }
        return members;
    }

    /** Sends a Janus plugin event (data) or a media-server message to everyone else in the room. */
    private void toOthers(WebSocket from, JsonObject message) {
        for (WebSocket member : members(from.<Peer>getAttachment().room)) {
            if (member == from || !member.isOpen()) {
                continue;
            }
            JsonElement out = message;
            if (message.has("audiobridge")) {
                Peer to = member.getAttachment();
                message.addProperty("room", Long.parseLong(to.room.substring(PATH_JANUS.length() + 1)));
                JsonObject event = janusReply("event", to, null);
                event.addProperty("sender", to.handle);
                event.add("plugindata", pluginData(message));
                out = event;
            }
            member.send(out.toString());
        }
    }

    private void leave(WebSocket conn, Peer peer) {
        JsonObject message = new JsonObject();
        if (peer.room.startsWith(PATH_JANUS)) {
            message.addProperty("audiobridge", "event");
            message.addProperty("leaving", peer.id);
            toOthers(conn, message);
        } else {
            message.addProperty("action", "releasePeer");
            message.addProperty("connectorId", peer.id);
            toOthers(conn, message);
            JsonArray list = new JsonArray();
            for (WebSocket member : members(peer.room)) {
                if (member != conn) {
                    list.add(member.<Peer>getAttachment().user);
                }
            }
            JsonObject info = new JsonObject();
            info.add("uid", peer.user.get("user_id"));
            info.add("list", list);
            info.add("leaveUser", peer.user);
            JsonObject left = new JsonObject();
            left.addProperty("action", "userLeave");
            left.add("user_info", info);
            toOthers(conn, left);
        }
        members(peer.room).remove(conn);
        peer.room = null;
    }

    /** An SDP answer to the offer: a session of this server with the offer's media sections. */
    private String answer(String offer) {
        StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(mNextId++)
                .append(" 2 IN IP4 127.0.0.1\r\ns=" + TAG + "\r\nt=0 0\r\n");
        for (String line : offer.split("\r\n")) {
            if (line.startsWith("m=") || line.startsWith("c=") || line.startsWith("a=")) {
                sdp.append(line).append("\r\n");
            }
        }
        return sdp.toString();
    }
}
