/*
 * Stores SmartCharge test parameters, sent as integer intent extras, into the "SmartChargeData"
 * preferences. Each start request is handled synchronously in onStartCommand; the service then
 * stops itself and asks not to be restarted. On eng and userdebug builds, each extra other than -1
 * overwrites its preference; on other builds the only write is setting test mode off. Whenever the
 * stored test mode is off after that write, the static timing and threshold values are reset to
 * the SmartChargeService defaults.
 */
package com.velnenor.smartcharger;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

import com.velnenor.smartcharger.util.LogUtil;
import com.velnenor.smartcharger.util.MiscUtil;

public class SmartChargeTestService extends Service {
	private static final String TAG = "SmartChargeTestService";

	/**
	 * True only for eng and userdebug builds; it gates every parameter write and the final dump of
	 * stored values.
	 */
	private static final boolean DBG = Build.TYPE.equals("eng") || Build.TYPE.equals("userdebug");


	@Override
	public IBinder onBind(Intent intent) {
		// A start-only service; binding is not supported.
		return null;
	}

    @Override
    public void onCreate() {
        LogUtil.d("BatteryCare", "SmartChargeTestService.onCreate()");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        LogUtil.d("BatteryCare", "SmartChargeTestService.onStartCommand()");
        SharedPreferences prefs = getSharedPreferences("SmartChargeData", MODE_PRIVATE);
        if (intent != null) {
        	// A null intent writes nothing, but the service still stops itself.
        	setTestMode(intent,prefs);
        }
        stopSelf();
        // If the process is killed, the service is not recreated until a new start request
        // arrives.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        LogUtil.d("BatteryCare", "SmartChargeTestService.onDestroy()");
        super.onDestroy();
    }

	/**
	 * Stores the test parameters passed as intent extras into the given preferences.
	 * Static values are reset to their defaults when test mode is off.
	 */
	private void setTestMode(Intent intent, SharedPreferences prefs){
		LogUtil.d("BatteryCare", TAG + ": [Test parameter insertion ]");

		/* Receive */
		int testmode = intent.getIntExtra("testmode", -1);
		// -1 is the sentinel for an extra that was not sent, and every write below skips it.
		int pcusbmode = intent.getIntExtra("pcusbmode", -1);
		int minterm = intent.getIntExtra("minterm", -1);
		int resumetime = intent.getIntExtra("resumetime", -1);
		int resumetimeW = intent.getIntExtra("resumetimeW", -1);
		int stopth = intent.getIntExtra("stopth", -1);
		int fullth = intent.getIntExtra("fullth", -1);
		int predict = intent.getIntExtra("predict", -1);
		int accuracy = intent.getIntExtra("accuracy", -1);
		int resetblock = intent.getIntExtra("resetblock", -1);
		int showagain = intent.getIntExtra("showagain", -1);
		int showagain2 = intent.getIntExtra("showagain2", -1);
		int clrttlsuspend = intent.getIntExtra("clrttlsuspend", -1);
		int resetnotiflimit = intent.getIntExtra("resetnotiflimit", -1);
		int help = intent.getIntExtra("help", -1);

        // status log
        LogUtil.d("BatteryCare", TAG,": detect extras " +
                testmode +",," +
                pcusbmode +","+
                minterm+","+
                resumetime+","+
                resumetimeW+","+
                stopth+","+
                fullth+","+
                predict+","+
                accuracy+","+
                resetblock+","+
                showagain+","+
                showagain2+","+
                ","+
                clrttlsuspend+","+
                help+","+
                resetnotiflimit
        );
		/* Preference insertion */
		SharedPreferences.Editor editor = prefs.edit();
		/* Test mode can only be set on debug builds */
		if (DBG) {
			if (testmode != -1){ editor.putInt("testmode", testmode); }
		} else {
			// On other builds any testmode extra is ignored and test mode is forced off, which
			// also triggers the reset of the static values below.
			editor.putInt("testmode", SmartChargeService.NON_TESTMODE);
		}

		if (DBG && pcusbmode != -1){editor.putInt("pcusbmode", pcusbmode);}

		if (DBG && minterm != -1){editor.putInt("staticMinSmartChargeTermMinute", minterm);}
		if (DBG && resumetime != -1){editor.putInt("staticChargeResumeTimeMinute", resumetime);}
		if (DBG && resumetimeW != -1){editor.putInt("staticChargeResumeTimeMinuteW", resumetimeW);}
		if (DBG && stopth != -1){editor.putInt("staticChargeStopThreshold", stopth);}
		if (DBG && fullth != -1){editor.putInt("staticChargeFullThreshold", fullth);}
		if (DBG && predict != -1){editor.putInt("testPredictedUnpluggedTime", predict);}
		if (DBG && accuracy != -1){editor.putInt("testLatestAccuracy", accuracy);}
		if (DBG && resetblock != -1){editor.putInt("resetBlockFlag", resetblock);}
		if (DBG && showagain != -1){editor.putInt("showAgainFlag", showagain);}
		if (DBG && showagain2 != -1){editor.putInt("showAgainFlag2", showagain2);}
		// Any value other than -1 acts as a trigger: the stored total is cleared to 0 rather than
		// set to the value sent.
		if (DBG && clrttlsuspend != -1){editor.putInt("totalSuspend", 0);}
		if (DBG && resetnotiflimit != -1){
			// In the same way, all six notification counters are cleared, whatever value was sent.
			editor.putInt("show_notifi_number", 0);
			editor.putInt("show_battery_tips_notifi_number", 0);
			editor.putInt("recommend_notif_num", 0);
			editor.putInt("recommend_notif_tap_num", 0);
			editor.putInt("during_charging_notif_num", 0);
			editor.putInt("during_charging_notif_tap_num", 0);
		}

		// Committed before testmode is read back, so the check below sees the value just written.
		editor.commit();

		/* Test mode off: reset static values */
		if (prefs.getInt("testmode", SmartChargeService.NON_TESTMODE) == SmartChargeService.NON_TESTMODE) {
			LogUtil.d("BatteryCare", TAG+  ": static value initalize");
			// Example: on a debug build, a testmode extra equal to NON_TESTMODE is stored, so
			// these five values are reset even if the same intent also sent new minterm or stopth
			// values.
			editor.putInt("staticMinSmartChargeTermMinute",
					MiscUtil.getMinimumTime(this));
			editor.putInt("staticChargeResumeTimeMinute", SmartChargeService.CHARGE_RESUME_TIME_MINUTE);
			editor.putInt("staticChargeResumeTimeMinuteW", SmartChargeService.CHARGE_RESUME_TIME_MINUTE_W);
			editor.putInt("staticChargeStopThreshold", SmartChargeService.CHARGE_STOP_THRESHOLD);
			editor.putInt("staticChargeFullThreshold", SmartChargeService.CHARGE_FULL_THRESHOLD);
		}

		// This second commit writes the reset values staged on the same editor.
		editor.commit();
		if (DBG) {
			LogUtil.d("BatteryCare", TAG, ": CURRENT VALUE :");
			// The values are read back from prefs, so the log shows what is actually stored; the
			// defaults apply only to keys that were never written.
			LogUtil.d("BatteryCare", TAG, ": testmode(" +
					prefs.getInt("testmode",0) + ")");
			LogUtil.d("BatteryCare", TAG, ": pcusbmode(" +
					prefs.getInt("pcusbmode",0) + ")");
			LogUtil.d("BatteryCare", TAG, ": staticMinSmartChargeTermMinute(" +
					prefs.getInt("staticMinSmartChargeTermMinute",
							SmartChargeService.MIN_SMART_CHARGE_TERM_MINUTE) + ")");
			LogUtil.d("BatteryCare", TAG, ": staticChargeResumeTimeMinute(" +
					prefs.getInt("staticChargeResumeTimeMinute", SmartChargeService.CHARGE_RESUME_TIME_MINUTE) + ")");
			LogUtil.d("BatteryCare", TAG, ": staticChargeResumeTimeMinuteW(" +
					prefs.getInt("staticChargeResumeTimeMinuteW", SmartChargeService.CHARGE_RESUME_TIME_MINUTE_W) + ")");
			LogUtil.d("BatteryCare", TAG, ": staticChargeStopThreshold(" +
					prefs.getInt("staticChargeStopThreshold", SmartChargeService.CHARGE_STOP_THRESHOLD) + ")");
			LogUtil.d("BatteryCare", TAG, ": staticChargeFullThreshold(" +
					prefs.getInt("staticChargeFullThreshold", SmartChargeService.CHARGE_FULL_THRESHOLD) + ")");
			LogUtil.d("BatteryCare", TAG, ": testPredictedUnpluggedTime(" +
					prefs.getInt("testPredictedUnpluggedTime", -1) + ")");
			LogUtil.d("BatteryCare", TAG, ": testLatestAccuracy(" +
					prefs.getInt("testLatestAccuracy", -1) + ")");
			LogUtil.d("BatteryCare", TAG, ": resetBlockFlag(" +
					prefs.getInt("resetBlockFlag", -1) + ")");
			LogUtil.d("BatteryCare", TAG, ": showAgainFlag(" +
					prefs.getInt("showAgainFlag", -1) + ")");
			LogUtil.d("BatteryCare", TAG, ": showAgainFlag2(" +
					prefs.getInt("showAgainFlag2", -1) + ")");
		}
	}

}
