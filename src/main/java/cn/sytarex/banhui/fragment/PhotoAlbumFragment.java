/*
 * Shows a vertical list for a photo album. The inflated layout root is used directly as a
 * RecyclerView and gets a linear layout manager and a PhotoAlbumAdapter built from the host
 * activity, a null second argument and the screen width in pixels.
 */
package cn.sytarex.banhui.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.sytarex.banhui.R;

public class PhotoAlbumFragment extends Fragment {
    /**
     * The fragment argument representing the section number for a
     * fragment.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";

    PhotoAlbumAdapter mAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The layout's root must be a RecyclerView, or this cast throws ClassCastException.
        RecyclerView recyclerView = (RecyclerView) inflater.inflate(
                R.layout.fragment_select_contacts, container, false);
        setupRecyclerView(recyclerView);
        return recyclerView;
    }

    private void setupRecyclerView(RecyclerView recyclerView) {
        // getActivity() must be non-null here, which holds while onCreateView runs.
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        int width = display.getWidth();
        mAdapter = new PhotoAlbumAdapter(getActivity(), null, width);
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(mAdapter);
    }
}
