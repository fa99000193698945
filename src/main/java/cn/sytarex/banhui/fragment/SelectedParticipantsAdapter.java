/*
 * Adapter that shows each chosen participant as a row with a name and a round avatar. Avatars come
 * from the app-wide image cache. Binding a row tags the image view with the row's avatar string
 * and asks the cache for a 150x150 bitmap. A cached result is shown at once, otherwise a
 * placeholder, and a listener fills in a later result only while the view still carries the same
 * tag.
 */
package cn.sytarex.banhui.fragment;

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
import cn.sytarex.sdk.model.ContactInfo;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.List;

/**
 * {@link ContactInfo} 显示已选参会人的头像和名称
 */
public class SelectedParticipantsAdapter extends
		RecyclerView.Adapter<SelectedParticipantsAdapter.ViewHolder> {

	private Context mContext;
	/** 参会人集合 */
	private List<ContactInfo> mParticipants;
	/** 头像 */
	private String mAvatar;
	/** 联系人Name */
	private String mContactsName;
	/** 头像的缓存 */
	private ImageCache mImageCache;

	public SelectedParticipantsAdapter(Context context,
			List<ContactInfo> items) {
		mContext = context;
		// The list is held by reference, so rows show whatever the caller's list holds when they
		// are bound; a null list gives zero rows.
		mParticipants = items;
		// The cache comes from the application context under the name "ImageCacheService", and the
		// cast needs that service to be an ImageCache.
		mImageCache = (ImageCache) context.getApplicationContext()
				.getSystemService("ImageCacheService");
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		public final CircleImageView mImageView;
		public final TextView mTextView;
		/**
		 * Replaced on every bind that has a non-empty avatar; with an empty avatar the old
		 * listener stays, but the tag check stops it from touching this view.
		 */
		private OnLoadedListener<Uri, Bitmap> mRowLoadListener;

		public ViewHolder(View view) {
			super(view);
			mImageView = (CircleImageView) view.findViewById(R.id.icon);
			mTextView = (TextView) view.findViewById(R.id.text);
		}
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View view = LayoutInflater.from(parent.getContext()).inflate(
				R.layout.item_participant, parent, false);
		ViewHolder holder = new ViewHolder(view);
		// Lets code that only has the row view reach its holder through getTag().
		view.setTag(holder);
		return holder;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// These fields always reflect the row bound most recently.
		ContactInfo contactInfo = mParticipants.get(position);
		mAvatar = contactInfo.head_image;
		mContactsName = contactInfo.name;

		holder.mTextView.setText(mContactsName);
		Bitmap bitmap = null;
		final ImageView rowImageView = holder.mImageView;
		final String rowAvatar = mAvatar;
		// Set before the empty check, so an empty avatar also clears the tag that older pending
		// loads compare against.
		rowImageView.setTag(R.id.icon, rowAvatar);
		if (!TextUtils.isEmpty(mAvatar)) {
			// The image cache keeps listeners weakly, so the holder keeps this one.
			holder.mRowLoadListener = new OnLoadedListener<Uri, Bitmap>() {
						@Override
						public void onLoaded(Uri key, Bitmap data) {
							// All three must hold. For example, a view bound to avatar A and then
							// reused for B is tagged B, so when A's load arrives it fails the tag
							// check and the view keeps B's image.
							if (data != null
									&& TextUtils.equals(rowAvatar, key.toString())
									&& rowAvatar.equals(rowImageView.getTag(R.id.icon))) {
								rowImageView.setImageBitmap(data);
							}
						}
					};
			// A non-null result is a ready bitmap and is set below; on null the placeholder stays
			// until the listener delivers a matching bitmap.
			bitmap = mImageCache.getBitmap(
					Uri.parse(mAvatar), 150, 150,
					ImageView.ScaleType.CENTER_CROP, holder.mRowLoadListener);
		}
		if (bitmap != null) {
			holder.mImageView.setImageBitmap(bitmap);
		} else {
			// Placeholder for rows with no avatar and for avatars not yet loaded.
			holder.mImageView
					.setImageResource(R.mipmap.ic_back_nopic);
		}
	}

	@Override
	public int getItemCount() {
		return mParticipants == null ? 0 : mParticipants.size();
	}
}
