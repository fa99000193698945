/*
 * Shows one contact's details (avatar, name, phone and email), a list of past calls with that
 * contact, and buttons that start a video or audio call. Everything is read from the fragment
 * arguments in initView. onCreateView runs initView before it sets the toolbar title, because the
 * title comes from the parsed contact name. initView also starts a cursor loader over the history
 * records where the contact is callee or caller; onLoadFinished feeds the result to the adapter
 * and toggles an empty view. The avatar comes from an ImageCache system service, and a placeholder
 * shows until the async load listener supplies a matching bitmap.
 */
package cn.sytarex;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.ContactDetialAdapter;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.cache.OnLoadedListener;
import cn.sytarex.service.conference.HistoryRecord;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.support.DelayedCursorLoader;
import cn.sytarex.support.NetworkHelpers;
import cn.sytarex.widget.RecyclerViewHeader;

import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactDetailFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
		View.OnClickListener,IUmengEventDefines {
	/**
	 * Loader id used both in initLoader and in the onCreateLoader switch, so the two must match.
	 */
	private final static int LOADER_ID_GET_HISTORY_RECORD = 1300;

	/**
	 * Divider between the phone and email rows; initView hides it unless both mobile and email are
	 * present.
	 */
	private View mRule;
	private LinearLayout mVideo, mAudio;
	private View mDefaultCommunicationEmpty;
	private LinearLayout mLinearLayoutPhoneView, mLinearLayoutEmailView;
	private String mEmail, mMoile;
	private String contactsName;
	private ImageView mContactIcon;
	private RecyclerViewHeader mRecyclerViewHeader;
	private TextView mContact_number, mContact_email;
	private ImageView mDefaultIcon;
	private CardView mCardView;
	private String mAvatar;
	private User mUser;//当前用户信息

	private ImageCache mImageCache;
	private RecyclerView mConferenceInfo;
	private ContactDetialAdapter mAdapter;
	private ContactData mContact;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_contact_detail, container, false);
		initView(v);
		Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		// contactsName is filled in by initView above, so this line must stay after that call.
		toolbar.setTitle(contactsName);
		toolbar.setNavigationIcon(R.mipmap.ic_back_normal);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getHostActivity().finish();
			}
		});
		return v;
	}

	private void initView(View v) {
		mRule = v.findViewById(R.id.view);
		mDefaultCommunicationEmpty = v.findViewById(R.id.default_communication_empty);
		mLinearLayoutPhoneView = (LinearLayout) v.findViewById(R.id.ll_phone_number);
		mLinearLayoutEmailView = (LinearLayout) v.findViewById(R.id.ll_email);
		mContactIcon = (ImageView) v.findViewById(R.id.backdrop);
		mConferenceInfo = (RecyclerView) v.findViewById(R.id.recyclerview);
		mRecyclerViewHeader = (RecyclerViewHeader) v.findViewById(R.id.header);
		mContact_number = (TextView) v.findViewById(R.id.contact_number);
		mContact_email = (TextView) v.findViewById(R.id.contact_email);
		mDefaultIcon = (ImageView) v.findViewById(R.id.default_icon);
		mCardView = (CardView) v.findViewById(R.id.contact_number_info);
		mVideo = (LinearLayout) v.findViewById(R.id.entry_video);
		mVideo.setOnClickListener(this);
		mAudio = (LinearLayout) v.findViewById(R.id.entry_audio);
		mAudio.setOnClickListener(this);
		// Expects the contact as a ContentValues under EXTRA_USER and the signed-in User under
		// user; all contact fields below are read from the former.
		ContentValues values = getArguments().getParcelable("EXTRA_USER");

		mContact = new ContactData(values);
		mUser= (User) getArguments().getSerializable("user");

		mAvatar = mContact.getString("avatar");
		contactsName = mContact.getString("name");
		mMoile = mContact.getString("mobile");
		mEmail = mContact.getString("email");

		// The image cache is fetched by name from the application context, as a custom system
		// service.
		mImageCache = (ImageCache) getHostActivity().getApplicationContext().getSystemService("ImageCacheService");
		Bitmap bitmap = null;
		// With no avatar URI, no lookup is made and the placeholder branch below runs.
		if (!TextUtils.isEmpty(mAvatar)) {
			bitmap = mImageCache.getBitmap(Uri.parse(mAvatar), 300, 300, ImageView.ScaleType.CENTER_CROP, mLoadListener);
		}
		// A null bitmap means nothing was ready yet. The placeholder and gender icon stay until
		// mLoadListener reports a matching bitmap. Any sex value other than male gets the woman
		// icon.
		if (bitmap != null) {
			mContactIcon.setImageBitmap(bitmap);
		} else {
			mContactIcon.setImageResource(R.mipmap.bg_contact_detial_head);
			mDefaultIcon.setVisibility(View.VISIBLE);
			if (TextUtils.equals(mContact.getString("sex"), "male")) {
				mDefaultIcon.setImageResource(R.mipmap.icon_user_man);
			} else {
				mDefaultIcon.setImageResource(R.mipmap.icon_user_woman);
			}
		}
		// Worked cases: with mobile and email both set, both rows and the divider show. With
		// mobile only, the phone row shows and the email branch hides the divider. With email
		// only, this branch hides the divider and the email row shows. With neither, the whole
		// card is hidden.
		if (!TextUtils.isEmpty(mMoile)) {
			mLinearLayoutPhoneView.setVisibility(View.VISIBLE);
			mContact_number.setText(mMoile);
		} else if (TextUtils.isEmpty(mEmail)) {
			mCardView.setVisibility(View.GONE);
		} else {
			mRule.setVisibility(View.GONE);
		}
		if (!TextUtils.isEmpty(mEmail)) {
			mLinearLayoutEmailView.setVisibility(View.VISIBLE);
			mContact_email.setText(mEmail);
		} else {
			mRule.setVisibility(View.GONE);
		}
		setupRecyclerView(mConferenceInfo);
		// Started after setupRecyclerView so that mAdapter exists when onLoadFinished swaps in the
		// cursor.
		getLoaderManager().initLoader(LOADER_ID_GET_HISTORY_RECORD, null, this);
	}

	private void setupRecyclerView(RecyclerView contact_item) {
		mAdapter = new ContactDetialAdapter(getHostActivity(), mContact);
		contact_item.setLayoutManager(new LinearLayoutManager(contact_item.getContext()));
		mRecyclerViewHeader.attachTo(contact_item, true);
		contact_item.setAdapter(mAdapter);
	}

	@Override
	public void afterServiceReady(int callId, ServiceCaller caller, Object... args) {
		super.afterServiceReady(callId, caller, args);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// An unknown id falls through the switch and returns null.
		DelayedCursorLoader loader = null;
		switch (id) {
			case LOADER_ID_GET_HISTORY_RECORD:
				// the contact id is bound as an argument rather than concatenated into the SQL
				String userId = String.valueOf(mContact.getString("user_id"));
				String selection = "callee = ? or caller = ?";
				// Newest records come first, by descending row id, and userId is bound to both
				// placeholders.
				loader = new DelayedCursorLoader(
						getHostActivity(), HistoryRecord.getContentUri(), null, selection, new String[]{userId, userId},
						BaseColumns._ID + " DESC");
				break;
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null cursor counts as empty for the empty view, then is passed to the adapter as it
		// is.
		if (data == null || data.getCount() == 0) {
			mDefaultCommunicationEmpty.setVisibility(View.VISIBLE);
		} else {
			mDefaultCommunicationEmpty.setVisibility(View.GONE);
		}
		mAdapter.swapCursor(data);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onClick(View v) {
		// Both buttons follow the same steps and differ only in conversation type and Umeng event
		// name. The call is started and the event logged only when a network is available.
		switch (v.getId()) {
			case R.id.entry_video:
				if (NetworkHelpers.isNetworkAvailable(getHostActivity())) {
					Intent simpleVideo = VideoConversationActivity.getConversationIntent(getHostActivity(), "simple_video", null, mUser);
					ArrayList<ContentValues> users = new ArrayList<>();
					users.add(mContact.getAllValues());
					// The callee is passed as a one-element list holding all of the contact's
					// values.
					simpleVideo.putParcelableArrayListExtra("EXTRA_DEST_USER", users);
					simpleVideo.putExtra("EXTRA_ENTER_FROM_CALL", true);
					getHostActivity().startActivity(simpleVideo);
					// 友盟统计 视频通话
					Map<String, String> map_value = new HashMap<>();
					map_value.put("TYPE", "app_contact_detail");
					MobclickAgent.onEvent(getHostActivity(), "video_call", map_value);

				} else {
					toast(R.string.toast_network_is_not_available);
				}
				break;
			case R.id.entry_audio:
				if (NetworkHelpers.isNetworkAvailable(getHostActivity())) {
					Intent multiAudio = VideoConversationActivity.getConversationIntent(getHostActivity(), "multi_audio", null, mUser);
					ArrayList<ContentValues> users2 = new ArrayList<>();
					users2.add(mContact.getAllValues());
					multiAudio.putParcelableArrayListExtra("EXTRA_DEST_USER", users2);
					multiAudio.putExtra("EXTRA_ENTER_FROM_CALL", true);
					getHostActivity().startActivity(multiAudio);
					// 友盟统计 音频通话
					Map<String, String> map_value = new HashMap<>();
					map_value.put("TYPE", "app_contact_detail");
					MobclickAgent.onEvent(getHostActivity(), "audio_call", map_value);
				}else {
					toast(R.string.toast_network_is_not_available);
				}
				break;
		}
	}

	/**
	 * Compares the key with the current avatar URI so that a bitmap loaded for a different URI is
	 * ignored. On a match, the bitmap replaces the placeholder and the gender icon is hidden.
	 */
	private OnLoadedListener<Uri, Bitmap> mLoadListener = new OnLoadedListener<Uri, Bitmap>() {
		@Override
		public void onLoaded(Uri key, Bitmap data) {
			if (data != null && TextUtils.equals(mAvatar, key.toString())) {
				mContactIcon.setImageBitmap(data);
				mDefaultIcon.setVisibility(View.GONE);
			}
		}
	};
}
