package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.platform.Location;
import com.milalia.eptt.core.platform.Network;
import com.milalia.eptt.core.platform.VoiceRecorder;

import java.util.Hashtable;
import java.util.LinkedHashMap;

/**
 * Top-level client module. It hands out the call, list, location and message managers and reports
 * session, readiness and storage events through its Observer. All the timeout constants below are
 * in milliseconds.
 */
public interface Main {
	/**
	 * At most 1000 search results are returned per page.
	 */
	int SEARCH_RESULTS_PER_PAGE = 1000;
	/**
	 * The connect timeout is 10 s; over satellite it is doubled to 20 s.
	 */
	int NETWORK_TCP_SOCKET_CONNECT_TIMEOUT = 10*1000;
	int NETWORK_SATELLITE_TCP_SOCKET_CONNECT_TIMEOUT = 20*1000;
	/**
	 * The HTTP read timeout is 60 s; the support variant allows 300 s, which is five minutes.
	 */
	int NETWORK_HTTP_SOCKET_READ_TIMEOUT = 60*1000;
	int NETWORK_HTTP_SOCKET_READ_TIMEOUT_SUPPORT = 300*1000;
	/**
	 * Network failures are retried up to 20 times, with each retry wait kept between the min and
	 * max bounds below, 1 s to 60 s. Wireless and wired links currently share the same bounds.
	 */
	int NETWORK_FAILURE_AUTO_RETRY_COUNT = 20;	
	int WIRELESS_NETWORK_FAILURE_MIN_RETRY_TIMEOUT = 1000;
	int WIRELESS_NETWORK_FAILURE_MAX_RETRY_TIMEOUT = 60000;
	int WIRED_NETWORK_FAILURE_MIN_RETRY_TIMEOUT = 1000;
	int WIRED_NETWORK_FAILURE_MAX_RETRY_TIMEOUT = 60000;
	/**
	 * Transactions get only 2 automatic retries, far fewer than network failures, but use the same
	 * 1 s to 60 s bounds.
	 */
	int TRANSACTION_FAILURE_AUTO_RETRY_COUNT = 2;
	int TRANSACTION_FAILURE_MIN_RETRY_TIMEOUT = 1000;
	int TRANSACTION_FAILURE_MAX_RETRY_TIMEOUT = 60000;
	int PROVISION_TIMEOUT = 60000; // 60 seconds in msecs
	/**
	 * Per-transaction timeout is 6 s; over satellite it is raised to 15 s.
	 */
	int NETWORK_TCP_SOCKET_TRANSACTION_TIMEOUT = 6000;  //ms
	int NETWORK_TCP_SOCKET_TRANSACTION_TIMEOUT_SATELLITE = 15000;  //ms

	/**
	 * Add a new observer for Main events.
	 */
	void registerObserver(Observer o);

	/**
	 * Register a new location provider into the system.
	 */
	void registerLocation(Location loc);

	/**
	 * Register a new voice recorder into the system.
	 */
	void registerVoiceRecorder(VoiceRecorder recorder);

	/**
	 * Start the main module.
	 */
	boolean start(Configuration userConfig, PlatformInfo sysBridge, ServiceStates intentData, Configuration.ProvisionInfo indivProvConfig);

	/**
	 * Start the main module with the given provisioning configuration.
	 */
	boolean startWithProvisionConfig(Configuration.ProvisionInfo provConfig, PlatformInfo sysBridge, ServiceStates intentData);

	/**
	 * Stop the client.
	 * 
	 * @param shutdownHooksPresent True if running in an environment where shutdown hooks are present		
	 */
	void stop(boolean shutdownHooksPresent);

	/**
	 * Activate provisioning with a provisioning code.
	 */
	boolean provisionActivate(String iachProvCode, PlatformInfo sysBridge, ServiceStates intentData);

	/**
	 * Same as the code-only overload, plus an imsiUrnMapping value.
	 */
	boolean provisionActivate(String iachProvCode, String imsiUrnMapping, PlatformInfo sysBridge, ServiceStates intentData);

	/**
	 * This overload takes magicNumber, phoneAddress and magicEmail in place of a provisioning
	 * code.
	 */
	boolean provisionActivate(String magicNumber, String phoneAddress, String magicEmail, PlatformInfo sysBridge, ServiceStates intent);


	/**
	 * Determine if the application is running
	 */
	boolean isRunning();

	/**
	 * Return true if voice privacy is enabled.
	 */
	boolean isVoicePrivacy();

	/**
	 * Return the CallManager instance.
	 */
	CallManager getCallManager();

	/**
	 * Return the ListManager instance.
	 */
	ListManager getListManager();

	/**
	 * Return the LocationManager instance.
	 */
	LocationManager getLocationManager();

	/**
	 * Return the MessageManager instance.
	 */
	MessageManager getMessageManager();

	/**
	 * Return a map containing information about the internal
	 * state of the client for debugging purposes.
	 */
	LinkedHashMap getDebugInfo();
	
	/**
	 * Return the session state of the client.
	 */
	int getSessionState();

	/**
	 * Returns true when the client is ready for use. Returns false otherwise.
	 */
	boolean isReady();

	/**
	 * Attempt to force a re-registration.
	 */
	void forceRegister();

	/********************************************************
	 * Cross-module Notifications 
	 ********************************************************/

	/**
	 * Indicate that the service states have been updated.
	 */
	void updateServiceStates();

	/**
	 * Set the do-not-disturb state.
	 */
	void setEntryDnd(DndState state);

	/**
	 * Update presence.
	 */
	void updatePresence();

	/**
	 * Gets the status of all users that are members of the group.
	 * 
	 */
	void getGroupMemberPresence(GroupList.Entry entry);

	/**
	 * Send an email to the support email address.
	 * 
	 * @param buffer An array of bytes to add to the email.
	 */
	void emailSupport(byte[] buffer);

	/**
	 * Send an email to the support email address with the indicated subject.
	 */
	void emailSupport(String subject, byte[] emailBytes);

	/**
	 * Store the grant code.
	 */
	void setGrantCode(String grantCode, Hashtable paramTable, Hashtable headerTable);

	/**
	 * Accept an access token.
	 */
	void setAccessToken(String accessToken, Hashtable paramTable, Hashtable headerTable);

	/**
	 * Return the agent version.
	 */
	String getVersion();

	/**
	 * Request processing of pending transactions.
	 */
	void kickTransactionProcessor();

	/**
	 * Report the socket connect time.
	 */
	void reportSocketConnectTime(boolean connected);

	/**
	 * Send a PING now.
	 */
	void sendPing();
	
	/**
	 * Get the primary IP address
	 */
	Network.IpAddress getPrimaryIpAddress();
	
	/**
	 * Protocol version.
	 */
	int getProtocolVersion();
	
	/**
	 * Clear list fetch failures.
	 */
	void clearListFetchFailures();
	
	/**
	 * Current negotiated authentication lifetime.
	 */
	int getLifetime();

	/**
	 * Set the selected multicast zone.
	 */
	void setSelectedZone(int id);
	
	/**
	 * Toggle multicast zone usage.
	 */
	boolean useZones(boolean bool);

/********************************************
Observer
********************************************/
	public interface Observer {
		/**
		 * Send an event indicating that an error has occurred.
		 */
		void error(int errorCode, String errorData);

		/**
		 * Send an event indicating a session state change.
		 */
		void sessionStateChange(int sessionState);

		/**
		 * Send an event indicating that the client has changed its readiness.
		 */
		void readyStateChange(boolean isReady);

		/**
		 * An event indicating that the service states have been updated.
		 */
		void serviceStateUpdate();

		/**
		 * Send an event indicating that a list fetch has succeeded. 
		 * 
		 * @param list
		 */
		void listData(List list);

		/****************************************************************
		 * Storage methods.
		 ****************************************************************/

		/**
		 * Store the provisioning configuration so it can be persisted
		 * between re-starts of the client.
		 */
		void storeProvisionConfiguration(Configuration.ProvisionInfo newConfig);

		/**
		 * Store the user/phone config data to permanent storage.
		 */
		void storeUserConfiguration(Configuration newConfig);

		/**************************************************************
		 * Retrieval methods.
		 **************************************************************/

		/**
		 * @return The retrieved password for the client.
		 */
		String getPassword();

		/**
		 * If a transport (UDP, TCP) can be started, start it.
		 */
		void lowerLayerUp();

		/******************************************************** 
		 * Control methods. These control the behavior of the
		 * client at various stages of operation.
		 ********************************************************/

		/**
		 * Notify the agent that authentication for a specific realm is required and pass along
		 * the authenticating user.
		 */
		void userAuthenticationRequired(String user, String realm);

		/**
		 * Set the thread priority to high.
		 */
		void setThreadPriority();

		/***********************main module notification***********************/

		void listManagerAvailable();

		void locationManagerAvailable();

		void messageManagerAvailable();

		/**
		 * Notifies changes to the state in the transaction processor.
		 */
		void transactionProcessorStateChange(int state);

		/**
		 * Returns the measured socket connect time in milliseconds.
		 */
		void tcpSocketRtt(long millis);

		/**
		 * Returns the measured time in milliseconds for a complete ping/pingrsp
		 * information transaction.
		 */
		void pingAck(long millis);

		void groupMemberPresenceFailure(int reason);

		/**
		 * Reports the most recent list fetch failure.
		 */
		void listFetchLoopFailure(final int listType, final int reason);
	}
}
