/*
 * Shows a translucent dialog telling the user that charging care stopped because the charger was
 * disconnected. It records a "show again" choice and offers a way into the settings screen. The
 * checkbox writes tempShowAgainFlag2, and only the OK button copies it into showAgainFlag2 before
 * finishing. The detail button opens SmartChargeSettings and finishes without saving the flag.
 * Back closes without saving anything. A receiver, registered in onCreate and unregistered in
 * onDestroy, closes the activity on a delete broadcast or when the battery level reaches the full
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
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.PrefUtil;

public class SmartChargeInterruptedDialogActivity extends Activity implements
        CheckBox.OnCheckedChangeListener {
    private static final String TAG = "SmartChargeIntterruptedDialogActivity";
    /**
     * Gives the anonymous dialog listeners and linkClickEvent a handle to this activity.
     */
    private final Context mContext = this;
    private AlertDialog mSmartChargeDialog;
    /**
     * The same instance is registered in onCreate and unregistered in onDestroy.
     */
    BroadcastReceiver dynamicReceiver = new SmartChargeDialogDynamicReceiver();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d("BatteryCare",
                TAG + ".onCreate()");
        super.onCreate(savedInstanceState);
        // Resets the temporary flag to 1 each time the dialog is created, so only this showing's
        // checkbox decides what OK saves.
        PrefUtil.commitValue(this, "tempShowAgainFlag2", 1);
        final String title = getString(
                R.string.battery_battery_care_stopped_by_disconnected_dialog_title);
        final String messege = getString(R.string
                .battery_battery_care_stopped_by_disconnected_dialog_desc_v2);
        final String detailbtn = getString(R.string
                .battery_battery_care_stopped_by_disconnected_dialog_detail_button);
        mSmartChargeDialog = new AlertDialog.Builder(this, R.style.Translucent_Dialog)
                .setTitle(title)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reads the temporary key straight from the SmartChargeData preference
                        // file. It falls back to 1 ("show again") if the key is unset.
                        int showAgainFlag = getSharedPreferences("SmartChargeData",
                                MODE_PRIVATE).getInt("tempShowAgainFlag2", 1);
                        PrefUtil.applyValue(SmartChargeInterruptedDialogActivity.this.mContext,
                                "showAgainFlag2", showAgainFlag);
                        finish();
                    }
                })
                .setNegativeButton(detailbtn, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Unlike OK, this path does not copy the checkbox choice into
                        // showAgainFlag2.
                        linkClickEvent();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        finish();
                    }
                })
                .create();
        LayoutInflater inflater = mSmartChargeDialog.getLayoutInflater();
        View view = inflater.inflate(R.layout.checkbox_with_description,
                (ViewGroup) findViewById(R.id.confirm_dialog));
        // The message goes into the custom layout's text view, next to its checkbox.
        TextView description = (TextView) view.findViewById(R.id.dialog_message);
        if (description != null) {
            description.setText(messege);
        }
        mSmartChargeDialog.setView(view);

        mSmartChargeDialog.show();

        // Looked up only after show(), because the dialog puts the custom view into its window
        // when it is shown. A missing checkbox leaves the flag at 1.
        CheckBox checkbox =
                (CheckBox) mSmartChargeDialog.findViewById(R.id.checkbox_with_description_checkbox);
        if (checkbox != null) {
            checkbox.setOnCheckedChangeListener(this);
        }

        // Because ACTION_BATTERY_CHANGED is sticky, registering delivers the current level at
        // once. The activity may then finish immediately if the battery is already at the full
        // threshold.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.velnenor.smartcharger.ACTION_DELETE_INTERRUPT_DIALOG");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        registerReceiver(dynamicReceiver, filter,
                Context.RECEIVER_EXPORTED);
    }

    private void linkClickEvent() {
        Intent startConfig = new Intent(mContext, SmartChargeSettings.class);
        // SINGLE_TOP reuses a SmartChargeSettings instance that is already on top instead of
        // stacking a new one.
        startConfig.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        mContext.startActivity(startConfig);
        // Closes the dialog activity so it does not stay behind the settings screen.
        finish();
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LogUtil.d("BatteryCare", "SmartChargeIntterruptedDialogActivity",
                ": isChecked(" + isChecked + ")");
        // Checked stores 0 ("don't show again"), unchecked stores 1. Each toggle is committed
        // immediately.
        if (isChecked) {
            PrefUtil.commitValue(this, "tempShowAgainFlag2", 0);
        } else {
            PrefUtil.commitValue(this, "tempShowAgainFlag2", 1);
        }
    }

    @Override
    public void onPause() {
        LogUtil.d("BatteryCare",
                TAG + ".onPause()");
        super.onPause();
    }

    @Override
    public void onResume() {
        LogUtil.d("BatteryCare",
                TAG + ".onResume()");
        super.onResume();
    }

    @Override
    public void onDestroy() {
        LogUtil.d("BatteryCare",
                TAG + ".onDestroy()");
        // Dismisses the dialog window before the activity goes away, then removes the receiver
        // that onCreate registered.
        mSmartChargeDialog.dismiss();
        unregisterReceiver(dynamicReceiver);
        super.onDestroy();
    }

    private class SmartChargeDialogDynamicReceiver extends BroadcastReceiver {
        private static final String TAG = "SmartChargeDialogDynamicReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // Anything other than the delete action is handled as a battery update, since the
            // filter admits only these two.
            String action = intent.getAction();
            LogUtil.d("BatteryCare",
                    TAG + ".onReceive()  action = " + action);
            // if the delete-dialog action was sent, finish this activity.
            if ("com.velnenor.smartcharger.ACTION_DELETE_INTERRUPT_DIALOG".equals(action)) {
                LogUtil.d("BatteryCare",
                        TAG + ": delete Dialog and finish activity");
                finish();
            } else {
                // if device was fully-charged, finish this activity.
                final int prefFull = getSharedPreferences("SmartChargeData", MODE_PRIVATE)
                .getInt("staticChargeFullThreshold", SmartChargeService.CHARGE_FULL_THRESHOLD);
                LogUtil.d("BatteryCare", TAG, ": level=" + intent.getIntExtra("level", -1));
                // Inclusive: with a threshold of 100, level 100 closes the dialog and 99 keeps it
                // open. A missing level reads as -1 and does not close it for a threshold of 0 or
                // more.
                if (intent.getIntExtra("level", -1) >= prefFull) {
                    LogUtil.d("BatteryCare",
                            TAG + ": full charged. delete Dialog and finish activity");
                    finish();
                }
            }
        }
    }


}
