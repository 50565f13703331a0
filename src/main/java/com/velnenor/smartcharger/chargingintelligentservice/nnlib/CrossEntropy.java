/*
 * Cross-entropy loss for the end of a layer chain. error sums -actual·log(predicted), and
 * errorGradient returns each output's gradient with the loss value appended as an extra last
 * element. It holds no weights, so its weight methods do nothing.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib;

import com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces.LossFunction;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class CrossEntropy extends LossFunction {
    public CrossEntropy(int numInputs) {
        super(numInputs);
    }

    @Override
    public double error(double[] predicted, double[] actual) {
        double result = 0;
        for (int i = 0; i < predicted.length; i++) {
            // A zero prediction paired with a nonzero target gives log(0) = -infinity, so the sum
            // becomes +infinity.
            result -= actual[i] * Math.log(predicted[i]);
        }
        return result;
    }

    @Override
    public double[] errorGradient(double[] predicted, double[] actual) {
        // There is one slot per output plus a final slot for the loss; e.g. one output gives
        // {-actual/predicted, loss}.
        double[] result = new double[this.mNumOfInputs + 1];
        for (int i = 0; i < this.mNumOfInputs; ++i) {
            result[i] = -actual[i] / predicted[i];
        }
        result[this.mNumOfInputs] = this.error(predicted, actual);
        return result;
    }

    @Override
    public int countNumberOfWeights() {
        return 0;
    }

    @Override
    public void loadWeights(DataInputStream stream) {
    }

    @Override
    public void saveWeights(DataOutputStream stream) {
    }

    @Override
    public void loadAllWeights(DataInputStream stream) {
    }

    @Override
    public void saveAllWeights(DataOutputStream stream) {
    }

}
