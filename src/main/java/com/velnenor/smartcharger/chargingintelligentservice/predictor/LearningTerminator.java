/*
 * Callback polled between training passes to stop learning and receive progress messages.
 */
package com.velnenor.smartcharger.chargingintelligentservice.predictor;

public interface LearningTerminator {
    public boolean wantTerminate();
    public void writeLog(String msg);
}
