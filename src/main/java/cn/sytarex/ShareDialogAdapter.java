/*
 * Adapter for the share chooser's list that builds each row from item_dialog_list, with the icon
 * from one list and the label from the other at the same position.
 */
package cn.sytarex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import cn.sytarex.banhui.R;

/**
 * Rows of the share chooser: an icon and a label per share channel. The two lists are parallel;
 * each item is the row's label string id.
 */
public class ShareDialogAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    /**
     * Its size sets the row count, so mImage needs at least as many entries or getView throws for
     * the missing positions.
     */
    private final List<Integer> mText;
    private final List<Integer> mImage;

    public ShareDialogAdapter(Context context, List<Integer> text, List<Integer> image) {
        mInflater = LayoutInflater.from(context);
        mText = text;
        mImage = image;
    }

    @Override
    public int getCount() {
        return mText.size();
    }

    @Override
    public Object getItem(int position) {
        return mText.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused; both its icon and its text are set again every time, so
        // nothing stale from an earlier position remains.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.item_dialog_list, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.iv_image)).setBackgroundResource(mImage.get(position));
        ((TextView) convertView.findViewById(R.id.text)).setText(mText.get(position));
        return convertView;
    }
}
