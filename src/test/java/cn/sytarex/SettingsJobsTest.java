/*
 * Drives the app's drawer, settings screens and background jobs under Robolectric, and checks each
 * result against the stub server, the shadowed system services or the app's own service state.
 * Each test signs in a freshly registered user through the helpers near the end, which run one
 * call at a time on the app's online service through ServiceCaller and block until its callback
 * fires. A test then builds or launches screens, taps views and dialog rows, and idles the main
 * looper after each tap so posted work runs before it asserts. Slower work is polled with
 * timeouts. The setUp step runs before every test and puts in the mounted storage and media
 * provider that the camera avatar path in j31 relies on.
 */
package cn.sytarex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.os.Environment;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.umeng.analytics.MobclickAgent;
import com.umeng.fb.ConversationActivity;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.BiConsumer;

import javax.imageio.ImageIO;

import cn.sytarex.banhui.BuildConfig;
import cn.sytarex.banhui.MainActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.UploadPicturesFragment;
import cn.sytarex.connect.ReceiveCallService;
import cn.sytarex.sdk.model.UploadPhoto;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.AbsCallback;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.account.IOnlineInterviewService;
import cn.sytarex.support.UniversalSettingUtiles;

import stubserver.StubServer;

/** Drawer, settings and background jobs J31-J44, run from the app's own screens against the stubs/ server. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Source of phone numbers for register: nextInt(900000000) gives 0 to 899999999, so 100000000
     * plus it is always nine digits, and with the "15" prefix every number has eleven digits, e.g.
     * 23 gives "15100000023".
     */
    private static final Random RANDOM = new Random();

    /** The device's part: the phone's storage is mounted and its media scanner answers. */
    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Registers MediaScanner under the MediaStore authority so the application's content
        // resolver sends media requests to it and not to an empty provider.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
    }

    /** The phone's media scanner, which Android asks about a camera photo's file before the camera starts. */
    public static class MediaScanner extends android.content.ContentProvider {
        /**
         * Answers every method name the same way, ignoring method and extras: it wraps the given
         * path as a file Uri under EXTRA_STREAM.
         */
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return out;
        }

        /**
         * Returning true marks the provider as started, so Robolectric keeps it registered.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Queries, type lookups, inserts, deletes and updates are not needed by the tests, so they
         * answer null or zero.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, android.content.ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, android.content.ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void j31_editProfile_nameGenderAvatarSavedAndShown() throws Exception {
        // Flow: edit name and gender, set the avatar by camera and by gallery, save, then check
        // the service's user and the drawer, then try an empty name.
        logIn("老王", "secret1");
        MainActivity main = main("老王");
        click(main, R.id.myself_info);
        Intent edit = AppDriver.nextStarted();
        PersonalInformationActivity info = AppDriver.launch(edit);
        ((EditText) info.findViewById(R.id.display_name)).setText("小王");
        click(info, R.id.action_gender);
        // The gender dialog needs an option picked and then a separate confirm tap before the
        // label updates.
        clickText(ShadowDialog.getLatestDialog(), "女");
        clickText(ShadowDialog.getLatestDialog(), "确定");
        assertEquals("女", text(info, R.id.tv_gender).toString());

        // Avatar by camera, once allowed: the photo goes to uCrop.
        click(info, R.id.action_choose_head);
        clickText(ShadowDialog.getLatestDialog(), "拍照");
        // The camera option asks for permissions first; the test answers with the same request
        // code and permissions, granting two entries.
        String[] asked = shadowOf(info).getLastRequestedPermission().requestedPermissions;
        info.onRequestPermissionsResult(shadowOf(info).getLastRequestedPermission().requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // Only after the grant does the camera intent start; its EXTRA_OUTPUT Uri is where the
        // photo is meant to be written.
        Intent capture = shadowOf(info).getNextStartedActivityForResult().intent;
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A null data intent mirrors a camera that wrote to EXTRA_OUTPUT and returned nothing
        // else, so the app must take the Uri it chose itself.
        shadowOf(info).receiveResult(capture, Activity.RESULT_OK, null);
        // The crop screen must receive exactly the Uri given to the camera.
        assertEquals(photo, shadowOf(info).getNextStartedActivityForResult().intent.getParcelableExtra(UCrop.EXTRA_INPUT_URI));

        // Avatar by gallery, then uCrop (its cropping is native code: its result is given here).
        click(info, R.id.action_choose_head);
        clickText(ShadowDialog.getLatestDialog(), "相册");
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // An opaque 40x40 PNG stands in for the gallery pick; its Uri comes back as the result's
        // data.
        File picked = png(new File(info.getCacheDir(), "picked.png"), 0xFF3366CC);
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        Uri out = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        // Because cropping is not run, the test writes a PNG at the output path itself before
        // returning the crop result.
        png(new File(out.getPath()), 0xFFCC3366);
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, out));
        // The cropped file is now held as the avatar waiting to be uploaded at save time.
        assertNotNull(info.getAvatarFile());

        shadowOf(info).clickMenuItem(R.id.action_confirm);
        // Saving talks to the stub server, so the success toast is polled for up to ten seconds.
        assertTrue(AppDriver.waitFor(() -> "修改成功".equals(ShadowToast.getTextOfLatestToast()), 10000));
        assertTrue(info.isFinishing());
        User user = user();
        // The picked gender option is stored on the server as the string "female".
        assertEquals("female", user.getGender());
        // The avatar upload replaced the image field with a server file address ending in f and
        // digits.
        assertTrue(user.getImg(), user.getImg().matches("http://public-api.example:8052/files/f\\d+"));
        // Building a new home screen shows the saved name, which proves the drawer reads the
        // updated user.
        main("小王");

        // Mistake: an empty name is refused and not sent.
        PersonalInformationActivity empty = AppDriver.launch(edit);
        ((EditText) empty.findViewById(R.id.display_name)).setText(" ");
        shadowOf(empty).clickMenuItem(R.id.action_confirm);
        assertEquals("请输入昵称", ShadowToast.getTextOfLatestToast());
        // The service still holds the earlier name, so nothing was sent.
        assertEquals("小王", user().getName());
    }

    @Test
    public void j32_cloudDisk_listsServerFilesAndOpensViewer() {
        String phone = logIn("云盘", "secret1");
        // The document is put on the stub server for this phone before the disk screen loads its
        // list.
        StubServer.addDocument(phone, "报告.pdf", "%PDF-1.4".getBytes());
        MainActivity main = main("云盘");
        click(main, R.id.cloud_disk);
        Intent diskIntent = AppDriver.nextStarted();
        Activity disk = AppDriver.launch(diskIntent);
        // The list arrives asynchronously, so the test polls the screen's texts until the file
        // name appears.
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(disk.getWindow().getDecorView()).contains("报告.pdf"), 10000));
        click(disk, R.id.bg_select_file);
        // Tapping a file opens a web viewer; its last loaded address is read through the WebView
        // shadow.
        String url = loadedUrl(AppDriver.launch(AppDriver.nextStarted()));
        assertTrue(url, url.startsWith("https://public-api.example:8053/lib/ppt/ppt.html#control=0&rander="));
        // The name is percent-encoded in the address, so it is decoded before the contains check.
        assertTrue(url, Uri.decode(url).contains("报告.pdf"));

        // Mistake: a guest gets no list.
        logOut();
        // After logout the same disk intent is launched again; with no user, the list's refresh
        // container ends up hidden rather than filled.
        Activity guest = AppDriver.launch(diskIntent);
        assertTrue(AppDriver.waitFor(() -> guest.findViewById(R.id.swipe_refresh_widget).getVisibility() == View.GONE, 5000));
    }

    @Test
    public void j33_recommend_listsTargetsAndSendsShareIntent() throws Exception {
        logIn("推荐人", "secret1");
        ComponentName weixin = new ComponentName("com.tencent.mm", "com.tencent.mm.ui.tools.ShareImgUI");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(weixin);
        IntentFilter send = new IntentFilter(Intent.ACTION_SEND);
        send.addDataType("image/*");
        pm.addIntentFilterForActivity(weixin, send);
        MainActivity main = main("推荐人");
        click(main, R.id.recommend_myself);
        ShareActivity2 share = AppDriver.launch(AppDriver.nextStarted());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The dialog lists that target's label followed by a fixed "other" row, read through the
        // list adapter.
        assertEquals("[微信好友, 其他]", rows(dialog).toString());
        clickText(dialog, "微信好友");
        // Picking the target starts a chooser whose EXTRA_INTENT is aimed at the registered
        // component and carries the invite text with the user's name at the front.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent message = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(weixin, message.getComponent());
        assertEquals("推荐人邀请您使用云会议，随时随地开视频会议。下载地址：www.meeting-app.example/support/download",
                message.getStringExtra(Intent.EXTRA_TEXT));
        // The share screen closes itself once the chooser is started.
        assertTrue(share.isFinishing());
    }

    @Test
    public void j34_feedback_opensFeedbackScreen() {
        logIn("反馈", "secret1");
        MainActivity main = main("反馈");
        click(main, R.id.feedback_myself);
        Activity feedback = AppDriver.launch(AppDriver.nextStarted());
        // The feedback entry opens the feedback library's conversation screen; its send button
        // text shows the layout was inflated.
        assertTrue(feedback instanceof ConversationActivity);
        assertTrue(AppDriver.texts(feedback.getWindow().getDecorView()).contains("发送"));
    }

    @Test
    public void j35_helpAgreementAbout_loadServerPagesAndShowVersion() {
        logIn("帮助", "secret1");
        MainActivity main = main("帮助");
        click(main, R.id.help_center);
        // Help and the agreement are web screens; each is checked by the address its WebView last
        // loaded.
        assertEquals("https://public-api.example:8053/html/appHelp.html", loadedUrl(AppDriver.launch(AppDriver.nextStarted())));
        Activity settings = settings(main);
        click(settings, R.id.user_aggrement);
        assertEquals("https://public-api.example:8053/page/user_agreement", loadedUrl(AppDriver.launch(AppDriver.nextStarted())));
        click(settings, R.id.about_application);
        Activity about = AppDriver.launch(AppDriver.nextStarted());
        // The about screen shows the app title followed by " V" and the build's version name.
        assertTrue(AppDriver.texts(about.getWindow().getDecorView()).contains("云会议 V" + BuildConfig.VERSION_NAME));
    }

    @Test
    public void j36_changePassword_thenLogInWithNewOne() {
        // The returned phone is needed afterwards to log in directly with the old and new
        // passwords.
        String phone = logIn("改密", "secret1");
        Activity settings = settings(main("改密"));
        click(settings, R.id.change_password_myself);
        Activity change = AppDriver.launch(AppDriver.nextStarted());
        EditText old = change.findViewById(R.id.password);
        EditText fresh = change.findViewById(R.id.new_password);

        // Mistakes: no old password; a new one not 6-16 letters, digits, _ or -.
        fresh.setText("secret2");
        // With the old password left empty, the app shows its wrong-old-password toast before
        // checking anything else.
        click(change, R.id.save_password);
        assertEquals("原密码错误", ShadowToast.getTextOfLatestToast());
        old.setText("secret1");
        fresh.setText("abc");
        click(change, R.id.save_password);
        // Three characters fail the 6 to 16 character rule, so the save is refused with the format
        // toast.
        assertEquals("密码须为6到16位字母、数字、下划线或连字符", ShadowToast.getTextOfLatestToast());

        fresh.setText("secret2");
        click(change, R.id.save_password);
        // A valid change closes the screen once the server has answered.
        assertTrue(AppDriver.waitFor(change::isFinishing, 10000));
        // The old password must now fail and the new one must succeed, checked straight on the
        // service.
        assertNotNull(call((s, cb) -> s.login(phone, "secret1", cb)).getError());
        assertNull(call((s, cb) -> s.login(phone, "secret2", cb)).getError());
    }

    @Test
    public void j37_ringVibrateSettings_savedAndHonouredByReceiveCallService() {
        logIn("铃声", "secret1");
        Activity settings = settings(main("铃声"));
        click(settings, R.id.universal_setting);
        Activity general = AppDriver.launch(AppDriver.nextStarted());
        // One tap on each switch; afterwards the stored sound setting reads off and the shake
        // setting reads on.
        click(general, R.id.switch_sound);
        click(general, R.id.switch_shake);
        assertFalse(UniversalSettingUtiles.getSoundStatus(general, true));
        assertTrue(UniversalSettingUtiles.getShakeStatus(general, false));

        // The ring service is built and started with the startMedia extra, as the app does for an
        // incoming call.
        ReceiveCallService ring = Robolectric.buildService(ReceiveCallService.class,
                new Intent().putExtra("startMedia", "startMedia")).create().startCommand(0, 1).get();
        Vibrator vibrator = (Vibrator) general.getSystemService(Context.VIBRATOR_SERVICE);
        // Shake is on, so the shadowed vibrator is running.
        assertTrue(shadowOf(vibrator).isVibrating());
        // Sound is off, so the service never created its media player field.
        assertNull(ReflectionHelpers.getField(ring, "mMediaPlayer"));
        // A second start command with stopMedia must stop the vibration.
        ring.onStartCommand(new Intent().putExtra("stopMedia", "stopMedia"), 0, 2);
        assertFalse(shadowOf(vibrator).isVibrating());
    }

    @Test
    public void j38_checkUpdate_showsNoUpdate() {
        logIn("更新", "secret1");
        Activity settings = settings(main("更新"));
        click(settings, R.id.check_update);
        // The toast is read straight after the tap with no polling, so the check answers within
        // the click's looper idle.
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void j39_serverSwitch_tenTapsToggleInternalMarker() {
        // The literal path lands on the host's file system: the app makes the folders, the test removes what it made.
        File marker = new File("/sdcard/sytarex/request_internal");
        // Whether the marker's folder and its parent existed beforehand is recorded so the finally
        // block removes only the folders the app created.
        File parent = marker.getParentFile();
        boolean sdcard = parent.getParentFile().exists();
        boolean sytarex = parent.exists();
        try {
            logIn("开发", "secret1");
            Activity settings = settings(main("开发"));
            View contact = settings.findViewById(R.id.developer_contact);
            // Nine taps are one short of the count, so no marker may exist yet.
            for (int i = 0; i < 9; i++) {
                click(settings, R.id.developer_model);
            }
            assertFalse(marker.exists());
            // The tenth tap creates the marker file and shows the developer contact row.
            click(settings, R.id.developer_model);
            assertTrue(marker.exists());
            assertEquals(View.VISIBLE, contact.getVisibility());
            // Ten more taps toggle back: the marker is deleted and the row hidden.
            for (int i = 0; i < 10; i++) {
                click(settings, R.id.developer_model);
            }
            assertFalse(marker.exists());
            assertEquals(View.GONE, contact.getVisibility());
        } finally {
            // File.delete returns false without throwing when a folder still has other files, so
            // folders that existed or still hold content are left alone.
            marker.delete();
            if (!sytarex) {
                parent.delete();
            }
            if (!sdcard) {
                parent.getParentFile().delete();
            }
        }
    }

    @Test
    public void j40_dataSync_fileTableFilledAtLoginClearedAtLogout() {
        // Registered without logging in first, so the document is on the server before the login
        // that triggers the sync.
        String phone = register("同步", "secret1");
        StubServer.addDocument(phone, "纪要.docx", "doc".getBytes());
        assertNull(call((s, cb) -> s.login(phone, "secret1", cb)).getError());
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        // The app's file table is read through its content Uri and polled until the one server
        // document appears.
        assertTrue(AppDriver.waitFor(() -> count(resolver, cn.sytarex.service.conference.File.getContentUri()) == 1, 10000));
        logOut();
        // Logout must empty the table again; a null cursor counts as -1, so it cannot pass as
        // empty.
        assertTrue(AppDriver.waitFor(() -> count(resolver, cn.sytarex.service.conference.File.getContentUri()) == 0, 10000));
    }

    @Test
    public void j41_pushRegistration_aliasSetAtLoginUnsetAtLogout() {
        // The push client must already hold the app id configured in the build before any login.
        assertEquals("YOUR_MIPUSH_APP_ID", MiPushClient.sAppId);
        logIn("推送", "secret1");
        String id = user().getID();
        // After login both the alias and the user account are set to the user's ID; this happens
        // in the background, so it is polled.
        assertTrue(AppDriver.waitFor(() -> id.equals(MiPushClient.sAlias) && id.equals(MiPushClient.sUserAccount), 5000));
        logOut();
        // Logout clears both back to null.
        assertTrue(AppDriver.waitFor(() -> MiPushClient.sAlias == null && MiPushClient.sUserAccount == null, 5000));
    }

    @Test
    public void j42_images_avatarFromServerShowsInDrawer() throws Exception {
        logIn("头像", "secret1");
        File picked = png(new File(RuntimeEnvironment.getApplication().getCacheDir(), "head.png"), 0xFF00AA00);
        // The avatar is set through the service before the home screen exists, so the drawer must
        // fetch it from the server.
        assertNull(call((s, cb) -> s.setAvatar(picked.getPath(), cb)).getError());
        MainActivity main = main("头像");
        ImageView avatar = main.findViewById(R.id.self_avatar);
        // The drawer shows the picture that ThumbService downloaded into its store.
        assertTrue(AppDriver.waitFor(() -> avatar.getDrawable() instanceof BitmapDrawable && String.valueOf(
                shadowOf(((BitmapDrawable) avatar.getDrawable()).getBitmap()).getCreatedFromPath()).endsWith("_0_0.tmp"),
                15000));
    }

    /**
     * Checked by the name of the bitmap's source file, which ends in "_0_0.tmp" when the picture
     * came from the download store.
     */
    @Test
    public void j43_photoUpload_uploadedAndShared() throws Exception {
        logIn("传图", "secret1");
        long createTime = System.currentTimeMillis();
        // The file takes createTime as its name inside the fragment's save folder; the content is
        // a PNG despite the .jpg name.
        File photo = png(new File(UploadPicturesFragment.SAVE_REAL_PATH, createTime + ".jpg"), 0xFF0000AA);
        Activity list = uploadList(createTime, photo.getPath());
        // The upload runs in the background; the list shows its success text once the server has
        // accepted the file.
        assertTrue(AppDriver.waitFor(() -> AppDriver.texts(list.getWindow().getDecorView()).contains("上传成功"), 15000));
        click(list, R.id.do_confirm);
        // Confirming broadcasts the upload result, and the most recent broadcast with that action
        // is taken.
        Intent shared = lastBroadcast(UploadPicturesFragment.UPLOAD_PHOTO_ACTION);
        UploadPhoto uploaded = (UploadPhoto) shared.getSerializableExtra(UploadPicturesFragment.ACTION_GET_UPLOAD_PHOTO);
        // The shared photo's base address points into the server's file area.
        assertTrue(uploaded.base_url, uploaded.base_url.startsWith("http://public-api.example:8052/files/"));
        assertTrue(list.isFinishing());

        // Mistake: a missing file is not queued; confirming tells the upload failed.
        Activity missing = uploadList(createTime + 1, new File(photo.getParent(), "gone.jpg").getPath());
        click(missing, R.id.do_confirm);
        assertEquals("图片上传失败", ShadowToast.getTextOfLatestToast());
        // After a failed upload the list stays open.
        assertFalse(missing.isFinishing());
    }

    @Test
    public void j44_crashReporting_reportsThenPassesOn() throws Exception {
        // The system's handler is in place before the app starts: here the app starts again over one.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // One-element array, so the lambda handler can record the throwable it is handed.
        Throwable[] passed = new Throwable[1];
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passed[0] = e);
        try {
            // Re-running the application's onCreate installs its crash handler on top of the
            // recording handler set just before.
            RuntimeEnvironment.getApplication().onCreate();
            IllegalStateException crash = new IllegalStateException("boom");
            Thread thread = new Thread(() -> {
                throw crash;
            });
            // The exception is thrown on a separate thread, so it reaches the default handler;
            // join waits until that handler has finished.
            thread.start();
            thread.join();
            // The app's handler must report the same exception object to analytics and then pass
            // it on to the handler it replaced.
            assertSame(crash, MobclickAgent.sLastReportedError);
            assertSame(crash, passed[0]);
        } finally {
            // The original default handler is restored even when an assertion fails, so later
            // tests are not affected.
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
    }

    /* ---------- helpers ---------- */

    /** Registers a new user through the app's service (verify code from the server), then logs in. */
    private static String logIn(String name, String password) {
        // Login goes straight through the service; screens built later read the signed-in user
        // from it.
        String phone = register(name, password);
        assertNull(call((s, cb) -> s.login(phone, password, cb)).getError());
        return phone;
    }

    private static String register(String name, String password) {
        AppDriver.server();
        // Eleven-digit number starting with 15, as traced at RANDOM.
        String phone = "15" + (100000000 + RANDOM.nextInt(900000000));
        assertNull(call((s, cb) -> s.getMobileVerifyCode(phone, cb)).getError());
        // The stub server records the code it issued for the phone, so the test can use it without
        // reading an SMS.
        String code = StubServer.lastVerifyCode(phone);
        assertNull(call((s, cb) -> s.register(phone, password, code, "male", name, cb)).getError());
        return phone;
    }

    private static void logOut() {
        // logout gives no callback of its own; calling done with an empty Result releases the wait
        // in call.
        call((s, cb) -> {
            s.logout();
            cb.done(new Result());
        });
    }

    /** The home screen, once its drawer shows the signed-in user's name. */
    private static MainActivity main(String name) {
        // setup runs create, start and resume; the name arrives asynchronously and is polled for
        // up to five seconds.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // contentEquals compares the TextView's CharSequence with the name without needing
        // toString.
        assertTrue(AppDriver.waitFor(() -> name.contentEquals(text(main, R.id.name_navigation)), 5000));
        return main;
    }

    /** Drawer → settings. */
    private static Activity settings(MainActivity main) {
        click(main, R.id.setting_myself);
        return AppDriver.launch(AppDriver.nextStarted());
    }

    private static String loadedUrl(Activity webViewActivity) {
        // Assumes the activity's layout holds its WebView under the id web_view.
        return shadowOf((WebView) webViewActivity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private static int count(ContentResolver resolver, Uri uri) {
        try (Cursor c = resolver.query(uri, null, null, null, null)) {
            // -1 marks a null cursor, so it cannot be mistaken for a count of zero;
            // try-with-resources closes the cursor.
            return c == null ? -1 : c.getCount();
        }
    }

    /** As VideoConversationActivity.uploadPicture: queues the picture with TransService, opens the upload list. */
    private static Activity uploadList(long createTime, String path) {
        boolean[] queued = new boolean[1];
        // Queues the file with the transfer service keyed by createTime, with a room name made
        // from the same number.
        ServiceCaller.call(new AbsCallback() {
            @Override
            public void onServiceReady() {
                mCaller.getTransService().uploadItem(true, String.valueOf(createTime), "room" + createTime, path,
                        createTime + ".jpg", createTime, 1, 1);
                queued[0] = true;
            }
        });
        // Waits until the queue call has run on the service thread before opening the list, so the
        // fragment finds the item.
        assertTrue(AppDriver.waitFor(() -> queued[0], 5000));
        Bundle args = new Bundle();
        args.putLong(UploadPicturesFragment.ACTION_CREATE_TIME, createTime);
        // The fragment finds its item by create time and shows the photo from the file Uri.
        args.putString(UploadPicturesFragment.ACTION_PHOTO_URL, Uri.fromFile(new File(path)).toString());
        return AppDriver.launch(ContainerActivity.getStartIntent(RuntimeEnvironment.getApplication(),
                UploadPicturesFragment.class, args));
    }

    private static Intent lastBroadcast(String action) {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Scans from the end so the newest matching broadcast wins; with none, it fails with the
        // action in the message.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (action.equals(sent.get(i).getAction())) {
                return sent.get(i);
            }
        }
        throw new AssertionError("no broadcast " + action);
    }

    /** The texts of a dialog's list rows. */
    private static List<String> rows(Dialog dialog) {
        List<String> rows = new ArrayList<>();
        // Assumes the dialog holds a list; a dialog without one would make the adapter access
        // throw.
        AbsListView list = find(dialog.getWindow().getDecorView(), AbsListView.class, null);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Rows are built fresh from the adapter, not taken from the screen, so rows scrolled
            // out of view are included too.
            View row = list.getAdapter().getView(i, null, list);
            // Rows whose text is empty are skipped, and the text of each remaining row is trimmed.
            if (row != null && !AppDriver.texts(row).isEmpty()) {
                rows.add(AppDriver.texts(row).trim());
            }
        }
        return rows;
    }

    /** The signed-in user as the app's service holds it. */
    private static User user() {
        User[] out = new User[1];
        // done must be called, or call would wait its full ten seconds and fail.
        call((s, cb) -> {
            out[0] = s.getUser();
            cb.done(new Result());
        });
        return out[0];
    }

    /** Runs one call on the app's online service and waits for its callback. */
    private static Result call(BiConsumer<IOnlineInterviewService, ICallback> action) {
        Result[] out = new Result[1];
        // ServiceCaller binds the service and calls onServiceReady, where mCaller gives access to
        // it.
        ServiceCaller.call(new AbsCallback() {
            @Override
            public void onServiceReady() {
                // The callback stores the Result; the first one delivered ends the wait.
                action.accept(mCaller.getOnlineService(), r -> out[0] = r);
            }
        });
        // Gives up after ten seconds, failing the test, so a callback that never fires cannot hang
        // it.
        assertTrue(AppDriver.waitFor(() -> out[0] != null, 10000));
        return out[0];
    }

    private static CharSequence text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText();
    }

    private static void click(Activity activity, int id) {
        // Idling the main looper runs what the click posted, such as starting activities, showing
        // dialogs and toasts, before the caller asserts.
        activity.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Clicks the view showing the text in a dialog; a list row through its list, as a tap does. */
    private static void clickText(Dialog dialog, String text) {
        View root = dialog.getWindow().getDecorView();
        // A dialog list is tried first because its rows react to performItemClick and not to
        // clicks on their text views.
        AbsListView list = find(root, AbsListView.class, null);
        for (int i = 0; list != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (find(row, TextView.class, text) != null) {
                // Passes the row position as the id too, matching adapters whose ids equal
                // positions.
                list.performItemClick(row, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Falls back to any visible TextView with exactly that text, such as a dialog button; if
        // none is found, the assertion names the missing text.
        View v = find(root, TextView.class, text);
        assertNotNull(text, v);
        v.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The first shown view of the type under the view (with the text, if given). */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        // Depth-first and pre-order: the view itself is tested before its children, so the
        // outermost match wins. The visibility test applies only to the matching view, and
        // children of hidden groups are still searched. A text is only compared when one is given,
        // which needs the type to be a TextView.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE
                && (text == null || text.contentEquals(((TextView) view).getText()))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T hit = find(((ViewGroup) view).getChildAt(i), type, text);
            if (hit != null) {
                return hit;
            }
        }
        return null;
    }

    /** A real PNG (made on the JVM: Robolectric's own bitmaps hold no pixels). */
    private static File png(File file, int color) throws Exception {
        // 40x40 ARGB image filled with one colour; Color(color, true) takes alpha from the top
        // byte, so 0xFF... is fully opaque.
        BufferedImage image = new BufferedImage(40, 40, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(color, true));
        g.fillRect(0, 0, 40, 40);
        g.dispose();
        // Creates missing folders such as the upload save folder; ImageIO.write returns false when
        // no PNG writer exists, which the assertion catches.
        file.getParentFile().mkdirs();
        assertTrue(ImageIO.write(image, "png", file));
        return file;
    }
}
