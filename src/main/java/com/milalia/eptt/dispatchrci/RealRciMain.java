/*
 * Wraps the core Main object as the CoreService interface. It forwards session state,
 * registration, service-state and presence updates, do-not-disturb, support email, list-fetch
 * failures and token calls to it, one call per method. It adds no state of its own. Only
 * setEntryDnd does more than a single call, splitting an array into one core call per entry.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.CoreService;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;

import java.util.Hashtable;

public class RealRciMain implements CoreService {
    private final Main main;

    public RealRciMain(Main main) {
        this.main = main;
    }

    @Override
    public int getSessionState() {
        return main.getSessionState();
    }

    @Override
    public void forceRegister() {
        main.forceRegister();
    }

    @Override
    public void updateServiceStates() {
        main.updateServiceStates();
    }

    @Override
    public void setEntryDnd(DndState[] _dndStates) {
        // Each DndState is sent with its own call, in array order; an empty array sends nothing,
        // and a null array throws NullPointerException from the enhanced for loop.
        for (DndState _dndState : _dndStates) {
            main.setEntryDnd(_dndState);
        }
    }

    @Override
    public void updatePresence() {
        main.updatePresence();
    }

    @Override
    public void getGroupMemberPresence(GroupList.Entry _entry) {
        main.getGroupMemberPresence(_entry);
    }

    public void emailSupport(String username, byte[] emailTitleAndBodyUTF8) {
        // The title and body arrive already encoded as UTF-8 bytes and are passed on without
        // decoding.
        main.emailSupport(username, emailTitleAndBodyUTF8);
    }

    @Override
    public boolean isReady() {
        return main.isReady();
    }

    @Override
    public void clearListFetchFailures() {
        main.clearListFetchFailures();
    }

    @Override
    public void setGrantCode(String grantCode, Hashtable params, Hashtable headers) {
        main.setGrantCode(grantCode, params, headers);
    }

    @Override
    public void setAccessToken(String accessToken, Hashtable params, Hashtable headers) {
        main.setAccessToken(accessToken, params, headers);
    }
}
