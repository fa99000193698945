/*
 * Exercises the in-meeting screen under Robolectric against the stub server, with Peer, a second
 * WebSocket client, playing another participant. This lets the tests see the signalling the app
 * sends and make it react. Each test registers a user, creates an instant meeting from the home
 * screen with createFromHome, and builds VideoConversationActivity from the intent that click
 * started. It then works the audio and video calls, chat, sharing or inviting. Users the app logs
 * in as go through the app's ServiceCaller, while other users are registered through a separate
 * SytarexApi client.
 */
package cn.sytarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.FileOutputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.sytarex.banhui.MainActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.RtcFragment;
import cn.sytarex.connect.AudioRtcFragment;
import cn.sytarex.connect.Chat;
import cn.sytarex.connect.IChatDefines;
import cn.sytarex.connect.OrbitAudioRtcFragment;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.push.PushMessage;
import cn.sytarex.support.GsonHelper;
import stubserver.StubServer;

/** J22–J26: in the meeting screen (issue 10), against the stubs/ server and its signalling replacements. */
@RunWith(RobolectricTestRunner.class)
public class MeetingJobsTest {
    private static final String PASSWORD = "secret1";
    /**
     * Seeds the four-digit tail of each new phone number, e.g. 37 gives 13700000037; newPhone
     * counts it up and keeps it below 10000.
     */
    private static int sPhone = (int) (System.nanoTime() % 10000);

    @Before
    public void setUp() {
        AppDriver.server();
    }

    /**
     * Peer joins the audio room first and sees it empty; the app then joins and each side sees the
     * other's display name. The mute button sends a mute action with muted set to true. Hanging up
     * finishes the screen, and the peer sees the app's participant leave.
     */
    @Test
    public void j22_audioMeeting_twoClientsSeeEachOther_muteAndLeave() throws Exception {
        signUp("王五");
        Intent intent = createFromHome(R.id.create_audio);
        assertEquals("janus", intent.getStringExtra(IOnlineDefines.SERVER_TYPE));
        Peer other = new Peer(intent.getStringExtra("media_server"));
        // The room ID is written unquoted as a JSON number, and display is itself a JSON string,
        // so it is escaped twice.
        other.send("{\"janus\":\"message\",\"transaction\":\"j\",\"body\":{\"request\":\"join\",\"room\":"
                + intent.getStringExtra(IOnlineDefines.EXTRA_ROOMID) + ",\"display\":\"{\\\"name\\\":\\\"赵六\\\"}\"}}");
        // The answer to the peer's own join lists no participants, since the app has not entered
        // yet.
        assertEquals("joined", other.await("\"participants\":[]").getAsJsonObject("plugindata")
                .getAsJsonObject("data").get("audiobridge").getAsString());

        ActivityController<VideoConversationActivity> vca = Robolectric.buildActivity(VideoConversationActivity.class, intent).setup();
        assertTrue(fragment(vca) instanceof AudioRtcFragment);
        JsonObject joined = other.await("王五").getAsJsonObject("plugindata").getAsJsonObject("data");
        // The app's participant ID from this event is the one the leave message must carry.
        String appId = joined.getAsJsonArray("participants").get(0).getAsJsonObject().get("id").getAsString();
        View root = vca.get().getWindow().getDecorView();
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(root).contains("赵六"), 10000));

        shown(root, R.id.is_mute).performClick();
        JsonObject mute = other.await("\"action\":\"mute\"").getAsJsonObject("plugindata").getAsJsonObject("data");
        assertTrue(mute.getAsJsonArray("participants").get(0).getAsJsonObject().get("muted").getAsBoolean());

        vca.get().findViewById(R.id.action_hang_up).performClick();
        assertTrue(vca.get().isFinishing());
        // The rest of the lifecycle runs before waiting for the leave.
        vca.pause().stop().destroy();
        assertEquals(appId, other.await("leaving").getAsJsonObject("plugindata").getAsJsonObject("data")
                .get("leaving").getAsString());
        other.close();
    }

    /**
     * A video meeting opens RtcFragment, and once connected the own picture shrinks. A peer
     * entering with type "1" is sent a user list that includes the app's user, the app toasts the
     * join, and hanging up reaches the peer as userLeave. With the stub server's audio server
     * switched by a system property, an audio room opens OrbitAudioRtcFragment and enters as type
     * "4".
     */
    @Test
    public void j23_videoMeeting_offerAnswerSecondClientHangUp_otherAudioServer() throws Exception {
        User me = signUp("孙七");
        Intent intent = createFromHome(R.id.create_video);
        ActivityController<VideoConversationActivity> vca = Robolectric.buildActivity(VideoConversationActivity.class, intent).setup();
        assertTrue(fragment(vca) instanceof RtcFragment);
        View local = vca.get().findViewById(R.id.local_video_view);
        // Once the server has answered the offer the call is connected and the own picture shrinks to a corner.
        assertTrue(AppDriver.waitFor(() -> local.getWidth() > 0 && local.getWidth() < vca.get().findViewById(R.id.local_video_layout).getWidth() / 2, 10000));

        Peer other = new Peer(StubServer.MEDIA_URL);
        other.send(enterRoom(intent.getStringExtra(IOnlineDefines.EXTRA_ROOMID), "1", "周八"));
        assertTrue(other.await("roomInfo").getAsJsonArray("userList").toString().contains(me.getID()));
        // The expected toast is formatted with the peer's name through the same resource the app
        // uses.
        assertTrue(AppDriver.waitFor(() -> str(R.string.toast_user_joined, "周八").equals(ShadowToast.getTextOfLatestToast()), 10000));

        vca.get().findViewById(R.id.action_hang_up).performClick();
        vca.pause().stop().destroy();
        assertTrue(other.await("userLeave").toString().contains(me.getID()));

        // An audio room on a server other than Janus runs the same media-server call, entered as audio.
        System.setProperty("stubserver.audio_server", "media");
        Intent audio;
        try {
            audio = createFromHome(R.id.create_audio);
        } finally {
            System.clearProperty("stubserver.audio_server");
        }
        // The peer enters first, and the app's later entry is expected to report room type "4".
        other.send(enterRoom(audio.getStringExtra(IOnlineDefines.EXTRA_ROOMID), "4", "周八"));
        ActivityController<VideoConversationActivity> orbit = Robolectric.buildActivity(VideoConversationActivity.class, audio).setup();
        assertTrue(fragment(orbit) instanceof OrbitAudioRtcFragment);
        assertEquals("4", other.await("commingRoom").getAsJsonObject("roomInfo").get("type").getAsString());
        orbit.pause().stop().destroy();
        other.close();
    }

    /**
     * Chat rejects a whitespace-only message with a toast. A real message clears the input and
     * shows in the list, below the system notice at its head.
     */
    @Test
    public void j24_chat_sendShowsInList_emptyMessageToasts() {
        signUp("吴九");
        VideoConversationActivity vca = Robolectric.buildActivity(VideoConversationActivity.class,
                createFromHome(R.id.create_audio)).setup().get();
        vca.findViewById(R.id.action_chat).performClick();
        EditText input = vca.findViewById(R.id.input);
        input.setText("  ");
        vca.findViewById(R.id.send).performClick();
        assertEquals(str(R.string.error_message_empty), ShadowToast.getTextOfLatestToast());

        input.setText("大家好");
        vca.findViewById(R.id.send).performClick();
        // The cleared input shows the message was accepted for sending.
        assertEquals("", input.getText().toString());
        View list = vca.findViewById(R.id.chat_container).findViewById(android.R.id.list);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("大家好"), 10000));
        // The system notice heads the list.
        assertTrue(AppDriver.texts(list).startsWith(str(R.string.system_send_dec_content)));
    }

    /**
     * A document stored on the stub server, a picked picture, a typed web address and the
     * whiteboard are each shared into the chat. The web address and the board also open the viewer
     * at once, and tapping each one's chat item opens the viewer at its address.
     */
    @Test
    public void j25_shareFilePictureWebBoard_chatItemsOpenTheViewer() throws Exception {
        String phone = newPhone();
        signUp(phone, "郑十");
        // Stored under the phone number the user registers with, so the file picker lists it.
        StubServer.addDocument(phone, "方案.pdf", "%PDF-1.4".getBytes());
        Intent intent = createFromHome(R.id.create_video);
        String room = intent.getStringExtra(IOnlineDefines.EXTRA_ROOMID);
        VideoConversationActivity vca = Robolectric.buildActivity(VideoConversationActivity.class, intent).setup().get();
        vca.findViewById(R.id.action_chat).performClick();
        ListView list = vca.findViewById(R.id.chat_container).findViewById(android.R.id.list);

        vca.findViewById(R.id.action_share_file).performClick();
        View fileRow = vca.findViewById(R.id.file_container);
        assertTrue(AppDriver.waitFor(() -> shown(fileRow, R.id.bg_select_file) != null, 10000));
        shown(fileRow, R.id.bg_select_file).performClick();
        clickText(latestDialog(), R.string.action_confirm);
        // The file row empties once the chosen file has been shared.
        assertTrue(AppDriver.waitFor(() -> ((ViewGroup) fileRow).getChildCount() == 0, 5000));
        // The viewer address holds the file name URL-encoded.
        assertTrue(openChatItem(list, "pdf").contains(Uri.encode("方案.pdf")));

        java.io.File picture = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");
        // An 8 by 8 JPEG in the cache directory serves as the picked picture.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(picture));
        vca.findViewById(R.id.action_share_picture).performClick();
        // Robolectric starts no gallery, so the pick is answered directly with the picture's file
        // URI.
        shadowOf(vca).receiveResult(shadowOf(vca).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        Activity upload = AppDriver.followNext(5000);
        // The confirm tap sits inside the poll, so it repeats each round until the upload screen
        // finishes.
        assertTrue(AppDriver.waitFor(() -> {
            upload.findViewById(R.id.do_confirm).performClick();
            return upload.isFinishing();
        }, 10000));
        // The picture's item opens the viewer under the URI_VIEW_JUST_PDF prefix.
        assertTrue(openChatItem(list, "picture").startsWith(IChatDefines.URI_VIEW_JUST_PDF));

        vca.findViewById(R.id.action_share_web).performClick();
        Dialog web = latestDialog();
        // Every EditText in the web dialog gets the address, so the step does not depend on the
        // field's ID.
        for (View v : all(web.getWindow().getDecorView())) {
            if (v instanceof EditText) {
                ((EditText) v).setText("https://www.example.com/a");
            }
        }
        clickText(web, R.string.action_confirm);
        assertEquals("https://www.example.com/a", viewerUrl());
        assertEquals("https://www.example.com/a", openChatItem(list, "url"));

        vca.findViewById(R.id.action_share_board).performClick();
        // The board's address is URI_VIEW_BOARD followed by the room ID.
        assertEquals(IChatDefines.URI_VIEW_BOARD + room, viewerUrl());
        assertEquals(IChatDefines.URI_VIEW_BOARD + room, openChatItem(list, "whiteboard"));
    }

    /**
     * The friend and the inviter are registered through separate API clients, and the inviter adds
     * the friend as a contact on the server; the device holds one unregistered number. The invite
     * screen is launched once per share row. Other apps get a send intent with the room in its
     * text, a ticked contact gets exactly one "call" push naming room and inviter, and a ticked
     * unregistered number gets an SMS invite recorded as "invited".
     */
    @Test
    public void j26_inviteIntoMeeting_contactsGetCallPush_shareApps_noneTickedToasts() throws Exception {
        String friend = register(newPhone(), "冯二").getUserInfo().data.user.getID();
        String phone = newPhone();
        String stranger = newPhone();
        SytarexApi mine = register(phone, "陈三");
        mine.addContact(friend);
        DeviceContacts.install();
        DeviceContacts.add("未注册者", stranger);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // The app logs in only now, after the contact was added on the server.
        User me = logIn(AppDriver.caller(), phone);
        Intent intent = createFromHome(R.id.create_video);
        String room = intent.getStringExtra(IOnlineDefines.EXTRA_ROOMID);
        VideoConversationActivity vca = Robolectric.buildActivity(VideoConversationActivity.class, intent).setup().get();

        vca.findViewById(R.id.action_invite).performClick();
        Intent invite = AppDriver.nextStarted();
        // Launched again before each row, since choosing a row leaves the share dialog.
        AppDriver.launch(invite);
        chooseShareRow(R.string.share_other_friends);
        // The started intent is a chooser, and EXTRA_INTENT holds the send intent inside it.
        Intent share = AppDriver.nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(room));

        AppDriver.launch(invite);
        chooseShareRow(R.string.share_contacts_friends);
        Activity friends = AppDriver.followNext(5000);
        friends.findViewById(R.id.do_confirm).performClick();
        // Confirming with no friend ticked must toast and stay on the screen.
        assertEquals(str(R.string.error_no_selected), ShadowToast.getTextOfLatestToast());
        assertTrue(AppDriver.waitFor(() -> shown(friends.getWindow().getDecorView(), R.id.select_contact) != null, 10000));
        shown(friends.getWindow().getDecorView(), R.id.select_contact).performClick();
        friends.findViewById(R.id.do_confirm).performClick();
        clickText(latestDialog(), R.string.action_confirm);
        // The stub server records push payloads per user, and exactly one must reach the friend.
        assertTrue(AppDriver.waitFor(() -> StubServer.pushes(friend).size() == 1, 10000));
        PushMessage push = GsonHelper.getGson().fromJson(StubServer.pushes(friend).get(0).get("payload"), PushMessage.class);
        assertEquals("call", push.type);
        assertEquals(room, push.room.getId());
        assertEquals(me.getID(), push.user.getID());
        // The toast is formatted with the number of users called, here 1.
        assertTrue(AppDriver.waitFor(() -> str(R.string.toast_call_prompt, 1).equals(ShadowToast.getTextOfLatestToast()), 5000));

        // Phone contacts: pull the device's address book in, tick the stranger, save: an SMS invite.
        AppDriver.launch(invite);
        chooseShareRow(R.string.share_phone_contacts_friends);
        Activity book = AppDriver.followNext(5000);
        // The pull refreshes the list from the device's address book.
        AppDriver.pull(book.findViewById(R.id.swipe_refresh_widget));
        RecyclerView rows = book.findViewById(R.id.recyclerview);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(rows).contains("未注册者"), 10000));
        shown(rows, R.id.select_contact).performClick();
        book.findViewById(R.id.save_phone_contacts).performClick();
        assertTrue(AppDriver.waitFor(() -> str(R.string.result_invite_success).equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(book.isFinishing());
        // The inviter's API client reads back the first phone contact's status from the server.
        assertEquals("invited", mine.checkPhoneContactsChanged("", "", "0").data.lists.get(0).status);
    }

    /** Taps the row of the share dialog that InviteActivity shows. */
    private static void chooseShareRow(int text) {
        ListView rows = null;
        // Keeps the last ListView in breadth-first order.
        for (View v : all(latestDialog().getWindow().getDecorView())) {
            if (v instanceof ListView) {
                rows = (ListView) v;
            }
        }
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (Integer.valueOf(text).equals(rows.getAdapter().getItem(i))) {
                rows.performItemClick(null, i, 0);
                return;
            }
        }
        throw new AssertionError(str(text));
    }

    /** Taps the last chat item of the type; returns the address of the viewer it opens. */
    private static String openChatItem(ListView list, String type) {
        // Waits for the item to arrive, then clicks its position and reads the viewer the click
        // started.
        assertTrue(AppDriver.waitFor(() -> lastOf(list, type) >= 0, 10000));
        list.performItemClick(null, lastOf(list, type), 0);
        return viewerUrl();
    }

    private static int lastOf(ListView list, String type) {
        // Scanning from the end finds the newest item of the type, and returns -1 when there is
        // none.
        for (int i = list.getAdapter().getCount() - 1; i >= 0; i--) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Chat && type.equals(((Chat) item).content_type)) {
                return i;
            }
        }
        return -1;
    }

    private static String viewerUrl() {
        // The next started activity must be WebViewActivity, and its EXTRA_URL is the address
        // returned.
        Intent next = AppDriver.nextStarted();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        return next.getStringExtra(WebViewActivity.EXTRA_URL);
    }

    private static Dialog latestDialog() {
        Dialog[] d = new Dialog[1];
        // Polls until the latest dialog Robolectric recorded is showing.
        assertTrue(AppDriver.waitFor(() -> (d[0] = ShadowDialog.getLatestDialog()) != null && d[0].isShowing(), 10000));
        return d[0];
    }

    private static void clickText(Dialog dialog, int text) {
        for (View v : all(dialog.getWindow().getDecorView())) {
            // contentEquals compares the shown CharSequence directly, and isShown passes over
            // hidden views with the same text.
            if (v instanceof TextView && str(text).contentEquals(((TextView) v).getText()) && v.isShown()) {
                v.performClick();
                return;
            }
        }
        throw new AssertionError(str(text));
    }

    /* ---------- helpers ---------- */

    /** A second client in the room: a plain WebSocket client speaking the server's protocol. */
    private static class Peer extends WebSocketClient {
        /**
         * Filled by onMessage on the client's own thread and drained by await on the test thread,
         * hence a thread-safe queue.
         */
        private final BlockingQueue<String> mIn = new LinkedBlockingQueue<>();

        Peer(String url) throws Exception {
            super(new URI(url));
            // Connecting waits up to 5 seconds and fails the test if the handshake does not
            // finish.
            assertTrue(connectBlocking(5, TimeUnit.SECONDS));
        }

        /** The next message that holds the text (earlier ones are passed over), while the app runs. */
        JsonObject await(String text) {
            String[] hit = new String[1];
            assertTrue(text, AppDriver.waitFor(() -> {
                // Messages that do not match are dropped, so a later await cannot find them; tests
                // await messages in the order they arrive.
                for (String m; (m = mIn.poll()) != null; ) {
                    if (m.contains(text)) {
                        hit[0] = m;
                        return true;
                    }
                }
                return false;
            }, 10000));
            return JsonParser.parseString(hit[0]).getAsJsonObject();
        }

        @Override
        public void onMessage(String message) {
            mIn.add(message);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
        }

        @Override
        public void onError(Exception ex) {
        }
    }

    private static String enterRoom(String room, String type, String name) {
        // user_id is "peer-" plus the room ID, so the peer has a distinct ID in each room it
        // enters.
        return "{\"action\":\"enterRoom\",\"roomInfo\":{\"id\":\"" + room + "\",\"type\":\"" + type
                + "\"},\"userInfo\":{\"user_id\":\"peer-" + room + "\",\"name\":\"" + name + "\"}}";
    }

    /** Creates an instant meeting from the home screen; returns the in-meeting screen's intent. */
    private static Intent createFromHome(int button) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The pause lets the home screen load the logged-in user, so the button takes the
        // logged-in path.
        AppDriver.waitFor(() -> false, 500);
        main.findViewById(button).performClick();
        Intent[] next = new Intent[1];
        assertTrue(AppDriver.waitFor(() -> {
            // Each poll takes one started intent, and others started before the in-meeting screen
            // are consumed.
            Intent i = AppDriver.nextStarted();
            if (i != null && i.getComponent() != null
                    && VideoConversationActivity.class.getName().equals(i.getComponent().getClassName())) {
                next[0] = i;
            }
            return next[0] != null;
        }, 10000));
        return next[0];
    }

    private static Object fragment(ActivityController<VideoConversationActivity> vca) {
        // The fragment in rtc_container shows which kind of call the screen chose for the room.
        return vca.get().getSupportFragmentManager().findFragmentById(R.id.rtc_container);
    }

    /** The first shown view with the id under root, or null. */
    private static View shown(View root, int id) {
        // The walk is breadth-first, so the shallowest visible match is returned.
        for (View v : all(root)) {
            if (v.getId() == id && v.isShown()) {
                return v;
            }
        }
        return null;
    }

    private static List<View> all(View root) {
        List<View> views = new ArrayList<>();
        views.add(root);
        // The index loop reads the size anew each round, so children appended during the walk are
        // visited too; a for-each over the growing list would throw
        // ConcurrentModificationException.
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i) instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) views.get(i);
                for (int j = 0; j < group.getChildCount(); j++) {
                    views.add(group.getChildAt(j));
                }
            }
        }
        return views;
    }

    private static void await(ServiceCaller c, java.util.function.Consumer<ICallback> call) {
        Result[] r = new Result[1];
        // The callback stores the answer, the wait polls for it, and the answer must carry no
        // error.
        call.accept(result -> r[0] = result);
        assertTrue(AppDriver.waitFor(() -> r[0] != null, 10000));
        assertNull(r[0].getError());
    }

    /** Signs a user up through the app's API client alone, without the app logging in. */
    private static SytarexApi register(String phone, String name) throws Exception {
        // A client of its own, so later calls through it act for the registered user rather than
        // for whoever the app is logged in as.
        SytarexApi api = new SytarexApi(RuntimeEnvironment.getApplication());
        api.getMobileVerifyCode(phone);
        api.registe(phone, PASSWORD, StubServer.lastVerifyCode(phone), "personal", "cid" + phone, "male", name);
        return api;
    }

    private static String newPhone() {
        // The counter wraps at 10000, so numbers repeat only after that many sign-ups.
        return "1370000" + String.format("%04d", sPhone++ % 10000);
    }

    private static User signUp(String name) {
        return signUp(newPhone(), name);
    }

    /** Registers a new user and logs in through the app's own account service. */
    private static User signUp(String phone, String name) {
        ServiceCaller c = AppDriver.caller();
        await(c, cb -> c.getOnlineService().getMobileVerifyCode(phone, cb));
        await(c, cb -> c.getOnlineService().register(phone, PASSWORD, StubServer.lastVerifyCode(phone), "male", name, cb));
        return logIn(c, phone);
    }

    private static User logIn(ServiceCaller c, String phone) {
        // Logs in over whatever session exists and returns the logged-in user.
        await(c, cb -> c.getOnlineService().login(phone, PASSWORD, cb));
        return c.getOnlineService().getUser();
    }

    private static String str(int id, Object... args) {
        // Formats the resource with the arguments, as the screens build their toasts.
        return RuntimeEnvironment.getApplication().getString(id, args);
    }
}
