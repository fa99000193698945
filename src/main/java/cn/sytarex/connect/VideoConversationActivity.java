/*
 * Runs the conference screen around the call fragment and the chat fragment, both made in
 * initFragments. Before that, on a dialled call, DialCallFragment holds the screen, and mRoomID,
 * mRtcFragment and mChatFragment are still null. The action buttons route through onClick; sharing
 * a file, web page or board goes to the chat and then opens the viewer locally. A picked picture
 * is copied to local storage, its upload is queued through callAfterReady/afterServiceReady and
 * the upload list is opened; that list's broadcast comes back to mReceiver, which shares the photo
 * in the chat. mCurrentActivity marks this screen as the conversation in progress and is cleared
 * in onDestroy only while it still points here.
 */
package cn.sytarex.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.sytarex.BasicActivity;
import cn.sytarex.ContainerActivity;
import cn.sytarex.InviteActivity;
import cn.sytarex.WebViewActivity;
import cn.sytarex.apprtc.BaseRtcFragment;
import cn.sytarex.banhui.InviteFriendsFragment;
import cn.sytarex.banhui.Manifest;
import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.AnswerCallFragment;
import cn.sytarex.banhui.fragment.DialCallFragment;
import cn.sytarex.banhui.fragment.UploadPicturesFragment;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.FilelistFragment;
import cn.sytarex.push.IPushDefines;
import cn.sytarex.sdk.model.UploadPhoto;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.conference.File;
import cn.sytarex.service.push.PushMessage;
import cn.sytarex.support.GsonHelper;
import cn.sytarex.support.MoreCloseables;
import cn.sytarex.utils.CacheUtiles;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.analytics.MobclickAgent;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * 会议界面. Holds the room's call fragment (from RtcFragmentFractory) and its chat. An outgoing
 * call first shows DialCallFragment, which creates the room and then calls initFragments(); it
 * gives way once someone joins. Shared files, pictures, web pages and the whiteboard go through
 * the chat and open in WebViewActivity.
 */
public class VideoConversationActivity extends BasicActivity implements View.OnClickListener,
        ChatFragment.IMsgObserver, FilelistFragment.IFileSelectedListener, IChatDefines,
        IUmengEventDefines {
    /**
     * REQUEST_PICK_PICTURE is a startActivityForResult request code; the other two are
     * callAfterReady call ids matched in afterServiceReady.
     */
    private static final int REQUEST_PICK_PICTURE = 1;
    private static final int ACTION_UPLOAD_PICTURE = 2;
    private static final int ACTION_ALREADY_ON_MEETING = 3;

    /**
     * Decides isAduio() and, with the server type, which call fragment the factory returns.
     */
    private String mRoomType;
    /**
     * Set only in initFragments; the board page, picture upload and invite message use it.
     */
    private String mRoomID;
    private User mUser;
    /**
     * Null until initFragments; chat toggling, invite and mute-all all call into it.
     */
    private BaseRtcFragment mRtcFragment;
    private ChatFragment mChatFragment;
    /**
     * Non-null only while the dialling screen is shown; onUserJoined removes it and clears this
     * field.
     */
    private DialCallFragment mDialCallFragment;
    /**
     * Non-null while the file picker is open; onBackPressed and onCancelSelectFile test it.
     */
    private FilelistFragment mFilelistFragment;
    private View mChatContainer;
    private TextView mChatButton;
    /**
     * Toggled by the mute-all button, starting from off; the button label follows it.
     */
    private boolean mMuteAll = false;
    /**
     * Built on first use and reused; mShareWebInput is its only content.
     */
    private MaterialDialog mShareWebDialog;
    private EditText mShareWebInput;

    /**
     * A null user is a guest: it enters under the nickname the home screen asked for, with an id
     * of its own so that its chat and participant entries are told apart from the others'.
     */
    public static Intent getConversationIntent(Context context, String roomType, String roomId,
                                               User user) {
        // Each guest start gets a new random id, so the same guest entering twice shows as two
        // different participants.
        if (user == null) {
            user = new User();
            user.setID(UUID.randomUUID().toString());
            user.setName(CacheUtiles.getNickName(context));
        }
        Intent intent = new Intent(context, VideoConversationActivity.class);
        intent.putExtra(EXTRA_ROOM_TYPE, roomType);
        intent.putExtra(EXTRA_ROOMID, roomId);
        intent.putExtra(EXTRA_USER, user);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_conversation);
        mRoomType = getIntent().getStringExtra(EXTRA_ROOM_TYPE);
        mUser = (User) getIntent().getSerializableExtra(EXTRA_USER);
        mChatContainer = findViewById(R.id.chat_container);
        mChatButton = (TextView) findViewById(R.id.action_chat);
        // All eight buttons share this activity's onClick, which switches on the view id.
        int[] actions = {R.id.action_chat, R.id.action_share_file, R.id.action_share_picture,
                R.id.action_share_web, R.id.action_share_board, R.id.action_invite,
                R.id.action_mute_all, R.id.action_hang_up};
        for (int id : actions) {
            findViewById(id).setOnClickListener(this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UploadPicturesFragment.UPLOAD_PHOTO_ACTION);
        filter.addAction(IPushDefines.ACTION_CALL_PROMPT);
        filter.addAction(IPushDefines.ACTION_RECEIVE_CALL_WHEN_MEETING);
        // Only senders holding APP_BROADCAST reach the receiver; onDestroy unregisters it.
        registerReceiver(mReceiver, filter, Manifest.permission.APP_BROADCAST, null);

        // A dialled call waits in DialCallFragment, and mCurrentActivity is set later in
        // onUserJoined; any other entry marks this screen and starts the call at once.
        if (getIntent().getBooleanExtra(EXTRA_ENTER_FROM_CALL, false)) {
            mDialCallFragment = new DialCallFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.dial_container, mDialCallFragment).commit();
        } else {
            mCurrentActivity = this;
            initFragments();
        }
    }

    /**
     * Starts the call and the chat for the room the intent names (DialCallFragment puts the room
     * and its servers on the intent before it calls this).
     */
    public void initFragments() {
        Intent intent = getIntent();
        mRoomID = intent.getStringExtra(EXTRA_ROOMID);
        // The call fragment is chosen from the room type and the server type carried on the
        // intent.
        mRtcFragment = RtcFragmentFractory.getRtcFragment(mRoomType, intent.getStringExtra(SERVER_TYPE));
        mChatFragment = new ChatFragment();
        // Call and chat are added in one transaction, so both are attached together.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.rtc_container, mRtcFragment)
                .add(R.id.chat_container, mChatFragment)
                .commit();
        findViewById(R.id.actions).setVisibility(View.VISIBLE);
        // Only the Janus audio fragment mutes the others.
        findViewById(R.id.action_mute_all).setVisibility(
                mRtcFragment instanceof AudioRtcFragment ? View.VISIBLE : View.GONE);
        Map<String, String> value = new HashMap<>();
        // The "executor" extra is recorded as given, or null when the intent lacks it.
        value.put(EVENT_TYPE_EXECUTOR, intent.getStringExtra("executor"));
        // The event name is chosen by isAduio(), so the audio and video rooms are counted apart.
        MobclickAgent.onEvent(this, isAduio() ? EVENT_TYPE_AUDIO : EVENT_TYPE_VIDEO, value);
    }

    /**
     * Called by the call fragment whenever someone else is in the room. From then on a call
     * counts as a conversation; the first time, the dialling screen stops ringing and gives way.
     */
    public void onUserJoined() {
        mCurrentActivity = this;
        // commitAllowingStateLoss does not throw when the activity's state has already been saved,
        // so the dialling screen can still be removed then.
        if (mDialCallFragment != null) {
            mDialCallFragment.startConference();
            getSupportFragmentManager().beginTransaction().remove(mDialCallFragment)
                    .commitAllowingStateLoss();
            // Cleared so later joins skip this block and startConference runs only once.
            mDialCallFragment = null;
        }
    }

    public boolean isAduio() {
        // Only these two room types count as audio; any other, null included, is treated as video
        // (TextUtils.equals takes null).
        return TextUtils.equals(mRoomType, "multi_audio") || TextUtils.equals(mRoomType, "simple_audio");
    }

    public void showPdf(Pdf pdf) {
        // The whole Pdf is turned into JSON, URL-encoded and appended to the viewer address; its
        // file name becomes the page title.
        openViewer(URI_VIEW_JUST_PDF + Uri.encode(GsonHelper.getGson().toJson(pdf)), pdf.getFileName());
    }

    /**
     * Opens the picture in the same viewer page as documents. Chat entries, the only caller, open
     * it for viewing.
     */
    public void showPicture(UploadPhoto photo, boolean viewOnly) {
        // The photo is serialised the same way as a document, so the viewer page receives it in
        // the same form.
        openViewer(URI_VIEW_JUST_PDF + Uri.encode(GsonHelper.getGson().toJson(photo)), photo.filename);
    }

    public void showWeb(String url) {
        // The address is also the page title.
        openViewer(url, url);
    }

    public void showBoard(String title) {
        // The board page is addressed by the room id.
        openViewer(URI_VIEW_BOARD + mRoomID, title);
    }

    private void openViewer(String url, String title) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, url);
        intent.putExtra(WebViewActivity.EXTRA_TITLE, title);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_chat:
                // Toggles: a visible chat is hidden and a hidden one is shown.
                showChat(mChatContainer.getVisibility() != View.VISIBLE);
                MobclickAgent.onEvent(this, EVENT_ENTER_CHAT);
                break;
            case R.id.action_share_file:
                // A new picker is added on each tap; a choice or cancel removes it in
                // onCancelSelectFile.
                mFilelistFragment = new FilelistFragment();
                getSupportFragmentManager().beginTransaction()
                        .add(R.id.file_container, mFilelistFragment).commit();
                MobclickAgent.onEvent(this, EVENT_SHARE_DOCUMENT);
                break;
            case R.id.action_share_picture:
                Intent pick = new Intent(Intent.ACTION_GET_CONTENT);
                pick.setType("image/*");
                // The chosen picture comes back in onActivityResult under this request code.
                startActivityForResult(pick, REQUEST_PICK_PICTURE);
                MobclickAgent.onEvent(this, EVENT_SHARE_PICTURE);
                break;
            case R.id.action_share_web:
                showShareWebDialog();
                break;
            case R.id.action_share_board:
                // The chat announces the board to the room first, then the board opens here.
                mChatFragment.shareBorad();
                showBoard(getString(R.string.share_board));
                MobclickAgent.onEvent(this, EVENT_SHARE_BOARD);
                break;
            case R.id.action_invite:
                InviteActivity.shareMessage(this,
                        getString(R.string.invite_share_message, mUser.getName(), mRoomID),
                        mRoomID, isAduio(), mRtcFragment.getJoinCount(), mUser);
                MobclickAgent.onEvent(this, EVENT_INVITE_FRIENDS_IN_ROOM);
                break;
            case R.id.action_mute_all:
                // Flipped first, then applied; the label then names what the next tap will do.
                mMuteAll = !mMuteAll;
                mRtcFragment.muteAll(mMuteAll);
                ((TextView) v).setText(mMuteAll ? R.string.action_cancel_mute_all : R.string.action_mute_all);
                MobclickAgent.onEvent(this, EVENT_MUTE_ALL);
                break;
            case R.id.action_hang_up:
                // The call fragment disconnects in its onDestroy.
                finish();
                break;
        }
    }

    private void showChat(boolean show) {
        // While the chat shows, the call view is minimised and the unread mark on the button is
        // reset; hiding the chat maximises the call view again.
        mChatContainer.setVisibility(show ? View.VISIBLE : View.GONE);
        if (show) {
            mChatButton.setText(R.string.action_chat);
            mRtcFragment.minFragment();
        } else {
            mRtcFragment.maxFragment();
        }
    }

    private void showShareWebDialog() {
        // Built on the first share only; later calls just clear and reshow it.
        if (mShareWebDialog == null) {
            mShareWebInput = new EditText(this);
            mShareWebInput.setHint(R.string.hint_share_web);
            mShareWebDialog = new MaterialDialog(this);
            mShareWebDialog.setTitle(R.string.title_share_web);
            mShareWebDialog.setContentView(mShareWebInput);
            mShareWebDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mShareWebDialog.dismiss();
                }
            });
            mShareWebDialog.setPositiveButton(R.string.action_confirm, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = mShareWebInput.getText().toString().trim();
                    // An empty or blank address is refused and the dialog stays open.
                    if (TextUtils.isEmpty(url)) {
                        toast(R.string.toast_share_web_empty);
                        return;
                    }
                    mShareWebDialog.dismiss();
                    // The address goes to the chat first, then opens here as its own title.
                    mChatFragment.shareWeb(url);
                    showWeb(url);
                    MobclickAgent.onEvent(VideoConversationActivity.this, EVENT_SHARE_WEB_PAGE);
                }
            });
        }
        // Cleared each time so a previous address never reappears.
        mShareWebInput.setText("");
        mShareWebDialog.show();
    }

    @Override
    public void onReceiveMsg(Chat msg) {
        // Marks the chat button while the chat is hidden and someone else writes.
        if (mChatContainer.getVisibility() != View.VISIBLE
                && !TextUtils.equals(msg.getUser_id(), mUser.getID())) {
            mChatButton.setText(R.string.action_chat_unread);
        }
    }

    @Override
    public void onFileSelected(boolean needUpload, File file) {
        // The file goes to the chat first, then the picker closes.
        mChatFragment.shareFile(needUpload, file);
        onCancelSelectFile();
    }

    @Override
    public void onCancelSelectFile() {
        // The null check makes a second call, or a call with no picker open, do nothing.
        if (mFilelistFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(mFilelistFragment).commit();
            mFilelistFragment = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a content URI, is ignored.
        if (requestCode == REQUEST_PICK_PICTURE && resultCode == RESULT_OK && data != null
                && data.getData() != null) {
            uploadPicture(data.getData());
        }
    }

    /**
     * Copies the picked picture under UploadPicturesFragment.SAVE_REAL_PATH, queues its upload and
     * opens the upload list; its confirm broadcasts the uploaded photo back here.
     */
    private void uploadPicture(Uri uri) {
        // createTime is the file name, the upload key and an argument to the upload list; for
        // example 1234567890123 gives "1234567890123.jpg".
        long createTime = System.currentTimeMillis();
        String title = createTime + ".jpg";
        java.io.File file = new java.io.File(UploadPicturesFragment.SAVE_REAL_PATH, title);
        // Creates the missing parent folders of the save path before the copy.
        file.getParentFile().mkdirs();
        InputStream in = null;
        OutputStream out = null;
        try {
            in = getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int count;
            // read returns -1 at the end of the stream, which stops the loop.
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
            }
            // Closing inside the try lets an error on close reach the catch; the finally closes
            // again for the path where an exception left the streams open.
            in.close();
            out.close();
        } catch (IOException e) {
            // On a failed copy the upload is neither queued nor shown.
            toast(R.string.toast_upload_error);
            return;
        } finally {
            MoreCloseables.closeQuietly(null, in);
            MoreCloseables.closeQuietly(null, out);
        }
        // Path, title and time arrive in afterServiceReady as args[0], args[1] and args[2].
        callAfterReady(ACTION_UPLOAD_PICTURE, file.getPath(), title, createTime);
        Bundle args = new Bundle();
        args.putLong(UploadPicturesFragment.ACTION_CREATE_TIME, createTime);
        args.putBoolean(UploadPicturesFragment.ACTION_IS_AUDIO, isAduio());
        args.putString(UploadPicturesFragment.ACTION_PHOTO_URL, uri.toString());
        // Opens the upload list with the picture's creation time, the audio flag and its content
        // URI.
        ContainerActivity.startFragment(this, UploadPicturesFragment.class, args);
    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        switch (callId) {
            case ACTION_UPLOAD_PICTURE:
                // One picture is one page (1 of 1), keyed by its creation time, on any network.
                caller.getTransService().uploadItem(true, String.valueOf(args[2]), mRoomID,
                        (String) args[0], (String) args[1], (Long) args[2], 1, 1);
                break;
            case ACTION_ALREADY_ON_MEETING:
                // Answers the caller of the pushed message that this user is already in a meeting.
                AnswerCallFragment.pushAlreadyOnMeeting(caller, mUser, (PushMessage) args[0]);
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back closes the file picker first, then the chat, and only then leaves the room.
        if (mFilelistFragment != null) {
            // The picker answers with onCancelSelectFile.
            mFilelistFragment.onBackPressed();
        } else if (mChatContainer.getVisibility() == View.VISIBLE) {
            showChat(false);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(mReceiver);
        // Cleared only while it still points here, so another conference screen's mark is kept.
        if (mCurrentActivity == this) {
            mCurrentActivity = null;
        }
        super.onDestroy();
    }

    /**
     * Handles the three actions registered in onCreate; anything other than the upload and
     * busy-call actions is the call prompt.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.equals(intent.getAction(), UploadPicturesFragment.UPLOAD_PHOTO_ACTION)) {
                UploadPhoto photo = (UploadPhoto) intent
                        .getSerializableExtra(UploadPicturesFragment.ACTION_GET_UPLOAD_PHOTO);
                // Shares the photo that the upload list sent back into the room's chat.
                mChatFragment.sharePicture(photo);
            } else if (TextUtils.equals(intent.getAction(), IPushDefines.ACTION_RECEIVE_CALL_WHEN_MEETING)) {
                // The pushed call message is passed on as args[0] for ACTION_ALREADY_ON_MEETING.
                callAfterReady(ACTION_ALREADY_ON_MEETING, intent.getSerializableExtra("EXTRA_CALL_PUSH"));
            } else {
                // InviteFriendsFragment has called the contacts it names.
                ArrayList<String> called = intent
                        .getStringArrayListExtra(InviteFriendsFragment.SELECTED_CONTACTS);
                // Shows how many contacts were called, 0 when the list is missing.
                toast(getString(R.string.toast_call_prompt, called == null ? 0 : called.size()));
            }
        }
    };
}
