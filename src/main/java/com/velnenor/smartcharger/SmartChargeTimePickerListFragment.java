/*
 * Lists the SmartCharge start and end times as two preference rows loaded from a resource. Each
 * row's summary shows the time in the user's clock format followed by a label. Taps on the rows
 * are passed to the hosting SmartChargeSettings, which opens the matching time dialog. onCreate
 * fills the rows once through initPreferences, and because that method is public it can be called
 * again to refresh the rows. Each call rereads the times, the on/off flag and the mode from the
 * settings helpers.
 */
package com.velnenor.smartcharger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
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

import java.util.Calendar;

/**
 * A {@link PreferenceFragment} with the start and end time rows of the SmartCharge Settings
 * screen on devices without Always mode.
 */
public class SmartChargeTimePickerListFragment
    extends PreferenceFragment {

    /** Tag name for logging. */
    public static final String TAG = "SmartChargeTimePickerListFragment";

    /** Time related preferences keys */
    String[] mKeys = { "start_time", "end_time" };
    private Context mContext;
    /**
     * Set in onAttach only when the host activity is a SmartChargeSettings. The tap handler
     * reaches the dialogs through this field.
     */
    private SmartChargeSettings mActivity = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("BatteryCare", TAG, ": onCreate");
        // Kept in a field because initPreferences and getTimeString read settings and the time
        // format through it.
        mContext = getContext();

        // The rows must be loaded before initPreferences, because that method looks them up by
        // key.
        addPreferencesFromResource(R.xml.smartcharge_preference);
        initPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = super.onCreateView(inflater, container, savedInstanceState);
        // Runs only on a first creation; a view restored from saved state skips the layout
        // adjustment.
        if (savedInstanceState == null ) {
            contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    ViewUtils.updateListLayoutParams(contentView);
                    // The listener removes itself, so the adjustment runs after the first layout
                    // pass only and not on every later one.
                    contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });
        }
        return contentView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof SmartChargeSettings) {
            mActivity = (SmartChargeSettings) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onActivityCreated runs after onCreateView, so the fragment's view and its
        // android.R.id.list already exist here.
        final ListView listView = (ListView) getView().findViewById(android.R.id.list);
        listView.setDivider(null);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {
        String key = preference.getKey();
        LogUtil.d("BatteryCare", TAG, " onPreferenceTreeClick: key: " + key);
        // Matching goes by key: start_time opens the start dialog and end_time the end dialog. Any
        // other key opens nothing.
        if (mKeys[0].equals(key)) {
            mActivity.showStartTimeDialog();
        } else if (mKeys[1].equals(key)) {
            mActivity.showEndTimeDialog();
        }
        // Every tap is reported as handled, including taps on keys that matched neither row.
        return true;
    }

    /**
     * Shows each row's time and makes the rows usable only in Custom mode with SmartCharge on,
     * which counts as on when unset.
     */
    public void initPreferences() {
        // findPreference and getString need the fragment attached, so the call does nothing while
        // it is detached.
        if (!isAdded()) return;

        boolean isEnabled = PrefUtil.getValue(mContext, "smartChargeEna", true)
                && SettingsUtil.getMode(mContext) == SettingsUtil.MODE_MANUAL;
        Preference start = findPreference(mKeys[0]);
        // The time and the label are joined with three spaces, for example "07:00   " followed by
        // the start label.
        start.setSummary(getTimeString(SettingsUtil.getStartHour(mContext),
                SettingsUtil.getStartMinute(mContext)) + "   "
                + getString(R.string.battery_battery_care_start_time_summary));
        Preference end = findPreference(mKeys[1]);
        end.setSummary(getTimeString(SettingsUtil.getEndHour(mContext),
                SettingsUtil.getEndMinute(mContext)) + "   "
                + getString(R.string.battery_battery_care_end_time_summary));
        for (Preference p : new Preference[] { start, end }) {
            p.setEnabled(isEnabled);
            // Both calls take the same flag, so a row that looks disabled also ignores taps.
            p.setSelectable(isEnabled);
        }
    }

    /** The given time of day in the user's 12- or 24-hour format. */
    private String getTimeString(int hour, int minute) {
        // Only the hour and minute are replaced on the current date. The format prints just the
        // time, so hour 23, minute 5 gives "23:05" on a 24-hour setting or "11:05 PM" on a 12-hour
        // one.
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        return DateFormat.getTimeFormat(mContext).format(calendar.getTime());
    }
}
