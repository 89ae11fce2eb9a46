/*
 * Relays list manager callbacks from the core layer to the RCI server's list manager observer
 * without changing them. The target observer is looked up once from the app's server in the
 * constructor, and each callback passes its arguments straight through.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.core.api.ListManager;
import com.milalia.eptt.core.common.ListManagementResponse;

/**
 * This handler receives list manager updates from lower layer and forwards them to the RCI server's observer.
 */
public final class ListManagerObserver implements ListManager.Observer {

    private com.milalia.eptt.rci.notify.ListManagerObserver rciObserver;

    public ListManagerObserver(DispatchRciApp app) {
        this.rciObserver = app.rcServer.getListManagerObserver();
    }

    @Override
    public final void error(int code, String msg) { rciObserver.error(code, msg); }

    @Override
    public final void result(int listManagerResponseCode) { rciObserver.result(listManagerResponseCode); }

    @Override
    public final void searchResults(int status, int reason, ListManagementResponse.LmEntry[] entries) {
        rciObserver.searchResults(status, reason, entries);
    }

}
