/*
 * Runs one training round of the discharging-time predictor for each intent, but only while the
 * device is charging. It keeps a persisted round counter so that learning stops after 15 rounds,
 * or once the stored accuracy score exceeds 80. Handling is serialized on a static lock, the
 * database adapter and predictor are created on the first handled intent, and the adapter is
 * closed in onDestroy. A round that does not run out of memory recomputes and stores accuracy and
 * then increments the counter. Static helpers let other code reset the learning and cancel
 * counters and report progress through a system property.
 */
package com.velnenor.smartcharger.chargingintelligentservice;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.velnenor.smartcharger.chargingintelligentservice.common.Utils;
import com.velnenor.smartcharger.chargingintelligentservice.predictor.DataSet;
import com.velnenor.smartcharger.chargingintelligentservice.predictor.DischargingTimePredictor;
import com.velnenor.smartcharger.chargingintelligentservice.predictor.DischargingTimePredictorBase;
import com.velnenor.smartcharger.util.reflection.SystemPropertiesHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;

public class LearningIntentService extends IntentService {
    private DischargingTimePredictor mPredictor = null;
    private ChargingDBAdapter mChargingDBAdapter = null;
    /**
     * Static, so intents are serialized across every instance of this service in the process, not
     * only on one instance's worker thread.
     */
    private static Object lockObj = new Object();
    /**
     * Name of a private app file holding one int written by DataOutputStream; an absent file reads
     * as zero.
     */
    private static final String CURRENT_LEARNING_COUNT_FILE = "learning_count";
    private static final String CURRENT_LEARNING_CANCEL_COUNT_FILE = "cancel_count";
    /**
     * Set to "ongoing" by resetLearningCount and to "done" when learning stops, both only through
     * sysPropWriter.
     */
    public static final String SYSPROP_LEARNING_NAME = "persist.service.battery.smt_cis";
    public static final String SYSPROP_LEARNING_ONGOING = "ongoing";
    public static final String SYSPROP_LEARNING_DONE = "done";

    public LearningIntentService() {
        this("LearningIntentService");
    }

    public LearningIntentService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        synchronized (lockObj) {
            // When not charging, the intent is dropped without touching the counter or the
            // database.
            if (!Utils.isCharging(this)) {
                return;
            }
            // Created lazily and kept for the service's lifetime so later intents reuse the open
            // adapter.
            if (mChargingDBAdapter == null) {
                mChargingDBAdapter = new ChargingDBAdapter(this);
                mChargingDBAdapter.open();
            }
            if (mPredictor == null) {
                mPredictor = new DischargingTimePredictor(this);
            }
            // Zero means no round has completed since the last reset, or the file does not exist
            // yet.
            int counter = loadLearningCount(this);
            if (counter == 0) {
                // Only before the first round: if the table change affected any rows, accuracy is
                // recomputed and saved so that loadAcc below reads a fresh score.
                if (mChargingDBAdapter.modityTrainingTable() > 0) {
                    ChargingDBAdapterBase.Accuracy acc = mChargingDBAdapter.getLatestAccuracy(mPredictor);
                    Log.d("cis", "Modified Training Database");
                    mChargingDBAdapter.saveAcc(acc);
                }
            }
            ChargingDBAdapterBase.Accuracy current = mChargingDBAdapter.loadAcc();
            // Rounds run for counter values 0 to 14; at 15 the state is marked done and nothing
            // more is learned until the counter is reset.
            if (counter >= 15) {
                Log.d("cis", "Learning is cancelled by counter(" + counter + ").");
                sysPropWriter(this, SYSPROP_LEARNING_NAME, SYSPROP_LEARNING_DONE);
                return;
            }
            // Requiring counter > 0 makes at least one round run after every reset; for example, a
            // stored score of 85 with counter 0 still trains.
            if (current.score > 80 && counter > 0) {
                Log.d("cis", "Learning is cancelled by accuracy(" + current.score + ").");
                sysPropWriter(this, SYSPROP_LEARNING_NAME, SYSPROP_LEARNING_DONE);
                return;
            }
            Log.d("cis", "Start Learning Service(" + current.score + ")");
            try {
                LinkedList<DataSet> dataSet = mChargingDBAdapter.getRecentDataSet(mPredictor);
                int ret = mPredictor.learn(dataSet);
                // FLG_SUCCEED persists the model. FLG_DONOT_CONTINUE reports "done" but still falls
                // through to the accuracy update and counter increment. Other results do neither.
                if (ret == DischargingTimePredictorBase.FLG_SUCCEED) {
                    mPredictor.save();
                }
                if (ret == DischargingTimePredictorBase.FLG_DONOT_CONTINUE) {
                    sysPropWriter(this, SYSPROP_LEARNING_NAME, SYSPROP_LEARNING_DONE);
                }
            } catch (OutOfMemoryError e) {
                Log.d("cis", "Learning is cancelled by out of memory.");
                return;
            }
            // Accuracy is recomputed with the just-trained predictor whatever learn returned, so
            // the next intent's score check sees this round's result.
            current = mChargingDBAdapter.getLatestAccuracy(mPredictor);
            mChargingDBAdapter.saveAcc(current);
            Log.d("cis", "End Learning Service(" + current.score + ")");
            counter++;
            // Persisting after the increment means a crash mid-round leaves the old count, and
            // that round runs again.
            saveLearningCount(this, counter);
        }
    }

    @Override
    public void onDestroy() {
        // Null when no intent got past the charging check, since the adapter is only opened there.
        if (mChargingDBAdapter != null) {
            mChargingDBAdapter.close();
        }
        super.onDestroy();
    }

    // Load counter of learning process
    private static synchronized int loadLearningCount(Context context) {
        int ret = 0;
        if (! context.getFileStreamPath(CURRENT_LEARNING_COUNT_FILE).exists()) {
            return ret;
        }
        try (InputStream is = context.openFileInput(CURRENT_LEARNING_COUNT_FILE)) {
            try (DataInputStream dis = new DataInputStream(is)) {
                ret = dis.readInt();
            } catch (IOException e) {
                Log.e("cis", "Cannot read learning counter");
            }
        } catch (FileNotFoundException e) {
            Log.e("cis", "File not found");
        } catch (IOException e) {
            Log.e("cis", "Some IO Exception exists");
        }
        return ret;
    }

    // Save counter of learning process
    private static synchronized void saveLearningCount(Context context, int value) {
        try (OutputStream os = context.openFileOutput(CURRENT_LEARNING_COUNT_FILE, Context.MODE_PRIVATE)) {
            try (DataOutputStream dos = new DataOutputStream(os)) {
                dos.writeInt(value);
                dos.flush();
            } catch (IOException e) {
                Log.e("cis", "Cannot write learning counter");
            }
        } catch (FileNotFoundException e) {
            Log.e("cis", "File not found");
        } catch (IOException e) {
            Log.e("cis", "Some IO Exception exists");
        }
    }

    /**
     * Sets the property back to "ongoing" and writes 0 only when the stored count is nonzero, so a
     * missing file stays missing.
     */
    public static void resetLearningCount(Context context) {
        Log.d("cis", "reset learning counter");
        sysPropWriter(context, SYSPROP_LEARNING_NAME, SYSPROP_LEARNING_ONGOING);
        int counter = loadLearningCount(context);
        if (counter != 0) {
            saveLearningCount(context, 0);
        }
    }

    // Load counter of cancelled learning
    public static synchronized int loadLearningCancelCount(Context context) {
        int ret = 0;
        if (! context.getFileStreamPath(CURRENT_LEARNING_CANCEL_COUNT_FILE).exists()) {
            return ret;
        }
        try (InputStream is = context.openFileInput(CURRENT_LEARNING_CANCEL_COUNT_FILE)) {
            try (DataInputStream dis = new DataInputStream(is)) {
                ret = dis.readInt();
            } catch (IOException e) {
                Log.d("cis", "Cannot read learning cancel counter");
            }
        } catch (FileNotFoundException e) {
            Log.d("cis", "File not found (cancel counter)");
        } catch (IOException e) {
            Log.d("cis", "Some IO Exception exists (cancel counter)");
        }
        return ret;
    }

    // Save counter of cancelled learning
    public static synchronized void saveLearningCancelCount(Context context, int value) {
        try (OutputStream os = context.openFileOutput(CURRENT_LEARNING_CANCEL_COUNT_FILE, Context.MODE_PRIVATE)) {
            try (DataOutputStream dos = new DataOutputStream(os)) {
                dos.writeInt(value);
                dos.flush();
            } catch (IOException e) {
                Log.d("cis", "Cannot write learning cancel counter");
            }
        } catch (FileNotFoundException e) {
            Log.d("cis", "File not found (cancel counter)");
        } catch (IOException e) {
            Log.d("cis", "Some IO Exception exists (cancel counter)");
        }
    }

    /**
     * Writes only when the stored value is nonzero, as resetLearningCancelCount's partner does for
     * the learning counter.
     */
    public static void resetLearningCancelCount(Context context) {
        Log.d("cis", "reset cancel learning counter");
        int counter  = loadLearningCancelCount(context);
        if (counter != 0) {
            saveLearningCancelCount(context, 0);
        }
    }

    // Only writes the property when the test marker file exists
    public static void sysPropWriter(Context context, String property, String value) {
        // The marker is looked up in the app's files directory on every call, so without it the
        // done and ongoing updates above have no effect.
        if (context.getFileStreamPath("test_learn.ini").exists()) {
            Log.d("cis", "Set sysprop:" + property + "(" +value +")");
            SystemPropertiesHelper.setSystemProperties(property, value);
        }
    }
}
