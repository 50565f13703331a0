/*
 * Listens for a broadcast and, while the device charges from a source other than a PC, keeps one
 * repeating timer on a static Handler. onReceive and every timer tick run the same checks,
 * reschedule through startLogging, then either count an interactive-state cancellation or start
 * LearningIntentService. The timer chain ends as soon as a tick finds the device not charging or
 * connected to a PC.
 */
package com.velnenor.smartcharger.chargingintelligentservice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.SystemProperties;
import android.util.Log;

import com.velnenor.smartcharger.chargingintelligentservice.common.Utils;

public class ChargeStateLogger extends BroadcastReceiver {

    public  static final String SYSPROP_WAKEUP_DURATION = "persist.service.sma_chg.dur";
    public  static final String CHARGE_STATE_LOGGING = "charge_state_logging";
    public  static final long   WAKEUP_DURATION = 10;
    public  static final int    MAX_CANCEL_COUNT = 6;

    /**
     * Shared by every receiver instance and every tick, so clearing it in startLogging cancels
     * whatever tick was pending.
     */
    private static Handler handler = new Handler();
    private static Runnable runnable;

    public ChargeStateLogger() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("cis", "ChargeStatelogger.onReceive");
        if (!Utils.isCharging(context)) {
            return;
        }
        if (Utils.isPcConnected(context)) {
            return;
        }
        // Rescheduling before the learning decision keeps the timer alive whichever branch below
        // is taken.
        startLogging(context, false);

        int cancelCount = LearningIntentService.loadLearningCancelCount(context);
        // With the limit of 6, interactive ticks are skipped and counted until the stored count
        // reaches 6; after that the service starts even while interactive.
        if (Utils.isInteractive(context) && (cancelCount < MAX_CANCEL_COUNT)) {
            Log.d("cis", "Learning is cancelled by interactive state ("
                    + cancelCount + ")");
            LearningIntentService.saveLearningCancelCount(context,
                    (cancelCount + 1));
        } else {
            Intent serviceIntent = new Intent(context, LearningIntentService.class);
            context.startService(serviceIntent);
        }
    }

    /**
     * Set battery event processing interval
     *
     * @param context
     * @param bFirst
     *            If first setting then true.
     */
    public static void startLogging(final Context context, boolean bFirst) {

        // Example: the default gives 600000 ms, or 300000 ms when bFirst; with test_learn.ini
        // present and the property set to 4, 240000 ms, halved to 120000 ms.
        long interval = 10 * 60 * 1000; // 10 minutes

        if (context.getFileStreamPath("test_learn.ini").exists()) {
            interval = readWakeupDuration() * 60 * 1000;
        }

        if (bFirst) {
            // The first execution will be in half the time.
            interval = interval / 2;
        }

        // Drops any pending tick so only one timer chain exists; without it each broadcast would
        // add another chain.
        handler.removeCallbacksAndMessages(null);

        runnable = new Runnable() {
            @Override
            public void run() {
                Log.d("cis", "ChargeStatelogger.onReceive");
                if (!Utils.isCharging(context)) {
                    return;
                }
                if (Utils.isPcConnected(context)) {
                    return;
                }
                // Each tick schedules the next, so the loop stops only when a check above returns
                // early.
                startLogging(context, false);

                int cancelCount = LearningIntentService.loadLearningCancelCount(context);
                if (Utils.isInteractive(context) && (cancelCount < MAX_CANCEL_COUNT)) {
                    Log.d("cis", "Learning is cancelled by interactive state ("
                            + cancelCount + ")");
                    LearningIntentService.saveLearningCancelCount(context,
                            (cancelCount + 1));
                } else {
                    Intent serviceIntent = new Intent(context,
                            LearningIntentService.class);
                    context.startService(serviceIntent);
                }
            }
        };
        handler.postDelayed(runnable, interval);
    }

    private static long readWakeupDuration() {
        // Any value that Long.parseLong rejects falls back to WAKEUP_DURATION minutes.
        String wakeupDuration = SystemProperties.get(ChargeStateLogger.SYSPROP_WAKEUP_DURATION);
        long duration = WAKEUP_DURATION;
        if (wakeupDuration != null) {
            try {
                duration = Long.parseLong(wakeupDuration);
            } catch (NumberFormatException e) {
                Log.d("cis", "sysprop value invalid. set default value.");
            }
        } else {
            Log.d("cis", "no sysprop value. set default value.");
        }
        return duration;
    }
}
