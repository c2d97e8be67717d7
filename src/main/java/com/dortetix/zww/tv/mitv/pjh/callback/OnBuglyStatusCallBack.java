/*
 * Callback interface whose single method hands a status string to its implementer.
 */
package com.dortetix.zww.tv.mitv.pjh.callback;

public interface OnBuglyStatusCallBack {
     void onStatus(String status);
}
