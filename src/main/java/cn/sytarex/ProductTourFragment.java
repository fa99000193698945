package cn.sytarex;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One page of the guide in LogoActivity: it shows the layout it was made with. LogoActivity's
 * page transformer animates the page's views.
 */
public class ProductTourFragment extends Fragment {
    private static final String ARG_LAYOUT = "layout";

    public static ProductTourFragment newInstance(int layout) {
        ProductTourFragment fragment = new ProductTourFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LAYOUT, layout);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(getArguments().getInt(ARG_LAYOUT), container, false);
    }
}
