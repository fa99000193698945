package cn.sytarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.BooleanSupplier;

import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.AnswerCallFragment;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.push.IPushDefines;
import cn.sytarex.push.SytarexPushReceiver;
import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.AbsCallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.service.push.PushMessage;
import cn.sytarex.support.GsonHelper;

import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import stubserver.StubServer;

/** J27-J30: placing and receiving calls, meeting reminders and call events (issue 10). */
@RunWith(RobolectricTestRunner.class)
public class CallJobsTest {
    private static final String PASSWORD = "abc123";
    private static final Random RANDOM = new Random();

    @Before
    public void setUp() {
        AppDriver.server();
        // Android makes the app's provider before the app runs; Robolectric makes it on first use.
        app().getContentResolver().acquireContentProviderClient("cn.sytarex.banhui.provider").close();
    }

    @Test
    public void j27_placeCall_pushesCallRingsBackTimesOutAndHangsUp() throws Exception {
        String me = newPhone();
        SytarexApi mine = register(me, "张三");
        String peerId = register(newPhone(), "李四").getUserInfo().data.user.getID();
        mine.addContact(peerId);
        User user = logIn(me);

        // No answer: the call push goes out, the ring-back plays, and after 45 s the screen gives up.
        ActivityController<VideoConversationActivity> call = dial(contactRow(peerId), user);
        PushMessage push = lastPush(peerId, 1);
        assertEquals("call", push.type);
        assertEquals(user.getID(), push.user.getID());
        assertEquals("video", push.room.getType());
        assertEquals(StubServer.MEDIA_URL, push.roomUrl);
        assertEquals(call.get().getIntent().getStringExtra("EXTRA_ROOMID"), push.room.getId());
        assertTrue(startedService("start_call_waiting"));
        assertTrue(after45s(() -> call.get().isFinishing()));
        assertEquals("对方无应答", ShadowToast.getTextOfLatestToast());
        call.destroy();

        // Hang up: the callee gets an "end" push for the same room.
        ActivityController<VideoConversationActivity> call2 = dial(contactRow(peerId), user);
        String room = lastPush(peerId, 2).room.getId();
        call2.get().findViewById(R.id.refuse).performClick();
        PushMessage end = lastPush(peerId, 3);
        assertEquals("end", end.type);
        assertEquals(room, end.room.getId());
        assertTrue(call2.get().isFinishing());
        call2.destroy();
    }

    @Test
    public void j28_receiveCall_ringsThenAnswerRefuseOrMissed() throws Exception {
        String caller = newPhone();
        String callee = newPhone();
        SytarexApi mine = register(caller, "张三");
        String peerId = register(callee, "李四").getUserInfo().data.user.getID();
        mine.addContact(peerId);
        User from = logIn(caller);
        ActivityController<VideoConversationActivity> dialling = dial(contactRow(peerId), from);
        String roomId = lastPush(peerId, 1).room.getId();
        dialling.destroy();
        String call = StubServer.pushes(peerId).get(0).get("payload");
        User me = logIn(callee);

        // The push rings the answer screen; answering enters the caller's room.
        ActivityController<ContainerActivity> ring = deliverCall(call);
        String shown = AppDriver.texts(ring.get().getWindow().getDecorView());
        assertTrue(shown, shown.contains("张三") && shown.contains("邀请您进行视频通话"));
        assertTrue(startedService("startMedia"));
        ring.get().findViewById(R.id.answer).performClick();
        Intent room = AppDriver.nextStarted();
        assertEquals(roomId, room.getStringExtra("EXTRA_ROOMID"));
        assertEquals(me.getID(), ((User) room.getSerializableExtra("EXTRA_USER")).getID());
        ring.pause().stop().destroy();
        ActivityController<VideoConversationActivity> talk = converse(room);
        assertEquals(talk.get(), BasicActivity.mCurrentActivity);
        // A call that arrives during the meeting is answered "on another call".
        deliver(call);
        assertEquals("anotherOneOnCall", lastPush(from.getID(), 1).type);
        assertNull(nextScreen());
        // The same broadcast from another app is not taken, in the meeting or while ringing.
        User named = register(newPhone(), "王五").getUserInfo().data.user;
        assertFalse(pushedAfterOtherAppBroadcast(call, named));
        talk.destroy();

        // Back closes the ringing screen; the next call rings again.
        ring = deliverCall(call);
        assertFalse(pushedAfterOtherAppBroadcast(call, named));
        ring.get().onBackPressed();
        ring.pause().stop().destroy();

        // Refusing tells the caller.
        ring = deliverCall(call);
        ring.get().findViewById(R.id.refuse).performClick();
        PushMessage refuse = lastPush(from.getID(), 2);
        assertEquals("refuse", refuse.type);
        assertEquals(me.getID(), refuse.user.getID());
        ring.pause().stop().destroy();

        // Unanswered for 45 s: the screen closes and leaves a missed-call notification.
        ActivityController<ContainerActivity> missed = deliverCall(call);
        assertTrue(after45s(() -> missed.get().isFinishing()));
        assertEquals("张三", missedCall().tickerText.toString());
        missed.pause().stop().destroy();

        // A call push older than 45 s is dropped.
        PushMessage old = GsonHelper.getGson().fromJson(call, PushMessage.class);
        old.push_time = System.currentTimeMillis() - 46 * 1000;
        deliver(GsonHelper.getGson().toJson(old));
        assertNull(nextScreen());
    }

    @Test
    public void j29_meetingReminder_notifiesOpensAndJoins() throws Exception {
        String guest = newPhone();
        SytarexApi host = register(newPhone(), "张三");
        String guestId = register(guest, "李四").getUserInfo().data.user.getID();
        String roomName = host.createConference("周会", "multi_audio", "public", "2026-12-18 10:00", 3600, null,
                null, null, null, new ArrayList<>(Arrays.asList(guestId)), null).data.room_name;
        logIn(guest);
        PushMessage remind = new PushMessage();
        remind.type = "meeting_remind";
        remind.user = host.getUserInfo().data.user;
        remind.room = new RoomInfo(roomName, "周会", "audio");
        remind.push_time = System.currentTimeMillis();
        deliver(GsonHelper.getGson().toJson(remind));

        Notification n = notifications().getNotification(3);
        assertEquals("张三", n.tickerText.toString());
        AppDriver.launch(shadowOf(n.contentIntent).getSavedIntent());
        Activity screen = AppDriver.followNext(10000);
        String shown = AppDriver.texts(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("周会") && shown.contains("主持人：张三") && shown.contains(roomName));
        assertNull(notifications().getNotification(3));
        screen.findViewById(R.id.into_conference).performClick();
        Intent[] room = new Intent[1];
        assertTrue(AppDriver.waitFor(() -> (room[0] = AppDriver.nextStarted()) != null, 10000));
        assertEquals(roomName, room[0].getStringExtra("EXTRA_ROOMID"));
        assertEquals("multi_audio", room[0].getStringExtra("EXTRA_ROOM_TYPE"));
        assertEquals(StubServer.JANUS_URL, room[0].getStringExtra("media_server"));
    }

    @Test
    public void j30_callEvents_refuseBusyAndEndStopTheCall() throws Exception {
        String caller = newPhone();
        String callee = newPhone();
        SytarexApi mine = register(caller, "张三");
        User peer = register(callee, "李四").getUserInfo().data.user;
        mine.addContact(peer.getID());
        User from = logIn(caller);

        // The callee refuses: the dialling screen says so and ends.
        ActivityController<VideoConversationActivity> call = dial(contactRow(peer.getID()), from);
        deliver(event("refuse", peer, lastPush(peer.getID(), 1).room));
        assertTrue(AppDriver.waitFor(() -> call.get().isFinishing(), 10000));
        assertEquals("李四拒绝了通话", ShadowToast.getTextOfLatestToast());
        call.destroy();

        // The callee is on another call: the same, with its own toast.
        ActivityController<VideoConversationActivity> call2 = dial(contactRow(peer.getID()), from);
        RoomInfo room = lastPush(peer.getID(), 2).room;
        deliver(event("anotherOneOnCall", peer, room));
        assertTrue(AppDriver.waitFor(() -> call2.get().isFinishing(), 10000));
        assertEquals("李四正在通话中", ShadowToast.getTextOfLatestToast());
        call2.destroy();

        // On the callee's side: a second call while one rings is answered "on another call"; the
        // caller hanging up stops the ringing screen and leaves a missed call.
        logIn(callee);
        String second = StubServer.pushes(peer.getID()).get(1).get("payload");
        ActivityController<ContainerActivity> ring = deliverCall(second);
        deliver(second);
        assertEquals("anotherOneOnCall", lastPush(from.getID(), 1).type);
        assertNull(nextScreen());
        deliver(event("end", from, room));
        assertTrue(AppDriver.waitFor(() -> ring.get().isFinishing(), 10000));
        assertEquals("张三", missedCall().tickerText.toString());
        ring.pause().stop().destroy();
    }

    /** A call event as the callee's answer screen sends it. */
    private static String event(String type, User user, RoomInfo room) {
        PushMessage msg = new PushMessage();
        msg.type = type;
        msg.push_time = System.currentTimeMillis();
        msg.user = user;
        msg.room = room;
        return GsonHelper.getGson().toJson(msg);
    }

    /** Hands a pass-through message to the app's push receiver, as the push service does. */
    private static void deliver(String content) {
        MiPushMessage message = new MiPushMessage();
        message.setPassThrough(1);
        message.setContent(content);
        new SytarexPushReceiver().onReceive(app(), new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE")
                .putExtra(PushMessageReceiver.KEY_MESSAGE, message));
    }

    /**
     * Another app broadcasts the in-meeting call action with a call naming the user; true if that
     * user then gets a push.
     */
    private static boolean pushedAfterOtherAppBroadcast(String call, User named) throws Exception {
        PushMessage forged = GsonHelper.getGson().fromJson(call, PushMessage.class);
        forged.user = named;
        PackageInfo other = new PackageInfo();
        other.packageName = "com.example.other";
        shadowOf(app().getPackageManager()).installPackage(other);
        app().createPackageContext(other.packageName, 0).sendBroadcast(new Intent(
                IPushDefines.ACTION_RECEIVE_CALL_WHEN_MEETING).putExtra("EXTRA_CALL_PUSH", forged));
        return AppDriver.waitFor(() -> !StubServer.pushes(named.getID()).isEmpty(), 2000);
    }

    /** Delivers a call push and opens the ringing screen it starts. */
    private static ActivityController<ContainerActivity> deliverCall(String content) {
        deliver(content);
        Intent screen = nextScreen();
        assertNotNull(screen);
        ActivityController<ContainerActivity> ring = Robolectric.buildActivity(ContainerActivity.class, screen).setup();
        assertTrue(AppDriver.waitFor(() -> AnswerCallFragment.mAnswerCallFragment != null, 10000));
        return ring;
    }

    /** The next of the app's own screens started (passing over the system's permission dialog). */
    private static Intent nextScreen() {
        Intent next;
        while ((next = AppDriver.nextStarted()) != null && next.getComponent() == null) {
        }
        return next;
    }

    private static ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static Notification missedCall() {
        return notifications().getNotification(AnswerCallFragment.NOTIFICATION_ID_NO_ANSWER);
    }

    /** Runs the app's clock on past the 45-s call timers until the condition holds. */
    private static boolean after45s(BooleanSupplier condition) {
        return AppDriver.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            return condition.getAsBoolean();
        }, 20000);
    }

    /** From the contact's detail screen, taps video call and runs the dialling screen it opens. */
    private static ActivityController<VideoConversationActivity> dial(ContentValues contact, User user) {
        Bundle args = new Bundle();
        args.putParcelable("EXTRA_USER", contact);
        args.putSerializable("user", user);
        AppDriver.launch(ContainerActivity.getStartIntent(app(), ContactDetailFragment.class, args))
                .findViewById(R.id.entry_video).performClick();
        Intent next = AppDriver.nextStarted();
        assertEquals(VideoConversationActivity.class.getName(), next.getComponent().getClassName());
        return converse(next);
    }

    /**
     * Opens the conversation screen and waits until its call is connected (own picture in a corner):
     * RtcFragment fails on a room answer that arrives after it was destroyed.
     */
    private static ActivityController<VideoConversationActivity> converse(Intent intent) {
        ActivityController<VideoConversationActivity> c = Robolectric.buildActivity(VideoConversationActivity.class,
                intent).setup();
        assertTrue(AppDriver.waitFor(() -> {
            View local = c.get().findViewById(R.id.local_video_view);
            return local != null && local.getWidth() > 0
                    && local.getWidth() < c.get().findViewById(R.id.local_video_layout).getWidth() / 2;
        }, 20000));
        return c;
    }

    /** Waits for the count-th push to the user and returns its payload as the receiver reads it. */
    private static PushMessage lastPush(String userId, int count) {
        assertTrue(AppDriver.waitFor(() -> StubServer.pushes(userId).size() >= count, 10000));
        List<Map<String, String>> pushes = StubServer.pushes(userId);
        return GsonHelper.getGson().fromJson(pushes.get(count - 1).get("payload"), PushMessage.class);
    }

    private static boolean startedService(String extra) {
        for (Intent i : shadowOf(app()).getAllStartedServices()) {
            if (extra.equals(i.getStringExtra(extra))) {
                return true;
            }
        }
        return false;
    }

    /** The contact's row as the app's contact list holds it, once the sync after login wrote it. */
    private static ContentValues contactRow(String userId) {
        ContentValues row = new ContentValues();
        assertTrue(AppDriver.waitFor(() -> {
            try (Cursor c = app().getContentResolver().query(ContactData.getContentUri(), null,
                    "user_id = ?", new String[]{userId}, null)) {
                if (c != null && c.moveToFirst()) {
                    DatabaseUtils.cursorRowToContentValues(c, row);
                }
            }
            return row.size() > 0;
        }, 10000));
        return row;
    }

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    private static String newPhone() {
        return "13" + (100000000 + RANDOM.nextInt(900000000));
    }

    /** Signs a new user up through the app's API client, as the register screen does. */
    private static SytarexApi register(String phone, String name) throws Exception {
        SytarexApi api = new SytarexApi(app());
        api.getMobileVerifyCode(phone);
        api.registe(phone, PASSWORD, StubServer.lastVerifyCode(phone), "personal", "cid" + phone, "male", name);
        return api;
    }

    /** Logs the app in through its own account service; returns the user it then holds. */
    private static User logIn(String phone) {
        final Result[] done = new Result[1];
        final User[] user = new User[1];
        ServiceCaller.call(new AbsCallback() {
            @Override
            public void onServiceReady() {
                mCaller.getOnlineService().login(phone, PASSWORD, r -> {
                    user[0] = mCaller.getOnlineService().getUser();
                    done[0] = r;
                });
            }
        });
        assertTrue(AppDriver.waitFor(() -> done[0] != null, 10000));
        assertEquals(null, done[0].getError());
        assertNotNull(user[0]);
        return user[0];
    }
}
