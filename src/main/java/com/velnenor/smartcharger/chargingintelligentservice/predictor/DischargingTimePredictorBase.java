/*
 * Time predictor built on a chained neural network. Its input encodes time of day as a fraction of
 * a day plus a one-hot weekday, and its single output is a span as a fraction of a day. Predict
 * chains up to three predictions. Learn splits samples into train and test sets, runs fixed
 * passes, then trains further until test accuracy or a pass limit is reached, polling a
 * LearningTerminator throughout.
 */
package com.velnenor.smartcharger.chargingintelligentservice.predictor;

import com.velnenor.smartcharger.chargingintelligentservice.nnlib.L2Squared;
import com.velnenor.smartcharger.chargingintelligentservice.nnlib.NeuralLayer;
import com.velnenor.smartcharger.chargingintelligentservice.nnlib.Relu;
import com.velnenor.smartcharger.chargingintelligentservice.nnlib.Sigmoid;
import com.velnenor.smartcharger.chargingintelligentservice.nnlib.Tanh;

import java.util.Collections;
import java.util.LinkedList;

public class DischargingTimePredictorBase {

	public static final String WEIGHTS_FILE_NAME="allweights";

	protected NeuralLayer mNetwork=null;
	public static final int FLG_SUCCEED=0;
	public static final int FLG_INTERRUPTED=1;
	public static final int FLG_DONOT_CONTINUE=2;

	public DischargingTimePredictorBase(){
		mNetwork = DischargingTimePredictorBase.createNetwork();
	}

	public static NeuralLayer createNetwork(){
		return new NeuralLayer(8, new Relu(),
				new NeuralLayer(60,  new Tanh(),
						new NeuralLayer(60,  new Tanh(),
								new NeuralLayer(60, new Sigmoid(),
										new NeuralLayer(1, new Sigmoid(),
												new L2Squared(1))))));
	}

	public double[] forward(double[] x){
		return mNetwork.forward(x);
	}

	protected double evaluate(LinkedList<DataSet> testSet){
		int maxSize=100;

		if(testSet.size() <= maxSize) {
			maxSize = testSet.size();
         }

		int nice_predictions=0;
		for(int i=0;i<maxSize;i++)
		{
			double[] ans=mNetwork.forward(testSet.get(i).input);
			double diff=ans[0]-testSet.get(i).output[0];
			// A hit is an error under half an hour (0.5/24), since outputs are fractions of a day.
			if(Math.abs(diff)<0.5/24.0) nice_predictions++;
		}
		return nice_predictions/(double)maxSize;
	}

	protected long predictInside(int dayOfWeek, long timeOfDay){

		double inData[] = new double[8];

		for(int i=0;i<8;i++) inData[i]=0;

		inData[0] = timeOfDay / (24.0 * 60.0 * 60.0 * 1000.0);	//Delta Time
		// dayOfWeek must be 0 to 6 to fill slots 1 to 7; any other value throws
		// ArrayIndexOutOfBoundsException.
		inData[dayOfWeek + 1] = 1.0;	//dayOfWeek
		double[] ans = mNetwork.forward(inData);
		return Math.round(ans[0] * (1000.0 * 60.0 * 60.0 * 24.0));	//time
	}

	public long predict(int dayOfWeek, long timeOfDay){
		long lastNum = 0;
		int maxRetry = 3;
		long returnValue = 0;
		long nextSpan;

		while(true){
			nextSpan = predictInside(dayOfWeek, timeOfDay);
			returnValue += nextSpan;
			// Each span is added before the stop test. Spans of 5h, 6h and then 4h return 15h. It
			// stops on a shorter span, on a span of one hour or less, or after the third call.
			if(lastNum > nextSpan || (--maxRetry==0) || nextSpan <= 60*60*1000)
				break;
			lastNum = nextSpan;
			timeOfDay+=nextSpan;
			// Wraps past midnight into the next weekday, e.g. 23h plus 5h becomes 4h on the
			// following day, and day 6 wraps to 0.
			if(timeOfDay > 24*60*60*1000){
				timeOfDay %= 24*60*60*1000;
				dayOfWeek += 1;
				dayOfWeek %= 7;
			}
		}
		return returnValue;
	}

	public int learn(LinkedList<DataSet> learnSet, LearningTerminator term){
		int learnCounter;
		if(term.wantTerminate()) return FLG_INTERRUPTED;

		final int LEARN_SEU_RATIO=4;

		if(learnSet.size() < LEARN_SEU_RATIO)
		{
			term.writeLog("Dataset length is not enough.");
			return FLG_DONOT_CONTINUE;
		}
		// Shuffles the caller's list in place, then sends every fourth item to the test set for a
		// 3:1 split; 1920 samples give 1440 train and 480 test, exactly the minimums.
		Collections.shuffle(learnSet);
		LinkedList<DataSet> train=new LinkedList<DataSet>();
		int index=0;
		LinkedList<DataSet> test=new LinkedList<DataSet>();

		for(DataSet e:learnSet){
			if(index % LEARN_SEU_RATIO != 0)
				train.add(e);
			else
				test.add(e);
			++index;
		}

		if(train.size()<60*24)
		{
			term.writeLog("Train Dataset size is not enough.");
			return FLG_DONOT_CONTINUE;
		}
		if(test.size()<20*24)
		{
			term.writeLog("Test Dataset size is not enough.");
			return FLG_DONOT_CONTINUE;
		}

		// Twenty forced passes, each capped at the train size, with a termination check before
		// each pass.
		for(learnCounter=1;learnCounter<=20;learnCounter++)	{
			if(term.wantTerminate()) return FLG_INTERRUPTED;
			mNetwork.trainBatch(train, 0.3, 200*60);
		}

		term.writeLog("Forced Training has been completed.");

		Collections.shuffle(train);

		learnCounter=0;
		do
		{
			if(term.wantTerminate()) return FLG_INTERRUPTED;
			learnCounter++;
			mNetwork.trainBatch(train, 0.3, 200*60);
		}
		while(evaluate(test) < 0.95 && learnCounter < 10);
		term.writeLog("Normal Learning has been completed.");
		return FLG_SUCCEED;
	}
}
