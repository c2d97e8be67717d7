/*
 * Event bundling two ints, price and account; constructor values replace the -1 initializers.
 */
package com.dortetix.zww.tv.mitv.events;

public class RoomReadyEvent {
        public int price = -1;
        public int account = -1;
        public RoomReadyEvent(int price, int account) {
            this.price = price;
            this.account = account;
        }
}
