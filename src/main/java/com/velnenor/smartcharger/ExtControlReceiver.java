/*
 * Forwards each broadcast it receives to ExtControlService as a service start with the same action
 * and extras, so all handling happens in the service.
 */
package com.velnenor.smartcharger;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.velnenor.smartcharger.util.LogUtil;

public class ExtControlReceiver extends BroadcastReceiver {

    private static final String TAG = "ExtControlReceiver";

    @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Bundle extras = intent.getExtras();
        LogUtil.i("BatteryCare", TAG + ".onReceive() action = " + action + ", extras = " + extras);
        Intent serviceIntent = new Intent(context, ExtControlService.class);
        serviceIntent.setAction(action);
        // getExtras() returns null when the broadcast carries no extras; copying is skipped then.
        if (extras != null) {
            serviceIntent.putExtras(extras);
        }
        context.startService(serviceIntent);
    }
}
