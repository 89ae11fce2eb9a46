/*
 * An observer that ignores every callback and reports 0 as its most recent requested message id.
 * It fits wherever an observer is required but no message events need handling.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;

public class MessageManagerObserverNull implements MessageManager.Observer {

    @Override
    public void error(int code, String text) {
    }

    @Override
    public void result(int method, long mid, int status) {
    }

    @Override
    public void message(Message msg) {
    }

    @Override
    public void notify(int totalMessages, int unopenedMessages) {
    }

    @Override
    public void statusList(MessageStatusMetaData[] status) {
    }

    @Override
    public void deliveryStatus(MessageDeliveryStatus deliveryStatus) {
    }

    @Override
    public void list(int totalMessageCount, int unopenedCount,
            boolean completelySynced, MessageMetaData[] messages) {
    }

    @Override
    public long getMostRecentMidReq() {
        // Returns a fixed 0; no request is ever tracked here.
        return 0;
    }
}
