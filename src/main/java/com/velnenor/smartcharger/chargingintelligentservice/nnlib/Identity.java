/*
 * Linear activation: the signal passes through unchanged, so the derivative is always 1.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib;

import com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces.Activator;

public class Identity implements Activator {
    public Identity() {
    }

    @Override
    public double activate(double x) {
        return x;
    }

    @Override
    public double activateDerivative(double x) {
        return 1.0;
    }

}
