package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.api.Call;
import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.platform.Debug;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

/**	Process Presence Requests.
 */
public class PresenceRequester {
	
	private boolean groupsActive = false;
	private int currentGroupIndex = 0;
	/**
	 * Adds, removes and resets lock on this list. Entries are unique by id.
	 */
	private ArrayList<GroupList.Entry> groupsList = new ArrayList<GroupList.Entry>(10);	// active group list for poll
	
	private DesktopEpttApp app = null;
	private MainObserverPresenceRequester observer = new MainObserverPresenceRequester();
	private CallManagerObserverPresenceRequester cmObserver = new CallManagerObserverPresenceRequester();
	private CallObserverPresenceRequester callObserver = new CallObserverPresenceRequester();
	
	private Main core = null;
	
	// timer to periodically update presence
	private boolean presenceTimerScheduled = false;
	private Timer presenceTimer = new Timer();
	private TimerTask presenceTask = null;
	private boolean doingRequests = false;

	// stagger the group member presence requests, timer for next request
	private boolean nextGMPresenceTimerScheduled = false;
	private Timer nextGMPresenceTimer = new Timer();
	private TimerTask nextGMPresenceTask = null;
	/**
	 * This is the delay before each staggered step: 500 ms after a session state change.
	 */
	private static final int NEXT_GM_REQUEST_PERIOD = 500;	// 500 msec = 0.5 sec

	/**
	 * The session is assumed running until the first sessionStateChange reports otherwise.
	 */
	private int state = SessionState.IDLE;	// session state, 4 = running

	/**	Process Presence Requests constructor.
	 */
	public PresenceRequester(DesktopEpttApp app, Main core) {
		// attach observers
    	this.app = app;
    	this.core = core;
    	this.app.addObserver(observer);
    	this.app.addCallManagerObserver(cmObserver);
    	this.app.addCallObserver(callObserver);
	}
	
	/**	stop process Presence Requests.
	 */
	public void stop() {
		groupsActive = false;
		groupsReset();
		// release listeners
    	app.removeObserver(observer);
    	app.removeCallManagerObserver(cmObserver);
    	app.removeCallObserver(callObserver);
		// A queued staggered step is cancelled so it cannot run after stop.
		if (nextGMPresenceTask != null) {
    		nextGMPresenceTask.cancel();
    		nextGMPresenceTask = null;
    	}
		stopPresenceRequestTimer();
		presenceTimer.cancel();
		nextGMPresenceTimer.cancel();
	}
	
	/**	notification that list of groups are about to follow. */
	public void groupsStart() {
		groupsActive = true;
	}
	
	/**	notification that list of groups has ended. */
	public void groupsStop() {
		groupsActive = false;
	}
	
	/**	add a group to the group list.
	 */
	public boolean groupsAdd(GroupList.Entry g) {
		Debug.debug1(32, "PR: groupsAdd: group: ", g.getFullyQualifiedName() + ": " + core.getSessionState() + ": " + groupsList.size());
		synchronized (groupsList) {
			Iterator<GroupList.Entry> gi = groupsList.iterator();
			boolean found = false;
	
			while(found == false && gi.hasNext()) {
				GroupList.Entry entry = gi.next();
			
				// Entries match by id, not by object. A duplicate id leaves the list unchanged and
				// returns false.
				if (g.id == entry.id) {
					found = true;
				}
			}
			if (found == true) 
				return false;
			
			groupsList.add(g);
		}
		return true;
	}
	
	/**	remove a group from the group list.
	 */
	public void groupsRemove(GroupList.Entry g) {
		Debug.debug1(32, "PR: groupsRemove: group: ", g.getFullyQualifiedName() + ": " + core.getSessionState() + ": " + groupsList.size());
		synchronized (groupsList) {
			Iterator<GroupList.Entry> gi = groupsList.iterator();
	
			while(gi.hasNext()) {
				GroupList.Entry entry = gi.next();
			
				// Every entry with a matching id is removed, not just the first.
				if (g.id == entry.id) {
					gi.remove();
				}
			}
		}
	}
	
	/**	reset the group list.
	 */
	public void groupsReset() {
		Debug.debug1(8, "PR: groupsReset: ", groupsList.size());
		synchronized (groupsList) {
			groupsList.clear();
		}
	}
	
	/**	stop the presence request timer if it is scheduled.
	 */
	private synchronized void stopPresenceRequestTimer() {
		Debug.debug0(8, "PR: stopPresenceRequestTimer");
		if (presenceTimerScheduled) {
			if (presenceTask != null)
				presenceTask.cancel();
		}
    	presenceTimerScheduled = false;
    	presenceTask = null;
		Debug.debug0(8, "PR: exit stopPresenceRequestTimer");
	}
	
	/**	start or restart a timer for one minute, after which we will request updated presence.
	 */
	private synchronized void startPresenceRequestTimer() {
		Debug.debug0(8, "PR: startPresenceRequestTimer");
		// Stopping first keeps at most one presence task pending, so a restart pushes the deadline
		// out rather than adding a second task. A cancelled TimerTask cannot be rescheduled, so a
		// new one is made each time.
		stopPresenceRequestTimer();
		
		// one minute delay
    	presenceTask = new TimerTask() {
    		public void run() {
    			sendPresenceRequest();
    		}
    	};
    	presenceTimerScheduled = true;
		// This is a one-shot delay of 60 * 1000 = 60000 ms. The long literal keeps the argument a
		// long.
		presenceTimer.schedule(presenceTask, 60 * 1000l);	// 1 minute one-shot task 
		
		Debug.debug0(8, "PR: exit startPresenceRequestTimer");
	}
	
	/** Send Presence Request timer expired.
	 * Request updated presence information and restart the group member
	 * requests from the first group.
	 */
	private void sendPresenceRequest() {
		Debug.debug0(8, "PR: sendPresenceRequest");
		synchronized (this) {
			presenceTimerScheduled = false;
		}
		core.updatePresence();
		// Setting doingRequests with index 0 makes the next processPresenceRequests walk the
		// groups again from the first.
		synchronized (this) {
			doingRequests = true;
			currentGroupIndex = 0;
		}
		processPresenceRequests();
	}
	
	/** do group presence requests when a group card is expanded for member viewing. */
	public void sendGroupPresenceRequests() {
		Debug.debug3(8, "PR: sendGroupPresenceRequests: active=", groupsActive, ", doing=", doingRequests);
		// Nothing happens while groups are not active or while a walk is already running.
		if (groupsActive == true && doingRequests == false) {
			// 1. stop presence requests (if running)
			// 2. set group index to zero
			// 3. set flag showing we are doing group requests
			// 4. run first request
			stopPresenceRequestTimer();
			
			doingRequests = true;
			currentGroupIndex = 0;
			processPresenceRequests();
		}
	}
	
	/** send the next presence request if there is a group in the group list, and we are not in calling state.
	 */
	private void processPresenceRequests() {
		Debug.debug7(8, "PR: processPresenceRequests: state=", state, ", doing=", doingRequests
				, ", active=", groupsActive, ", currentGroupIndex=", currentGroupIndex);
		
		// unless running, don't process presence update
		if (state != SessionState.IDLE) {
			stopPresenceRequestTimer();
			return;
		}
		
		if (doingRequests == true) {
			// Each call requests one group and advances the index. Past the end, or once groups
			// become inactive, the walk ends and the one-minute timer restarts.
			GroupList.Entry e = null;
			synchronized (groupsList) {
				if (groupsActive == true && currentGroupIndex < groupsList.size())
					e = groupsList.get(currentGroupIndex);
			}
			if (e != null) {
				String groupName = e.getFullyQualifiedName();
				Debug.debug3(32, "PR: get next group: index=", currentGroupIndex, ", group=", groupName);
				core.getGroupMemberPresence(e);
				currentGroupIndex++;
				startNextGMPresenceRequestTimer();
			} else {
				doingRequests = false;
				startPresenceRequestTimer();
			}
		} else {
			// start the normal presence request
			if (presenceTimerScheduled == false)
				startPresenceRequestTimer();
		}
	}
	
	private synchronized void startNextGMPresenceRequestTimer() {
		Debug.debug0(8, "PR: startNextGMPresenceRequestTimer");
		
		// A still-pending step is cancelled, so only one staggered step is ever queued.
		if (nextGMPresenceTask != null && nextGMPresenceTimerScheduled == true) {
			nextGMPresenceTask.cancel();
		}

    	nextGMPresenceTask = new TimerTask() {
    		public void run() {
    			Debug.debug0(8, "PR: nextGMPresenceTask expired");
    			nextGMPresenceTimerScheduled = false;
    			// This runs on nextGMPresenceTimer's own thread, not on the thread that scheduled
    			// it.
    			processPresenceRequests();
    		}
    	};
    	nextGMPresenceTimerScheduled = true;
		nextGMPresenceTimer.schedule(nextGMPresenceTask, (long)NEXT_GM_REQUEST_PERIOD);
		
		Debug.debug0(8, "PR: exit startNextGMPresenceRequestTimer");
	}

	/*** nested class to observe Main core events. **/
	private class MainObserverPresenceRequester extends MainObserverNull {
		/**	Called by core when a group presence update has been sent.
		 */
	    public void listData(List list) {
	    	Debug.debug0(32, "PR: presenceUpdate: " + list.name + " (" + list.type + ")");
	    }
	    
		/**	Called by core when the connection state has been updated.
		 */
	    public void sessionStateChange(int stateValue) {
	    	Debug.debug1(8, "PR: sessionStateChange: ", stateValue);
	    	// Each state change records the state and queues one processing step 500 ms later.
	    	state = stateValue;
	    	startNextGMPresenceRequestTimer();
	    }
	}
	
	/*** nested class to observe CallManager presence events. **/
	private class CallManagerObserverPresenceRequester extends CallManagerObserverNull {
		/** Called by CallManager when a call becomes active.
		 */
		public void call(Call call) {
			Debug.debug0(8,  "PR: callStart");
			// An active call cancels the one-minute timer and ends any group walk in progress.
			stopPresenceRequestTimer();
			doingRequests = false;
		}
	}
	
	/*** nested class to observe call end events. **/
	private class CallObserverPresenceRequester extends CallObserverNull {		
		/** Called by Call when a call has ended. Resume normal presence requests.
		 */
		public void ended(boolean mustSendReleaseToServer, int disconnectReason) {
			Debug.debug0(8, "PR: callEnded");
			// reset presence request timer.
			startPresenceRequestTimer();
		}
	}
}
