package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.platform.CallHist;

/**
 * This is a dummy implementation of the call history store.
 */
public class RealCallHist implements CallHist {

    /**
     * This dummy implementation simply returns true without storing anything.
     */
    @Override
    public boolean addEntry(CallHistEntry entry) { return true; }

}
