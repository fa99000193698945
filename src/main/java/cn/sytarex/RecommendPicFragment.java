/*
 * Shows a three-column grid of recommended pictures and hands the chosen one back to the host
 * activity as its result. onCreateView builds the toolbar, the grid and the save button. The
 * adapter holds the current choice in mSelectedNum and the resource ids in resId, and onClick
 * reads both to return the picture. Leaving by the back arrow returns the custom cancel code
 * instead.
 */
package cn.sytarex;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sytarex.banhui.R;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.service.ServiceCaller;

public class RecommendPicFragment extends BaseFragment implements View.OnClickListener {

    private static final int GRID_SPAN_COUNT = 3;
    /**
     * Result code sent when the toolbar back arrow is used; it differs from Activity.RESULT_OK
     * (-1), so a back-out and a saved choice reach the host activity's caller with different
     * codes.
     */
    private static final int RESULT_CODE_CANCEL = 100;
    private RecyclerView mPics;
    private RecommendPicAdapter mAdapter;
    private static final int ACTION_GET_CONTACT_LIST = 1200;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.fragment_recommend_pic_, container, false);
        Toolbar toolbar = (Toolbar) contentView.findViewById(R.id.toolbar_test);
        toolbar.setTitle(R.string.title_recommend_pic);
        toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
        ((AppCompatActivity) getActivity()).setSupportActionBar(toolbar);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code is set before finish so it is the result delivered when the host
                // activity closes.
                getHostActivity().setResult(RESULT_CODE_CANCEL);
                getHostActivity().finish();
            }
        });
        mPics = (RecyclerView) contentView.findViewById(R.id.rv_recommend_pics);
        contentView.findViewById(R.id.save_recommend_pic).setOnClickListener(this);
        setupRecyclerView(mPics);
        // Requests a service call with this id; this class's afterServiceReady receives call ids
        // but does nothing beyond the base class for any of them.
        callAfterReady(ACTION_GET_CONTACT_LIST);
        return contentView;
    }

    private void setupRecyclerView(RecyclerView pics) {
        mAdapter = new RecommendPicAdapter(getHostActivity());
        pics.setLayoutManager(new GridLayoutManager(getHostActivity(), GRID_SPAN_COUNT));
        pics.setAdapter(mAdapter);

    }

    @Override
    public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
        super.afterServiceReady(callId, caller, args);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save_recommend_pic:
                // A negative index counts as no selection, so the tap is ignored and the screen
                // stays open. With index 2, for example, resId[2] is returned under the
                // selectedResId extra.
                if (mAdapter.mSelectedNum < 0) {
                    break;
                }
                Intent intent = new Intent();
                intent.putExtra("selectedResId", mAdapter.resId[mAdapter.mSelectedNum]);
                getHostActivity().setResult(Activity.RESULT_OK,intent);
                getHostActivity().finish();
                break;
        }
    }
}
