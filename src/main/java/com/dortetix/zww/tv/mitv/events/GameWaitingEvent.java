/*
 * Event holding one boolean waiting flag passed to its constructor.
 */
package com.dortetix.zww.tv.mitv.events;

public class GameWaitingEvent {
    public boolean waiting = false;
    public GameWaitingEvent(boolean waiting) {
        this.waiting = waiting;
    }
}
