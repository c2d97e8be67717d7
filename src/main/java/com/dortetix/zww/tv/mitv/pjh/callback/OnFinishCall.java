/*
 * Countdown listener: onTick gets remaining milliseconds and a layout id, then onFinish.
 */
package com.dortetix.zww.tv.mitv.pjh.callback;

public interface OnFinishCall {
    void onTick(long millisUntilFinished,int layoutId);
    void onFinish();
}
