package com.milalia.eptt.core.api;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.DndState;
import com.milalia.eptt.core.common.GroupList;
import com.milalia.eptt.core.common.List;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.platform.Location;

/**
 * The Main class is the top level API object for driving the interactions with
 * the library.
 * <p>
 * Main returns references to the other API objects: CallManager,
 * ListManager, LocationManager and MessageManager.
 */
public interface Main {

    /**
     * Interface fields are implicitly public static final, so every implementer and caller sees
     * these values.
     */
    static final int SEARCH_RESULTS_PER_PAGE = 1000;

    /**
     * These are in milliseconds: a 10 s socket connect timeout and a 60 s read timeout.
     */
    static final int NETWORK_TCP_SOCKET_CONNECT_TIMEOUT = 10 * 1000;
    static final int NETWORK_TCP_SOCKET_READ_TIMEOUT = 60 * 1000;
    /**
     * Retries after a network failure are capped at 20. Their timeouts lie between 1000 ms and
     * 60000 ms, for wireless and wired networks alike.
     */
    static final int NETWORK_FAILURE_AUTO_RETRY_COUNT = 20;
    static final int WIRELESS_NETWORK_FAILURE_MIN_RETRY_TIMEOUT = 1000;
    static final int WIRELESS_NETWORK_FAILURE_MAX_RETRY_TIMEOUT = 60 * 1000;
    static final int WIRED_NETWORK_FAILURE_MIN_RETRY_TIMEOUT = 1000;
    static final int WIRED_NETWORK_FAILURE_MAX_RETRY_TIMEOUT = 60 * 1000;

    /**
     * Transactions get far fewer automatic retries than the network, 2 against 20, with the same 1
     * s to 60 s bounds.
     */
    static final int TRANSACTION_FAILURE_AUTO_RETRY_COUNT = 2;
    static final int TRANSACTION_FAILURE_MIN_RETRY_TIMEOUT = 1000;
    static final int TRANSACTION_FAILURE_MAX_RETRY_TIMEOUT = 60 * 1000;

    /**
     * 20 * 1000 ms, that is 20 s.
     */
    static final int LOCATION_UPDATING_PRE_TIMEOUT = 20 * 1000;
    /**
     * Unlike the values above, this one is not written as a product of 1000.
     */
    static final int LOCATION_TRACKER_STORAGE_TIME = 120;

    /**
     * The callbacks provided by the application using this library.
     * Implemented by the user of this library to get notified of various API
     * events.
     */
    public interface Observer {

        /**
         * Returned when an API error occurs.
         *
         * @param errId Indicates the error.
         * @param errStr A more detailed text indication of the error.
         */
        public void error(int errId, String errStr);

        /**
         * Returned on session state transitions.
         *
         * @param sessionState The new session state.
         */
        public void sessionStateChange(int sessionState);

        /**
         * Returned if the result of {@link Main#updateServiceStates} either has
         * new states and/or DnD entries.
         */
        public void serviceStateUpdate();

        /**
         * Returned with contents of a requested list.
         *
         * @param list The contents returned.
         */
        public void listData(List list);

        /**
         * Returned in response to a request for presence.
         *
         * @param presence The presence results requested.
         */
        public void presenceUpdate(List presence);

        /**
         * Returned to store provisioning information.
         */
        public void storeProvisionConfiguration(Configuration.ProvisionInfo pi);

        /**
         * Returned to store a new validated user configuration.
         */
        public void storeUserConfiguration(Configuration cfg);

        /**
         * Returned when a new update to the software package of the library or
         * application is available.
         *
         * @param version The integer version number.
         */
        public void softwareUpgradeAvailable(int version);

        /**
         * Returned to report that a particular feature is supported.
         *
         * @param feature The supported feature.
         */
        public void featureSupported(int feature);

        /**
         * The callback used to provide the password to generate the digest
         * authentication response.
         */
        public String getPassword();

        /**
         * The callback used to provide the response to generate the digest
         * authentication response.
         */
        public byte[] getChallengeResponse(int version, int challengeLength , byte[] random);

        /**
         * This is returned when the lower protocol level is up and ready for
         * communication on a fresh connection. This does not mean the user or
         * the device is authenticated or authorized.
         */
        public void lowerLayerUp();

        /**
         * This callback is sent when the message sent does not have a
         * credential or is sent with wrong credential.
         */
        public void userAuthenticationRequired(String userName, String realm);

        /**
         * This callback is triggered when the platform needs to assign a RT
         * priority to a message/event dispatch thread.
         */
        public void setThreadPriority();

        /**
         * Interface methods are implicitly public, so these match the explicitly public callbacks
         * above.
         */
        void listManagerAvailable();

        void locationManagerAvailable();

        void messageManagerAvailable();

        /**
         * The state arrives as a plain int; no constants for it are given in this interface.
         */
        void transactionProcessorStateChange(int state);
    }

    /**
     * Registers an additional observer for library notifications.
     */
    void registerObserver(Observer observer);

    /**
     * Used to provide location upon calls (optional)
     */
    void registerLocation(Location location);

    /**
     * The main method used to start using the EPTT service.
     *
     * @return False if start fails.
     */
    boolean start(
        Configuration cfg,
        PlatformInfo platformInfo,
        ServiceStates serviceStates,
        Configuration.ProvisionInfo pcfg);


    /**
     * See {@link #start} - this overload is used when no provisioning is needed upon
     * startup.
     *
     * @return False if start fails.
     */
    boolean start(
        Configuration cfg,
        PlatformInfo platformInfo,
        ServiceStates serviceStates);

    /**
     * This overload of "start" is used specifically for provisioning the
     * library.
     *
     * @return False if start fails.
     */
    boolean startWithProvisionConfig(
        Configuration.ProvisionInfo cfg,
        PlatformInfo platformInfo,
        ServiceStates serviceStates);

    /**
     * This stops the services provided by the library.
     *
     * @param immediate If true, will immediately take the socket down. If false,
     * will gracefully stop the library.
     */
    void stop(boolean immediate);

    /**
     * This is the call used when the library is used in provisioning mode.
     * See {@link #startWithProvisionConfig}.
     *
     * @return false if the provision activation method cannot be performed.
     */
    boolean provisionActivate(final String code, PlatformInfo platformInfo, ServiceStates serviceStates);

    /**
     * See {@link #provisionActivate}.
     *
     * @return false if the provision activation method cannot be performed.
     */
    boolean provisionActivate(
        final String code,
        final String secret,
        PlatformInfo platformInfo,
        ServiceStates serviceStates);

    /**
     * See {@link #provisionActivate}.
     *
     * @return false if the provision activation method cannot be performed.
     */
    boolean provisionActivate(
        final String code,
        final String challengeUrl,
        final String username,
        PlatformInfo platformInfo,
        ServiceStates serviceStates);


    /**
     * Returns true if the library is in the middle of a running session.
     */
    boolean isRunning();

    /**
     * Returns true if the library is set to Voice Privacy.
     */
    boolean isVoicePrivacy();

    /**
     * Reference to the CallManager object for this running instance of
     * libuepttcore.
     */
    CallManager getCallManager();

    /**
     * Reference to the ListManager object for this running instance of
     * libuepttcore.
     */
    ListManager getListManager();

    /**
     * Reference to the LocationManager object for this running instance of
     * libuepttcore.
     */
    LocationManager getLocationManager();

    /**
     * Reference to the MessageManager object for this running instance of
     * libuepttcore.
     */
    MessageManager getMessageManager();

    /**
     * Returns a set of internal state information for each of the internal modules
     * of the library, for debugging or information purposes.
     */
    String[][] getDebugInfo();

    /**
     * Returns the session state of the current connection.
     */
    public int getSessionState();

    /**
     * Performs the process of registration and session establishment again.
     */
    public void forceRegister();

    /**
     * Initiates the service states update process. An
     * {@link Observer#serviceStateUpdate} callback is given if
     * the results of the update have new data.
     */
    public void updateServiceStates();

    /**
     * Sets the DnD state of a specific contact or group list entry.
     */
    public void setEntryDnd(DndState[] dndStates);

    /**
     * Clear all blocked contact and group (DND state) at once.
     */
    public void clearAllContactAndGroupDnd();

    /**
     * Initiates the presence update process with respect to the user's real time state.
     */
    public void updatePresence();

    /**
     * Clears the presence state of the given group list and initiates the request for
     * the member presence
     */
    public void getGroupMemberPresence(GroupList.Entry entry);

    /**
     * Used to generate an email to support using the platforms email framework
     */
    public void emailSupport(byte[] attachment);

    /**
     * Enables a attachment with a custom number
     */
    public void emailSupport(String number, byte[] attachment);

    /**
     * Interface methods are implicitly public and abstract, so the explicit modifiers here and
     * below change nothing.
     */
    public void setGrantCode(String code);

    public void setAccessToken(String token);

    /**
     * @return the version string for the library.
     */
    public String getVersion();

    /**
     * This has implicit public visibility like every other interface method.
     */
    void kickTransactionProcessor();
}
