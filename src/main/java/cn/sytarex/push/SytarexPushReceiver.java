/*
 * Receives MiPush SDK callbacks and turns pass-through JSON messages into in-app actions. An
 * incoming call either opens the answer screen or is broadcast to the call screen already shown.
 * Refusals, hang-ups and busy replies are rebroadcast inside the app, and meeting reminders become
 * a status-bar notification. The other callbacks log and record the latest topic, alias,
 * registration id or accept-time window in instance fields.
 */
package cn.sytarex.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import cn.sytarex.BasicActivity;
import cn.sytarex.ContainerActivity;
import cn.sytarex.banhui.R;
import cn.sytarex.banhui.fragment.AnswerCallFragment;
import cn.sytarex.service.push.PushMessage;
import cn.sytarex.support.GsonHelper;

import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;

/**
 * 多媒体推送接收器
 * 
 */
public class SytarexPushReceiver extends PushMessageReceiver {

	private NotificationManager notificationManager;

	private long mResultCode = -1;
	private String mReason;
	private String mCommand;
	private String mMessage;
	private String mAlias;
	private String mTopic;
	private String mStartTime;
	private String mEndTime;
	private String mRegId;
	/**
	 * Same value as Context.NOTIFICATION_SERVICE; it is passed to getSystemService.
	 */
	private static final String NOTIFICATION_SERVICE = "notification";

	/**
	 * A fixed id, so each new meeting reminder replaces the one already shown instead of stacking.
	 */
	private static final int NOTIFICATION_ID = 3;
	/**
	 * Extra keys under which the refusing or busy user is attached to the broadcast.
	 */
	public static final String REFUSE_FROM_CONTACT = "REFUSE_FROM_CONTACT";
	public static final String ON_CALL_FROM_CONTACT = "ON_CALL_FROM_CONTACT";

	@Override
	public void onReceivePassThroughMessage(Context context,
			MiPushMessage message) {
		mMessage = message.getContent();
		Log.i("MiPush",
				"onReceivePassThroughMessage =" + message.toString());

		// The topic takes precedence; the alias is recorded only when the message has no topic.
		if (!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
		}
		// The content must be JSON matching PushMessage; its type string selects the action below.
		PushMessage push = GsonHelper.getGson().fromJson(message.getContent(), PushMessage.class);

		// 忽略超过45秒的过期推送
		long current = System.currentTimeMillis();
		// push_time is compared with the device clock in milliseconds. A push stamped 50000 ms ago
		// exceeds 45000 and is dropped, while one stamped 30000 ms ago is handled.
		if(current - push.push_time > 45 * 1000){
			return;
		}

		if(TextUtils.equals(push.type, "call")){
			// A new answer screen starts only when neither a conversation nor the answer screen is
			// open. Otherwise the call is broadcast to the screen already shown, so a second call
			// never stacks another answer screen.
			if(!isInConversation() && !isInAnswer()){
				Class<AnswerCallFragment> clsTemp=AnswerCallFragment.class;
				Bundle mArgs=new Bundle();
				Intent intent1 = ContainerActivity.getStartIntent(context, clsTemp, mArgs);
				// Needed because a receiver's context is not an activity, so the activity has to
				// start in a new task.
				intent1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent1.putExtra("EXTRA_CALL_PUSH", push);
				context.startActivity(intent1);
			}else{
				// 当前正在通话中，需要一次向当前的通话窗口发送呼叫信息
				Intent intent = new Intent();
				intent.setAction(IPushDefines.ACTION_RECEIVE_CALL_WHEN_MEETING);
				// Limiting the broadcast to this app's package keeps the call data from reaching
				// other apps.
				intent.setPackage(context.getPackageName());
				intent.putExtra("EXTRA_CALL_PUSH", push);
				context.sendBroadcast(intent);
			}			
		}else if(TextUtils.equals(push.type, "refuse")){
			Intent intent = new Intent();
			intent.setAction(IPushDefines.ACTION_REFUSE_CALL);
			intent.setPackage(context.getPackageName());
			intent.putExtra(REFUSE_FROM_CONTACT, push.user);
			context.sendBroadcast(intent);
		}else if(TextUtils.equals(push.type, "end")){
			Intent intent = new Intent();
			intent.setAction(IPushDefines.ACTION_FINISH_CALL);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}else if(TextUtils.equals(push.type, "anotherOneOnCall")){
			Intent intent = new Intent();
			intent.setAction(IPushDefines.ACTION_PEER_ON_CALL);
			intent.setPackage(context.getPackageName());
			intent.putExtra(ON_CALL_FROM_CONTACT, push.user);
			context.sendBroadcast(intent);
		}else if(TextUtils.equals(push.type, "meeting_remind")){
			// Only "meeting_remind" posts a notification; any other unknown type falls through and
			// is ignored.
			sendNotification(context, push);
		}
	}

	private void sendNotification(Context context,PushMessage pushMessage) {

		notificationManager = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);// 消息管理器
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context);
		mBuilder.setSmallIcon(R.mipmap.ic_launcher);

		Notification notification = mBuilder.build();// 使用新的类进行操作，支持低的api
														// 通知中心
		// 设置自定布局
		RemoteViews contentView = new RemoteViews(context.getPackageName(),
				R.layout.item_notification_conference);
		contentView.setImageViewResource(R.id.iv_logo_icon,
				R.mipmap.ic_launcher);
		// 标题
		contentView.setTextViewText(R.id.tv_title,
				context.getString(R.string.title_conference_push,pushMessage.room.getTitle()));
		// Replaces the default content with the custom layout, whose title names the meeting from
		// pushMessage.room.
		notification.contentView = contentView;

		notification.defaults = Notification.DEFAULT_SOUND
				| Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS;// 设置默认的声音，震动，灯光
		// 设置不能被手动清除
		notification.flags = Notification.FLAG_NO_CLEAR;

		// 设置通知时间
		notification.when = System.currentTimeMillis();
		notification.tickerText = pushMessage.user.getName();

		// Launch Activity ,PendingIntent当含有FLAG_UPDATE_CURRENT标志，并且已经存在一个包含同样intent的PendingIntent时，
		// 其extra数据的值才会被更新
		Intent intent = new Intent(context, ContainerActivity.class);
		// 把消息的类型设置给界面
		intent.putExtra(ACTION_TYPE, PUSH_NOTIFICATION);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// A tap opens ContainerActivity carrying the action_type marker and the full PushMessage.
		intent.putExtra("EXTRA_CALL_PUSH", pushMessage);
		// Together with the fixed NOTIFICATION_ID, the constant REQUEST_CODE 2 means only the
		// latest reminder stays reachable.
		PendingIntent pi = PendingIntent.getActivity(context, REQUEST_CODE,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		notification.contentIntent = pi;
		notificationManager.notify(NOTIFICATION_ID, notification);
	}

	private static final int REQUEST_CODE = 2;
	private static final String PUSH_NOTIFICATION = "push_notification";
	private static final String ACTION_TYPE = "action_type";

	/**
	 * 当前是否有正在进行的会话界面
	 */
	public boolean isInConversation(){
		// Reads a static reference held by BasicActivity; any non-null value counts as being in a
		// conversation.
		return BasicActivity.mCurrentActivity!=null;
	}
	/**
	 * 是否正在接听界面中
	 */
	public boolean isInAnswer(){
		// Likewise, a non-null static reference on AnswerCallFragment marks the answer screen as
		// open.
		return AnswerCallFragment.mAnswerCallFragment!=null;
	}

	@Override
	public void onNotificationMessageClicked(Context context,
			MiPushMessage message) {
		// Clicks on ordinary notifications, like arrivals below, only record the message, topic or
		// alias; no screen is opened.
		Log.i("MiPush",
				"onNotificationMessageClicked = " + message.toString());
		mMessage = message.getContent();
		if (!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
		}
	}

	@Override
	public void onNotificationMessageArrived(Context context,
			MiPushMessage message) {
		Log.i("MiPush", "onNotificationMessageArrived = " + message.toString());
		mMessage = message.getContent();
		if (!TextUtils.isEmpty(message.getTopic())) {
			mTopic = message.getTopic();
		} else if (!TextUtils.isEmpty(message.getAlias())) {
			mAlias = message.getAlias();
		}
	}

	@Override
	public void onCommandResult(Context context,
			MiPushCommandMessage message) {
		Log.i("MiPush", "on command result = " + message.toString());
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		// A missing or short argument list yields null instead of throwing, so a command with one
		// argument leaves cmdArg2 null.
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
				.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
				.get(1) : null);
		if ("register".equals(command)) {
			// Only a zero result code updates the stored values; a failure leaves the earlier
			// values in place.
			if (message.getResultCode() == 0) {
				mRegId = cmdArg1;
			}
		} else if ("set-alias".equals(command)) {
			if (message.getResultCode() == 0) {
				mAlias = cmdArg1;
			}
		} else if ("unset-alias".equals(command)) {
			if (message.getResultCode() == 0) {
				mAlias = cmdArg1;
			}
		} else if ("subscribe-topic".equals(command)) {
			if (message.getResultCode() == 0) {
				mTopic = cmdArg1;
			}
		} else if ("unsubscibe-topic".equals(command)) {
			if (message.getResultCode() == 0) {
				mTopic = cmdArg1;
			}
		} else if ("accept-time".equals(command)) {
			if (message.getResultCode() == 0) {
				// The two arguments are stored as the start and the end of the window.
				mStartTime = cmdArg1;
				mEndTime = cmdArg2;
			}
		}
	}

	@Override
	public void onReceiveRegisterResult(Context context,
			MiPushCommandMessage message) {
		Log.i("MiPush", "onReceiveRegisterResult " + message.toString());
		String command = message.getCommand();
		List<String> arguments = message.getCommandArguments();
		String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments
				.get(0) : null);
		String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments
				.get(1) : null);
		// Repeats the register branch of onCommandResult, storing the registration id on success.
		if ("register".equals(command)) {
			if (message.getResultCode() == 0) {
				mRegId = cmdArg1;
			}
		}
	}
}
