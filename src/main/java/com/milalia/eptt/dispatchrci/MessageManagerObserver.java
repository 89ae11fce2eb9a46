/*
 * Forwards each message manager callback from the core layer to the RCI server's message event
 * forwarder, passing the arguments unchanged and adding no state or logic of its own. The
 * forwarder is obtained once in the constructor and is used by every callback.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.notify.MessageEventForwarder;
import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;

/**
 * Message manager observer which forwards the events to the RCI server's observer.
 */
public final class MessageManagerObserver implements MessageManager.Observer {

    /**
     * Looked up from app.rcServer at construction, so the server must exist before this observer
     * is created.
     */
    private MessageEventForwarder rciObserver;

    public MessageManagerObserver(DispatchRciApp app) {
        this.rciObserver = app.rcServer.getMessageEventForwarder();
    }

    @Override
    public final void error(int code, String msg) {
        rciObserver.error(code, msg);
    }

    @Override
    public final void result(int messageId, int result, int xtra) {
        rciObserver.result(messageId, result, xtra);
    }

    /**
     * Folder-based listing; the other list overload further down differs only in its third
     * parameter, which there is a boolean rather than an int.
     */
    @Override
    public final void list(int listId, int messageId, int messagefolder, MessageMetaData[] metaData) {
        rciObserver.list(listId, messageId, messagefolder, metaData);
    }

    @Override
    public final void message(Message message) { rciObserver.message(message); }

    @Override
    public final void notify(int messageId, int notificationType) {
        rciObserver.notify(messageId, notificationType);
    }

    @Override
    public final void statusList(MessageStatusMetaData[] messageStatusEntries) {
        rciObserver.statusList(messageStatusEntries);
    }

    @Override
    public final void deliveryStatus(MessageDeliveryStatus messageDeliveryStatus) {
        rciObserver.deliveryStatus(messageDeliveryStatus);
    }

    @Override
    public final void list(int listId, int selected, boolean unread, MessageMetaData[] metaData) {
        rciObserver.list(listId, selected, unread, metaData);
    }

}
