/*
 * Holds the state that the location manager variants share: the event queue, network and
 * transaction processor passed to the constructor, the registered observer, the request URL, and
 * two flags that the subclasses check before they send a location request. Subclasses read these
 * protected fields directly, so a setter affects every request whose check runs after the setter
 * is called. Each subclass implements bulkLocationUpload to package the history in its own request
 * format.
 */
package com.milalia.eptt.core.location;

import com.milalia.eptt.core.api.LocationManager;
import com.milalia.eptt.core.common.LocationInfo;
import com.milalia.eptt.core.common.NamedLocationInfo;
import com.milalia.eptt.core.eventqueue.EventQueue;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.transaction.TransactionProcessor;

import java.util.Vector;

/**
 * LocationManager - Manages location information
 **/
public abstract class LocationManagerInternal implements LocationManager 
{
    //==========================================================================
    // Private Inner Types
    //==========================================================================

    private final class NullObserver implements LocationManager.Observer 
    {
        public void error(int errorCode, String description) {}
        public void results(NamedLocationInfo[] locations) {}
    }


    //==========================================================================
    // Private member variables
    //==========================================================================

    private NullObserver nullObserver = new NullObserver();
    
    //==========================================================================
    // Protected member variables
    //==========================================================================

    protected EventQueue eventQueue = null;
    protected Network network = null;
    protected TransactionProcessor tp = null;
    /**
     * Starts as the shared no-op observer, and registerObserver never stores null, so subclasses
     * can call observer methods without checking for null. Any results or errors that arrive
     * before a real observer is registered are silently dropped.
     */
    protected LocationManager.Observer observer = nullObserver;
    /**
     * Starts false, so every lookup fails with an error until setLocationSupported(true) is
     * called. The management flag below starts true instead.
     */
    protected boolean locationSupported = false;
    protected boolean locationManagementAllowed = true;
    /**
     * Stays null until setUrl is called. Subclasses pass it unchanged to the transaction processor
     * on every request, including bulk uploads.
     */
    protected String url = null;


    //==========================================================================
    // Constructors, factory methods, destructors
    //==========================================================================

    public LocationManagerInternal(
        EventQueue  eventQueue, 
        Network network,
        TransactionProcessor tp)
    {
        this.eventQueue = eventQueue;
        this.network = network;
        this.tp = tp;
    }


    //==========================================================================
    // Public interface methods
    //==========================================================================


    // Location Manager Methods

    public void registerObserver(
        LocationManager.Observer observer)
    {
        if (observer != null) {
            this.observer = observer;
        } else {
            // Passing null detaches the current observer by falling back to the no-op one, rather
            // than leaving a null that later callbacks would dereference.
            this.observer = nullObserver;
        }
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public void setLocationSupported(boolean value)
    {
        locationSupported = value;
    }

    public void setLocationManagementAllowed(boolean value)
    {
        locationManagementAllowed = value;
    }


    //==========================================================================
    // Internal interface methods
    //==========================================================================

    public abstract void bulkLocationUpload(Vector<LocationInfo> locationHistory);

}
