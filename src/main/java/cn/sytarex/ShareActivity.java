/*
 * Shows a list of share targets, limited to those whose app check passes, and sends the message
 * from the launch intent through the chosen target. shareMessage is the entry point that stores
 * the text under share_message, and onCreate reads it back before building the list. Picking a row
 * or pressing cancel finishes the activity.
 */
package cn.sytarex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cn.sytarex.banhui.R;
import cn.sytarex.support.ToolUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity implements View.OnClickListener {
    ListView mLvShareItem;
    String mShareMessage = "share message";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        setFinishOnTouchOutside(false);
        mLvShareItem = (ListView) findViewById(R.id.lv_share_item);
        findViewById(R.id.cancel_share).setOnClickListener(this);
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the extra is absent, and that null replaces the
            // default text.
            mShareMessage = intent.getStringExtra("share_message");
        }
        showShareDialog();
    }

    public final static void shareMessage(Activity activity, String message) {
        Intent intent = new Intent(activity, ShareActivity.class);
        intent.putExtra("share_message", message);
        activity.startActivity(intent);
    }

    private void showShareDialog() {
        // The three arrays are parallel by index, so the text, icon and method key for one target
        // must stay at the same position.
        int text[] = { R.string.share_weixin_friends, R.string.share_qq_friends, R.string.share_weibo_friends, R.string.share_other_friends };
        int image[] = { R.mipmap.share_through_weixin, R.mipmap.share_through_qq, R.mipmap.share_through_weibo, R.mipmap.share_through_others };
        String shareMethod[] = { "share_through_weixin", "share_through_qq", "share_through_weibo", "share_through_others" };
        List<Integer> newText = new ArrayList<Integer>();
        List<Integer> newImage = new ArrayList<Integer>();
        int j = 0;
        // Only targets whose existsApp check passes are copied, and j keeps them packed in order.
        // For example, if only the second and fourth checks pass, both lists hold those two
        // entries at positions 0 and 1, in step with each other.
        for (int i = 0; i < text.length; i++) {
            if (ToolUtils.existsApp(this, shareMethod[i])) {
                newImage.add(j, image[i]);
                newText.add(j, text[i]);
                j++;
            }
        }
        // An empty footer view with footer dividers enabled draws a divider below the last real
        // row.
        mLvShareItem.addFooterView(new View(this));
        mLvShareItem.setFooterDividersEnabled(true);
        mLvShareItem.setVerticalScrollBarEnabled(false);
        final ShareDialogAdapter adapter = new ShareDialogAdapter(this, newText, newImage);
        mLvShareItem.setAdapter(adapter);
        mLvShareItem.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's item is cast to Integer and compared with the text resource ids, so
                // the chosen target is identified by its label id and not by its position.
                switch ((Integer) adapter.getItem(position)) {
                    case R.string.share_weixin_friends:
                        shareSoftware("share_through_weixin");
                        break;
                    case R.string.share_qq_friends:
                        shareSoftware("share_through_qq");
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
    }

    private void shareSoftware(String shareMethod) {
        // Hands the message to ToolUtils with no image and the chosen method key, then closes this
        // screen straight away.
        ToolUtils.shareMsgSingle(this, getString(R.string.title_choose_share), getString(R.string.share_title), mShareMessage, null, shareMethod);
        finish();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // 取消分享
            case R.id.cancel_share:
                finish();
                break;
            default:
                break;
        }
    }
}
