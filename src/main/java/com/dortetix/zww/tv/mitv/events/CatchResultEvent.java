/*
 * Event holding one boolean result, set from its constructor argument.
 */
package com.dortetix.zww.tv.mitv.events;

public class CatchResultEvent {
    public boolean result = false;

    public CatchResultEvent(boolean result) {
        this.result = result;
    }
}
