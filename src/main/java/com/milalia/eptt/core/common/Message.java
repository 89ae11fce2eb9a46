/*
 * Represents a text message addressed either to a group, by id and name, or to an array of
 * contacts, with sender, time, type and text. Constructors build a message from fields, copy
 * another Message, or seed one from MessageMetaData. reply then rewrites a message in place so it
 * goes back to the conversation, and the string methods render the receivers as readable text.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

import java.util.Date;

public final class Message {

    // Reserved messages
    public static final String RTT_MESSAGE       = "!!!Request to Talk!!!";
    public static final String EMERGENCY_MESSAGE = "!!!Emergency Call!!!";

    // Message fields
    public int                     mid                  = 0;
    public int                     senderUid            = 0;
    public String                  sender               = null;
    public int                     receiverGid          = 0;
    public String                  receiverGroup        = null;
    public MessageParticipant[]    receiverContacts     = null;
    public Date                    timestamp            = null;
    public int                     type                 = 0;
    public String                  text                 = null;
    public String                  image                = null;
    public String                  summary = null;
    public int                     templateId = 0;

    public Message() {
    }

    // Group message: no array of receivers
    public Message(int id, int senderId, String senderStr, int receiverId, String receiverStr,
            Date date, String messageStr) {
        // Both field constructors set type to 1. Here receiverContacts stays null, which is how
        // getReceiverContactsAsString and toString recognise a group message.
        mid                  = id;
        senderUid            = senderId;
        sender               = senderStr;
        receiverGid          = receiverId;
        receiverGroup        = receiverStr;
        timestamp            = date;
        type                 = 1;
        text                 = messageStr;
    }

    // Private Text Message
    public Message(int id, int senderId, String senderStr, MessageParticipant[] receivers,
            Date date, String messageStr) {
        mid                  = id;
        senderUid            = senderId;
        sender               = senderStr;
        receiverContacts     = receivers;
        timestamp            = date;
        type                 = 1;
        text                 = messageStr;
    }

    /**
     * A null source leaves every field at its default. templateId is copied, but image and summary
     * are not.
     */
    public Message(Message src) {
        int i = 0;

        if (src == null)
            return;

        mid                  = src.mid;
        senderUid            = src.senderUid;
        sender               = src.sender;
        receiverGid          = src.receiverGid;
        receiverGroup        = src.receiverGroup;

        if(src.receiverContacts != null) {
            int numReceivers = src.receiverContacts.length;
            // The array is new, but its MessageParticipant objects are shared with the source.
            receiverContacts = new MessageParticipant[numReceivers];
            if(receiverContacts != null) {
                for(i = 0; i < numReceivers; i++) {
                    receiverContacts[i] = src.receiverContacts[i];
                }
            } else {
                Debug.debug0(2, "M: Fail Message copy");
            }
        }

        // The Date is copied, so later changes to either message's timestamp don't affect the
        // other. A missing time is replaced by the moment of copying.
        timestamp            = (src.timestamp != null) ? new Date(src.timestamp.getTime()) : new Date();
        type                 = src.type;
        text                 = src.text;
        /* If it's from a template, preserve those attributes in the new Message copy */
        templateId = src.templateId;
    }

    /**
     * Leaves text, receiverContacts and templateId unset. src.sender and src.timestamp must be
     * non-null because both are dereferenced, and mid is narrowed to int.
     */
    public Message(MessageMetaData src) {
        if (src == null)
            return;

        if (src.status == MessageStatus.DELETED) {
            Debug.debug1(2, "M: Replying to a deleted mid: ", String.valueOf(src.mid));
        }

        mid                  = (int) src.mid;
        senderUid            = src.sender.uid;
        sender               = src.sender.username;
        receiverGid          = src.gid;
        receiverGroup        = src.group;
        timestamp            = new Date(src.timestamp.getTime());
        type                 = src.type;
    }

    // Method to reply to this message
    public final void reply(int senderId, String senderStr) {
        int size = 0;
        int removeCount = 0;
        int addCount = 0;
        int i = 0;
        int dst = 0;

        // The reply drops the source's id; 0 is also what the no-arg constructor leaves.
        mid = 0;

        // Keep track of the receiver's Contacts (and remove the incoming mid Contact)
        if(receiverContacts != null) {
            if(receiverContacts.length > 0) {
                size = receiverContacts.length;
            }

            // The original sender is added unless it is the replier
            if(!sender.equals(senderStr)) {
                addCount++;
            }

            // Counts every entry that matches either name, duplicates included, so the count
            // equals the number of entries the copy loop below skips.
            for(i = 0; i < size; i++) {
                if(receiverContacts[i].username.equals(senderStr) ||
                    receiverContacts[i].username.equals(sender)) {
                    removeCount++;
                }
            }

            size = size + addCount - removeCount;

            if(size > 0) {
                // Cleanup previous list
                // And append the sender from a new unknown conversation
                MessageParticipant[] mr = new MessageParticipant[size];

                for(i = 0; i < receiverContacts.length; i++) {
                    if(!receiverContacts[i].username.equals(senderStr) &&
                        !receiverContacts[i].username.equals(sender)) {
                        mr[dst++] = receiverContacts[i];
                    }
                }

                // The original sender is appended after the survivors from senderUid and sender
                // before they are overwritten below. Moving this after those assignments would add
                // the replier instead.
                if(addCount > 0) {
                    mr[dst] = new MessageParticipant();
                    mr[dst].uid = senderUid;
                    mr[dst].username = sender;
                }

                receiverContacts = mr;
            } else {
                // Reached when size is 0, e.g. receivers [B] with sender B replying to their own
                // message: addCount 0, removeCount 1.
                Debug.debug0(2, "M: reply: receiverContacts empty");

                receiverContacts = null;
            }
        }

        senderUid            = senderId;
        sender               = senderStr;
        timestamp            = new Date();
        text                 = null;
    }

    // Get String format of receiverContacts
    public final String getReceiverContactsAsString(boolean ommitSender) {
        int numReceivers = 0;
        String receiver = null;

        if(receiverContacts != null) {
            receiver = "";

            // Count the non-null receivers first
            for(int i = 0; i < receiverContacts.length; i++) {
                if(receiverContacts[i] != null) {
                    numReceivers++;
                }
            }

            for(int i = 0; i < receiverContacts.length; i++) {
                if(ommitSender &&
                        receiverContacts[i] != null && receiverContacts[i].username != null && receiverContacts[i].username.equals(sender)) {
                    continue;
                }

                if(receiverContacts[i] != null) {
                    String uid = "";

                    if(receiverContacts[i].uid > 0) {
                        uid = "("+receiverContacts[i].uid+")";
                    }

                    if(receiver.length() > 0) {
                        receiver += ", ";
                    }

                    receiver += receiverContacts[i].username + (ommitSender ? "" : uid);
                }
            }
        }

        return receiver;
    }

    /**
     * Makes this a private message to exactly one contact by clearing the group id and name. A
     * null receiver leaves the message unchanged.
     */
    public final void setRecipient(MessageParticipant receiver) {
        if (receiver == null) {
            Debug.debug0(2, "M: Fail setRecipient: null");
            return;
        }
        receiverGid      = 0;
        receiverGroup    = null;
        receiverContacts = new MessageParticipant[1];
        receiverContacts[0] = receiver;

    }

    /**
     * Contacts appear in brackets after any group name. The group id is shown only when a group
     * name is set and the id is positive, e.g. "To: Team, (bob(7)) (12)".
     */
    @Override
    public final String toString() {
        int gid = -1;
        String group = null;
        String timeStr = "NULL";

        if(receiverGroup != null) {
            gid = receiverGid;
            group = receiverGroup;
        }

        if(receiverContacts != null) {
            group = (group != null) ? group + ", " : "";
            String contactStr = getReceiverContactsAsString(false);
            group += "(" + contactStr + ")";
        }

        group = (group != null) ? group : "NULL";
        timeStr = (timestamp != null) ? timestamp.toString() : "NULL";

        return "MID: "     + mid + " : " + timeStr +
                " TID: "    + templateId +
                " Fr: "    + sender +
                " To: "    + group + (gid > 0 ? " ("+gid+")" : "") +
                " T: "     + type + " : " + text;
    }
}
