/*
 * Base activity that fixes the screen orientation, routes three app-wide broadcast actions to
 * overridable hooks, and offers helpers for toasts, a shared progress dialog, the soft keyboard
 * and Umeng session tracking. Subclasses reach the service through callAfterReady, which can check
 * the network first. It then hands a callback to ServiceCaller, whose onServiceReady comes back
 * through afterServiceReady with the same callId and args. The receiver is registered in onCreate
 * and unregistered in onDestroy, so subclasses that override either must call super.
 */
package cn.sytarex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.sytarex.banhui.R;
import cn.sytarex.connect.VideoConversationActivity;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.service.AbsCallback;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.support.NetworkHelpers;
import cn.sytarex.widget.MaterialDialog;

import com.umeng.analytics.MobclickAgent;

public class BasicActivity extends AppCompatActivity implements IOnlineDefines {

	private MaterialDialog mProgressDialog;
	public static VideoConversationActivity mCurrentActivity=null;
	private boolean IS_TABLE = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// IS_TABLE is initialized to false and not changed before this check, so portrait is what
		// gets requested here.
		if (IS_TABLE)
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		IntentFilter filte=new IntentFilter();
		filte.addAction("action:user_logined");
		filte.addAction("action:user_logout");
		filte.addAction("action:exit_app");
		registerReceiver(mBaseReceiver,filte);
	}

	protected boolean callAfterReady(int callId,Object... args){
		return callAfterReady(true, callId, args);

	}
	/**
	 * Returns false only when needCheckNetwork is true and no network is available, after showing
	 * a toast. True means the request was handed to ServiceCaller, not that afterServiceReady has
	 * already run.
	 */
	protected boolean callAfterReady(boolean needCheckNetwork,final int callId,final Object... args) {

		boolean called = false;
		if (needCheckNetwork && !NetworkHelpers.isNetworkAvailable(this)) {

			toast(R.string.toast_network_is_not_available);
		} else {
			ServiceCaller.call(new AbsCallback() {
				@Override
				public void onServiceReady() {
					afterServiceReady(callId,mCaller,args);
				}
			});
			called = true;
		}
		return called;
	}
	/**
	 * Empty hook for subclasses to override; they tell requests apart by the callId they passed to
	 * callAfterReady.
	 */
	public void afterServiceReady(int callId,ServiceCaller caller,Object... args){

	}
	protected void showProgressDialog(int textResource) {
		showProgressDialog(getString(textResource));
	}

	protected void showProgressDialog(String text) {
		// The dialog is built once and reused, so later calls only replace its text. The user
		// cannot cancel it, so dismissProgressDialog must be called to close it.
		if (mProgressDialog == null) {
			mProgressDialog = new MaterialDialog(this);
			View view = getLayoutInflater().inflate(R.layout.dialog_progress, null);
			mProgressDialog.setContentView(view);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
		}
		TextView textView = (TextView) mProgressDialog.getContentView().findViewById(R.id.text_progress_des);
		textView.setText(text);
		mProgressDialog.show();
	}
	
	protected void toast(final String text) {
		// Posted to the UI thread so it can be called from service callbacks or other background
		// threads.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BasicActivity.this, text, Toast.LENGTH_SHORT).show();
			}
		});
	}
	
	protected void toast(final int text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BasicActivity.this, getString(text), Toast.LENGTH_SHORT).show();
			}
		});
	}

	protected void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	public void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, 0);
		}
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver in onCreate; unregistering a receiver that was never
		// registered throws, so the two calls must stay together.
		unregisterReceiver(mBaseReceiver);
	}

	public void onUserLogined() {

	}
	public void onUserLogout() {

	}
	public void onExitApp() {
	}

    BroadcastReceiver mBaseReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action =intent.getAction();
			if(TextUtils.equals(action, "action:user_logined")){
				onUserLogined();
			}else if(TextUtils.equals(action, "action:user_logout")){
				onUserLogout();
			}else if(TextUtils.equals(action, "action:exit_app")){
				onExitApp();
			}
		}
	};

	@Override
	protected void onPause() {
		super.onPause();
		// Keeps the Umeng pause and resume calls paired for every activity that extends this
		// class.
		MobclickAgent.onPause(this);
	}
	//友盟统计
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}
}
