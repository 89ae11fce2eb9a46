/*
 * Public timer durations and resend counts for calls, each starting from a private default given
 * in milliseconds or tries. dump logs every field under debug filter bit 64. sanityCheck puts a
 * default back into any timer or count that is zero or negative.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

// Holds various timer values and miscellaneous call parameters
public class CallTimers
{
	private static final int SUPERVISION_TIMEOUT = 10000;  // 10S
	private static final int FLOOR_TAKEN_PING_TIMEOUT = 1000; // 1S
	private static final int RESEND_TIMEOUT = 500; //500 millis for any message
	/**
	 * This default is shared by maxResends and maxFloorResends.
	 */
	private static final int MAX_RESENDS = 2;    //Try 3 times by default
	private static final int FLOOR_MSG_RESEND_TIMEOUT = 300; // 300 Millis for floor request messages
	private static final int HELLO_RESEND_TIMEOUT = 500;
	private static final int HELLO_MAX_RESENDS = 4;

	// timer values
	public int resendTimer = RESEND_TIMEOUT;
	public int floorResendTimer = FLOOR_MSG_RESEND_TIMEOUT;
	public int supervisionTimer = SUPERVISION_TIMEOUT;
	public int floorTakenPingTimer = FLOOR_TAKEN_PING_TIMEOUT;
	public int helloResendTimer = HELLO_RESEND_TIMEOUT;
	public int maxResends = MAX_RESENDS;
	public int maxHelloResends = HELLO_MAX_RESENDS;
	public int maxFloorResends = MAX_RESENDS;
	/**
	 * Has no default: it starts at 0, and sanityCheck leaves it alone, so a zero or negative value
	 * stays as set.
	 */
	public int jitterBufferDuration;

	public void dump()
	{
		// The filter is checked once, so none of the nine log calls run when bit 64 is off.
		if ((Debug.getFilter() & 64) == 64) {
			Debug.debug1(64, "resendTimer: ", resendTimer);
			Debug.debug1(64, "floorResendTimer: ", floorResendTimer);
			Debug.debug1(64, "supervisionTimer: ", supervisionTimer);
			Debug.debug1(64, "floorTakenPingTimer: ", floorTakenPingTimer);
			Debug.debug1(64, "helloResendTimer: ", helloResendTimer);
			Debug.debug1(64, "maxResends: ", maxResends);
			Debug.debug1(64, "maxHelloResends: ", maxHelloResends);
			Debug.debug1(64, "maxFloorResends: ", maxFloorResends);
			Debug.debug1(64, "jitterBufferDuration: ", jitterBufferDuration);
		}
	}

	// Replaces zero or negative values with the defaults
	public void sanityCheck()
	{
		// Each field is checked on its own, so a config that sets only some values keeps them and
		// gets defaults for the rest. For example, resendTimer 0 becomes 500 while maxResends 5
		// stays 5.
		if (resendTimer <= 0)
			resendTimer = RESEND_TIMEOUT;
		if (maxResends <= 0)
			maxResends = MAX_RESENDS;
		if (floorResendTimer <= 0)
			floorResendTimer = FLOOR_MSG_RESEND_TIMEOUT;
		if (maxFloorResends <= 0)
			maxFloorResends = MAX_RESENDS;
		if (floorTakenPingTimer <= 0)
			floorTakenPingTimer = FLOOR_TAKEN_PING_TIMEOUT;
		if (supervisionTimer <= 0)
			supervisionTimer = SUPERVISION_TIMEOUT;
		if (helloResendTimer <= 0)
			helloResendTimer = HELLO_RESEND_TIMEOUT;
		if (maxHelloResends <= 0)
			maxHelloResends = HELLO_MAX_RESENDS;
	}
}
