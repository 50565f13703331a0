/*
 * Terminal stage of a layer chain: forward returns its input unchanged, and it has no weights to
 * update or dump. Subclasses supply error and errorGradient.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces;

public abstract class LossFunction implements NNLayer{
	protected final int mNumOfInputs;
	
	public LossFunction(int numOfInputs){
		this.mNumOfInputs = numOfInputs;
	}
	
	@Override
	public double[] forward(double[] x) {
		return x;
	}

	@Override
	public void update(double preLearningSpeed) {}

	@Override
	public int numOfInputs() {
		return mNumOfInputs;
	}

	@Override
	public void dumpWeights(int index) {}
}
