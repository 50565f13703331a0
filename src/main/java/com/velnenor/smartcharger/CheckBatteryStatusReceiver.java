/*
 * Shows a warning when the battery reports an unspecified health failure. onReceive handles only
 * battery-changed broadcasts, and on that health value it raises a non-cancelable overlay dialog
 * and an ongoing notification. CheckBatteryStatusService fills the static service field when it
 * registers this receiver. Through that field, onReceive unregisters the receiver and stops the
 * service after the first battery-changed broadcast, so each start of the service gives one check.
 */
package com.velnenor.smartcharger;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.velnenor.smartcharger.util.LogUtil;

public class CheckBatteryStatusReceiver extends BroadcastReceiver {

    private static final String TAG = "CheckBatteryStatusReceiver";
    /**
     * Written by CheckBatteryStatusService.onStartCommand; while it is null, onReceive still shows
     * any warning but stops nothing.
     */
    public static CheckBatteryStatusService mCheckBatteryStatusService = null;

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.i("BatteryCare", TAG, "onReceive ");
        LogUtil.i("BatteryCare", TAG, "action " + intent.getAction());
        if (Intent.ACTION_BATTERY_CHANGED.equals(intent.getAction())) {
            // A broadcast without the health extra yields 0, which does not match
            // BATTERY_HEALTH_UNSPECIFIED_FAILURE, so no warning is shown.
            int batteryHealth = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, 0);
            LogUtil.i("BatteryCare", TAG, ": batteryHealth = " + batteryHealth);
            if (batteryHealth == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
                showImportantBatteryMessageDialog(context);
                showImportantBatteryMessageNotif(context);
            }

            // Battery-changed is a sticky broadcast, so one arrives right after registration;
            // tearing down here makes each service start a single check.
            if (mCheckBatteryStatusService != null) {
                //Finish
                mCheckBatteryStatusService.unRegisterCheckBatteryStatusReceiver();
                mCheckBatteryStatusService.stopSelf();
            }
        }
    }

    private void showImportantBatteryMessageDialog(Context context) {
        LogUtil.i("BatteryCare", TAG, "showImportantBatteryMessageDialog ");

        // The dialog is built on the receiver's context rather than an activity, which is why an
        // overlay window type is set below.
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        View importantBatteryMessageView = View.inflate(context, R.layout.important_battery_message_dialog, null);
        TextView okButton = (TextView) importantBatteryMessageView.findViewById(R.id.ok);
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        alertDialog.setView(importantBatteryMessageView);
        // With both cancel and outside-touch turned off, the OK button is the only way to dismiss
        // the dialog.
        alertDialog.setCancelable(false);
        alertDialog.setCanceledOnTouchOutside(false);
        // An application-overlay window can appear without an activity, but only when the app
        // holds the draw-over-other-apps permission.
        alertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY);
        alertDialog.show();
    }

    private void showImportantBatteryMessageNotif(Context context) {
        LogUtil.i("BatteryCare", TAG, ": showImportantBatteryMessageNotif");
        String title = context.getString(R.string.battery_battery_care_irregular_battery_warning_title_txt);
        String body = context.getString(R.string.battery_battery_care_irregular_battery_warning_body_txt);
        String channelName = context.getString(R.string.battery_battery_care_notification_channel_name_general);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int importance = android.app.NotificationManager.IMPORTANCE_DEFAULT;
        String channelId = "Battery Care High priolity";
        // Creating a channel whose id already exists does not change its importance, so repeating
        // this on every warning leaves the channel as it was.
        notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, importance));
        // Ongoing means the user cannot swipe the warning away; the time is set but hidden by
        // setShowWhen(false).
        Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.stat_batt_error)
                .setContentTitle(title)
                .setContentText(body)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false)
                .setOngoing(true)
                .setChannelId(channelId);

        // With the fixed id 100, a later warning replaces this notification instead of adding a
        // second one.
        notificationManager.notify(100, new Notification.BigTextStyle(builder).setBigContentTitle(title).bigText(body).build());
    }
}
