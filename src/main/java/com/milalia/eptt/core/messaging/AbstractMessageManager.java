/*
 * Base for message managers that keeps the state they share: the event queue and transaction
 * processor given at construction, a url, three flags and the current observer. Callbacks pass
 * through notifyObserver, which forwards to the observer only while notifications are enabled.
 * refreshStatusList calls getMessageStatusList only when both notifications and status lists are
 * enabled.
 */
package com.milalia.eptt.core.messaging;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.transaction.TransactionProcessor;

public abstract class AbstractMessageManager implements MessageManager {

    /**
     * Kept so that the observer starts non-null and so that registerObserver(null) can put it
     * back.
     */
    private NoOpObserver defaultObserver = new NoOpObserver ();
    protected Observer observer = defaultObserver;

    /**
     * Defaults: inactive, notifications on, status list off, so refreshStatusList does nothing
     * until setStatusListEnabled(true).
     */
    protected boolean active = false;
    protected boolean notificationsEnabled = true;
    protected boolean statusListEnabled = false;

    protected EventQueue eventQueue;
    protected TransactionProcessor transport;

    /**
     * Stays null until setUrl is called.
     */
    protected String url = null;

    public AbstractMessageManager(EventQueue eventQueue, TransactionProcessor transport) {
        this.eventQueue = eventQueue;
        this.transport = transport;
    }

    @Override
    public void registerObserver(Observer observer) {
        // A null argument restores the no-op observer instead of storing null, so notifyObserver
        // can call the observer without a null check.
        if (observer != null) {
            this.observer = observer;
        } else {
            this.observer = defaultObserver;
        }
    }

    public final void setUrl(String url) {
        Debug.debug1(8, "MM: setUrl: ", url);
        this.url = url;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final void setNotificationsEnabled(boolean enable) {
        this.notificationsEnabled = enable;
    }

    public final void setStatusListEnabled(boolean enable) {
        this.statusListEnabled = enable;
    }

    /**
     * While notifications are disabled, the notification is dropped, not queued for later.
     */
    public final void notifyObserver(int type, int value) {
        if (notificationsEnabled) {
            observer.notify(type, value);
        }
    }

    // requests the status list only when notifications and status lists are both enabled
    public final void refreshStatusList() {
        // The non-short-circuit & always reads both flags, but on booleans it gives the same
        // result as &&.
        if (notificationsEnabled & statusListEnabled) {
            getMessageStatusList();
        }
    }

    // observer that ignores every callback
    final class NoOpObserver implements Observer {
        @Override
        public final void deliveryStatus(MessageDeliveryStatus deliveryStatus) {}

        @Override
        public final void error(int type, String text) {}

        @Override
        public final void result(int type, int result, int requestId) {}

        @Override
        public final void notify(int id, int status) {}

        @Override
        public final void message(Message m) {}

        @Override
        public final void list(int page, int messageId, int moreFlags, MessageMetaData[] s) {}

        /**
         * This overload takes moreFlags as a boolean, where the one above takes an int; both
         * ignore their arguments.
         */
        @Override
        public final void list(int listId, int pgMsgId, boolean moreFlags, MessageMetaData[] s) {}

        @Override
        public final void statusList(MessageStatusMetaData[] statusList) {}
    }
}
