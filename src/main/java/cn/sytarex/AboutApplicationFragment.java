package cn.sytarex;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sytarex.banhui.BuildConfig;
import cn.sytarex.banhui.R;
import cn.sytarex.fragment.BaseFragment;

/**
 * The "about" screen of the settings: the app's name and version under a toolbar whose back
 * arrow closes the screen. No layout file is named for it, so its views are built here.
 */
public class AboutApplicationFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout view = new LinearLayout(getHostActivity());
        view.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(getHostActivity());
        toolbar.setBackgroundResource(R.color.colorPrimary);
        toolbar.setTitleTextColor(0xFFFFFFFF);
        toolbar.setTitle(R.string.toolbar_title_about);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getHostActivity().finish();
            }
        });
        view.addView(toolbar);
        TextView version = new TextView(getHostActivity());
        version.setGravity(Gravity.CENTER);
        version.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        version.setPadding(0, 48, 0, 48);
        version.setText(getString(R.string.app_name) + " V" + BuildConfig.VERSION_NAME);
        view.addView(version);
        return view;
    }
}
