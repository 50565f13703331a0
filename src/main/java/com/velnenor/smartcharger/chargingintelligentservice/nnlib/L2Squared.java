/*
 * Half squared-error loss for the end of a layer chain. errorGradient returns predicted minus
 * actual for each output, with the loss value appended last. The class holds no weights, so its
 * weight methods do nothing.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib;

import com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces.LossFunction;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class L2Squared extends LossFunction {
    public L2Squared(int numInputs) {
        super(numInputs);
    }

    @Override
    public double error(double[] predicted, double[] actual) {
        double result = 0;
        for (int i = 0; i < predicted.length; i++) {
            double diff = (predicted[i] - actual[i]);
            result += diff * diff;
        }
        // The 0.5 factor makes each term's derivative exactly predicted - actual; e.g. predicted
        // 0.3 and actual 0.1 give error 0.02 and gradient 0.2.
        return result * 0.5;
    }

    @Override
    public double[] errorGradient(double[] predicted, double[] actual) {
        // The length follows predicted.length rather than a stored count, plus one slot for the
        // loss value.
        double[] result = new double[predicted.length + 1];
        for (int i = 0; i < predicted.length; ++i) {
            result[i] = (predicted[i] - actual[i]);
        }
        result[predicted.length] = this.error(predicted, actual);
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
