/*
 * Event pairing an int type with a response string, both set by its constructor.
 */
package com.dortetix.zww.tv.mitv.events;

public class WSErrorEvent {
    public int type;
    public String response;
    public WSErrorEvent(int type, String response) {
            this.type = type;
            this.response = response;
        }
}
