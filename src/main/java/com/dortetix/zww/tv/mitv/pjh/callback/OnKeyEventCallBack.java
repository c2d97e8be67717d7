/*
 * Callback interface whose single method delivers an integer key code to its implementer.
 */
package com.dortetix.zww.tv.mitv.pjh.callback;

public interface OnKeyEventCallBack {
     void keyEvent(int keyCode);
}
