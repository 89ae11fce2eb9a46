/*
 * Records delivery state for one message id per recipient uid: whether and when it was received
 * and opened.
 */
package com.milalia.eptt.core.common;

import java.util.Date;

public class MessageDeliveryStatus {
    public long mid = 0;
    public RecipientInfo receivers[] = null;

    public static final class RecipientInfo {
        public int uid;
        public boolean received;
        public Date receivedTimestamp;
        public boolean opened;
        public Date openedTimestamp;
    }
}
