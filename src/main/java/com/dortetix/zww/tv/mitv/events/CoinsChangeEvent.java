/*
 * Event carrying one int coins value, assigned by its constructor.
 */
package com.dortetix.zww.tv.mitv.events;

public class CoinsChangeEvent {
    public int coins = 0;
    public CoinsChangeEvent(int coins) {
            this.coins = coins;
        }
}
