/*
 * Event that holds one msgType string, supplied when it is constructed.
 */
package com.dortetix.zww.tv.mitv.events;

public class TimeoutEvent {
        public String msgType;
        public TimeoutEvent(String msgType) {
            this.msgType = msgType;
        }
}
