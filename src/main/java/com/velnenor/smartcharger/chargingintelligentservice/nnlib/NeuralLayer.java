/*
 * Fully connected layer in a chain; it has as many outputs as the next layer has inputs.
 * errorGradient recomputes its signals, asks the next layer for the gradient of its activations,
 * adds weight gradients into mDeltas and returns the gradient for its own inputs. update then
 * applies and clears those deltas down the whole chain.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib;

import com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces.Activator;
import com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces.NNCore;
import com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces.NNLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class NeuralLayer extends NNCore {
    /**
     * Laid out per output: for output i, index (numInputs+1)*i holds the bias and the next
     * numInputs entries hold input weights; e.g. with 8 inputs, output 1 uses 9 to 17.
     */
    private double[] mWeights;

    /**
     * Gradient sums that match mWeights entry for entry, built up across errorGradient calls until
     * update applies and zeroes them.
     */
    private double[] mDeltas;

    private final int numInputs;

    private Activator activation;

    public NeuralLayer(final int numInputs, Activator activationFunction, NNLayer nextLayer) {
        super(nextLayer);
        // Must be set before initializeWeights, which sizes the arrays through numOfInputs.
        this.numInputs = numInputs;
        this.activation = activationFunction;
        this.initializeWeights();
    }

    @Override
    public double[] activate(double[] input) {
        return this.calculateActivations(this.calculateSignals(input));
    }

    protected void initializeWeights() {
        this.mWeights = new double[(numOfInputs() + 1) * numOfOutputs()];
        this.mDeltas = new double[this.mWeights.length];
        for (int i = 0; i < this.mWeights.length; i++) {
            this.mWeights[i] = Math.random() * 2 - 1; // random values in [-1, 1)
        }
    }

    public void checkInputLength(double[] input) {
        if (input.length != this.numInputs)
            throw new IllegalArgumentException("inputs has length " + input.length
                    + "; needs to be " + this.numInputs);
    }

    @Override
    public int numOfInputs() {
        return this.numInputs;
    }

    @Override
    public int numOfOutputs() {
        return this.mNextLayer.numOfInputs();
    }

    protected double[] calculateSignals(double[] inputs) {
        this.checkInputLength(inputs);
        int numOfOutputs = this.numOfOutputs();
        double[] signals = new double[numOfOutputs];
        for (int i = 0; i < numOfOutputs; ++i) {
            // Starts from the bias in the row's first slot, then adds each input times its weight.
            signals[i] = this.mWeights[(inputs.length + 1) * i];
            for (int j = 0; j < inputs.length; ++j) {
                signals[i] += inputs[j]
                        * this.mWeights[(inputs.length + 1) * i + j + 1];
            }
        }
        return signals;
    }

    protected double[] calculateActivations(double[] signals) {
        int numOfOutputs = signals.length;
        double[] activations = new double[numOfOutputs];
        for (int i = 0; i < numOfOutputs; i++) {
            activations[i] = this.activation.activate(signals[i]);
        }
        return activations;
    }

    @Override
    public double[] errorGradient(double[] inputs, double[] tInput) {
        // Signals are recomputed rather than cached, so this call itself runs forward through the
        // rest of the chain.
        double[] preResult = this.calculateSignals(inputs);
        double[] outputs = this.mNextLayer.errorGradient(
                this.calculateActivations(preResult), tInput);
        // One slot per input plus a last slot that passes on the loss value appended at the end of
        // the chain.
        double[] result = new double[numInputs + 1];
        for (int i = 0; i < preResult.length; ++i) {
            // Chain rule: the activation derivative times the downstream gradient. With Relu and a
            // negative signal, grad is 0, so that output changes no delta or input gradient.
            final double grad = this.activation
                    .activateDerivative(preResult[i]) * outputs[i];
            this.mDeltas[(inputs.length + 1) * i] += grad;
            for (int j = 0; j < inputs.length; ++j) {
                this.mDeltas[(inputs.length + 1) * i + j + 1] += inputs[j] * grad;
                result[j] += this.mWeights[(inputs.length + 1) * i + j + 1] * grad;
            }
        }
        result[this.numInputs] = outputs[preResult.length];
        return result;
    }

    @Override
    public void update(double learningRate) {
        for (int i = 0; i < this.mWeights.length; i++) {
            // A plain gradient-descent step; deltas are zeroed so the next accumulation starts
            // fresh.
            this.mWeights[i] -= this.mDeltas[i] * learningRate;
            this.mDeltas[i] = 0;
        }
        this.mNextLayer.update(learningRate);
    }

    @Override
    public void dumpWeights(int id) {
        for (int i = 0; i < this.mWeights.length; ++i) {
            System.out.print(String.format("%2.6f, ", this.mWeights[i]));
            if ((i % 8) == 7) {
                System.out.println("");
            }
        }
        this.mNextLayer.dumpWeights(id + 1);
    }

    public void dumpWeights() {
        this.dumpWeights(0);
    }

    @Override
    public void saveWeights(DataOutputStream stream) {
        // Writes the weights as big-endian doubles in array order, the order loadWeights reads
        // them back.
        try {
            for (int i = 0; i < this.mWeights.length; ++i) {
                stream.writeDouble(this.mWeights[i]);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void loadWeights(DataInputStream stream) {
        // A stream that ends early stops reading there and leaves the remaining weights as they
        // were; the error is only printed.
        try {
            for (int i = 0; i < this.mWeights.length; ++i) {
                this.mWeights[i] = stream.readDouble();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void saveAllWeights(final String filename) {
        try {
            FileOutputStream fos = new FileOutputStream(filename);
            DataOutputStream dos = new DataOutputStream(fos);
            this.saveAllWeights(dos);
            dos.flush();
            dos.close();
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void loadAllWeights(final String filename) {
        try {
            FileInputStream fis = new FileInputStream(filename);
            DataInputStream dis = new DataInputStream(fis);
            this.loadAllWeights(dis);
            dis.close();
            fis.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int numOfWeights() {
        // -1 appears only before initializeWeights has run.
        if (mWeights != null) {
            return mWeights.length;
        } else {
            return -1;
        }
    }
}
