/*
 * Shows the two SmartCharge mode check boxes from an XML preference resource and makes them act as
 * a radio group. onCreate loads the resource, and initPreferences ticks the box that matches the
 * stored mode and enables both boxes only when the "smartChargeEna" preference is true. A click
 * checks only the clicked box and asks the hosting settings activity to refresh. When the choice
 * differs from the stored mode, the click also saves the new mode and asks the activity to restart
 * the schedule and show the next-time toast.
 */
package com.velnenor.smartcharger;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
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

/**
 * A {@link PreferenceFragment} that contains preferences used for
 * SmartCharge Settings.
 */
public class SmartChargeRadioButtonListFragment
    extends PreferenceFragment {

    /** Tag name for logging. */
    public static final String TAG = "SmartChargeRadioButtonListFragment";

    /**
     * SmartCharge Auto mode is selected.
     */
    private static final int MODE_AUTO = 0;

    /**
     * SmartCharge Manual mode is selected.
     */
    private static final int MODE_MANUAL = 1;

    /** RadioButton related preferences keys */
    String[] mKeys = { "mode_auto","mode_maunal"};
    private Context mContext;
    private SmartChargeSettings mActivity = null;

    /** For remember CheckBoxPreference */
    ArrayList<CheckBoxPreference> mCheckBoxPreferences = new ArrayList<CheckBoxPreference>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.d("BatteryCare", TAG, ": onCreate");
        // Cached so that the click handler and initPreferences read and write settings through the
        // same context.
        mContext = getContext();

        addPreferencesFromResource(R.xml.smartcharge_checkbox_preference);
        // Must come after addPreferencesFromResource, because initPreferences looks up each check
        // box by key and casts the result.
        initPreferences();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = super.onCreateView(inflater, container, savedInstanceState);
        if (savedInstanceState == null ) {
            // Only on a fresh creation: the listener adjusts the list layout once after the first
            // layout pass, then unregisters itself so that later layouts skip it.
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
            // Kept only when the host is a SmartChargeSettings; the click handler calls its
            // refresh and scheduling methods.
            mActivity = (SmartChargeSettings) activity;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final ListView listView = (ListView) getView().findViewById(android.R.id.list);
        // Removes the separators between the mode rows.
        listView.setDivider(null);
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen,
            Preference preference) {

        LogUtil.d("BatteryCare", TAG, "onPreferenceTreeClick: " + preference.getTitle());
        String key = preference.getKey();

        /* For RadioButton */
        for (CheckBoxPreference cbPref : mCheckBoxPreferences) {
            // Radio behaviour: the clicked box ends checked and every other box ends unchecked,
            // whatever state the click left them in.
            if (cbPref.getKey().equals(key))
                cbPref.setChecked(true);
            else
                cbPref.setChecked(false);
        }
        // We always need to update messages when there is change in UI.
        if (key.equals(mKeys[MODE_AUTO]) || key.equals(mKeys[MODE_MANUAL])) {
            // Activities that support the always mode refresh all preferences; otherwise only the
            // time preferences are refreshed.
            if (SettingsUtil.isSupportAlwaysMode()) {
                mActivity.updatePref();
            } else {
                mActivity.updateTimePref();
            }
        }
        // Update preference value and restart the SmartCharge schedule if there is a change in UI.
        boolean isManual = (SettingsUtil.getMode(mContext) == MODE_MANUAL);
        // MODE_AUTO and MODE_MANUAL are both the stored mode values and indexes into mKeys.
        // Example: with stored mode 0 (auto), a click on mKeys[1] gives isManual false and
        // isManualNew true, so mode 1 is saved and the restart is requested; clicking the box that
        // is already selected changes nothing.
        boolean isManualNew = key.equals(mKeys[MODE_MANUAL]);
        if (isManual != isManualNew) { //value changed
            LogUtil.d("BatteryCare", TAG, ": isManual is updated to" + isManualNew);
            if (key.equals(mKeys[MODE_MANUAL])) {
                SettingsUtil.setMode(mContext, MODE_MANUAL);
            } else {
                SettingsUtil.setMode(mContext, MODE_AUTO);
            }
            // Runs after setMode, and only once per actual mode change.
            mActivity.sendSmartChargeStartToInterrupt(0);
            mActivity.setNextTimeToast();
        }
        return true;
    }

    private String getSamrtChargeModeKey(Context context){
        // Any stored mode other than MODE_MANUAL maps to the auto key.
        if(SettingsUtil.getMode(mContext) == MODE_MANUAL)
                return mKeys[MODE_MANUAL];

        return mKeys[MODE_AUTO];
    }

    public void initPreferences() {
        // Returns without touching the preferences when the fragment is not attached to an
        // activity.
        if (!isAdded()) return;

        String key = getSamrtChargeModeKey(getContext());
        boolean isEnabled = PrefUtil.getValue(mContext,
                "smartChargeEna",
                true);

        for (String s: mKeys) {
            CheckBoxPreference cbp = (CheckBoxPreference) findPreference(s);
            // Every key in mKeys must exist in the resource as a CheckBoxPreference, because the
            // cast and the calls below depend on it.
            mCheckBoxPreferences.add(cbp);
            // Set SmartCharge default mode.
            cbp.setChecked(cbp.getKey().equals(key));
            // Disable Mode_auto and 
            // Mode_manual according to SmartCharge enable value.
            cbp.setEnabled(isEnabled);
            // Clearing both enabled and selectable greys the row out and blocks clicks when
            // SmartCharge is disabled; an unset preference counts as enabled.
            cbp.setSelectable(isEnabled);
        }
    }
}
