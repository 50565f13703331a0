/*
 * Checks the predict provider's answers as the Device prints them, and the predictor's default
 * network. The first test seeds an accuracy score, queries several paths and reads the printed
 * header and row lines from device.out. The second test loads the network shipped in assets and
 * predicts with it. It then writes zero weights to allweights among the app's files to show that
 * saved weights replace the shipped ones.
 */
package com.velnenor.smartcharger.chargingintelligentservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;

import com.velnenor.smartcharger.chargingintelligentservice.predictor.DischargingTimePredictor;
import com.velnenor.smartcharger.chargingintelligentservice.predictor.DischargingTimePredictorBase;
import com.velnenor.smartcharger.device.Device;

import java.io.DataOutputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PredictProviderTest {
    private static final String URI =
            "content://com.velnenor.smartcharger.chargingintelligentservice.predictprovider/";
    private static final long H = 3600000L;

    /** Job 4: predict answers one row and PredictIntentService records it; the tables answer, predict_now not. */
    @Test
    public void predictAnswersOneRowAndRecordsIt() throws Exception {
        Device device = new Device();
        device.exec("boot");
        // An accuracy score of 72 is saved so that the predict row has a known latest_accuracy.
        ChargingDBAdapterBase.Accuracy acc = new ChargingDBAdapterBase.Accuracy();
        acc.score = 72;
        new ChargingDBAdapter(device.app).open().saveAcc(acc);
        assertEquals("_id,version,next_unplugged_time,latest_accuracy,resumed_charging_time (1 rows)",
                answer(device, "predict"));
        // The row line is printed two lines after the echoed query, right after the header line.
        // Its fields follow the header order: version 15, latest_accuracy 72 and
        // resumed_charging_time -1.
        String[] row = device.out.get(device.out.indexOf("> query " + URI + "predict") + 2).trim().split(",");
        assertEquals("15", row[1]);
        assertEquals("72", row[3]);
        assertEquals("-1", row[4]);
        List<ContentValues> recorded = CisLearningTest.rows(device, "acc_table");
        assertEquals(1, recorded.size());
        // The recorded output_val1 is in milliseconds and next_unplugged_time in whole minutes, so
        // the recorded value is divided by 60000 before the comparison.
        assertEquals(Long.parseLong(row[2]), recorded.get(0).getAsLong("output_val1") / 60000);

        // predicted_all answers the same columns but no rows.
        assertEquals("_id,version,next_unplugged_time,latest_accuracy,resumed_charging_time (0 rows)",
                answer(device, "predicted_all"));
        assertTrue(answer(device, "debug_inside_table").startsWith("_id,local_standard_zerotime,"));
        assertTrue(answer(device, "powertable").startsWith("_id,timestamp,is_charging,"));
        assertTrue(answer(device, "acc_table").endsWith("success (1 rows)"));
        // predict_now, and predict with a query string, answer no cursor at all.
        assertEquals("no cursor", answer(device, "predict_now"));
        assertEquals("no cursor", answer(device, "predict?x=1"));
    }

    /** Job 5: the default network ships whole in assets and is read until learning saves its own. */
    @Test
    public void defaultNetworkIsReadUntilLearningSavesItsOwn() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        int weights = DischargingTimePredictorBase.createNetwork().countNumberOfWeights();
        // Each weight is stored as an 8-byte double, so the asset must be exactly eight times the
        // weight count long.
        assertEquals(8 * weights, app.getAssets().open("allweights").readAllBytes().length);
        DischargingTimePredictor predictor = new DischargingTimePredictor(app);
        // As Main.predictDummy taught it: plugged in at midnight, unplugged at 03:00.
        long midnight = predictor.predict(0, 0, true);
        assertTrue(midnight / 60000 + " min", midnight > 2 * H && midnight < 5 * H);
        assertTrue(predictor.predict(3, 12 * H, true) < H);

        // Saved weights of zero answer half a day a step, chained three times at most.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("allweights", 0))) {
            for (int i = 0; i < weights; i++) {
                out.writeDouble(0);
            }
        }
        // The predictor was built before the file was written and still answers from it, so the
        // saved weights are read at prediction time, not fixed when the predictor is constructed.
        assertEquals(36 * H, predictor.predict(3, 12 * H, true));
    }

    /** The line the Device prints for a query, without its "query: " prefix. */
    private static String answer(Device device, String path) throws Exception {
        device.exec("query " + URI + path);
        // The answer line follows the last echo of this query, so a path queried more than once
        // yields its newest answer.
        String line = device.out.get(device.out.lastIndexOf("> query " + URI + path) + 1);
        return line.substring("query: ".length());
    }
}
