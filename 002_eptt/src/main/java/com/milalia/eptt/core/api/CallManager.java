package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.AutoCallState;
import com.milalia.eptt.core.common.AutoCallTesterConfig;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.ContactList;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;

/**
 * Originates ad-hoc and group calls, looks up active calls, and controls the automated call
 * tester. Results and events come back through registered observers rather than return values.
 */
public interface CallManager {

    interface Observer {

        /**
         * Reports a failure as a code, a sub-code and readable text together.
         */
        void error(int errorCode, int subErrorCode, String text);

        /**
         * Reports a change in the overall call state, the value returned by getState.
         */
        void stateChange(int s);

        /**
         * Check if core will accept an incoming call
         *
         * @param groupCall   true for group call, false for individual call
         * @param floorReq    true for group call setup with floor request
         * @return 0 for accept or sip reject code
         */
        int acceptIncomingCall(boolean groupCall, boolean floorReq);

        /**
         * Indicates a call has been originated
         *
         * @param call being originated
         */
        void call(Call call);

        /**
         * Ad-hoc have barred some participants from being in this call
         *
         * @param barredDsts dst ids that are barred from the call
         * @param cause of the remove
         */
        void adhocCallCanceled(int[] barredDsts, int cause);

        /**
         * A dynamic group call request has been rejected
         *
         * @param gidBase base of the group that this originated from
         * @param gidCtx the result context with temporary gid
         * @param rejected true if the whole dynamic group request was rejected
         */
        void groupCallCanceled(int gidBase, int gidCtx, boolean rejected);

        /**
         * Add call history entry
         *
         * @param entry to add
         * @return true if added successfully
         */
        boolean addCallHistEntry(CallHistEntry entry);

        /**
         * Reports each state change of the automated call tester, including the return to
         * DISABLED.
         */
        void automatedCallTesterStateChangeInd(AutoCallState state);
    }

    /** Register for call events */
    void registerObserver(Observer o);

    /**
     * Originate an ad-hoc call to the specified ids
     *
     * @param contacts to invite
     */
    void originateAdhocCall(ContactList.Entry[] contacts);

    /**
     * Originate an ad-hoc call to the specified ids
     *
     * @param ids destination IDs to call
     */
    void originateAdhocCall(int[] ids);

    /**
     * Originate an ad-hoc call of the given type to the specified contact
     *
     * @param type call type
     * @param contact contact
     */
    void originateAdhocCall(int type, List.Entry contact);

    /**
     * Originate an ad-hoc call of the given type to the specified id
     *
     * @param type call type
     * @param id contact ID
     * @param from phone number/label to present as calling party
     */
    void originateAdhocCall(int type, int id, String from);

    /**
     * Originate a group call
     *
     * @param group to originate
     */
    void originateGroupCall(GroupList.Entry group, boolean setSelectedCallTx);

    /**
     * Get the call state
     *
     * @return call state
     */
    int getState();

    /**
     * Get a call by index.
     *
     * @param index of call to get
     * @return call or null
     */
    Call getCall(int index);

    /**
     * Get a group call by group ID.
     *
     * @param groupId of group to check
     * @return call or null
     */
    Call getCallByGid(int groupId);

    /**
     * Get whether or not the recorder is busy
     *
     * @return true if recorder is busy
     */
    boolean getRecorderBusy();

    /**
     * Cancel all emergency calls
     *
     * @return true if there was an emergency call to cancel
     */
    boolean cancelEmergencyCall();

    /**
     * Set the group used by the automated call tester
     *
     * @param group to use
     */
    void setAutomatedCallTesterGroup(GroupList.Entry group);

    /**
     * Start the automated call tester
     */
    void startAutomatedCallTester();

    /**
     * Stop the automated call tester
     */
    void stopAutomatedCallTester();

    /**
     * Get automated call tester state
     *
     * @return state
     */
    AutoCallState getAutomatedCallTesterState();

    /**
     * Set the automated call tester config
     *
     * @param config to set
     */
    void setAutomatedCallTesterConfig(AutoCallTesterConfig config);

    /**
     * Get the automated call tester config
     *
     * @return config
     */
    AutoCallTesterConfig getAutomatedCallTesterConfig();

    /**
     * Get the max number of simultaneous calls
     *
     * @return number of max allowed calls
     */
    int getMaxCalls();

    /**
     * Sets the selectedCallTx to the specified group ID, if that group is selected for Tx
     *
     * @param group to set
     * @return true if group selected Tx was changed
     */
    boolean setSelectedGroupTx(GroupList.Entry group);
}
