/*
 * Mutable pair of a message id (mid) and an int position.
 */
package com.milalia.eptt.jcommon.messaging;

public class LastSeenMessage {
    public long mid;
    public int position;

    public LastSeenMessage(long mid, int position) {
        this.mid = mid;
        this.position = position;
    }

}
