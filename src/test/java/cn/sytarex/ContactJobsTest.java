/*
 * Drives the contacts screens end to end under Robolectric: each test signs up fresh accounts on
 * the stub server through the API client, logs the app in, opens the launcher's second tab and
 * taps views as a user would, then checks lists, toasts, dialogs, started intents and server-side
 * contact state. setUp gives every test its own phone number and logged-in client, so tests share
 * no accounts. Clicks idle the main looper after acting, and every wait carries a timeout because
 * server replies arrive later. Helpers below split into the user's part (taps, rows, looper time)
 * and the server's and device's part (sign-up, contact queries, service calls).
 */
package cn.sytarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import cn.sytarex.banhui.R;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.sdk.SytarexApi;
import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.AbsCallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.widget.QuickIndexView;
import stubserver.StubServer;

/** J16–J21 (contacts) and the cursor adapter base, driven from the launcher against the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class ContactJobsTest {
    /**
     * Every account made here shares this password, which is what lets openContactsTab log in with
     * mPhone.
     */
    private static final String PASSWORD = "abc123";
    /**
     * Time-seeded, so numbers differ between runs; a clash with an earlier account is unlikely but
     * not excluded.
     */
    private static final Random RANDOM = new Random();

    /**
     * Number of the user under test; openContactsTab logs the app in with it.
     */
    private String mPhone;
    /**
     * API client of the user under test; tests add contacts through it and read the server's
     * contact lists back with it.
     */
    private SytarexApi mMine;
    /**
     * Server id of that user, read from the profile reply; assertDialling expects it as the
     * caller.
     */
    private String mMyId;

    @Before
    public void setUp() throws Exception {
        AppDriver.server();
        mPhone = newPhone();
        mMine = register(mPhone, "测试者");
        mMyId = mMine.getUserInfo().data.user.getID();
    }

    @Test
    public void j16_contactList_pullToRefresh_syncsRowsAndIndex() throws Exception {
        // Pinyin initials of these names fall under K, L, S and W, which sets how many letters the
        // quick index shows.
        for (String name : new String[] {"王五", "李四", "孙七", "Kevin"}) {
            mMine.addContact(id(register(newPhone(), name)));
        }
        Activity main = openContactsTab();
        RecyclerView list = main.findViewById(R.id.contact_item);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("孙七"), 10000));
        assertTrue(AppDriver.texts(list).endsWith("K\nKevin\n四\n李四\n七\n孙七\n")); // by pinyin; 王五 below the screen
        QuickIndexView index = main.findViewById(R.id.qv);
        float cell = 20 * main.getResources().getDisplayMetrics().scaledDensity; // K L S W
        // The index is one 20sp cell per letter: with four letters at a scaledDensity of 1.5, a
        // cell is 30px and the height is (int)(4 * 30) = 120.
        assertEquals((int) (4 * cell), index.getLayoutParams().height);

        mMine.addContact(id(register(newPhone(), "赵六")));
        // The pull starts a sync, and the toast counts the one contact added since the first load.
        AppDriver.pull(main.findViewById(R.id.swipe_refresh_widget));
        assertTrue(AppDriver.waitFor(() -> "更新了1个联系人".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(AppDriver.waitFor(() -> index.getLayoutParams().height == (int) (5 * cell), 5000)); // K L S W Z
        assertFalse(AppDriver.texts(list).contains("赵六")); // below the screen
        long t = SystemClock.uptimeMillis();
        // A touch at y = 4.5 cells falls in the middle of the fifth cell, the Z added by the
        // refresh; x = 10 stays inside the strip.
        index.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 4.5f * cell, 0)); // Z
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("赵六"), 3000));
    }

    @Test
    public void j17_contactActions_callViewDelete() throws Exception {
        SytarexApi wang = register(newPhone(), "王五");
        String wangId = id(wang);
        mMine.addContact(wangId);
        // A past call between the two users gives the detail screen a history row; the detail
        // check later looks for this same number.
        service(c -> c.getConferenceService().createHistoryRecord("123456789", mMyId, wangId, "multi_audio",
                "2026-12-01 10:00", true, null));
        Activity main = openContactsTab();
        RecyclerView list = main.findViewById(R.id.contact_item);

        // The popup is opened again before each action because each tap leaves it; audio should
        // dial as multi_audio, video as simple_video.
        click(popupFor(list, "王五"), R.id.ll_audio_call);
        assertDialling(AppDriver.nextStarted(), "multi_audio", wangId);
        click(popupFor(list, "王五"), R.id.ll_video_call);
        assertDialling(AppDriver.nextStarted(), "simple_video", wangId);

        click(popupFor(list, "王五"), R.id.ll_look_contact);
        // followNext hands back the detail activity the popup started.
        Activity detail = AppDriver.followNext(3000);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(detail.getWindow().getDecorView()).contains("123456789"), 5000));
        assertTrue(AppDriver.texts(detail.getWindow().getDecorView()).contains("王五"));

        // A contact's new phone number is stored by the next refresh.
        String phone = newPhone();
        // Only the phone argument is set; the other profile fields are passed as null.
        wang.updateProfile(null, null, null, phone);
        // Cleared so the wait below is met by the refresh's own toast and not by one left from
        // earlier taps.
        ShadowToast.reset();
        AppDriver.pull(main.findViewById(R.id.swipe_refresh_widget));
        assertTrue(AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null, 10000));
        // Reads the app's local contact table through its provider, so the check is on what the
        // sync stored, not on what the list shows.
        try (Cursor c = main.getContentResolver().query(ContactData.getContentUri(), new String[] {"mobile"},
                "user_id=?", new String[] {wangId}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(phone, c.getString(0));
        }

        Activity popup = popupFor(list, "王五");
        click(popup, R.id.delete_contact);
        // The popup is already finishing when the confirm dialog shows, so the dialog is found
        // through ShadowDialog rather than in the popup.
        assertTrue(popup.isFinishing());
        clickDialogButton("取消");
        // The condition never holds, so this only lets half a second of posted work run before
        // checking that cancelling kept the contact.
        AppDriver.waitFor(() -> false, 500);
        assertTrue(AppDriver.texts(list).contains("王五"));
        // Cancel must leave the server's list as well as the screen untouched.
        assertEquals(1, contacts("added").size());
        click(popupFor(list, "王五"), R.id.delete_contact);
        clickDialogButton("确定");
        assertTrue(AppDriver.waitFor(() -> !AppDriver.texts(list).contains("王五"), 10000));
        assertTrue(AppDriver.waitFor(() -> "删除成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals(0, contacts("added").size());
    }

    @Test
    public void j18_recommendedContacts_addIgnoreIgnoreAll() throws Exception {
        String[] names = {"推荐甲", "推荐乙", "推荐丙", "推荐丁"};
        for (String name : names) {
            register(newPhone(), name).addContact(mMyId); // each adds me: the server recommends them to me
        }
        Activity main = openContactsTab();
        // The floating search button opens the screen that lists recommendations.
        click(main, R.id.search_contacts_float);
        Activity search = AppDriver.followNext(3000);
        RecyclerView list = search.findViewById(R.id.contact_list);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("推荐丁"), 10000));

        // Add and ignore each remove just their own row; ignore all then clears the remaining two
        // at once.
        clickInRow(list, "推荐甲", R.id.add);
        assertTrue(AppDriver.waitFor(() -> !AppDriver.texts(list).contains("推荐甲"), 10000));
        clickInRow(list, "推荐乙", R.id.ignore);
        assertTrue(AppDriver.waitFor(() -> !AppDriver.texts(list).contains("推荐乙"), 10000));
        AppDriver.find(list, search.getString(R.string.label_ignore_all)).performClick(); // on the first row only
        assertTrue(AppDriver.waitFor(() -> search.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE, 10000));
        // Only the added recommendation became a contact, and none are left recommended, ignored
        // ones included.
        assertEquals(1, contacts("added").size());
        assertEquals("推荐甲", contacts("added").get(0).name);
        assertEquals(0, contacts("recommended").size());
        // The main contacts list picks up the contact added from the search screen.
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(main.findViewById(R.id.contact_item)).contains("推荐甲"), 10000));
    }

    @Test
    public void j19_findUserByPhone_searchAndAdd() throws Exception {
        String phone = newPhone();
        register(phone, "查找者");
        Activity main = openContactsTab();
        click(main, R.id.search_contacts_float);
        Activity search = AppDriver.followNext(3000);
        RecyclerView list = search.findViewById(R.id.contact_list);
        // The phone-search entry lives in the list, so it is awaited until the list has drawn.
        assertTrue(AppDriver.waitFor(() -> list.findViewById(R.id.search_phone) != null, 5000));
        click(search, R.id.search_phone);
        Activity find = AppDriver.followNext(3000);
        EditText number = find.findViewById(R.id.search_contact);

        // With the field empty the search is refused with a toast right away, which is why no wait
        // is needed.
        click(find, R.id.bg_search);
        assertEquals("请输入手机号", ShadowToast.getTextOfLatestToast());
        // A fresh random number belongs to nobody, so the result shows the not-found text and
        // hides the add button.
        number.setText(newPhone());
        click(find, R.id.bg_search);
        TextView name = find.findViewById(R.id.tv_name);
        assertTrue(AppDriver.waitFor(() -> "没有找到该用户".contentEquals(name.getText()), 10000));
        assertEquals(View.GONE, find.findViewById(R.id.seash_add).getVisibility());

        number.setText(phone);
        click(find, R.id.bg_search);
        assertTrue(AppDriver.waitFor(() -> "查找者".contentEquals(name.getText()), 10000));
        click(find, R.id.seash_add);
        // After adding, the result view switches to its already-added state.
        assertTrue(AppDriver.waitFor(() -> find.findViewById(R.id.result_repeat).getVisibility() == View.VISIBLE, 10000));
        assertTrue(AppDriver.waitFor(() -> "添加成功".equals(ShadowToast.getTextOfLatestToast()), 5000));
        assertEquals("查找者", contacts("added").get(0).name);
    }

    @Test
    public void j20_phoneAddressBook_syncAddInviteSearch_deniedShowsNothing() throws Exception {
        String registered = newPhone();
        String stranger = newPhone();
        register(registered, "注册用户");
        // The device provider must be in place before the address-book screen queries it.
        DeviceContacts.install();
        DeviceContacts.add("老同学", registered);
        // Stored with a prefix and a space; the list shows the number exactly as stored.
        DeviceContacts.add("陌生人", "+86 " + stranger);
        DeviceContacts.add("Mom", newPhone());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Activity main = openContactsTab();
        Activity book = openFromHeader(main, R.id.bg_phone_contacts);
        RecyclerView list = book.findViewById(R.id.recyclerview);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("陌生人"), 10000));
        String texts = AppDriver.texts(list);
        // The (?s) flag lets .* cross line breaks; the pattern wants the registered contact with
        // an add button ahead of the two unregistered ones, which carry invite buttons.
        assertTrue(texts, texts.matches("(?s).*老同学\n" + registered + "\n添加\n.*Mom\n.*陌生人\n\\+86 " + stranger + "\n邀请\n.*"));

        clickInRow(list, "老同学", R.id.add);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("老同学\n" + registered + "\n已添加"), 10000));
        assertEquals("注册用户", contacts("added").get(0).name);
        clickInRow(list, "陌生人", R.id.add);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains(stranger + "\n已邀请"), 10000));
        assertTrue(AppDriver.waitFor(() -> "邀请已发送".equals(ShadowToast.getTextOfLatestToast()), 5000));

        // A registered friend added to the phone book while the sync fails heads the invite group,
        // then, told to the server by the next refresh, the registered group.
        String friend = newPhone();
        register(friend, "新朋友");
        DeviceContacts.add("Aaron", friend);
        // This sync fails, so the new friend is not yet known as registered and is listed with the
        // unregistered contacts.
        StubServer.failNext("/mobile/contact/sync");
        AppDriver.pull(book.findViewById(R.id.swipe_refresh_widget));
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("Aaron"), 10000));
        assertTrue(AppDriver.texts(list), AppDriver.texts(list).matches("(?s).*邀请好友使用云会议\nA\nAaron\n.*Mom\n.*"));
        // This pull's sync succeeds, moving the friend ahead of the earlier registered contact
        // while Mom stays in the invite group.
        AppDriver.pull(book.findViewById(R.id.swipe_refresh_widget));
        assertTrue(AppDriver.texts(list), AppDriver.waitFor(() -> AppDriver.texts(list).matches(
                "(?s).*已在使用云会议的联系人\nA\nAaron\n" + friend + "\n添加\n.\n老同学\n.*邀请好友使用云会议\nM\nMom\n.*"), 10000));

        click(book, R.id.search_phone);
        Activity search = AppDriver.followNext(3000);
        ((EditText) search.findViewById(R.id.search_phone_contact)).setText("老同");
        RecyclerView hits = search.findViewById(R.id.recyclerview);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(hits).contains("老同学")
                && !AppDriver.texts(hits).contains("陌生人"), 5000));

        // The denial is handed straight to the screen's permission callback, as the system would
        // after a refused request.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.READ_CONTACTS);
        Activity denied = openFromHeader(main, R.id.bg_phone_contacts);
        denied.onRequestPermissionsResult(105, new String[] {Manifest.permission.READ_CONTACTS},
                new int[] {PackageManager.PERMISSION_DENIED});
        AppDriver.waitFor(() -> false, 500);
        assertEquals(View.VISIBLE, denied.findViewById(R.id.empty_view).getVisibility());
        // With nothing read from the device, a single item is all the adapter reports.
        assertEquals(1, ((RecyclerView) denied.findViewById(R.id.recyclerview)).getAdapter().getItemCount());
    }

    @Test
    public void j21_groupCall_tickContacts_diallsThem() throws Exception {
        List<String> ids = new ArrayList<>();
        for (String name : new String[] {"成员一", "成员二", "成员三", "成员四"}) {
            ids.add(id(register(newPhone(), name)));
            mMine.addContact(ids.get(ids.size() - 1));
        }
        Activity group = openFromHeader(openContactsTab(), R.id.bg_group_meeting);
        RecyclerView list = group.findViewById(R.id.recyclerview);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("成员四"), 10000));

        // With nobody ticked the start button only shows a toast.
        click(group, R.id.start_audio_button);
        assertEquals("请选择参会人", ShadowToast.getTextOfLatestToast());
        for (String name : new String[] {"成员二", "成员三", "成员四", "成员一"}) { // as listed, by pinyin
            clickInRow(list, name, R.id.select_contact);
        }
        assertEquals("已选择4人", ((TextView) group.findViewById(R.id.counts)).getText().toString());
        ShadowToast.reset();
        click(group, R.id.start_video_button); // 4 + me > 4
        assertEquals("视频会议人数已达上限", ShadowToast.getTextOfLatestToast());
        // A refused video call opens no confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // Unticking one leaves three, which video allows.
        clickInRow(list, "成员一", R.id.select_contact);
        click(group, R.id.start_audio_button);
        clickDialogButton("取消");
        click(group, R.id.start_video_button); // the latest tap decides the type
        clickDialogButton("确定");
        Intent call = AppDriver.nextStarted();
        // subList(1, 4) skips index 0, the unticked first member, leaving the other three.
        assertDialling(call, "multi_video", ids.subList(1, 4).toArray(new String[0]));
        assertTrue(group.isFinishing());
    }

    /** Issue 5: the cursor adapter base as GroupMeetingAdapter uses it (rows from the provider; a tick survives a rebind). */
    @Test
    public void cursorAdapter_rowsFromProvider_tickSurvivesRebind() throws Exception {
        mMine.addContact(id(register(newPhone(), "成员甲")));
        mMine.addContact(id(register(newPhone(), "成员乙")));
        Activity group = openFromHeader(openContactsTab(), R.id.bg_group_meeting);
        RecyclerView list = group.findViewById(R.id.recyclerview);
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list).contains("成员乙"), 10000));
        clickInRow(list, "成员甲", R.id.select_contact);
        TextView counts = group.findViewById(R.id.counts);
        assertEquals("已选择1人", counts.getText().toString());
        // Forces every visible row to rebind, so the ticks seen afterwards must be restored by
        // binding rather than left over on the views.
        list.getAdapter().notifyDataSetChanged();
        AppDriver.waitFor(() -> false, 200);
        assertTrue(((android.widget.CheckBox) row(list, "成员甲").findViewById(R.id.select_contact)).isChecked());
        assertFalse(((android.widget.CheckBox) row(list, "成员乙").findViewById(R.id.select_contact)).isChecked());
        assertEquals("已选择1人", counts.getText().toString());
    }

    /* ---------- the user's part ---------- */

    /** Logs the app in through its own account service, starts the launcher and opens the Contacts tab. */
    private Activity openContactsTab() {
        // A one-element array lets the callback lambda hand its result out to the waiting test.
        final Result[] done = new Result[1];
        service(c -> c.getOnlineService().login(mPhone, PASSWORD, r -> done[0] = r));
        assertTrue(AppDriver.waitFor(() -> done[0] != null, 10000));
        // A null error means the login went through; the message is printed if it did not.
        assertNull(done[0].getMessage(), done[0].getError());
        AppDriver.launch(new Intent(RuntimeEnvironment.getApplication(), TourActivity.class));
        Activity main = AppDriver.followNext(5000);
        TabLayout tabs = main.findViewById(R.id.tabs);
        // Waits until the pager holds all three pages, so selecting tab 1 has a page to show.
        assertTrue(AppDriver.waitFor(() -> tabs.getTabCount() == 3 && main.findViewById(R.id.viewpager) != null
                && ((ViewPager) main.findViewById(R.id.viewpager)).getAdapter().getCount() == 3, 5000));
        tabs.getTabAt(1).select();
        assertTrue(AppDriver.waitFor(() -> main.findViewById(R.id.bg_phone_contacts) != null, 5000));
        // Drains intents queued while starting, so later nextStarted calls see only what the test
        // triggers.
        while (AppDriver.nextStarted() != null) {
            // drop what the start left queued
        }
        return main;
    }

    private static Activity openFromHeader(Activity main, int button) {
        click(main, button);
        return AppDriver.followNext(3000);
    }

    /** Taps a contact's row; returns the bottom popup it opens. */
    private static Activity popupFor(RecyclerView list, String name) {
        // Rows bind after the server reply, so the row is awaited before tapping.
        assertTrue(AppDriver.waitFor(() -> row(list, name) != null, 10000));
        row(list, name).performClick();
        Activity popup = AppDriver.followNext(3000);
        assertTrue(AppDriver.texts(popup.getWindow().getDecorView()).contains(name));
        return popup;
    }

    /** The in-meeting screen was started to call these users, from the logged-in user. */
    private void assertDialling(Intent intent, String type, String... userIds) {
        assertEquals(VideoConversationActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(type, intent.getStringExtra("EXTRA_ROOM_TYPE"));
        assertEquals(mMyId, ((User) intent.getSerializableExtra("EXTRA_USER")).getID());
        assertTrue(intent.getBooleanExtra("EXTRA_ENTER_FROM_CALL", false));
        List<ContentValues> dest = intent.getParcelableArrayListExtra("EXTRA_DEST_USER");
        // Both sides are sorted, so callee order does not matter, while a missing or repeated id
        // still fails.
        assertEquals(Stream.of(userIds).sorted().collect(Collectors.toList()),
                dest.stream().map(v -> v.getAsString("user_id")).sorted().collect(Collectors.toList()));
    }

    private static void click(Activity activity, int id) {
        // The view may appear only after async work, so it is awaited for up to 3 s.
        assertTrue(AppDriver.waitFor(() -> activity.findViewById(id) != null, 3000));
        activity.findViewById(id).performClick();
        // Runs the work the click posted, such as starting an activity or showing a toast.
        idle();
    }

    private static void clickInRow(RecyclerView list, String name, int id) {
        // row only sees attached children, so positions are scrolled to one by one until the row
        // is laid out or the list ends.
        for (int p = 0; row(list, name) == null && p < list.getAdapter().getItemCount(); p++) {
            list.scrollToPosition(p); // the user scrolls to the row
            idle();
        }
        // The name becomes the failure message if the row never shows.
        assertTrue(name, AppDriver.waitFor(() -> row(list, name) != null, 10000));
        row(list, name).findViewById(id).performClick();
        idle();
    }

    private static void clickDialogButton(String text) {
        // Takes the most recently shown dialog, so it must follow the tap that opened it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        AppDriver.find(dialog.getWindow().getDecorView(), text).performClick();
        idle();
    }

    /** The list row (direct child of the list) that shows the text. */
    private static View row(RecyclerView list, String text) {
        // Only rows currently attached are searched; an off-screen row gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            if (AppDriver.find(list.getChildAt(i), text) != null) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    /** One frame's time of the main looper. */
    private static void idle() {
        // Advances the looper clock by 50 ms, running every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    /* ---------- the server's and device's part ---------- */

    private static String newPhone() {
        // 100000000 plus a value below 900000000 is always nine digits, so numbers run from
        // 13100000000 to 13999999999.
        return "13" + (100000000 + RANDOM.nextInt(900000000));
    }

    /** Signs a user up through the app's API client, as the register screen does; returns that client. */
    private static SytarexApi register(String phone, String name) throws Exception {
        SytarexApi api = new SytarexApi(RuntimeEnvironment.getApplication());
        api.getMobileVerifyCode(phone);
        // The verify code is read back from the stub server, and the device id is built from the
        // phone so each account gets its own.
        api.registe(phone, PASSWORD, StubServer.lastVerifyCode(phone), "personal", "cid" + phone, "male", name);
        return api;
    }

    private static String id(SytarexApi api) throws Exception {
        return api.getUserInfo().data.user.getID();
    }

    /**
     * First page of up to 50, filtered by status such as added or recommended.
     */
    private List<ContactInfo> contacts(String status) throws Exception {
        return mMine.getContacts(1, 50, null, status).data.lists;
    }

    private static void service(java.util.function.Consumer<ServiceCaller> call) {
        // The consumer runs only once onServiceReady fires, with the caller the callback holds, so
        // nothing can rely on it having run when this returns.
        ServiceCaller.call(new AbsCallback() {
            @Override
            public void onServiceReady() {
                call.accept(mCaller);
            }
        });
    }
}
