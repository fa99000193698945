/*
 * Base fragment that gives subclasses a shared progress dialog, toasts, keyboard helpers and a way
 * to run work once the service connection is ready, gated on network access. callAfterReady checks
 * connectivity and then calls ServiceCaller.call. Its callback passes the call id, the caller and
 * the original arguments to afterServiceReady, which subclasses override and switch on. The host
 * activity is cached in onAttach, so getHostActivity and toast still have one when getActivity
 * returns null.
 */
package cn.sytarex.fragment;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import cn.sytarex.banhui.R;
import cn.sytarex.constant.IOnlineDefines;
import cn.sytarex.service.AbsCallback;
import cn.sytarex.service.ServiceCaller;
import cn.sytarex.support.NetworkHelpers;
import cn.sytarex.widget.MaterialDialog;

public class BaseFragment extends Fragment implements IOnlineDefines {
	/**
	 * Set in onAttach by casting the context, so this fragment must be attached to an Activity.
	 */
	private Activity mActivity;
	private MaterialDialog mProgressDialog;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		mActivity = (Activity) context;
	}

	/**
	 * Prefers the live getActivity result and falls back to the cached host, for example when a
	 * service callback runs after the fragment has been detached.
	 */
	public Activity getHostActivity() {
		Activity activity = super.getActivity();
		if (activity == null) {
			activity = mActivity;
		}
		return activity;
	}

	protected void showProgressDialog(int textResource) {
		showProgressDialog(getString(textResource));
	}

	/**
	 * The dialog is created once and reused; later calls only replace the text and show it again.
	 * It cannot be cancelled by the user, so callers must close it with dismissProgressDialog.
	 */
	protected void showProgressDialog(String text) {
		if (mProgressDialog == null) {
			mProgressDialog = new MaterialDialog(getHostActivity());
			View view = getHostActivity().getLayoutInflater().inflate(R.layout.dialog_progress, null);
			mProgressDialog.setContentView(view);
			mProgressDialog.setCanceledOnTouchOutside(false);
			mProgressDialog.setCancelable(false);
		}
		TextView textView = (TextView) mProgressDialog.getContentView().findViewById(R.id.text_progress_des);
		textView.setText(text);
		mProgressDialog.show();
	}

	protected boolean callAfterReady(final int callId, final Object... args) {
		return callAfterReady(true, callId, args);
	}

	/**
	 * Returns true once the request is dispatched, or false after a no-network toast, so callers
	 * can show progress UI only when work is actually pending. Passing false skips the
	 * connectivity check.
	 */
	protected boolean callAfterReady(boolean needCheckNetwork, final int callId, final Object... args) {
		// 检查网络是否可以，如果该功能不需要联网，可以设置为FALSE
		if (!needCheckNetwork || NetworkHelpers.isNetworkAvailable(mActivity)) {
			ServiceCaller.call(new AbsCallback() {
				@Override
				public void onServiceReady() {
					afterServiceReady(callId, mCaller, args);
				}
			});
			return true;
		} else {
			toast(R.string.toast_network_is_not_available);
			return false;
		}
	}

	protected void dismissProgressDialog() {
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Receives the id that was given to callAfterReady, together with its arguments. The default
	 * does nothing.
	 */
	public void afterServiceReady(final int callId, ServiceCaller caller, Object... args) {

	}

	public boolean onBackPressed() {
		return false;
	}

	protected void toast(final int text) {
		toast(getString(text));
	}

	/**
	 * Posted to the UI thread so it can be called from service callbacks. It uses the cached
	 * activity, so onAttach must have run first.
	 */
	protected void toast(final String text) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
			}
		});

	}

	public void showKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.showSoftInput(view, 0);
		}
	}

	public void hideKeyboard(View view) {
		InputMethodManager imm = (InputMethodManager) getHostActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) {
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
}
