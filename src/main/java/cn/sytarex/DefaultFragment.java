/*
 * Placeholder screen whose toolbar title, two hint texts and picture are chosen by the boolean
 * PHONE_CONTACTS_FRAGMENT argument: true shows the phone-contacts import hints, false shows the
 * picture-sharing hints. The toolbar becomes the host's support action bar, and its navigation
 * button finishes the host activity.
 */
package cn.sytarex;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.fragment.BaseFragment;

public class DefaultFragment extends BaseFragment  {
    /**
     * Argument key read in onCreateView to choose which variant to show.
     */
    public static final String PHONE_CONTACTS_FRAGMENT = "PHONE_CONTACTS_FRAGMENT";
    private TextView mConnectText;
    private Toolbar toolbar;
    private TextView mConnect;
    private TextView mTitleToolbar;
    private ImageView mImageView;
    private boolean mFragmentType;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default,container,false);
        // The host must be an AppCompatActivity, because this toolbar is installed as its support
        // action bar further down.
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        mTitleToolbar = (TextView) view.findViewById(R.id.title_toolbar);
        mImageView = (ImageView) view.findViewById(R.id.ic_picture_hint);
        mConnectText = (TextView) view.findViewById(R.id.hint_connect);
        mConnect = (TextView) view.findViewById(R.id.hint_connect_supplement);
        // getBoolean returns false when the key is absent, so a missing flag shows the
        // picture-sharing variant.
        mFragmentType = getArguments().getBoolean(PHONE_CONTACTS_FRAGMENT);
        if(mFragmentType){
            mTitleToolbar.setText(R.string.title_phone_contacts);
            mConnectText.setText(R.string.hint_import_phone_contacts);
            mConnect.setText(R.string.hint_invite_attend);
            mImageView.setImageResource(R.mipmap.ic_default_phone_back);
        }else{
            mTitleToolbar.setText(R.string.title_share_picture);
            mConnectText.setText(R.string.hint_share_picture);
            mConnect.setText(R.string.hint_share_picture_reason);
            mImageView.setImageResource(R.mipmap.ic_default_upload_picture_bach);
        }
        //add tool bar
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);

        //设置按钮点击事件          
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            // Closes the whole host activity rather than popping a back stack entry.
            @Override
            public void onClick(View v) {
                //结束Activity就退出了Fragment
                getHostActivity().finish();
            }
        });


        return view;
    }


}
