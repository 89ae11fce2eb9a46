/*
 * Plain record of one call-history item: call id, type, direction, timing, end reason, the
 * originating and other participants, optional group details and voice-recorder data. All fields
 * are public, and unset ones stay at 0, false or null.
 */
package com.milalia.eptt.core.common;

import java.util.UUID;

public class CallHistEntry {
	public static final class CallType {
		/**
		 * Values for callType; the field defaults to 0, which is ADHOC.
		 */
		public static final int ADHOC = 0;
		public static final int GROUP = 1;
	}
	
    public static class Participant {
		public int userId;
		public String username;
		public String firstName;
		public String lastName;
		
		public Participant(int userId, String username, String firstName, String lastName) {
			this.userId = userId;
			this.username = username;
			this.firstName = firstName;
			this.lastName = lastName;
		}
    }
    
    public static class GroupInfo {
    	public int groupId = 0;
    	public String groupName = null;
    	public int customerId = 0;
    	public String customer = null;
    	public int departmentId = 0;
    	public String department = null;
    	
    	/**
    	 * Copies each field from ref, sharing the strings rather than duplicating them. A null ref
    	 * leaves every field at 0 or null instead of failing.
    	 */
    	public GroupInfo(GroupInfo ref) {
    		if (ref != null) {
    			groupId = ref.groupId;
    			groupName = ref.groupName;
    			customerId = ref.customerId;
    			customer = ref.customer;
    			departmentId = ref.departmentId;
    			department = ref.department;
    		}
    	}
    	
    	public GroupInfo(int groupId, String groupName, int customerId, String customer, int departmentId, String department) {
    		this.groupId = groupId;
    		this.groupName = groupName;
    		this.customerId = customerId;
    		this.customer = customer;
    		this.departmentId = departmentId;
    		this.department = department;
    	}
    }
	
    public int callid = 0;
    public int callType = 0;
	public int callAnswerType = 0;
    public int pttNetworkType = 0;
	public boolean mobileOriginated = false;
    public boolean missed = false;
	public int endReason = 0;
    public int duration = 0;
	public long timestamp = 0;
    public Participant originator = null;
    /**
     * Kept apart from originator; stays null until a list is assigned.
     */
    public java.util.List<Participant> participants = null;
    public GroupInfo groupInfo = null;
    public UUID voiceRecorderUuid = null;
    public byte[] voiceRecorderKey = null;
    public byte[] voiceRecorderNonce = null;

}
