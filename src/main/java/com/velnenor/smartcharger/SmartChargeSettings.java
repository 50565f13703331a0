/*
 * Hosts the battery-care settings screen: a switch bar bound to the "smartChargeEnabled"
 * preference, mode and time fragments chosen by whether always mode is supported, and a status
 * card driven by "smartChargeState" in the "SmartChargeData" preferences. User changes from the
 * switch or the time dialogs are written to preferences first, then sent to SmartChargeService as
 * explicit startService intents carrying an EXTRA_COMMAND string. Fragments are refreshed by
 * posting their initPreferences 100 ms later on mHandler. A receiver registered in onCreate and
 * unregistered in onDestroy hides or rebuilds the card on power connection or on the show/hide
 * broadcasts. mToastEna lets the "applies next time" toast appear once until a broadcast or a
 * fresh launch sets it again.
 */
package com.velnenor.smartcharger;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.TimePickerDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.SettingsUtil;
import com.velnenor.smartcharger.util.ThemeUtil;
import com.velnenor.smartcharger.util.reflection.UserHandleHelper;

import java.util.Calendar;
import java.util.Date;

public class SmartChargeSettings extends Activity {
    private static final String TAG = "SmartChargeSettings";

    private TextView mGuideDesc = null;
    private static final boolean SMART_CHARGE_DEFAULT = false;
    private static final boolean SMART_CHARGE_DISABLE = false;
    /**
     * SMART_CHARGE_ENABLE is the default used whenever "smartChargeEnabled" is read, so with
     * nothing stored the switch shows as on; SMART_CHARGE_DEFAULT and SMART_CHARGE_DISABLE are
     * both false.
     */
    private static final boolean SMART_CHARGE_ENABLE = true;
    private SwitchBar mSwitchBar;
    /**
     * Created with the activity on the main thread, so the delayed runnables for fragment refresh
     * and card refresh run on the UI thread.
     */
    private Handler mHandler = new Handler();
    private Context mContext = null;

    public static final String SERVICE_PACKAGE_NAME = "com.velnenor.smartcharger";
    public static final String SERVICE_CLASS_NAME = "com.velnenor.smartcharger.SmartChargeService";
    /**
     * These tags are used both when onStart adds the fragments and when the update methods look
     * them up, so a tag and the class it is cast to must stay paired.
     */
    private static final String FRAGMENT_TAG_ALWAYS =
            "SmartChargeRadioButtonV3Fragment";
    private static final String FRAGMENT_TAG_RADIO =
            "SmartChargeRadioButtonListFragment";
    private static final String FRAGMENT_TAG_TIME =
            "SmartChargeTimePickerListFragment";
    public static final String EXTRA_COMMAND = "extra command";
    public static final String APPLICATION_NAME = "SmartChargeSettings";
    public static final String EXTRA_APP_NAME = "extra_app_name";
    public static final String COMMAND_SETTING_DISABLED = "command_setting_disabled";
    public static final String COMMAND_SETTING_ENABLED = "command_setting_enabled";
    public static final String ACTION_SMARTCHARGE_SHOW_CARD = "com.velnenor.smartcharger.SMARTCHARGE_SHOW_CARD";
    public static final String ACTION_SMARTCHARGE_HIDE_CARD = "com.velnenor.smartcharger.SMARTCHARGE_HIDE_CARD";
    /**
     * Registered in onCreate and unregistered in onDestroy; one instance per activity.
     */
    BroadcastReceiver connectedReceiver = new ConnectedReceiver();
    /**
     * Preference key under which onCreate records where the screen was opened from;
     * EXTRA_LAUNCHED_FROM is the intent extra it is read from.
     */
    public static final String BATTERY_CARE_LAUNCHED_FROM = "battery_care_launched_from";
    public static final String EXTRA_LAUNCHED_FROM = "launched_from";
    public static final String LAUNCHED_FROM_LONG_CHARGE_TIPS = "long_charge_tips";
    public static final String LAUNCHED_FROM_BATTERY_CARE_NOTIF = "battery_care_notif";
    public static final String LAUNCHED_FROM_DISCONNECTED_NOTIF = "disconnected_notif";
    public static final String LAUNCHED_FROM_CHARGING_USE_TIPS = "charging_use_tips";
    public static final String LAUNCHED_FROM_DEFAULT = "other";
    private static final String SETTINGS_PACKAGE_NAME = "com.android.settings";
    private static final String SETTINGS_ICON_RESOURCE_NAME = "ic_launcher_settings";
    private static final String SETTINGS_ICON_RESOURCE_TYPE = "mipmap";
    private TextView mNotificationTitle;
    private TextView mEndTime;
    private LinearLayout mCard;
    /**
     * True on a fresh launch and after any receiver broadcast; cleared once setNextTimeToast has
     * shown its toast, and kept across recreation under "t_ena".
     */
    private boolean mToastEna;
    private IAidlChargerWrapper mICharger;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LogUtil.d("BatteryCare", TAG, " onCreate");
        // The window feature has to be requested before setContentView adds content, so the
        // edge-to-edge and action bar setup happen ahead of the layout.
        setupEdgeToEdge();
        requestWindowFeature(Window.FEATURE_ACTION_BAR);
        prepareActionBar();
        super.onCreate(savedInstanceState);
        mContext = this;
        mICharger = new IAidlChargerWrapper();
        setContentView(R.layout.smartchargesettings);
        ThemeUtil.setNavigationBarQ(getWindow());
        // A null bundle means a fresh launch, so the toast is allowed; after recreation the saved
        // flag is restored so a toast already shown is not repeated.
        if (savedInstanceState == null) {
            mToastEna = true;
        } else {
            mToastEna = savedInstanceState.getBoolean("t_ena");
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_POWER_CONNECTED);
        filter.addAction(ACTION_SMARTCHARGE_SHOW_CARD);
        filter.addAction(ACTION_SMARTCHARGE_HIDE_CARD);
        // One receiver covers three actions; RECEIVER_EXPORTED lets broadcasts from other
        // processes, such as the system's power-connected broadcast, reach it.
        registerReceiver(connectedReceiver, filter, RECEIVER_EXPORTED);
        Intent intent = getIntent();
        if (intent != null) {
            String extra = intent.getStringExtra(EXTRA_LAUNCHED_FROM);
            // A missing or empty launch source is stored as "other", so the preference always
            // holds a non-empty value after onCreate.
            if (extra == null || extra.isEmpty()) extra = LAUNCHED_FROM_DEFAULT;
            PrefUtil.commitValue(mContext, BATTERY_CARE_LAUNCHED_FROM, extra);
        }
        mGuideDesc = (TextView)findViewById(R.id.guide_desc);
        // setupEdgeToEdge sets the content's bottom padding to 0, so in portrait the guide text
        // gets the navigation bar height as its own bottom padding to stay clear of that bar.
        if (ThemeUtil.isScreenPortrait(this) && mGuideDesc != null) {
            mGuideDesc.setPadding(mGuideDesc.getPaddingLeft(),
                                  mGuideDesc.getPaddingTop(),
                                  mGuideDesc.getPaddingRight(),
                                  ThemeUtil.getNavigationBarHeight(this));
        }
        TextView mTextView_upper = (TextView)findViewById(R.id.guide_desc_upper);
        // Looks up the same view as mGuideDesc.
        TextView mTextView = (TextView)findViewById(R.id.guide_desc);
        ImageView guideGraph = (ImageView)findViewById(R.id.guide_batterycare_graph);

        mCard = (LinearLayout)findViewById(R.id.time_card);
        mNotificationTitle = (TextView)findViewById(R.id.notification_title);
        mEndTime = (TextView)findViewById(R.id.end_time);
        // Sets the card from the stored service state before the switch is bound; the switch
        // listener and the receiver call setCard again later.
        setCard(this);

        String text_upper = getString(R.string.battery_battery_care_guide_desc_v2_upper);
        String text;

        // Support Always Mode
        if (SettingsUtil.isSupportAlwaysMode()) {
            text = getString(R.string.battery_battery_care_guide_desc_v3_lower);
            guideGraph.setImageDrawable(getDrawable(R.drawable.ic_batterycare_graph_v3));
        } else {
            text = getString(R.string.battery_battery_care_guide_desc_v2_lower);
            guideGraph.setImageDrawable(getDrawable(R.drawable.ic_batterycare_graph));
        }

        if (mTextView_upper != null && text_upper != null) {
            mTextView_upper.setText(text_upper);
        } else {
            LogUtil.e("BatteryCare","SmartChargeSettingsNULL detected (mTextView_upper)");
        }
        if (mTextView != null && text != null) {
            mTextView.setText(text);
        } else {
            LogUtil.e("BatteryCare","SmartChargeSettingsNULL detected (mTextView)");
        }

        mSwitchBar = (SwitchBar)findViewById(R.id.switch_bar);
        if (mSwitchBar != null) {
            updateSwitch();
            mSwitchBar.addOnSwitchChangeListener(new SwitchBar.OnSwitchChangeListener() {
                @Override
                public void onSwitchChanged(Switch switchView, boolean isChecked) {
                    boolean enable = isChecked;
                    // Acts only when the new position differs from the stored value, so if a
                    // programmatic setChecked with the stored value fires this listener, nothing
                    // is written or sent again.
                    if (enable != PrefUtil.getValue(mContext, "smartChargeEnabled", SMART_CHARGE_ENABLE)) {
                        PrefUtil.commitValue(mContext, "smartChargeEnabled", enable);
                        LogUtil.i("BatteryCare",TAG," turned"+(enable ? "on" : "off")+"UI Switch of SmartCharge");

                        // Support Always Mode
                        if (SettingsUtil.isSupportAlwaysMode()) {
                            // The hardware always-charge limit is turned on only when enabling
                            // while the mode is MODE_ALWAYS; disabling, or enabling in any other
                            // mode, calls it with false. The threshold is passed in both cases.
                            int threshold = SettingsUtil.getStopLevelThreshold(mContext);
                            // mode 2: always mode
                            if (enable &&
                                (SettingsUtil.getMode(mContext) == SettingsUtil.MODE_ALWAYS)) {
                                mICharger.setOffchargeAlways(true, threshold);
                            } else {
                                mICharger.setOffchargeAlways(false, threshold);
                            }
                        }
                        // The service is told after the preference is committed, so it sees the
                        // new value when it handles the command.
                        sendSmartChargeStart(enable);
                        if (SettingsUtil.isSupportAlwaysMode()) {
                            updatePref();
                        } else {
                            updateModePref();
                            updateTimePref();
                        }
                    }
                    // Runs even when the preference did not change: turning off hides the card,
                    // turning on recomputes it from the stored state.
                    if (!isChecked) setCardVisibility(View.GONE);
                    else setCard(SmartChargeSettings.this);
                }
            });
        } else {
            LogUtil.e("BatteryCare",TAG,"mSwitch is NULL. Check resource");
        }
    }

    /**
     * The Settings app icon becomes the logo only when it can be resolved, and elevation is zeroed
     * only in that case; the mask form of setDisplayOptions changes just the DISPLAY_SHOW_CUSTOM
     * bit and leaves the home-as-up option set above.
     */
    private void prepareActionBar() {
        ActionBar actionBar = getActionBar();
        Drawable iconDrawable = getSettingsIconDrawable();
        if (iconDrawable != null) {
            actionBar.setLogo(iconDrawable);
            actionBar.setElevation(0);
        }
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayOptions(
            ActionBar.DISPLAY_SHOW_CUSTOM,
            ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    /**
     * Loads resources of the system Settings package and looks up its launcher icon by name; every
     * failure path (no package manager, package not found, getIdentifier returning 0, resource
     * missing) logs where caught and returns null.
     */
    private Drawable getSettingsIconDrawable() {
        Resources iconRes = null;
        PackageManager pm = getPackageManager();
        if (pm != null) {
            try {
                iconRes = pm.getResourcesForApplication(SETTINGS_PACKAGE_NAME);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.w("BatteryCare",TAG,"get() : " + e);
            }
        }
        if (iconRes != null) {
            int iconResId = iconRes.getIdentifier(SETTINGS_ICON_RESOURCE_NAME,
                                                  SETTINGS_ICON_RESOURCE_TYPE,
                                                  SETTINGS_PACKAGE_NAME);
            if (iconResId != 0) {
                try {
                    return iconRes.getDrawable(iconResId);
                } catch (Resources.NotFoundException e) {
                    LogUtil.w("BatteryCare",TAG,"get() : " + e);
                }
            }
        }
        return null;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The placeholders are replaced on every start, so the screen gets new fragment instances
        // each time it comes back to the foreground, for example after returning from
        // BatteryHintActivity.
        FragmentTransaction transaction = getFragmentManager().beginTransaction();
        if (SettingsUtil.isSupportAlwaysMode()) {
            transaction.replace(R.id.fragment_placeholder_v3, new SmartChargeRadioButtonV3Fragment(), FRAGMENT_TAG_ALWAYS);
        } else {
            transaction.replace(R.id.fragment_placeholder, new SmartChargeRadioButtonListFragment(), FRAGMENT_TAG_RADIO);
            transaction.replace(R.id.fragment_placeholder_time, new SmartChargeTimePickerListFragment(), FRAGMENT_TAG_TIME);
        }
        transaction.commit();
    }

    @Override
    public void onResume() {
        // Refreshing here picks up preference changes made while the screen was in the background.
        updateSwitch();
        // Support Always Mode
        if (SettingsUtil.isSupportAlwaysMode()) {
            updatePref();
        } else {
            updateModePref();
            updateTimePref();
        }
        super.onResume();
    }

    @Override public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // The tips entry is inflated only when tips notifications are supported; returning true
        // still shows the menu, which is empty otherwise.
        if (SettingsUtil.isSupportBatteryTipsNotifi()) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.main, menu);
        }
        return true;
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.battery_tips:
                Intent hintIntent = new Intent(this, BatteryHintActivity.class);
                startActivity(hintIntent);
                return true;
            // The up arrow enabled in prepareActionBar simply finishes this activity.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same "t_ena" key onCreate reads back.
        outState.putBoolean("t_ena", mToastEna);
    }

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; the receiver is registered exactly once per
        // activity instance.
        unregisterReceiver(connectedReceiver);
        super.onDestroy();
    }

    /**
     * The owner user gets a switch bound to the stored preference. Any other user has both
     * "smartChargeEnabled" and "smartChargeEna" forced to false, the switch unchecked and
     * disabled, and the fragments refreshed to match.
     */
    public void updateSwitch() {
        if (UserHandleHelper.isOwner(UserHandleHelper.getUserHandle(UserHandleHelper.myUserId()))) {
            LogUtil.d("BatteryCare", TAG, ": owner. User can access switch.");
            mSwitchBar.setEnabled(true);
            boolean enable = PrefUtil.getValue(mContext, "smartChargeEnabled", SMART_CHARGE_ENABLE);
            mSwitchBar.setChecked(enable);
            mSwitchBar.setBackground(enable);
        } else {
            LogUtil.d("BatteryCare", TAG, ": not owner. User can't access switch.");
            PrefUtil.applyValue(mContext, "smartChargeEnabled", SMART_CHARGE_DISABLE);
            PrefUtil.applyValue(mContext, "smartChargeEna", SMART_CHARGE_DEFAULT);
            mSwitchBar.setChecked(SMART_CHARGE_DISABLE);
            mSwitchBar.setEnabled(false);
            // Support Always Mode
            if (SettingsUtil.isSupportAlwaysMode()) {
                updatePref();
            } else {
                updateModePref();
                updateTimePref();
            }
        }
        // Called in both branches, so the bar is shown whether or not it is usable.
        mSwitchBar.show();
    }

    /**
     * Finds the mode fragment by its tag and calls initPreferences 100 ms later on mHandler; when
     * no fragment is registered under that tag, for example in the always-mode layout, nothing is
     * posted.
     */
    public void updateModePref() {
        Fragment f = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_RADIO);
        if (f != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((SmartChargeRadioButtonListFragment)f).initPreferences();
                }
            }, 100);
        }
    }

    /**
     * Same pattern as updateModePref for the time fragment: found by tag, refreshed 100 ms later,
     * skipped when absent.
     */
    public void updateTimePref() {
        Fragment f = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_TIME);
        if (f != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((SmartChargeTimePickerListFragment)f).initPreferences();
                }
            }, 100);
        }
    }

    /**
     * Same pattern for the always-mode fragment, which only onStart's always-mode branch adds.
     */
    public void updatePref() {
        Fragment f = getFragmentManager().findFragmentByTag(FRAGMENT_TAG_ALWAYS);
        if (f != null) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ((SmartChargeRadioButtonV3Fragment)f).initPreferences();
                }
            }, 100);
        }
    }

    /**
     * Addresses the service explicitly by package and class name with the
     * "ACTION_CALLED_FROM_SETTINGS" action; the command extra is the enable or disable constant.
     */
    private void sendSmartChargeStart(boolean enable) {
        Intent intent = new Intent();
        intent.setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
        intent.setAction("ACTION_CALLED_FROM_SETTINGS");
        intent.putExtra(EXTRA_APP_NAME, APPLICATION_NAME);
        if (enable) {
            intent.putExtra(EXTRA_COMMAND, COMMAND_SETTING_ENABLED);
        } else {
            intent.putExtra(EXTRA_COMMAND, COMMAND_SETTING_DISABLED);
        }
        startService(intent);
    }

    // mode: 0 = mode, 1 = start time, 2 = end time, 3 = stop
    public void sendSmartChargeStartToInterrupt(int mode) {
        Intent intent = new Intent();
        intent.setClassName(SERVICE_PACKAGE_NAME, SERVICE_CLASS_NAME);
        intent.setAction("ACTION_SMARTCHARGE_INTERRUPTED_BY_SETTINGS");
        intent.putExtra(EXTRA_APP_NAME, APPLICATION_NAME);
        // A mode outside 0 to 3 still starts the service, just without a command extra; for
        // example the end-time listener passes 2 and the service receives "end".
        if (mode == 0) {
            intent.putExtra(EXTRA_COMMAND, "mode");
        } else if (mode == 1) {
            intent.putExtra(EXTRA_COMMAND, "start");
        } else if (mode == 2) {
            intent.putExtra(EXTRA_COMMAND, "end");
        } else if (mode == 3) {
            intent.putExtra(EXTRA_COMMAND, "stop");
        }
        startService(intent);
        // Any interruption hides the card immediately; it reappears only through setCard, via the
        // switch or a later broadcast.
        setCardVisibility(View.GONE);
    }

    private class ConnectedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, Intent intent) {
            // Every received broadcast, including a hide, re-enables the next-time toast.
            mToastEna = true;
            LogUtil.d("BatteryCare", TAG+" onReceive action="+intent.getAction());
            // A hide request takes effect at once; power connected or a show request rebuilds the
            // card after 1000 ms using the stored state and the receiver's context.
            if (intent.getAction().equals(ACTION_SMARTCHARGE_HIDE_CARD)) {
                setCardVisibility(View.GONE);
            } else {
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        setCard(context);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Dialog id 0 is the start-time picker and id 1 the end-time picker in onCreateDialog;
     * showDialog builds a dialog through onCreateDialog only the first time for each id and reuses
     * it afterwards.
     */
    public void showStartTimeDialog() {
        showDialog(0);
    }

    public void showEndTimeDialog() {
        showDialog(1);
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Follows the system 12/24-hour setting so the picker matches the formatting used in
        // getTimeString.
        boolean is24h = DateFormat.is24HourFormat(mContext);
        if (id == 0) {
            int startHour = SettingsUtil.getStartHour(mContext);
            int startMinute = SettingsUtil.getStartMinute(mContext);
            return new TimePickerDialog(mContext, startTimeSetListener, startHour, startMinute, is24h);
        } else if (id == 1) {
            int endHour = SettingsUtil.getEndHour(mContext);
            int endMinute = SettingsUtil.getEndMinute(mContext);
            return new TimePickerDialog(mContext, endTimeSetListener, endHour, endMinute, is24h);
        }
        // Any other id falls through to the base Activity handling.
        return super.onCreateDialog(id);
    }

    private TimePickerDialog.OnTimeSetListener startTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            int startHour = SettingsUtil.getStartHour(mContext);
            int startMinute = SettingsUtil.getStartMinute(mContext);
            // Work happens only on a real change; for example a stored start of 23:00 picked again
            // as 23:00 writes nothing, sends nothing and shows no toast.
            if (startHour != hour || startMinute != minute) {
                SettingsUtil.setStartHour(mContext, hour);
                SettingsUtil.setStartMinute(mContext, minute);
                // Support Always Mode
                if (SettingsUtil.isSupportAlwaysMode()) {
                    updatePref();
                } else {
                    updateTimePref();
                }
                // Command 1 sends "start" to the service and hides the card; setNextTimeToast then
                // shows its toast only if allowed and charging.
                sendSmartChargeStartToInterrupt(1);
                setNextTimeToast();
            }
        }
    };

    private TimePickerDialog.OnTimeSetListener endTimeSetListener = new TimePickerDialog.OnTimeSetListener() {
        @Override
        public void onTimeSet(TimePicker view, int hour, int minute) {
            int endHour = SettingsUtil.getEndHour(mContext);
            int endMinute  = SettingsUtil.getEndMinute(mContext);
            // Same rule as the start listener: only a changed end time is stored, refreshed, sent
            // to the service as command 2 ("end") and possibly toasted.
            if (endHour != hour || endMinute != minute) {
                SettingsUtil.setEndHour(mContext, hour);
                SettingsUtil.setEndMinute(mContext, minute);
                // Support Always Mode
                if (SettingsUtil.isSupportAlwaysMode()) {
                    updatePref();
                } else {
                    updateTimePref();
                }
                sendSmartChargeStartToInterrupt(2);
                setNextTimeToast();
            }
        }
    };

    /**
     * Snapshot of one battery reading; each int field is -1 when the matching extra is missing
     * from the battery intent.
     */
    private static class BatteryChangedStatus {
        public int  bmChargingStatus;
        public int  bmChargingLevel;
        public int  bmChargingType;
        public boolean bmCharging;
        public boolean bmPlugged;
    }

    private class BatteryChangedUtil {
        public BatteryChangedStatus status() {
            BatteryChangedStatus s = new BatteryChangedStatus();
            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the last
            // battery intent without keeping any registration.
            Intent batteryStatus = SmartChargeSettings.this.registerReceiver(null, ifilter, RECEIVER_EXPORTED);
            s.bmChargingStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            // Counts as charging when the status is CHARGING or FULL; every other status,
            // including -1, gives false.
            s.bmCharging = s.bmChargingStatus == BatteryManager.BATTERY_STATUS_CHARGING
                || s.bmChargingStatus == BatteryManager.BATTERY_STATUS_FULL;
            s.bmChargingLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            s.bmChargingType = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            // Plugged only for USB, AC or wireless; any other plug value, including -1 when
            // nothing is plugged, gives false.
            s.bmPlugged = (s.bmChargingType == BatteryManager.BATTERY_PLUGGED_USB) ||
                (s.bmChargingType == BatteryManager.BATTERY_PLUGGED_AC) ||
                (s.bmChargingType == BatteryManager.BATTERY_PLUGGED_WIRELESS);
            LogUtil.i("BatteryCare",TAG,
                      ": bmStat("+s.bmChargingStatus+"), plg("+s.bmPlugged+
                      "), chg("+s.bmCharging+"), lvl("+s.bmChargingLevel+")");
            return s;
        }
    }

    private void setCard(Context context) {
        SharedPreferences batteryCareData = getSharedPreferences("SmartChargeData", MODE_PRIVATE);
        // With no stored state the default STATE_SC_OFF applies, so the card stays hidden.
        int state = batteryCareData.getInt("smartChargeState", SmartChargeService.STATE_SC_OFF);
        LogUtil.d("BatteryCare", "SmartChargeSettings onReceive smartChargeState="+state);
        // The card is shown only in the announcement states 3, 4 and 5
        if (state == SmartChargeService.STATE_SC_IN_TERM ||
            state == SmartChargeService.STATE_SC_STOP ||
            state == SmartChargeService.STATE_SC_RESUME) {
            setCardVisibility(View.VISIBLE);
            int mode = SettingsUtil.getMode(context);
            // A mode value not covered by these cases leaves the card visible with whatever texts
            // it last showed.
            switch (mode) {
                case SettingsUtil.MODE_AUTO:{
                    if (mNotificationTitle != null) {
                        mNotificationTitle.setText(getString(R.string.battery_battery_care_notification_title));
                    }
                    // The auto-mode finish time is taken as a stored string; when it is missing
                    // the line shows only the end-time title followed by a space.
                    String endtime = batteryCareData.getString("finishTimeString", "");
                    if (mEndTime != null) {
                        mEndTime.setText(
                                getString(R.string.battery_battery_care_end_time_title)
                                + " "
                                + endtime);
                    }
                    break;
                }
                case SettingsUtil.MODE_MANUAL:{
                    // The "alerted" flag picks between the short-time wording, with the formatted
                    // end time leading the title, and the normal title with an end-time line; in
                    // both cases the end time comes from the user's setting.
                    boolean alerted = PrefUtil.getValue(mContext, "alerted", false);
                    String endTime = getTimeString(SettingsUtil.getEndHour(mContext), SettingsUtil.getEndMinute(mContext));
                    if (alerted) {
                        if (mNotificationTitle != null) {
                            mNotificationTitle.setText(
                                    endTime
                                    + " "
                                    + getString(R.string.battery_battery_care_notification_title_short_time_v2));
                        }
                        String text = getString(R.string.battery_battery_care_notification_change_regular_charging_short_time_desc);
                        if (mEndTime != null) {
                            mEndTime.setText(text);
                        }
                    } else {
                        if (mNotificationTitle != null) {
                            mNotificationTitle.setText(getString(R.string.battery_battery_care_notification_title));
                        }
                        String text = getString(R.string.battery_battery_care_end_time_title)
                                    + " "
                                    + endTime;
                        if (mEndTime != null) {
                            mEndTime.setText(text);
                        }
                    }
                    break;
                }
                case SettingsUtil.MODE_ALWAYS:{
                    // The "higher" title appears only when the current level is strictly above the
                    // threshold: with a threshold of 80, a level of 85 shows it while 80 shows the
                    // normal title.
                    int stop  = SettingsUtil.getStopLevelThreshold(this);
                    BatteryChangedStatus s = (new BatteryChangedUtil()).status();
                    if (mNotificationTitle != null) {
                        if (s.bmChargingLevel > stop) {
                            mNotificationTitle.setText(getString(R.string.battery_battery_care_notification_title_always_higher));
                        } else {
                            mNotificationTitle.setText(getString(R.string.battery_battery_care_notification_title));
                        }
                    }
                    int stopLevel  = SettingsUtil.getStopLevelThreshold(this);
                    if (mEndTime != null) {
                        // Only a threshold of exactly 90 shows the 90 label; any other value is
                        // shown as 80.
                        if (stopLevel == 90) {
                            mEndTime.setText(getString(R.string.battery_battery_care_charging_limit_title)
                                            + ":"
                                            + getString(R.string.battery_battery_care_stop_level_value_90));
                        } else {
                            mEndTime.setText(getString(R.string.battery_battery_care_charging_limit_title)
                                            + ":"
                                            + getString(R.string.battery_battery_care_stop_level_value_80));
                        }
                    }
                    break;
                }
            }
        } else {
            setCardVisibility(View.GONE);
        }
    }

    /**
     * Puts the hour and minute on today's calendar and formats it with the user's locale and
     * 12/24-hour time format; for example 19 and 5 give "7:05 PM" with 12-hour time or "19:05"
     * with 24-hour time.
     */
    public String getTimeString(int hour, int minute) {
        java.text.DateFormat timeFormat;
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        Date time = cal.getTime();
        timeFormat = DateFormat.getTimeFormat(mContext);
        return timeFormat.format(time);
    }

    public void setNextTimeToast() {
        // Shown only while charging, since then the new time cannot affect the current session;
        // clearing the flag stops a second toast until a broadcast or a fresh launch sets it
        // again.
        if (mToastEna == true && isCharging() == true) {
            Toast.makeText(mContext, getString(R.string.battery_battery_care_reflect_next_toast_v2),
                    Toast.LENGTH_SHORT).show();
            mToastEna = false;
        }
    }

    public boolean isCharging() {
        // Same sticky battery read as BatteryChangedUtil; a missing status extra gives -1 and so
        // returns false.
        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = SmartChargeSettings.this.registerReceiver(null, ifilter, RECEIVER_EXPORTED);
        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        return status == BatteryManager.BATTERY_STATUS_CHARGING
            || status == BatteryManager.BATTERY_STATUS_FULL;
    }

    private void setCardVisibility(int visibility){
        // Null-safe so callers need not check whether the layout has the card.
        if (mCard != null) mCard.setVisibility(visibility);
    }

    private void setupEdgeToEdge() {
        // Content is laid out behind the system bars, and the listener pads it by the bars' left,
        // top and right insets but leaves the bottom at 0; returning CONSUMED keeps child views
        // from applying the insets again.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        final View contentView = findViewById(android.R.id.content);
        ViewCompat.setOnApplyWindowInsetsListener(contentView, (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(insets.left, insets.top, insets.right, 0);
            return WindowInsetsCompat.CONSUMED;
        });
    }
}
