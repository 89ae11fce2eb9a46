/*
 * Builds the payload for sending a message to a group and/or a list of contacts. The text and
 * image parts become indexed content entries, and a transaction ID is hashed from the current time
 * plus those parts.
 */
package com.milalia.eptt.core.webservice;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.MessageContent;
import com.milalia.eptt.core.common.OutgoingMessage;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.Date;

public final class SendMessageRequest implements WebserviceRequest.Request {
    public String request = "sendMessage";
    public String transactionId;
    public int templateId;
    public int toGroup;
    public int[] toContacts;
    public MessageContent[] content;

    /**
     * Prepare an outgoing message for the web service. This request requires
     * pre-calculation of the transaction ID based on the unix time in seconds and the transfer contents.
     */
    public SendMessageRequest(VoicePrivacy crypto, OutgoingMessage dd) {
        Date d = new Date();
        // Current unix time in seconds as lowercase hex. For example, 255 seconds gives "ff",
        // which the loop below pads to "00000000000000ff".
        StringBuilder s = new StringBuilder(Long.toHexString(d.getTime() / 1000));
        // pad left with zeroes to 16 hex digits
        while (s.length() < 16) {
            s.insert(0, "0");
        }
        
        templateId = dd.templateId;
        toGroup = dd.toGid;
        // Copies the recipient ids so that later changes to dd.toUids do not alter this request;
        // with no recipients, toContacts stays null.
        if (dd.toUids != null) {
            toContacts = new int[dd.toUids.length];
            System.arraycopy(dd.toUids, 0, toContacts, 0, dd.toUids.length);
        }

        // The first pass sizes the array to the parts present, from zero to two, and the second
        // pass fills it. An image therefore gets index 1 after text, or index 0 when it is alone.
        int nCont = 0;
        if (dd.text != null) {
            ++nCont;
        }
        if (dd.image != null) {
            ++nCont;
        }
        content = new MessageContent[nCont];
        nCont = 0;
        if (dd.text != null) {
            content[nCont++] = new MessageContent(0, "text/plain", dd.text);
            s.append(dd.text);
        }
        if (dd.image != null) {
            content[nCont] = new MessageContent(nCont, "image/jpeg", dd.image);
            s.append(dd.image);
        }
        // The hashed string is the padded time followed by the text and then the image, so
        // identical content sent in the same second yields the same ID.
        this.transactionId = Helpers.toHexString(crypto.getSha384(Helpers.stringToByteArray(s.toString())));
    }
}
