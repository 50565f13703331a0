/*
 * Asks the user to confirm switching to always mode and offers a checkbox to stop the notes from
 * being shown again. A temporary preference holds the checkbox state while the dialog is open.
 * createDialog resets it to true, and onCheckedChanged flips it as the box is toggled. OK copies
 * the temporary value into SHOW_NOTES_AGAIN_FLAG, sets the mode, notifies the host activity and
 * sends the stored stop threshold to the charger. Cancel leaves the saved flag and the mode
 * untouched.
 */
package com.velnenor.smartcharger;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.SettingsUtil;

public class SmartChargeAlwaysModeConfrimFragment extends DialogFragment
                    implements CompoundButton.OnCheckedChangeListener {

    private static final String SMARTCHARGE_ALWAYSMODE_CONFRIM_FRAGMENT_TAG =
            "SmartChargeAlwaysModeConfrimFragment";
    public static final String SHOW_NOTES_AGAIN_FLAG = "showNotesAgainFlag";
    /**
     * The working copy of the show-again flag, committed to SHOW_NOTES_AGAIN_FLAG only on OK.
     */
    private static final String TEMP_SHOW_NOTES_AGAIN_FLAG = "tempShowNotesAgainFlag";
    private AlertDialog mDialog;

    private LayoutInflater mInflater;
    private IAidlChargerWrapper mICharger;
    /**
     * Assigned in onAttach when the host is a SmartChargeSettings.
     */
    private SmartChargeSettings mActivity = null;

    public static void show(Activity activity) {
        SmartChargeAlwaysModeConfrimFragment fragment =
                new SmartChargeAlwaysModeConfrimFragment();

        // Skipped for a destroyed activity; the commit is allowed even after state has been saved.
        if (!activity.isDestroyed()) {
            FragmentTransaction transaction = activity
                    .getFragmentManager().beginTransaction();
            transaction.add(fragment,
                    SMARTCHARGE_ALWAYSMODE_CONFRIM_FRAGMENT_TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog();
    }

    public Dialog createDialog() {
        mInflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The working flag is reset on each creation so that a checkbox choice left from an
        // earlier showing does not carry over.
        PrefUtil.commitValue(getActivity(), TEMP_SHOW_NOTES_AGAIN_FLAG, true);
        View view = mInflater.inflate(R.layout.dialog_exam_notes,
                (ViewGroup) getActivity().findViewById(R.id.dialog_exam_charge_notes));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.battery_battery_care_always_mode_notes_title);
        builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Falls back to true when the working flag is absent, so the notes keep showing
                // unless the box was checked.
                boolean isShowAgain = PrefUtil.getValue(getActivity(),
                        TEMP_SHOW_NOTES_AGAIN_FLAG, true);
                PrefUtil.commitValue(getActivity(), SHOW_NOTES_AGAIN_FLAG,
                        isShowAgain);

                SettingsUtil.setMode(getActivity(), SettingsUtil.MODE_ALWAYS);
                mActivity.sendSmartChargeStartToInterrupt(0);
                mActivity.setNextTimeToast();
                mActivity.updatePref();

                // Reads the threshold already stored, for example 80 after the stop-level dialog
                // saved type 0, so switching modes keeps the chosen level.
                int stopLevelThreshold =
                        SettingsUtil.getStopLevelThreshold(getActivity());
                mICharger = new IAidlChargerWrapper();
                mICharger.setOffchargeAlways(true, stopLevelThreshold);

                dialog.dismiss();
            }
        });
        mDialog = builder.create();
        // Outside touches do not dismiss, so the mode only changes through OK.
        mDialog.setCanceledOnTouchOutside(false);

        CheckBox remindCheckBox = (CheckBox) view.findViewById(
                R.id.dialog_with_description_checkbox_notes);
        // The listener is attached only when the layout has the checkbox; without it the working
        // flag stays true.
        if (remindCheckBox != null) {
            remindCheckBox.setOnCheckedChangeListener(this);
        }

        TextView notesText = (TextView) view.findViewById(
                R.id.dialog_message_exam_notes);
        if (SettingsUtil.isNeedRemoveExamCharging()) {
            notesText.setText(R.string.battery_battery_care_always_mode_notes_summary_exam_less);
        } else {
            notesText.setText(R.string.battery_battery_care_always_mode_notes_summary);
        }
        return mDialog;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SmartChargeSettings) {
            mActivity = (SmartChargeSettings) activity;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LogUtil.d("BatteryCare",
                SMARTCHARGE_ALWAYSMODE_CONFRIM_FRAGMENT_TAG, ": isChecked(" + isChecked + ")");
        // A checked box means "do not show again", so the stored flag is the inverse of isChecked.
        if (isChecked) {
            PrefUtil.commitValue(getActivity(), TEMP_SHOW_NOTES_AGAIN_FLAG, false);
        } else {
            PrefUtil.commitValue(getActivity(), TEMP_SHOW_NOTES_AGAIN_FLAG, true);
        }
    }
}
