/*
 * Implements each Main.Observer callback as a no-op, so the core can be given an observer that
 * discards every event. No state is kept and nothing is forwarded, so calls may come in any order
 * and from any thread. getPassword is the only method that returns a value.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.List;

// This interface receives MM messages and ignores them.

public class MainObserverNull implements Main.Observer
{	
	public void serviceStateUpdate()
	{
	}

	public void error(int error, String extra)
	{
	}
	
	/**
	 * No password is available.
	 */
	public String getPassword()
	{
	    // Callers using this observer get null and must handle a missing password themselves.
	    return null;
	}
	
	public void listData(List list)
	{
	}
	
    public void sessionStateChange(int state)
    {
    }
	
	public void storeUserConfiguration(Configuration configuration)
	{
	}
	
	public void storeProvisionConfiguration(Configuration.ProvisionInfo provisionConfig)
	{	
	}

	public void lowerLayerUp()
	{
	}
	
	public void readyStateChange(boolean ready)
	{
	}

	public void groupMemberPresenceFailure(int gid)
	{
	}

	public void listFetchLoopFailure(int listType, int reason)
	{
	}

	public void userAuthenticationRequired(String realm, String scheme)
    {
	}

    public void setThreadPriority()
    {
    }

	public void listManagerAvailable() {
	}

	public void locationManagerAvailable() {
	}

	public void messageManagerAvailable() {
	}

	public void transactionProcessorStateChange(int state) {
	}

	public void tcpSocketRtt(long value)
	{	
	}

	public void pingAck(long rtt)
    {
    }
}
