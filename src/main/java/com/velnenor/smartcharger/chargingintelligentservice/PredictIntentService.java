/*
 * Records one prediction passed on by PredictProvider and refreshes the stored accuracy. Each
 * intent inserts the current time with the "predicted_time" extra into the accuracy table, reloads
 * the predictor, then recomputes and saves accuracy. The adapter and predictor are created on
 * first use, and the adapter is closed in onDestroy.
 */
package com.velnenor.smartcharger.chargingintelligentservice;

import android.app.IntentService;
import android.content.Intent;

import com.velnenor.smartcharger.chargingintelligentservice.predictor.DischargingTimePredictor;

public class PredictIntentService extends IntentService {
    private DischargingTimePredictor mPredictor = null;
    private ChargingDBAdapter mChargingDBAdapter = null;
    public static final String SHAREDCONTEXT_TITLE = "CISPredictor";

    public PredictIntentService() {
        this("PredictIntentService");
    }

    public PredictIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (mChargingDBAdapter == null) {
            mChargingDBAdapter = new ChargingDBAdapter(this);
            mChargingDBAdapter.open();
        }
        if (mPredictor == null) {
            mPredictor = new DischargingTimePredictor(this);
        }
        long currentTime = System.currentTimeMillis();
        // A missing extra defaults to the current time, so the stored prediction equals the
        // insertion time.
        long predicted = intent.getLongExtra("predicted_time", currentTime);
        mChargingDBAdapter.insertPredictedDataIntoAccuracyTable(currentTime, predicted);

        // Loading first makes the accuracy score reflect the model most recently saved by the
        // learning service.
        mPredictor.load();
        ChargingDBAdapterBase.Accuracy acc = mChargingDBAdapter.getLatestAccuracy(mPredictor);
        mChargingDBAdapter.saveAcc(acc);
    }

    @Override
    public void onDestroy() {
        if (mChargingDBAdapter != null) {
            mChargingDBAdapter.close();
        }
        super.onDestroy();
    }
}
