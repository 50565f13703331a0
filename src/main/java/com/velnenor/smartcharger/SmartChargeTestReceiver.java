/*
 * Forwards each received broadcast to SmartChargeTestService as an explicit intent with the same
 * action and any extras, so that the service applies the test parameters.
 */
package com.velnenor.smartcharger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.smartcharger.util.LogUtil;

public class SmartChargeTestReceiver extends BroadcastReceiver {

	private static final String TAG = "SmartChargeTestReceiver";

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		Bundle extras = intent.getExtras();
		LogUtil.d("BatteryCare", TAG + ".onReceive() action = " + action);

		Intent broadcastIntent = new Intent(context, SmartChargeTestService.class);
		broadcastIntent.setAction(action);
		// A broadcast without extras still starts the service, carrying only its action.
		if (extras != null) {
			broadcastIntent.putExtras(extras);
		}
		context.startService(broadcastIntent);
	}
}
