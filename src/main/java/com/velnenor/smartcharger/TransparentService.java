/*
 * Turns a notification tap into a start of SmartChargeService with one of two actions, chosen from
 * a boolean extra, and then stops at once.
 */
package com.velnenor.smartcharger;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.velnenor.smartcharger.util.LogUtil;

/**
 * Target of the notification's "change to regular charging" action. It hands the tap on to
 * SmartChargeService and stops.
 */
public class TransparentService extends Service {

    private static final String TAG = "TransparentService";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only exam charging puts a true "interruptedType" extra on the tap.
        boolean isExam = (intent != null) && intent.getBooleanExtra(
                SmartChargeNotifService.ACTION_SMARTCHARGE_CHANGE_EXAM_TO_ALWAYS_KEY, false);
        LogUtil.d("BatteryCare", TAG, ": onStartCommand isExam = " + isExam);
        Intent service = new Intent(this, SmartChargeService.class);
        // A null intent or a missing extra counts as false, so it falls back to the interrupted
        // action.
        service.setAction(isExam ? SmartChargeService.ACTION_SMARTCHARGE_CHANGE_EXAM_TO_ALWAYS
                : SmartChargeService.ACTION_SMARTCHARGE_INTERRUPTED);
        startService(service);
        stopSelf();
        // Not sticky, because all of its work is done before it returns.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
