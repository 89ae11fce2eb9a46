/*
 * Combines server connection and do-not-disturb into one of three user-state codes read through
 * getUserState: session events set the connection part, service-state updates set the
 * do-not-disturb part.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.platform.Debug;

public class UserStateControl extends MainObserverNull {

	private DesktopEpttApp app;
	private int userState;
	private boolean dnd;
	private boolean connected;	//Connected to server
	public static final int USER_STATE_DISCONNECTED = 0;
	public static final int USER_STATE_CONNECTED = 1;
	public static final int USER_STATE_CONNECTED_DND = 2;
	
	public UserStateControl(DesktopEpttApp app) {
		userState = USER_STATE_DISCONNECTED;
		dnd = false;
		connected = false;
		this.app = app;
	}
	
	public int getUserState() {
		return userState;
	}
	
	public boolean isConnected() {
		return connected;
	}
	
	/**
	 * While disconnected only dnd is recorded; e.g. dnd 1 while offline keeps state 0, then an
	 * IDLE session gives 2.
	 */
	@Override
	public void serviceStateUpdate() {
		dnd = (app.serviceStates.dnd == 1);
		if (connected == true) {
			if (dnd == true) {
				userState = USER_STATE_CONNECTED_DND;
			}
			else {
				userState = USER_STATE_CONNECTED;
			}
		}
	}
	
	@Override
	public void sessionStateChange(int state) {
		Debug.debug1(8, "USC: sessionStateChange: ", state);
		if (state == SessionState.IDLE) {
			connected = true;
			if (dnd == true) {
				userState = USER_STATE_CONNECTED_DND;
			}
			else {
				userState = USER_STATE_CONNECTED;
			}
		}
		else if ((state == SessionState.UNREGISTERED) || (state == SessionState.STOPPED)) {
			connected = false;
			userState = USER_STATE_DISCONNECTED;
		}
	}

}
