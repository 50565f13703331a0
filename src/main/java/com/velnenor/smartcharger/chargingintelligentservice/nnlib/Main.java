/*
 * Command-line trainer for a network that maps a moment in the week to a duration. Slot 0 of each
 * eight-value input is the time as a fraction of a day, and slots 1 to 7 one-hot encode the
 * weekday. The output is a duration, also as a day fraction. Training data comes from the
 * predictDummy rule or from CSV charge sessions, expanded into samples labelled with the charging
 * time still left. main applies its options in order to one shared NeuralLayer.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib;

import com.velnenor.smartcharger.chargingintelligentservice.common.Utils;
import com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces.NNCore;
import com.velnenor.smartcharger.chargingintelligentservice.predictor.DataSet;
import com.velnenor.smartcharger.chargingintelligentservice.predictor.DischargingTimePredictorBase;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.LinkedList;

public class Main {
    private interface OnReadyIf {
        void onPrepared(DataSet set);
    }

    /**
     * generate method.
     */
    public static void createDataChargingDulation(int start,
            long starttime, long duration, OnReadyIf call) {
        // Milliseconds become day fractions; e.g. starttime 43,200,000 (noon) gives 0.5, and a
        // two-hour duration gives about 0.0833.
        double time = starttime * 1.0 / (1000 * 60 * 60 * 24);
        double length = duration * 1.0 / (1000 * 60 * 60 * 24);
        int day = start;
        // One sample is emitted per 1/240 day (6 minutes), labelled with the charging time left,
        // so a two-hour session yields about 20 samples. The test comes after the emit, so a zero
        // or negative duration still yields one sample.
        for (; true;) {
            final double[] INPUT = new double[8];
            final double[] OUTPUT = new double[1];
            for (int i = 0; i < 8; i++) {
                INPUT[i] = 0;
            }
            INPUT[0] = time;
            INPUT[day + 1] = 1; // 所属曜日
            OUTPUT[0] = length;
            DataSet set = new DataSet();
            set.input = INPUT;
            set.output = OUTPUT;
            call.onPrepared(set);
            time += 1.0 / 240;// 6min
            // Passing midnight wraps time back into the day and moves the weekday on modulo 7, so
            // 6 rolls over to 0.
            if (time > 1) {
                time -= 1;
                day = (day + 1) % 7;
            }
            length -= 1.0 / 240;// 6min
            if (length <= 0) {
                break;
            }
        }
    }

    public static void createDataDischargingDulation(int start,
            long starttime, long duration, OnReadyIf call) {
        double time = starttime * 1.0 / (1000 * 60 * 60 * 24);
        double length = duration * 1.0 / (1000 * 60 * 60 * 24);
        int day = start;
        for (; true;) {
            final double[] INPUT = new double[8];
            final double[] OUTPUT = new double[1];
            for (int i = 0; i < 8; i++) {
                INPUT[i] = 0;
            }
            INPUT[0] = time;
            INPUT[day + 1] = 1; // 所属曜日
            // Discharging gaps are labelled with zero charging time left and sampled every 1/120
            // day (12 minutes), half as densely as charging spans.
            OUTPUT[0] = 0;
            DataSet set = new DataSet();
            set.input = INPUT;
            set.output = OUTPUT;
            call.onPrepared(set);
            time += 1.0 / 120;// 12min
            if (time > 1) {
                time -= 1;
                day = (day + 1) % 7;
            }
            length -= 1.0 / 120;// 12min
            if (length <= 0) {
                break;
            }
        }
    }

    public static double predictDummy(long date, long day_of_week) {
        // tod is the hour of the day as a double; e.g. 5,400,000 ms gives 1.5.
        double tod = (1.0f * date / (1000.0 * 60 * 60 * 24)) * 24;
        int ih = (int)Math.floor(tod);
        // Before 04:00 the label is the day fraction left until 03:00; e.g. tod 1.5 gives 0.0625.
        // Between 03:00 and 04:00 that value is negative and becomes 1/240 instead, the same value
        // every hour from 04:00 to 22:59 gets.
        if (ih <= 3) {
            // 00:00-03:00 プラグイン予想時間
            double expect = (3.0 / 24) - (tod / 24);
            if (expect < 0) {
                expect = 1.0 / 240;
            }
            return expect;
        } else if (ih >= 23) {
            // 23:00-24:00 充電できるだろう
            double expect = (1 - (tod / 24) + (3.0 / 24));
            return expect;
        } else {
            // プラグア予想時間
            return 1.0 / 240;
        }
    }

    private static void generateDefaultNetwork(NeuralLayer layer,
            String saveFile) {
        LinkedList<DataSet> data_train = new LinkedList<DataSet>();
        LinkedList<DataSet> data_test = new LinkedList<DataSet>();
        final int samples = 2000;
        for (int index = 0; index < samples; ++index) {
            // Times cover a full day, since randLong includes both bounds. Indices divisible by 4
            // go to the test list, giving 1500 training and 500 test samples.
            long date = Utils.randLong(0, 86400000L);
            long wod = Utils.randLong(0, 6);
            final double expect = predictDummy(date, wod);
            System.out.println(date + ":" + wod + ":" + expect);
            final double[] INPUT = new double[8];
            final double[] OUTPUT = new double[1];
            for (int i = 0; i < 8; i++) {
                INPUT[i] = 0;
            }
            INPUT[0] = 1.0f * date / (1000.0 * 60 * 60 * 24);
            INPUT[(int)wod + 1] = 1; // 所属曜日
            OUTPUT[0] = expect;
            DataSet set = new DataSet();
            set.input = INPUT;
            set.output = OUTPUT;
            if ((index % 4) != 0) {
                data_train.add(set);
            } else {
                data_test.add(set);
            }
        }
        // ネットワーク学習
        int loop = 0;
        double accuracy = 0;
        // Training stops at 95% within the evaluate tolerance or after 1000 rounds; the weights
        // are then saved whatever accuracy was reached.
        do {
            loop++;
            layer.trainStochastic(data_train, 0.2, 2000);
            accuracy = evaluate(layer, data_test);
            System.out.println(loop + " epoch: " + (int)(accuracy * 100)
                    + "% correctly classified");
        } while (accuracy < 0.95 && loop < 1000);
        layer.saveAllWeights(saveFile);
    }

    private static void loadCsv(String csv, OnReadyIf call) {
        long previousEnd = -1;
        File file = new File(csv);
        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader inputstreamreader =
                    new InputStreamReader(fis, "UTF-8");
             BufferedReader bufferedreader =
                    new BufferedReader(inputstreamreader)) {

            String line;
            while ((line = bufferedreader.readLine()) != null) {
                // Each non-empty line is read as start,end in epoch milliseconds. A missing field
                // or non-numeric text throws an unchecked exception that the IOException handler
                // does not catch.
                if (line.equals("")) {
                    continue;
                }
                String[] data_s = line.split(",");
                long start = Long.parseLong(data_s[0]);
                // From the second line on, the gap between the previous end and this start becomes
                // a discharging span, emitted before this line's charging span, so lines are
                // expected in time order.
                if (previousEnd != -1) {
                    long discharge = start - previousEnd;
                    createDataDischargingDulation(Utils.getDayOfWeek(previousEnd),
                            Utils.getTimeOfTheDay(previousEnd), discharge, call);
                }
                long end = Long.parseLong(data_s[1]);
                long charge = end - start;

                createDataChargingDulation(Utils.getDayOfWeek(start),
                        Utils.getTimeOfTheDay(start), charge, call);
                previousEnd = end;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void dailyTrain(NeuralLayer layer, String csv) {
        // ネットワークの学習
        LinkedList<DataSet> data = new LinkedList<DataSet>();

        // The data is seeded with the network's current outputs at each half hour of each weekday
        // (7 × 48 = 336 samples). Times the CSV doesn't cover are therefore trained toward what
        // the network already predicts.
        for (int wod = 0; wod < 7; wod++) {
            for (int date = 0; date < 24 * 2; ++date) {
                final double[] INPUT = new double[8];
                for (int i = 0; i < 8; i++) {
                    INPUT[i] = 0;
                }
                INPUT[0] = date * 0.5 / 24.0;
                INPUT[wod + 1] = 1; // 所属曜日
                final double[] OUTPUT = layer.forward(INPUT);
                DataSet set = new DataSet();
                set.input = INPUT;
                set.output = OUTPUT;
                data.add(set);
            }
        }
        loadCsv(csv, new OnReadyIf() {
            @Override
            public void onPrepared(DataSet set) {
                // Each CSV sample is added four times as the same object, giving real data more
                // weight than the seeded samples.
                for (int i = 0; i < 4; i++) {
                    data.add(set);
                }
            }
         });

        System.out.println(data.size() + ("entries"));
        // 実データをシャッフルし、トレーニングデータとテストデータに分割
        Collections.shuffle(data);
        int index = 0;
        LinkedList<DataSet> data_train = new LinkedList<DataSet>();
        LinkedList<DataSet> data_test = new LinkedList<DataSet>();
        for (DataSet set : data) {
            // After the shuffle, every fourth entry is held out for testing, so copies of one CSV
            // sample can land in both lists.
            if (index % 4 == 0) {
                data_test.add(set);
            } else {
                data_train.add(set);
            }
            index++;
        }

        // First, 100 rounds run with no evaluation, then a loop that stops at 90% accuracy or
        // after 200 rounds. Nothing is saved here; main's --save-weight does that.
        int loop = 0;
        double accuracy = 0;

        // 評価なしで一定回数学習させる
        for (int i = 0; i < 100; i++) {
            layer.trainStochastic(data_train, 0.3, 200 * 6);
            if (i % 10 == 0) {
                System.out.println("Forced Training: " + i + " % completed");
            }
        }
        do {
            loop++;
            layer.trainStochastic(data_train, 0.3, 200 * 6);
            accuracy = evaluate(layer, data_test);
            System.out.println((int)(accuracy * 100) + "% classified");
        } while (accuracy < 0.9 && loop < 200);
    }

    public static void main(String[] args) {
        NeuralLayer layer = DischargingTimePredictorBase.createNetwork();
        // プログラムを指定の引数で分配する
        int index = 0;
        // Options apply left to right, and each takes the next argument as its path, so order
        // matters; e.g. --load-weight w.bin --load-csv log.csv --save-weight w.bin. args[0] is
        // read before any length check.
        do {
            if (args[index].equals("--generate-default")) {
                generateDefaultNetwork(layer, args[++index]);
            }
            if (args[index].equals("--load-weight")) {
                layer.loadAllWeights(args[++index]);
            }
            if (args[index].equals("--load-csv")) {
                dailyTrain(layer, args[++index]);
            }
            if (args[index].equals("--save-daily-data")) {
                saveDailyData(layer, args[++index]);
            }
            if (args[index].equals("--save-weight")) {
                layer.saveAllWeights(args[++index]);
            }
        } while (++index < args.length);
    }

    /**
     * predict discharging time.
     *
     * @param layer NN-object
     * @param wod wod
     * @param tod tod
     * @return dulation
     */
    protected static double predictInside(NeuralLayer layer, int wod, double tod) {
        final double[] INPUT = new double[8];
        for (int i = 0; i < 8; i++) {
            INPUT[i] = 0;
        }
        // tod arrives in hours and is scaled to a day fraction, and the output is scaled back to
        // hours; e.g. tod 12 gives input 0.5, and an output of 0.1 becomes 2.4 hours.
        INPUT[0] = tod / 24;
        INPUT[wod + 1] = 1; // 所属曜日
        double expect = layer.forward(INPUT)[0];
        return expect * 24;
    }

    /**
     * predict discharging time.
     *
     * @param layer NN-object
     * @param wod wod
     * @param tod tod
     * @return dulation
     */
    public static double predict(NeuralLayer layer, int wod, double tod) {
        double res = 0;
        int r = 3;
        double rem = 0;
        // Up to three predictions are chained, advancing the clock by each one and adding every
        // result, including the one that ends the loop. The loop stops on a prediction smaller
        // than the previous one, one of 1 hour or less, or the third; e.g. 2, 3, then 0.5 hours
        // returns 5.5.
        for (; true;) {
            double expect = predictInside(layer, wod, tod);
            res += expect;
            // かつ、前回の残量よりも多くいるフラグをためている
            if (rem > expect) {
                break;
            }
            rem = expect;
            // calculate own in next time if it stay
            tod += expect;
            // Only values above 24 wrap, so exactly 24 stays and is fed in as day fraction 1.0.
            if (tod > 24) {
                tod = tod % 24;
                wod += 1;
                wod = wod % 7;
            }
            // decrement count
            r--;
            if (0 == r) {
                break;
            }
            if (!(expect > 1)) {
                break;
            }
        }
        return res;
    }

    private static void saveDailyData(NeuralLayer layer, String saveFile) {
        try {
            FileOutputStream fos = new FileOutputStream(saveFile);
            DataOutputStream dos = new DataOutputStream(fos);
            // Writes 168 text lines of wod,tod,hours, one for each weekday and whole hour; %f
            // follows the default locale.
            for (int wod = 0; wod < 7; ++wod) {
                for (int tod = 0; tod < 24; tod++) {
                    double value = predict(layer, wod, tod);
                    dos.writeBytes(String.format("%d,%d,%f%n", wod, tod, value));
                }
            }
            dos.flush();
            dos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Computes the accuracy of the given set of examples for the given network.
     * An example counts as correct when the absolute difference between
     * the predicted and the expected output is below the threshold.
     */
    public static double evaluate(NNCore net, LinkedList<DataSet> data) {
        //一次元の値のはず
        // compute the accuracy over all test set instances
        int correct = 0;
        // delta sums absolute errors and is printed as the mean error in hours. A sample counts as
        // correct below 0.012499999999999999 day, about 18 minutes. An empty list yields NaN.
        double delta = 0;
        int size = data.size();
        for (int i = 0; i < size; i++) {
            double diff = net.forward(data.get(i).input)[0] - data.get(i).output[0];
            delta += Math.abs(diff);
            if (Math.abs(diff) < 0.012499999999999999) {
                correct++;
            }
        }
        System.out.println(String.format("Delta: %f", delta / size * 24));
        return correct / (double)size;
    }
}
