package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.AutoCallState;
import com.milalia.eptt.core.common.AutoCallTesterConfig;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;

/**
 * Places calls and finds them again. A call can be found by list index, by group id, or by call
 * id; these are separate keys. There is a single automated call tester: it needs a group set
 * before it will start, and its state changes come back through
 * Observer.automatedCallTesterStateChangeInd. Observer.acceptIncomingCall returns an int that
 * decides whether an incoming call is taken.
 */
public interface CallManager {
	/**
	 * Register an observer.
	 */
	void registerObserver(Observer observer);

	/**
	 * Originate an adhoc call.
	 */
	void originateAdhocCall(ContactList.Entry[] contacts);

	/**
	 * Originate an adhoc call.
	 */
	void originateAdhocCall(int[] iids);
	
	/**
	 * Originate an adhoc call.
	 */
	void originateAdhocCall(int priority, List.Entry entry);

	/**
	 * Originate an adhoc call.
	 */
	void originateAdhocCall(int priority, int encrypted, String vinculum, String dma, String title);

	/**
	 * Originate a group call to this group.
	 * 
	 * @param override If true, create the group call with override.
	 */
	void originateGroupCall(GroupList.Entry entry, boolean override);

	/**
	 * Originate a group call to the group with this Gid.
	 * 
	 * @param override If true, create the group call with override.
	 */
	void originateGroupCall(int gid, boolean override);

	/**
	 * Return the current state of the call manager.
	 */
	int getState();

	/**
	 * Returns an interface to the call instance with the index
	 * indicated by 'index.'
	 */
	Call getCall(int callIndex);

	/**
	 * Returns an interface to the group call instance with the gid
	 * indicated by 'gid.'
	 */
	Call getCallByGid(int gid);

	/**
	 * Returns an interface to the call instance with the callId
	 * indicated by 'callId.'
	 */
	Call getCallByCallid(int callId);

	/**
	 * Returns the state of the recorder module.
	 */
	boolean getRecorderBusy();

	/**
	 * Cancel an emergency call.
	 */
	boolean cancelEmergencyCall();

	/**
	 * Set the group to use with the automated call tester.
	 */
	void setAutomatedCallTesterGroup(GroupList.Entry entry);

	/**
	 * Start the automated call tester. Will not work if already started,
	 * or if no group has been set to use for the test. 
	 */
	void startAutomatedCallTester();

	/**
	 * Stop the automated call tester.
	 */
	void stopAutomatedCallTester();
	
	/**
	 * Return the state of the automated call tester.
	 */
	AutoCallState getAutomatedCallTesterState();
	
	/**
	 * Set the automated call tester configuration.
	 */
	void setAutomatedCallTesterConfig(AutoCallTesterConfig config);

	/**
	 * Return the automated call tester configuration.
	 */
	AutoCallTesterConfig getAutomatedCallTesterConfig();
	
	/**
	 * Return the maximum number of calls we allow at once.
	 */
	int getMaxCalls();
	
	/**
	 * Sets the Selected Group Call for this user.
	 */
	boolean setSelectedGroupTx(GroupList.Entry entry);
	
	/**
	 * Retrieve the current Selected Group Call.
	 */
	GroupList.Entry getSelectedGroupTx();
	
	/**
	 * Check for pending invites.
	 */
	boolean hasPendingInvites();
	
	/**
	 * End all active calls.
	 */
	void endAllCalls(int reason);

	/*****************************************************************
	 ************ CALL MANAGER OBSERVER INTERFACE ********************
	 *****************************************************************/
	interface Observer {
		/**
		 * Deliver an error to the listeners.
		 */
		void error(int isExternal, int subsystem, String errorMessage);
		
		/**
		 * Deliver a state change to the listeners.
		 */
		void stateChange(int state);

		/**
		 * Deliver an indication of an incoming call. The user will have the
		 * choice of accepting or rejecting the call based on the return
		 * value of this method.
		 */
		int acceptIncomingCall(boolean hasEmergency,boolean overrideCall);

		/**
		 * Deliver a call instance to a UI so it can have an active call screen.
		 * 
		 * @param call
		 */
		void call(Call call);

		/**
		 * Receive indication that an Adhoc call request has been canceled.
		 */
		void adhocCallCanceled(int[] userIds, int reason);

		/**
		 * Receive indication that a group call request has been canceled.
		 */
		void groupCallCanceled(int gid,int reason, boolean emergency);

		/**
		 * Indicate to the user that their emergency call didn't work.
		 */
		void emergencyCallCanceled(int errCode);

		/**
		 * The Call Manager passes a call history entry up.
		 * 
		 * @param entry
		 */
		boolean addCallHistEntry(CallHistEntry entry);

		/**
		 * Propagate a state change of the call tester.
		 * @param newState
		 */
		void automatedCallTesterStateChangeInd(AutoCallState newState);
	}

}
