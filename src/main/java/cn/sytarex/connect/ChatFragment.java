/*
 * Lets a conference participant post to the room's chat and share content, and opens shared items
 * when a chat row is tapped. onCreateView reads the room ID and user from the host activity's
 * intent and builds two Firebase references under that room: one for the chat list and one for the
 * currently shared item. The chat reference is handed to ChatListAdapter, which renders the rows.
 * Each send or share method pushes a Chat whose content_type tells both the adapter and
 * onItemClick how to treat its content. A DataSetObserver scrolls the list to the newest row after
 * each change and is detached in onDestroyView.
 */
package cn.sytarex.connect;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import cn.sytarex.banhui.R;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.UploadPhoto;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.conference.File;
import cn.sytarex.support.GsonHelper;
import cn.sytarex.utils.CacheUtiles;

import com.firebase.client.Firebase;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Chat panel of a conference room. Sends text messages and shared content (files, pictures,
 * web pages, whiteboards) to Firebase and opens shared content when a chat entry is clicked.
 */
public class ChatFragment extends BaseFragment implements IOnlineDefines, View.OnClickListener, IChatDefines, AdapterView.OnItemClickListener, IUmengEventDefines {
    private View mSend;
    private ListView mChatList;
    private ChatListAdapter mChatListAdapter;
    private Handler mActionHandler = new Handler();
    private EditText mInputArea;
    private String mRoomID;
    private User mUser;
    /**
     * Chat reference for this room. Each message is added under a new push key, so messages
     * accumulate rather than replace each other.
     */
    private Firebase mFirebaseRef;
    /**
     * Holds the room's current shared item. setValue overwrites it, so only the latest shared file
     * or picture is kept there, unlike the chat list.
     */
    private Firebase mFirebaseShareRef;
    /**
     * Stays null when the host activity does not implement IMsgObserver; the adapter checks for
     * null before forwarding.
     */
    private IMsgObserver mMsgHandler;

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_chat, null);
        mSend = v.findViewById(R.id.send);
        mInputArea = (EditText) v.findViewById(R.id.input);
        mChatList = (ListView) v.findViewById(android.R.id.list);
        mChatList.addFooterView(new View(getActivity()));
        mSend.setOnClickListener(this);
        Intent intent = getActivity().getIntent();
        // Both EXTRA_ROOMID and EXTRA_USER are needed. The room ID builds both Firebase paths, and
        // mUser is dereferenced for every message sent and for the adapter's user ID.
        mRoomID = intent.getStringExtra("EXTRA_ROOMID");
        mFirebaseRef = new Firebase("https://demo-app.firebaseio.example/chat/").child(mRoomID);
        mFirebaseShareRef = new Firebase("https://demo-app.firebaseio.example/sharefile_new/").child(mRoomID);
        mFirebaseRef.limitToFirst(1);

        mUser = (User) intent.getSerializableExtra("EXTRA_USER");
        if (getHostActivity() instanceof IMsgObserver) {
            this.mMsgHandler = (IMsgObserver) getHostActivity();
        }
        this.mChatListAdapter = new ChatListAdapter(this.mFirebaseRef, getActivity(), this.mUser.getID(), mMsgHandler);

        this.mChatList.setAdapter(mChatListAdapter);
        this.mChatList.setOnItemClickListener(this);
        // Pairs with the removal in onDestroyView, so each created view registers the scroll
        // observer once.
        this.mChatListAdapter.registerDataSetObserver(mChatObservew);

        return v;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.send:
                sendMessage();
                break;
        }

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration made in onCreateView before the adapter's own cleanup runs.
        mChatListAdapter.unregisterDataSetObserver(mChatObservew);
        mChatListAdapter.cleanup();
    }

    /**
     * Validation uses the trimmed text but the untrimmed text is sent. For example, "  hi " is
     * pushed with its spaces, while "   " is rejected with a toast. The input field is cleared in
     * both cases.
     */
    private void sendMessage() {
        String input = mInputArea.getText().toString();
        String inputTrim = mInputArea.getText().toString().trim();
        if (!TextUtils.isEmpty(inputTrim)) {
            Chat chat = new Chat(input, mUser.getID(), mUser.getName(), mUser.getImg());
            mFirebaseRef.push().setValue(chat);
            mInputArea.setText("");
        } else {
            toast(R.string.error_message_empty);
            mInputArea.setText("");
        }
    }

    /**
     * Builds a Pdf descriptor from the file's fields and posts it to chat as JSON with
     * content_type "pdf". The descriptor always carries share_type "cooperation". Only when
     * needCooperation is true is it also written to the shared-item node, replacing what was
     * there.
     */
    public void shareFile(boolean needCooperation, File file) {
        Pdf pdf = new Pdf();
        pdf.setFileName(file.getString("file_name"));
        pdf.file_id = file.getString("file_id");
        pdf.png_count = file.getInt("page_count");
        pdf.base_url = file.getString("base_url");
        pdf.share_type = "cooperation";
        pdf.file_type = file.getString("file_type");

        String content = GsonHelper.getGson().toJson(pdf);

        Chat chat = new Chat(content, mUser.getID(), mUser.getName(), mUser.getImg());
        chat.content_type = "pdf";
        if (needCooperation) {
            this.mFirebaseShareRef.setValue(pdf);
        }
        mFirebaseRef.push().setValue(chat);
    }

    /**
     * Unlike shareFile, this always overwrites the shared-item node with the photo before posting
     * the photo's JSON to chat.
     */
    public void sharePicture(UploadPhoto photo) {

        String content = GsonHelper.getGson().toJson(photo);
        Chat chat = new Chat(content, mUser.getID(), mUser.getName(), mUser.getImg());
        chat.content_type = "picture";
        this.mFirebaseShareRef.setValue(photo);
        mFirebaseRef.push().setValue(chat);
    }

    /**
     * Posts the URL as plain content with type "url" and records true with CacheUtiles.saveHost.
     * Clicking a url row records false instead.
     */
    public void shareWeb(String url) {
        Chat chat = new Chat(url, mUser.getID(), mUser.getName(), mUser.getImg());
        chat.content_type = "url";
        mFirebaseRef.push().setValue(chat);
        CacheUtiles.saveHost(true, this.getHostActivity());
    }

    /**
     * Redirect messages are posted to chat, but the adapter hides every part of their row and
     * onItemClick has no case for them.
     */
    public void shareRedirectWeb(String url) {
        Chat chat = new Chat(url, mUser.getID(), mUser.getName(), mUser.getImg());
        chat.content_type = "redirect";
        mFirebaseRef.push().setValue(chat);
    }

    /**
     * The message text is the localized share_board string, which onItemClick later passes to
     * showBoard as the board title.
     */
    public void shareBorad() {

        Chat chat = new Chat(getString(R.string.share_board), mUser.getID(), mUser.getName(), mUser.getImg());
        chat.content_type = "whiteboard";

        mFirebaseRef.push().setValue(chat);
    }

    public interface IMsgObserver {
        void onReceiveMsg(Chat msg);
    }

    /**
     * The scroll is posted 10 ms later rather than run inline. It is skipped on an empty adapter
     * so position -1 is never requested; with 5 rows it scrolls to position 4.
     */
    private DataSetObserver mChatObservew = new DataSetObserver() {

        @Override
        public void onChanged() {
            super.onChanged();
            mActionHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mChatListAdapter.getCount() > 0) {
                        mChatList.smoothScrollToPosition(mChatListAdapter.getCount() - 1);
                    }
                }
            }, 10L);

        }
    };

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        Chat chat = (Chat) parent.getItemAtPosition(position);
        VideoConversationActivity activity = (VideoConversationActivity) this.getHostActivity();

        String eventLabel;
        if (activity.isAduio()) {
            eventLabel = "audio_meeting";
        } else {
            eventLabel = "video_meeting";
        }
        if (TextUtils.equals(chat.content_type, "pdf")) {
            Pdf pdf = chat.getContentAsPdf();
            // Switches the parsed copy to share_type "share", so opening from chat differs from
            // the "cooperation" descriptor that shareFile posted.
            pdf.share_type = "share";
            activity.showPdf(pdf);
            Map<String, String> value = new HashMap<>();
            value.put("TYPE", eventLabel);
            MobclickAgent.onEvent(getHostActivity(), "chat_file_sharing", value);
        } else if (TextUtils.equals(chat.content_type, "url")) {
            String url = chat.getContent();

            CacheUtiles.saveHost(false, this.getHostActivity());
            activity.showWeb(url);
            Map<String, String> value = new HashMap<>();
            value.put("TYPE", eventLabel);

            MobclickAgent.onEvent(getHostActivity(), "chat_website_sharing", value);

        } else if (TextUtils.equals(chat.content_type, "whiteboard")) {
            String title = chat.getContent();
            activity.showBoard(title);
            Map<String, String> value = new HashMap<>();
            value.put("TYPE", eventLabel);
            MobclickAgent.onEvent(getHostActivity(), "chat_whiteboard_sharing", value);
        } else if (TextUtils.equals(chat.content_type, "picture")) {
            // Picture content is the UploadPhoto JSON that sharePicture wrote.
            UploadPhoto photo = GsonHelper.getGson().fromJson(chat.getContent(), UploadPhoto.class);
            activity.showPicture(photo, true);
            Map<String, String> value = new HashMap<>();
            value.put("TYPE", eventLabel);
            MobclickAgent.onEvent(getHostActivity(), "chat_picture_sharing", value);
        }
    }

}
