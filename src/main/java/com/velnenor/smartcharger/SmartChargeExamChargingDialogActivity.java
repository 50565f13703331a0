/*
 * Shows a translucent dialog about exam charging, records a "show again" choice, and can switch
 * smart charging from exam mode back to normal. When the dialog's checkbox is toggled, the choice
 * goes into the temporary key tempExamShowAgainFlag. Either button then copies that value into
 * showExamAgainFlag. OK only closes the activity. The cancel button reads the current battery
 * level, compares it with the stop threshold to pick a state and a notification type, sends that
 * to SmartChargeNotifService, and finishes. A receiver registered in onCreate and unregistered in
 * onDestroy closes the activity early on a delete broadcast or once the battery reaches the full
 * threshold.
 */
package com.velnenor.smartcharger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.SettingsUtil;

public class SmartChargeExamChargingDialogActivity extends Activity implements
        CheckBox.OnCheckedChangeListener {
    private static final String TAG = SmartChargeExamChargingDialogActivity.class.getSimpleName();
    /**
     * Gives the anonymous dialog listeners a handle to this activity for preference writes.
     */
    private final Context mContext = this;
    private AlertDialog mSmartChargeExamDialog;
    /**
     * Created with the activity so that onCreate's registration and onDestroy's unregistration
     * refer to the same instance.
     */
    BroadcastReceiver dynamicReceiver = new SmartChargeExamDialogDynamicReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d("BatteryCare", TAG + ".onCreate()");
        super.onCreate(savedInstanceState);

        // Resets the temporary flag to 1 on each showing, so a checkbox choice from an earlier
        // dialog never carries over into the value the buttons copy.
        PrefUtil.commitValue(this, "tempExamShowAgainFlag", 1);
        final String title = getString(
                R.string.battery_battery_care_notification_title_always_to_full);
        final String messege = getString(R.string.battery_battery_care_dialog_summary_desc_exam_charge);
        final String cancel = getString(
                R.string.battery_battery_care_notification_cancel_always_to_full);
        mSmartChargeExamDialog = new AlertDialog.Builder(this, R.style.Translucent_Dialog)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag reaches the lasting key only through a button press. Dismissing
                        // with back goes through the cancel listener and leaves showExamAgainFlag
                        // unchanged.
                        int showAgainFlag = PrefUtil
                                .getValue(SmartChargeExamChargingDialogActivity.this.mContext,
                                        "tempExamShowAgainFlag", 1);
                        PrefUtil.applyValue(SmartChargeExamChargingDialogActivity.this.mContext,
                                "showExamAgainFlag", showAgainFlag);
                        finish();
                    }
                })
                .setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int showAgainFlag = PrefUtil
                                .getValue(SmartChargeExamChargingDialogActivity.this.mContext,
                                        "tempExamShowAgainFlag", 1);
                        PrefUtil.applyValue(SmartChargeExamChargingDialogActivity.this.mContext,
                                "showExamAgainFlag", showAgainFlag);
                        // Finishes the activity itself after writing the new charging state.
                        changeSmartChargefromExamToNormal();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // A cancel by back or outside touch closes without saving the flag or
                        // changing the charging state.
                        finish();
                    }
                })
                .create();
        LayoutInflater inflater = mSmartChargeExamDialog.getLayoutInflater();
        View view = inflater.inflate(R.layout.dialog_exam_description,
                (ViewGroup) findViewById(R.id.dialog_confirm_exam));
        // The message is put into the custom layout's text view instead of through setMessage, so
        // it sits beside the layout's checkbox.
        TextView description = (TextView) view.findViewById(R.id.dialog_message_exam);
        if (description != null) {
            description.setText(messege);
        }
        mSmartChargeExamDialog.setView(view);

        mSmartChargeExamDialog.show();

        // Looked up only after show(), because the dialog puts the custom view into its window
        // when it is shown. If the id is absent, the flag stays at 1.
        CheckBox checkbox =
                (CheckBox) mSmartChargeExamDialog.findViewById(R.id.dialog_with_description_checkbox);
        if (checkbox != null) {
            checkbox.setOnCheckedChangeListener(this);
        }

        // Besides the delete action, ACTION_BATTERY_CHANGED is a sticky broadcast, so registering
        // delivers the current battery state at once. The activity can therefore finish right away
        // if the battery is already at the full threshold.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnenor.smartcharger.ACTION_DELETE_EXAM_DIALOG");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(dynamicReceiver, filter,
                Context.RECEIVER_EXPORTED);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LogUtil.d("BatteryCare", "SmartChargeExamChargingDialogActivity", ": isChecked("
                + isChecked + ")");
        // Checked means "don't show again" and stores 0. Unchecked stores 1. Each toggle is
        // written at once, so the last state wins.
        if (isChecked) {
            PrefUtil.commitValue(this, "tempExamShowAgainFlag", 0);
        } else {
            PrefUtil.commitValue(this, "tempExamShowAgainFlag", 1);
        }
    }

    /**
     * The comparison is strict. With a threshold of 80, level 85 takes the STOP path and level
     * 80 takes the IN_TERM path. The suspend start is kept in whole minutes: 7,260,000 ms of
     * elapsed realtime is stored as 121.
     */
    private void changeSmartChargefromExamToNormal() {
        int stopLevelThreshold = SettingsUtil.getStopLevelThreshold(this);
        BatteryChangedUtil util = new BatteryChangedUtil();
        // Reads a one-off snapshot of the sticky battery intent, not the value last seen by the
        // dynamic receiver.
        BatteryChangedStatus batteryChanged = util.status();
        if (batteryChanged.bmChargingLevel > stopLevelThreshold) {
            showNotif(SmartChargeNotifService.TYPE_ALWAYS_HIGHER_THAN_TARGET);
            PrefUtil.applyValue(this, "suspendBeginTimeElapsedMin",
                    SystemClock.elapsedRealtime() / 60000L);
            PrefUtil.commitValue(mContext, "smartChargeState", SmartChargeService.STATE_SC_STOP);
        } else {
            showNotif(SmartChargeNotifService.TYPE_ALWAYS_NORMAL);
            PrefUtil.commitValue(mContext, "smartChargeState", SmartChargeService.STATE_SC_IN_TERM);
        }
        // Written on both paths, after the state, and before finish().
        PrefUtil.commitValue(this, "battery_check_succeed", 2);
        finish();
    }

    /**
     * Only notifState ON, or OFF (also the default when unset), sends a notification, with
     * command UPDATE or SET respectively. Any other stored value sends none.
     */
    private void showNotif(int type) {
        // Reads the SmartChargeData preference file directly, the same file the receiver reads its
        // full threshold from.
        final int notifState = getSharedPreferences("SmartChargeData",
                MODE_PRIVATE).getInt("notifState", SmartChargeNotifService.STATE_NOTIF_OFF);
        if (notifState == SmartChargeNotifService.STATE_NOTIF_ON) {
            notifHelper(mContext, SmartChargeNotifService.COMMAND_UPDATE, type, true);
        } else if (notifState == SmartChargeNotifService.STATE_NOTIF_OFF) {
            notifHelper(mContext, SmartChargeNotifService.COMMAND_SET, type, true);
        }
    }

    @Override
    public void onPause() {
        LogUtil.d("BatteryCare", TAG + ".onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        LogUtil.d("BatteryCare", TAG + ".onResume()");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        LogUtil.d("BatteryCare", TAG + ".onDestroy()");
        // Dismisses the dialog before the activity goes away so its window is not left attached.
        // Unregistering pairs with the registration in onCreate.
        mSmartChargeExamDialog.dismiss();
        unregisterReceiver(dynamicReceiver);
        super.onDestroy();
    }

    /**
     * Plain holder for one reading of the battery intent. An int field is -1 when its extra was
     * missing.
     */
    private static class BatteryChangedStatus {
        public int bmChargingStatus;
        public boolean bmCharging;
        public int bmChargingLevel;
        public int bmChargingType;
        public boolean bmPlugged;
    }

    private class BatteryChangedUtil {
        /**
         * A null receiver registers nothing and only returns the last sticky
         * ACTION_BATTERY_CHANGED intent. The raw EXTRA_LEVEL is kept as is and compared directly
         * with the stop threshold.
         */
        public BatteryChangedStatus status() {
            BatteryChangedStatus ret = new BatteryChangedStatus();

            // get battery status.
            IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = registerReceiver(null, intentFilter,
                    Context.RECEIVER_EXPORTED);

            ret.bmChargingStatus =
                    batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // FULL counts as charging as well, so a full battery on the charger still reads as
            // charging.
            ret.bmCharging =
                    (ret.bmChargingStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                            ret.bmChargingStatus == BatteryManager.BATTERY_STATUS_FULL);
            ret.bmChargingLevel =
                    batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            ret.bmChargingType =
                    batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Only AC, wireless or USB count as plugged. An unplugged value of 0, or -1 when the
            // extra is missing, gives false.
            ret.bmPlugged =
                    (ret.bmChargingType == BatteryManager.BATTERY_PLUGGED_AC ||
                            ret.bmChargingType == BatteryManager.BATTERY_PLUGGED_WIRELESS ||
                            ret.bmChargingType == BatteryManager.BATTERY_PLUGGED_USB);
            LogUtil.i("BatteryCare", "SmartChargeExamChargingDialogActivity",
                    ": bmStat(" + ret.bmChargingStatus + "), "
                    + "plg(" + ret.bmPlugged + "), "
                    + "chg(" + ret.bmCharging + "), "
                    + "lvl(" + ret.bmChargingLevel + ")");

            return ret;
        }
    }

    /**
     * Sends command, type and headsup as extras to SmartChargeNotifService under action
     * ACTION_SMARTCHARGE_NOTIF. The service decides what to show.
     */
    private void notifHelper(final Context context,
            final int command, final int type,
            final boolean headsup) {
        Intent intent = new Intent(context, SmartChargeNotifService.class);
        intent.setAction("ACTION_SMARTCHARGE_NOTIF");
        intent.putExtra("command", command);
        intent.putExtra("type", type);
        intent.putExtra("headsup", headsup);
        context.startService(intent);
    }

    private class SmartChargeExamDialogDynamicReceiver extends BroadcastReceiver {
        private static final String TAG = "SmartChargeExamDialogDynamicReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the delete action is treated as a battery update, since the
            // filter only admits these two.
            String action = intent.getAction();
            LogUtil.d("BatteryCare", TAG + ".onReceive()  action = " + action);

            // if the delete-dialog action was sent, finish this activity.
            if ("com.velnenor.smartcharger.ACTION_DELETE_EXAM_DIALOG".equals(action)) {
                LogUtil.d("BatteryCare",
                        TAG + ": delete Dialog and finish activity");
                finish();
            } else {
                // if device was fully-charged, finish this activity.
                int prefFull = getSharedPreferences("SmartChargeData", MODE_PRIVATE)
                .getInt("staticChargeFullThreshold", SmartChargeService.CHARGE_FULL_THRESHOLD);
                LogUtil.d("BatteryCare", TAG, ": level=" + intent.getIntExtra("level", -1));
                // Inclusive comparison: with a threshold of 100, level 100 finishes and 99 does
                // not. A missing level gives -1 and never finishes for a threshold of 0 or more.
                if (intent.getIntExtra("level", -1) >= prefFull) {
                    LogUtil.d("BatteryCare",
                            TAG + ": full charged. delete Dialog and finish activity");
                    finish();
                }
            }
        }
    }

}
