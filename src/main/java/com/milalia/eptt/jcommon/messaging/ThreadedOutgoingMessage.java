/*
 * Mutable holder for a message to send to a context: context id, optional text and image, and a
 * template id. The no-argument form leaves the id at -1, the strings null and the template at 0.
 */
package com.milalia.eptt.jcommon.messaging;

public class ThreadedOutgoingMessage {
    public long contextId = -1;
    public String text = null;
    public String image = null;
    public int templateId = 0;

    public ThreadedOutgoingMessage() {}

    /**
     * Leaves templateId at its default of 0.
     */
    public ThreadedOutgoingMessage(long contextId, String text, String image) {
        this.contextId = contextId;
        this.text = text;
        this.image = image;
    }

    public ThreadedOutgoingMessage(long contextId, String text, String image, int templateId) {
        this.contextId = contextId;
        this.text = text;
        this.image = image;
        this.templateId = templateId;
    }
}
