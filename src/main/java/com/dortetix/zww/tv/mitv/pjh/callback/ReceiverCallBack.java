/*
 * Callback interface receiving a boolean on/off wifi status through getWifiStatus.
 */
package com.dortetix.zww.tv.mitv.pjh.callback;

public interface ReceiverCallBack {
     void getWifiStatus(boolean isOn);
}
