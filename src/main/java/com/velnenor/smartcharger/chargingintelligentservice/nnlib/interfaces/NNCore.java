/*
 * Base for network stages chained through mNextLayer toward a final stage. Forward, error, weight
 * counting, saving and loading each handle this stage and then recurse down the chain. The
 * training methods run errorGradient on the head for each sample, sum the trailing slot at index
 * input length, and call update with the given speed.
 */
package com.velnenor.smartcharger.chargingintelligentservice.nnlib.interfaces;

import com.velnenor.smartcharger.chargingintelligentservice.predictor.DataSet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.LinkedList;
import java.util.Random;

public abstract class NNCore implements NNLayer{
	
	public final NNLayer mNextLayer;
	
	public NNCore(NNLayer nextLayer){
		mNextLayer = nextLayer;
	}

	public abstract double[] activate(double[] x);
	
	@Override
	public abstract void update(double speed);

	public abstract int numOfWeights();
	
	public abstract int numOfOutputs();
	
	@Override
	public double[] forward(double[] x) {
		return mNextLayer.forward(activate(x));
	}

	@Override
	public double error(double[] x, double[] tx) {
		return mNextLayer.error(activate(x), tx);
	}	
	
	/**
	 * Accumulates gradients over every sample and then updates once; it returns the mean of the
	 * trailing slot, which is NaN for empty arrays.
	 */
	public double trainBatch(double[][] x, double[][] y, double speed){
		double avr=0.0;
		for(int i=0;i<x.length;i++){
			double[] ret=errorGradient(x[i],y[i]);
			avr+=ret[x[i].length];
		}
		update(speed);
		return avr/(double)x.length;
	}
	
	/**
	 * Draws nTimes samples with replacement and updates after each one; an empty x makes nextInt
	 * throw.
	 */
	public double trainStochastic(double[][] x, double[][] y, double speed, int nTimes){
		Random r=new Random();
		double avr=0.0;
		for(int j=0;j<nTimes;j++){
			int index = r.nextInt(x.length);
			double[] ret=errorGradient(x[index],y[index]);
			avr+=ret[x[index].length];
			update(speed);
		}
		return avr/(double)nTimes;	
	}
	
	/**
	 * Updates after each of the first maxLearnSize items in list order, capped at the list size.
	 * The sum is divided by the whole list size, so 50 of 100 items gives sum/100. An empty list
	 * throws at get(-1).
	 */
	public double trainBatch(LinkedList<DataSet> learnSet, double speed, int maxLearnSize){
		if(maxLearnSize > learnSet.size())
			maxLearnSize = learnSet.size();
		int totalNum = learnSet.size();
		int objectSize = learnSet.get(totalNum-1).input.length;
		double avr=0.0;
		for(int i=0;i<maxLearnSize;i++){
			double[] ret=errorGradient(learnSet.get(i).input,learnSet.get(i).output);
			avr+=ret[objectSize];
			update(speed);
		}
		return avr/(double)totalNum;
	}
	
	
	public double trainStochastic(LinkedList<DataSet> learnSet, double speed, int maxLearnSize){
		int totalNum = learnSet.size();
		long time = System.currentTimeMillis();
		Random r=new Random(time);
		int objectSize = learnSet.get(r.nextInt(totalNum)).input.length;
		double avr=0.0;
		for(int j=0;j<maxLearnSize;j++){
			int index = r.nextInt(totalNum);
			double[] ret=errorGradient(learnSet.get(index).input,learnSet.get(index).output);
			avr+=ret[objectSize];
			update(speed);
		}
		return avr/(double)maxLearnSize;		
	}
		
	@Override
	public int countNumberOfWeights(){
		int myNumOfWeights = numOfWeights();
		return myNumOfWeights+mNextLayer.countNumberOfWeights();
	}
	
	/**
	 * Each stage writes its own weights before the next stage does, so loading must use a chain of
	 * the same shape and order.
	 */
	@Override
	public void saveAllWeights (DataOutputStream out){
		saveWeights(out);
		mNextLayer.saveAllWeights(out);
	}
	
	@Override
	public void loadAllWeights(DataInputStream in) {
		loadWeights(in);
		mNextLayer.loadAllWeights(in);
	}
}
