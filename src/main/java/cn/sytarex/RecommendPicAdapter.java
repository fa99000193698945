/*
 * Displays a fixed list of preset images from resId and lets the user mark one of them as chosen.
 * onBindViewHolder sets each holder's image and its mark from mSelectedNum, so recycled holders
 * show the correct state. Each item's click handler moves the mark: mSelectedItem remembers the
 * holder marked last so its mark can be hidden directly, and mSelectedNum records the chosen
 * adapter position, which callers can read because it is public.
 */
package cn.sytarex;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.sytarex.banhui.R;

public class RecommendPicAdapter extends RecyclerView.Adapter<RecommendPicAdapter.ViewHolder> {

    private Context mContext;


    /**
     * mIsSelected stays false and mSelectedItem stays null until the first click. An mSelectedNum
     * of -1 means nothing is chosen, so no position matches it while binding.
     */
    private boolean mIsSelected = false;
    private ViewHolder mSelectedItem = null;
    public int mSelectedNum = -1;

    /**
     * One drawable id per item; its length of 30 sets the item count.
     */
    public int[] resId = {R.mipmap.icon_user_logo, R.mipmap.icon_user_logo, R.mipmap.icon_user_logo,
            R.mipmap.icon_user_logo, R.mipmap.icon_user_logo, R.mipmap.icon_user_logo,
            R.mipmap.icon_user_logo, R.mipmap.icon_user_logo, R.mipmap.icon_user_logo,
            R.mipmap.icon_user_logo, R.mipmap.icon_user_logo, R.mipmap.icon_user_logo,
            R.mipmap.icon_user_logo, R.mipmap.icon_user_logo, R.mipmap.icon_user_logo,
            R.mipmap.icon_user_logo, R.mipmap.icon_user_logo, R.mipmap.icon_user_logo,
            R.mipmap.icon_user_logo, R.mipmap.icon_user_logo, R.mipmap.icon_user_logo,
            R.mipmap.icon_user_logo, R.mipmap.icon_user_logo, R.mipmap.icon_user_logo,
            R.mipmap.icon_user_logo, R.mipmap.icon_user_logo, R.mipmap.icon_user_logo,
            R.mipmap.icon_user_logo, R.mipmap.icon_user_logo, R.mipmap.icon_user_logo};

    public RecommendPicAdapter(Context context) {
        mContext = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recommend_pic, parent, false);

        ViewHolder holder = new ViewHolder(view);
        view.setTag(holder);

        return holder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        // The mark comes only from mSelectedNum. INVISIBLE rather than GONE keeps the item's
        // layout the same whether or not it is marked.
        holder.mIsShow = position == mSelectedNum;
        holder.mIvSelected.setVisibility(holder.mIsShow ? View.VISIBLE : View.INVISIBLE);
        holder.mIvRecommendPic.setImageResource(resId[position]);
        // A new listener is set on every bind and captures that bind's position. For example,
        // clicking position 4 while 2 is chosen hides the old mark, rebinds 2, marks this holder
        // and sets mSelectedNum to 4.
        holder.mRlRecommendPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the mark on the previously chosen holder and moves it to this one. The
                // chosen position is rebound too, since recycling may have moved it to another holder.
                if (mIsSelected) {
                    mSelectedItem.mIvSelected.setVisibility(View.INVISIBLE);
                    mSelectedItem.mIsShow = false;
                    notifyItemChanged(mSelectedNum);

                    holder.mIvSelected.setVisibility(View.VISIBLE);
                    mSelectedItem = holder;
                    holder.mIsShow = true;
                } else {
                    mIsSelected = true;
                    holder.mIvSelected.setVisibility(View.VISIBLE);
                    mSelectedItem = holder;
                    holder.mIsShow = true;
                }
                mSelectedNum = position;
            }
        });
    }

    @Override
    public int getItemCount() {
        return resId.length;
    }

    /**
     * mIsShow mirrors whether this holder's selection mark is visible.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView mIvRecommendPic;
        private ImageView mIvSelected;
        private RelativeLayout mRlRecommendPic;

        private boolean mIsShow;

        public ViewHolder(View view) {
            super(view);
            mIvRecommendPic = (ImageView) view.findViewById(R.id.iv_recommend_pic);
            mIvSelected = (ImageView) view.findViewById(R.id.iv_selected);
            mRlRecommendPic = (RelativeLayout) view.findViewById(R.id.rl_recommend_pic);
            mIsShow = false;
        }
    }

}
