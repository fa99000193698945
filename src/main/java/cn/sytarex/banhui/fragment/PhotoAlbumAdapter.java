/*
 * Shows the four guide images in a RecyclerView, one row per image, with the same image repeated
 * in each ImageView of the row. Every image view is sized from the width given to the constructor.
 * IS_TABLE selects a three-image layout, but it starts false and nothing in the class sets it, so
 * rows use the two-image layout.
 */
package cn.sytarex.banhui.fragment;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import cn.sytarex.banhui.R;

public class PhotoAlbumAdapter extends RecyclerView.Adapter<PhotoAlbumAdapter.ViewHolder> {
    private Context mContext;
   /**
    * Selects the layout, the sizes and whether the third view is used; holders are created with
    * the same value.
    */
   private boolean IS_TABLE = false;
    int[] photos = { R.mipmap.guide_first, R.mipmap.guide_second, R.mipmap.guide_third, R.mipmap.guide_forth};
    private int width;

    public PhotoAlbumAdapter(Context context, Object o, int width) {
        mContext = context;
        this.width = width;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // One LayoutParams object is shared by all image views of a row. In two-image mode each
        // view is width/2 by width/3, so a width of 1080 gives 540 by 360; in three-image mode it
        // is width/3 by width/4. The margins of 10 are in pixels.
        LinearLayout.LayoutParams parms;
        View view;
        if(IS_TABLE){
            parms = new LinearLayout.LayoutParams(width / 3, width / 4);
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_contact_tow, parent, false);
            view.findViewById(R.id.iv_photo_third).setLayoutParams(parms);
        } else {
             parms = new LinearLayout.LayoutParams(width / 2, width / 3);
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo_contact, parent, false);
        }
        parms.leftMargin = 10;
        parms.rightMargin = 10;
        parms.topMargin = 10;
        parms.bottomMargin = 10;
        view.findViewById(R.id.iv_photo_one).setLayoutParams(parms);
        view.findViewById(R.id.iv_photo_tow).setLayoutParams(parms);
        ViewHolder holder = new ViewHolder(view, IS_TABLE);
        view.setTag(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // position indexes photos directly, which is valid for 0 to 3 because getItemCount returns
        // the array's length.
        holder.mImageView.setImageResource(photos[position]);
        holder.mImageViewTow.setImageResource(photos[position]);
        if(IS_TABLE){
            holder.mImageViewThrid.setImageResource(photos[position]);
        }
    }

    @Override
    public int getItemCount() {
        return photos != null ? photos.length : 0;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public final ImageView mImageView;
        public final ImageView mImageViewTow;
        public ImageView mImageViewThrid;
        public ViewHolder(View view, boolean IS_TABLE) {
            super(view);
            mImageView = (ImageView) view.findViewById(R.id.iv_photo_one);
            mImageViewTow = (ImageView) view.findViewById(R.id.iv_photo_tow);

            // mImageViewThrid stays null in the two-image layout, which is why binding checks
            // IS_TABLE before using it.
            if(IS_TABLE){
                mImageViewThrid = (ImageView) view.findViewById(R.id.iv_photo_third);
            }
        }
    }
}
