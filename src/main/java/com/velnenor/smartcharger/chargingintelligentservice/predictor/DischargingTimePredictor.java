/*
 * Android-backed predictor that stores network weights in the app's private files and decides when
 * background training must stop. Construction loads weights at once, predict can reload them
 * first, and learn runs the base training loop with this object as its terminator. Load, save and
 * wantTerminate synchronize on the same instance, so a reload cannot interleave with a save.
 */
package com.velnenor.smartcharger.chargingintelligentservice.predictor;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.velnenor.smartcharger.chargingintelligentservice.ChargeStateLogger;
import com.velnenor.smartcharger.chargingintelligentservice.LearningIntentService;
import com.velnenor.smartcharger.chargingintelligentservice.common.Utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class DischargingTimePredictor extends DischargingTimePredictorBase
		implements LearningTerminator {

	private Context mContext;

	/**
	 * Stops training when the device is not charging. While the device is interactive, it stops
	 * and increments a stored cancel count, but once that count reaches MAX_CANCEL_COUNT,
	 * interactive use no longer stops training.
	 */
	@Override
	public synchronized boolean wantTerminate() {
		if(!Utils.isCharging(mContext)) {
			return true;
		}
		int cancelCount = LearningIntentService.loadLearningCancelCount(mContext);

		if(Utils.isInteractive(mContext) && cancelCount < ChargeStateLogger.MAX_CANCEL_COUNT) {
			Log.d("cis", "Learning is cancelled by interactive state (" + cancelCount + ")");
			LearningIntentService.saveLearningCancelCount(mContext, cancelCount + 1);
			return true;
		}
		return false;
	}

	@Override
	public void writeLog(String msg) {
		Log.d("cis", msg);
	}

	public DischargingTimePredictor(Context c){
		mContext = c;
		load();
	}

	public long predict(int dayOfWeek, long timeOfDay, boolean readFromFile){
		if(readFromFile)
			load();

		return predict(dayOfWeek, timeOfDay);
	}

	public int learn(LinkedList<DataSet> learnSet){
		return learn(learnSet, this);
	}

	public synchronized void load(){
		File file = mContext.getFileStreamPath(WEIGHTS_FILE_NAME);
		AssetManager assetManager = mContext.getResources().getAssets();
		try {
			// A weights file written by save takes priority; otherwise the bundled asset of the
			// same name seeds the network.
			InputStream inWeights =
					file.exists()?
							mContext.openFileInput(WEIGHTS_FILE_NAME)
							:assetManager.open(WEIGHTS_FILE_NAME);
			DataInputStream in = new DataInputStream(inWeights);
			mNetwork.loadAllWeights(in);
			in.close();
			inWeights.close();
		} catch (IOException fnf) {
			Log.d("cis", "Some IO problem exists (Loading Weight File)");
		}
	}

	public synchronized void save(){
		OutputStream outWeights;
		try {
			outWeights = mContext.openFileOutput(DischargingTimePredictorBase.WEIGHTS_FILE_NAME,
					Context.MODE_PRIVATE);
			DataOutputStream out = new DataOutputStream(outWeights);
			mNetwork.saveAllWeights(out);
			out.flush();
			out.close();
			outWeights.close();
		} catch (IOException fnf) {
			Log.d("cis", "Some IO problem exists (Writing Weight File)");
		}
	}
}
