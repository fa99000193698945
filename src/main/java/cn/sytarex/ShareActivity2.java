/*
 * Offers the same filtered share targets as a list inside a MaterialDialog, with no layout of its
 * own, and shares the message from the launch intent through the chosen target. The three-argument
 * shareMessage stores an image path in a static field before launching; shareSoftware turns that
 * path into a file Uri for the share, and onPause clears it. Picking the first two targets also
 * records an invite analytics event, while cancel dismisses the dialog and finishes the activity.
 */
package cn.sytarex;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.sytarex.banhui.R;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.support.ToolUtils;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity2 extends Activity implements IUmengEventDefines {
    private static final String SHARE_MESSAGE = "share_message";
    private String mShareMessage = "share content";
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for the analytics calls made inside the anonymous click listener.
        mContext = this;
        setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        if (intent != null) {
            mShareMessage = intent.getStringExtra(SHARE_MESSAGE);
        }
        showShareDialog();
    }

    public final static void shareMessage(Activity activity, String message) {
        Intent intent = new Intent(activity, ShareActivity2.class);
        intent.putExtra(SHARE_MESSAGE, message);
        activity.startActivity(intent);
    }

    /**
     * The field is static, so it carries the path from the launching activity into the new
     * instance. It holds a value only between a three-argument shareMessage call and this
     * activity's next onPause.
     */
    private static String mImgPath = null;

    public final static void shareMessage(Activity activity, String message, String imgPath) {
        // Must be set before the launch, because shareSoftware in the new instance reads this
        // static field.
        mImgPath = imgPath;
        shareMessage(activity, message);
    }

    private MaterialDialog shareDialog;

    private void showShareDialog() {
        int text[] = { R.string.share_weixin_friends, R.string.share_qq_friends, R.string.share_weibo_friends, R.string.share_other_friends };
        int image[] = { R.mipmap.share_through_weixin, R.mipmap.share_through_qq, R.mipmap.share_through_weibo, R.mipmap.share_through_others };
        String shareMethod[] = { "share_through_weixin", "share_through_qq", "share_through_weibo", "share_through_others" };
        List<Integer> newText = new ArrayList<Integer>();
        List<Integer> newImage = new ArrayList<Integer>();
        int j = 0;
        // Filters and packs the targets the same way ShareActivity does, keeping the text and icon
        // lists aligned by index.
        for (int i = 0; i < text.length; i++) {
            if (ToolUtils.existsApp(this, shareMethod[i])) {
                newImage.add(j, image[i]);
                newText.add(j, text[i]);
                j++;
            }
        }
        // The list is built in code and becomes the dialog's content view, because this activity
        // sets no layout of its own.
        ListView view = new ListView(this);
        view.addFooterView(new View(this));
        view.setFooterDividersEnabled(true);
        view.setVerticalScrollBarEnabled(false);
        final ShareDialogAdapter adapter = new ShareDialogAdapter(this, newText, newImage);
        view.setAdapter(adapter);
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch ((Integer) adapter.getItem(position)) {
                    case R.string.share_weixin_friends:
                        shareSoftware("share_through_weixin");
                        // 友盟统计事件
                        MobclickAgent.onEvent(mContext, "invite_friend_wechat");
                        break;
                    case R.string.share_qq_friends:
                        shareSoftware("share_through_qq");
                        MobclickAgent.onEvent(mContext, "invite_friend_qq");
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
        shareDialog = new MaterialDialog(ShareActivity2.this);
        shareDialog.setContentView(view);
        shareDialog.setTitle(R.string.title_share_software);
        // Cancel both dismisses the dialog and finishes the activity, so no empty activity is left
        // behind.
        shareDialog.setNegativeButton(R.string.action_cancel, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shareDialog.dismiss();
                finish();
            }
        });
        shareDialog.show();
    }

    private void shareSoftware(String shareMethod) {
        Resources r = getResources();
        Uri uri = Uri.parse("android.resource://" + r.getResourcePackageName(R.drawable.ic_launcher) + "/" + r.getResourceTypeName(R.drawable.ic_launcher) + "/"
                + r.getResourceEntryName(R.drawable.ic_launcher));
        // The image argument is a file Uri only when a path was stored; otherwise null is passed.
        ToolUtils.shareMsgSingle(this, getString(R.string.title_choose_share), getString(R.string.share_title), mShareMessage,
                mImgPath == null ? null : Uri.fromFile(new File(mImgPath)), shareMethod);
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the static path here stops a later two-argument launch from sharing an old
        // image.
        mImgPath = null;
    }

}
