/*
 * Lists one contact's call history in a RecyclerView by handing row inflation and binding to a
 * wrapped cursor adapter. The constructor stores the contact's user_id and sets up that adapter
 * with the history-record row layout and no cursor yet. For each row, the shared cursor is moved
 * to the row's position, the holder is registered, and then bindView runs. The holder's bindCursor
 * fills the row's text and icons from the current cursor row.
 */
package cn.sytarex.banhui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.conference.HistoryRecord;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.widget.RecyclerViewCursorAdapter;
import cn.sytarex.widget.RecyclerViewCursorViewHolder;

public class ContactDetialAdapter extends
		RecyclerViewCursorAdapter<ContactDetialAdapter.ViewHolder> {

	CursorAdapter mAdapter;
	private Context mContext;
	private String mContactID;
	private static final int ENTRY = 1;
	private static final int CONFERENCE_DETIAL = 2;
	private static final int MSG_START_CALL = 2000;
	private static final int NUMBER = 0;

	private ImageCache mImageCache;

	public ContactDetialAdapter(Context context, ContactData contact) {
		super(context);

		mContext = context;
		// Kept for bindCursor, which compares it with each record's callee to pick the direction
		// icon.
		mContactID = contact.getString("user_id");
		setupCursorAdapter(null, 0, R.layout.item_history_record, false);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		ViewHolder vh = new ViewHolder(mCursorAdapter.newView(mContext,
				mCursorAdapter.getCursor(), viewGroup));
		return vh;
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		// All rows share one cursor, so it must be positioned before binding, or the row would
		// show whichever record was read last.
		mCursorAdapter.getCursor().moveToPosition(position);
		setViewHolder(holder);
		// Binding reads the record the cursor was just moved to.
		mCursorAdapter.bindView(null, mContext, mCursorAdapter.getCursor());
	}

	@Override
	public int getItemCount() {
		return mCursorAdapter.getCount();
	}

	public class ViewHolder extends RecyclerViewCursorViewHolder {
		public ViewGroup mGroup;

		public TextView mRoomName;
		public TextView mContactTime;
		public ImageView mRecordStatus;
		public ImageView mContactType;
		public View mView;
		public TextView mRecordTitle;
		public View mLine;
		private HistoryRecord data;

		public ViewHolder(View v) {
			super(v);
			mGroup = (ViewGroup) v;
			mRoomName = (TextView) v.findViewById(R.id.room_name);
			mContactTime = (TextView) v.findViewById(R.id.contact_time);
			mRecordStatus = (ImageView) v.findViewById(R.id.record_status);
			mContactType = (ImageView) v.findViewById(R.id.contact_type);
			mView = v.findViewById(R.id.rl_item_contact);
			mRecordTitle = (TextView) v.findViewById(R.id.record_title);
			mLine = v.findViewById(R.id.line);
		}

		@Override
		public void bindCursor(Cursor cursor) {
			data = new HistoryRecord(cursor);
			mRoomName.setText((mContext.getString(R.string.room_id))
					+ data.getString("room_name"));
			mContactTime.setText(data.getString("time"));
			
			// Only "simple_video" and "video" get the video icon; any other value, or a missing
			// type, gets the audio icon.
			String video_room_type = data.getString("type");
			if (TextUtils.equals("simple_video", video_room_type)
					|| TextUtils.equals("video", video_room_type)) {
				mContactType.setImageResource(R.mipmap.ic_bg_video);
			} else {
				mContactType.setImageResource(R.mipmap.ic_bg_audio);
			}
			// If the record's callee equals this contact's user_id, the ic_caller icon is set;
			// otherwise ic_callee is set.
			if (TextUtils.equals(mContactID,
					data.getString("callee"))) {
				mRecordStatus.setImageResource(R.mipmap.ic_caller);
			} else {
				mRecordStatus.setImageResource(R.mipmap.ic_callee);
			}

			// Only the first row (position 0) shows the title and divider. Both branches set
			// visibility because holders are recycled, so a reused first-row holder would
			// otherwise keep them visible.
			if (cursor.getPosition() == 0) {
				mRecordTitle.setVisibility(View.VISIBLE);
				mLine.setVisibility(View.VISIBLE);
			} else {
				mRecordTitle.setVisibility(View.GONE);
				mLine.setVisibility(View.GONE);
			}
		}
	}
}
