/*
 * Event carrying a single int time value given at construction.
 */
package com.dortetix.zww.tv.mitv.events;

public class PlayTimeEvent {
    public int time;
    public PlayTimeEvent(int time) {
        this.time = time;
    }
}
