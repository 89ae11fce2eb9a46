/*
 * Holds the state every location manager shares: the transaction processor, event queue, network,
 * server URL, the enabled and ready flags and the current observer. Subclasses supply the requests
 * and upload, and read the flags and observer when they run. Because registering null installs a
 * do-nothing observer, the observer field is never null and callers can report to it without
 * checks.
 */
package com.milalia.eptt.core.location;

import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Vector;

public abstract class AbstractLocationManager implements LocationManager {

    /**
     * Observer that drops every error and result; it stands in whenever no real observer is
     * registered.
     */
    final class NullObserver implements Observer {
        public final void error(int error, String description) { }
        public final void results(NamedLocationInfo[] data) { }
    }

    // Location transport
    protected TransactionProcessor transport;
    protected EventQueue dispatcher;
    protected Network network;
    protected String serverUrl = null;

    private NullObserver nullObserver = new NullObserver();
    /**
     * Starts as the do-nothing observer, so reports made before any registration are silently
     * discarded.
     */
    protected Observer observer = nullObserver;

    /**
     * A new manager starts disabled but ready; the subclass rejects requests until
     * setEnabled(true) is called.
     */
    protected boolean enabled = false;
    protected boolean ready = true;

    public AbstractLocationManager(EventQueue disp, Network net, TransactionProcessor transport) {
        dispatcher = disp;
        network = net;
        this.transport = transport;
    }

    public void registerObserver(Observer observer) {
        if (observer != null)
            this.observer = observer;
        else
            this.observer = nullObserver;
    }

    public abstract void upload(Vector locationInfoVec);

    public final void setServerUrl(String url) {
        serverUrl = url;
    }

    public final void setEnabled(boolean enabled) { this.enabled = enabled; }
    public final void setReady(boolean ready) { this.ready = ready; }
}
