/*
 * Contract for the core session: session state and forced registration, presence and
 * do-not-disturb updates, readiness, clearing list fetch failures, and passing a grant code or
 * access token with request params and headers.
 */
package com.milalia.eptt.rci;

import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;

import java.util.Hashtable;

/**
 * Core Service interface.
 */
public interface CoreService {

	public int getSessionState();
	public void forceRegister();
	
	public void updateServiceStates();
	public void setEntryDnd(DndState [] arr);
    public void updatePresence();
    public void getGroupMemberPresence(GroupList.Entry group);

    public boolean isReady();
    
    public void clearListFetchFailures();

	public void setGrantCode(String grantCode,Hashtable params, Hashtable headers);
	public void setAccessToken(String accessToken, Hashtable params, Hashtable headers);
}
