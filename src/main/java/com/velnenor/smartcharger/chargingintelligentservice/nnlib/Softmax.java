/*
 * Softmax stage in a chain of network layers: it turns a vector into exponentials scaled to sum to
 * one and passes them on. It holds no weights, so update, dump, save and load do nothing, and
 * because it keeps the vector length, both its input and output sizes come from the next layer.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib;

import com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces.NNCore;
import com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces.NNLayer;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class Softmax extends NNCore{
	
	public Softmax(NNLayer nextLayer) {
		super(nextLayer);
	}

	@Override
	public double[] activate(double[] x) {
		double output[] = new double[x.length];
		double sum = 0.0;
		for(int i=0;i<x.length;i++)
			sum+=Math.exp(x[i]);
		for(int i=0;i<output.length;i++)
			output[i] = Math.exp(x[i])/sum;
		return output;
	}

	@Override
	public void update(double speed) {}

	@Override
	public int numOfWeights() {
		return 0;
	}

	@Override
	public void dumpWeights(int index) {}
	
	@Override
	public int numOfInputs() {
		return mNextLayer.numOfInputs();
	}

	@Override
	public int numOfOutputs() {
		return mNextLayer.numOfInputs();
	}

	@Override
	public void saveWeights(DataOutputStream out) {}

	@Override
	public void loadWeights(DataInputStream in) {}

	@Override
	public double[] errorGradient(double[] input, double[] tInput) {
		double[] myOutput = new double[input.length];
		double[] expInput = new double[input.length];
		double mySum = 0.0;
		for(int i=0;i<input.length;i++)
			mySum += (expInput[i] = Math.exp(input[i]));
		
		for (int i=0;i<myOutput.length;i++)
			myOutput[i] = expInput[i] / mySum;
		
		// The next layer's gradient is computed on this stage's outputs and must be at least
		// input.length+1 long, because its trailing slot is copied back below.
		double[] passedInternalGradient = mNextLayer.errorGradient(myOutput, tInput);
		
		double innerSum=0.0;
		for (int i=0;i<input.length;i++)
			innerSum += passedInternalGradient[i] * myOutput[i];
		
		// Softmax Jacobian times the incoming gradient, g_i' = (g_i - sum_j g_j y_j) * y_i; e.g.
		// y=(0.5,0.5) and g=(1,0) give a sum of 0.5 and a result of (0.25,-0.25).
		double[] myGradient = new double[input.length+1];
		for (int i=0;i<input.length;i++)
			myGradient[i] = (passedInternalGradient[i] - innerSum) * myOutput[i];
		// The trailing slot from the next layer passes through unchanged, and the training loops
		// in NNCore sum and average it.
		myGradient[input.length] = passedInternalGradient[input.length];
		
		return myGradient;
	}

}
