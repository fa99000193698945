/*
 * Binds conference participants into grid cells that show an avatar and a name, with a
 * one-character text badge when no avatar bitmap is available. Avatars come from an image cache
 * taken from the application context. A cache miss leaves the placeholder in place. A bitmap later
 * handed to the shared load listener is matched back to visible cells by the URI string each
 * holder remembers.
 */
package cn.sytarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.sdk.model.ConferenceInfo;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;

import java.util.ArrayList;
import java.util.regex.Pattern;

public class MeetingDetailParticipantsAdapter extends RecyclerView.Adapter<MeetingDetailParticipantsAdapter.ViewHolder> {
    private Context mContext;
    private ImageCache mImageCache;
    private ArrayList<ConferenceInfo.ParticipantInfo> mParticipants;
    public String mUserName;


    public MeetingDetailParticipantsAdapter(Context applicationContext) {
        mContext = applicationContext;
        // The cache is looked up as a named system service on the application context and cast to
        // ImageCache.
        mImageCache = (ImageCache) applicationContext.getApplicationContext().getSystemService("ImageCacheService");
    }

    public void setParticipant(ArrayList<ConferenceInfo.ParticipantInfo> list) {
        // Stores the caller's list by reference, so later changes to that list appear only after
        // another notify call.
        mParticipants = list;

        notifyDataSetChanged();
    }

    private ViewGroup mGroup;

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Remembers the parent so the load listener can scan its attached children, and it stays
        // null until the first holder is created.
        mGroup = parent;
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_participant, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        view.setTag(viewHolder);

        return viewHolder;
    }
    
    private OnLoadedListener<Uri, Bitmap> mLoadedListener = new OnLoadedListener<Uri, Bitmap>() {
        
        @Override
        public void onLoaded(Uri key, Bitmap data) {
            if (data ==null){
                return;
            }
            // Only the children attached at this moment are scanned, so a bitmap for a row
            // scrolled out of view is not applied here, while every visible cell with the same URI
            // receives it.
            int childCount = mGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View childAt = mGroup.getChildAt(i);
                ViewHolder tag = (ViewHolder) childAt.getTag();
                if (TextUtils.equals(tag.mRowHeadImageUri, key.toString())) {
                    tag.iv_participants.setImageBitmap(data);
                    tag.mTextNoPic.setVisibility(View.GONE);
                }

            }


        }
    };
    private View.OnClickListener mOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getTag() != null && v.getTag() instanceof ConferenceInfo.ParticipantInfo) {
                ConferenceInfo.ParticipantInfo contact = (ConferenceInfo.ParticipantInfo) v.getTag();
            }
        }
    };

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final ConferenceInfo.ParticipantInfo participantInfo = mParticipants.get(position);
        // Overwritten on every bind, so it holds the name of the most recently bound participant.
        mUserName = participantInfo.name;
        holder.tv_name_participant.setText(mUserName);
        Bitmap img = null;
        // Stored even when empty, so a recycled holder never keeps an earlier row's URI for the
        // listener to match.
        holder.mRowHeadImageUri = participantInfo.head_image;
        if (!TextUtils.isEmpty(participantInfo.head_image)) {
            Uri uri = Uri.parse(participantInfo.head_image);
            img = mImageCache.getBitmap(uri, 150, 150, ImageView.ScaleType.CENTER_CROP, mLoadedListener);

        }
        // Reset first because a recycled holder may still show the badge from an earlier row.
        holder.mTextNoPic.setVisibility(View.GONE);
        if (img == null) {
            holder.iv_participants.setImageResource(R.mipmap.ic_back_nopic);
            holder.mTextNoPic.setVisibility(View.VISIBLE);
            if (TextUtils.isEmpty(mUserName)) {
                holder.mTextNoPic.setText("N");
            } else {
                // Badge rule: a name that ends in a CJK ideograph (U+4E00 to U+9FA5) shows that
                // last character, and any other name shows its first character, so "Wang Li" gives
                // "W"; an empty or null name gives "N".
                String last = String.valueOf(mUserName.charAt(mUserName.length() - 1));
                boolean matches = Pattern.compile(".*[\\u4e00-\\u9fa5]").matcher(last).matches();
                if (matches) {
                    holder.mTextNoPic.setText(last);
                } else {
                    holder.mTextNoPic.setText(mUserName.substring(0, 1));
                }
            }
        } else {
            holder.iv_participants.setImageBitmap(img);
        }
    }

    @Override
    public int getItemCount() {
        return mParticipants != null ? mParticipants.size() : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView iv_participants;
        public TextView tv_name_participant;
        private TextView mTextNoPic;
        private String mRowHeadImageUri;

        public ViewHolder(View view) {
            super(view);
            // The icon and name views use the SDK's resource ids, while the badge uses the app's
            // own.
            iv_participants = (ImageView) view.findViewById(cn.sytarex.sdk.R.id.icon);
            tv_name_participant = (TextView) view.findViewById(cn.sytarex.sdk.R.id.text);
            mTextNoPic = (TextView) view.findViewById(R.id.text_no_pic);
        }
    }
}
