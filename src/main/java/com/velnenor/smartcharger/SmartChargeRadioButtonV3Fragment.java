/*
 * Shows the SmartCharge settings page: three mode check boxes (auto, manual, always) plus start
 * time, end time and stop level rows, all keyed through SettingsUtil. initPreferences ticks the
 * box for the stored mode, fills in the time and stop-level titles and summaries, and enables each
 * row according to the "smartChargeEna" preference and the current mode. Clicking a mode box makes
 * the boxes act as radio buttons and pushes the always-mode flag and stop level to the charger
 * wrapper. If the mode changed, the click also stores it and asks the hosting settings activity to
 * restart and refresh. The time and stop-level rows open dialogs through the activity or helper
 * fragments.
 */
package com.velnenor.smartcharger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ListView;

import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.SettingsUtil;
import com.velnenor.smartcharger.util.ViewUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * A {@link PreferenceFragment} that contains preferences used for
 * SmartCharge Settings.
 */
public class SmartChargeRadioButtonV3Fragment
        extends PreferenceFragment {

    /** Tag name for logging. */
    public static final String TAG = "SmartChargeRadioButtonV3Fragment";
    private Context mContext;
    private SmartChargeSettings mActivity = null;

    /** Time related preferences key */
    ArrayList<Preference> mTimePreferences = new ArrayList<Preference>();
    /**
     * Filled by initPreferences with the mode check boxes, each at most once, in the order of
     * SettingsUtil.mModeKeys.
     */
    ArrayList<CheckBoxPreference> mCheckBoxPreferences = new ArrayList<CheckBoxPreference>();
    /**
     * Created in onCreate; every handled mode click uses it to tell the charger whether always
     * mode is on.
     */
    private IAidlChargerWrapper mICharger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("BatteryCare", TAG, ": onCreate");
        mContext = getContext();
        mICharger = new IAidlChargerWrapper();

        addPreferencesFromResource(R.xml.smartcharge_preference_v3);
        // Needs the resource loaded first, because every key is looked up and cast.
        initPreferences();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState == null ) {
            // Only on a fresh creation; the list layout is adjusted once after the first layout
            // pass, then the listener removes itself.
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    ViewUtils.updateListLayoutParams(contentView);
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        return contentView;
    }

    /*
     * (non-Javadoc)
     * @see android.preference.PreferenceFragment#onAttach(android.app.Activity)
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SmartChargeSettings) {
            // Kept only when the host is a SmartChargeSettings; every click branch below calls
            // into it.
            mActivity = (SmartChargeSettings) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ListView listView = (ListView) getView().findViewById(android.R.id.list);
        // Removes the separators between the rows.
        listView.setDivider(null);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
                                         Preference preference) {

        LogUtil.d("BatteryCare", TAG, " onPreferenceTreeClick: key: " + preference.getKey());
        String key = preference.getKey();

        // Rows without a key are ignored and reported as not handled.
        if (key == null) return false;

        if (key.equals(SettingsUtil.mModeKeys[SettingsUtil.MODE_AUTO])
                || key.equals(SettingsUtil.mModeKeys[SettingsUtil.MODE_MANUAL])
                || key.equals(SettingsUtil.mModeKeys[SettingsUtil.MODE_ALWAYS])) {

            boolean isShowNotesAgainFlag =
                    PrefUtil.getValue(getActivity(), "showNotesAgainFlag", true);
            // Taken before any mode change below, so it records whether always mode was active
            // when the click happened.
            int isAlwaysMode = (SettingsUtil.getMode(mContext) == SettingsUtil.MODE_ALWAYS) ? 1 : 0;

            // Choosing always mode while it is not active and the notes flag is still true does
            // not switch the mode. The clicked box's checked state is flipped back and the
            // confirmation fragment is shown. Returning false leaves the charger and the stored
            // mode unchanged.
            if (key.equals(SettingsUtil.mModeKeys[SettingsUtil.MODE_ALWAYS])
                    && isAlwaysMode != 1
                    && isShowNotesAgainFlag) {
                for (CheckBoxPreference cbPref : mCheckBoxPreferences) {
                    if (cbPref.getKey().equals(key))
                        cbPref.setChecked(!cbPref.isChecked());
                }
                SmartChargeAlwaysModeConfrimFragment.show(mActivity);
                return false;
            }

            /* For RadioButton */
            for (CheckBoxPreference cbPref : mCheckBoxPreferences) {
                // Radio behaviour: only the clicked box stays checked.
                cbPref.setChecked(cbPref.getKey().equals(key));
            }

            // Update always mode in the charger.
            int stopLevelThreshold = SettingsUtil.getStopLevelThreshold(getActivity());
            // Sent on every handled mode click, even when the mode is unchanged, together with the
            // current stop level threshold.
            if (key.equals(SettingsUtil.mModeKeys[SettingsUtil.MODE_ALWAYS])) {
                mICharger.setOffchargeAlways(true, stopLevelThreshold);
            } else {
                mICharger.setOffchargeAlways(false, stopLevelThreshold);
            }

            // We always need to update messages when there is change in UI.
            // Update preference value and restart the SmartCharge schedule if there is a change in UI.
            int curMode = SettingsUtil.getMode(mContext);
            // Mode values index SettingsUtil.mModeKeys, so this compares the clicked key with the
            // key of the stored mode.
            if (!key.equals(SettingsUtil.mModeKeys[curMode])) {
                LogUtil.d("BatteryCare", TAG, ": Mode is updated to " + key);
                int smartChargeState =
                        PrefUtil.getValue(mContext, "smartChargeState", SmartChargeService.STATE_SC_OFF);
                // isAlwaysMode reflects the old mode, so this branch runs only when switching away
                // from always mode. Example: leaving always mode while the state is STATE_SC_EXAM
                // stores 2 under "battery_check_succeed" before the new mode is saved.
                if (isAlwaysMode != 0 && smartChargeState == SmartChargeService.STATE_SC_EXAM) {
                    PrefUtil.commitValue(mContext, "battery_check_succeed", 2);
                }
                if (key.equals(SettingsUtil.mModeKeys[SettingsUtil.MODE_MANUAL])) {
                    SettingsUtil.setMode(mContext, SettingsUtil.MODE_MANUAL);
                } else if (key.equals(SettingsUtil.mModeKeys[SettingsUtil.MODE_AUTO])) {
                    SettingsUtil.setMode(mContext, SettingsUtil.MODE_AUTO);
                } else if (key.equals(SettingsUtil.mModeKeys[SettingsUtil.MODE_ALWAYS])) {
                    SettingsUtil.setMode(mContext, SettingsUtil.MODE_ALWAYS);
                }
                // Called only when the mode actually changed, and after the new mode is stored.
                mActivity.sendSmartChargeStartToInterrupt(0);
                mActivity.setNextTimeToast();
            }
            // Runs for every handled mode click, changed or not, so the page shows the current
            // selection.
            mActivity.updatePref();
        } else if (key.equals(SettingsUtil.mTimeKeys[SettingsUtil.START_TIME])) {
            // This handler only routes the click; the start and end time dialogs and the
            // stop-level picker are shown by the activity or the fragment helper.
            mActivity.showStartTimeDialog();
        } else if (key.equals(SettingsUtil.mTimeKeys[SettingsUtil.END_TIME])) {
            mActivity.showEndTimeDialog();
        } else if (key.equals(SettingsUtil.mTimeKeys[SettingsUtil.STOP_LEVEL])) {
            SelectStopLevelFragment.show(mActivity);
        }

        // Every keyed row counts as handled, including keys that match no branch.
        return true;
    }

    private String getSamrtChargeModeKey(Context context){
        int curMode = SettingsUtil.getMode(context);
        // The stored mode must be a valid index into mModeKeys, or this throws.
        return SettingsUtil.mModeKeys[curMode];
    }

    public void initPreferences() {
        if (!isAdded()) return;

        String key = getSamrtChargeModeKey(getContext());
        boolean isEnabled = PrefUtil.getValue(mContext,
                "smartChargeEna",
                true);

        for (String s : SettingsUtil.mModeKeys) {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference(s);
            // The contains check keeps the list free of duplicates when initPreferences runs more
            // than once.
            if (!mCheckBoxPreferences.contains(cbp)) {
                mCheckBoxPreferences.add(cbp);
            }
            // Set SmartCharge default mode.
            cbp.setChecked(cbp.getKey().equals(key));
            // Disable Mode_auto and
            // Mode_manual according to SmartCharge enable value.
            cbp.setEnabled(isEnabled);
            cbp.setSelectable(isEnabled);
        }

        // Start and end time can be edited only in manual mode, and the stop level only in always
        // mode; every row is locked when SmartCharge is disabled.
        boolean isManualMode = SettingsUtil.getMode(mContext) == SettingsUtil.MODE_MANUAL;
        boolean isAlwaysMode = SettingsUtil.getMode(mContext) == SettingsUtil.MODE_ALWAYS;
        for (String t: SettingsUtil.mTimeKeys) {
            Preference pref = findPreference(t);
            mTimePreferences.add(pref);
            // Set time preference summary.
            if (t.equals(SettingsUtil.mTimeKeys[SettingsUtil.START_TIME])) {
                int starthour = SettingsUtil.getStartHour(mContext);
                int startMin = SettingsUtil.getStartMinute(mContext);
                String title = getString(R.string.battery_battery_care_start_time_title);
                // The summary is the locale-formatted time, three spaces, then the summary string;
                // for example "7:30 AM" followed by three spaces and the start-time summary text.
                String summary = getTimeString(starthour, startMin) + "   " +
                        getString(R.string.battery_battery_care_start_time_summary);
                pref.setTitle(title);
                pref.setSummary(String.format(summary));
                pref.setEnabled(isEnabled && isManualMode);
                pref.setSelectable(isEnabled && isManualMode);

            } else if (t.equals(SettingsUtil.mTimeKeys[SettingsUtil.END_TIME])) {
                int endhour = SettingsUtil.getEndHour(mContext);
                int endMin = SettingsUtil.getEndMinute(mContext);
                String title = getString(R.string.battery_battery_care_end_time_title);
                String summary = getTimeString(endhour, endMin) + "   " +
                        getString(R.string.battery_battery_care_end_time_summary);
                pref.setTitle(title);
                pref.setSummary(String.format(summary));
                pref.setEnabled(isEnabled && isManualMode);
                pref.setSelectable(isEnabled && isManualMode);
            } else if (t.equals(SettingsUtil.mTimeKeys[SettingsUtil.STOP_LEVEL])) {
                int stopLevel = SettingsUtil.getStopLevelThreshold(mContext);
                String title = getString(R.string.battery_battery_care_charging_limit_title) + ": ";
                // Example: a threshold of 80 gives the charging-limit title followed by ": 80%".
                title += stopLevel + "%";
                pref.setTitle(title);
                pref.setEnabled(isEnabled && isAlwaysMode);
                pref.setSelectable(isEnabled && isAlwaysMode);
            }
        }
    }

    public String getTimeString(int hour, int minute) {
        // Uses today's date with the given hour and minute. Only the time part is formatted,
        // following the device's 12- or 24-hour setting; for example, hour 21 and minute 5 give
        // "21:05" or "9:05 PM".
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        Date time = calendar.getTime();
        return DateFormat.getTimeFormat(mContext).format(time);
    }

}
