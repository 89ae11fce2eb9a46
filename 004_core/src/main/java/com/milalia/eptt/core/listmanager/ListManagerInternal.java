/*
 * Abstract base for list-management clients that holds the event queue, network and transaction
 * processor passed in at construction, the URL requests go to, two permission flags and the
 * registered observer. Subclasses read these fields from events they queue, and currentPage is
 * shared paging state for their search replies.
 */
package com.milalia.eptt.core.listmanager;

import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.common.ListManagementResponse;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.transaction.TransactionProcessor;

public abstract class ListManagerInternal implements ListManager {

    protected EventQueue eventQueue;
    protected Network network;
    protected TransactionProcessor tp;
    /**
     * Both flags start true, so every operation is allowed until a setter turns it off.
     */
    protected boolean contactManagementAllowed = true;
    protected boolean groupManagementAllowed = true;

    /**
     * A do-nothing observer is the default and the fallback, so observer is never null and
     * subclasses can call it without checking.
     */
    private NullObserver nullObserver = new NullObserver();
    protected ListManager.Observer observer = nullObserver;

    protected String url = null;
    protected int currentPage = 1;

    public ListManagerInternal(EventQueue eventQueue, Network network,
                                TransactionProcessor tp) {

        this.eventQueue = eventQueue;
        this.network = network;
        this.tp = tp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setContactManagementAllowed(boolean value) {
        contactManagementAllowed = value;
    }

    public void setGroupManagementAllowed(boolean value) {
        groupManagementAllowed = value;
    }

    @Override
    public void registerObserver(Observer observer) {
        // Passing null unregisters by restoring the no-op observer rather than storing null.
        if (observer != null) {
            this.observer = observer;
        }
        else {
            this.observer = nullObserver;
        }
    }

    /**
     * Every callback ignores its arguments.
     */
    private final class NullObserver implements Observer {
        @Override
        public void error(int type, String info) {}
        @Override
        public void result(int result) {}
        @Override
        public void searchResults(int totalResults, int page, ListManagementResponse.LmEntry[] results) {}
    }
}
