package cn.sytarex.banhui.fragment;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import cn.sytarex.BasicActivity;
import cn.sytarex.banhui.DialContactsAdapter;
import cn.sytarex.banhui.R;
import cn.sytarex.connect.ReceiveCallService;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IUmengEventDefines;
import cn.sytarex.fragment.BaseFragment;
import cn.sytarex.sdk.model.ConferenceInfo;
import cn.sytarex.sdk.model.CreateRoomServerResult;
import cn.sytarex.sdk.model.GetAudioServerResult;
import cn.sytarex.sdk.model.RoomInfo;
import cn.sytarex.sdk.model.User;
import cn.sytarex.service.ICallback;
import cn.sytarex.service.Result;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.service.cache.ImageCache;
import cn.sytarex.service.contact.ContactData;
import cn.sytarex.service.push.PushMessage;
import cn.sytarex.support.DateUtil;
import cn.sytarex.support.GsonHelper;
import cn.sytarex.widget.CirclePageIndicator;

import com.umeng.analytics.MobclickAgent;

import de.hdodenhof.circleimageview.CircleImageView;

import java.util.ArrayList;

/**
 * Outgoing call screen. It creates a temporary room and pushes an invitation to every contact. It
 * closes when nobody answers within 45 s, when all contacts decline or are busy, or when the
 * caller cancels.
 */
public class DialCallFragment extends BaseFragment implements
		View.OnClickListener, Handler.Callback, IUmengEventDefines {
	private static final int ACTION_CREATE_CONFERENCE = 1100;
	private static final int ACTION_PUSH_CONFERENCE = 1101;
	private static final int ACTION_STOP_CONFERENCE = 1102;
	private static final int MSG_ANSWER_DELAY = 3;
	private static final int CREATE_HISTORY_RECORD = 4;
	private static final int CONNECTING = 1003;
	private static final String LOG_TAG = DialCallFragment.class.getSimpleName();
	private static final String STOPMEDIA = "stopMedia";
	private static final String CONNECT_TYPE = "connect_type";
	private static final String CELLER = "celler";
	private static final String START_CALL_WAITING = "start_call_waiting";

	private boolean mAudioConference = false;
	ArrayList<ContactData> mContacts = new ArrayList<ContactData>();
	private Handler mHandler = new Handler(this);
	private int mFlags = 0;
	private String mRoomID, mRoomUrl, mServerType;
	private ArrayList mturnServers;
	private int mContactCount = 0;
	private Intent mIntent;
	private Message message;
	private String mRoomType;
	private ViewPager mViewPager;
	private DialContactsAdapter mAdapter;
	private int mRefusedCounts = 0;
	private boolean isInAnswer = false;
	private ImageCache mImageCache;
	private String mAvatar;
	ContactData mContact;
	private CirclePageIndicator mPageIndicator;
	private CircleImageView mContactIcon;
	private TextView mContactPrompt;
	private TextView mContactName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.frgment_dial, container, false);
		mRoomType = getHostActivity().getIntent()
				.getStringExtra("EXTRA_ROOM_TYPE");
		// This is an audio conference only when the room type is exactly "multi_audio". Any other
		// value, or no extra, gives a video call.
		if (TextUtils
                .equals(getHostActivity().getIntent().getStringExtra(
						"EXTRA_ROOM_TYPE"), "multi_audio"))
			mAudioConference = true;
		mIntent = new Intent(getHostActivity(), ReceiveCallService.class);
		// The loop assumes the caller always supplies this list. A missing extra is not handled.
		ArrayList<ContentValues> users = getHostActivity().getIntent().getParcelableArrayListExtra("EXTRA_DEST_USER");
		for (int i = 0; i < users.size(); i++) {
			mContacts.add(new ContactData(users.get(i)));
		}
		mContactPrompt = (TextView) v.findViewById(R.id.contact_waitting);
		mImageCache = (ImageCache) getHostActivity().getApplication()
				.getSystemService("ImageCacheService");
		mViewPager  = (ViewPager) v.findViewById(R.id.dial_contacts);
		mAdapter = new DialContactsAdapter(getHostActivity(), mContacts);
		mViewPager.setAdapter(mAdapter);
		// The page indicator appears only with more than four contacts.
		if(mContacts.size() > 4) {
			mPageIndicator = (CirclePageIndicator) v.findViewById(R.id.indicator_circle);
			mPageIndicator.setFillColor(Color.WHITE);
			mPageIndicator.setViewPager(mViewPager);
			mPageIndicator.setVisibility(View.VISIBLE);
		}
		initCall();
		registerBroadcast();
		registerPeerOnCall();
		v.findViewById(R.id.refuse).setOnClickListener(this);
		callAfterReady(ACTION_CREATE_CONFERENCE, "call",
				mAudioConference ? "multi_audio"
						: "simple_video");
		// Starts the "waiting" dots, which redraw every 500 ms until CONNECTING messages are
		// removed.
		message = Message.obtain();
		message.what = CONNECTING;
		mHandler.sendMessageDelayed(message, 500);
		return v;
	}

	private void initCall() {
		mIntent.putExtra(START_CALL_WAITING, START_CALL_WAITING);
		getHostActivity().startService(mIntent);
	}

	private void registerPeerOnCall() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.xiaobanhui.android.ACTION_PUSH_ANOTHER_ON_CALL");
		getHostActivity().registerReceiver(mPeerOnCallReceiver, intentFilter);
	}

	private void registerBroadcast() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.xiaobanhui.android.ACTION_PUSH_REFUSE_CALL");
		intentFilter.addAction("com.xiaobanhui.android.ACTION_NETWORK_DISCONNECT");
		getHostActivity().registerReceiver(mCallReceiver, intentFilter);
	}

	@Override
	public void afterServiceReady(int callId, ServiceCaller caller,
			Object... params) {
		User user = caller.getOnlineService().getUser();
		switch (callId) {
		case ACTION_CREATE_CONFERENCE:
			ArrayList<String> IDList = new ArrayList<String>();
			for (int i = 0; i < mContacts.size(); i++) {
				String userid = mContacts.get(i).getString("user_id");
				IDList.add(userid);
			}
			// The caller's own id is added after the contacts, so the room includes everyone. The
			// push in ACTION_PUSH_CONFERENCE goes only to the contacts.
			IDList.add(user.getID());
			caller.getConferenceService().createTempRoom((String) params[0],
					(String) params[1], IDList, new ICallback() {
						@Override
						public void done(final Result result) {
							// The result is handled on the UI thread. If the request failed or the
							// activity is already finishing, the screen closes.
							getHostActivity().runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (result.getError() == null
											&& !getHostActivity().isFinishing()) {
										CreateRoomServerResult host = (CreateRoomServerResult) result
												.getResult();
										ConferenceInfo createRoomResult = host.createRoomResult.data;
										mRoomID = createRoomResult.room_name;
										GetAudioServerResult.TurnServerList getservers = host.serverResult.data;
										mRoomUrl = getservers.mediaserver;
										mturnServers = getservers.turnservers;
										mServerType = getservers.server_type;
										VideoConversationActivity hostActivity = (VideoConversationActivity) getHostActivity();
										// Room and server details go onto the host intent before
										// initFragments() runs.
										hostActivity.getIntent()
												.putExtra(
														"EXTRA_ROOMID",
														mRoomID);
										hostActivity.getIntent()
												.putExtra(CONNECT_TYPE, CELLER);
										hostActivity.getIntent().putExtra(
												"media_server", mRoomUrl);
										hostActivity.getIntent().putExtra(
												"turn_servers", mturnServers);
										hostActivity
												.getIntent()
												.putExtra(
														"server_type",
														mServerType);
										hostActivity.getIntent().putExtra(
												"executor",
												"call");
										hostActivity.initFragments();
										// The push has to follow the assignments above, because
										// ACTION_PUSH_CONFERENCE reads mRoomID, mRoomUrl,
										// mturnServers and mServerType.
										callAfterReady(ACTION_PUSH_CONFERENCE);
										String time = DateUtil
												.convertMillsToDataTime(System
														.currentTimeMillis());
										// The record stores only the first contact as the other
										// party, even with several contacts.
										DialCallFragment.this.callAfterReady(
												false, CREATE_HISTORY_RECORD,
												mRoomID, user.getID(),
												mContacts.get(0).getString("user_id"),
												host.createRoomResult.data.room_type,
												time, true);
									} else {
										getHostActivity().finish();
									}
								}
							});
						}
					});
			break;
		case ACTION_PUSH_CONFERENCE:
			PushMessage pushMessage = new PushMessage();
			pushMessage.type = "call";
			RoomInfo roomInfo = new RoomInfo(mRoomID, null,
					mAudioConference ? "audio"
							: "video");
			pushMessage.user = user;
			pushMessage.room = roomInfo;
			pushMessage.push_time = System.currentTimeMillis();
			pushMessage.roomUrl = mRoomUrl;
			pushMessage.turnServers = mturnServers;
			pushMessage.serverType = mServerType;
			ArrayList IDs = new ArrayList<String>();
			for (int i = 0; i < mContacts.size(); i++) {
				String userID = mContacts.get(i).getString("user_id");
				IDs.add(userID);
			}
			caller.getPushService().pushMessage(IDs,
					GsonHelper.getGson().toJson(pushMessage),
					user.getName() + "正在呼叫您...", null, new ICallback() {

						@Override
						public void done(Result result) {
							Message message = Message.obtain();
							message.what = MSG_ANSWER_DELAY;
							// The 45 s (45 * 1000 ms) no-answer timeout starts whatever the push
							// result is.
							mHandler.sendMessageDelayed(message, 45 * 1000);
						}
					});
			break;

		case ACTION_STOP_CONFERENCE:
			// The "end" push is skipped once any contact reported being on another call. Either
			// way the flag is cleared and the screen closes.
			if (!isInAnswer) {
				PushMessage pushEndMessage = new PushMessage();
				pushEndMessage.type = "end";
				RoomInfo roomInfos = new RoomInfo(mRoomID, null,
						mAudioConference ? "audio"
								: "video");
				pushEndMessage.user = user;
				pushEndMessage.room = roomInfos;
				pushEndMessage.push_time = System.currentTimeMillis();
				ArrayList Ids = new ArrayList<String>();
				for (int i = 0; i < mContacts.size(); i++) {
					String userID = mContacts.get(i).getString(
							"user_id");
					Ids.add(userID);
				}
				caller.getPushService().pushMessage(Ids,
						GsonHelper.getGson().toJson(pushEndMessage), "对方结束了通话", null,
						new ICallback() {

							@Override
							public void done(Result result) {

							}
						});
			}
			isInAnswer = false;
			getHostActivity().finish();
			break;
		case CREATE_HISTORY_RECORD:
			caller.getConferenceService().createHistoryRecord((String) params[0],
					(String) params[1], (String) params[2], (String) params[3], (String) params[4], (Boolean) params[5],
					new ICallback() {

						@Override
						public void done(Result result) {
						}
					});
			break;
		}
	}

	@Override
	public void onClick(View v) {
		// Every click stops the waiting media and cancels the no-answer timeout before the view id
		// is checked.
		mIntent.putExtra(STOPMEDIA, STOPMEDIA);
		getHostActivity().startService(mIntent);
		mHandler.removeMessages(MSG_ANSWER_DELAY);
		switch (v.getId()) {
		case R.id.refuse:
			// Marks the call as cancelled by the caller, so the timeout path shows no "no answer"
			// toast.
			mFlags = 1;
			callAfterReady(ACTION_STOP_CONFERENCE);
			MobclickAgent.onEvent(getHostActivity(), "cancel_call");
			break;
		default:
			break;
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Both receivers are registered in onCreateView and must be unregistered here, once per
		// registration.
		getHostActivity().unregisterReceiver(mCallReceiver);
		getHostActivity().unregisterReceiver(mPeerOnCallReceiver);
	}

	public void startConference() {
		mIntent.putExtra(STOPMEDIA, STOPMEDIA);
		getHostActivity().startService(mIntent);
		if (mHandler != null) {
			mHandler.removeMessages(MSG_ANSWER_DELAY);
			mHandler.removeMessages(CONNECTING);
		}
	}

	public boolean isInConversation() {
		if (BasicActivity.mCurrentActivity != null) {
			return true;
		}
		return false;
	}

	BroadcastReceiver mCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast reaching this receiver adds to the count, including network
			// disconnects. The count is shared with mPeerOnCallReceiver. When it reaches the
			// number of contacts, everyone is taken as having declined or being busy.
			mRefusedCounts++;
			User from = (User) intent
					.getSerializableExtra("REFUSE_FROM_CONTACT");
			if (TextUtils.equals(action,
					"com.xiaobanhui.android.ACTION_PUSH_REFUSE_CALL")) {
				// The sender extra is dereferenced without a null check.
				toast(getString(R.string.toast_multi_refused, from.getName()));
				if (mRefusedCounts >= mContacts.size()) {
					mIntent.putExtra(STOPMEDIA, STOPMEDIA);
					getHostActivity().startService(mIntent);
					getHostActivity().finish();
					mHandler.removeMessages(MSG_ANSWER_DELAY);
					mHandler.removeMessages(CONNECTING);
				}
			} else if (TextUtils.equals(action,
					"com.xiaobanhui.android.ACTION_NETWORK_DISCONNECT")) {
				mIntent.putExtra(STOPMEDIA, STOPMEDIA);
				getHostActivity().startService(mIntent);
			}
		}

	};

	BroadcastReceiver mPeerOnCallReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			mRefusedCounts++;
			User from = (User) intent
					.getSerializableExtra("ON_CALL_FROM_CONTACT");
			if (TextUtils.equals(action,
					"com.xiaobanhui.android.ACTION_PUSH_ANOTHER_ON_CALL")) {
				isInAnswer = true;
				// The toast is suppressed while BasicActivity.mCurrentActivity is set.
				if (!isInConversation()) {
					toast(getString(R.string.toast_multi_on_call,
							from.getName()));
				}
				if (mRefusedCounts >= mContacts.size()) {
					mIntent.putExtra(STOPMEDIA, STOPMEDIA);
					getHostActivity().startService(mIntent);
					getHostActivity().finish();
					mHandler.removeMessages(MSG_ANSWER_DELAY);
					mHandler.removeMessages(CONNECTING);
				}
			}

		}

	};

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case MSG_ANSWER_DELAY:
			// mFlags is still 0 only if the caller never pressed refuse. The screen finishes in
			// both cases.
			if (mFlags == 0) {
				Toast.makeText(this.getHostActivity(), R.string.toast_no_answer_refused, Toast.LENGTH_SHORT)
						.show();
				mIntent.putExtra(STOPMEDIA, STOPMEDIA);
				getHostActivity().startService(mIntent);
			}
			getHostActivity().finish();
			break;

		case CONNECTING:
			// The counter cycles 1, 2, 3 and then resets to 0, so the text goes ".", "..", "..."
			// and repeats. Each tick reposts the next one 500 ms later.
			mContactCount++;
			if (mContactCount == 1) {
				mContactPrompt.setText(".");
			} else if (mContactCount == 2) {
				mContactPrompt.setText("..");
			} else if (mContactCount == 3) {
				mContactPrompt.setText("...");
				mContactCount = 0;
			}
			message = mHandler.obtainMessage();
			message.what = CONNECTING;
			mHandler.sendMessageDelayed(message, 500);
			break;
		}

		// Returning false lets the Handler's own handleMessage run as well, which does nothing for
		// a plain Handler.
		return false;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the waiting media and drops pending messages, so the self-reposting dot loop and
		// the timeout do not outlive the fragment.
		mIntent.putExtra(STOPMEDIA, STOPMEDIA);
		getHostActivity().startService(mIntent);
		mHandler.removeMessages(MSG_ANSWER_DELAY);
		mHandler.removeMessages(CONNECTING);
	}
}
