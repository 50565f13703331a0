/*
 * Names the tables and columns of the charging database and turns one charging or discharging
 * observation into a series of training samples. Both generators turn millisecond times into
 * fractions of a day, step forward in fixed increments, and pass each sample to an
 * OnDatasetPrepared callback as soon as it is built. Each input has eight values: time of day at
 * index 0 and a one-hot weekday at index weekday + 1, so weekday must lie in 0 to 6.
 */
package com.velnenor.smartcharger.chargingintelligentservice;

import com.velnenor.smartcharger.chargingintelligentservice.predictor.DataSet;

public class ChargingDBAdapterBase {
    /********************************************************************************
     * Database definition
     ********************************************************************************/
    protected static final String DATABASE_NAME = "chargingInfo.db";
    protected static final int DATABASE_VERSION = 15;

    // training data table setting value
    protected static final String TRAINING_DATA_TABLE = "training_data_table";
    protected static final int CHARGING_TABLE_NUM_OF_ITEMS = 10000;
    protected static final String COL_ID = "_id";
    protected static final String COL_CHARGING_TIME = "charging_time";
    protected static final String COL_DISCHARGING_TIME = "discharging_time";
    protected static final String COL_REAL_CHARGING_TIME = "real_charging_time";
    protected static final String COL_REAL_DISCHARGING_TIME = "real_discharging_time";
    protected static final String COL_NEXT_UNPLUGGED_TIME = "next_unplugged_time";
    protected static final String COL_CHARGING_DULATION = "charging_dulation";
    protected static final String COL_WEEKDAY = "weekday";
    protected static final String COL_TIMEOFTHEDAY_STARTTIME = "local_standard_zerotime";
    protected static final String COL_AVERAGE_OF_RESUMED_CHARGE_TIME = "resumed_charging_time";
    protected static final String COL_TIMESTAMP = "timestamp";

    protected static final String POWER_STATE_TABLE = "power_state_table";
    protected static final String COL_STATE_ISCHARGING = "is_charging";
    protected static final String COL_STATE_BATTERY_LEVEL = "battery_level";
    protected static final String COL_STATE_CHARGE_TYPE = "charge_type";

    protected static final String INTERFACE_TABLE = "interface_table";
    protected static final int CONNECTING_TABLE_NUM_OF_ITEMS = 10000;
    protected static final String COL_INPUT_VAL_1 = "input_val1";
    protected static final String COL_INPUT_VAL_2 = "input_val2";
    protected static final String COL_OUTPUT_VAL_1 = "output_val1";
    protected static final String COL_PREDICT_TIME = "predict_timestamp";
    protected static final String COL_RESULT_VAL = "result_val";

    protected static final String ACCURACY_TABLE = "accuracy_table";
    protected static final int PUBLIC_TABLE_NUM_OF_ITEMS = 3000;
    protected static final String COL_VERSION = "version";
    protected static final String COL_LATEST_ACCURACY = "latest_accuracy";
    protected static final String COL_SUCCESS = "success";

    // preference setting
    protected static final String CURRENT_ACC_FILE_NAME = "current_acc";

    protected static class TrainingEntry {
        public long id;
        public int dayOfWeek;
        public long startTimeOfDay;
        public long realCharingTime;
        public long realDischargingTime;
        public long charging_timeOfDay;
        public long discharging_timeOfDay;
        public long duration;
        boolean bConnect = false;
        boolean bConnected = false;
    }

    public static class Accuracy {
        public int score = 0;
        public boolean bLessThan1week = false;
    }

    public static final String SHAREDCONTEXT_ENTRY_LAST_PLUGGED_TIME = "LastRealPluggedTime";

    protected void createDataChargingDuration(int weekday, long nowTimeStamp, long next_unplugged_time,
            boolean bConnect, OnDatasetPrepared callback) {

        // Dividing by 86,400,000 gives a fraction of a day; noon, 43,200,000 ms, becomes 0.5.
        double curTimeOfDay = nowTimeStamp * 1.0 / (3600 * 24 * 1000);
        double charging_time = next_unplugged_time * 1.0 / (3600 * 24 * 1000);
        final double time_update = 1.0 / 240; // 6 minutes

        // The check runs before the widening below, so only remaining times longer than one day
        // are dropped, and then no samples are produced.
        if (charging_time > 1) {
            return;
        }

        if (bConnect) {
            // widen the window by 3 hours on each side
            curTimeOfDay -= 3.0 / 24;
            charging_time += 3.0 / 24;
            if (curTimeOfDay < 0) {
                curTimeOfDay += 1.0;
                weekday = (weekday + 6) % 7;
            }
        }

        double count = 0.0;
        do {
            // Fresh arrays for each sample, so the callback can keep each DataSet without later
            // samples overwriting it.
            double[] input = new double[8];
            double[] output = new double[1];

            for (int i = 0; i < 8; ++i) {
                input[i] = 0.0;
            }

            input[0] = curTimeOfDay;
            input[weekday + 1] = 1.0;

            // With bConnect the samples in the first sixteenth of a day, about 15 steps of 6
            // minutes, are labelled 0 instead of the remaining time.
            if (bConnect && (count < (1.0 / 16))) {
                output[0] = 0.0;
            } else {
                // The label is the time left until the unplug point, shrinking one step per
                // sample. Example: start 0.5 and next_unplugged_time 3,600,000 ms (1/24) give
                // about ten samples labelled 10/240, 9/240 and so on.
                output[0] = charging_time;
            }

            DataSet dataset = new DataSet();
            dataset.input = input;
            dataset.output = output;
            callback.onPrepared(dataset);

            curTimeOfDay += time_update;
            if (curTimeOfDay > 1.0) {
                curTimeOfDay -= 1.0;
                weekday = (weekday + 1) % 7;
            }
            charging_time -= time_update;
            count += time_update;
        } while (charging_time > 0);
    }

    protected void createDataDischargingDuration(int weekday, long nowTimeStamp, long next_charge_start_time,
            boolean bConnect, OnDatasetPrepared callback) {

        double curTimeOfDay = nowTimeStamp * 1.0 / (3600 * 24 * 1000);
        double next_charge_start_time_timeOfDay = next_charge_start_time * 1.0 / (3600 * 24 * 1000);
        final double time_update = 1.0 / 120; // 12 minutes
        if (bConnect) {
            // Shrinking the target by 0.125 day ends the zero-labelled samples three hours early;
            // if it then falls below zero, no samples are produced.
            next_charge_start_time_timeOfDay -= 3.0 / 24;
        }

        // passed
        if (next_charge_start_time_timeOfDay < 0.0) {
            return;
        }

        // Every sample is labelled 0. Example: next_charge_start_time 7,200,000 ms is 1/12 day,
        // about ten 12-minute samples; with bConnect it turns negative and nothing is produced. An
        // exact 0 still gives one sample, since the check is strict and the loop is do-while.
        do {
            double[] input = new double[8];
            double[] output = new double[1];

            for (int i = 0; i < 8; ++i) {
                input[i] = 0.0;
            }

            input[0] = curTimeOfDay;
            input[weekday + 1] = 1.0;

            output[0] = 0.0;
            DataSet dataset = new DataSet();
            dataset.input = input;
            dataset.output = output;
            callback.onPrepared(dataset);

            curTimeOfDay += time_update;
            if (curTimeOfDay > 1.0) {
                curTimeOfDay -= 1.0;
                weekday = (weekday + 1) % 7;
            }
            next_charge_start_time_timeOfDay -= time_update;
        } while (next_charge_start_time_timeOfDay > 0);
    }

    /**
     * Called once per generated sample, in time order, before the generator moves on.
     */
    protected interface OnDatasetPrepared {
        void onPrepared(DataSet dataset);
    }

}
