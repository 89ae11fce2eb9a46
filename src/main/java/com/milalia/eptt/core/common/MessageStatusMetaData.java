package com.milalia.eptt.core.common;

/**
 * Delivery counts of one sent message, as listed by the message status list.
 */
public class MessageStatusMetaData {
    public long mid;
    public int total;
    public int received;
    public int opened;
}
