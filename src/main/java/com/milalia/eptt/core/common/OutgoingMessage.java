package com.milalia.eptt.core.common;

/**
 * Message to send, addressed to a group id, to user ids or to neither, with text, image and
 * template id. Fields a constructor does not set keep 0 or null.
 */
public class OutgoingMessage {
    public int toGid = 0;
    public int[] toUids = null;
    public String text = null;
    public String image = null;
    public int templateId = 0;

    public OutgoingMessage (){

    }

    public OutgoingMessage (String text, String image) {
        this.text = text;
        this.image = image;
    }

    public OutgoingMessage (String text, String image, int templateId) {
        this.text = text;
        this.image = image;
        this.templateId = templateId;
    }

    public OutgoingMessage (int toGid, String text, String image){
        this.toGid = toGid;
        this.text = text;
        this.image = image;
    }

    public OutgoingMessage (int[] toUids, String text, String image){
        this.toUids = toUids;
        this.text = text;
        this.image = image;
    }

    /**
     * Copies the address only (gid and receiver uids) and leaves text, image and templateId unset.
     * A null metaData gives an all-default message.
     */
    public OutgoingMessage(MessageMetaData metaData) {
        if (metaData == null) {
            return;
        }

        this.toGid = metaData.gid;

        // toUids stays null when there are no receivers, rather than becoming an empty array.
        if (metaData.receivers != null && metaData.receivers.length > 0) {
            this.toUids = new int[metaData.receivers.length];
            int i= 0;
            for (MessageParticipant p : metaData.receivers)
                this.toUids[i++] = p.uid;
        }
    }
}
