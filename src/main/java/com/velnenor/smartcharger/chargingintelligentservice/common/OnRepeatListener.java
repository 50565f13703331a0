package com.velnenor.smartcharger.chargingintelligentservice.common;

/**
 * OnRepeatListener.
 * Callback function after processing for repeat timer.
 */

public interface OnRepeatListener {
    /**
     * On repeat.
     *
     * @return true:Continue, false:Completion
     */
    boolean onRepeat();
}
