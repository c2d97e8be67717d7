/*
 * Event carrying one int personCount, set from the constructor argument.
 */
package com.dortetix.zww.tv.mitv.events;

public class WaitCountEvent {
    public int personCount;
    public WaitCountEvent(int personCount) {
        this.personCount = personCount;
    }
}
