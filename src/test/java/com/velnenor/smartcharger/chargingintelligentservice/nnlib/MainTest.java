/*
 * Checks the offline training tool Main and two pieces of nnlib it relies on. The first test calls
 * Main.main twice in the required order: it first writes a default weight file, then loads that
 * file, trains on a CSV of charging nights, and saves new weights and a daily table. The test then
 * checks the files' sizes and contents. The other tests check fixed values of predictDummy, the
 * chaining in predict with a layer whose output is forced, and the softmax gradient.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.velnenor.smartcharger.chargingintelligentservice.predictor.DischargingTimePredictorBase;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class MainTest {
    /**
     * One hour in milliseconds; every time of day and duration in the tests is built from it.
     */
    private static final long H = 3600000L;

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so files never pass from
     * one test to another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Job 6: generate a default, load it, train on nights from a CSV, save the weights and the daily table. */
    @Test
    public void trainsOfflineAndSavesWeightsAndDailyData() throws Exception {
        File def = new File(tmp.getRoot(), "default");
        File csv = new File(tmp.getRoot(), "nights.csv");
        File trained = new File(tmp.getRoot(), "trained");
        File daily = new File(tmp.getRoot(), "daily.csv");
        Main.main(new String[] {"--generate-default", def.getPath()});
        // The expected size is 8 bytes for each weight of the network that createNetwork builds.
        assertEquals(8 * DischargingTimePredictorBase.createNetwork().countNumberOfWeights(), def.length());

        // Fourteen nights 23:00-07:00 from a Sunday, an empty line after each.
        Calendar night = Calendar.getInstance();
        // MILLISECOND is left as getInstance set it, so each start carries up to 999 ms of the
        // current time.
        night.set(2026, Calendar.JANUARY, 4, 23, 0, 0);
        StringBuilder lines = new StringBuilder();
        for (int i = 0; i < 14; i++) {
            // Adding whole 24-hour steps keeps each start at 23:00 as long as no clock change
            // falls within the fourteen days.
            long start = night.getTimeInMillis() + i * 24 * H;
            // Each line holds the start and end in milliseconds, 8 hours apart (23:00 to 07:00),
            // and "\n\n" adds the empty line.
            lines.append(start).append(',').append(start + 8 * H).append("\n\n");
        }
        Files.write(csv.toPath(), lines.toString().getBytes());
        Main.main(new String[] {"--load-weight", def.getPath(), "--load-csv", csv.getPath(),
                "--save-weight", trained.getPath(), "--save-daily-data", daily.getPath()});
        // Equal lengths mean the network kept its shape, and different bytes mean training changed
        // at least one weight.
        assertEquals(def.length(), trained.length());
        assertFalse(Arrays.equals(Files.readAllBytes(def.toPath()), Files.readAllBytes(trained.toPath())));
        List<String> table = Files.readAllLines(daily.toPath());
        // 168 is 7 days times 24 hours, so the table has one line per hour of the week.
        assertEquals(168, table.size());
        // Line index 23 is day 0 at hour 23, the time the nights start, so it must predict more
        // than 6 of the 8 hours; noon at index 12 must predict less than 1.
        assertTrue(table.get(23), table.get(23).startsWith("0,23,") && hours(table.get(23)) > 6);
        assertTrue(table.get(12), table.get(12).startsWith("0,12,") && hours(table.get(12)) < 1);
    }

    @Test
    public void defaultTeachesUnplugAtThreeAfterMidnight() {
        // Values are fractions of a day: 3.0 / 24 is 3 hours from midnight to 03:00, and 1.0 / 240
        // is a tenth of an hour for 03:30 and noon.
        assertEquals(3.0 / 24, Main.predictDummy(0, 0), 1e-9);
        assertEquals(4.0 / 24, Main.predictDummy(23 * H, 0), 1e-9);
        assertEquals(1.0 / 240, Main.predictDummy(3 * H + H / 2, 0), 1e-9);
        assertEquals(1.0 / 240, Main.predictDummy(12 * H, 0), 1e-9);
    }

    /** Each link of the chain starts where the last ended: 03:00 gives 3.25 h, then 06:15 6.5 h, then 12:45 13 h. */
    @Test
    public void chainedPredictionStartsWhereTheLastEnded() {
        // forward is overridden to return its first input plus a quarter hour (0.25 / 24 of a
        // day), so the constructor's arguments never shape the output.
        NeuralLayer quarterPastTheHour = new NeuralLayer(8, new Identity(), new L2Squared(1)) {
            @Override
            public double[] forward(double[] x) {
                return new double[] {x[0] + 0.25 / 24};
            }
        };
        // The expected total of 22.75 hours is the sum of the three links.
        assertEquals(3.25 + 6.5 + 13, Main.predict(quarterPastTheHour, 0, 3), 1e-9);
    }

    /** With cross entropy after it, softmax passes up the outputs less the targets. */
    @Test
    public void softmaxGradientIsOutputLessTarget() {
        // Softmax of {0, 0} is {0.5, 0.5}, and subtracting the target {0, 1} gives {0.5, -0.5}.
        double[] gradient = new Softmax(new CrossEntropy(2)).errorGradient(new double[] {0, 0}, new double[] {0, 1});
        assertEquals(0.5, gradient[0], 1e-9);
        assertEquals(-0.5, gradient[1], 1e-9);
    }

    private static double hours(String line) {
        // The split limit of 3 keeps any later commas in the third field, and a decimal comma
        // becomes a point, so "6,5" parses as 6.5.
        return Double.parseDouble(line.split(",", 3)[2].replace(',', '.'));
    }
}
