/*
 * Message metadata extended with optional text and image, context info, and a fetching flag that
 * starts false.
 */
package com.milalia.eptt.jcommon.messaging;

import com.milalia.eptt.core.common.MessageMetaData;

public class ThreadedMessage extends MessageMetaData {

    public String text = null;                  // message text
    public String image = null;
    public ThreadedMessageContextInfo contextInfo;

    public boolean fetching = false;

}
