/*
 * Content provider that serves read-only cursors chosen by the URI's last path segment; insert,
 * update, delete and getType do nothing. For "predict" it computes a prediction from the current
 * day of week and time of day, returns it as a cursor, and starts PredictIntentService with the
 * value so that recording and accuracy work happen outside the query call. The adapter is opened
 * and the predictor built in onCreate, and both are kept for the provider's lifetime.
 */
package com.velnenor.smartcharger.chargingintelligentservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.velnenor.smartcharger.chargingintelligentservice.common.Utils;
import com.velnenor.smartcharger.chargingintelligentservice.predictor.DischargingTimePredictor;

public class PredictProvider extends ContentProvider {
    private ChargingDBAdapter mChargingDBAdapter = null;
    private DischargingTimePredictor mDischargingTimePredictor = null;

    @Override
    public boolean onCreate() {
        mChargingDBAdapter = new ChargingDBAdapter(getContext());
        mChargingDBAdapter.open();
        mDischargingTimePredictor = new DischargingTimePredictor(getContext());
        return false;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // the last path segment selects the data
        String strUri = uri.toString();
        String[] substr = strUri.split("/");
        String path = substr[substr.length - 1];
        if (path.equals("debug_inside_table")) {
            return mChargingDBAdapter.getTrainingDataTable();
        }
        if (path.equals("predicted_all")) {
            return mChargingDBAdapter.getInterfaceTable();
        }
        Cursor ret = null;
        if (path.equals("predict")) {
            long timeBegin = System.currentTimeMillis();
            // predict discharging time
            long time = mDischargingTimePredictor.predict(Utils.getDayOfWeek(timeBegin), Utils.getTimeOfTheDay(timeBegin), true);
            // make cursor (for return value)
            ret = mChargingDBAdapter.createQueryCursor(time);
            // insert into DB in a background service
            Intent intent = new Intent(getContext(), PredictIntentService.class);
            // This key must match the one PredictIntentService reads, or the service stores the
            // current time instead.
            intent.putExtra("predicted_time", time);
            getContext().startService(intent);
            long timeEnd = System.currentTimeMillis();
            long process = timeEnd - timeBegin;
            // Integer division by 60000 turns milliseconds into whole minutes; for example,
            // 5,430,000 ms logs as 90.
            Log.d("cis", "predicted value:" + time / 60000 + " min. process time:" + process + "msec");
            return ret;
        }
        if (path.equals("powertable")) {
            return mChargingDBAdapter.getPowerTable();
        }
        if (path.equals("acc_table")) {
            return mChargingDBAdapter.getAccTable();
        }
        if (path.equals("predict_now")) {
            // Returns null here, the same result as an unrecognized segment.
            return null;
        }
        return ret;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }
}
