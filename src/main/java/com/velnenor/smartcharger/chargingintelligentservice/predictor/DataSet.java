/*
 * One training sample: 8 input features and 1 target value.
 */
package com.velnenor.smartcharger.chargingintelligentservice.predictor;

public class DataSet{
    public double[] input  = new double[8];
    public double[] output = new double[1];
}
