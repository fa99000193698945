/*
 * Binds each row of the file cursor to a list item and reacts to taps on it. Each ViewHolder wraps
 * its row in a File, shows the name, time and icon, and tags the clickable background with that
 * File, with the adapter as the click listener. In cloud-disk mode a tap builds a Pdf, serializes
 * it to JSON, URL-encodes it and appends it to a viewer URL that opens in WebViewActivity.
 * Otherwise a reused confirmation dialog appears, and its confirm button hands the file to the
 * listener with needUpload true. The click handler and the dialog share mCurrentFile.
 */
package cn.sytarex.fragment;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sytarex.WebViewActivity;
import cn.sytarex.banhui.BanhuiApplication;
import cn.sytarex.connect.Pdf;
import cn.sytarex.sdk.SytarexApiDefines;
import cn.sytarex.sdk.R;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.conference.File;
import cn.sytarex.support.GsonHelper;
import cn.sytarex.utils.FileIconHelper;
import cn.sytarex.widget.MaterialDialog;
import cn.sytarex.widget.RecyclerViewCursorAdapter;
import cn.sytarex.widget.RecyclerViewCursorViewHolder;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SelectFileAdapter extends RecyclerViewCursorAdapter<SelectFileAdapter.ViewHolder> implements View.OnClickListener {

    private cn.sytarex.connect.Pdf mPdf;
    private boolean mCloudDisk;
    private Context mContext;
    private MaterialDialog mSelectFileMaterialDialog;
    private ImageCache mCache;
    private FileIconHelper mFileIconHelper;
    /**
     * Holds the last tapped file. onClick sets it before it opens the dialog or viewer, and the
     * dialog's confirm listener reads it at click time.
     */
    private File mCurrentFile;
    /**
     * Can be null when the host does not implement the interface; the confirm handler checks for
     * this.
     */
    private FilelistFragment.IFileSelectedListener mSelectListener;
    private ViewGroup mGroup;
    private final TypedValue mTypedValue = new TypedValue();
    private int mBackground;
    /**
     * The encoded JSON is appended directly after "rander=" in the URL fragment.
     */
    private static final String URI_VIEW_JUST_PDF = "https://" + SytarexApiDefines.API_HOST
            + "/lib/ppt/ppt.html#control=0&rander=";
    private static final int MSG_START_CALL = 2000;
    private Drawable mMaskDrawable;

    public SelectFileAdapter(Context context, FilelistFragment.IFileSelectedListener selectListener) {
        super(context);
        // With resolveRefs true, mTypedValue.resourceId holds the resolved resource of the
        // selectable background.
        context.getTheme().resolveAttribute(R.attr.selectableItemBackground, mTypedValue, true);
        mBackground = mTypedValue.resourceId;
        mCache = (ImageCache) BanhuiApplication.getInstance().getSystemService("ImageCacheService");
        mFileIconHelper = new FileIconHelper();
        mMaskDrawable = context.getResources().getDrawable(cn.sytarex.banhui.R.mipmap.portrait_mask);
        mContext = context;
        mSelectListener = selectListener;
        // Starts without a cursor; rows appear once the fragment swaps one in.
        setupCursorAdapter(null, 0, cn.sytarex.banhui.R.layout.item_file, false);
    }

    public void setCloudDisk(boolean cloudDisk) {
        mCloudDisk = cloudDisk;
    }

    private void showSelectFileDialog() {
        String title = mCurrentFile.getString("file_name");
        // The dialog is built once; later calls only retitle and show it, so its listeners pick up
        // whichever mCurrentFile is current.
        if (mSelectFileMaterialDialog == null) {
            mSelectFileMaterialDialog = new MaterialDialog(mContext);
            mSelectFileMaterialDialog.setMessage(cn.sytarex.banhui.R.string.dialog_share_file_message);
            mSelectFileMaterialDialog.setCanceledOnTouchOutside(false);
            mSelectFileMaterialDialog.setCancelable(false);
            mSelectFileMaterialDialog.setPositiveButton(
                    cn.sytarex.banhui.R.string.action_confirm, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            mSelectFileMaterialDialog.dismiss();
                            if (mSelectListener != null) {
                                mSelectListener.onFileSelected(true, mCurrentFile);
                            }
                            mSelectFileMaterialDialog.dismiss();
                        }
                    }
            );
            mSelectFileMaterialDialog.setNegativeButton(
                    cn.sytarex.banhui.R.string.action_dial_cancle, new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mSelectFileMaterialDialog.dismiss();
                        }
                    }
            );
        }
        mSelectFileMaterialDialog.setTitle(title);
        mSelectFileMaterialDialog.show();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case cn.sytarex.banhui.R.id.bg_select_file:
                // The tag is the File set in bindCursor for that row.
                mCurrentFile = (File) v.getTag();
                if (mCloudDisk) {
                    mPdf = new cn.sytarex.connect.Pdf();
                    String fileName = mCurrentFile.getString("file_name");
                    mPdf.setFileName(fileName);
                    mPdf.file_id = mCurrentFile.getString("file_id");
                    // The "page_count" column is read as an int into png_count.
                    mPdf.png_count = mCurrentFile.getInt("page_count");
                    mPdf.base_url = mCurrentFile.getString("base_url");
                    mPdf.share_type = "share";
                    mPdf.file_type = mCurrentFile.getString("file_type");
                    String content = GsonHelper.getGson().toJson(mPdf);
                    // Encoding keeps characters of the JSON, such as quotes, braces, '#' and '&',
                    // from breaking the URL; if it throws, the raw JSON is used.
                    try {
                       content = URLEncoder.encode(content, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    Intent helpCenterIntent = new Intent(mContext, WebViewActivity.class);
                    String url =  URI_VIEW_JUST_PDF + content;
                    helpCenterIntent.putExtra("extra_url", url);
                    helpCenterIntent.putExtra("extra_title", fileName);
                    mContext.startActivity(helpCenterIntent);
                } else {
                    showSelectFileDialog();
                }
                break;
        }
    }

    public class ViewHolder extends RecyclerViewCursorViewHolder {
        public final LinearLayout mView;
        public final ImageView mImageView;
        public final TextView mTextView;
        public final TextView mUploadTime;
        private final View mSelectFile;

        private File file;

        private Context mContext;

        public ViewHolder(View view, Context context) {
            super(view);
            mView = (LinearLayout) view.findViewById(cn.sytarex.banhui.R.id.ll_view);
            mImageView = (ImageView) view.findViewById(cn.sytarex.banhui.R.id.avatar);
            mTextView = (TextView) view.findViewById(R.id.title);
            mUploadTime = (TextView) view.findViewById(cn.sytarex.banhui.R.id.detail);
            mSelectFile = view.findViewById(cn.sytarex.banhui.R.id.bg_select_file);
            mContext = context;
        }

        @Override
        public void bindCursor(Cursor cursor) {
            // A new File is made from the cursor's current row on each bind, so the tag below
            // matches the row that is shown.
            file = new File(cursor);

            mTextView.setText(file.getString("file_name"));
            mUploadTime.setText(file.getString("time"));
            FileIconHelper.setIcon(file.getString("file_name"), mImageView);
            // One listener is shared by all rows; it tells taps apart by the view id
            // bg_select_file.
            mSelectFile.setOnClickListener(SelectFileAdapter.this);
            mSelectFile.setTag(file);
        }

        @Override
        public String toString() {
            return super.toString() + " '" + mTextView.getText();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The inner cursor adapter inflates the item layout, and the holder keeps the adapter's
        // context.
        ViewHolder holder = new ViewHolder(mCursorAdapter.newView(mContext, mCursorAdapter.getCursor(), parent), mContext);
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // The shared cursor must point at this row before bindView reads its columns;
        // setViewHolder comes first so the bind lands in this holder, because bindView is given a
        // null view.
        mCursorAdapter.getCursor().moveToPosition(position);
        setViewHolder(holder);
        mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
    }
}
