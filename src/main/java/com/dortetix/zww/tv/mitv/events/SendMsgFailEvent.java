/*
 * Event carrying the msgType string passed to its only constructor.
 */
package com.dortetix.zww.tv.mitv.events;

public class SendMsgFailEvent {
    public String msgType;

    public SendMsgFailEvent(String msgType) {
        this.msgType = msgType;
    }
}
