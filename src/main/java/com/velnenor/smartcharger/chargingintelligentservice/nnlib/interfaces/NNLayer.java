/*
 * Contract for one stage of a chained network. errorGradient returns a gradient for each input
 * plus one trailing slot, and in NNCore the *All methods also recurse into the later stages.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public interface NNLayer {
	void update(double speed);
	int numOfInputs();
	double[] forward(double[] x);
	double error(double[] x, double[] tx);
	double[] errorGradient(double[] input, double[] tInput);
	int countNumberOfWeights();
	void saveWeights(DataOutputStream out);
	void loadWeights(DataInputStream in);
	void saveAllWeights (DataOutputStream out);
	void loadAllWeights(DataInputStream in);
	void dumpWeights(int index);
}
