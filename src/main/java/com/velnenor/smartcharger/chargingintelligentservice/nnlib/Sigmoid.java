/*
 * Logistic activation 1/(1+e^-x); its derivative e^x/(1+e^x)^2 equals s(x)(1-s(x)), e.g. 0.25 at
 * x=0.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib;

import com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces.Activator;

public class Sigmoid implements Activator{

	@Override
	public double activate(double x) {
		
		return 1.0 / (1.0 + Math.exp(-x));
	}

	@Override
	public double activateDerivative(double x) {
		double e = Math.exp(x);
		return e / ((1.0 + e) * (1.0 + e));
	}

}
