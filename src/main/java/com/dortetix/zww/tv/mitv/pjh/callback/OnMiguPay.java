/*
 * Callback interface whose onPay receives a pt string and a json string.
 */
package com.dortetix.zww.tv.mitv.pjh.callback;

public interface OnMiguPay {
    void onPay(String pt,String json);
}
