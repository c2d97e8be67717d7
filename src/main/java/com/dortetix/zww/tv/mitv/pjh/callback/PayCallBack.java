/*
 * Callback interface reporting a payment status string together with a price string.
 */
package com.dortetix.zww.tv.mitv.pjh.callback;

public interface PayCallBack {
     void payResult(String payStatus, String price);
}
