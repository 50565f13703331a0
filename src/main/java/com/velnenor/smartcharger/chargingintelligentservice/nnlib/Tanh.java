/*
 * Hyperbolic tangent activation; its derivative is computed as 1/cosh^2(x), which is 1 at x=0 and
 * falls toward 0 as |x| grows.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib;

import com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces.Activator;

public class Tanh implements Activator{

	@Override
	public double activate(double x) {
		return Math.tanh(x);
	}

	@Override
	public double activateDerivative(double x) {
		double coshv = Math.cosh(x);
		return 1.0/ (coshv * coshv);
	}
	
}
