/*
 * Shows a dialog of invite channels and routes the choice either to an in-app screen or to an
 * external share. shareMessage packs the message, room, mode, join count and user into intent
 * extras, and onCreate reads them back and builds the dialog. The list keeps only channels whose
 * key ToolUtils.existsApp accepts. The click handler picks the action by the chosen row's text
 * resource id. Every handled choice and cancel finish the activity, and four of the six choices
 * record an analytics event.
 */
package cn.sytarex;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.sytarex.banhui.InviteFriendsFragment;
import cn.sytarex.banhui.R;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.sdk.model.User;
import cn.sytarex.support.ToolUtils;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class InviteActivity extends Activity implements IUmengEventDefines {

    /**
     * Keeps this default only when getIntent returns null; otherwise the extra replaces it, and
     * that is null when absent.
     */
    private String mShareMessage = "share content";

    public Activity mActivity;
    private String mRoomID;
    private boolean mAudioConference;

    private int mRoomJoinCount = 0;

    private static final String SHARE_MESSAGE = "share_message";
    private static final String SHARE_ROOM_ID = "share_room_id";
    private static final String SHARE_ROOM_TYPE = "share_room_type";
    private static final String SHARE_JOIN_COUNT = "share_join_count";
    private static final String SHARE_USER = "share_user";
    private static String mImgPath = null;
    private static final String SHARE_PHONE_CONTACTS = "share_phone_contacts";

    private MaterialDialog shareDialog;
    private User mUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Touches outside the window do not close it, so the user must pick a channel or cancel.
        setFinishOnTouchOutside(false);

        Intent intent = getIntent();

        if (intent != null) {

            mShareMessage = intent.getStringExtra(SHARE_MESSAGE);
            mRoomID = intent.getStringExtra(SHARE_ROOM_ID);
            mAudioConference = intent.getBooleanExtra(SHARE_ROOM_TYPE, false);
            mRoomJoinCount = intent.getIntExtra(SHARE_JOIN_COUNT, 0);
            mUser = (User) intent.getSerializableExtra(SHARE_USER);


        }

        mActivity = this;
        showShareDialog();
    }


    /**
     * The keys here must match those read in onCreate; the user travels as an extra and is read
     * back with getSerializableExtra.
     */
    public static final void shareMessage(Activity activity, String shareMessage, String roomId, boolean audioMode, int joinCount, User user) {

        Intent intent = new Intent(activity, InviteActivity.class);
        intent.putExtra(SHARE_MESSAGE, shareMessage);
        intent.putExtra(SHARE_ROOM_ID, roomId);
        intent.putExtra(SHARE_ROOM_TYPE, audioMode);
        intent.putExtra(SHARE_JOIN_COUNT, joinCount);
        intent.putExtra(SHARE_JOIN_COUNT, joinCount);
        intent.putExtra(SHARE_USER, user);
        activity.startActivity(intent);

    }


    private void showShareDialog() {

        String[] shareMethod;
        int[] text;
        int[] image;
        // text, image and shareMethod are parallel arrays in which index i of each describes the
        // same channel, so any edit must keep them aligned.
        text = new int[]{R.string.share_contacts_friends, R.string.share_weixin_friends,
                R.string.share_phone_contacts_friends, R.string.share_qq_friends,
                R.string.share_weibo_friends, R.string.share_other_friends};

        image = new int[]{R.mipmap.share_through_contacts, R.mipmap.share_through_weixin,
                R.mipmap.share_through_phone_contacts, R.mipmap.share_through_qq,
                R.mipmap.share_through_weibo, R.mipmap.share_through_others,};

        // The in-app contacts and phone contacts entries reuse "share_through_others" as their
        // check key.
        shareMethod = new String[]{"share_through_others", "share_through_weixin",
                "share_through_others", "share_through_qq", "share_through_weibo", "share_through_others"};

        ArrayList<Integer> newText = new ArrayList<>();
        ArrayList<Integer> newImage = new ArrayList<>();

        int j = 0;
        // Example: if existsApp rejects only index 1, newText gets the ids from indexes 0, 2, 3, 4
        // and 5 and j ends at 5. Rows keep array order with the gap closed.
        for (int i = 0; i < text.length; i++) {
            if (ToolUtils.existsApp(InviteActivity.this, shareMethod[i])) {
                newImage.add(j, image[i]);
                newText.add(j, text[i]);
                j++;
            }

        }

        ListView view = new ListView(this);
        // An empty footer view together with footer dividers draws a divider under the last row.
        view.addFooterView(new View(this));
        view.setFooterDividersEnabled(true);
        view.setVerticalScrollBarEnabled(false);

        final ShareDialogAdapter adapter = new ShareDialogAdapter(this, newText, newImage);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The cases compare against R.string ids, so the adapter item is used as the row's
                // text resource id, not its position.
                switch ((Integer) adapter.getItem(position)) {

                    case R.string.share_contacts_friends:
                        Bundle bundle = new Bundle();
                        // Room id, audio flag and join count pass on to the invite-friends screen
                        // under the same keys used for the intent extras.
                        bundle.putString(SHARE_ROOM_ID, mRoomID);
                        bundle.putBoolean(SHARE_ROOM_TYPE, mAudioConference);
                        bundle.putInt(SHARE_JOIN_COUNT, mRoomJoinCount);
                        ContainerActivity.startFragment(mActivity, InviteFriendsFragment.class, bundle);
                        finish();
                        MobclickAgent.onEvent(mActivity, "invite_friend_app");
                        break;
                    case R.string.share_weixin_friends:
                        shareSoftware("share_through_weixin");
                        MobclickAgent.onEvent(mActivity, "invite_friend_wechat");
                        break;
                    case R.string.share_phone_contacts_friends:
                        // A user with an email or a phone gets the phone contacts screen;
                        // otherwise a default screen flagged for phone contacts opens.
                        if (!TextUtils.isEmpty(mUser.getEmail()) || !TextUtils.isEmpty(mUser.getPhone())) {
                            Bundle bundle1 = new Bundle();
                            bundle1.putBoolean(SHARE_PHONE_CONTACTS, true);
                            ContainerActivity.startFragment(mActivity, PhoneContactsFragment.class, bundle1);
                        } else {
                            Bundle bundle1 = new Bundle();
                            bundle1.putBoolean("PHONE_CONTACTS_FRAGMENT", true);
                            ContainerActivity.startFragment(mActivity, DefaultFragment.class, bundle1);
                        }
                        finish();
                        MobclickAgent.onEvent(mActivity, "invite_friend_phone_contact");
                        break;
                    case R.string.share_qq_friends:
                        shareSoftware("share_through_qq");
                        MobclickAgent.onEvent(mActivity, "invite_friend_qq");
                        break;
                    case R.string.share_weibo_friends:
                        shareSoftware("share_through_weibo");
                        break;
                    case R.string.share_other_friends:
                        shareSoftware("share_through_others");
                        break;
                    default:
                        break;
                }
            }
        });

        shareDialog = new MaterialDialog(this);
        shareDialog.setContentView(view);
        shareDialog.setTitle(R.string.title_invite_software);
        // Cancel both closes the dialog and finishes the activity, since the activity sets no
        // other content.
        shareDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareDialog.dismiss();
                finish();
            }
        });
        shareDialog.show();

    }

    private void shareSoftware(String SHARE_THROUGH) {

        Resources r = getResources();

        Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                r.getResourcePackageName(R.drawable.ic_launcher)
                + "/" + r.getResourceTypeName(R.drawable.ic_launcher) + "/"
                + r.getResourceEntryName(R.drawable.ic_launcher));
        // Passes the chooser title, share title, message and channel key, then the activity
        // finishes right after handing off.
        ToolUtils.shareMsgSingle(InviteActivity.this, getString(R.string.title_choose_share),
                getString(R.string.share_title), mShareMessage, null, SHARE_THROUGH);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // mImgPath is static, so it is cleared on pause rather than left for the next instance.
        mImgPath = null;
    }
}
