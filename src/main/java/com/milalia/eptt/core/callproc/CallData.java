package com.milalia.eptt.core.callproc;

import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.GroupMemberList;
import com.milalia.eptt.core.common.Participant;

/**
 * Keeps the data needed across each of the call state objects together in a
 * common place.
 */
class CallData {

    /**
     * Ids and indices start at -1 and references at null until the call fills them in.
     */
    boolean mobileOriginated = false;
    boolean groupCall = false;
    int calledGid = -1;
    boolean overrideCall = false;
    boolean reInviteCall = false;
    boolean emergencyCall = false;
    boolean moEmergencyCall = false;
    boolean canRxMessages = false;
    boolean listenOnly = false;
    String title = null;
    int callType = 0;
    boolean voicePrivacyEnabled = false;
    int originatorUid = -1;
    String originator = null;
    int callIndexMe = -1;
    int dispatchCallerIndex = -1;
    Participant[] participants = null;
    CallHistEntry callhistEntry = null;
    int inviteSeq = -1;
    int tid = -1;
    /**
     * This is null except when the call has group members.
     */
    GroupMemberList gml = null; // members of group call
}
