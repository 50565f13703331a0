/*
 * Scalar activation function paired with its derivative for backpropagation.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces;

public interface Activator {
	double activate(double x);
	double activateDerivative(double x);
}
