/*
 * Event carrying a long delay; the constructor always overwrites the -1 initializer.
 */
package com.dortetix.zww.tv.mitv.events;

public class DelayChangeEvent {
    public long delay = -1;
    public DelayChangeEvent(long time) {
        this.delay = time;
    }
}
