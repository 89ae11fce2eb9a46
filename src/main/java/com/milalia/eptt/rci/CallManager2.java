/*
 * Contract for starting group, ad hoc and alert calls, looking up active calls by index, group id
 * or call id, choosing which groups, users or call get transmission, and pressing or releasing
 * PTT.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;

/** Call Manager interface. */
public interface CallManager2 {
	
    void originateGroupCall(GroupList.Entry entry, boolean listenOnly);

    /**
     * One overload takes raw priority, privileges and identity strings; the other takes selected
     * contact entries.
     */
    void originateAdhocCall(int priority, int privileges, String issi, String restrictedTitle, String connectedTitle);

    void originateAdhocCall(ContactList.Entry[] entries);

    void originateAlertCall(int index);

    public ActiveCall getCall(int index);

    public ActiveCall getCallByGid(int gid);

    public ActiveCall getCallByCallid(int callid);

    public boolean getRecorderBusy();

    // selected TX
    public boolean setSelectedGroupTx(int gid);

    public boolean setSelectedGroupsTx(int[] gids);
    
    public boolean setSelectedUserTx(int index, String IPUI, String customer, String username);

    public boolean setSelectedUsersTx(int[] indexes);

    public boolean setSelectedCallTx(ActiveCall crpcCall);

    // PTT control
	public void pttPress();
	public void pttRelease();

}
