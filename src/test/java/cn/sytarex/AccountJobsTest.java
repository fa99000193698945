/*
 * Drives the app's account flows end to end under Robolectric against StubServer. It covers
 * routing from the start screen, the intro pager, log-in, sign-up with and without an avatar,
 * password reset, keeping the session across service starts, and log-out. Tests work the screens
 * by clicking views, typing text and following the Intents that AppDriver reports as started. They
 * reach the app's service through ServiceCaller to set up accounts or check results. Verify codes
 * are read back from StubServer, and phone numbers are built from the clock plus a counter.
 */
package cn.sytarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.yalantis.ucrop.UCrop;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BiConsumer;

import cn.sytarex.banhui.MainActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.sdk.SytarexException;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.AbsCallback;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.SytarexService;
import cn.sytarex.service.account.IOnlineInterviewService;
import cn.sytarex.service.account.OnlineInterviewService;
import cn.sytarex.service.conference.Conference;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.support.DateUtil;
import stubserver.StubServer;

/** Account jobs J1–J7 (issue 7) and the account service paths of issue 3, against the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Every account the tests create gets this password and the app accepts it, while "abc" is
     * refused by its password rule in j3.
     */
    private static final String PASSWORD = "secret_1";
    /**
     * Upper wait in milliseconds for server round trips and service callbacks; screen starts use
     * shorter fixed waits.
     */
    private static final long WAIT = 20000;

    @Before
    public void setUp() {
        AppDriver.server();
    }

    @Test
    public void j1_startAndRoute_guideWithoutUser_homeWithStoredUser() {
        // With no stored user, nothing has started after 1.4 s of main-looper time, and
        // LogoActivity follows within nextScreen's 3 s wait.
        Robolectric.buildActivity(TourActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertNull(AppDriver.nextStarted());
        assertEquals(LogoActivity.class.getName(), nextScreen(3000));
        // Leaving the start screen at once opens nothing later.
        Robolectric.buildActivity(TourActivity.class).setup().pause().stop().destroy();
        // A full 3 s of looper time passes after destroy, so a delayed start that outlived the
        // screen would show up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(AppDriver.nextStarted());

        // Once an account is registered through the service, the stored state holds its user, and
        // a fresh start screen routes to MainActivity instead.
        registerAndStay(phone(), "路由");
        assertEquals("路由", stored().getUser().getName());
        Robolectric.buildActivity(TourActivity.class).setup();
        assertEquals(MainActivity.class.getName(), nextScreen(3000));
    }

    @Test
    public void j2_introGuide_buttonsOnLastPage_linkOpensHomeAsGuest() {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        ViewPager pager = logo.findViewById(R.id.guide_pager);
        View buttons = logo.findViewById(R.id.button_container);
        // The pager is waited for rather than assumed visible at setup; the first page's title
        // must then be among its texts.
        assertTrue(AppDriver.waitFor(() -> pager.getVisibility() == View.VISIBLE, 3000));
        assertTrue(AppDriver.texts(pager).contains(logo.getString(R.string.guide_fist_title)));
        // The loop checks the button row before each move, so pages 0 to 2 must keep it hidden;
        // only after reaching page 3 does it show, and going back to page 2 hides it again.
        for (int page = 1; page < 4; page++) {
            assertEquals(View.GONE, buttons.getVisibility());
            pager.setCurrentItem(page);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(AppDriver.texts(pager).contains(logo.getString(R.string.guide_forth_title)));
        assertEquals(View.VISIBLE, buttons.getVisibility());
        pager.setCurrentItem(2);
        assertEquals(View.GONE, buttons.getVisibility());

        // Entering a conference from the intro opens home as a guest. There the home item asks to
        // log in, and confirming opens LoginActivity.
        logo.findViewById(R.id.tv_into_conference).performClick();
        MainActivity main = (MainActivity) AppDriver.followNext(3000);
        // A RoboMenuItem with android.R.id.home is passed straight to onOptionsItemSelected as the
        // toolbar's home item.
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        View dialog = latestDialog();
        assertTrue(AppDriver.texts(dialog).contains(main.getString(R.string.not_login_myself)));
        click(dialog, main.getString(R.string.action_confirm));
        assertEquals(LoginActivity.class.getName(), nextScreen(1000));
    }

    @Test
    public void j3_logIn_showsUserNameInDrawer() {
        String phone = phone();
        // The account is created through the service and then logged out, so the log-in screen
        // starts signed out with a known password.
        registerAndStay(phone, "登录人");
        online().logout();

        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        logo.findViewById(R.id.login).performClick();
        LoginActivity login = (LoginActivity) AppDriver.followNext(3000);
        type(login, R.id.phone, phone);
        // "abc" is refused with the app's error_password_regular text, and wrong_pw with the
        // literal text the toast shows after the server answers.
        type(login, R.id.password, "abc");
        login.findViewById(R.id.sign_in_button).performClick();
        assertToast(login.getString(R.string.error_password_regular));
        type(login, R.id.password, "wrong_pw");
        login.findViewById(R.id.sign_in_button).performClick();
        assertToast("用户名或密码错误");

        type(login, R.id.password, PASSWORD);
        login.findViewById(R.id.sign_in_button).performClick();
        // A correct log-in opens home and finishes the log-in screen. The home item then opens the
        // drawer with no dialog, unlike for the guest in j2, and the drawer shows the user's name
        // and phone.
        MainActivity main = (MainActivity) AppDriver.followNext(WAIT);
        assertTrue(login.isFinishing());
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("登录人", ((TextView) main.findViewById(R.id.name_navigation)).getText().toString());
        assertEquals(phone, ((TextView) main.findViewById(R.id.number_navigation)).getText().toString());
    }

    @Test
    public void j4_register_withoutAndWithAvatar_logsIn() throws Exception {
        LogoActivity logo = Robolectric.buildActivity(LogoActivity.class).setup().get();
        logo.findViewById(R.id.register).performClick();
        RegisterActivity register = (RegisterActivity) AppDriver.followNext(3000);
        type(register, R.id.display_name, "甲");
        // The first name typed is refused with toast_reset_nickname, and no screen is started.
        register.findViewById(R.id.email_sign_in_button).performClick();
        assertToast(register.getString(R.string.toast_reset_nickname));
        assertNull(AppDriver.nextStarted());
        RetrieveActiviry retrieve = openRetrieve(register, "注册人");
        // A ten-digit number is refused with error_invalid_phone_number when a code is requested.
        type(retrieve, R.id.phone, "1380013800");
        retrieve.findViewById(R.id.get_register_code).performClick();
        assertToast(retrieve.getString(R.string.error_invalid_phone_number));
        String phone = phone();
        signUp(register, retrieve, phone);
        assertEquals("注册人", online().getUser().getName());
        assertEquals(phone, online().getUser().getPhone());

        // The second sign-up uses a fresh register screen and a picked avatar, so the server's
        // image for the user must not be default_head.png.
        register = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        pickAvatar(register);
        retrieve = openRetrieve(register, "头像人");
        signUp(register, retrieve, phone());
        User user = online().getUser();
        assertEquals("头像人", user.getName());
        // The image URL doubles as the failure message.
        assertFalse(user.getImg(), user.getImg().endsWith("default_head.png"));
    }

    @Test
    public void j5_resetPassword_logsInWithNewPassword() {
        String phone = phone();
        registerAndStay(phone, "忘密人");
        online().logout();

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forget_password).performClick();
        RetrieveActiviry retrieve = (RetrieveActiviry) AppDriver.followNext(3000);
        assertTrue(AppDriver.texts(retrieve.getWindow().getDecorView())
                .contains(retrieve.getString(R.string.title_retrieve)));
        type(retrieve, R.id.phone, phone);
        retrieve.findViewById(R.id.get_register_code).performClick();
        // A code request for the registered phone gives toast_pin_sended, and submitting a new
        // password without the code is refused with retrieve_code.
        assertToast(retrieve.getString(R.string.toast_pin_sended));
        type(retrieve, R.id.password, "new_pw_2");
        retrieve.findViewById(R.id.start_button).performClick();
        assertToast(retrieve.getString(R.string.retrieve_code));

        // The code the server generated for this phone is read back from StubServer; the reset
        // then logs the user in and opens home.
        type(retrieve, R.id.register_code, StubServer.lastVerifyCode(phone));
        retrieve.findViewById(R.id.start_button).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(WAIT));
        assertEquals(phone, online().getUser().getPhone());
        online().logout();
        // After the reset, the old password fails at the server and the new one succeeds.
        assertNotNull(call((s, cb) -> s.getOnlineService().login(phone, PASSWORD, cb)).getError());
        assertNull(call((s, cb) -> s.getOnlineService().login(phone, "new_pw_2", cb)).getError());
    }

    @Test
    public void j6_keepSession_touristRefreshExpiryAndServerLogout() throws Exception {
        // Started with no token: a tourist login, so the server takes the guest's requests.
        assertTrue(AppDriver.waitFor(() -> errorCode(call((s, cb) -> s.getOnlineService().getRoomType("0", cb)))
                == 1007, WAIT));

        // sTokenLifetime is a static on StubServer that sets the lifetime of the tokens it issues.
        // The finally block restores the saved value, so later tests get normal tokens even if an
        // assertion fails.
        long lifetime = StubServer.sTokenLifetime;
        try {
            // A token that ends within 24 h is refreshed at the next service start.
            StubServer.sTokenLifetime = 3600;
            String phone = phone();
            registerAndStay(phone, "会话人");
            // The normal lifetime is restored before the restart, so the refresh done at
            // startService yields a long token.
            StubServer.sTokenLifetime = lifetime;
            startService();
            // Expiry times are in seconds, hence the * 1000; the refreshed token must last more
            // than 24 h from now, and the user must be restored too.
            assertTrue(AppDriver.waitFor(() -> stored().getToken().getExpireTime() * 1000
                    > System.currentTimeMillis() + 24 * 3600 * 1000L && stored().getUser() != null, WAIT));
            assertEquals("会话人", stored().getUser().getName());

            // An expired token: the next service start logs out.
            StubServer.sTokenLifetime = 2;
            // Logging in again with a 2 s lifetime, then waiting in real time until 100 ms past
            // that expiry before starting the service.
            assertNull(call((s, cb) -> s.getOnlineService().login(phone, PASSWORD, cb)).getError());
            long expire = stored().getToken().getExpireTime() * 1000;
            assertTrue(AppDriver.waitFor(() -> System.currentTimeMillis() > expire + 100, 5000));
            startService();
            // The restart finds the expired token and clears both user and token from the stored
            // state.
            assertTrue(AppDriver.waitFor(() -> stored().getUser() == null && stored().getToken() == null, WAIT));

            // The server answers code -1 to the expired token: the running service logs out.
            assertNotNull(online().getUser());
            // The service that was already running still has the user in memory. Its next request
            // fails with ERROR_AUTH_EXPIRED, and the user is then cleared.
            Result result = call((s, cb) -> s.getOnlineService().updateUserInfo(cb));
            assertEquals(SytarexException.ERROR_AUTH_EXPIRED, errorCode(result));
            assertNull(online().getUser());
        } finally {
            StubServer.sTokenLifetime = lifetime;
        }
    }

    @Test
    public void j7_logOut_cancelKeepsSession_confirmClearsUserAndTables() {
        // The first account exists only to be added as a contact. The second one stays logged in,
        // adds it, and creates a conference starting an hour ahead, so both local tables get rows.
        registerAndStay(phone(), "联系人");
        String contactId = online().getUser().getID();
        online().logout();
        registerAndStay(phone(), "退出人");
        assertNull(call((s, cb) -> s.getContactService().addContact(contactId, cb)).getError());
        assertNull(call((s, cb) -> s.getConferenceService().createConference("周会", null, "simple_video", "public",
                DateUtil.convertMillsToDataTime(System.currentTimeMillis() + 3600000), 3600L, null,
                new ArrayList<>(), null, cb)).getError());
        // These sync calls fill the local contact and conference tables, and the wait polls both
        // content URIs until each has rows.
        caller().getContactService().updateContacts();
        caller().getConferenceService().updateConference();
        assertTrue(AppDriver.waitFor(() -> rows(ContactData.getContentUri()) > 0
                && rows(Conference.getContentUri()) > 0, WAIT));

        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = home.get();
        main.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        main.findViewById(R.id.setting_myself).performClick();
        Activity settings = AppDriver.followNext(3000);
        // Log-out asks first. Cancel closes the dialog and keeps the user, while confirm clears
        // the user and the stored state, finishes settings and empties both tables.
        settings.findViewById(R.id.exit_app).performClick();
        assertTrue(AppDriver.texts(latestDialog()).contains(main.getString(R.string.dialog_logout_des)));
        click(latestDialog(), main.getString(R.string.action_cancel));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(online().getUser());

        settings.findViewById(R.id.exit_app).performClick();
        click(latestDialog(), main.getString(R.string.action_confirm));
        assertTrue(AppDriver.waitFor(() -> online().getUser() == null && settings.isFinishing(), WAIT));
        assertNull(stored().getUser());
        assertTrue(AppDriver.waitFor(() -> rows(ContactData.getContentUri()) == 0
                && rows(Conference.getContentUri()) == 0, WAIT));
        // After a pause and resume of home, its drawer must end up locked closed for the
        // signed-out app.
        home.pause().resume();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        assertTrue(AppDriver.waitFor(() -> drawer.getDrawerLockMode(GravityCompat.START)
                == DrawerLayout.LOCK_MODE_LOCKED_CLOSED, 3000));
    }

    /* ---------- helpers: the user's and the device's part ---------- */

    private static int sPhones;

    private static String phone() {
        // "158" followed by eight digits from the clock in hundredths of a second plus a call
        // counter, e.g. 123456789012 ms gives 12345678901 mod 10^8 = 45678901, so "15845678901".
        // Within a run the numbers keep rising until the 10^8 wrap.
        return String.format("158%08d", (System.currentTimeMillis() / 10 + sPhones++) % 100000000L);
    }

    /** Signs up through the app's service (verify code from the server, then register): the app is then logged in. */
    private static void registerAndStay(String phone, String name) {
        // The verify code has to be requested first, so StubServer has one to hand back for this
        // phone.
        assertNull(call((s, cb) -> s.getOnlineService().getMobileVerifyCode(phone, cb)).getError());
        String code = StubServer.lastVerifyCode(phone);
        assertNull(call((s, cb) -> s.getOnlineService().register(phone, PASSWORD, code, "male", name, cb)).getError());
    }

    /** Name typed on the register screen, "next": the sign-up screen in register mode. */
    private static RetrieveActiviry openRetrieve(RegisterActivity register, String name) {
        type(register, R.id.display_name, name);
        register.findViewById(R.id.email_sign_in_button).performClick();
        Intent next = AppDriver.nextStarted();
        // The next screen's Intent is taken from the started list and launched by hand, since
        // Robolectric starts no activity on its own.
        return (RetrieveActiviry) Robolectric.buildActivity(RetrieveActiviry.class, next).setup().get();
    }

    /** Phone, get code, code, password, register: home opens and the register screen closes. */
    private static void signUp(RegisterActivity register, RetrieveActiviry retrieve, String phone) {
        type(retrieve, R.id.phone, phone);
        retrieve.findViewById(R.id.get_register_code).performClick();
        assertToast(retrieve.getString(R.string.toast_toast_des_code_sended));
        type(retrieve, R.id.register_code, StubServer.lastVerifyCode(phone));
        type(retrieve, R.id.password, PASSWORD);
        retrieve.findViewById(R.id.start_button).performClick();
        assertEquals(MainActivity.class.getName(), nextScreen(WAIT));
        // The sign-up screen's result code is fed back to the register screen by hand, after which
        // the register screen must be finishing.
        shadowOf(register).receiveResult(retrieve.getIntent(), shadowOf(retrieve).getResultCode(), null);
        assertTrue(register.isFinishing());
    }

    /** Avatar → gallery: the gallery and the crop screen answer with a picture, as those apps would. */
    private static void pickAvatar(RegisterActivity register) throws Exception {
        register.findViewById(R.id.avatar).performClick();
        ListView list = find(latestDialog(), ListView.class);
        // The avatar button shows a choice list in a dialog, and its first item must start a
        // GET_CONTENT pick.
        list.performItemClick(null, 0, 0);
        Intent gallery = AppDriver.nextStarted();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        File picture = new File(register.getCacheDir(), "picked.png");
        // A few bytes are written as the picked picture; later only the copied file's size is
        // checked.
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0, 0, 0});
        shadowOf(register).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = AppDriver.nextStarted();
        Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // The crop screen's job of writing to EXTRA_OUTPUT_URI is done here by copying the picture
        // there before answering.
        Files.copy(picture.toPath(), new File(output.getPath()).toPath());
        shadowOf(register).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        // After the crop result, the register screen's avatar file must be non-empty.
        assertTrue(new File(register.getAvatarFile()).length() > 0);
    }

    private static ServiceCaller caller() {
        // One-element arrays let the callback set a value from inside an anonymous class or
        // lambda, which can only capture effectively final locals.
        final ServiceCaller[] caller = new ServiceCaller[1];
        ServiceCaller.call(new AbsCallback() {
            @Override
            public void onServiceReady() {
                // onServiceReady hands over the ready caller in mCaller, and the test polls until
                // it arrives.
                caller[0] = mCaller;
            }
        });
        assertTrue(AppDriver.waitFor(() -> caller[0] != null, WAIT));
        return caller[0];
    }

    private static IOnlineInterviewService online() {
        return caller().getOnlineService();
    }

    /** Runs one service call as the screens do and waits for its callback. */
    private static Result call(BiConsumer<ServiceCaller, ICallback> action) {
        final Result[] result = new Result[1];
        // The ICallback lambda stores the single Result, and the test fails if none arrives within
        // WAIT.
        action.accept(caller(), r -> result[0] = r);
        assertTrue(AppDriver.waitFor(() -> result[0] != null, WAIT));
        return result[0];
    }

    /** A second start of the app's service (as after a restart of the process). */
    private static void startService() {
        // Creating the service again runs its startup, which j6 relies on to refresh or clear the
        // stored token.
        Robolectric.buildService(SytarexService.class).create();
    }

    /** What the next start of the service restores from its stored state. */
    private static OnlineInterviewService stored() {
        // A fresh OnlineInterviewService over a service that was never created reads what is
        // persisted, not the running service's memory.
        return new OnlineInterviewService(Robolectric.buildService(SytarexService.class).get());
    }

    private static int errorCode(Result result) {
        // Any other error type and a null error both give Integer.MIN_VALUE, which matches no
        // expected code.
        return result.getError() instanceof SytarexException
                ? ((SytarexException) result.getError()).getErrorCode() : Integer.MIN_VALUE;
    }

    private static int rows(Uri uri) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null)) {
            // try-with-resources closes the cursor and skips a null one; -1 marks a null cursor,
            // so a failed query never counts as an empty table.
            return c == null ? -1 : c.getCount();
        }
    }

    private static String nextScreen(long millis) {
        final Intent[] next = new Intent[1];
        // The assignment inside the condition keeps the first started Intent found, and its
        // component's class name is returned.
        assertTrue(AppDriver.waitFor(() -> (next[0] = AppDriver.nextStarted()) != null, millis));
        return next[0].getComponent().getClassName();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static void assertToast(String text) {
        // On timeout, the failure message shows both the expected and the latest toast text.
        assertTrue(text + " / " + ShadowToast.getTextOfLatestToast(),
                AppDriver.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), WAIT));
    }

    private static View latestDialog() {
        // The main looper is idled first, so a dialog posted by the last click exists before it is
        // fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    private static void click(View root, String text) {
        View view = findText(root, text);
        assertNotNull(text, view);
        view.performClick();
        // Idling after the click runs what the click posted, such as closing the dialog.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static View findText(View view, String text) {
        // A depth-first search for the first TextView whose text equals the string, buttons
        // included. contentEquals compares against any CharSequence, e.g. styled text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // The same depth-first walk, matching by class instead of text, so subclasses of type
        // match too.
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
