/*
 * Describes one message: sender, group, time, type, status, summary, and received and opened
 * counts. toString gives a one-line log form.
 */
package com.milalia.eptt.core.common;

import java.util.Date;

public class MessageMetaData {
    public long mid;
    public MessageParticipant sender;
    public boolean senderNotReceiver;
    public int gid;
    public String group;
    public Date timestamp;
    public int type;
    public int status;
    public String summary;
    public int total;
    public int received;
    public int opened;
    public MessageParticipant[] receivers = null;

    public String toString(){
        // sender must be non-null, because its username is read directly. A null timestamp prints
        // as "NULL".
        String message = "MID: " + mid +
                " Fr: " + sender.username +
                " G: " + group +
                " T: " + ((timestamp != null) ? timestamp.toString() : "NULL") +
                " : " + type +
                " : " + status +
                " : " + summary +
                " : " + total +
                " : " + received +
                " : " + opened;
        return message;
    }
}
