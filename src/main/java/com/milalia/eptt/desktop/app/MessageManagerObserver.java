/*
 * Wraps another message observer and forwards each event callback to it on the Swing event
 * dispatch thread, using invokeLater. The wrapped observer can then touch Swing components
 * whatever thread the messaging core calls from. Forwarded calls run in the order they arrived,
 * each some time after the original call has returned. Arguments are captured as final values;
 * arrays and objects are passed on by reference, not copied. getMostRecentMidReq is the one
 * exception: it is answered at once on the caller's thread, because it has to return a value.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.MessageManager;
import com.milalia.eptt.core.common.Message;
import com.milalia.eptt.core.common.MessageDeliveryStatus;
import com.milalia.eptt.core.common.MessageMetaData;
import com.milalia.eptt.core.common.MessageStatusMetaData;

import javax.swing.SwingUtilities;

public class MessageManagerObserver implements MessageManager.Observer {
    /**
     * The delegate every callback is queued for; it is set once in the constructor.
     */
    private MessageManager.Observer observer = null;

    public MessageManagerObserver(MessageManager.Observer observer) {
        this.observer = observer;
    }
    @Override
    public void error(final int code, final String text) {
        // Only queues the call; the error reaches the wrapped observer after this method has
        // returned.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                observer.error(code, text);
            }
        });
    }

    @Override
    public void result(final int requestId, final long mid, final int deliveryStatus) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                observer.result(requestId, mid, deliveryStatus);
            }
        });
    }

    @Override
    public void list(final int total, final int unopened, final boolean complete, final MessageMetaData[] messages) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The same array reference is handed over, so changes made to it before the queued
                // call runs are what the observer sees.
                observer.list(total, unopened, complete, messages);
            }
        });
    }

    @Override
    public void message(final Message msg) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                observer.message(msg);
            }
        });
    }

    @Override
    public void notify(final int total, final int unopened) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                observer.notify(total, unopened);
            }
        });
    }

    @Override
    public void statusList(final MessageStatusMetaData[] status) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                observer.statusList(status);
            }
        });
    }

    @Override
    public void deliveryStatus(final MessageDeliveryStatus status) {
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                observer.deliveryStatus(status);
            }
        });
    }

    @Override
    public long getMostRecentMidReq() {
        // Called straight through, not queued, so the wrapped observer must allow calls from
        // whatever thread calls this method.
        return observer.getMostRecentMidReq();
    }
}
