/*
 * Builds the body for sending a message. It copies the template ID, the group ID and the user IDs
 * of the contacts. It fills content with a text part, an image part or both, according to the type
 * bits. transactionId is the hex SHA-384, computed through the voice privacy object, of a
 * zero-padded hex seconds timestamp followed by the included message parts.
 */
package com.milalia.eptt.core.webservice;

import com.milalia.eptt.core.common.Helpers;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageContent;
import com.milalia.eptt.core.platform.VoicePrivacy;

import java.util.Date;

public final class SendMessageRequest extends WebserviceRequest.Request
{
	public String request = "sendMessage";
	public String transactionId;
	public int templateId;
	public int[] toContacts; // user IDs
	public int toGroup; // group ID
	public MessageContent[] content;

	public SendMessageRequest(final VoicePrivacy vp, final Message message) {
		// A missing timestamp is set to now on the caller's message object itself, so the same
		// message keeps that time afterwards.
		if (message.timestamp == null) message.timestamp = new Date();
		// Round to seconds first
		String ts = Long.toHexString(message.timestamp.getTime() / 1000);
		// Pad with leading zeroes to 16 characters
		while (ts.length() < 16) ts = "0" + ts;
		templateId = message.templateId;
		toGroup = message.receiverGid;
		// With no receiver contacts, toContacts stays null.
		if (message.receiverContacts != null) {
			toContacts = new int[message.receiverContacts.length];
			for (int i = 0; i < message.receiverContacts.length; i++) {
				toContacts[i] = message.receiverContacts[i].uid;
			}
		}
		// Bit 1 = text content, bit 2 = image content
		int numContents = 0;
		if ((message.type & 1) == 1) numContents++;
		if ((message.type & 2) == 2) numContents++;
		content = new MessageContent[numContents];
		// i gives each part its index in order, so an image sent alone gets index 0 and an image
		// after text gets 1.
		int i = 0;
		if ((message.type & 1) == 1) {
			content[i] = new MessageContent(i, "text/plain", message.message);
			ts += message.message;
			i++;
		}
		if ((message.type & 2) == 2) {
			content[i] = new MessageContent(i, "image/jpeg", message.imageMessage);
			ts += message.imageMessage;
			i++;
		}

		// For a timestamp of 255 s the hashed string begins with 00000000000000ff, then the text,
		// then the image.
		transactionId = Helpers.toHexString(vp.getSha384(Helpers.stringToByteArray(ts)));
	}
}
