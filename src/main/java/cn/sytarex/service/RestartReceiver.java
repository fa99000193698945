package cn.sytarex.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RestartReceiver extends BroadcastReceiver {

	public RestartReceiver() {
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any broadcast is forwarded with its action and extras kept, addressed to SytarexService.
		Intent serviceIntent = new Intent(intent);

		serviceIntent.setClass(context, SytarexService.class);
		context.startService(serviceIntent);
	}

}
