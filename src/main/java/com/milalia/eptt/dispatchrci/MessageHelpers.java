/*
 * Decides whether a threaded message is too large to send whole, splits its image string into
 * fixed-size pieces, and packs each piece into the params map of an imageChunk notification.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.jcommon.messaging.ThreadedMessage;

import java.util.HashMap;
import java.util.Map;

/** provides utilities for message image chunking */
public class MessageHelpers {
	static final int MAX_TEXT_PLUS_IMAGE_LENGTH = 943713;

	/** return whether message needs to be chunked */
    public static boolean messageTooBig(ThreadedMessage m) {
		// A null image is never too big. Otherwise image length plus text length is compared with
		// the limit, while chunkImage splits on image length alone.
		return ((m.image != null) &&
				((m.image.length() + (m.text != null ? m.text.length() : 0)) > MAX_TEXT_PLUS_IMAGE_LENGTH));
	}

	/** chunk and return the image */
    public static String[] chunkImage(String image) {
		int stringLength = image.length();
		// Ceiling division: a 2,000,000 character image gives two full chunks of 943713 and one of
		// 112574, and an empty image gives none.
		int chunkCount = (stringLength / MAX_TEXT_PLUS_IMAGE_LENGTH) + ((stringLength % MAX_TEXT_PLUS_IMAGE_LENGTH) ==0 ? 0 : 1);
		Debug.debug3(64, "DMML: Create ", chunkCount , " chunks from image of length ", stringLength );
		String chunks[] = new String[chunkCount];
		int chunkOffset = 0;
		for (int i=0; i<chunkCount; i++) {
			// The last chunk takes whatever remains rather than a full slice, so substring never
			// reads past the end.
			if ((chunkOffset + MAX_TEXT_PLUS_IMAGE_LENGTH) >= stringLength) {
				chunks[i] = image.substring(chunkOffset);
			} else {
				chunks[i] = image.substring(chunkOffset, chunkOffset + MAX_TEXT_PLUS_IMAGE_LENGTH);
			}
			chunkOffset += MAX_TEXT_PLUS_IMAGE_LENGTH;
		}
		return chunks;
	}

	/** pack contents into a RCI-conventional imageChunk notification params map */
	public static Map packChunk(int count, int index, String data) {
		final Map<String, Object> m = new HashMap<>();
		m.put("chunkCount", count);
		m.put("chunkIndex", index);
		m.put("imageChunk", data);
		return m;
	}
}
