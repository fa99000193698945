package cn.sytarex.conference;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * Drop-down of the rooms entered recently: room name and the time it was entered. ArrayAdapter's
 * filter keeps the rooms whose name starts with the typed text.
 */
public class RecentConferenceAdapter extends ArrayAdapter<RecentConferenceItem> {

    public RecentConferenceAdapter(Context context, List<RecentConferenceItem> items) {
        super(context, android.R.layout.simple_list_item_2, android.R.id.text1, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        ((TextView) view.findViewById(android.R.id.text2)).setText(getItem(position).getDisplayTime());
        return view;
    }
}
