/*
 * Rectified linear activation: positive values pass unchanged and all others become 0. The
 * derivative is 1 for positive input and 0 otherwise, including at exactly 0.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib;

import com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces.Activator;

public class Relu implements Activator {
    public Relu() {
    }

    @Override
    public double activate(double x) {
        if(x > 0.0) {
            return x;
        } else {
            return 0;
        }
    }

    @Override
    public double activateDerivative(double x) {
        if(x > 0.0) {
            return 1;
        } else {
           return 0;
        }
    }
}
