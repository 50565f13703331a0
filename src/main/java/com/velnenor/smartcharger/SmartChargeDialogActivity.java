/*
 * Shows the "battery care activated" dialog with the computed finish time and charge thresholds,
 * plus a "do not show again" checkbox. The checkbox only writes the temporary "tempShowAgainFlag".
 * Pressing OK copies that value into "showAgainFlag", while cancelling or the
 * ACTION_DELETE_START_DIALOG broadcast finishes without copying. onCreate resets the temporary
 * flag to 1 and registers the broadcast receiver; onDestroy dismisses the dialog and unregisters
 * the receiver.
 */
package com.velnenor.smartcharger;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnenor.smartcharger.util.AlarmUtil;
import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.SettingsUtil;
import com.velnenor.smartcharger.util.VariantUtil;

import java.util.Calendar;
import java.util.Date;

/**
 * Shows a dialog telling the user that battery care is activated, with a
 * "do not show again" checkbox.
 */
public class SmartChargeDialogActivity extends Activity implements CompoundButton.OnCheckedChangeListener {
    private static final String TAG = "SmartChargeDialogActivity";

    private final Context mContext = this;

    private AlertDialog mSmartChargeDialog;

    /**
     * Registered at the end of onCreate and unregistered in onDestroy, so it listens only while
     * the activity exists.
     */
    BroadcastReceiver dinamicReceiver = new SmartChargeDialogDinamicReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d("BatteryCare", TAG + ".onCreate()");
        super.onCreate(savedInstanceState);

        // Firstly, store dont show again flag as temporary value.
        PrefUtil.commitValue(this, "tempShowAgainFlag", 1);
        // Starts at the current time; the branches below either adjust it or replace it.
        Calendar cal = Calendar.getInstance();

        // MODE_MANUAL takes the finish time from the stored end hour and minute (default 06:00) on
        // today's date. MODE_AUTO asks AlarmUtil. Any other mode leaves the current time.
        if (SettingsUtil.getMode(mContext) == SettingsUtil.MODE_MANUAL) {
            cal.set(Calendar.HOUR_OF_DAY, PrefUtil.getValue(this, "endHour", SettingsUtil.DEFAULT_ENDTIME));
            cal.set(Calendar.MINUTE, PrefUtil.getValue(this, "endMinute", 0));
        } else if (SettingsUtil.getMode(mContext) == SettingsUtil.MODE_AUTO) {
            cal = AlarmUtil.getFinishTime(this);
        } else if (SettingsUtil.getMode(mContext) == 3) {
        }

        // Change data format
        Date finish_time = cal.getTime();
        // getTimeFormat follows the device's 12- or 24-hour setting, so 18:30 may appear as "6:30
        // PM".
        java.text.DateFormat df = DateFormat.getTimeFormat(this);
        String finishtime = df.format(finish_time);

        PrefUtil.getValue(mContext, "SmartChargerStopLevel", 90);

        // Build dialog
        if (SettingsUtil.getMode(mContext) != SettingsUtil.MODE_ALWAYS) {
            // Only the logging depends on the mode; the dialog below is built in every mode,
            // including MODE_ALWAYS.
            LogUtil.d("BatteryCare", TAG + ": " + "Create dialog. Finish time string:" + finishtime);

            String text = ": Create dialog. Finish time string:" + finishtime;
            LogUtil.writeFile(this, TAG, text, true);
        }

        String title = getString(R.string.battery_battery_care_activated_dialog_title);

        mSmartChargeDialog = new AlertDialog.Builder(this, R.style.Translucent_Dialog)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    // Reads the temporary flag straight from the "SmartChargeData" preferences,
                    // defaulting to 1, so OK without touching the checkbox saves 1.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // If user check "Do not show again" then save flag
                        int tempFlag = getSharedPreferences("SmartChargeData", Context.MODE_PRIVATE)
                                .getInt("tempShowAgainFlag", 1);
                        PrefUtil.applyValue(mContext, "showAgainFlag", tempFlag);
                        finish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Back or an outside tap ends up here, leaving "showAgainFlag" unchanged.
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                }).create();

        // Create a new view for the layout of the dialog body
        View view = mSmartChargeDialog.getLayoutInflater().inflate(
                R.layout.checkbox_with_description, (ViewGroup) findViewById(R.id.confirm_dialog));
        // Set content
        TextView messageView = (TextView) view.findViewById(R.id.dialog_message);
        // Both thresholds are formatted as plain integers; the short Japanese-variant text uses
        // only the full level and the finish time.
        String stopLevelStr = String.format("%d", SmartChargeService.CHARGE_STOP_THRESHOLD);
        String fullLevelStr = String.format("%d", SmartChargeService.CHARGE_FULL_THRESHOLD);
        String message = null;

        if (VariantUtil.isJpVariant()) {
            LogUtil.d("BatteryCare", TAG + ": select short");
            message = getString(
                    R.string.battery_battery_care_activated_dialog_desc_short, finishtime,
                    fullLevelStr);
        } else {
            LogUtil.d("BatteryCare", TAG + ": select normal");
            message = getString(
                    R.string.battery_battery_care_activated_dialog_desc, finishtime,
                    stopLevelStr, fullLevelStr);
        }

        // If the layout has no message view, the dialog shows without its description and an error
        // is logged.
        if (messageView != null) {
            messageView.setText(message);
        } else {
            LogUtil.e("BatteryCare", "SmartChargeDialogActivityNULLVIEW!!");
        }

        // Set the custom view in the dialog box
        mSmartChargeDialog.setView(view);
        mSmartChargeDialog.show();

        // The width is changed after show() so the dialog window spans the full screen width.
        WindowManager.LayoutParams params = mSmartChargeDialog.getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        mSmartChargeDialog.getWindow().setAttributes(params);

        // Find the checkbox and set onCheckedChangeListener to it
        CheckBox confirmCheckBox = (CheckBox) mSmartChargeDialog.
                findViewById(R.id.checkbox_with_description_checkbox);
        if (confirmCheckBox != null) {
            confirmCheckBox.setOnCheckedChangeListener(this);
        }

        IntentFilter dinamicFilter = new IntentFilter();
        dinamicFilter.addAction("com.velnenor.smartcharger.ACTION_DELETE_START_DIALOG");
        registerReceiver(dinamicReceiver, dinamicFilter, Context.RECEIVER_EXPORTED_UNAUDITED);

        return;
    }

    /**
     * When user check the checkBox, set dont show again flag as temporary.
     *
     * @param cb the checkBox
     * @param isChecked is checked
     */
    public void onCheckedChanged(CompoundButton cb, boolean isChecked) {
        LogUtil.d("BatteryCare", TAG + ": "
                + "isChecked(" + isChecked + ")");
        // Checked stores 0 (do not show again), unchecked stores 1
        if (isChecked == true) {
            PrefUtil.commitValue(this, "tempShowAgainFlag", 0);
        } else {
            PrefUtil.commitValue(this, "tempShowAgainFlag", 1);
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
        LogUtil.d("BatteryCare", TAG + ".onDestroy()" + " : " + "delete Dialog");
        // Dismissing here keeps the dialog from outliving its activity, and unregistering balances
        // the registration made in onCreate.
        mSmartChargeDialog.dismiss();
        unregisterReceiver(dinamicReceiver);
        super.onDestroy();
    }

    // Handle ACTION_DELETE_START_DIALOG intent by closing this dialog
    private class SmartChargeDialogDinamicReceiver extends BroadcastReceiver {
        private static final String TAG = "SmartChargeDialogDinamicReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogUtil.d("BatteryCare", TAG + ".onReceive()  action = " + action);
            if ("com.velnenor.smartcharger.ACTION_DELETE_START_DIALOG".equals(action)) {
                LogUtil.d("BatteryCare", TAG + ": " + "finish activity");
                // finish() leads to onDestroy, which dismisses the dialog and unregisters this
                // receiver.
                finish();
            }
        }
    }
}
