package cn.sytarex.widget;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A RecyclerView adapter over a cursor. The cursor, the row layout and the inflating are kept by
 * a support-library ResourceCursorAdapter (mCursorAdapter); its bindView hands the cursor to the
 * holder set last with setViewHolder.
 */
public abstract class RecyclerViewCursorAdapter<VH extends RecyclerViewCursorViewHolder>
        extends RecyclerView.Adapter<VH> {
    protected Context mContext;
    protected CursorAdapter mCursorAdapter;
    private VH mViewHolder;

    public RecyclerViewCursorAdapter(Context context) {
        mContext = context;
    }

    protected void setupCursorAdapter(Cursor cursor, int flags, int resource, boolean autoRequery) {
        mCursorAdapter = new ResourceCursorAdapter(mContext, resource, cursor,
                autoRequery ? flags | CursorAdapter.FLAG_AUTO_REQUERY : flags) {
            @Override
            public void bindView(View view, Context context, Cursor cursor) {
                mViewHolder.bindCursor(cursor);
            }
        };
    }

    protected void setViewHolder(VH holder) {
        mViewHolder = holder;
    }

    /**
     * Shows the new cursor. The old one is not closed, as it belongs to the loader that made it.
     */
    public void swapCursor(Cursor cursor) {
        mCursorAdapter.swapCursor(cursor);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mCursorAdapter.getCount();
    }
}
