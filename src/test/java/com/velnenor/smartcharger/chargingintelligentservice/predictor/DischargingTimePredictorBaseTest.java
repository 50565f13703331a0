/*
 * Checks how learn's return flag depends on the number of samples and on the terminator. samples
 * builds the sets and stopAt builds a terminator that counts its calls.
 */
package com.velnenor.smartcharger.chargingintelligentservice.predictor;

import static org.junit.Assert.assertEquals;

import java.util.LinkedList;

import org.junit.Test;

public class DischargingTimePredictorBaseTest {

    /** Learning needs 1440 training and 480 test samples (3 in 4 train) and stops when asked. */
    @Test
    public void learnNeedsEnoughSamplesAndStopsWhenAsked() {
        DischargingTimePredictorBase predictor = new DischargingTimePredictorBase();
        // Both 3 and 1919 samples fall short of 1920, which is 1440 plus 480.
        assertEquals(DischargingTimePredictorBase.FLG_DONOT_CONTINUE, predictor.learn(samples(3), stopAt(99)));
        assertEquals(DischargingTimePredictorBase.FLG_DONOT_CONTINUE, predictor.learn(samples(1919), stopAt(99)));
        // With exactly 1920 samples, learning runs until the terminator asks to stop, at its
        // second call here and at its first call below.
        assertEquals(DischargingTimePredictorBase.FLG_INTERRUPTED, predictor.learn(samples(1920), stopAt(2)));
        assertEquals(DischargingTimePredictorBase.FLG_INTERRUPTED, predictor.learn(samples(1920), stopAt(1)));
    }

    private static LinkedList<DataSet> samples(int n) {
        LinkedList<DataSet> set = new LinkedList<>();
        for (int i = 0; i < n; i++) {
            DataSet d = new DataSet();
            // input[0] steps through 240 slots of a day (for example, i = 245 gives 5 / 240),
            // input[1 + i % 7] marks one of 7 days, and every target is 0.1.
            d.input[0] = (i % 240) / 240.0;
            d.input[1 + i % 7] = 1;
            d.output[0] = 0.1;
            set.add(d);
        }
        return set;
    }

    /** A terminator that asks to stop at its n-th call. */
    private static LearningTerminator stopAt(int n) {
        return new LearningTerminator() {
            int calls;

            @Override
            public boolean wantTerminate() {
                // Because the increment comes first, stopAt(1) already stops at the first call.
                return ++calls >= n;
            }

            @Override
            public void writeLog(String msg) {
            }
        };
    }
}
