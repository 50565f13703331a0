/*
 * A short-lived started service that posts, refreshes and removes the charging-care notifications,
 * driven by the command, type and heads-up extras of each start intent. onStartCommand first
 * handles the standalone types (disconnected, exam-charging removal, recommendation, battery tips)
 * without consulting the stored notifState. For the main charging notification it then checks that
 * state, so a SET posts only while it is off and an UPDATE refreshes only while it is on. The main
 * notification comes from showAlwaysNotifByType in always mode, or from showNotif with a formatted
 * finish time; both record notifState as on, and cancelNotif removes notifications and resets
 * related preference flags. Every path ends with stopSelf and START_NOT_STICKY, so each start
 * intent is handled on its own.
 */
package com.velnenor.smartcharger;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.text.format.DateFormat;

import com.velnenor.smartcharger.util.AlarmUtil;
import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.PrefUtil;
import com.velnenor.smartcharger.util.SettingsUtil;

import java.util.Calendar;

/* SmartChargeNotifService : Showing a notification
 */
public class SmartChargeNotifService extends Service {
    private static final String TAG = "SmartChargeNotifService";

    public static final String ACTION_NOTIF = "ACTION_SMARTCHARGE_NOTIF";
    /**
     * Notification ids passed to notify and cancel. Posting again with the same id replaces what
     * is shown, so showNotif and showAlwaysNotifByType overwrite each other under ID_NORMAL, while
     * the other kinds can appear alongside.
     */
    private static final int ID_NORMAL = 72;
    private static final int ID_DISCONNECTED = 91;
    private static final int ID_EXAM_CHARGING_END = 92;
    private static final int ID_RECOMMEND = 93;
    private static final int ID_BATTERYTIPS = 94;
    /**
     * Action set on the TransparentService intent behind the main notification's change button, in
     * both showNotif and showAlwaysNotifByType.
     */
    private static final String ACTION_SMARTCHARGE_NOTIF_TAPPED
            = "com.velnenor.smartcharger.SMARTCHARGE_NOTIF_TAPPED";

    /**
     * Single-entry vibration patterns for the builders. showNotif and showAlwaysNotifByType use
     * the shorter value when refreshing with COMMAND_UPDATE and the longer one on a first posting.
     */
    private static final long VIB_SHORT = 50;
    private static final long VIB_LONG = 100;

    /**
     * Written to finishTimeString by cancelNotif once the notification is gone.
     */
    private static final int INVALID = -1;

    /**
     * Accent colour, parsed by Color.parseColor on every build.
     */
    private static final String NOTIF_COLOR ="#70B809";

    //intent extra
    public static final String EXTRA_COMMAND = "command";
    /**
     * Read in onStartCommand with defaults: a missing command counts as COMMAND_INIT, a missing
     * type as TYPE_DEFAULT and a missing heads-up flag as false. An intent with no extras
     * therefore only resets notifState to off.
     */
    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_HEADSUP = "headsup";

    /**
     * Boolean extra on the TransparentService intent; it is true only when the notification
     * carrying it is TYPE_ALWAYS_EXAM_CHARGING.
     */
    public static final String ACTION_SMARTCHARGE_CHANGE_EXAM_TO_ALWAYS_KEY =  "interruptedType";

    //command
    public static final int COMMAND_INIT = 0;
    /**
     * SET posts only while notifState is off, UPDATE refreshes only while it is on, DELETE
     * removes, and INIT only resets the stored state.
     */
    public static final int COMMAND_SET = 1;
    public static final int COMMAND_UPDATE = 2;
    public static final int COMMAND_DELETE = 3;


    //notif type
    public static final int TYPE_DEFAULT = 0;
    /**
     * Types 2, 8, 9 and 10 take separate early branches in onStartCommand that do not read
     * notifState. All other values go through the main notification path.
     */
    public static final int TYPE_ALERT = 1;
    public static final int TYPE_DISCONNECTED = 2;
    public static final int TYPE_ALWAYS_NORMAL = 3;
    public static final int TYPE_ALWAYS_HIGHER_THAN_TARGET = 4;
    public static final int TYPE_ALWAYS_EXAM_CHARGING = 5;
    public static final int TYPE_ALWAYS_EXAM_CHARGING_FINISHED = 6;
    public static final int TYPE_ALWAYS_EXAM_CHARGING_REMOVE = 8;
    public static final int TYPE_RECOMMENDED_NOTIFI = 9;
    public static final int TYPE_BATTERYTIPS_NOTIFI = 10;

    //notif state
    public static final int STATE_NOTIF_OFF = 0;
    /**
     * ON is 2, not 1. Changing either constant breaks comparison with values already stored in
     * preferences.
     */
    public static final int STATE_NOTIF_ON = 2;

    /**
     * Channel ids, indexed by the heads-up flag: index 0 is the general channel and index 1 the
     * high-importance heads-up channel.
     */
    private static String channelID[]= {"Battery Care", "Battery Care High priolity"};

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("BatteryCare", TAG + ".onStartCommand()");
        if (intent != null) {
            String action = intent.getAction();
            int command = intent.getIntExtra(EXTRA_COMMAND, COMMAND_INIT);
            int notifType = intent.getIntExtra(EXTRA_TYPE, TYPE_DEFAULT);
            boolean isHeadsUp = intent.getBooleanExtra(EXTRA_HEADSUP, false);

            LogUtil.d("BatteryCare", TAG + " : action=" + action + ", command=" + command
                    + ", type=" + notifType+",isHeadsup=" +isHeadsUp);

            // notifState and notifVer are read from the SmartChargeData preferences in private
            // mode (0); this class writes preferences through PrefUtil.
            SharedPreferences pref = getSharedPreferences("SmartChargeData", 0);
            int notifState = pref.getInt("notifState",STATE_NOTIF_OFF);

            // Channel migration: a stored version below 20, or none (default 10), deletes the
            // general channel and then records 20. This happens before any channel is created in
            // this call.
            int notifver = pref.getInt("notifVer",10);
            if (notifver < 20) {
                //delete old channel
                deleteOldNotificationChannel();
                PrefUtil.applyValue(this, "notifVer", 20);
            }

            // Standalone types are handled first and return at once. They never pass through the
            // notifState gate below.
            if(notifType == TYPE_DISCONNECTED) {
                if (command == COMMAND_SET) {
                    // showDisconnectedNotif sets notifState on. A later main-notification SET is
                    // therefore skipped until a DELETE or INIT turns the state off again.
                    showDisconnectedNotif(this, isHeadsUp);
                } else if (command == COMMAND_DELETE) {
                    // notifState stays as it was here, unlike the DELETE of the main notification
                    // further down.
                    cancelNotif(this, ID_DISCONNECTED);
                }
                stopSelf();
                return START_NOT_STICKY;
            } else if(notifType == TYPE_ALWAYS_EXAM_CHARGING_REMOVE) {
                // Only DELETE is acted on. This type removes the finished-exam notification posted
                // under ID_EXAM_CHARGING_END.
                if(command == COMMAND_DELETE) {
                    LogUtil.d("BatteryCare", TAG, "onStartCommand: delete notif about TYPE_ALWAYS_EXAM_CHARGING_REMOVE");
                    cancelNotif(this, ID_EXAM_CHARGING_END);
                }
                stopSelf();
                return START_NOT_STICKY;
            } else if(notifType == TYPE_RECOMMENDED_NOTIFI) {
                if(command == COMMAND_SET) {
                    // isShort is passed as false, so the recommendation always vibrates with
                    // VIB_LONG.
                    showRecommendedNotifByType(this,isHeadsUp, false);
                } else if (command == COMMAND_DELETE) {
                    cancelNotif(this, ID_RECOMMEND);
                }
                stopSelf();
                return START_NOT_STICKY;
            } else if (notifType == TYPE_BATTERYTIPS_NOTIFI) {
                if(command == COMMAND_SET) {
                    // Battery tips have no delete command; any other command just stops the
                    // service.
                    showBatteryTipsNotification(this);
                }
                stopSelf();
                return START_NOT_STICKY;
            }

            // SET acts only when the state is off, so nothing is posted twice, and UPDATE only
            // when it is on, so a removed notification does not reappear. Example: SET with
            // notifState 2 matches neither clause, and the DELETE and INIT checks below also fail,
            // so the service just stops.
            if ((command == COMMAND_SET && notifState == STATE_NOTIF_OFF)||(command == COMMAND_UPDATE && notifState == STATE_NOTIF_ON)) {
                int mode = SettingsUtil.getMode(this);
                // Manual mode takes the finish time from the user's end hour and minute; any other
                // non-always mode asks AlarmUtil.
                boolean isCustom = mode == SettingsUtil.MODE_MANUAL ? true : false;
                // A missing predictedUnpluggedTime reads as -1.
                int unpluggedTime = pref.getInt("predictedUnpluggedTime", -1);
                int testmode = pref.getInt("testmode", SmartChargeService.NON_TESTMODE);
                boolean isUpdate = false;
                if (command == COMMAND_UPDATE) {
                    isUpdate = true;
                }

                //Fully mode
                if(SettingsUtil.getMode(this) == SettingsUtil.MODE_ALWAYS) {
                    // Always mode shows a type-specific notification and never uses a finish time,
                    // so the time computation below is skipped.
                    showAlwaysNotifByType(this,notifType,isHeadsUp, isUpdate);
                    stopSelf();
                    return START_NOT_STICKY;
                }

                // Calendar.getInstance starts at now, and manual mode replaces only the hour and
                // minute. Today's date and the current seconds are kept, and the time-only format
                // never shows them. Example: end 7:30 set at 22:10 gives today at 7:30.
                Calendar finishTime = Calendar.getInstance();
                if (isCustom) {
                    int endHour = SettingsUtil.getEndHour(this);
                    int endMinute = SettingsUtil.getEndMinute(this);
                    finishTime.set(Calendar.HOUR_OF_DAY, endHour);
                    finishTime.set(Calendar.MINUTE, endMinute);
                } else {
                    finishTime = AlarmUtil.getFinishTime(this);
                }
                boolean isShort = false;
                // The short variant is chosen when the predicted unplugged time is below
                // SmartChargeService.NOTIF_TYPE_THRESHOLD, or when the caller asked for
                // TYPE_ALERT. With no stored prediction, -1 counts as short whenever the threshold
                // is above -1.
                if (unpluggedTime < SmartChargeService.NOTIF_TYPE_THRESHOLD|| notifType == TYPE_ALERT) {
                    isShort = true;
                }
                // Android's getTimeFormat follows the device's 12- or 24-hour setting, for example
                // 7:30 or 7:30 AM. The same format produces the logged, stored and displayed
                // strings.
                java.text.DateFormat fmt = DateFormat.getTimeFormat(this);
                LogUtil.d("BatteryCare", TAG, ": Create notification. Finish time string:" + fmt.format(finishTime.getTime()));
                // In test mode the message is also written to a log file.
                if(testmode != SmartChargeService.NON_TESTMODE) {
                    LogUtil.writeFile(this, TAG, ": Create notification. Finish time string:" + fmt.format(finishTime.getTime()),true);
                }
                // Stored before the notification is posted; cancelNotif later overwrites it with
                // INVALID.
                PrefUtil.commitValue(this, "finishTimeString", fmt.format(finishTime.getTime()));

                showNotif(this, fmt.format(finishTime.getTime()), isHeadsUp, isShort, isUpdate);
                stopSelf();
                return START_NOT_STICKY;
            } else if(command == COMMAND_DELETE && notifState == STATE_NOTIF_ON){
                // Only the main notification is cancelled here. This caller turns notifState off
                // itself because cancelNotif does not touch it.
                cancelNotif(this,ID_NORMAL);
                PrefUtil.commitValue(this, "notifState", STATE_NOTIF_OFF);
                LogUtil.d("BatteryCare", TAG, ": notifState" + "(0)");
            }

            if (command == COMMAND_INIT) {
                // INIT resets only the stored state and cancels nothing, so a notification still
                // on screen stays up.
                PrefUtil.commitValue(this, "notifState", STATE_NOTIF_OFF);
                LogUtil.d("BatteryCare", TAG, ": notifState" + "(0)");
            }
        } else {
            // A null intent is only logged before the service stops.
            LogUtil.w("BatteryCare", TAG + " : null action");
        }
        // Reached by DELETE, INIT, an unmatched command, and SET or UPDATE calls that fail the
        // state gate. START_NOT_STICKY means the system does not restart the service if its
        // process is killed.
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Posts a dismissable recommendation under ID_RECOMMEND. Its body and its single button both
     * open BatteryRecommendTipsActivity, then recommend_notif_num is bumped; notifState is left
     * alone.
     */
    private void showRecommendedNotifByType(Context context,boolean isHeadsUp,boolean isShort) {
        String title;
        String text;
        String buttonTitle;
        long vibbase;

        title = context.getString(R.string.battery_battery_care_recommend_notification_title);
        text = context.getString(R.string.battery_battery_care_recommend_notification_summary);
        buttonTitle = context.getString(R.string.battery_battery_care_notification_learn_more_button);
        Intent intentDialog = new Intent(context, BatteryRecommendTipsActivity.class);
        intentDialog.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = null;
        // Up to Android 11 (R), FLAG_UPDATE_CURRENT makes an existing matching PendingIntent take
        // the new extras. Newer releases require a mutability flag, and FLAG_IMMUTABLE alone keeps
        // an existing match unchanged. Request code 0 is shared with the other activity
        // PendingIntents in this class.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            intent = PendingIntent.getActivity(context, 0, intentDialog, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            intent = PendingIntent.getActivity(context, 0, intentDialog, PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Creates or refreshes channelID[1] for heads-up and channelID[0] otherwise. The index
        // passed to setChannelId below must match so the notification lands on a channel that
        // exists.
        createNotificationChannel(notificationManager,isHeadsUp? 1 : 0);

        if (isShort) {
            vibbase = VIB_SHORT;
        } else {
            vibbase = VIB_LONG;
        }
        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(intent)
                .addAction(R.drawable.battery_notification_battery_care_icn, buttonTitle, intent)
                .setSmallIcon(R.drawable.battery_notification_battery_care_icn)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setColor(Color.parseColor(NOTIF_COLOR))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setVibrate(new long []{vibbase})
                .setChannelId(channelID[isHeadsUp? 1 : 0]);

        Notification notification = new Notification.BigTextStyle(builder)
                .bigText(text)
                .build();

        notificationManager.notify(ID_RECOMMEND, notification);
        // Counter read with a default of 0 and stored incremented, so the first posting stores 1.
        int i = PrefUtil.getValue(context, "recommend_notif_num", 0);
        PrefUtil.applyValue(context, "recommend_notif_num", ++i);
    }
    /**
     * Same layout as the recommendation, but it opens BatteryTipsActivity and posts under
     * ID_BATTERYTIPS, counting in during_charging_notif_num. It always uses the general channel
     * and VIB_SHORT whatever the heads-up extra says.
     */
    private void showBatteryTipsNotification(Context context) {
        String title;
        String text;
        String buttonTitle;
        long vibbase;

        title = context.getString(R.string.battery_battery_care_notification_title_care_battery);
        text = context.getString(R.string.battery_battery_care_notification_summary_care_battery);
        buttonTitle = context.getString(R.string.battery_battery_care_notification_learn_more_button);
        Intent intentDialog = new Intent(context, BatteryTipsActivity.class);

        // FLAG_IMMUTABLE on every SDK level, unlike the version split used by the other builders.
        PendingIntent intent = PendingIntent.getActivity(context, 0, intentDialog, PendingIntent.FLAG_IMMUTABLE);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel(notificationManager,0);

        vibbase = VIB_SHORT;

        Notification.Builder builder = new Notification.Builder(context)
                .setContentIntent(intent)
                .addAction(R.drawable.battery_notification_battery_care_icn, buttonTitle, intent)
                .setSmallIcon(R.drawable.battery_notification_battery_care_icn)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false)
                .setOngoing(false)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_DEFAULT)
                .setColor(Color.parseColor(NOTIF_COLOR))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setVibrate(new long []{vibbase})
                .setChannelId(channelID[ 0 ]);

        Notification notification = new Notification.BigTextStyle(builder)
                .bigText(text)
                .build();

        notificationManager.notify(ID_BATTERYTIPS, notification);
        int i = PrefUtil.getValue(context, "during_charging_notif_num", 0);
        PrefUtil.applyValue(context, "during_charging_notif_num", ++i);
    }

    /**
     * Builds the ongoing always-mode notification, with text and actions chosen by notifType. A
     * type other than the four handled leaves title, text and buttonTitle null and adds no action.
     * That notification is still posted under ID_NORMAL and notifState is still set on.
     */
    private void showAlwaysNotifByType(Context context,int notifType,boolean isHeadsUp, boolean isUpdate) {
        String title = null;
        String text = null;
        String buttonTitle = null;
        long vibbase;

        // SMARTCHARGE_SHOW_CARD is broadcast before posting; cancelNotif sends the matching
        // SMARTCHARGE_HIDE_CARD.
        Intent i = new Intent();
        i.setAction("com.velnenor.smartcharger.SMARTCHARGE_SHOW_CARD");
        getBaseContext().sendBroadcast(i);

        String appTitle = getString(R.string.battery_battery_care_notification_title);

        String openSettings = getString(R.string.battery_battery_care_recommend_notification_open_settings_button);
        if(notifType == TYPE_ALWAYS_NORMAL) {
            // The stop-level threshold is formatted as a decimal string and passed with the fixed
            // 90 as the summary's two format arguments. Example: threshold 95 gives arguments 90
            // and "95".
            String fullPer =  String.format("%d", SettingsUtil.getStopLevelThreshold(this));
            title = getString(R.string.battery_battery_care_notification_title_always);
            text = getString(R.string.battery_battery_care_notification_summary_always, 90, fullPer);
            buttonTitle = getString(R.string.battery_battery_care_notification_full_change_this_time_button);
        }
        else if(notifType == TYPE_ALWAYS_HIGHER_THAN_TARGET) {
            title = getString(R.string.battery_battery_care_notification_title_always_higher);
            text = getString(R.string.battery_battery_care_notification_summary_always_higher);
            buttonTitle = getString(R.string.battery_battery_care_notification_full_change_this_time_button);
        }
        else if(notifType == TYPE_ALWAYS_EXAM_CHARGING) {
            title = getString(R.string.battery_battery_care_notification_title_always_to_full);
            text = getString(R.string.battery_battery_care_notification_summary_always_to_full);
            buttonTitle = getString(R.string.battery_battery_care_notification_cancel_always_to_full);
        }
        else if(notifType == TYPE_ALWAYS_EXAM_CHARGING_FINISHED) {
            // This variant has no button of its own; buttonTitle stays null and only the
            // open-settings action is added below.
            title = getString(R.string.battery_battery_care_notification_title_finish_exam_charge_good);
            text = getString(R.string.battery_battery_care_notification_summary_finish_exam_charge_good);
        }

        // The change button starts TransparentService rather than an activity.
        Intent intentTran = new Intent(context, TransparentService.class);
        intentTran.setAction(ACTION_SMARTCHARGE_NOTIF_TAPPED);
        if(notifType == TYPE_ALWAYS_EXAM_CHARGING) {
            intentTran.putExtra(ACTION_SMARTCHARGE_CHANGE_EXAM_TO_ALWAYS_KEY, true);
        } else {
            intentTran.putExtra(ACTION_SMARTCHARGE_CHANGE_EXAM_TO_ALWAYS_KEY, false);
        }

        PendingIntent notifIntent = null;
        // Extras are not part of PendingIntent matching, so FLAG_CANCEL_CURRENT drops any earlier
        // PendingIntent for this intent. Without it, the exam-to-always extra of a previous type
        // could be delivered. On newer releases FLAG_IMMUTABLE is added to state mutability.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            notifIntent = PendingIntent.getService(context, 0, intentTran, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            notifIntent = PendingIntent.getService(context, 0, intentTran,
                    PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        // Opens SmartChargeSettings tagged launched_from=battery_care_notif; SINGLE_TOP reuses the
        // activity if it is already on top.
        Intent intentDialog = new Intent(context, SmartChargeSettings.class);
        intentDialog.putExtra( "launched_from" , "battery_care_notif");
        intentDialog.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent full = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            full = PendingIntent.getActivity(context, 0, intentDialog, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            full = PendingIntent.getActivity(context, 0, intentDialog, PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel(notificationManager,isHeadsUp? 1 : 0);

        // VIB_LONG (100) for a first posting, VIB_SHORT (50) when refreshing an existing
        // notification.
        vibbase = VIB_LONG;
        if (isUpdate) {
            vibbase = VIB_SHORT;
        }

        // Ongoing and not auto-cancelled, so the user cannot swipe it away. PRIORITY_HIGH affects
        // display only on releases without channels; otherwise the channel importance applies.
        Notification.Builder builder = new Notification.Builder(context)
                .setSmallIcon(R.drawable.battery_notification_battery_care_icn)
                .setContentTitle(title)
                .setSubText(appTitle)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(Color.parseColor(NOTIF_COLOR))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setVibrate(new long []{vibbase})
                .setChannelId(channelID[isHeadsUp? 1 : 0]);

        // Normal and higher-than-target: the button goes to TransparentService and a body tap
        // opens settings. Exam charging: both targets are buttons and the body has no tap target.
        // Finished: only the settings button, and setOngoing(false) overrides the earlier true so
        // it can be dismissed.
        if(notifType == TYPE_ALWAYS_NORMAL) {
            builder.addAction(R.drawable.battery_notification_battery_care_icn, buttonTitle, notifIntent)
                    .setContentIntent(full);
        }else if(notifType == TYPE_ALWAYS_HIGHER_THAN_TARGET) {
            builder.addAction(R.drawable.battery_notification_battery_care_icn, buttonTitle, notifIntent)
                    .setContentIntent(full);
        }
        else if(notifType == TYPE_ALWAYS_EXAM_CHARGING) {
            builder.addAction(R.drawable.battery_notification_battery_care_icn, buttonTitle, notifIntent)
                    .addAction(R.drawable.battery_notification_battery_care_icn, openSettings, full);
        } else if(notifType == TYPE_ALWAYS_EXAM_CHARGING_FINISHED) {
            builder.addAction(R.drawable.battery_notification_battery_care_icn, openSettings, full)
                    .setOngoing(false);
        }
        Notification notification = new Notification.BigTextStyle(builder)
                .bigText(text)
                .build();

        // The finished-exam notification uses its own id, so it does not replace what is under
        // ID_NORMAL and is removed by TYPE_ALWAYS_EXAM_CHARGING_REMOVE. Every other type replaces
        // the current main notification.
        if(notifType == TYPE_ALWAYS_EXAM_CHARGING_FINISHED) {
            notificationManager.notify(ID_EXAM_CHARGING_END, notification);
        } else {
            notificationManager.notify(ID_NORMAL, notification);
        }

        // Marks the main notification as shown, so later SETs are skipped and UPDATEs are
        // accepted.
        PrefUtil.commitValue(context, "notifState",STATE_NOTIF_ON);
        LogUtil.d("BatteryCare", TAG, ": notifState" + "("+STATE_NOTIF_ON+")");
    }
    /**
     * Posts the ongoing finish-time notification for non-always modes under ID_NORMAL. It has a
     * change button to TransparentService and an open-settings button; the body itself has no tap
     * target.
     */
    private void showNotif(Context context, String time, boolean isHeadsUp, boolean isShort, boolean isUpdate) {
        String title = null;
        String text = null;
        String buttonTitle = null;
        long vibbase;

        Intent i = new Intent();
        i.setAction("com.velnenor.smartcharger.SMARTCHARGE_SHOW_CARD");
        getBaseContext().sendBroadcast(i);

        String appTitle = getString(R.string.battery_battery_care_notification_title);

        // The formatted time comes first, e.g. "7:30 " followed by the short-time or normal title
        // string, as chosen by isShort.
        if(isShort) {
            title = time + " " + getString(R.string.battery_battery_care_notification_title_short_time_v2);
            text = getString(R.string.battery_battery_care_notification_change_regular_charging_short_time_desc);
        } else {
            title = time + " " + getString(R.string.battery_battery_care_notification_title_normal_v2);
            text = getString(R.string.battery_battery_care_notification_change_regular_charging_desc);
        }
        buttonTitle = getString(R.string.battery_battery_care_notification_change_regular_charging_button);
        String openSettings = getString(R.string.battery_battery_care_recommend_notification_open_settings_button);


        Intent intentTran = new Intent(context, TransparentService.class);
        intentTran.setAction(ACTION_SMARTCHARGE_NOTIF_TAPPED);

        PendingIntent notifIntent = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            notifIntent = PendingIntent.getService(context, 0, intentTran, PendingIntent.FLAG_CANCEL_CURRENT);
        } else {
            // On newer releases only FLAG_IMMUTABLE is used. This intent carries no extras, so an
            // existing matching PendingIntent behaves the same.
            notifIntent = PendingIntent.getService(context, 0, intentTran, PendingIntent.FLAG_IMMUTABLE);
        }

        Intent intentDialog = new Intent(context, SmartChargeSettings.class);
        intentDialog.putExtra( "launched_from","battery_care_notif");
        intentDialog.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent full = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            full = PendingIntent.getActivity(context, 0, intentDialog, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            full = PendingIntent.getActivity(context, 0, intentDialog, PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel(notificationManager,isHeadsUp? 1 : 0);

        vibbase = VIB_LONG;
        if (isUpdate) {
            vibbase = VIB_SHORT;
        }

        // Only the change button label is upper-cased; the open-settings label is used as loaded.
        buttonTitle = stringToUpper(buttonTitle);
        Notification.Builder builder = new Notification.Builder(context)
                .addAction(R.drawable.battery_notification_battery_care_icn, buttonTitle, notifIntent)
                .addAction(R.drawable.battery_notification_battery_care_icn, openSettings, full)
                .setSmallIcon(R.drawable.battery_notification_battery_care_icn)
                .setContentTitle(title)
                .setSubText(appTitle)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false)
                .setOngoing(true)
                .setAutoCancel(false)
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(Color.parseColor(NOTIF_COLOR))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setVibrate(new long []{vibbase})
                .setChannelId(channelID[isHeadsUp? 1 : 0]);

        Notification notification = new Notification.BigTextStyle(builder)
                .bigText(text)
                .build();

        notificationManager.notify(ID_NORMAL, notification);

        // alerted records that the short variant was shown; cancelNotif resets it to false.
        if(isShort) {
            PrefUtil.commitValue(context, "alerted", true);
        }

        PrefUtil.commitValue(context, "notifState",STATE_NOTIF_ON);
        LogUtil.d("BatteryCare", TAG, ": notifState" + "("+STATE_NOTIF_ON+")");
    }

    /**
     * Posts a dismissable, high-priority notice under ID_DISCONNECTED with one detail button to
     * SmartChargeSettings tagged disconnected_notif. It has no body tap target and always uses
     * VIB_LONG.
     */
    private void showDisconnectedNotif(Context context, boolean isHeadsUp) {
        String title = getString(R.string.battery_battery_care_stopped_by_disconnected_dialog_title);
        String text = getString(R.string.battery_battery_care_stopped_by_disconnected_dialog_desc_v2);
        String buttonTitle = getString(R.string.battery_battery_care_stopped_by_disconnected_dialog_detail_button);

        Intent intentDialog = new Intent(context, SmartChargeSettings.class);
        intentDialog.putExtra( "launched_from", "disconnected_notif");
        intentDialog.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent intent = null;
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            intent = PendingIntent.getActivity(context, 0, intentDialog, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            intent = PendingIntent.getActivity(context, 0, intentDialog, PendingIntent.FLAG_IMMUTABLE);
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        createNotificationChannel(notificationManager, isHeadsUp? 1 : 0);

        Notification.Builder builder = new Notification.Builder(context)
                .addAction(R.drawable.battery_notification_battery_care_icn, buttonTitle, intent)
                .setSmallIcon(R.drawable.battery_notification_battery_care_icn)
                .setContentTitle(title)
                .setContentText(text)
                .setWhen(System.currentTimeMillis())
                .setShowWhen(false)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH)
                .setColor(Color.parseColor(NOTIF_COLOR))
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setVibrate(new long []{VIB_LONG})
                .setChannelId(channelID[isHeadsUp? 1 : 0]);

        Notification notification = new Notification.BigTextStyle(builder)
                .bigText(text)
                .build();


        notificationManager.notify(ID_DISCONNECTED, notification);
        // notifState is set on even though this notification has its own id. Cancelling it through
        // TYPE_DISCONNECTED does not set the state back to off.
        PrefUtil.commitValue(context, "notifState",STATE_NOTIF_ON);
        LogUtil.d("BatteryCare", TAG, ": notifState" + "("+STATE_NOTIF_ON+")");
    }


    /**
     * Cancels the given id, then resets alerted to false and finishTimeString to INVALID and
     * broadcasts SMARTCHARGE_HIDE_CARD, whichever id was cancelled. notifState is left to the
     * caller.
     */
    private void cancelNotif(Context context,int id) {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        notificationManager.cancel(id);
        PrefUtil.commitValue(context, "alerted", false);
        PrefUtil.commitValue(this, "finishTimeString",INVALID);

        Intent i = new Intent();
        i.setAction("com.velnenor.smartcharger.SMARTCHARGE_HIDE_CARD");
        getBaseContext().sendBroadcast(i);
    }

    private void createNotificationChannel(NotificationManager notificationManager,int type) {
        // Only 0 and 1 create a channel; any other value silently creates none. Importance is the
        // platform's default level, or high for heads-up.
        if(type == 0 || type == 1) {
            boolean isHeadsUp = false;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            if (type == 1) {
                isHeadsUp = true;
                importance = NotificationManager.IMPORTANCE_HIGH;
            }

            CharSequence name = getString(R.string.battery_battery_care_notification_channel_name_general);
            if (isHeadsUp) {
                name = getString(R.string.battery_battery_care_notification_channel_name_headsup);
            }

            // Creating a channel whose id already exists leaves its importance and vibration as
            // they are; the platform keeps those user-controlled settings and may update only the
            // name.
            NotificationChannel channel = new NotificationChannel(channelID[type], name, importance);
            // Vibration is enabled only on the heads-up channel.
            channel.enableVibration(isHeadsUp);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            notificationManager.createNotificationChannel(channel);
            LogUtil.d("BatteryCare", TAG + " create " + channelID[type] + "," + name);
        }
    }
    /**
     * Deletes only the general channel. Any exception is logged and swallowed so onStartCommand
     * continues.
     */
    private void deleteOldNotificationChannel() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            try {
                notificationManager.deleteNotificationChannel(channelID[0]);
                LogUtil.d("BatteryCare", TAG + " delete old channel:" + channelID[0]);
            } catch (Exception e) {
                LogUtil.e("BatteryCare", TAG + " cannot delete");
            }
    }

    @Override
    public void onDestroy() {
        LogUtil.d("BatteryCare", TAG + ".onDestroy()");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Null or empty input gives an empty string; otherwise toUpperCase maps case by the device's
     * default locale.
     */
    public static String stringToUpper(final String str){
        if(str == null || str.isEmpty()) return "";
        return str.toUpperCase();
    }
}
