/*
 * On any broadcast it receives, starts CheckBatteryStatusService, RegisterService and
 * SystemProcessService with plain intents. It then starts SmartChargeService with the received
 * action and extras copied over, so that service sees what triggered the start. The action is not
 * checked here.
 */
package com.velnenor.smartcharger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velnenor.smartcharger.util.LogUtil;

/**
 * Receiver that starts the SmartCharge services on boot.
 */
public class BootReceiver extends BroadcastReceiver {

    private static final String TAG = BootReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        LogUtil.i("BatteryCare", TAG + ".onReceive() action = " + action + ", extras = " + extras);

        context.startService(new Intent(context, CheckBatteryStatusService.class));
        context.startService(new Intent(context, RegisterService.class));
        context.startService(new Intent(context, SystemProcessService.class));

        // Forward the received action and extras to SmartChargeService.
        Intent createIntent = new Intent(context, SmartChargeService.class);
        createIntent.setAction(action);
        // Extras are copied only when the broadcast carried some.
        if (extras != null) {
            createIntent.putExtras(extras);
        }
        context.startService(createIntent);
    }

}
