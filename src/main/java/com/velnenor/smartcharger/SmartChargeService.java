/*
 * Runs a charge-pausing state machine. Each start command and each broadcast reads the mode (Auto,
 * Custom or Always) and the state stored as "smartChargeState", then calls outofTermState,
 * inTermState, stopState, resumeState or healthCheckState. outofTermState decides from a
 * prediction, the next alarm clock or the Custom time range whether a session starts. stopState
 * suspends charging through IAidlChargerWrapper, and resumeState lets charging run again so the
 * battery fills by the end time. Elapsed-time wake alarms come back as ACTION_CALLED_FROM_ALARM
 * broadcasts and drive the next step, and offState closes a session with a finish report.
 */
package com.velnenor.smartcharger;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.widget.Toast;

import com.sonyericsson.idd.api.Idd;
import com.velnenor.smartcharger.chargingintelligentservice.LearningIntentService;
import com.velnenor.smartcharger.chargingintelligentservice.PredictService;
import com.velnenor.smartcharger.util.AlarmUtil;
import com.velnenor.smartcharger.util.ApplicationUtil;
import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.MiscUtil;
import com.velnenor.smartcharger.util.MisctaUtil;
import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.SettingsUtil;
import com.velnenor.smartcharger.util.TimeUtil;
import com.velnenor.smartcharger.util.reflection.ActivityManagerHelper;
import com.velnenor.smartcharger.util.reflection.UserHandleHelper;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service class to execute charging
 */
public class SmartChargeService extends Service {

    private static final String TAG = "SmartChargeService";

    /**
     * True only on userdebug builds; together with a non-zero test mode it makes each report JSON
     * also go to the log through printIddLog.
     */
    private static final boolean DBG = "userdebug".equals(Build.TYPE);

    /**
     * The package name of My Battery Application.
     */
    private static final String PACKAGE_NAME = "com.velnenor.smartcharger";

    /**
     * The action of activate or change setting of the service.
     */
    public static final String ACTION_DELETE_INTERRUPT_DIALOG = "com.velnenor.smartcharger.ACTION_DELETE_INTERRUPT_DIALOG";
    /**
     * Broadcast by deleteDialog for DELETE_EXAM_DIALOG, which onStartCommand sends on every
     * unplug.
     */
    public static final String ACTION_DELETE_EXAM_DIALOG = "com.velnenor.smartcharger.ACTION_DELETE_EXAM_DIALOG";
    public static final String ACTION_DELETE_START_DIALOG = "com.velnenor.smartcharger.ACTION_DELETE_START_DIALOG";
    /**
     * Action of the wake alarm set by setWakeupAlarm; the receiver registered in onCreate takes it
     * and reruns the handler of the stored state.
     */
    public static final String ACTION_CALLED_FROM_ALARM = "com.velnenor.smartcharger.ACTION_CALLED_FROM_ALARM";
    /**
     * Start-command action that carries EXTRA_COMMAND: COMMAND_SETTING_ENABLED turns the feature
     * on, any other non-null command turns it off, and a null command changes nothing.
     */
    public static final String ACTION_CALLED_FROM_SETTINGS = "ACTION_CALLED_FROM_SETTINGS";
    public static final String ACTION_SMARTCHARGE_TEST = "com.velnenor.smartcharger.SMARTCHARGE_TEST";
    public static final String EXTRA_COMMAND = "extra command";
    /**
     * Action put on every intent that notifHelper sends to SmartChargeNotifService.
     */
    public static final String ACTION_NOTIF = "ACTION_SMARTCHARGE_NOTIF";

    public static final String COMMAND_SETTING_ENABLED = "command_setting_enabled";
    public static final String COMMAND_SETTING_DISABLED = "command_setting_disabled";

    /**
     * Start action handled as a notification tap: the session ends with FINISH_TAPNOTIF and, in
     * Auto, a new session is blocked until the old end time.
     */
    public static final String ACTION_SMARTCHARGE_INTERRUPTED = "ACTION_SMARTCHARGE_INTERRUPTED";
    /**
     * Its EXTRA_COMMAND "start", "end" or "stop" bumps a change counter and "mode" sends a setting
     * report; a session that is charging or waiting is then ended.
     */
    public static final String ACTION_SMARTCHARGE_INTERRUPTED_BY_SETTINGS = "ACTION_SMARTCHARGE_INTERRUPTED_BY_SETTINGS";
    /**
     * Switches an Always-mode exam to normal holding: STATE_SC_STOP when the level is above the
     * stop level, STATE_SC_IN_TERM otherwise.
     */
    public static final String ACTION_SMARTCHARGE_CHANGE_EXAM_TO_ALWAYS = "action_smartcharge_change_exam_to_always";
    public static final String ACTION_SMARTCHARGE_START_EXAM_BY_OK = "ACTION_SMARTCHARGE_START_EXAM_BY_OK";
    /**
     * Settings.Secure key read only on boot; EMERGENCY_MODE_ON there keeps the service off for
     * every later command until a boot reads it as off.
     */
    public static final String KEY_EMERGENCY_MODE = "somc.emergency_mode";

    public static final int EMERGENCY_MODE_OFF = 0;
    public static final int EMERGENCY_MODE_ON = 1;

    /**
     * Minutes before the end time at which charging resumes, wired and wireless: an end of 1300
     * gives a resume of 1250 wired or 1230 wireless. Stored preferences can override both.
     */
    public static final int CHARGE_RESUME_TIME_MINUTE = 50;
    public static final int CHARGE_RESUME_TIME_MINUTE_W = 70;

    /**
     * These states exist in shared preference "SmartChargeData". When the service
     * is killed or newly started, the service refer and store this state and operate based on this state.
     */
    public static final int STATE_SC_OFF = 0;
    /**
     * Plugged in, before outofTermState has decided whether a session starts.
     */
    public static final int STATE_SC_OUTOF_TERM = 1;
    /**
     * Charging toward the stop threshold, with a wake alarm set for the resume time.
     */
    public static final int STATE_SC_IN_TERM = 3;
    /**
     * Charging suspended through SmartChargeSuspend; outside Always mode it is polled at most
     * every 15 minutes until the resume time.
     */
    public static final int STATE_SC_STOP = 4;
    /**
     * Charging allowed again so the battery is full by the end time.
     */
    public static final int STATE_SC_RESUME = 5;
    /**
     * Always-mode exam: charge to full and measure how long the level stays there.
     */
    public static final int STATE_SC_EXAM = 10;
    /**
     * Default read by onStartCommand when no state is stored; it starts the first-week block and
     * no code here ever stores it.
     */
    public static final int STATE_SC_INIT = 99;

    /**
     * Current predict mode.
     */
    public static final int PREDICTMODE_CIS = 0;
    /**
     * ALARM takes the end time from the next alarm clock, MANUAL from the Custom time range, and
     * ALWAYS has no end time and holds at the stop level.
     */
    public static final int PREDICTMODE_ALARM = 1;
    public static final int PREDICTMODE_MANUAL = 2;
    public static final int PREDICTMODE_ALWAYS = 3;

    /**
     * Show notifi number
     */
    public static final String SHOW_NOTIFI_NUMBER = "show_notifi_number";

    /**
     * Settings.Global key written by putActiveState.
     */
    private static final String SETTINGS_SYSTEM_BC_TRIGGERED = "somc.smartcharger_triggered";

    /**
     * Finish reason 0: offState sends no finish report for it.
     */
    private static final int NOT_STARTED = 0;

    /**
     * Smart Charge service parameters.
     * These parameters are application defaults.
     */
    public static int MIN_SMART_CHARGE_TERM_MINUTE = 240;
    /**
     * Values the mutable MIN_SMART_CHARGE_TERM_MINUTE switches between: an Auto plug-in outside
     * test modes resets it to 240 and outofTermState lowers it to 120 when isDecentCharging is
     * true. Each switch is also stored as "staticMinSmartChargeTermMinute".
     */
    public static final int MIN_SMART_CHARGE_TERM_MINUTE_HIGH_POWER = 120;
    public static final int MIN_SMART_CHARGE_TERM_MINUTE_LOW_POWER = 240;
    /**
     * Monthly minutes at full before a recommendation; multiplied by the 30-day threshold the bar
     * is 240 x 30 = 7200 minutes per period.
     */
    public static int FULL_CHARGED_TIME_PER_MONTH_THRESHOLD = 240;  // min
    /**
     * Used as is, without the day multiplier, in UI_TESTMODE.
     */
    public static int FULL_CHARGED_TIME_PER_MONTH_THRESHOLD_FOR_TEST = 5;  //min
    /**
     * Days between the recommendation checks made on unplug.
     */
    public static int FULL_CHARGED_TIME_RECOMMENDATION_DAY_THRESHOLD = 30;  // day
    public static final int CHARGE_RESUME_TIME_MINUTE_OLD = 70;
    public static final int NOTIF_TYPE_THRESHOLD = 120;
    /**
     * Defaults for readStaticParameters: sessions outside Always mode suspend at level 90 and end
     * at level 100, compared with the raw EXTRA_LEVEL.
     */
    public static final int CHARGE_STOP_THRESHOLD = 90;
    public static final int CHARGE_FULL_THRESHOLD = 100;


    /**
     * Values of Test Mode
     */
    public static final int NON_TESTMODE = 0;
    /**
     * Stored as "testmode". NORMAL and UI replace the provider prediction with stored test values,
     * UI also lowers the recommendation threshold, and CIS_TESTMODE suppresses all four reports
     * and the time-change check.
     */
    public static final int NORMAL_TESTMODE = 1;
    public static final int UI_TESTMODE = 2;
    public static final int CIS_TESTMODE = 3;

    /**
     * Days after the INIT start during which Auto starts no session; also the first value of
     * "weekMaskCnt".
     */
    public static final int WEEK_MASK_EXPIRE = 7;

    /**
     * Longest wait between wake alarms while charging is suspended.
     */
    private static final int POLLING_MINUTE = 15;

    /**
     * Exam keys: whether full has not been reached yet, and the wall-clock time it was first
     * reached.
     */
    private static final String IS_FIRST_TIME_TO_FULL_THRESHOLD = "isFirstTimeToFullThreshold";
    private static final String THE_FIRST_TIME_TO_FULL_THRESHOLD = "theFirstTimeToFullThreshold";

    private static final String PACKAGE_CIS_START = "com.velnenor.smartcharger.chargingintelligentservice.START_SERVICE";
    /**
     * Service started by class on every plug-in through startIntelligentService.
     */
    private static final Class CLASS_CIS = PredictService.class;
    /**
     * Content provider read by readPredictionFromCIS.
     */
    private static final String URI_CIS_PROVIDER = "content://com.velnenor.smartcharger.chargingintelligentservice.predictprovider/predict";
    private static final String URI_CIS_PROVIDER_REQ = "content://com.velnenor.smartcharger.chargingintelligentservice.predictprovider/predict_now";

    /**
     * Minimum latestAccuracy, in percent, for an Auto prediction or alarm to start a session.
     */
    private static final int LERNING_ACCURASY_THRESHOLD = 70;

    public static final int SMART_CHARGER_STOP_LEVEL1_DELAY_SECOND = 30;
    public static final int SMART_CHARGER_STOP_LEVEL2_DELAY_SECOND = 50;

    /**
     * Minutes taken off the provider prediction so the end comes before the predicted unplug: 500
     * becomes 470.
     */
    private static final int PREDICTSHIFT = 30;

    /**
     * Utilities instances
     */
    private Context mContext;
    /**
     * Charger control used to activate, suspend and resume charging and to query the charger's
     * power.
     */
    private IAidlChargerWrapper mICharger;

    private Handler handler;
    /**
     * Created with the service on its thread; it runs the delayed toast.
     */
    private final Handler mHandler = new Handler();
    /**
     * User id that must be the current user for the service to run.
     */
    private final int OWNER_ID = 0;
    private boolean isSetDelayChargeAlarm = false;

    /**
     * Set by onStartCommand; when the dynamic receiver finds it set, it drops that one broadcast
     * and clears it.
     */
    private boolean mUnderOnStart = false;

    /**
     * Flag for notification or dialog
     */
    private static final boolean DELETE_NOTIF = true;
    private static final boolean NOT_DELETE_NOTIF = false;

    /**
     * Only INTERRUPT_DIALOG has a show-again flag (checkShowAgain); DELETE_EXAM_DIALOG is only
     * sent as a close request.
     */
    private static final int START_DIALOG = 0;
    private static final int INTERRUPT_DIALOG = 1;
    private static final int DELETE_EXAM_DIALOG = 2;

    private static final int TOAST_INTERRUNPT = 0;
    private static final int TOAST_DEACTIVATE = 1;


    /**
     * externalControlRequestResume and externalControlRequestSuspend State
     */
    private static final int EXT_STATE_OFF = 0;
    private static final int EXT_STATE_SUSPEND = 1;


    /**
     * Reason Code for finish SmartCharge service
     * This information is sent as data for finish metrics
     */
    private static final int FINISH_FULL = 1;    // Full charged
    private static final int FINISH_ENDTIME = 2;    // BC-term charge end
    private static final int FINISH_UNPLUGGED = 3;    // not stop
    private static final int FINISH_TAPNOTIF = 4;    // tapped notif
    private static final int FINISH_SWOFF = 5;    // sw off
    private static final int FINISH_CHUSER = 6;    // chuser
    private static final int FINISH_UNPLUGGED_BEFORE_STOP = 7;    // stop before unplugged
    private static final int FINISH_SETCHANGED = 8;    // Start Center or Interval is
    private static final int FINISH_TIMECHANGED = 9;    // date and time is changed.
    private static final int FINISH_STOPVALUECHANGED = 10;    // stop threshold value changed
    /**
     * Exam ended because the stored learn time changed; offState then shows the exam-finished
     * notification.
     */
    private static final int FINISH_HEALTH_CHECK = 11;
    /**
     * Exam ended after the level stayed at full for 30 minutes or more.
     */
    private static final int FINISH_HEALTH_CHECK_FAIL = 12;
    private static final int FINISH_OHTER = 99;     // Others

    /**
     * No-value marker for test predictions and for BATTERY_CHECK_SUCCEED.
     */
    private static final int INVALID = -1;
    /**
     * Finish reason for a non-owner user or process: offState only stops the service.
     */
    private static final int INVALID_PROCESS = 98;

    private static final String IDD_ISPROVEACTIVE_PKG = "com.sonyericsson.idd.probe.android.idd.virtual.app_event";

    /**
     * Counters read only by iddMonthlyProbe and sent unchanged in the monthly report.
     */
    public static final String USING_PHONE_DURING_CHARGING_TIME_REPORT = "using_phone_during_charging_time_report";  // min
    public static final String FULL_CHARGED_TIME_PER_MONTH = "full_charged_time_per_month";  // min
    public static final String FIRST_TIME_TO_RECORD_LAST_RECOMMENDED_TIME = "first_time_to_record_last_recommended_time";
    public static final String LAST_RECOMMENDED_TIME = "last_recommended_time";
    public static final String DURING_CHARGING_GUIDE_NUM = "during_charging_guide_num";
    public static final String DURING_CHARGING_NOTIF_NUM = "during_charging_notif_num";
    public static final String DURING_CHARGING_NOTIF_TAP_NUM = "during_charging_notif_tap_num";
    public static final String RECOMMEND_NOTIF_NUM = "recommend_notif_num";
    public static final String RECOMMEND_NOTIF_TAP_NUM = "recommend_notif_tap_num";
    public static final String BATTERY_TIPS_OPEN_NUM = "battery_tips_open_num";
    /**
     * Exam outcome, sent once by iddFinishProbe: INVALID after plug-in, 0 when the learn time
     * changed, 1 when full was held 30 minutes, 2 when switched to normal holding or unplugged
     * during an Always exam.
     */
    public static final String BATTERY_CHECK_SUCCEED = "battery_check_succeed";
    /**
     * True until the first suspend of a session stores its start time; outofTermState and
     * iddFinishProbe set it back to true.
     */
    public static final String IS_FIRST_SUSPEND = "isFirstSuspend";

    public static final String EXTRA_APP_NAME = "extra_app_name";

    /**
     * Per-mode counts of started sessions, incremented by outofTermState and sent with every
     * finish report.
     */
    public static final String TOTAL_CHARGE_COUNT_BY_AUTO = "total_charge_count_by_auto";
    public static final String TOTAL_CHARGE_COUNT_BY_CUSTOM = "total_charge_count_by_custom";
    public static final String TOTAL_CHARGE_COUNT_FIXED_80_PCT = "total_charge_count_fixed_80_pct";
    public static final String TOTAL_CHARGE_COUNT_FIXED_90_PCT = "total_charge_count_fixed_90_pct";
    /**
     * Suspend minutes per mode, added up by getTotalSuspendTime from the matching _START
     * wall-clock times.
     */
    public static final String TOTAL_SUSPEND_BY_AUTO = "total_suspend_by_auto";
    public static final String TOTAL_SUSPEND_BY_CUSTOM = "total_suspend_by_custom";
    public static final String TOTAL_SUSPEND_BY_FIXED_80_PCT = "total_suspend_by_fixed_80_pct";
    public static final String TOTAL_SUSPEND_BY_FIXED_90_PCT = "total_suspend_by_fixed_90_pct";
    public static final String TOTAL_SUSPEND_BY_AUTO_START = "total_suspend_by_auto_start";
    public static final String TOTAL_SUSPEND_BY_CUSTOM_START = "total_suspend_by_custom_start";
    public static final String TOTAL_SUSPEND_BY_FIXED_80_PCT_START = "total_suspend_by_fixed_80_pct_start";
    public static final String TOTAL_SUSPEND_BY_FIXED_90_PCT_START = "total_suspend_by_fixed_90_pct_start";
    /**
     * Per-mode interrupt counters: notification taps and unplugs during a session.
     */
    public static final String TOTAL_INTERRUPT_BY_NOTIF_AUTO = "total_interrupt_by_notif_auto";
    public static final String TOTAL_INTERRUPT_BY_NOTIF_CUSTOM = "total_interrupt_by_notif_custom";
    public static final String TOTAL_INTERRUPT_BY_UNPLUG_AUTO = "total_interrupt_by_unplug_auto";
    public static final String TOTAL_INTERRUPT_BY_UNPLUG_CUSTOM = "total_interrupt_by_unplug_custom";

    /**
     * Read only for a log line in the dynamic receiver.
     */
    public static final String SYSFS_SMART_CHARGING_STATUS_NEW = "/sys/class/battchg_ext/smart_charging_status";

    /**
     * Level at or below which an Always-mode session may start the exam.
     */
    public static final int TRIGGER_HEALTH_CHECK_THRESHOLD = 35;

    /**
     * Arguments for setOffchargeAlways on boot.
     */
    public static final boolean ENABLE_ALWAYS_MODE = true;
    public static final boolean DISABLE_ALWAYS_MODE = false;

    /**
     * Limits for one pass: readStaticParameters overrides each default with its stored value, and
     * outofTermState may lower the minimum term in place.
     */
    private static class SmartChargeParams {
        public int staticMinSmartChargeTermMinute;
        public int staticChargeResumeTimeMinute;
        public int staticChargeResumeTimeMinuteW;
        public int staticChargeStopThreshold;
        public int staticChargeFullThreshold;

        public SmartChargeParams() {
            this.staticMinSmartChargeTermMinute = SmartChargeService.MIN_SMART_CHARGE_TERM_MINUTE;
            this.staticChargeResumeTimeMinute = CHARGE_RESUME_TIME_MINUTE;
            this.staticChargeResumeTimeMinuteW = CHARGE_RESUME_TIME_MINUTE_W;
            this.staticChargeStopThreshold = CHARGE_STOP_THRESHOLD;
            this.staticChargeFullThreshold = CHARGE_FULL_THRESHOLD;
        }
    }

    /**
     * Working times of one pass, in whole minutes: the *ElapsedMin fields use the elapsed-realtime
     * clock and currentTimeMin the wall clock. A new instance has firstPredictMode CIS and zero
     * times; the receiver loads stored values only for active states.
     */
    private static class SmartChargeVals {
        public long  elapsedTimeMin;
        public long  currentTimeMin;
        public long  pluggedTimeElapsedMin;
        public long  endTimeElapsedMin;
        public long  resumeTimeElapsedMin;
        public long  endTimeByAlarmElapsedMin;
        public long  resumeTimeByAlarmElapsedMin;
        public int predictMode;
        public long  firstEndTimeByAlarmElapsedMin;
        public int firstPredictMode;
        /**
         * True only when an alarm-clock change recalculated the alarm times in this pass; the
         * state handlers then end the session if the new times leave too little term.
         */
        public boolean updateAlarm;
        /**
         * Elapsed minute before which Auto refuses a new session after an unplug or tap.
         */
        public long  blockedTimeMin;
        public boolean isManual;
        public boolean isAuto;
        public boolean isAlways;
        public TimeRange timeRange;

        public SmartChargeVals() {
            this.elapsedTimeMin = 0;
            this.currentTimeMin = 0;
            this.pluggedTimeElapsedMin = 0;
            this.endTimeElapsedMin = 0;
            this.resumeTimeElapsedMin = 0;
            this.endTimeByAlarmElapsedMin = 0;
            this.resumeTimeByAlarmElapsedMin = 0;
            this.predictMode = 0;
            this.firstEndTimeByAlarmElapsedMin = 0;
            this.firstPredictMode = 0;
            this.updateAlarm = false;
            this.blockedTimeMin = 0;
            this.isManual = false;
            this.isAuto = true;
            this.isAlways = false;
            this.timeRange = new TimeRange();
        }
    }

    /**
     * Result of calcPredictByAlarm, which also stores it to preferences.
     */
    private static class AlarmCalcResult {
        public long endTimeByAlarmElapsedMin;
        public long resumeTimeByAlarmElapsedMin;
        public int predictMode;

        public AlarmCalcResult() {
            this.endTimeByAlarmElapsedMin = 0;
            this.resumeTimeByAlarmElapsedMin = 0;
            this.predictMode = 0;
        }
    }

    /**
     * Prediction with -1 meaning no data; readPredictionFromCIS fills it from the provider and
     * readPredictionFromSetting from the Custom range.
     */
    private static class PredictedResult {
        public int predictedId;
        public int cisVersion;
        public int predictedUnpluggedTime;
        public int latestAccuracy;
        public int avgResumeTime;

        public PredictedResult() {
            this.predictedId = -1;
            this.cisVersion = -1;
            this.predictedUnpluggedTime = -1;
            this.latestAccuracy = -1;
            this.avgResumeTime = -1;
        }
    }

    /**
     * Snapshot of the sticky battery broadcast taken by BatteryChangedUtil; int fields are -1 when
     * the extra is absent.
     */
    private static class BatteryChangedStatus {
        public int bmChargingStatus;
        public boolean bmCharging;
        public boolean bmPlugged;
        public int bmChargingLevel;
        public int bmChargingType;
    }

    /**
     * Custom-mode window in hours and minutes; a new instance holds the SettingsUtil default
     * hours.
     */
    public static class TimeRange {
        public int startHour;
        public int startMinute;
        public int endHour;
        public int endMinute;

        public TimeRange() {
            /* set default value */
            this.startHour = SettingsUtil.DEFAULT_STARTTIME;
            this.startMinute = 0;
            this.endHour = SettingsUtil.DEFAULT_ENDTIME;
            this.endMinute = 0;
        }
    }

    /**
     * Registered in onCreate and unregistered in onDestroy, so broadcasts reach the service only
     * while it runs.
     */
    BroadcastReceiver dynamicReceiver = new SmartChargeDynamicReceiver();
    BroadcastReceiver chUserDynamicReceiver = new SmartChargeChUserDynamicReceiver();
    /**
     * Handles battery changes, wake alarms, alarm-clock changes and time changes: it rebuilds the
     * session values from preferences and runs the handler of the stored state.
     */
    private class SmartChargeDynamicReceiver extends BroadcastReceiver {

        private static final String TAG = "SmartChargeDynamicReceiver";

        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            LogUtil.d("BatteryCare", TAG + ".onReceive() action = " + action);

            // A broadcast that finds the start guard set is dropped, and the guard is cleared so
            // the next broadcast is handled.
            if (mUnderOnStart) {
                LogUtil.d("BatteryCare", TAG, ": onStart process ongoing. Ignore this time.");
                mUnderOnStart = false;
                return;
            }

            // Receive Alarm Clock Change Action
            final boolean isAlarmClockAction = AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED.equals(action);
            final boolean isTimeOrTimezoneChanged = Intent.ACTION_TIME_CHANGED.equals(action) || Intent.ACTION_TIMEZONE_CHANGED.equals(action);

            SmartChargeVals val = new SmartChargeVals();

            SharedPreferences preference = getSharedPreferences("SmartChargeData", Context.MODE_PRIVATE);

            // mode 0: auto, 1: custom, 2: fixed
            final boolean isManual = SettingsUtil.getMode(mContext) == SettingsUtil.MODE_MANUAL;
            final boolean isAuto = SettingsUtil.getMode(mContext) == SettingsUtil.MODE_AUTO;
            final boolean isAlways = SettingsUtil.getMode(mContext) == SettingsUtil.MODE_ALWAYS;

            if (isManual) {
                val.timeRange = getTimeRange();
            }
            val.isManual = isManual;
            val.isAuto = isAuto;
            val.isAlways = isAlways;

            // A missing state reads as OFF, which stops the service below.
            int state = preference.getInt("smartChargeState", STATE_SC_OFF);

            LogUtil.d("BatteryCare", TAG, " smartChargeState(" + state + ")");

            final int testMode = preference.getInt("testmode", NON_TESTMODE);

            boolean isActivated = false;    // active or suspend or etc.
            if ((state == STATE_SC_IN_TERM) || (state == STATE_SC_STOP) || (state == STATE_SC_RESUME)) {
                isActivated = true;
            }

            // A running service whose stored state is OFF has nothing to follow, so it stops.
            if (state == STATE_SC_OFF) {
                LogUtil.d("BatteryCare", TAG, ": exit");
                stopSelf();
                return;
            }

            LogUtil.d("BatteryCare", TAG, ": [Read sysfs] (" + sysFsReader(SYSFS_SMART_CHARGING_STATUS_NEW) + ")");

            // Both clocks are floored to whole minutes: 125,999 ms of elapsed time gives 2.
            val.currentTimeMin = Calendar.getInstance().getTimeInMillis() / 60000;
            val.elapsedTimeMin = SystemClock.elapsedRealtime() / 60000;
            PrefUtil.applyValue(context, "elapsedTimeMin", val.elapsedTimeMin);

            SmartChargeParams param = readStaticParameters(preference);
            LogUtil.d("BatteryCare", TAG, ": MinTerm(" + param.staticMinSmartChargeTermMinute + "), ResumeTime(" + param.staticChargeResumeTimeMinute + "), ResumeTimeWireless(" + param.staticChargeResumeTimeMinuteW + ")");
            LogUtil.d("BatteryCare", TAG, ": StopTh(" + param.staticChargeStopThreshold + "), FullTh(" + param.staticChargeFullThreshold + ")");

            // In Custom mode the end time comes from the time range, so alarm-clock changes are
            // ignored.
            if (isManual) {
                if (isAlarmClockAction) {
                    LogUtil.d("BatteryCare", TAG, ": manual mode. ignore alarm");
                    return;
                }
            }

            // A session that is charging or waiting ends on a clock change only when
            // TimeUtil.isTimeOrTimezoneChanged reports one; the baseline is stored by
            // TimeUtil.storeTimeAndTimeZone at plug-in.
            if (isTimeOrTimezoneChanged) {
                // Check time change and then finish battery care
                if (testMode != CIS_TESTMODE) {
                    if (isActivated || state == STATE_SC_OUTOF_TERM) {
                        if (TimeUtil.isTimeOrTimezoneChanged(context)) {
                            setInterruptedToast(context);
                            PrefUtil.commitValue(context, "smartChargeState", STATE_SC_OFF);
                            offState(FINISH_TIMECHANGED);
                            return;
                        }
                    }
                }
            }

            // Session times are loaded only for IN_TERM, STOP and RESUME, and a missing plug time
            // defaults to now; for OUTOF_TERM and EXAM they stay 0.
            if (isActivated) {
                val.endTimeElapsedMin         = preference.getLong("endTimeElapsedMin", 0);
                val.resumeTimeElapsedMin      = preference.getLong("resumeTimeElapsedMin", 0);
                val.pluggedTimeElapsedMin     = preference.getLong("pluggedTimeElapsedMin", val.elapsedTimeMin);
                if (isAuto) {
                    val.endTimeByAlarmElapsedMin     = preference.getLong("endTimeByAlarmElapsedMin", 0);
                    val.resumeTimeByAlarmElapsedMin  = preference.getLong("resumeTimeByAlarmElapsedMin", 0);
                    val.firstEndTimeByAlarmElapsedMin = preference.getLong("firstEndTimeByAlarmElapsedMin", 0);
                    val.firstPredictMode          = preference.getInt("firstPredictMode", 0);
                }
            }

            // Auto keeps the mode that calcPredictByAlarm stored; Custom and Always are fixed.
            if (isManual) {
                val.predictMode = PREDICTMODE_MANUAL;
            } else if (isAuto) {
                val.predictMode = preference.getInt("predictMode", 0);
            } else if (isAlways) {
                val.predictMode = PREDICTMODE_ALWAYS;
            }

            // check Alarm Clock action
            if (isAuto) {
                // The alarm has come when the stored alarm end is at most one minute ahead, e.g.
                // end 1300 and now 1299. The end is then set to now, so selectEndTime reaches it
                // and resumeState finishes.
                boolean isActAlarm = isAlarmClockAction && (val.predictMode == PREDICTMODE_ALARM) && ((val.endTimeByAlarmElapsedMin - 1) <= val.elapsedTimeMin);

                if (isActAlarm) {
                    val.endTimeByAlarmElapsedMin = val.elapsedTimeMin;
                    LogUtil.d("BatteryCare", TAG, ": alarm time has come");
                }

                // Any other alarm-clock change during an active Auto session recalculates the
                // alarm end and resume times; updateAlarm tells the handlers to check whether the
                // new times leave enough term.
                if (isAlarmClockAction && isActAlarm == false && isActivated) {
                    AlarmCalcResult alarmResult = calcPredictByAlarm(context, val, param);
                    val.endTimeByAlarmElapsedMin = alarmResult.endTimeByAlarmElapsedMin;
                    val.resumeTimeByAlarmElapsedMin = alarmResult.resumeTimeByAlarmElapsedMin;
                    val.predictMode = alarmResult.predictMode;
                    val.updateAlarm = true;
                    updateNotif(context, SmartChargeNotifService.TYPE_DEFAULT);
                    LogUtil.d("BatteryCare", TAG, ": alarm updated. update notification an delete dialog");
                }
            } else if (isManual) {
                // Same one-minute tolerance for the Custom end time.
                if (val.predictMode == PREDICTMODE_MANUAL) {
                    if ((val.endTimeElapsedMin - 1) <= val.elapsedTimeMin) {
                        val.endTimeElapsedMin = val.elapsedTimeMin;
                        LogUtil.d("BatteryCare", TAG, ": manual end time has come");
                    }
                }
            }

            // States not listed here, such as INIT, take no action.
            switch (state) {
                case STATE_SC_OUTOF_TERM:
                    outofTermState(action, val, param);
                    break;
                case STATE_SC_IN_TERM:
                    inTermState(action, val, param);
                    break;
                case STATE_SC_STOP:
                    stopState(action, val, param);
                    break;
                case STATE_SC_RESUME:
                    resumeState(action, val, param);
                    break;
                case STATE_SC_EXAM:
                    healthCheckState(action, val, param);
                    break;
                // no default
            }
        }
    }

    /**
     * When the owner user goes to the background, any session ends without a finish report
     * (NOT_STARTED) and the service stops.
     */
    private class SmartChargeChUserDynamicReceiver extends BroadcastReceiver {

        private static final String TAG = "SmartChargeChUserDynamicReceiver";

        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            LogUtil.d("BatteryCare", TAG + ".onReceive()  action = " + action);

            if (Intent.ACTION_USER_BACKGROUND.equals(action)) {
                LogUtil.d("BatteryCare", TAG, ": [Detect  Owner process goes to background]");
                PrefUtil.commitValue(context, "smartChargeState", STATE_SC_OFF);
                offState(NOT_STARTED);
                stopSelf();
            }
        }
    }

    /**
     * Creates the charger wrapper and registers both receivers. ACTION_BATTERY_CHANGED is a sticky
     * broadcast, so the dynamic receiver gets the current battery state right after registration.
     */
    @Override
    public void onCreate() {
        super.onCreate();

        LogUtil.i("BatteryCare", TAG + ": Create");

        mICharger = new IAidlChargerWrapper();

        mContext = this;

        IntentFilter dynamicFilter = new IntentFilter();
        dynamicFilter.addAction(Intent.ACTION_BATTERY_CHANGED);
        dynamicFilter.addAction(SmartChargeService.ACTION_CALLED_FROM_ALARM);
        dynamicFilter.addAction(AlarmManager.ACTION_NEXT_ALARM_CLOCK_CHANGED);

        dynamicFilter.addAction(Intent.ACTION_TIME_CHANGED);
        dynamicFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        registerReceiver(dynamicReceiver, dynamicFilter, Context.RECEIVER_NOT_EXPORTED);

        IntentFilter userBackgroundFilter = new IntentFilter();
        userBackgroundFilter.addAction(Intent.ACTION_USER_BACKGROUND);
        // Registers receiver with RECEIVER_EXPORTED
        registerReceiver(chUserDynamicReceiver, userBackgroundFilter, Context.RECEIVER_EXPORTED);
    }

    /**
     * Entry point for plug, unplug, boot, settings and notification actions. Gates run first (week
     * mask, emergency mode, owner user, enabled flag), then each action is handled; a plug-in
     * stores OUTOF_TERM and runs outofTermState. Paths that end the session return
     * START_NOT_STICKY; the rest return START_STICKY, so the OS may restart a running session with
     * a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("BatteryCare", TAG + ".onStartCommand()");

        // Inserted to prevent onReceive() process bofore onStart process finish
        mUnderOnStart = true;

        SmartChargeVals val = new SmartChargeVals();

        SharedPreferences preference = getSharedPreferences("SmartChargeData", Context.MODE_PRIVATE);
        // Enabled unless stored otherwise; the settings command below can change it for this call.
        boolean isSmartCharge = preference.getBoolean("smartChargeEna", true);
        // mode 0: auto, 1: custom, 2: fixed
        final boolean isManual = SettingsUtil.getMode(mContext) == SettingsUtil.MODE_MANUAL;
        final boolean isAlways = SettingsUtil.getMode(mContext) == SettingsUtil.MODE_ALWAYS;
        final boolean isAuto = SettingsUtil.getMode(mContext) == SettingsUtil.MODE_AUTO;

        // 99(INIT) is used when no state has been stored yet, e.g. right after factory reset.
        int state = preference.getInt("smartChargeState", STATE_SC_INIT);

        if (isManual) {
            val.timeRange = getTimeRange();
        }

        // Set flag for updating notification
        val.isManual = isManual;
        val.isAuto = isAuto;
        val.isAlways = isAlways;

        // One Calendar gives both the wall-clock minutes and the week of year checked below.
        Calendar calendar = Calendar.getInstance();
        val.currentTimeMin = calendar.getTimeInMillis() / 60000;
        val.elapsedTimeMin = SystemClock.elapsedRealtime() / 60000;
        PrefUtil.applyValue(this, "elapsedTimeMin", val.elapsedTimeMin);

        // Intent is from OS/LMK
        if (intent == null) {
            LogUtil.w("BatteryCare", TAG + " : resumed by OS, smartChargeState=" + state);
            // A restart with state OFF stops at once; any other stored state keeps the service
            // running for the next broadcast.
            if (state == STATE_SC_OFF) {
                stopSelf();
                return Service.START_NOT_STICKY;
            }
        } else {
            String action = intent.getAction();
            LogUtil.i("BatteryCare", TAG + ": action = " + action);
            LogUtil.d("BatteryCare", TAG + ": state = " + state);

            final boolean isActionOnBoot = Intent.ACTION_BOOT_COMPLETED.equals(action);
            final boolean isActionSettings = ACTION_CALLED_FROM_SETTINGS.equals(action);

            boolean isActionPluggedIn = Intent.ACTION_POWER_CONNECTED.equals(action);
            boolean isActionUnplugged = Intent.ACTION_POWER_DISCONNECTED.equals(action);
            boolean isActionInterrupt = ACTION_SMARTCHARGE_INTERRUPTED.equals(action);
            boolean isActionInterruptBySettings = ACTION_SMARTCHARGE_INTERRUPTED_BY_SETTINGS.equals(action);
            boolean isActionChangeExamToAlways = ACTION_SMARTCHARGE_CHANGE_EXAM_TO_ALWAYS.equals(action);
            boolean isActionStartExamByOk = ACTION_SMARTCHARGE_START_EXAM_BY_OK.equals(action);

            // Taken from the state stored before this command; it chooses the finish reason for
            // disable and unplug.
            boolean isCharging = false;
            if (state == STATE_SC_IN_TERM
                || state == STATE_SC_STOP
                 || state == STATE_SC_RESUME
                 || state == STATE_SC_EXAM) {
                isCharging = true;
            }

            int weekMaskCount = preference.getInt("weekMaskCnt", 0);

            // Week Mask Processing from Factory reset
            if (state == STATE_SC_INIT || weekMaskCount > 0) {
                // Counts down the first-week Auto block; see updateWeekMask.
                updateWeekMask(this, preference, state, weekMaskCount);
            }

            // Action on BOOT
            if (isActionOnBoot) {
                // Emergency mode is read only on boot and stored; every other command exits early
                // while the stored flag is true.
                if (isEmergencyModeEnabled()) {
                    PrefUtil.commitValue(this, "emergencyModeEna", true);
                    LogUtil.i("BatteryCare", TAG, ": Emergency Mode is enabled. Do nothing, don't activate CIS.");
                    PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
                    stopSelf();
                    return Service.START_NOT_STICKY;
                } else {
                    PrefUtil.commitValue(this, "emergencyModeEna", false);
                }
            } else {
                boolean isEmergencyModeEna = preference.getBoolean("emergencyModeEna", false);
                if (isEmergencyModeEna) {
                    LogUtil.i("BatteryCare", TAG, ": EmergencyMode=(" + isEmergencyModeEna + "). Then do nothing and exit.");
                    stopSelf();
                    return Service.START_NOT_STICKY;
                }
            }

            // Runs only when the current user is the owner (id 0) and this process belongs to the
            // owner; otherwise the state is set to OFF and offState stops the service with no
            // report.
            int currentUser = ActivityManagerHelper.getCurrentUser();
            boolean isOwnerProcess = UserHandleHelper.isOwner(UserHandleHelper.getUserHandle(UserHandleHelper.myUserId()));
            LogUtil.d("BatteryCare", TAG, ": currenetUserID(" + currentUser + "), isOwnerProcess(" + isOwnerProcess + ")");
            if ((currentUser == OWNER_ID) && isOwnerProcess) {
                LogUtil.d("BatteryCare", TAG, ": Full function can work");
            } else {
                PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
                offState(INVALID_PROCESS);
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            SmartChargeParams param = readStaticParameters(preference);
            LogUtil.d("BatteryCare", TAG, ": MinTerm(" + param.staticMinSmartChargeTermMinute + "), ResumeTime(" + param.staticChargeResumeTimeMinute + "), ResumeTimeWireless(" + param.staticChargeResumeTimeMinuteW + ")");
            LogUtil.d("BatteryCare", TAG, ": StopTh(" + param.staticChargeStopThreshold + "), FullTh(" + param.staticChargeFullThreshold + ")");

            final int testMode = preference.getInt("testmode", NON_TESTMODE);

            // Read detailed status through BroadCast after it arrives state change
            BatteryChangedUtil bchangedUtil = new BatteryChangedUtil();
            BatteryChangedStatus bmStatus = bchangedUtil.status();

            // On boot the elapsed clock starts again, so every stored elapsed-minute value is
            // dropped and the state goes to OFF. The charger is activated and told whether Always
            // mode holds at the stop level, and the term and resume times from MiscUtil are
            // stored.
            if (isActionOnBoot) {
                LogUtil.i("BatteryCare", TAG + "IAidlChargerWrapper isActionOnBoot " + isActionOnBoot);
                PrefUtil.commitValue(this, "isOwnerForeground", true);
                mICharger.SmartChargeActivate();

                int offsetPercent = SettingsUtil.getStopLevelThreshold(this);
                LogUtil.i("BatteryCare", TAG + "IAidlChargerWrapper isAlways " + isAlways);
                if ((isSmartCharge == true) && (isAlways == true)) {
                    mICharger.setOffchargeAlways(ENABLE_ALWAYS_MODE, offsetPercent);
                } else {
                    mICharger.setOffchargeAlways(DISABLE_ALWAYS_MODE, offsetPercent);
                }

                // init notification
                initNotif(this);
                forgetValues();
                forgetResults();
                LearningIntentService.resetLearningCount(this);
                LearningIntentService.resetLearningCancelCount(this);
                PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
                PrefUtil.applyValue(this, "staticMinSmartChargeTermMinute", MiscUtil.getMinimumTime(this));
                PrefUtil.applyValue(this, "staticChargeResumeTimeMinute", MiscUtil.getResumeTime(this));
                LogUtil.writeFile(this, TAG, ": Local logging initialized.", false);   // local logging
                // The start of the recommendation period is stamped only while the flag is unset,
                // so the first 30-day check counts from that boot.
                if (PrefUtil.getValue(this, FIRST_TIME_TO_RECORD_LAST_RECOMMENDED_TIME, true)) {
                    PrefUtil.commitValue(this, FIRST_TIME_TO_RECORD_LAST_RECOMMENDED_TIME, false);
                    PrefUtil.commitValue(this, LAST_RECOMMENDED_TIME, new Date().getTime());
                }
                // The local copy changes too, so the checks below treat the boot as having no
                // session.
                state = STATE_SC_OFF;
            }

            if (isActionOnBoot) {
                // Do nothing
            } else if (isActionPluggedIn) {
                // Each Auto plug-in starts from the 240-minute term, and outofTermState may lower
                // it to 120 for fast charging; test modes keep the stored value.
                if (isAuto && testMode == NON_TESTMODE) {
                    MIN_SMART_CHARGE_TERM_MINUTE = MIN_SMART_CHARGE_TERM_MINUTE_LOW_POWER;
                    param.staticMinSmartChargeTermMinute = MIN_SMART_CHARGE_TERM_MINUTE_LOW_POWER;
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putInt("staticMinSmartChargeTermMinute", MIN_SMART_CHARGE_TERM_MINUTE);
                    editor.commit();
                    LogUtil.d("BatteryCare", " testMode=" + testMode + " reset staticMinSmartChargeTermMinute=" + MIN_SMART_CHARGE_TERM_MINUTE);
                }

                // The prediction service is started on every plug-in, in every mode.
                startIntelligentService();
                LogUtil.i("BatteryCare", TAG, ": Connected. activate CIS.");
                PrefUtil.commitValue(this, "bmChargingType", bmStatus.bmChargingType);
                // Clears the exam outcome so iddFinishProbe reports it only if this session sets
                // it.
                PrefUtil.commitValue(this, BATTERY_CHECK_SUCCEED, INVALID);
                deleteDialog(this, INTERRUPT_DIALOG);
                deleteNotif(this, SmartChargeNotifService.TYPE_DISCONNECTED);
                deleteNotif(this, SmartChargeNotifService.TYPE_ALWAYS_EXAM_CHARGING_REMOVE);
            }

            if (isActionSettings) {
                // A null command changes nothing; any non-null command other than
                // COMMAND_SETTING_ENABLED disables the feature.
                String command = intent.getStringExtra(EXTRA_COMMAND);
                if (command != null) {
                    isSmartCharge = command.equals(COMMAND_SETTING_ENABLED);

                    PrefUtil.commitValue(this, "smartChargeEna", isSmartCharge);
                    LogUtil.i("BatteryCare", TAG, ": isActionSettings(true) -> smartChargeEna(" + isSmartCharge + ")");
                    iddSettingProbe(isSmartCharge, testMode, isManual, false, false);
                }
            }

            if (isActionInterruptBySettings) {
                String command = intent.getStringExtra(EXTRA_COMMAND);
                if (command != null) {
                    if (command.equals("start")) {
                        PrefUtil.commitValue(this, "startchanged", preference.getInt("startchanged", 0) + 1);
                    } else if (command.equals("end")) {
                        PrefUtil.commitValue(this, "endchanged", preference.getInt("endchanged", 0) + 1);
                    } else if (command.equals("mode")) {
                        iddSettingProbe(isSmartCharge, testMode, isManual, false, true);
                    } else if (command.equals("stop")) {
                        PrefUtil.commitValue(this, "stopchanged", preference.getInt("stopchanged", 0) + 1);
                    }
                }
            }

            // A new week of year sends the weekly setting report and zeroes the start and end
            // change counters; "stopchanged" is not reset here.
            int prevWeek = PrefUtil.getValue(this, "weekOfYear", 0);
            int thisWeek = calendar.get(Calendar.WEEK_OF_YEAR);

            if (prevWeek != thisWeek) {
                iddSettingProbe(isSmartCharge, testMode, isManual, true, false);
                PrefUtil.applyValue(this, "weekOfYear", thisWeek);
                PrefUtil.applyValue(this, "startchanged", 0);
                PrefUtil.applyValue(this, "endchanged", 0);
            }

            // disable
            if (isSmartCharge == false) {
                // Reported as FINISH_SWOFF only when a session was charging; otherwise no report
                // is sent.
                int finReason = NOT_STARTED;
                if (isCharging) {
                    finReason = FINISH_SWOFF;
                }
                PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
                forgetValues();
                offState(finReason);
                stopSelf();
                return Service.START_NOT_STICKY;
            }

            // unplugged
            if (isActionUnplugged) {
                deleteDialog(this, DELETE_EXAM_DIALOG);

                int finReason = NOT_STARTED;
                // An unplug during an active session counts as an interrupt. In Auto it also
                // blocks a new session until the old end time, so a replug before then does not
                // restart care.
                if (isCharging) {
                    if (isAuto) {
                        addTotalInterruptByUnplug(TOTAL_INTERRUPT_BY_UNPLUG_AUTO);
                    } else if (isManual) {
                        addTotalInterruptByUnplug(TOTAL_INTERRUPT_BY_UNPLUG_CUSTOM);
                    }

                    if (isAuto) {
                        val.blockedTimeMin = preference.getLong("endTimeElapsedMin", 0);
                        PrefUtil.applyValue(this, "blockedTimeMin", val.blockedTimeMin);
                        LogUtil.i("BatteryCare", TAG, ": Block Battery cared charging. Current (" + val.elapsedTimeMin + ") min, block until (" + val.blockedTimeMin + ")min");
                    }
                    // IN_TERM means charging was never suspended, reported as
                    // FINISH_UNPLUGGED_BEFORE_STOP. After a suspend, Always mode marks a running
                    // exam for a fresh start, and the other modes show the interrupt dialog, or a
                    // notification while isGameEnhancerActive is true.
                    if (state == STATE_SC_IN_TERM) {
                        finReason = FINISH_UNPLUGGED_BEFORE_STOP;
                    } else {
                        if (isAlways) {
                            int curState = PrefUtil.getValue(this, "smartChargeState", STATE_SC_OFF);
                            if (curState == STATE_SC_EXAM) {
                                PrefUtil.commitValue(this, IS_FIRST_TIME_TO_FULL_THRESHOLD, true);
                            }
                        } else {
                            if (ApplicationUtil.isGameEnhancerActive(this)) {
                                setNotif(this, SmartChargeNotifService.TYPE_DISCONNECTED);
                            } else {
                                setDialog(this, INTERRUPT_DIALOG);
                            }
                        }
                        finReason = FINISH_UNPLUGGED;
                    }
                }

                finReason = (state == STATE_SC_EXAM) ? FINISH_UNPLUGGED : finReason;

                final int curFullChargedTimePerMonth = PrefUtil.getValue(mContext, FULL_CHARGED_TIME_PER_MONTH, 0);
                int fullChargedTimePerMonth = curFullChargedTimePerMonth;
                int diff = 0;

                // Minutes spent at full are added to the monthly total only when unplugged at
                // full: begin_full_time 40 minutes ago adds 40, and a negative span adds nothing.
                if (bmStatus.bmChargingLevel >= CHARGE_FULL_THRESHOLD) {
                    int fullChargedDuration = (int) ((SystemClock.elapsedRealtime() - PrefUtil.getValue(mContext, "begin_full_time", 0L)) / (60 * 1000));    // 60 * 1000 is to transfer mesc to min
                    if (fullChargedDuration >= 0) {
                        diff = fullChargedDuration;
                        fullChargedTimePerMonth = curFullChargedTimePerMonth + diff;
                        PrefUtil.commitValue(mContext, FULL_CHARGED_TIME_PER_MONTH, fullChargedTimePerMonth);
                    }
                }

                // Milliseconds since the last recommendation, floored to whole days; a clock set
                // back restarts the period at now with 0 days.
                long daysSinceLastRecommended = new Date().getTime() - PrefUtil.getValue(this, LAST_RECOMMENDED_TIME, 0L);
                if (daysSinceLastRecommended < 0) {
                    PrefUtil.applyValue(this, LAST_RECOMMENDED_TIME, new Date().getTime());
                    daysSinceLastRecommended = 0;
                } else {
                    daysSinceLastRecommended = daysSinceLastRecommended / (1000 * 60 * 60 * 24);
                }

                // The default bar is 240 x 30 = 7200 minutes at full; UI_TESTMODE uses 5.
                int threshold = (testMode == UI_TESTMODE) ? FULL_CHARGED_TIME_PER_MONTH_THRESHOLD_FOR_TEST : FULL_CHARGED_TIME_PER_MONTH_THRESHOLD * FULL_CHARGED_TIME_RECOMMENDATION_DAY_THRESHOLD;
                final int MAX_SHOW_NUMBER_RECOMMND = 3;

                int notifi_show = PrefUtil.getValue(this, SHOW_NOTIFI_NUMBER, 0);
                // Once 30 days have passed, an Auto user over the bar gets the recommendation
                // while SHOW_NOTIFI_NUMBER is below 3, the monthly report may be sent, and the
                // period and the monthly total restart.
                final boolean month_op = daysSinceLastRecommended >= FULL_CHARGED_TIME_RECOMMENDATION_DAY_THRESHOLD;
                if (month_op && SettingsUtil.isSupportRecomNotifi()) {
                    if ((notifi_show < MAX_SHOW_NUMBER_RECOMMND) && (fullChargedTimePerMonth >= threshold) && isAuto) {
                        showRecommendednotifi();
                        PrefUtil.commitValue(mContext, SHOW_NOTIFI_NUMBER, notifi_show + 1);
                    }

                    if (SettingsUtil.isSupportBatteryTipsNotifi()) {
                        iddMonthlyProbe(fullChargedTimePerMonth);
                    }

                    PrefUtil.applyValue(mContext, LAST_RECOMMENDED_TIME, new Date().getTime());
                    PrefUtil.applyValue(mContext, FULL_CHARGED_TIME_PER_MONTH, 0);
                }

                // Test mode 11 shows the recommendation on every unplug, still capped at 3.
                if (testMode == 11 && notifi_show < MAX_SHOW_NUMBER_RECOMMND) {
                    showRecommendednotifi();
                    PrefUtil.commitValue(mContext, SHOW_NOTIFI_NUMBER, notifi_show + 1);
                }
                // The report runs before the state is set to OFF because iddUnpluggedProbe checks
                // the stored state for a running exam.
                iddUnpluggedProbe(preference, val, bmStatus.bmChargingLevel, testMode, isManual, month_op, diff);
                PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
                offState(finReason);
                return Service.START_NOT_STICKY;
            }

            // already stopped, no charging
            if (isActionOnBoot) {
                // A boot while not charging ends here; a boot while charging goes on to the
                // plug-in check below, which restarts care only outside Auto.
                if (bmStatus.bmCharging == false) {
                    PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
                    offState(NOT_STARTED);
                    return Service.START_NOT_STICKY;
                }
            }

            // interrupt
            if (isActionInterrupt) {
                LogUtil.i("BatteryCare", TAG, ": Notification has been tapped! Goto OFF state and finish");
                setInterruptedToast(this);
                if (isAuto) {
                    val.blockedTimeMin = preference.getLong("endTimeElapsedMin", 0);
                    PrefUtil.applyValue(this, "blockedTimeMin", val.blockedTimeMin);
                    LogUtil.d("BatteryCare", TAG, ": Block Battery cared charging. Current (" + val.elapsedTimeMin + ") min, block until (" + val.blockedTimeMin + ")min");
                }
                PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
                if (isAuto) {
                    addTotalInterruptByNotif(TOTAL_INTERRUPT_BY_NOTIF_AUTO);
                } else if (isManual) {
                    addTotalInterruptByNotif(TOTAL_INTERRUPT_BY_NOTIF_CUSTOM);
                }

                offState(FINISH_TAPNOTIF);
                return Service.START_NOT_STICKY;
            }

            if (isActionChangeExamToAlways) {
                int notifState = preference.getInt("notifState", SmartChargeNotifService.STATE_NOTIF_OFF);
                // A level above the stop level goes straight to STOP, otherwise IN_TERM charges
                // toward it: stop level 80 at level 85 gives STOP.
                int target_state = bmStatus.bmChargingLevel > SettingsUtil.getStopLevelThreshold(this) ? STATE_SC_STOP : STATE_SC_IN_TERM;
                // notification type follows the target state
                if (notifState == SmartChargeNotifService.STATE_NOTIF_ON) {
                    updateNotif(mContext, target_state);
                } else if (notifState == SmartChargeNotifService.STATE_NOTIF_OFF) {
                    setNotif(mContext, target_state);
                }
                // 2 records that the exam was switched to normal holding.
                PrefUtil.commitValue(this, BATTERY_CHECK_SUCCEED, 2);

                if (target_state == STATE_SC_STOP) {
                    PrefUtil.applyValue(this, "suspendBeginTimeElapsedMin", val.elapsedTimeMin);
                    PrefUtil.commitValue(this, "smartChargeState", target_state);
                    stopState(action, val, param);
                } else {
                    PrefUtil.commitValue(this, "smartChargeState", target_state);
                    inTermState(action, val, param);
                }
            }

            // changed setting or time
            if (isActionInterruptBySettings && (isCharging || state == STATE_SC_OUTOF_TERM)) {
                LogUtil.i("BatteryCare", TAG, ": Setting Mode or time is changed. Goto OFF state and finish");
                PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
                if (isCharging) {
                    setInterruptedToast(this);
                    offState(FINISH_SETCHANGED);
                } else {
                    offState(NOT_STARTED);
                }
                return Service.START_NOT_STICKY;
            }

            // plugged in
            if (isActionPluggedIn || (isActionOnBoot && bmStatus.bmCharging && !isAuto)) {    // do not restart when boot in Auto mode
                // A session that ends before outofTermState stores a prediction then reports -1.
                forgetResults();

                val.pluggedTimeElapsedMin = val.elapsedTimeMin;
                PrefUtil.applyValue(this, "pluggedTimeElapsedMin", val.pluggedTimeElapsedMin);
                // -1 means the session never resumed; iddUnpluggedProbe then falls back to
                // "predictMode".
                PrefUtil.applyValue(this, "predictModeOnResume", -1);

                // Baseline for the clock-change check in the dynamic receiver.
                TimeUtil.storeTimeAndTimeZone(this);

                int resetBlock = preference.getInt("resetBlockFlag", 0);
                // Test hooks: UI and CIS test modes always clear the block, NORMAL clears it only
                // when "resetBlockFlag" is 1, and flag value 2 clears it in every mode without
                // being reset.
                if ((testMode >= UI_TESTMODE) || (testMode != NON_TESTMODE && resetBlock == 1)) {
                    PrefUtil.applyValue(this, "blockedTimeMin", 0L);
                    PrefUtil.applyValue(this, "resetBlockFlag", 0);
                    LogUtil.d("BatteryCare", TAG + " [TESTMODE] reset blocked term done.");
                }
                if (resetBlock == 2) {
                    PrefUtil.applyValue(this, "blockedTimeMin", 0L);
                    LogUtil.d("BatteryCare", TAG + " resetBlock is set 2, then always reset");
                }

                // already full charged
                int finReason = NOT_STARTED;
                // Exact equality with the full threshold ends the plug-in at once; FINISH_FULL is
                // reported only when the previous state was STOP or RESUME.
                if (bmStatus.bmChargingLevel == param.staticChargeFullThreshold) {
                    LogUtil.d("BatteryCare", TAG + ": full charged when plugged.");
                    PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
                    finReason = (state == STATE_SC_STOP || state == STATE_SC_RESUME) ? FINISH_FULL : NOT_STARTED;
                    offState(finReason);
                    return Service.START_NOT_STICKY;
                }

                // is under battery-care OFF term when plugged
                val.blockedTimeMin = preference.getLong("blockedTimeMin", 0);
                LogUtil.d("BatteryCare", TAG, ": current(" + val.elapsedTimeMin + "), blockedTimeMin(" + val.blockedTimeMin + ")");

                // Auto refuses a new session until the block from an earlier unplug or tap runs
                // out, e.g. block 1300 and now 1150.
                if (isAuto && val.elapsedTimeMin < val.blockedTimeMin) {
                    LogUtil.d("BatteryCare", TAG + ": [Blocked] term when plugged, no battery care charging. ");
                    PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
                    finReason = NOT_STARTED;
                    offState(finReason);
                    return Service.START_NOT_STICKY;
                }

                // The state is stored before outofTermState so that broadcasts from now on find
                // OUTOF_TERM.
                PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OUTOF_TERM);
                outofTermState(action, val, param);
            }
        }
        // Reached only when no branch above returned; an earlier return leaves the guard set until
        // the receiver drops one broadcast.
        mUnderOnStart = false;    // release the onStart guard
        return Service.START_STICKY;
    }

    /**
     * Starts the recommendation notification without heads-up.
     */
    private void showRecommendednotifi() {
        notifHelper(mContext, SmartChargeNotifService.COMMAND_SET, SmartChargeNotifService.TYPE_RECOMMENDED_NOTIFI, false);
    }

    /**
     * Unregisters both receivers and drops pending handler callbacks; the stored state stays, so a
     * later start or an OS restart sees it.
     */
    @Override
    public void onDestroy() {
        LogUtil.i("BatteryCare", TAG + ": Destroy");

        unregisterReceiver(dynamicReceiver);
        unregisterReceiver(chUserDynamicReceiver);

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
            handler = null;
            LogUtil.i("BatteryCare", TAG + ": removeCallbacksAndMessages");
        }

        SharedPreferences preference = getSharedPreferences("SmartChargeData", Context.MODE_PRIVATE);
        LogUtil.d("BatteryCare", TAG + ".onDestroy(), smartChargeState(" + preference.getInt("smartChargeState", STATE_SC_OFF) + ")");

        super.onDestroy();
    }

    /**
     * Started service only; binding returns no interface.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Decides whether a session starts. It stores the prediction and the end and resume times
     * derived from it, picks the predict mode and applies the start rules: term length, accuracy,
     * the first-week block and PC USB. On success it counts the start and moves to IN_TERM, STOP
     * or EXAM; on failure it stores OFF and ends with no report.
     */
    private void outofTermState(String action, SmartChargeVals val, SmartChargeParams param) {
        LogUtil.i("BatteryCare", TAG, ": [STATE] outofTerm State. mode: " + SettingsUtil.getMode(this));

        BatteryChangedUtil bchangedUtil = new BatteryChangedUtil();
        BatteryChangedStatus bmStatus = bchangedUtil.status();

        // Stored for calcPredictByAlarm, which picks the wireless resume time from it.
        PrefUtil.commitValue(this, "bmChargingType", bmStatus.bmChargingType);

        // A level at or above full ends here with no report.
        if (bmStatus.bmChargingLevel >= param.staticChargeFullThreshold) {
            LogUtil.d("BatteryCare", TAG, ": full charged!  goto OFF state and finish");
            PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
            offState(NOT_STARTED);
            return;
        }

        boolean isSmartChargeTerm = false;
        PredictedResult result;

        // Custom reads the window from settings; Auto and Always query the provider, and Always
        // starts whatever the result.
        if (val.isManual) {
            result = readPredictionFromSetting(val);
        } else {
            result = readPredictionFromCIS();
        }

        SharedPreferences preference = getSharedPreferences("SmartChargeData", Context.MODE_PRIVATE);
        if (val.isAuto) {
                // Fast charging lowers the minimum term to 120 for this session and stores it, so
                // the receiver's readStaticParameters also sees 120 until the next Auto plug-in
                // resets it.
                if (mICharger.isDecentCharging()) {
                    MIN_SMART_CHARGE_TERM_MINUTE = MIN_SMART_CHARGE_TERM_MINUTE_HIGH_POWER;
                    param.staticMinSmartChargeTermMinute = MIN_SMART_CHARGE_TERM_MINUTE_HIGH_POWER;
                    SharedPreferences.Editor editor = preference.edit();
                    editor.putInt("staticMinSmartChargeTermMinute", MIN_SMART_CHARGE_TERM_MINUTE);
                    editor.commit();
                }

            LogUtil.d("BatteryCare",
                    TAG + " GetChargerType = " + mICharger.getChargerType()
                    + " IsPDCharerUsed = " + mICharger.isPDCharerUsed()
                    + " GetChargerPower = " + mICharger.getChargerPower()
                    + " IsFastestCharging = " + mICharger.isFastestCharging()
                    + " IsDecentCharging = " + mICharger.isDecentCharging()
                    + " minSmartChargeTermMinute=" + MIN_SMART_CHARGE_TERM_MINUTE
            );
        }

        int testMode = preference.getInt("testmode", NON_TESTMODE);

        // NORMAL and UI test modes replace the provider result with stored test values, -1 when
        // missing.
        if (val.isAuto && (testMode == NORMAL_TESTMODE || testMode == UI_TESTMODE)) {
            // read test value
            result.predictedUnpluggedTime = preference.getInt("testPredictedUnpluggedTime", INVALID);
            result.latestAccuracy = preference.getInt("testLatestAccuracy", INVALID);
            LogUtil.d("BatteryCare", TAG + ": [TESTMODE] set TEST parameter instead of CIS result");
        }

        // truncate so that the predicted end falls on a 10-minute boundary
        if (val.isAuto) {
            // At minute 37 a prediction of 250 gives 287, remainder 7, so 243; the end then falls
            // 280 minutes after the hour began, at minute 40.
            int curMinute = Calendar.getInstance().get(Calendar.MINUTE);
            int value = curMinute + result.predictedUnpluggedTime;
            int predictedUnpluggedTimeTruncate = value - (value / 10) * 10;
            LogUtil.d("BatteryCare", TAG + ": predict is truncated from " + result.predictedUnpluggedTime);
            result.predictedUnpluggedTime = result.predictedUnpluggedTime - predictedUnpluggedTimeTruncate;
            LogUtil.d("BatteryCare", TAG + ": to " + result.predictedUnpluggedTime);
        }

        PrefUtil.applyValue(this, "predictedUnpluggedTime", result.predictedUnpluggedTime);
        PrefUtil.applyValue(this, "latestAccuracy", result.latestAccuracy);
        LogUtil.d("BatteryCare", TAG, ": predictedUnpluggedTime(" + result.predictedUnpluggedTime + "), " + "latestAccuracy(" + result.latestAccuracy + ")");

        // End and resume use the elapsed clock: now 1000 and prediction 243 give end 1243 and,
        // wired, resume 1193.
        val.endTimeElapsedMin = val.elapsedTimeMin + result.predictedUnpluggedTime;
        // +++ Resume Time setting
        int selectedResumeTime = (bmStatus.bmChargingType == BatteryManager.BATTERY_PLUGGED_WIRELESS) ? param.staticChargeResumeTimeMinuteW : param.staticChargeResumeTimeMinute;
        val.resumeTimeElapsedMin = val.endTimeElapsedMin - selectedResumeTime;
        LogUtil.d("BatteryCare", TAG, ": selected ResumeTime = " + selectedResumeTime);
        // --- Resume Time setting
        PrefUtil.applyValue(this, "endTimeElapsedMin", val.endTimeElapsedMin);
        PrefUtil.applyValue(this, "resumeTimeElapsedMin", val.resumeTimeElapsedMin);

        // predict and calculate next term
        if (val.isManual) {
            val.predictMode = PREDICTMODE_MANUAL;
        } else if (val.isAuto) {

            // For a new session val has firstPredictMode CIS and first alarm end 0, so an alarm
            // before the CIS end switches to ALARM at the alarm time; otherwise the mode stays
            // CIS.
            AlarmCalcResult alarmResult = calcPredictByAlarm(this, val, param);
            val.endTimeByAlarmElapsedMin = alarmResult.endTimeByAlarmElapsedMin;
            val.resumeTimeByAlarmElapsedMin = alarmResult.resumeTimeByAlarmElapsedMin;
            val.predictMode = alarmResult.predictMode;
            val.updateAlarm = false;
        } else if (val.isAlways) {
            val.predictMode = PREDICTMODE_ALWAYS;
        }

        // Check condition to start battery-care charging 
        if (val.predictMode == PREDICTMODE_MANUAL) {
            isSmartChargeTerm = true;    // start it anyway
        } else {
            // CIS mode needs both a long enough prediction and the accuracy: 243 minutes at 75%
            // passes a 240-minute term, and 230 minutes does not.
            if (val.predictMode == PREDICTMODE_CIS) {
                isSmartChargeTerm = ((result.predictedUnpluggedTime >= param.staticMinSmartChargeTermMinute) && (result.latestAccuracy >= LERNING_ACCURASY_THRESHOLD));
                LogUtil.d("BatteryCare",
                        TAG + " result.predictedUnpluggedTime=" + result.predictedUnpluggedTime + " result.latestAccuracy=" + result.latestAccuracy);
            } else if (val.predictMode == PREDICTMODE_ALWAYS) {
                isSmartChargeTerm = true;
            } else {
                // ALARM mode measures the term from now to the alarm, with the same accuracy rule.
                isSmartChargeTerm = ((val.endTimeByAlarmElapsedMin - val.elapsedTimeMin) >= param.staticMinSmartChargeTermMinute) && (result.latestAccuracy >= LERNING_ACCURASY_THRESHOLD);
            }
        }

        LogUtil.d("BatteryCare",
                TAG + " param.staticMinSmartChargeTermMinute=" + param.staticMinSmartChargeTermMinute + " val.predictMode=" + val.predictMode + " isSmartChargeTerm=" + isSmartChargeTerm);

        int weekMaskCount = preference.getInt("weekMaskCnt", 0);
        // During the first week after the INIT start, Auto starts nothing outside NORMAL and UI
        // test modes.
        if ((weekMaskCount > 0) && (val.isAuto) && (testMode != NORMAL_TESTMODE) && (testMode != UI_TESTMODE)) {
            LogUtil.d("BatteryCare", TAG, ": BEFORE one week, then  do not start (" + weekMaskCount + ")");
            isSmartChargeTerm = false;
        }

        // suppress PC+USB charging
        final boolean isPC = (bmStatus.bmChargingType == BatteryManager.BATTERY_PLUGGED_USB);
        int pcusbmode = preference.getInt("pcusbmode", 0);

        LogUtil.d("BatteryCare", TAG, ": isPC(" + isPC + "), pcusbmode(" + pcusbmode + ")");

        // Plain USB counts as a PC; a non-zero "pcusbmode" allows it, and Always mode is never
        // held back.
        if (isPC && (pcusbmode == 0) && (val.isAlways != true)) {    // 0: no charge
            LogUtil.d("BatteryCare", TAG, ": PC USB. Don't activate smartcharge.");
            isSmartChargeTerm = false;    // do not start
        }

        if (!isSmartChargeTerm) {
            LogUtil.d("BatteryCare", TAG, ": not fulfill the condition to start Battery Care. goto OFF state and finish.");
            PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
            offState(NOT_STARTED);
            return;
        }

        // charge count
        final int mode = SettingsUtil.getMode(mContext);
        if (mode == SettingsUtil.MODE_AUTO) {
            addTotalChargeCountByTag(TOTAL_CHARGE_COUNT_BY_AUTO);
        } else if (mode == SettingsUtil.MODE_MANUAL) {
            addTotalChargeCountByTag(TOTAL_CHARGE_COUNT_BY_CUSTOM);
        } else if (mode == SettingsUtil.MODE_ALWAYS) {
            if (SettingsUtil.getStopLevelType(mContext) == 0) {
                addTotalChargeCountByTag(TOTAL_CHARGE_COUNT_FIXED_80_PCT);
            } else if (SettingsUtil.getStopLevelType(mContext) == 1) {
                addTotalChargeCountByTag(TOTAL_CHARGE_COUNT_FIXED_90_PCT);
            }
        }
        // Lets stopState record the first suspend start of this session.
        PrefUtil.commitValue(this, IS_FIRST_SUSPEND, true);

        // The first plan is kept so that a later alarm change can only move the end earlier than
        // it; see calcPredictByAlarm.
        val.firstPredictMode = val.predictMode;
        val.firstEndTimeByAlarmElapsedMin = val.endTimeByAlarmElapsedMin;
        PrefUtil.applyValue(this, "firstPredictMode", val.firstPredictMode);
        PrefUtil.applyValue(this, "firstEndTimeByAlarmElapsedMin", val.firstEndTimeByAlarmElapsedMin);

        if (val.isAlways != true) {
            setNotif(this, SmartChargeNotifService.TYPE_DEFAULT);
        } else {
            LogUtil.d("BatteryCare", TAG, " outofTermState: show notifi for always mode");
            // Always mode starts the exam when the last learn day is 30 or more days ago or
            // negative, the level is at most 35 (any level in UI_TESTMODE), the charger is plugged
            // and exam removal is off. Otherwise it shows the normal notification, or shows the
            // above-target one and suspends at once.
            int lastLearnDays = MisctaUtil.getDaysFromLastLearnDay(this);
            bchangedUtil = new BatteryChangedUtil();
            BatteryChangedStatus bmStatus1 = bchangedUtil.status();
            boolean isNeedRemoveExamCharging = SettingsUtil.isNeedRemoveExamCharging();
            LogUtil.d("BatteryCare", TAG, " isNeedRemoveExamCharging: " + isNeedRemoveExamCharging);
            if (((lastLearnDays >= 30) || (lastLearnDays < 0)) &&
                    ((bmStatus1.bmChargingLevel <= TRIGGER_HEALTH_CHECK_THRESHOLD) || (testMode == UI_TESTMODE)) &&
                    bmStatus1.bmPlugged && isNeedRemoveExamCharging == false) {

                // record trigger time
                PrefUtil.commitValue(mContext, "lastLearnTime", MisctaUtil.getLastLearnTime());
                // record exam showing
                int showExamAgainFlag = PrefUtil.getValue(mContext, "showExamAgainFlag", 1);
                // Flag 1, the default, shows the dialog with a quiet notification; other values
                // skip the dialog and post a heads-up notification.
                if (showExamAgainFlag == 1) {
                    setExamChargingDialog(this);
                    setNotifByExam(this, SmartChargeNotifService.TYPE_ALWAYS_EXAM_CHARGING, false);
                } else {
                    setNotifByExam(this, SmartChargeNotifService.TYPE_ALWAYS_EXAM_CHARGING, true);
                }
                PrefUtil.commitValue(mContext, "smartChargeState", STATE_SC_EXAM);
                healthCheckState(action, val, param);
                return;
            } else if (bmStatus1.bmChargingLevel <= SettingsUtil.getStopLevelThreshold(this) && bmStatus1.bmPlugged) {
                // behave like as Auto
                setNotif(this, SmartChargeNotifService.TYPE_ALWAYS_NORMAL);
            } else if (bmStatus1.bmChargingLevel > SettingsUtil.getStopLevelThreshold(this) && bmStatus1.bmPlugged) {
                // under stopped
                setNotif(this, SmartChargeNotifService.TYPE_ALWAYS_HIGHER_THAN_TARGET);
                PrefUtil.commitValue(this, "smartChargeState", STATE_SC_STOP);
                stopState(action, val, param);
                return;
            }
        }
        // Sessions not sent elsewhere above, including Always while unplugged, go to IN_TERM,
        // which sets the first wake alarm.
        PrefUtil.commitValue(this, "smartChargeState", STATE_SC_IN_TERM);
        inTermState(action, val, param);
    }

    /**
     * Increments the stored counter named by tag; the two methods below work the same way.
     */
    private void addTotalChargeCountByTag(String tag) {
        int count = PrefUtil.getValue(this, tag, 0);
        PrefUtil.commitValue(this, tag, count + 1);
    }

    private void addTotalInterruptByNotif(String tag) {
        int count = PrefUtil.getValue(this, tag, 0);
        PrefUtil.commitValue(this, tag, count + 1);
    }

    private void addTotalInterruptByUnplug(String tag) {
        int count = PrefUtil.getValue(this, tag, 0);
        PrefUtil.commitValue(this, tag, count + 1);
    }

    /**
     * Opens the exam dialog in a new task, which is needed to start an activity from a service
     * context.
     */
    private void setExamChargingDialog(Context context) {
        Intent intent = new Intent(context, SmartChargeExamChargingDialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return;
    }

    /**
     * Watches the Always-mode exam. As soon as the learn time from MisctaUtil differs from the one
     * stored at exam start, the exam ends with FINISH_HEALTH_CHECK. Otherwise, once the level
     * reaches full, the first visit stamps the time and a visit 30 or more minutes later ends with
     * FINISH_HEALTH_CHECK_FAIL. No wake alarm is set, so it runs again only on broadcasts.
     */
    private void healthCheckState(String action, SmartChargeVals val, SmartChargeParams param) {
        LogUtil.i("BatteryCare", TAG, ": [STATE] healthCheckState.  mode:" + SettingsUtil.getMode(this));
        BatteryChangedUtil bchangedUtil = new BatteryChangedUtil();
        BatteryChangedStatus bmStatus = bchangedUtil.status();

        // learn time changed since the exam started: exam is stopped
        long storedLastLearnTime = PrefUtil.getValue(this, "lastLearnTime", 0L);
        long currentLastLearnTime = MisctaUtil.getLastLearnTime();
        if (storedLastLearnTime != currentLastLearnTime) {
            PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
            PrefUtil.commitValue(this, IS_FIRST_TIME_TO_FULL_THRESHOLD, true);
            PrefUtil.commitValue(this, BATTERY_CHECK_SUCCEED, 0);
            offState(FINISH_HEALTH_CHECK);
            return;
        }
        LogUtil.i("BatteryCare", TAG, ": [STATE] healthCheckState. bmStatus.bmChargingLevel: " + bmStatus.bmChargingLevel +
                " new Date().getTime(): " + new Date().getTime() +
                " the_first_time_to_full_threshold: " + PrefUtil.getValue(this, THE_FIRST_TIME_TO_FULL_THRESHOLD, 0L));

        if (bmStatus.bmChargingLevel >= param.staticChargeFullThreshold) {
            final boolean isFirstTimeToFullThreshold = PrefUtil.getValue(this, IS_FIRST_TIME_TO_FULL_THRESHOLD, true);
            if (isFirstTimeToFullThreshold) {
                PrefUtil.commitValue(this, IS_FIRST_TIME_TO_FULL_THRESHOLD, false);
                PrefUtil.commitValue(this, THE_FIRST_TIME_TO_FULL_THRESHOLD, new Date().getTime());
            } else {
                long charging_time = new Date().getTime() - PrefUtil.getValue(this, THE_FIRST_TIME_TO_FULL_THRESHOLD, 0L);
                // Wall-clock minutes since full was first reached: 31 ends the exam, 29 waits for
                // the next broadcast.
                if ((charging_time / (1000 * 60)) >= 30) {
                    PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
                    PrefUtil.commitValue(this, IS_FIRST_TIME_TO_FULL_THRESHOLD, true);
                    PrefUtil.commitValue(this, BATTERY_CHECK_SUCCEED, 1);
                    offState(FINISH_HEALTH_CHECK_FAIL);
                }
            }
        }
    }

    /**
     * Runs while charging toward the stop level. Always mode suspends at the configured stop
     * level. Other modes check in order: full or a too-close alarm ends the session, a passed
     * resume time moves to RESUME, and a level at the stop threshold moves to STOP. Otherwise a
     * wake alarm is set for the resume time.
     */
    private void inTermState(String action, SmartChargeVals val, SmartChargeParams param) {
        LogUtil.i("BatteryCare", TAG, ": [STATE] inTermState." + (val.isManual ? "(m)" : ""));

        BatteryChangedUtil bchangedUtil = new BatteryChangedUtil();
        BatteryChangedStatus bmStatus = bchangedUtil.status();

        final boolean isAlways = (SettingsUtil.getMode(mContext) == SettingsUtil.MODE_ALWAYS);
        final boolean isFull = bmStatus.bmChargingLevel >= param.staticChargeFullThreshold;
        final long selectedResumeTime = selectResumeTime(val);
        final boolean isChangedAlarm = (val.predictMode == PREDICTMODE_ALARM && val.updateAlarm);
        // After an alarm change the session ends when plug time plus minimum term reaches the new
        // end: plugged 1000, term 240 and new end 1200 give 1240 >= 1200.
        final boolean isComingEndTimeByAlarm = (isChangedAlarm && (val.pluggedTimeElapsedMin + param.staticMinSmartChargeTermMinute >= val.endTimeByAlarmElapsedMin));
        // It also ends when the new resume time has already passed.
        final boolean isComingResumeTimeByAlarm = (isChangedAlarm && (selectedResumeTime < val.elapsedTimeMin));
        final int stopPointDefault = SettingsUtil.getStopLevelThreshold(this);

        if (isAlways) {
            // Alway state do not have end time and resume time
            if (bmStatus.bmChargingLevel >= stopPointDefault) {
                LogUtil.d("BatteryCare", TAG, ":  OVER " + stopPointDefault + "% : stop charging");
                PrefUtil.applyValue(this, "suspendBeginTimeElapsedMin", val.elapsedTimeMin);
                PrefUtil.commitValue(this, "smartChargeState", STATE_SC_STOP);
                stopState(action, val, param);
            }
        } else if (isFull || isComingEndTimeByAlarm || isComingResumeTimeByAlarm) {
            LogUtil.d("BatteryCare", TAG, ": Goto OFF state and finish. Reason = " + isFull + "," + isComingEndTimeByAlarm + "," + isComingResumeTimeByAlarm);
            if (isComingEndTimeByAlarm || isComingResumeTimeByAlarm) {
                setInterruptedToast(this);
            }
            PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
            offState(NOT_STARTED);
        } else if (selectedResumeTime <= val.elapsedTimeMin) {
            LogUtil.d("BatteryCare", TAG, ": resume time(" + selectedResumeTime + ") elapsed time(" + val.elapsedTimeMin + ")");
            // Kept so the unplug report knows which mode the resumed session used.
            PrefUtil.applyValue(this, "predictModeOnResume", val.predictMode);
            PrefUtil.commitValue(this, "smartChargeState", STATE_SC_RESUME);
            resumeState(action, val, param);
        } else if (bmStatus.bmChargingLevel >= param.staticChargeStopThreshold) {
            LogUtil.d("BatteryCare", TAG, ":  OVER" + param.staticChargeStopThreshold + "% : stop charging");
            // Start of the suspend; iddFinishProbe adds the minutes since it.
            PrefUtil.applyValue(this, "suspendBeginTimeElapsedMin", val.elapsedTimeMin);
            PrefUtil.commitValue(this, "smartChargeState", STATE_SC_STOP);
            stopState(action, val, param);
        } else {
            long nextTermSeekAlarmMin = selectedResumeTime - val.elapsedTimeMin;
            LogUtil.d("BatteryCare", TAG, ": resumeTimeAlarmMin(" + nextTermSeekAlarmMin + ")");
            // Resume 1193 at now 1000 wakes the device in 193 minutes.
            if (nextTermSeekAlarmMin > 0) {

                setWakeupAlarm((int) (nextTermSeekAlarmMin));
            } else {

                LogUtil.w("BatteryCare", TAG, ":  WARNING  nextTermSeekAlarmMin <= 0");
                setWakeupAlarm(1);
            }
        }
    }

    /**
     * Suspends charging and, on the session's first suspend, records its start time for the
     * current mode. Outside Always mode it then ends on full or on an alarm change, moves to
     * RESUME once the resume time has passed, or sets the next poll.
     */
    private void stopState(String action, SmartChargeVals val, SmartChargeParams param) {
        LogUtil.i("BatteryCare", TAG, ": [STATE] stopState." + (val.isManual ? "(m)" : ""));

        // Suspend is requested on every entry, including each poll.
        mICharger.SmartChargeSuspend();

        int mode = SettingsUtil.getMode(mContext);
        if (PrefUtil.getValue(this, IS_FIRST_SUSPEND , true)) {
            if (mode == SettingsUtil.MODE_AUTO) {
                storeStartTimeWhenSuspend(TOTAL_SUSPEND_BY_AUTO_START);
            } else if (mode == SettingsUtil.MODE_MANUAL) {
                storeStartTimeWhenSuspend(TOTAL_SUSPEND_BY_CUSTOM_START);
            } else if (mode == SettingsUtil.MODE_ALWAYS) {
                if (SettingsUtil.getStopLevelType(mContext) == 0) {
                    storeStartTimeWhenSuspend(TOTAL_SUSPEND_BY_FIXED_80_PCT_START);
                } else if (SettingsUtil.getStopLevelType(mContext) == 1) {
                    storeStartTimeWhenSuspend(TOTAL_SUSPEND_BY_FIXED_90_PCT_START);
                }
            }
        }

        // Always mode has no resume time; it stays in STOP until a broadcast or command changes
        // the state.
        if (SettingsUtil.getMode(mContext) == SettingsUtil.MODE_ALWAYS) {
            return;
        }

        BatteryChangedUtil bchangedUtil = new BatteryChangedUtil();
        BatteryChangedStatus bmStatus = bchangedUtil.status();

        boolean isFull = bmStatus.bmChargingLevel >= param.staticChargeFullThreshold;
        final long selectedResumeTime = selectResumeTime(val);
        final boolean isChangedAlarm = (val.predictMode == PREDICTMODE_ALARM && val.updateAlarm);
        final boolean isComingEndTimeByAlarm = (isChangedAlarm && (val.pluggedTimeElapsedMin + param.staticMinSmartChargeTermMinute >= val.endTimeByAlarmElapsedMin));
        final boolean isComingResumeTimeByAlarm = (isChangedAlarm && (selectedResumeTime < val.elapsedTimeMin));

        if (isFull || isComingEndTimeByAlarm || isComingResumeTimeByAlarm) {

            LogUtil.d("BatteryCare", TAG, ": Goto OFF state and finish. Reason = " + isFull + "," + isComingEndTimeByAlarm + "," + isComingResumeTimeByAlarm);
            if (isComingEndTimeByAlarm || isComingResumeTimeByAlarm) {
                setInterruptedToast(this);
            }

            PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
            offState(NOT_STARTED);
        } else {
            if (selectedResumeTime <= val.elapsedTimeMin) {

                LogUtil.d("BatteryCare", TAG, ": resume time(" + selectedResumeTime + ") elapsed time(" + val.elapsedTimeMin + ")");
                PrefUtil.applyValue(this, "predictModeOnResume", val.predictMode);
                PrefUtil.commitValue(this, "smartChargeState", STATE_SC_RESUME);
                resumeState(action, val, param);
            } else {
                long nextTermSeekAlarmMin = selectedResumeTime - val.elapsedTimeMin;
                LogUtil.d("BatteryCare", TAG, ": resumeTimeAlarmMin(" + nextTermSeekAlarmMin + ")");

                // Waits until the resume time or 15 minutes, whichever comes first: 10 minutes
                // left waits 10, 50 left waits 15.
                if (nextTermSeekAlarmMin < POLLING_MINUTE) {

                    setWakeupAlarm((int) nextTermSeekAlarmMin);
                } else {

                    LogUtil.d("BatteryCare", TAG, ": polling timer set " + POLLING_MINUTE + "min");
                    setWakeupAlarm(POLLING_MINUTE);
                }
            }
        }
    }

    /**
     * Stores the suspend start on the wall clock and clears IS_FIRST_SUSPEND, so later suspends in
     * the same session keep the first time.
     */
    private void storeStartTimeWhenSuspend(String startTimeTag) {
        PrefUtil.commitValue(this, startTimeTag, new Date().getTime());
        PrefUtil.commitValue(this, IS_FIRST_SUSPEND, false);
    }

    /**
     * Lets charging run until the end time. Full ends with FINISH_FULL, an updated alarm whose
     * resume time has passed ends with no report, and reaching the end time ends with
     * FINISH_ENDTIME. Otherwise the wake alarm is set for the end time.
     */
    private void resumeState(String action, SmartChargeVals val, SmartChargeParams param) {
        LogUtil.i("BatteryCare", TAG, ": [STATE] resumeState." + (val.isManual ? "(m)" : ""));

        // Resume is requested on every entry unless an external suspend is active while plugged.
        resumeRequestWithoutConflict();

        BatteryChangedUtil bchangedUtil = new BatteryChangedUtil();
        BatteryChangedStatus bmStatus = bchangedUtil.status();

        if (bmStatus.bmChargingLevel >= param.staticChargeFullThreshold) {

            LogUtil.d("BatteryCare", TAG, ":   full charged!  goto OFF state and finish");
            PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
            offState(FINISH_FULL);
            return;
        }

        final long selectedResumeTime = selectResumeTime(val);
        final long selectedEndTime = selectEndTime(val);

        // alarm is set
        if (val.predictMode == PREDICTMODE_ALARM && val.updateAlarm && selectedResumeTime < val.elapsedTimeMin) {
            LogUtil.d("BatteryCare", TAG, ":  exceeds resumetime by set alarm clock. finish battery care.");
            setInterruptedToast(this);
            PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
            offState(NOT_STARTED);
            return;
        }

        if (selectedEndTime <= val.elapsedTimeMin) {
            LogUtil.d("BatteryCare", TAG, ":   predicted unplugged time has come");
            PrefUtil.commitValue(this, "smartChargeState", STATE_SC_OFF);
            offState(FINISH_ENDTIME);
            return;
        }

        long nextTermSeekAlarmMin = selectedEndTime - val.elapsedTimeMin;

        LogUtil.d("BatteryCare", TAG, ": endTimeAlarmMin(" + nextTermSeekAlarmMin + ")");
        setWakeupAlarm((int) nextTermSeekAlarmMin);    // wake based on end time
    }

    /**
     * Closes a session; each caller stores OFF first. iddFinishProbe must run before
     * "suspendBeginTimeElapsedMin" is zeroed because it reads that value. Charging is resumed and
     * the default notification removed before the service stops, while INVALID_PROCESS skips all
     * of this.
     */
    private void offState(int finishReason) {
        LogUtil.i("BatteryCare", TAG, ": [STATE] offState. (" + finishReason + ")");

        if (finishReason == INVALID_PROCESS) {
            stopSelf();
            return;
        }

        resumeRequestWithoutConflict();

        deleteNotif(this, SmartChargeNotifService.TYPE_DEFAULT);

        LogUtil.i("BatteryCare", TAG, ": Delete notification");
        if (finishReason == FINISH_HEALTH_CHECK) {
            setNotif(this, SmartChargeNotifService.TYPE_ALWAYS_EXAM_CHARGING_FINISHED);
        }

        if (finishReason != NOT_STARTED) {
            iddFinishProbe(finishReason);
        }
        PrefUtil.applyValue(this, "suspendBeginTimeElapsedMin", 0L);
        stopSelf();
    }

    /**
     * Shows the interrupted toast 300 ms later through mHandler, unless isGameEnhancerActive is
     * true.
     */
    private void setInterruptedToast(Context context) {
        if (ApplicationUtil.isGameEnhancerActive(context)) {
            LogUtil.i("BatteryCare", TAG, " Game enhancer is active. Suppress showing toast.");
        } else {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, R.string.battery_battery_care_toast_v2, Toast.LENGTH_SHORT).show();
                }
            }, 300);
        }
    }
    /**
     * CIS and MANUAL use the prediction-based resume time; ALARM and ALWAYS use the alarm-based
     * one.
     */
    private long selectResumeTime(SmartChargeVals val) {

        long selectedResumeTime = (val.predictMode == PREDICTMODE_CIS || val.predictMode == PREDICTMODE_MANUAL) ?
                val.resumeTimeElapsedMin : val.resumeTimeByAlarmElapsedMin;

        LogUtil.d("BatteryCare", TAG, ":   resumetime Mode/CIS/AL/SEL(" + val.predictMode + ", " +
                                                val.resumeTimeElapsedMin + ", " + val.resumeTimeByAlarmElapsedMin + ", " +
                                                selectedResumeTime + ")");

        return selectedResumeTime;
    }

    /**
     * Same rule for the end time.
     */
    private long selectEndTime(SmartChargeVals val) {

        long selectedEndTime = (val.predictMode == PREDICTMODE_CIS || val.predictMode == PREDICTMODE_MANUAL) ?
                val.endTimeElapsedMin : val.endTimeByAlarmElapsedMin;

        LogUtil.d("BatteryCare", TAG, ":   endtime Mode/CIS/AL/SEL(" + val.predictMode + ", " +
                                                val.endTimeElapsedMin + ", " + val.endTimeByAlarmElapsedMin + ", " +
                                                selectedEndTime + ")");
        return selectedEndTime;
    }

    /**
     * When unplugged it always resumes; when plugged it resumes unless "extControlState" is
     * EXT_STATE_SUSPEND.
     */
    private void resumeRequestWithoutConflict() {

        BatteryChangedUtil bchangedUtil = new BatteryChangedUtil();
        BatteryChangedStatus bmStatus = bchangedUtil.status();

        if (bmStatus.bmPlugged == false) {
            mICharger.SmartChargeResume();
        } else {

            int extState = PrefUtil.getValue(this, "extControlState", EXT_STATE_OFF);

            if (extState == EXT_STATE_SUSPEND) {
                LogUtil.d("BatteryCare", TAG, ": Do not resume because of External SUSPEND state.");
            } else {

                mICharger.SmartChargeResume();
            }
        }
    }

    /**
     * Returns the first line of the file, or null when the file is missing, unreadable or fails to
     * read.
     */
    private String sysFsReader(String path) {
        String ret = null;

        File file = new File(path);
        if (!file.exists() || !file.canRead()) {
            LogUtil.w("BatteryCare", TAG, " Can not open the file: " + path + "(" + file.exists() + "," + file.canRead() +  ")");
            return ret;
        }

        BufferedReader br = null;
        try {
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file), Charset.defaultCharset()));
            ret = br.readLine();
        } catch (FileNotFoundException e) {
            LogUtil.e("BatteryCare", TAG, "FileNotFound: " + path);
        } catch (IOException e) {
            LogUtil.e("BatteryCare", TAG, "Can not read file: " + e.toString());
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    LogUtil.e("BatteryCare", TAG, "Can not close the file: " + e.toString());
                }
            }
        }
        return ret;
    }

    /**
     * Each stored value overrides its default; the default minimum term is the current static
     * value, which plug-in and fast charging change.
     */
    private SmartChargeParams readStaticParameters(SharedPreferences preference) {
        SmartChargeParams param = new SmartChargeParams();

        param.staticMinSmartChargeTermMinute = preference.getInt("staticMinSmartChargeTermMinute", SmartChargeService.MIN_SMART_CHARGE_TERM_MINUTE);
        param.staticChargeResumeTimeMinute = preference.getInt("staticChargeResumeTimeMinute", SmartChargeService.CHARGE_RESUME_TIME_MINUTE);
        param.staticChargeResumeTimeMinuteW = preference.getInt("staticChargeResumeTimeMinuteW", SmartChargeService.CHARGE_RESUME_TIME_MINUTE_W);
        param.staticChargeStopThreshold = preference.getInt("staticChargeStopThreshold", CHARGE_STOP_THRESHOLD);
        param.staticChargeFullThreshold = preference.getInt("staticChargeFullThreshold", CHARGE_FULL_THRESHOLD);

        return param;
    }

    /** The Custom mode range, from the start and end times stored in the settings. */
    private TimeRange getTimeRange() {
        TimeRange range = new TimeRange();
        range.startHour = SettingsUtil.getStartHour(this);
        range.startMinute = SettingsUtil.getStartMinute(this);
        range.endHour = SettingsUtil.getEndHour(this);
        range.endMinute = SettingsUtil.getEndMinute(this);
        return range;
    }

    /**
     * Drops the stored values of a session. "suspendBeginTimeElapsedMin" stays: offState reports
     * it and then resets it itself.
     */
    private void forgetValues() {
        getSharedPreferences(PrefUtil.PREF_NAME, Context.MODE_PRIVATE).edit()
                .remove("pluggedTimeElapsedMin").remove("endTimeElapsedMin")
                .remove("resumeTimeElapsedMin").remove("endTimeByAlarmElapsedMin")
                .remove("resumeTimeByAlarmElapsedMin").remove("firstEndTimeByAlarmElapsedMin")
                .remove("predictMode").remove("firstPredictMode").remove("blockedTimeMin")
                .commit();
    }

    /** Sets the stored prediction back to -1, the "no prediction" value its readers test. */
    private void forgetResults() {
        PrefUtil.commitValue(this, "predictedUnpluggedTime", -1);
        PrefUtil.commitValue(this, "latestAccuracy", -1);
    }
    /**
     * Schedules one ACTION_CALLED_FROM_ALARM broadcast, limited to this package, delayMinutes from
     * now on the elapsed clock, waking the device. Every call builds the same intent with request
     * code 0, so each call replaces the pending alarm and only one wake is pending at a time.
     */
    private void setWakeupAlarm(int delayMinutes) {

        Intent serviceIntent = new Intent();
        AlarmManager alarmmanager;

        serviceIntent.setAction(SmartChargeService.ACTION_CALLED_FROM_ALARM);
        serviceIntent.setPackage(getPackageName());

        PendingIntent pendingintent = null;
        // From API 31 on a PendingIntent needs a mutability flag, so FLAG_IMMUTABLE is passed
        // there; at API 30 and below no flag is passed.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            pendingintent = PendingIntent.getBroadcast(this,
                    0, serviceIntent, 0);
        } else {
            pendingintent = PendingIntent.getBroadcast(this,
                    0, serviceIntent, PendingIntent.FLAG_IMMUTABLE);
        }

        alarmmanager = (AlarmManager) getSystemService(ALARM_SERVICE);

        long elapsedTimeMs = SystemClock.elapsedRealtime();
        // 15 minutes adds 900,000 ms to the current elapsed time.
        long triggerTimeMs = delayMinutes * 60 * 1000L + elapsedTimeMs;

        alarmmanager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTimeMs, pendingintent);

        LogUtil.d("BatteryCare", TAG, ": AM set (" + delayMinutes + "min after)/ "
                        + "Elapsed now (" + elapsedTimeMs / 60 / 1000 + "), "
                        + "wake(" + triggerTimeMs / 60 / 1000 + ")");
    }

    private void setWaitChargeHandler(int waitTimeSec, final String action, final SmartChargeVals val, final SmartChargeParams param) {
        final SharedPreferences preference = getSharedPreferences("SmartChargeData", Context.MODE_PRIVATE);
        final int smartChargeState = preference.getInt("smartChargeState", STATE_SC_OFF);

        long elapsedTimeMs = SystemClock.elapsedRealtime();

        handler = new Handler();

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (smartChargeState == STATE_SC_IN_TERM) {
                    PrefUtil.applyValue(mContext, "suspendBeginTimeElapsedMin", val.elapsedTimeMin);
                    PrefUtil.commitValue(mContext, "smartChargeState", STATE_SC_STOP);
                    isSetDelayChargeAlarm = false;
                    stopState(action, val, param);
                    LogUtil.d("BatteryCare", TAG, ": delay alarm action called");
                } else {
                    isSetDelayChargeAlarm = false;
                    LogUtil.w("BatteryCare", TAG, ": delay alarm action called, but state is already out of IN_TERM state, do nothing. ");
                }
            }
        };

        handler.postDelayed(runnable, waitTimeSec * 1000L);

        LogUtil.d("BatteryCare", TAG, ": "
                + "set (" + waitTimeSec + "second after)/ "
                + "Elapsed now (" + elapsedTimeMs / 1000 + "), "
                + "wake(" + waitTimeSec + ")");
    }

    /**
     * Turns the next alarm clock into end and resume times on the elapsed clock and stores them
     * with the chosen mode. The wall-clock distance to the alarm is added to the elapsed now: an
     * alarm 300 minutes away at elapsed 1000 gives 1300. An alarm before the first plan's end wins
     * as ALARM; a later alarm, or none, falls back to the first plan's mode and alarm end.
     */
    private AlarmCalcResult calcPredictByAlarm(
            Context context,
            SmartChargeVals val,
            SmartChargeParams param) {

        LogUtil.d("BatteryCare", TAG, ": [CALC Predict by AlarmClock]");
        LogUtil.d("BatteryCare", TAG,
                ": current VALS (" +
                        val.elapsedTimeMin + ", " +
                        val.endTimeElapsedMin + ", " +
                        val.resumeTimeElapsedMin + ", " +
                        val.endTimeByAlarmElapsedMin + ", " +
                        val.resumeTimeByAlarmElapsedMin + ", " +
                        val.predictMode + "," +
                        val.firstEndTimeByAlarmElapsedMin + ", " +
                        val.firstPredictMode + ")");

        AlarmCalcResult result = new AlarmCalcResult();

        Calendar alarmCal = AlarmUtil.getAlarm(context);
        if (alarmCal == null) {
            result.predictMode = val.firstPredictMode;
            result.endTimeByAlarmElapsedMin = val.firstEndTimeByAlarmElapsedMin;
            LogUtil.d("BatteryCare", TAG + ": alarm is not set. reuse 1st predict.");
        } else {
            LogUtil.d("BatteryCare", TAG + ": alarm is set.");

            // The first plan's end is the CIS end when the session started in CIS mode.
            long firstEndTime = (val.firstPredictMode == PREDICTMODE_CIS) ? val.endTimeElapsedMin : val.firstEndTimeByAlarmElapsedMin;
            long currentToAlarmMin = alarmCal.getTimeInMillis() / 60000 - val.currentTimeMin;
            long endTmpAlarmMin = val.elapsedTimeMin + currentToAlarmMin;

            if (endTmpAlarmMin < firstEndTime) {
                // alarm time is prior to 1st plan
                result.predictMode = PREDICTMODE_ALARM;

                LogUtil.d("BatteryCare", TAG,
                        ": case 1, update to new alarm");
            } else {
                // alarm time is beyond 1st plan. 1st plan is priority.
                result.predictMode = val.firstPredictMode;
                // Falls back to the first alarm end, which is 0 for a session that started in CIS
                // mode.
                endTmpAlarmMin = val.firstEndTimeByAlarmElapsedMin;

                LogUtil.d("BatteryCare", TAG,
                        ": case 2, alignto upper limit (" + result.predictMode + ")");
            }

            result.endTimeByAlarmElapsedMin = endTmpAlarmMin;
        }

        // +++ Resume Time setting
        int chargingType = PrefUtil.getValue(context, "bmChargingType", -1);
        int selectedResumeTime = (chargingType == BatteryManager.BATTERY_PLUGGED_WIRELESS) ?
                param.staticChargeResumeTimeMinuteW :
                param.staticChargeResumeTimeMinute;
        LogUtil.d("BatteryCare", TAG, ": selected ResumeTime = " + selectedResumeTime);
        // --- Resume Time setting
        result.resumeTimeByAlarmElapsedMin = result.endTimeByAlarmElapsedMin - selectedResumeTime;

        PrefUtil.applyValue(context, "predictMode", result.predictMode);
        PrefUtil.applyValue(context, "endTimeByAlarmElapsedMin", result.endTimeByAlarmElapsedMin);
        PrefUtil.applyValue(context, "resumeTimeByAlarmElapsedMin", result.resumeTimeByAlarmElapsedMin);

        return result;
    }

    /**
     * Keeps the first-week Auto block. In the INIT state it stores now as first boot and last
     * update and sets the count to 7. Later calls take one off the count when a day or more has
     * passed since the last update, and set it to 0 once 7 days have passed since first boot.
     */
    private void updateWeekMask(Context context, SharedPreferences preference, int state, int weekMaskCount) {
        // get today
        long todayLong;
        long firstBootLong;
        long prevUpdateLong;
        long diffBetFirstToday = 0;
        long diffBetPrevToday  = 0;
        final long msec2day    = 1000 * 60 * 60 * 24;
        // hh is the 12-hour field; the format is used only for log lines.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd, hh:mm");

        LogUtil.d("BatteryCare", TAG + ": enter updateWeekMask");

        if (state == STATE_SC_INIT) {
            // today
            LogUtil.i("BatteryCare", TAG, " This is first time from factory reset. Remember current time.");
            todayLong = new Date().getTime();

            PrefUtil.applyValue(context, "firstBootDateLong", todayLong);
            PrefUtil.applyValue(context, "prevDateLong", todayLong);
            PrefUtil.applyValue(context, "weekMaskCnt", WEEK_MASK_EXPIRE);
            LogUtil.d("BatteryCare", TAG, " FIRSTDAY" +
                            sdf.format(todayLong));

        } else if (weekMaskCount > 0) {
            todayLong = new Date().getTime();
            firstBootLong = preference.getLong(
                    "firstBootDateLong", 0);
            prevUpdateLong = preference.getLong(
                    "prevDateLong", 0);

            // one hour of margin is added before rounding down to days
            diffBetFirstToday = (todayLong - firstBootLong + (msec2day / 24)) / msec2day;
            diffBetPrevToday  = (todayLong - prevUpdateLong + (msec2day / 24)) / msec2day;

            // With the hour of margin, 6 days 23.5 hours counts as 7 days and ends the mask; a
            // clock set back a day or more also counts down.
            if (diffBetFirstToday >= WEEK_MASK_EXPIRE) {
                // expired
                weekMaskCount = 0;
                LogUtil.d("BatteryCare", TAG, " WEEK MASK EXPIRED");
            } else if (diffBetPrevToday  >= 1 || diffBetPrevToday <= -1) {
                --weekMaskCount;
                PrefUtil.applyValue(context, "prevDateLong", todayLong);
            }
            PrefUtil.applyValue(context, "weekMaskCnt", weekMaskCount);
            LogUtil.d("BatteryCare", TAG, " FIRST/TODAY/DIFFBOOT/DIFFPREV/CNT"
                             + "(" + sdf.format(firstBootLong) + ", "
                                   + sdf.format(todayLong) + ", "
                                   + diffBetFirstToday + ", "
                                   + diffBetPrevToday + ", "
                                   + weekMaskCount + ")");
        }
    }


    /**
     * Shows the interrupt dialog only while its show-again flag is non-zero.
     */
    private void setDialog(final Context context, final int type) {
        if ((type == INTERRUPT_DIALOG) && (checkShowAgain(type) != 0)) {
            Intent intent = new Intent(context, SmartChargeInterruptedDialogActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Asks open dialogs to close by broadcast; the interrupt request is sent only while its
     * show-again flag is non-zero.
     */
    private void deleteDialog(final Context context, final int type) {
        if ((type == INTERRUPT_DIALOG) && (checkShowAgain(type) != 0)) {
            Intent intent = new Intent();
            intent.setAction(ACTION_DELETE_INTERRUPT_DIALOG);
            getBaseContext().sendBroadcast(intent);
        }
        if (type == DELETE_EXAM_DIALOG) {
            Intent intent = new Intent();
            intent.setAction(ACTION_DELETE_EXAM_DIALOG);
            getBaseContext().sendBroadcast(intent);
        }
    }

    /**
     * Writes the value to the Settings.Global key; writing global settings needs the
     * WRITE_SECURE_SETTINGS permission.
     */
    public static void putActiveState(Context context, int executed) {
        LogUtil.d("BatteryCare", TAG, "Set :" + SETTINGS_SYSTEM_BC_TRIGGERED + "(" + executed + ")");
        Settings.Global.putInt(context.getContentResolver(),
                SETTINGS_SYSTEM_BC_TRIGGERED,
                executed);
    }

    private void startIntelligentService() {
        Intent intent = new Intent(this, CLASS_CIS);
        startService(intent);
    }

    /**
     * Reads the first provider row, whose columns 0 to 4 are id, version, predicted minutes,
     * accuracy and average resume time. A prediction over 24 hours counts as 0, then PREDICTSHIFT
     * is taken off with a floor of 0: 500 gives 470 and 20 gives 0. A null or empty cursor leaves
     * every field at -1.
     */
    private PredictedResult readPredictionFromCIS() {

        PredictedResult result = new PredictedResult();

        LogUtil.d("BatteryCare", TAG + ": Send Predict-read Request to CIS");
        Uri predictUri = Uri.parse(SmartChargeService.URI_CIS_PROVIDER);
        Cursor cur = getContentResolver().query(predictUri, null, null, null, null);
        LogUtil.i("BatteryCare", TAG + ": Received");

        if (cur == null) {
            LogUtil.e("BatteryCare", TAG + ": ERROR! Can't read CIS CP. null cursor.");
        } else {
            if (cur.getCount() <= 0) {
                LogUtil.e("BatteryCare", TAG + ": ERROR! Can't read CIS CP. getCount = " + cur.getCount());
            } else {
                cur.moveToFirst();
                result.predictedId = (int) cur.getLong(0);
                result.cisVersion  = (int) cur.getLong(1);
                int predictedUnpluggedTimeTotal = (int) cur.getLong(2);
                result.latestAccuracy = (int) cur.getLong(3);
                result.avgResumeTime = (int) cur.getLong(4);
                // sanity check
                if (predictedUnpluggedTimeTotal > (24 * 60)) {
                    LogUtil.w("BatteryCare", TAG + ": too long predict (" + predictedUnpluggedTimeTotal + "). discard.");
                    predictedUnpluggedTimeTotal = 0;
                }
                result.predictedUnpluggedTime = predictedUnpluggedTimeTotal - PREDICTSHIFT;
                if (result.predictedUnpluggedTime < 0) {
                    result.predictedUnpluggedTime = 0;
                }

                LogUtil.d("BatteryCare", TAG + ": "
                        + "Read from CIS. version(" + result.cisVersion + ")"
                        + ", predictedId(" + result.predictedId + ")"
                        + ", predictedUnpluggedTime Org/Sft (" + predictedUnpluggedTimeTotal + "," + result.predictedUnpluggedTime + ")"
                        + ", latestAccuracy(" + result.latestAccuracy + ")"
                        + ", avgResumeTime(" + result.avgResumeTime + ")");
            }
            cur.close();
        }
        return result;
    }

    /**
     * Custom prediction: minutes to the end of the range from TimeUtil.remainMinToEnd, with a
     * fixed accuracy of 100.
     */
    private PredictedResult readPredictionFromSetting(SmartChargeVals val) {
        PredictedResult result = new PredictedResult();
        result.predictedId = 0;
        result.cisVersion = 0;
        result.avgResumeTime = 0;
        result.latestAccuracy = 100;

        LogUtil.d("BatteryCare", TAG + ": Manual mode."
                + " (sH,sM,eH,eM) = "
                + val.timeRange.startHour + ","
                + val.timeRange.startMinute + ","
                + val.timeRange.endHour + ","
                + val.timeRange.endMinute);

        result.predictedUnpluggedTime = TimeUtil.remainMinToEnd(val.timeRange);

        LogUtil.d("BatteryCare", TAG + ": Manual mode. remainMinToEnd = " + result.predictedUnpluggedTime);
        return result;
    }

    private void setNotif(Context context, int type) {
        notifHelper(context, SmartChargeNotifService.COMMAND_SET, type, true);
    }

    private void setNotifByExam(Context context, int type, boolean isHeadsup) {
        LogUtil.d("BatteryCare", TAG, "setNotifByExam: isHeadsup: " + isHeadsup);
        notifHelper(context, SmartChargeNotifService.COMMAND_SET, type, isHeadsup);
    }

    private void updateNotif(Context context, int type) {
        notifHelper(context, SmartChargeNotifService.COMMAND_UPDATE, type, true);
    }

    private void deleteNotif(Context context, int type) {
        notifHelper(context, SmartChargeNotifService.COMMAND_DELETE, type, true);
    }

    private void initNotif(Context context) {
        notifHelper(context, SmartChargeNotifService.COMMAND_INIT, SmartChargeNotifService.TYPE_DEFAULT, true);
    }

    /**
     * Every notification change goes to SmartChargeNotifService as a start command carrying
     * command, type and heads-up extras.
     */
    private void notifHelper(Context context, int command, int type, boolean isHeadsup) {
        Intent intent = new Intent(context, SmartChargeNotifService.class);
        intent.setAction(ACTION_NOTIF);
        intent.putExtra("command", command);
        intent.putExtra("type", type);
        intent.putExtra("headsup", isHeadsup);
        context.startService(intent);
    }

    /**
     * Sends the 30-day report. Its mode code is 0 for Auto and 1 for Custom; Always gives 2 for
     * stop type 0, 3 for stop type 1 and the raw mode otherwise. It adds the full-charge minutes
     * and the stored notification counters.
     */
    private void iddMonthlyProbe(int fullChargedTimePerMonth) {
        SharedPreferences preference = getSharedPreferences("SmartChargeData", Context.MODE_PRIVATE);
        final int testMode = preference.getInt("testmode", NON_TESTMODE);
        if (testMode == CIS_TESTMODE) {
            return;
        }

        final int using_phone_during_charging_time_report = preference.getInt(USING_PHONE_DURING_CHARGING_TIME_REPORT, 0);  // min
        final int notif_shown = preference.getInt(DURING_CHARGING_NOTIF_NUM, 0);      // shown number
        final int notif_tapped = preference.getInt(DURING_CHARGING_NOTIF_TAP_NUM, 0);   // tap number
        final int notif_recomond_shown = preference.getInt(RECOMMEND_NOTIF_NUM, 0);
        final int notif_recomond_tapped = preference.getInt(RECOMMEND_NOTIF_TAP_NUM, 0);
        final int notif_battery_tips_shown = preference.getInt(BATTERY_TIPS_OPEN_NUM, 0);

        int mode_value;
        String versionName    = getVersionName(this);
        int    versionCode    = getVersionCode(this);

        final int mode = SettingsUtil.getMode(mContext);
        if (mode == SettingsUtil.MODE_AUTO) {
            mode_value = 0;    // Auto
        } else if (mode == SettingsUtil.MODE_MANUAL) {
            mode_value = 1;    // Custom
        } else if (mode == SettingsUtil.MODE_ALWAYS) {
            if (SettingsUtil.getStopLevelType(mContext) == 0) {
                mode_value = 2;    // Fixed 80%
            } else if (SettingsUtil.getStopLevelType(mContext) == 1) {
                mode_value = 3;    // Fixed 90%
            } else {
                mode_value = mode;
            }
        } else {
            mode_value = mode;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("type", "monthly");
            json.put("mode", mode_value);
            json.put("duringcharge_num", using_phone_during_charging_time_report);
            json.put("fullcharged_min", fullChargedTimePerMonth);
            json.put("duringcharge_notif_num", notif_shown);
            json.put("duringcharge_notif_tap_num", notif_tapped);
            json.put("recommend_notif_num", notif_recomond_shown);
            json.put("recommend_notif_tap_num", notif_recomond_tapped);
            json.put("battery_tips_open_num", notif_battery_tips_shown);

            Idd.addAppDataJSON(PACKAGE_NAME, versionName, versionCode, json);

            if (testMode != NON_TESTMODE && DBG) {
                printIddLog(versionName, versionCode, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a setting report. enabled is 0 when off, otherwise 2 x (1 - flag) + 1 from the
     * interrupt show-again flag: flag 1 gives 1 and flag 0 gives 3. trigger_type is 0 for the
     * weekly report and 1 for a setting change, which also sends where settings were opened from.
     */
    private void iddSettingProbe(boolean smartChargeEna, int testMode, boolean isManual, boolean is_new_week_of_year, boolean is_mode_changed) {
        if (testMode == CIS_TESTMODE) {
            return;
        }
        String versionName    = getVersionName(this);
        int    versionCode    = getVersionCode(this);
        int    enabled        = -1;
        int    start_changed  = -1;
        int    end_changed    = -1;
        int    mode_value     = -1;
        int    prev_mode      = -1;
        int    trigger_type   = -1; /*setting or new week of year*/
        int    prev_enabled   = -1;

        /*option "enabled" need to consider remind notification and enabled options when week_of_year is changed*/
        if (smartChargeEna) {
            enabled = (((checkShowAgain(INTERRUPT_DIALOG) - 1) * -1) * 2) + 1;
        } else {
            enabled = 0;
        }
        start_changed = PrefUtil.getValue(this, "startchanged", 0);
        end_changed = PrefUtil.getValue(this, "endchanged", 0);

        final int mode = SettingsUtil.getMode(mContext);
        if (mode == SettingsUtil.MODE_AUTO) {
            mode_value = 0;    // Auto
        } else if (mode == SettingsUtil.MODE_MANUAL) {
            mode_value = 1;    // Custom
        } else if (mode == SettingsUtil.MODE_ALWAYS) {
            if (SettingsUtil.getStopLevelType(mContext) == 0) {
                mode_value = 2;    // Fixed 80%
            } else if (SettingsUtil.getStopLevelType(mContext) == 1) {
                mode_value = 3;    // Fixed 90%
            } else {
                mode_value = mode;
            }
        } else {
            mode_value = mode;
        }

        prev_mode = PrefUtil.getValue(this, "prevMode", 0);

        if (!is_new_week_of_year) {
            /*trigger is setting*/
            trigger_type = 1;
        } else {
            /*trigger is new week of year*/
            trigger_type = 0;
        }

        // prev_enabled repeats enabled for weekly and mode reports; for an on/off change it holds
        // the other side: 0 when now enabled, the enabled formula when now disabled.
        if (is_new_week_of_year || is_mode_changed) {
            prev_enabled = enabled;
        } else {
            if (smartChargeEna) {
                prev_enabled = 0;
            } else {
                prev_enabled = (((checkShowAgain(INTERRUPT_DIALOG) - 1) * -1) * 2) + 1;
            }
        }

        String launch_place = PrefUtil.getValue(mContext, "battery_care_launched_from", "other");

        try {
            JSONObject json = new JSONObject();
            json.put("type", "setting");
            json.put("enabled", enabled);
            json.put("mode", mode_value);
            json.put("numof_change_start", start_changed);
            json.put("numof_change_end", end_changed);
            json.put("trigger_type", trigger_type);
            json.put("prev_enabled", prev_enabled);
            json.put("prev_mode", prev_mode);
            if (trigger_type == 1) {
                json.put("battery_care_launched_from", launch_place);
            }

            Idd.addAppDataJSON(PACKAGE_NAME, versionName, versionCode, json);

            if (testMode != NON_TESTMODE && DBG) {
                printIddLog(versionName, versionCode, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends the unplug report from the stored session values. diffCis and diffAlarm are the unplug
     * time minus the CIS and alarm end times: end 1300 and unplug 1320 give 20. Nothing is sent
     * when the charge time is negative, which happens when the stored plug time is later than the
     * elapsed now.
     */
    private void iddUnpluggedProbe(
            SharedPreferences preference,
            SmartChargeVals val,
            int batteryLevel,
            int testMode,
            boolean isManual,
            boolean month_op,
            int fullChargedDuration
    ) {
        if (testMode == CIS_TESTMODE) {
            return;
        }

        String versionName             = getVersionName(this);
        int    versionCode             = getVersionCode(this);
        int    predictedUnpluggedTime  = preference.getInt("predictedUnpluggedTime", -1); // min
        int    latestAccuracy          = preference.getInt("latestAccuracy", -1);           // %
        val.pluggedTimeElapsedMin = preference.getLong("pluggedTimeElapsedMin", -1);
        val.predictMode           = preference.getInt("predictMode", 0);
        val.endTimeElapsedMin          = preference.getLong("endTimeElapsedMin", 0);
        val.endTimeByAlarmElapsedMin   = preference.getLong("endTimeByAlarmElapsedMin", 0);

        int predictModeOnResume = preference.getInt("predictModeOnResume", 0);

        int diffCis            = (int) (val.elapsedTimeMin - val.endTimeElapsedMin);
        int diffAlarm          = (int) (val.elapsedTimeMin - val.endTimeByAlarmElapsedMin);

        int reportPredictedUnpluggedTime  = (predictedUnpluggedTime != -1) ? diffCis : -1;
        int reportChargeTime              = (int) (val.elapsedTimeMin - val.pluggedTimeElapsedMin);

        // When the session resumed, the mode stored at resume takes the place of "predictMode".
        boolean isPredictCis = (predictModeOnResume == -1) ? val.predictMode == PREDICTMODE_CIS : predictModeOnResume == PREDICTMODE_CIS;
        LogUtil.d("BatteryCare", TAG, ":  isPredictCis/isManual/diffCis/diffAlarm"
                + " (" + isPredictCis + ", " + isManual + ", " + diffCis + ", " + diffAlarm + ")");

        int mode_value = 0;
        final boolean isAlwaysMode = (SettingsUtil.getMode(mContext) == SettingsUtil.MODE_ALWAYS);
        final boolean isCustomMode = (SettingsUtil.getMode(mContext) == SettingsUtil.MODE_MANUAL);
        // Mode codes: -1 no prediction; 7 Always at stop level 80 and 8 at other levels; 5 or 6
        // Custom unplugged at or after its end, or before it; 0 or 1 CIS after or before; 2 before
        // the CIS end but after the alarm end, 3 after both, 4 before both, and 0 otherwise.
        if (predictedUnpluggedTime == -1) {
            mode_value = -1;
        } else if (isAlwaysMode) {
            int curState = PrefUtil.getValue(this, "smartChargeState", STATE_SC_OFF);
            // An unplug during the exam in Always mode records outcome 2.
            if (curState == STATE_SC_EXAM) {
                PrefUtil.commitValue(this, BATTERY_CHECK_SUCCEED, 2);
            }
            int stopLevel = SettingsUtil.getStopLevelThreshold(mContext);
            if (stopLevel == 80) {
                mode_value = 7;
            } else {
                mode_value = 8;
            }
        } else if (isManual) {
            mode_value = (diffCis >= 0) ? 5 : 6;
        } else if (isPredictCis) {
            mode_value = (diffCis < 0) ? 1 : 0;
        } else {
            if ((diffCis < 0) && (diffAlarm >= 0)) {
                mode_value = 2;
            } else if ((diffCis >= 0) && (diffAlarm >= 0)) {
                mode_value = 3;
            } else if ((diffCis < 0) && (diffAlarm < 0)) {
                mode_value = 4;
            } else {
                LogUtil.w("BatteryCare", TAG, ":  Invalid case.");
                mode_value = 0;
            }
        }

        if (reportChargeTime < 0) {
            LogUtil.i("BatteryCare", TAG, ":  invalid charge time, e.g. reboot. ("
                            + reportChargeTime + " ) do not report");
        } else {
            try {
                JSONObject json = new JSONObject();
                json.put("type", "unplugged");
                json.put("predict", predictedUnpluggedTime);
                json.put("accuracy", latestAccuracy);
                json.put("diff", reportPredictedUnpluggedTime);
                json.put("mode", mode_value);
                json.put("fuelgauge", batteryLevel);
                json.put("chargetime", reportChargeTime);
                json.put("full_charged_time", fullChargedDuration);
                if (month_op == true) {
                    final int curFullChargedTimePerMonth = PrefUtil.getValue(this, FULL_CHARGED_TIME_PER_MONTH, 0);
                    json.put("full_charged_time_per_month", curFullChargedTimePerMonth);
                }
                final int notifi_show = PrefUtil.getValue(this, SHOW_NOTIFI_NUMBER, 0);
                json.put("recommend_num", notifi_show);
                Idd.addAppDataJSON(PACKAGE_NAME, versionName, versionCode, json);

                if (testMode != NON_TESTMODE && DBG) {
                    printIddLog(versionName, versionCode, json);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends the finish report. It bumps the total and per-reason counters and maps the reason to a
     * result code: tap 1, unplug 2, unplug before stop 3, switch off 4, setting 5, time 6, stop
     * value 7, others 0. It adds this session's suspend minutes, closes each mode's suspend timer
     * and sends the per-mode totals.
     */
    private void iddFinishProbe(int finishReason) {
        LogUtil.i("BatteryCare", TAG, ": [Finish] reason corde (" + finishReason + "). ");

        SharedPreferences preference = getSharedPreferences("SmartChargeData", Context.MODE_PRIVATE);
        final int testMode = preference.getInt("testmode", NON_TESTMODE);
        int result = 0;

        final boolean isManual = (SettingsUtil.getMode(mContext) == SettingsUtil.MODE_MANUAL);

        if (testMode == CIS_TESTMODE) {
            return;
        }

        // Collect essentials every turn
        String versionName  = getVersionName(this);
        int    versionCode  = getVersionCode(this);
        int    count        = preference.getInt("countTotal", 0);
        int    intNotif     = preference.getInt("countInterruptNotif", 0);
        int    intUnplgd    = preference.getInt("countInterruptUnplug", 0);

        // count number
        count++;
        PrefUtil.applyValue(this, "countTotal", count);

        // count specific reason
        if (finishReason == FINISH_TAPNOTIF) {
            intNotif++;
            PrefUtil.applyValue(this, "countInterruptNotif", intNotif);
            result = 1;
        } else if (finishReason == FINISH_UNPLUGGED) {
            intUnplgd++;
            PrefUtil.applyValue(this, "countInterruptUnplug", intUnplgd);
            result = 2;
        } else if (finishReason == FINISH_UNPLUGGED_BEFORE_STOP) {
            result = 3;
        } else if (finishReason == FINISH_SWOFF) {
            result = 4;
        } else if (finishReason == FINISH_SETCHANGED) {
            result = 5;
        } else if (finishReason == FINISH_TIMECHANGED) {
            result = 6;
        } else if (finishReason == FINISH_STOPVALUECHANGED) {
            result = 7;
        } else {
            result = 0;
        }

        // count mode
        if (isManual) {
            // An unplug after a suspend in Custom reports 12.
            result = result + 10; // + 10 to know is Custom
        }

        int    totalSuspend = preference.getInt("totalSuspend", 0);
        long    suspendBeginTimeElapsedMin = preference.getLong("suspendBeginTimeElapsedMin", 0);
        int suspendMin = 0;

        // quantify suspend-total time
        if (suspendBeginTimeElapsedMin > 0) {
            long nowElapsedMin = SystemClock.elapsedRealtime() / 60000;
            suspendMin = (int) nowElapsedMin - (int) suspendBeginTimeElapsedMin;
            if ((suspendMin < 0) || suspendMin > (24 * 60)) {
                LogUtil.w("BatteryCare", TAG, " suspend time is modified to zero (" + suspendMin + ")");
                suspendMin = 0;
            }
            totalSuspend += suspendMin;
            PrefUtil.applyValue(this, "totalSuspend", totalSuspend);
            LogUtil.d("BatteryCare", TAG, " suspend time for this time (" + suspendMin + "), total (" + totalSuspend + ")");
        } else {
            LogUtil.d("BatteryCare", TAG, " total suspend time is not incremented (" + suspendBeginTimeElapsedMin + ")");
        }
        int battery_check_succeed = PrefUtil.getValue(this, BATTERY_CHECK_SUCCEED, INVALID);

        final int curMode = SettingsUtil.getMode(mContext);
        int totalChargeCountByAuto   = PrefUtil.getValue(this, TOTAL_CHARGE_COUNT_BY_AUTO, 0);
        int totalChargeCountByCustom = PrefUtil.getValue(this, TOTAL_CHARGE_COUNT_BY_CUSTOM, 0);
        int totalChargeCountFix80Pct = PrefUtil.getValue(this, TOTAL_CHARGE_COUNT_FIXED_80_PCT, 0);
        int totalChargeCountFix90Pct = PrefUtil.getValue(this, TOTAL_CHARGE_COUNT_FIXED_90_PCT, 0);
        int totalSuspendByAuto       = 0;
        int totalSuspendByCustom     = 0;
        int totalSuspendByFix80Pct   = 0;
        int totalSuspendByFix90Pct   = 0;

        // Re-arms the first-suspend record for the next session.
        PrefUtil.commitValue(this, IS_FIRST_SUSPEND, true);

        totalSuspendByAuto = getTotalSuspendTime(TOTAL_SUSPEND_BY_AUTO_START, TOTAL_SUSPEND_BY_AUTO);
        totalSuspendByCustom = getTotalSuspendTime(TOTAL_SUSPEND_BY_CUSTOM_START, TOTAL_SUSPEND_BY_CUSTOM);
        totalSuspendByFix80Pct = getTotalSuspendTime(TOTAL_SUSPEND_BY_FIXED_80_PCT_START, TOTAL_SUSPEND_BY_FIXED_80_PCT);
        totalSuspendByFix90Pct = getTotalSuspendTime(TOTAL_SUSPEND_BY_FIXED_90_PCT_START, TOTAL_SUSPEND_BY_FIXED_90_PCT);

        int totalInterruptByNotifAuto    = PrefUtil.getValue(this, TOTAL_INTERRUPT_BY_NOTIF_AUTO, 0);
        int totalInterruptByNotifCustom  = PrefUtil.getValue(this, TOTAL_INTERRUPT_BY_NOTIF_CUSTOM, 0);
        int totalInterruptByUnplugAuto   = PrefUtil.getValue(this, TOTAL_INTERRUPT_BY_UNPLUG_AUTO, 0);
        int totalInterruptByUnplugCustom = PrefUtil.getValue(this, TOTAL_INTERRUPT_BY_UNPLUG_CUSTOM, 0);

        try {
            JSONObject json = new JSONObject();
            json.put("type", "finish");
            json.put("count", count);
            json.put("interrupt_notif", intNotif);
            json.put("interrupt_unplug", intUnplgd);
            json.put("total_suspend", totalSuspend);
            json.put("suspend", suspendMin);
            json.put("result", result);
            // The exam outcome is sent once, then reset to INVALID.
            if (battery_check_succeed != INVALID) {
                json.put("result_battery_check", battery_check_succeed);
                PrefUtil.commitValue(this, BATTERY_CHECK_SUCCEED, INVALID);
            }

            // Auto and Custom send the raw mode, Always sends 2 or 3 by stop type, and any other
            // stop type sends no mode.
            if (curMode == SettingsUtil.MODE_AUTO || curMode == SettingsUtil.MODE_MANUAL) {
                json.put("Mode", curMode);
            } else if (curMode == SettingsUtil.MODE_ALWAYS) {
                if (SettingsUtil.getStopLevelType(mContext) == 0) {
                    json.put("Mode", 2);
                } else if (SettingsUtil.getStopLevelType(mContext) == 1) {
                    json.put("Mode", 3);
                }
            }
            json.put("total_charge_count_by_auto", totalChargeCountByAuto);
            json.put("total_charge_count_by_custom", totalChargeCountByCustom);
            json.put("total_charge_count_fixed_80_pct", totalChargeCountFix80Pct);
            json.put("total_charge_count_fixed_90_pct", totalChargeCountFix90Pct);
            json.put("total_suspend_by_auto", totalSuspendByAuto);
            json.put("total_suspend_by_custom", totalSuspendByCustom);
            json.put("total_suspend_by_fixed_80_pct", totalSuspendByFix80Pct);
            json.put("total_suspend_by_fixed_90_pct", totalSuspendByFix90Pct);
            json.put("total_interrupt_by_notif_auto", totalInterruptByNotifAuto);
            json.put("total_interrupt_by_notif_custom", totalInterruptByNotifCustom);
            json.put("total_interrupt_by_unplug_auto", totalInterruptByUnplugAuto);
            json.put("total_interrupt_by_unplug_custom", totalInterruptByUnplugCustom);
            Idd.addAppDataJSON(PACKAGE_NAME, versionName, versionCode, json);

            if (testMode != NON_TESTMODE && DBG) {
                printIddLog(versionName, versionCode, json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the minutes since the stored start time, if there is one, to the stored total, clears
     * the start time and returns the new total. Values outside 0..1440 count as 0.
     */
    private int getTotalSuspendTime(String startTimeTag, String totalSuspendTag) {
        long startTime = PrefUtil.getValue(this, startTimeTag, 0L);
        int totalSuspend = PrefUtil.getValue(this, totalSuspendTag, 0);
        long endTime;

        if (startTime > 0) {
            endTime = new Date().getTime();
            // Wall-clock minutes: 95 adds 95, while 1500 adds 0 and still clears the start.
            int suspendTotalForReport = (int) ((endTime - startTime) / (1000 * 60));
            int suspend_report_min = 0;
            if ((suspendTotalForReport < 0) || suspendTotalForReport > (24 * 60)) {
                LogUtil.w("BatteryCare", TAG, " total suspend time is modified to zero (" + suspendTotalForReport + ")");
            } else {
                suspend_report_min = suspendTotalForReport;
            }
            totalSuspend += suspend_report_min;
            PrefUtil.commitValue(this, totalSuspendTag, totalSuspend);
            PrefUtil.commitValue(this, startTimeTag, 0L);
        }
        return totalSuspend;
    }

    /**
     * Only the interrupt dialog has a show-again flag, 1 by default; every other type returns -1.
     */
    private int checkShowAgain(int type) {

        if (type == INTERRUPT_DIALOG) {
            return PrefUtil.getValue(mContext, "showAgainFlag2", 1);
        } else {
            /*other types have no flag, so error flag*/
            return -1;
        }
    }
    /**
     * Returns an empty string when the package cannot be found.
     */
    private static String getVersionName(Context context) {
        PackageManager packMan = context.getPackageManager();
        String versionName = "";

        if (packMan != null) {
            try {
                PackageInfo pkgInfo = packMan.getPackageInfo(context.getPackageName(), 0);
                versionName = pkgInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.e("BatteryCare", TAG, ": Can't get package manager");
        }
        return versionName;
    }

    /**
     * Returns 0 when the package cannot be found.
     */
    private static int getVersionCode(Context context) {
        PackageManager packMan = context.getPackageManager();
        int versionCode = 0;

        if (packMan != null) {
            try {
                PackageInfo pkgInfo = packMan.getPackageInfo(context.getPackageName(), 0);
                versionCode = pkgInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        } else {
            LogUtil.e("BatteryCare", TAG, ": Can't get package manager");
        }
        return versionCode;
    }
    /**
     * Logs the report JSON indented by 4 spaces.
     */
    private void printIddLog(String versionName, int versionCode, JSONObject json) {
        try {
            LogUtil.d("BatteryCare", TAG, ": [IDD] " + PACKAGE_NAME + ", "
                    + versionName + ", "
                    + versionCode + "\n"
                    + json.toString(4));
        } catch (JSONException e) {
            LogUtil.d("BatteryCare", TAG, ": [IDD] Json Error. Any problem?");
        }
    }

    /**
     * A missing key counts as off.
     */
    private boolean isEmergencyModeEnabled() {
        int emergencyMode = Settings.Secure.getInt(getContentResolver(), KEY_EMERGENCY_MODE, EMERGENCY_MODE_OFF);
        LogUtil.d("BatteryCare", TAG + ".isEmergencyModeEnabled : emergencyMode = " + emergencyMode);
        return emergencyMode == EMERGENCY_MODE_ON;
    }

    /**
     * Reads the last ACTION_BATTERY_CHANGED sticky broadcast by registering a null receiver, which
     * returns the current intent and keeps no registration. The level is the raw EXTRA_LEVEL, not
     * divided by the scale, and only USB, AC and wireless count as plugged.
     */
    private class BatteryChangedUtil {
        public BatteryChangedStatus status() {
            BatteryChangedStatus  ret = new BatteryChangedStatus();

            IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            Intent batteryStatus = registerReceiver(null, ifilter, Context.RECEIVER_EXPORTED);

            ret.bmChargingStatus = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            ret.bmCharging = ret.bmChargingStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
                             ret.bmChargingStatus == BatteryManager.BATTERY_STATUS_FULL;

            ret.bmChargingLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            ret.bmChargingType = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            ret.bmPlugged = ret.bmChargingType == BatteryManager.BATTERY_PLUGGED_USB ||
                            ret.bmChargingType == BatteryManager.BATTERY_PLUGGED_AC ||
                            ret.bmChargingType == BatteryManager.BATTERY_PLUGGED_WIRELESS;

            LogUtil.i("BatteryCare", TAG, ": bmStat("     + ret.bmChargingStatus + "), "
                            + "plg(" + ret.bmPlugged + "), "
                            + "chg(" + ret.bmCharging + "), "
                            + "lvl(" + ret.bmChargingLevel + ")");

            return ret;
        }
    }
}
