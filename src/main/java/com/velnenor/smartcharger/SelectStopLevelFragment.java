/*
 * Shows a dialog that lets the user pick a charging stop level of 80 or 90 percent and applies the
 * choice when OK is pressed. The static show method adds the fragment, and the dialog is then
 * built from createDialog. That method loads the saved level type into mLevelType, and
 * createListView fills the list with two rows whose check marks follow that field. Clicking a row
 * only changes mLevelType and refreshes the visible check marks. OK then writes the threshold and
 * type to settings, notifies the host activity and passes the new level to the charger.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.SettingsUtil;

public class SelectStopLevelFragment extends DialogFragment {

    public static final String SMART_CHARGER_STOP_LEVEL_TYPE = "SmartChargerStopLevelType";
    public static final String SMART_CHARGER_STOP_LEVEL = "SmartChargerStopLevel";

    public static final int SMART_CHARGER_STOP_LEVEL_TYPE_80 = 0;
    public static final int SMART_CHARGER_STOP_LEVEL_TYPE_90 = 1;
    public static final int SMART_CHARGER_STOP_LEVEL_DEFAULT = 90;

    private static final String SELECT_STOP_LEVEL_DIALOG_TAG = "SelectStopLevelFragment";

    /**
     * Kept so the dialog created here is the one returned to the framework.
     */
    private AlertDialog mDialog;

    /**
     * The pending selection: 0 or 1, matching the type constants, so it also indexes stopLevel.
     */
    private int mLevelType;
    private LayoutInflater mInflater;
    private ListView mListView;
    private IAidlChargerWrapper mICharger;
    /**
     * Maps a level type to its percentage, so index 0 gives 80 and index 1 gives 90.
     */
    private int[] stopLevel = { 80, 90 };
    /**
     * Set only in onAttach, and only when the host is a SmartChargeSettings.
     */
    private SmartChargeSettings mActivity = null;

    public static void show(Activity activity) {
        SelectStopLevelFragment fragment = new SelectStopLevelFragment();

        // A destroyed activity gets no transaction, so nothing is shown; commitAllowingStateLoss
        // lets the add go through even after the activity has saved its state.
        if (!activity.isDestroyed()) {
            FragmentTransaction transaction = activity
                    .getFragmentManager().beginTransaction();
            transaction.add(fragment,
                    SELECT_STOP_LEVEL_DIALOG_TAG);
            transaction.commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return createDialog();
    }

    public Dialog createDialog() {
        mInflater = (LayoutInflater) getActivity()
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.choice_dialog,
                (ViewGroup) getActivity().findViewById(R.id.root));
        mListView = (ListView) view.findViewById(R.id.dialog_listview);
        // The checked row shows the saved type until a row is clicked.
        mLevelType = SettingsUtil.getStopLevelType(getActivity());
        createListView(getActivity(), mListView);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(view);
        builder.setTitle(R.string.battery_battery_care_charging_limit_title);

        builder.setNegativeButton(android.R.string.cancel, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(android.R.string.ok, new Dialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Settings are written only when the selection differs from the saved type.
                // Pressing OK on the saved choice changes nothing.
                if (mLevelType != SettingsUtil.getStopLevelType(getActivity())) {
                    mActivity.updatePref();
                    mActivity.sendSmartChargeStartToInterrupt(3);
                    mActivity.setNextTimeToast();
                    // The threshold is written from the array before the type, for example type 0
                    // stores 80. Both must stay in step for getStopLevelType.
                    SettingsUtil.setStopLevelThreshold(getActivity(), stopLevel[mLevelType]);
                    SettingsUtil.setStopLevelType(getActivity(), mLevelType);
                    mICharger = new IAidlChargerWrapper();
                    // The charger is given the percentage rather than the type, for example 90
                    // when type 1 is chosen.
                    mICharger.setOffchargeAlways(true, stopLevel[mLevelType]);
                    dialog.dismiss();
                }
            }
        });
        mDialog = builder.create();
        // Touches outside the dialog do not close it, so a pending selection is only dropped
        // through Cancel or an explicit dismiss.
        mDialog.setCanceledOnTouchOutside(false);

        TextView notesText = (TextView) view.findViewById(R.id.dialog_notes);
        // The note text is the same choice of strings that the always-mode confirmation dialog
        // makes.
        if (SettingsUtil.isNeedRemoveExamCharging()) {
            notesText.setText(R.string.battery_battery_care_always_mode_notes_summary_exam_less);
        } else {
            notesText.setText(R.string.battery_battery_care_always_mode_notes_summary);
        }
        return mDialog;
    }

    private void createListView(final Context context, final ListView listView) {
        final ArrayAdapter<DialogItem> adapter =
                new ArrayAdapter<DialogItem>(context, R.layout.choice_dialog_item) {
                    @Override
                    public View getView(final int position, final View convertView,
                                        final ViewGroup parent) {
                        View view = convertView;
                        // Recycled rows are reused, so the checked state must be set on every call
                        // and not only when a row is inflated.
                        if (view == null) {
                            view = mInflater
                                    .inflate(R.layout.choice_dialog_item, parent, false);
                        }
                        final LinearLayout layout = (LinearLayout) view;
                        final CheckedTextView text1 =
                                (CheckedTextView) layout.findViewById(android.R.id.text1);
                        final TextView text2 =
                                (TextView) layout.findViewById(android.R.id.text2);
                        final DialogItem item = getItem(position);
                        // U+2066 isolates the value text as left-to-right
                        text2.setText("\u2066" + getString(item.title));
                        if (mLevelType == item.levelType) {
                            text1.setChecked(true);
                        } else {
                            text1.setChecked(false);
                        }
                        return layout;
                    }
                };
        // The rows are added in type order, so each row's position equals its levelType.
        DialogItem item = new DialogItem();
        item.title = R.string.battery_battery_care_stop_level_value_80;
        item.levelType = SMART_CHARGER_STOP_LEVEL_TYPE_80;
        adapter.add(item);

        item = new DialogItem();
        item.title = R.string.battery_battery_care_stop_level_value_90;
        item.levelType = SMART_CHARGER_STOP_LEVEL_TYPE_90;
        adapter.add(item);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view,
                                    final int position, final long id) {
                final DialogItem item = adapter.getItem(position);

                LogUtil.d("BatteryCare",
                        "SmartChargeRadioButtonV3Fragment.onItemClick : item.levelType = "
                                + item.levelType);
                // Only the pending choice changes here; nothing is saved until OK.
                mLevelType = item.levelType;
                // Rechecks the rows already on screen instead of rebuilding the adapter.
                updateCheckList();

            }
        });
    }

    private void updateCheckList() {
        if (mListView == null) {
            return;
        }
        // getChildAt counts only the visible rows, so child i holds adapter position i plus the
        // first visible position. With both rows showing, the offset is 0 and child 1 is the 90
        // row.
        int count = mListView.getChildCount();
        int offset = mListView.getFirstVisiblePosition();

        for (int i = 0; i < count; i++) {
            View itemView = mListView.getChildAt(i);
            CheckedTextView cview = (CheckedTextView) itemView
                    .findViewById(android.R.id.text1);
            DialogItem item = (DialogItem) mListView.getAdapter()
                    .getItem(i + offset);
            if (mLevelType == item.levelType) {
                cview.setChecked(true);
            } else {
                cview.setChecked(false);
            }
        }
    }

    /**
     * title is a string resource id and levelType is one of the type constants.
     */
    private static class DialogItem {
        public int title;
        public int levelType;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SmartChargeSettings) {
            mActivity = (SmartChargeSettings) activity;
        }
    }

    /**
     * Derives the type from the stored threshold. Exactly 90 gives type 1, and any other value,
     * including 80, gives type 0.
     */
    public int getStopLevelType() {
        int result = SMART_CHARGER_STOP_LEVEL_TYPE_80;
        int stopLevelThreshold = SettingsUtil.getStopLevelThreshold(mActivity);

        if (stopLevelThreshold == SMART_CHARGER_STOP_LEVEL_DEFAULT) {
            result = SMART_CHARGER_STOP_LEVEL_TYPE_90;
        }
        return result;
    }
}
