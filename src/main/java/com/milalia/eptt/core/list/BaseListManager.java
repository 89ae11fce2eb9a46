/*
 * Abstract base for list managers that holds the shared event queue, network and transaction
 * processor, the service URL, the contact and group switches, and the current observer. Subclasses
 * and their response handlers report through the observer field, which is never left null: it
 * starts as the no-op observer, and registerObserver falls back to that same instance when given
 * null. Callers can therefore invoke observer callbacks without a null check.
 */
package com.milalia.eptt.core.list;

import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.transaction.TransactionProcessor;

public abstract class BaseListManager implements ListManager {
    /**
     * One instance is kept per manager and reused each time null is registered, so resetting the
     * observer allocates nothing.
     */
    private NoOpObserver nullObserver = new NoOpObserver();
    protected Observer observer = nullObserver;
    protected EventQueue dispatcher;
    protected Network network;
    protected TransactionProcessor sender;
    /**
     * One-based result page of the search being answered; the search's reply handler stores it
     * and LegacyResponseHandler reads it to size and label results.
     */
    protected int page = 1;
    /**
     * Both switches start enabled. Their setters are final, so subclasses can read them but cannot
     * override how they are set.
     */
    protected boolean contactsEnabled = true;
    protected boolean groupsEnabled = true;
    protected String serviceUrl = null;

    public BaseListManager(EventQueue dispatcher, Network network, TransactionProcessor sender) {
        this.dispatcher = dispatcher;
        this.network = network;
        this.sender = sender;
    }

    public final void setServiceUrl(String url) {
        this.serviceUrl = url;
    }
    public final void setContactsEnabled(boolean enabled) {
        this.contactsEnabled = enabled;
    }
    public final void setGroupsEnabled(boolean enabled) {
        this.groupsEnabled = enabled;
    }

    @Override
    public void registerObserver(Observer observer) {
        // Registering null restores the no-op observer instead of storing null, so callbacks made
        // later stay harmless.
        if (observer != null) {
            this.observer = observer;
        } else {
            this.observer = nullObserver;
        }
    }

    /**
     * Observer that ignores all callbacks, used while none is registered.
     */
    final class NoOpObserver implements Observer {
        @Override
        public final void result(int status) {
        }

        @Override
        public final void searchResults(int total, int page, ListManagementResponse.LmEntry[] entries) {
        }

        @Override
        public final void error(int errorCode, String contactOrGroup) {
        }
    }
}
