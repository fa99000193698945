/*
 * Drives the home screen and meeting scheduling end to end under Robolectric against a stub
 * server, checking each flow up to the intent that starts the in-meeting screen. Each test first
 * builds its server-side state through the app's own service caller (signUp, logIn,
 * createMeeting), then clicks views as a user would and asserts on toasts, dialogs and started
 * intents. The helpers poll with AppDriver.waitFor because service answers and UI updates arrive
 * asynchronously. Activity results are handed back by hand with receiveResult between activities
 * built separately. Accounts share one password and take phone numbers from a static counter, so
 * logIn needs only a phone number.
 */
package cn.sytarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.database.Cursor;
import android.content.Intent;
import android.os.Environment;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Random;
import java.util.function.Consumer;

import cn.sytarex.banhui.MainActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.qrcode.CaptureActivity;
import cn.sytarex.sdk.model.ConferenceInfo;
import cn.sytarex.sdk.model.CreateRoomServerResult;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.contact.ContactData;
import stubserver.StubServer;

/** J8–J15: the home screen and meetings, each up to the in-meeting screen being started for the right room. */
@RunWith(RobolectricTestRunner.class)
public class HomeMeetingJobsTest {
    /**
     * Shared by every account this class registers, so logIn can switch between users knowing only
     * their phone numbers.
     */
    private static final String PASSWORD = "secret1";
    /**
     * Seeds the six-digit tail of each new phone number; signUp post-increments it and keeps it
     * below 1000000, e.g. 4213 becomes 13688004213. The counter keeps numbers distinct within a
     * run, and the random start makes a clash with numbers registered in another run less likely.
     */
    private static int sPhone = new Random().nextInt(900000);

    /** Android creates the manifest's provider before the app starts; Robolectric only on first use. */
    @Before
    public void setUp() {
        AppDriver.server();
    }

    /**
     * A host schedules a password meeting and logs out, then a guest joins by typing its room
     * code. An empty code toasts, a wrong password brings back the server's error, and the right
     * password leads to a nickname dialog that refuses an empty name. Confirming a name starts the
     * in-meeting screen with that room, type, guest name and media server.
     */
    @Test
    public void j8_joinByRoomCode_guestWithNicknameAndPassword() {
        signUp("主持人");
        String room = createMeeting("周会", "simple_video", "123456").room_name;
        // Logging out makes the home screen take the guest path, which asks for the password and a
        // nickname before joining.
        AppDriver.caller().getOnlineService().logout();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AutoCompleteTextView code = main.findViewById(R.id.interview_code);
        main.findViewById(R.id.start_interview).performClick();
        assertToast(R.string.toast_please_input_conference_code);

        code.setText(room);
        main.findViewById(R.id.start_interview).performClick();
        Dialog pwd = awaitDialog(R.id.et_pwd);
        assertEquals(str(R.string.password), ((TextView) pwd.findViewById(R.id.tv_dialog_title)).getText().toString());
        ((EditText) pwd.findViewById(R.id.et_pwd)).setText("654321");
        clickText(R.string.title_confirm);
        // The password is checked by the server, so its error toast is polled for instead of read
        // right after the click.
        assertTrue(AppDriver.waitFor(() -> str(R.string.error_incorrect_password)
                .equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        ((EditText) pwd.findViewById(R.id.et_pwd)).setText("123456");
        clickText(R.string.title_confirm);
        Dialog nick = awaitDialog(R.id.et_set_nickname);
        // Confirming first with the nickname field still empty must be refused with a toast.
        clickText(R.string.action_confirm);
        assertToast(R.string.dialod_promot);
        ((EditText) nick.findViewById(R.id.et_set_nickname)).setText("访客甲");
        clickText(R.string.action_confirm);

        Intent vca = awaitStarted(VideoConversationActivity.class);
        assertEquals(room, vca.getStringExtra(IOnlineDefines.EXTRA_ROOMID));
        assertEquals("simple_video", vca.getStringExtra(IOnlineDefines.EXTRA_ROOM_TYPE));
        assertEquals("访客甲", ((User) vca.getSerializableExtra(IOnlineDefines.EXTRA_USER)).getName());
        assertEquals(StubServer.MEDIA_URL, vca.getStringExtra("media_server"));
        // A new home screen reads the stored join history, so the room just joined is the first
        // suggestion of the code box.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(room, ((AutoCompleteTextView) again.findViewById(R.id.interview_code)).getAdapter().getItem(0).toString());
    }

    /**
     * Without a login, the instant audio button shows a prompt dialog and starts nothing. After
     * signUp the same button creates a room and opens it as "multi_audio" for the logged-in user
     * on the "janus" server type. The room ID is generated by the server, so only its presence is
     * checked.
     */
    @Test
    public void j9_instantMeeting_createsRoomAndOpensIt() {
        MainActivity guest = Robolectric.buildActivity(MainActivity.class).setup().get();
        guest.findViewById(R.id.create_audio).performClick();
        assertNotNull(awaitDialog(R.id.prompt_title));
        // Shows that the prompt took the place of the start rather than coming with it.
        assertNull(AppDriver.nextStarted());

        User user = signUp("开会人");
        MainActivity main = loggedInHome();
        main.findViewById(R.id.create_audio).performClick();
        Intent vca = awaitStarted(VideoConversationActivity.class);
        assertEquals("multi_audio", vca.getStringExtra(IOnlineDefines.EXTRA_ROOM_TYPE));
        assertEquals(user.getID(), ((User) vca.getSerializableExtra(IOnlineDefines.EXTRA_USER)).getID());
        assertEquals("janus", vca.getStringExtra(IOnlineDefines.SERVER_TYPE));
        assertNotNull(vca.getStringExtra(IOnlineDefines.EXTRA_ROOMID));
    }

    /**
     * Meeting links fill the home code box: the custom-scheme link through its sytarex_code
     * parameter and the web link through its last path segment. A web link on any other host
     * leaves the box as it was.
     */
    @Test
    public void j10_meetingLink_fillsCode_otherHostIgnored() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sytarex://meeting?action=meeting&sytarex_code=123456789"));
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, link).setup();
        TextView code = c.get().findViewById(R.id.interview_code);
        assertEquals("123456789", code.getText().toString());

        // pause, newIntent and resume deliver the link to the running activity, as when a link is
        // opened while the app is up, so the new-intent path is covered as well as the launch
        // intent.
        c.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.meetsite-cn.example/m/555666777"))).resume();
        assertEquals("555666777", code.getText().toString());
        c.pause().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/m/987654321"))).resume();
        assertEquals("555666777", code.getText().toString());
    }

    /**
     * The scanner button asks for the camera: a denial toasts and a grant opens the scanner. A
     * scanned meeting link fills the code box without a toast, while a scanned link of another
     * host keeps the old code and toasts the code as invalid.
     */
    @Test
    public void j11_scanQrCode_fillsHomeCode_permissionDeniedToasts() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView code = main.findViewById(R.id.interview_code);
        String[] camera = {Manifest.permission.CAMERA};
        main.findViewById(R.id.qr_scanner).performClick();
        // Robolectric shows no permission dialog, so the answer is delivered straight to the
        // activity with the request code the input fragment uses.
        main.onRequestPermissionsResult(OnlineInputFragment.QR_SCANNER, camera, new int[]{PackageManager.PERMISSION_DENIED});
        assertToast(R.string.no_permission_qr);

        // The grant is recorded before the granted answer, so a later permission check by the app
        // agrees with it.
        shadowOf(main.getApplication()).grantPermissions(camera);
        main.onRequestPermissionsResult(OnlineInputFragment.QR_SCANNER, camera, new int[]{PackageManager.PERMISSION_GRANTED});
        // Cleared so the null check below proves the valid scan raised no toast of its own.
        ShadowToast.reset();
        scan(main, "sytarex://meeting?action=meeting&sytarex_code=246813579");
        assertEquals("246813579", code.getText().toString());
        assertNull(ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.qr_scanner).performClick();
        scan(main, "https://other.example/m/111222333");
        assertEquals("246813579", code.getText().toString());
        assertToast(R.string.toast_invalid_qrcode);
    }

    /**
     * Schedules a meeting with both kinds of invitees and walks through the arranging screen's
     * checks, the calendar offer and the Meetings tab. It then schedules a second meeting with the
     * password switch off and the duration dialog confirmed untouched.
     */
    @Test
    public void j12_scheduleMeeting_withContacts_offersCalendar_showsInMeetingsTab() {
        // One device address-book entry gives the phone-contacts picker a row to tick.
        DeviceContacts.install();
        DeviceContacts.add("张三", "13700001234");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Signing up the arranger second leaves the arranger logged in, so the contact added below
        // lands in the arranger's list.
        User b = signUp("受邀人");
        signUp("安排人");
        await(cb -> AppDriver.caller().getContactService().addContact(b.getID(), cb));
        // A sync asked for while the login's own sync still runs is dropped: ask until the contact is in.
        assertTrue(AppDriver.waitFor(() -> AppDriver.caller().getContactService().updateContacts() > 0
                && AppDriver.waitFor(() -> isContact(b.getID()), 1000), 10000));
        MainActivity main = loggedInHome();
        main.findViewById(R.id.arrange_meeting).performClick();
        IntentForResult toArrange = startedForResult(main);
        Activity arrange = AppDriver.launch(toArrange.intent);
        EditText name = arrange.findViewById(R.id.meeting_name);
        // The name field is filled asynchronously with a default that contains the logged-in
        // user's name.
        assertTrue(AppDriver.waitFor(() -> name.getText().toString().contains("安排人"), 5000));

        name.setText("");
        // Each save below must fail with its own toast, in the order the fields are fixed: empty
        // name, five-digit password, then a date in the past.
        save(arrange, R.string.name_not_complete);
        name.setText("项目评审");
        arrange.findViewById(R.id.set_meeting_type).performClick();
        awaitDialog(R.id.meeting_audio_conference).findViewById(R.id.meeting_audio_conference).performClick();
        ((EditText) arrange.findViewById(R.id.et_setting_password)).setText("12345");
        save(arrange, R.string.error_conference_password);
        ((EditText) arrange.findViewById(R.id.et_setting_password)).setText("135790");
        // Yesterday is rejected. Two days ahead is then accepted, and the calendar event is later
        // checked to start more than a day away.
        pickDate(arrange, -1);
        save(arrange, R.string.wrong_time_meeting);
        pickDate(arrange, 2);
        // A duration dragged to 2 hours and then cancelled is not saved.
        arrange.findViewById(R.id.set_meeting_duration_time).performClick();
        ((SeekBar) awaitDialog(R.id.seekbar_duration_dialog).findViewById(R.id.seekbar_duration_dialog)).setProgress(8);
        clickText(R.string.action_cancel);

        RecyclerView grid = arrange.findViewById(R.id.rv_meeting_participants);
        // The cell second from the end of the participant grid opens the contact selector for a
        // result.
        grid.getChildAt(grid.getChildCount() - 2).findViewById(R.id.item_container).performClick();
        IntentForResult toSelect = startedForResult(arrange);
        Activity select = AppDriver.launch(toSelect.intent);
        tick(select, "受邀人");
        select.findViewById(R.id.bg_phone_contacts).performClick();
        IntentForResult toPhones = startedForResult(select);
        Activity phones = AppDriver.launch(toPhones.intent);
        ((PhoneContactsFragment) ((ContainerActivity) phones).getSupportFragmentManager().getFragments().get(0)).onRefresh();
        tick(phones, "张三");
        phones.findViewById(R.id.save_phone_contacts).performClick();
        // Results go back in reverse order of the starts: phone contacts to the selector, then the
        // selector to the arranging screen.
        giveBack(phones, select, toPhones);
        select.findViewById(R.id.save_contacts).performClick();
        giveBack(select, arrange, toSelect);
        // A tap on an invitee's cell opens nothing.
        AppDriver.waitFor(() -> false, 100);
        // The cell at index 1 now holds an invitee.
        grid.getChildAt(1).findViewById(R.id.item_container).performClick();
        assertNull(shadowOf(arrange).getNextStartedActivityForResult());

        // Saving opens the meeting's detail screen in ContainerActivity, whose confirm dialog
        // offers to add the meeting to the calendar.
        shadowOf(arrange).clickMenuItem(R.id.action_confirm);
        Activity detail = AppDriver.launch(awaitStarted(ContainerActivity.class));
        clickText(R.string.action_confirm);
        // The calendar insert is an implicit intent with no component, which awaitStarted selects
        // when given a null class.
        Intent calendar = awaitStarted(null);
        assertEquals(Intent.ACTION_INSERT, calendar.getAction());
        assertEquals("项目评审", calendar.getStringExtra(CalendarContract.Events.TITLE));
        // 86400000 ms is one day; the start was picked two days ahead, so the begin time must lie
        // beyond it.
        assertTrue(calendar.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0) > System.currentTimeMillis() + 86400000L);
        // The conference ID comes from the detail screen's extras and is read back from the
        // server. The stored password and invitee order are therefore checked on the server rather
        // than on screen: arranger first, then the app contact, then the phone contact.
        String id = ((ContentValues) detail.getIntent().getParcelableExtra("EXTRA_VALUES")).getAsString("conference_id");
        // 3600000 ms is the one hour shown by default, so the cancelled two-hour drag changed
        // nothing.
        assertEquals(3600000L, (long) ((ContentValues) detail.getIntent().getParcelableExtra("EXTRA_VALUES")).getAsLong("duration"));
        ConferenceInfo info = (ConferenceInfo) await(cb -> AppDriver.caller().getConferenceService().getConferenceDetail(id, cb)).getResult();
        assertEquals("135790", info.password);
        assertEquals(Arrays.asList("安排人", "受邀人", "张三"), Arrays.asList(info.participants.get(0).name,
                info.participants.get(1).name, info.participants.get(2).name));

        // The arranging screen finished after the save. Giving its result to the home screen
        // switches the pager to index 2, the Meetings tab, where the new card appears once the
        // list has synced.
        assertTrue(arrange.isFinishing());
        giveBack(arrange, main, toArrange);
        assertEquals(2, ((ViewPager) main.findViewById(R.id.viewpager)).getCurrentItem());
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(main.findViewById(R.id.fragment_rv_meetings)).contains("项目评审"), 10000));

        // With the password switch off no password is saved, whatever the field holds.
        main.findViewById(R.id.arrange_meeting).performClick();
        // A second arranging screen, started from the same home screen.
        Activity open = AppDriver.launch(startedForResult(main).intent);
        EditText openName = open.findViewById(R.id.meeting_name);
        assertTrue(AppDriver.waitFor(() -> openName.getText().toString().contains("安排人"), 5000));
        open.findViewById(R.id.set_meeting_type).performClick();
        awaitDialog(R.id.meeting_audio_conference).findViewById(R.id.meeting_audio_conference).performClick();
        ((EditText) open.findViewById(R.id.et_setting_password)).setText("12345");
        open.findViewById(R.id.password_switch_button).performClick();
        // Confirming the duration dialog untouched keeps the 1 hour shown.
        open.findViewById(R.id.set_meeting_duration_time).performClick();
        awaitDialog(R.id.seekbar_duration_dialog);
        clickText(R.string.action_confirm);
        shadowOf(open).clickMenuItem(R.id.action_confirm);
        Activity openDetail = AppDriver.launch(awaitStarted(ContainerActivity.class));
        String openId = ((ContentValues) openDetail.getIntent().getParcelableExtra("EXTRA_VALUES")).getAsString("conference_id");
        ConferenceInfo openInfo = (ConferenceInfo) await(cb -> AppDriver.caller().getConferenceService()
                .getConferenceDetail(openId, cb)).getResult();
        // Either form of "no password" is accepted from the server.
        assertTrue(openInfo.password == null || openInfo.password.isEmpty());
        // Confirming the untouched duration dialog keeps 3600000 ms, one hour.
        assertEquals(3600000L, (long) ((ContentValues) openDetail.getIntent().getParcelableExtra("EXTRA_VALUES")).getAsLong("duration"));
    }

    /**
     * The second user schedules a meeting inviting the first, who then logs back in and schedules
     * one of their own; both cards show on the Meetings tab. The other user's card hides delete
     * but shares a message containing its title. The own card is deleted after a confirm dialog,
     * and the server then answers its detail request with an error.
     */
    @Test
    public void j13_meetingsList_refreshAndCardActions_deleteOnlyForOwner() {
        User a = signUp("甲方");
        signUp("乙方");
        // The second user is still logged in here, so this meeting belongs to them and the first
        // user is only invited.
        createMeeting("乙方的会", "multi_audio", null, a.getID());
        logIn(a.getPhone());
        // interview_id is the ID later passed to the detail request that checks the deletion.
        String mine = createMeeting("甲方的会", "simple_video", null).interview_id;
        MainActivity main = meetingsTab("甲方的会", "乙方的会");

        BottomPopupWindow popup = openCard(main, "乙方的会");
        assertEquals(View.GONE, popup.findViewById(R.id.ll_meeting_delete).getVisibility());
        popup.findViewById(R.id.ll_meeting_share).performClick();
        assertTrue(awaitStarted(ShareActivity2.class).getStringExtra("share_message").contains("乙方的会"));

        openCard(main, "甲方的会").findViewById(R.id.ll_meeting_delete).performClick();
        clickText(R.string.action_confirm);
        assertTrue(AppDriver.waitFor(() -> str(R.string.delete_success).equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 10000));
        // Uses call rather than await, because an error is the expected answer.
        assertNotNull(call(cb -> AppDriver.caller().getConferenceService().getConferenceDetail(mine, cb)).getError());

        // The menu made again in a new process (no handlers held any more) closes instead of failing.
        ReflectionHelpers.setStaticField(BottomPopupWindow.class, "mBottomPopupWindow", null);
        // popup.getIntent() is the very intent the card started, so the rebuilt menu gets the same
        // extras.
        assertTrue(Robolectric.buildActivity(BottomPopupWindow.class, popup.getIntent()).setup().get().isFinishing());
    }

    /**
     * The detail screen of a meeting the user is invited to shows its title, room name, type
     * label, password and both participants.
     */
    @Test
    public void j14_meetingDetail_showsFieldsAndParticipants() {
        User a = signUp("丙方");
        signUp("丁方");
        ConferenceInfo info = createMeeting("丁方的会", "simple_video", "778899", a.getID());
        logIn(a.getPhone());
        MainActivity main = meetingsTab("丁方的会");
        openCard(main, "丁方的会").findViewById(R.id.ll_meeting_look).performClick();
        Activity detail = AppDriver.launch(awaitStarted(ContainerActivity.class));
        // The participant container becomes visible once the detail has loaded, so the text check
        // waits for it.
        assertTrue(AppDriver.waitFor(() -> detail.findViewById(R.id.participant_container).isShown(), 10000));
        String shown = AppDriver.texts(detail.getWindow().getDecorView());
        for (String part : new String[]{"丁方的会", info.room_name, str(R.string.meeting_video_conference), "778899", "丙方", "丁方"}) {
            // The whole screen text is the failure message, so a missing part shows what was there
            // instead.
            assertTrue(shown, shown.contains(part));
        }
    }

    /**
     * Entering a scheduled audio meeting goes through a check screen that reports the microphone
     * as usable. Entering then starts the in-meeting screen with the meeting's room, its type, the
     * user and the JANUS_URL media server.
     */
    @Test
    public void j15_enterScheduledMeeting_opensItsRoom() {
        User a = signUp("戊方");
        String room = createMeeting("戊方的会", "multi_audio", null).room_name;
        // Granted before the check screen opens, so it can report the microphone as usable.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        MainActivity main = meetingsTab("戊方的会");
        openCard(main, "戊方的会").findViewById(R.id.ll_meeting_enter).performClick();
        Activity enter = AppDriver.launch(awaitStarted(ContainerActivity.class));
        TextView audio = enter.findViewById(R.id.audio_permission);
        assertTrue(AppDriver.waitFor(() -> str(R.string.usable).contentEquals(audio.getText()), 10000));
        // The microphone check leaves no recording behind.
        java.io.File files = new java.io.File(Environment.getExternalStorageDirectory(), "data/files");
        assertTrue(AppDriver.waitFor(() -> files.list((dir, name) -> name.startsWith("recording")).length == 0, 3000));
        enter.findViewById(R.id.enter).performClick();

        Intent vca = awaitStarted(VideoConversationActivity.class);
        assertEquals(room, vca.getStringExtra(IOnlineDefines.EXTRA_ROOMID));
        assertEquals("multi_audio", vca.getStringExtra(IOnlineDefines.EXTRA_ROOM_TYPE));
        assertEquals(a.getID(), ((User) vca.getSerializableExtra(IOnlineDefines.EXTRA_USER)).getID());
        assertEquals(StubServer.JANUS_URL, vca.getStringExtra("media_server"));
    }

    /* ---------- the user's part on the screens ---------- */

    private static MainActivity loggedInHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits for the home screen to load the logged-in user; clicks made before that would take
        // the guest path seen in the instant-meeting test.
        assertTrue(AppDriver.waitFor(() -> main.getmUser() != null, 5000));
        return main;
    }

    /** Opens the Meetings tab, pulls to refresh and waits for the sync's answer (the spinner stops) and the cards. */
    private static MainActivity meetingsTab(String... titles) {
        MainActivity main = loggedInHome();
        // Index 2 is the Meetings tab, the page the pager shows after a scheduled meeting is
        // saved.
        main.toMeetingFragment(2);
        MeetingFragment meetings = null;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            // Keeps the last MeetingFragment found among the activity's fragments.
            meetings = f instanceof MeetingFragment ? (MeetingFragment) f : meetings;
        }
        SwipeRefreshLayout swipe = meetings.getView().findViewById(R.id.swipe_refresh_widget);
        // Set before onRefresh so the wait below passes only after the sync's answer turns the
        // spinner off, not at once.
        swipe.setRefreshing(true);
        meetings.onRefresh();
        // The method reference takes the list's texts once per poll, and every title is checked
        // against that one snapshot.
        assertTrue(AppDriver.waitFor(() -> !swipe.isRefreshing() && Arrays.stream(titles).allMatch(
                AppDriver.texts(main.findViewById(R.id.fragment_rv_meetings))::contains), 10000));
        return main;
    }

    /** Taps the card that shows the title and opens the bottom menu it starts. */
    private static BottomPopupWindow openCard(MainActivity main, String title) {
        View v = AppDriver.find(main.findViewById(R.id.fragment_rv_meetings), title);
        // Walks up from the title's text view to the card that holds it, since the card is what
        // gets clicked.
        while (v.getId() != R.id.card_view) {
            v = (View) v.getParent();
        }
        v.performClick();
        // The started intent is launched by hand to get the live menu activity.
        return (BottomPopupWindow) AppDriver.launch(awaitStarted(BottomPopupWindow.class));
    }

    private static void save(Activity arrange, int toast) {
        // Cleared so the toast read afterwards comes from this save.
        ShadowToast.reset();
        shadowOf(arrange).clickMenuItem(R.id.action_confirm);
        assertToast(toast);
    }

    /** Picks today plus the given days in the date picker, then keeps the time picker's time. */
    private static void pickDate(Activity arrange, int days) {
        // The start-time row opens a date picker and then a time picker, both dialog fragments of
        // the framework fragment manager.
        arrange.findViewById(R.id.set_meeting_start_time).performClick();
        Calendar day = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, e.g. -1 on the first of a month gives the
        // last day of the month before.
        day.add(Calendar.DATE, days);
        DatePickerDialog date = shown(arrange, DatePickerDialog.class);
        date.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        date.getDialog().findViewById(R.id.ok).performClick();
        shown(arrange, TimePickerDialog.class).getDialog().findViewById(R.id.ok).performClick();
        // Finishes the pickers' pending fragment transactions before the caller saves.
        arrange.getFragmentManager().executePendingTransactions();
    }

    @SuppressWarnings("unchecked")
    private static <T extends android.app.DialogFragment> T shown(Activity activity, Class<T> cls) {
        // A dialog fragment that was just shown is in the list only after its pending transaction
        // runs. isAdded skips one on its way out, and finding none fails the test.
        activity.getFragmentManager().executePendingTransactions();
        for (android.app.Fragment f : activity.getFragmentManager().getFragments()) {
            if (cls.isInstance(f) && f.isAdded()) {
                return (T) f;
            }
        }
        throw new AssertionError(cls + " not shown");
    }

    /** Ticks the list row that shows the name. */
    private static void tick(Activity list, String name) {
        RecyclerView rows = list.findViewById(R.id.recyclerview);
        // The tick box is a sibling of the name's text view, reached through the row that is their
        // parent.
        assertTrue(AppDriver.waitFor(() -> AppDriver.find(rows, name) != null, 10000));
        ((View) AppDriver.find(rows, name).getParent()).findViewById(R.id.select_contact).performClick();
    }

    /** Shows the scanner a camera frame holding the text as a QR code and hands its result back. */
    private static void scan(MainActivity main, String text) {
        IntentForResult started = startedForResult(main);
        // The scanner must have been started for a result, which giveBack then returns to the home
        // screen.
        assertEquals(CaptureActivity.class.getName(), started.intent.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, started.intent).setup().get();
        // The frame uses the camera's default NV21 layout for a 240 by 240 preview: a 57600-byte
        // luminance plane followed by 28800 bytes of colour samples left at zero.
        int w = 240;
        byte[] frame = new byte[w * w * 3 / 2];
        try {
            BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, w, w);
            // Row-major: index i maps to column i % w and row i / w, e.g. i = 241 is column 1, row
            // 1. A dark module is written as 0 and a light one as 255.
            for (int i = 0; i < w * w; i++) {
                frame[i] = (byte) (m.get(i % w, i / w) ? 0 : 255);
            }
        } catch (WriterException e) {
            throw new IllegalStateException(e);
        }
        // Robolectric's camera keeps the preview size set here, so the frame handed to
        // onPreviewFrame matches the size the camera reports.
        Camera camera = Camera.open();
        Camera.Parameters p = camera.getParameters();
        p.setPreviewSize(w, w);
        camera.setParameters(p);
        capture.onPreviewFrame(frame, camera);
        giveBack(capture, main, started);
    }

    /* ---------- the system's part ---------- */

    private static IntentForResult startedForResult(Activity activity) {
        // The array slot lets the lambda store the intent it finds.
        IntentForResult[] r = new IntentForResult[1];
        assertTrue(AppDriver.waitFor(() -> (r[0] = shadowOf(activity).getNextStartedActivityForResult()) != null, 5000));
        // Drains the plain started-activity queue so a later awaitStarted does not pick up this
        // same start again.
        while (AppDriver.nextStarted() != null) {
            // followed here, not through awaitStarted
        }
        return r[0];
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    private static void giveBack(Activity done, Activity caller, IntentForResult started) {
        // The finished screen's result code and data go to the caller together with the intent it
        // was started with. The short pause after lets the caller act on them.
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        AppDriver.waitFor(() -> false, 100);
    }

    /** The latest screen of the class (null: an outside app's) that the app has started. */
    private static Intent awaitStarted(Class<? extends Activity> cls) {
        Intent[] next = new Intent[1];
        assertTrue(AppDriver.waitFor(() -> {
            // Each poll drains every started intent and keeps the last match, so non-matching
            // starts are consumed and lost to later calls. With a null class, only intents without
            // a component match, that is, those meant for outside apps.
            for (Intent i = AppDriver.nextStarted(); i != null; i = AppDriver.nextStarted()) {
                if (cls == null ? i.getComponent() == null
                        : i.getComponent() != null && cls.getName().equals(i.getComponent().getClassName())) {
                    next[0] = i;
                }
            }
            return next[0] != null;
        }, 10000));
        return next[0];
    }

    /** The showing dialog that holds a shown view with the id. */
    private static Dialog awaitDialog(int viewId) {
        Dialog[] d = new Dialog[1];
        assertTrue(AppDriver.waitFor(() -> {
            // The last showing dialog with a visible view of that ID wins, so a dialog opened on
            // top of another is preferred.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View v = dialog.isShowing() ? dialog.findViewById(viewId) : null;
                if (v != null && v.isShown()) {
                    d[0] = dialog;
                }
            }
            return d[0] != null;
        }, 10000));
        return d[0];
    }

    /** Clicks the shown button with the text in the latest showing dialog that has one. */
    private static void clickText(int text) {
        View[] v = new View[1];
        assertTrue(AppDriver.waitFor(() -> {
            // Across all shown dialogs, the last showing one that contains the text wins. Polling
            // also covers a dialog that opens only after the call.
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                View hit = dialog.isShowing() ? AppDriver.find(dialog.getWindow().getDecorView(), str(text)) : null;
                v[0] = hit != null ? hit : v[0];
            }
            return v[0] != null;
        }, 10000));
        v[0].performClick();
    }

    private static void assertToast(int text) {
        // The pause lets a toast posted by the click be in place before it is read.
        AppDriver.waitFor(() -> false, 100);
        // String.valueOf turns a missing toast into "null", so the assertion fails with a readable
        // message instead of a NullPointerException.
        assertEquals(str(text), String.valueOf(ShadowToast.getTextOfLatestToast()));
    }

    private static String str(int id) {
        // Resolves against the app's own resources, matching the text the screens show.
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /* ---------- the user's state, through the app's own services ---------- */

    private static Result call(Consumer<ICallback> call) {
        Result[] r = new Result[1];
        // The callback stores the answer in the array slot, which the wait polls for up to 10000.
        call.accept(result -> r[0] = result);
        assertTrue(AppDriver.waitFor(() -> r[0] != null, 10000));
        return r[0];
    }

    private static Result await(Consumer<ICallback> call) {
        Result r = call(call);
        // Adds to call the rule that the answer carries no error, for setup steps that must
        // succeed.
        assertNull(r.getError());
        return r;
    }

    /** Registers a new user (sign-up code from the server) and logs it in, as the account screens do. */
    private static User signUp(String name) {
        String phone = "13688" + String.format("%06d", sPhone++ % 1000000);
        ServiceCaller c = AppDriver.caller();
        // The verification code is requested first and then read back from the stub server to
        // register, as a user would type it in.
        await(cb -> c.getOnlineService().getMobileVerifyCode(phone, cb));
        await(cb -> c.getOnlineService().register(phone, PASSWORD, StubServer.lastVerifyCode(phone), "male", name, cb));
        logIn(phone);
        // Returns the user that logIn has just signed in.
        return c.getOnlineService().getUser();
    }

    private static boolean isContact(String userId) {
        // Queries the app's contact provider for rows with this user_id. Try-with-resources skips
        // close on a null cursor, which counts as no contact.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactData.getContentUri(),
                null, "user_id = ?", new String[] {userId}, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    /** Logs out the current user and logs in the given one. */
    private static void logIn(String phone) {
        // Logging out first means the login starts from no session, whatever user the previous
        // step left logged in.
        AppDriver.caller().getOnlineService().logout();
        await(cb -> AppDriver.caller().getOnlineService().login(phone, PASSWORD, cb));
    }

    private static ConferenceInfo createMeeting(String title, String category, String password, String... ids) {
        // The meeting starts one hour from now and lasts 3600000 ms. A null password makes it
        // "public" and any other value "private", and the IDs become the invitee list.
        String start = cn.sytarex.support.DateUtil.convertMillsToDataTime(System.currentTimeMillis() + 3600000L);
        Result r = await(cb -> AppDriver.caller().getConferenceService().createConference(title, null, category,
                password == null ? "public" : "private", start, 3600000L, password, new ArrayList<>(Arrays.asList(ids)), null, cb));
        // The created room's data holds both the room_name and the interview_id the tests use.
        return ((CreateRoomServerResult) r.getResult()).createRoomResult.data;
    }
}
