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
 * Top-level handle to the core, obtained from Factory.createMain. It is started with start or
 * startWithProvisionConfig, and it gives access to the call, list, location and message managers.
 */
public interface Main {

    /**
     * Page size for search results, so one search answer never carries more than 1000 entries.
     */
    int SEARCH_RESULTS_PER_PAGE = 1000;

    int NETWORK_TCP_SOCKET_CONNECT_TIMEOUT = 10000; // msec
    /**
     * Satellite links get twice the normal connect timeout: 20000 ms versus 10000 ms.
     */
    int NETWORK_SATELLITE_TCP_SOCKET_CONNECT_TIMEOUT = 20000; // msec
    int NETWORK_HTTP_SOCKET_READ_TIMEOUT = 60000; // msec
    /**
     * Five times the normal read timeout: 300000 ms versus 60000 ms.
     */
    int NETWORK_HTTP_SOCKET_READ_TIMEOUT_SUPPORT = 300000; // msec (5-min)
    /**
     * Network failures retry up to 20 times, against only 2 for transaction failures.
     */
    int NETWORK_FAILURE_AUTO_RETRY_COUNT = 20;
    /**
     * Wireless and wired links currently share the same retry bounds, 1000 to 60000 ms.
     */
    int WIRELESS_NETWORK_FAILURE_MIN_RETRY_TIMEOUT = 1000; // msec
    int WIRELESS_NETWORK_FAILURE_MAX_RETRY_TIMEOUT = 60000; // msec
    int WIRED_NETWORK_FAILURE_MIN_RETRY_TIMEOUT = 1000; // msec
    int WIRED_NETWORK_FAILURE_MAX_RETRY_TIMEOUT = 60000; // msec
    /**
     * Transactions retry far fewer times than network connects but use the same 1000 to 60000 ms
     * bounds.
     */
    int TRANSACTION_FAILURE_AUTO_RETRY_COUNT = 2;
    int TRANSACTION_FAILURE_MIN_RETRY_TIMEOUT = 1000; // msec
    int TRANSACTION_FAILURE_MAX_RETRY_TIMEOUT = 60000; // msec
    /**
     * One minute, matching the normal HTTP read timeout.
     */
    int PROVISION_TIMEOUT = 60000; // msec

    int NETWORK_TCP_SOCKET_TRANSACTION_TIMEOUT = 6000; // msec
    /**
     * Satellite transactions get 2.5 times the normal timeout: 15000 ms versus 6000 ms.
     */
    int NETWORK_TCP_SOCKET_TRANSACTION_TIMEOUT_SATELLITE = 15000; // msec

    /** Main observer interface */
    interface Observer {

        /** Error result. */
        void error(int errno, String emsg);

        /** Session state has changed. */
        void sessionStateChange(int state);

        /** Service states need updating */
        void serviceStateUpdate();

        /** List data */
        void listData(List info);

        /** Store provision configuration */
        void storeProvisionConfiguration(Configuration.ProvisionInfo info);

        /** Store user configuration */
        void storeUserConfiguration(Configuration info);

        /** Get feature is supported. */
        void featureSupported(int featureId);

        /**
         * Get password. You could implement a dialog so
         * the user can enter password manually, otherwise
         * you can use a copy of the cached password.
         *
         * @return the password
         */
        String getPassword();

        /** up in lower layer */
        void lowerLayerUp();

        /**
         * Implement user interface to query user for user ID and password
         *
         * @param username the authenticated application-provided user name
         * @param password the authenticated application-provided password
         */
        void userAuthenticationRequired(String username, String password);

        /** Call to inform that the thread is running. */
        void setThreadPriority();

        /** Call to inform list manager is available. */
        void listManagerAvailable();

        /** Call to inform location manager is available. */
        void locationManagerAvailable();

        /** Call to inform message manager is available. */
        void messageManagerAvailable();

        /**
         * State values come from the transaction processor that kickTransactionProcessor acts on.
         */
        void transactionProcessorStateChange(int state);

        /**
         * Round-trip time measured on the TCP socket, reported as a long.
         */
        void tcpSocketRtt(long rtt);

        /**
         * seq matches this acknowledgement to the sendPing it answers.
         */
        void pingAck(long seq);
    }

    /** Register an observer. */
    void registerObserver(Observer o);

    /** Set location. */
    void registerLocation(Location location);

    /** Set voice recorder. */
    void registerVoiceRecorder(VoiceRecorder vRecorder);

    /**
     * Start the stack. This function is not blocking. Get the core's observer to be notified about core's activity.
     *
     * @param configuration to use
     * @param platformInfo platform information
     * @param serviceStates optional service states
     * @param info optional provision info or null
     * @return true if started successfully
     */
    boolean start(Configuration configuration, PlatformInfo platformInfo, ServiceStates serviceStates,
            Configuration.ProvisionInfo info);

    /**
     * Start the stack. This function is not blocking. Get the core's observer to be notified about core's activity.
     *
     * @param info provision info
     * @param platformInfo platform information
     * @param serviceStates optional service states
     * @return true if started successfully
     */
    boolean startWithProvisionConfig(Configuration.ProvisionInfo info, PlatformInfo platformInfo,
            ServiceStates serviceStates);

    /**
     * Stop the stack. This function should not get called on the main thread otherwise it could block the UI.
     *
     * @param forced forced stop
     */
    void stop(boolean forced);

    /**
     * Activate provisioning client.
     *
     * @param password provision password
     * @param platformInfo platform information
     * @param extraInfo optional extraInfo
     * @return true if started provisioning successfully
     */
    boolean provisionActivate(String password, PlatformInfo platformInfo, ServiceStates extraInfo);

    /**
     *
     * @param serialNumber device serial number
     * @param securityCode device security code
     * @param platformInfo basic platform information
     * @param extraInfo map storage for optional service states
     * @return true if provisioning was successfully activated
     */
    boolean provisionActivate(String serialNumber, String securityCode, PlatformInfo platformInfo,
            ServiceStates extraInfo);

    /**
     *
     * @param parentOrganization parent organization
     * @param activationMsg activation string
     * @param oemBrandName device brand name
     * @param platformInfo basic platform information
     * @param extraInfo map storage for optional service states
     * @return true if provisioning was successfully activated
     */
    boolean provisionActivate(String parentOrganization, String activationMsg, String oemBrandName,
            PlatformInfo platformInfo, ServiceStates extraInfo);

    /**
     * Query is started.
     *
     * @return true if started.
     */
    boolean isRunning();

    /** Get voice privacy */
    boolean isVoicePrivacy();

    /** Call manager */
    CallManager getCallManager();

    /** List manager */
    ListManager getListManager();

    /** Location manager */
    LocationManager getLocationManager();

    /** Messaging manager */
    MessageManager getMessageManager();

    /** @return the map containing key/value debug information */
    LinkedHashMap<String, String> getDebugInfo();

    /** Session state. */
    int getSessionState();

    /** Force registration */
    void forceRegister();

    /** Query service states */
    void updateServiceStates();

    /** Set service state */
    void setEntryDnd(DndState dnd);

    /** Update all presence. */
    void updatePresence();

    /** Request group member presence */
    void getGroupMemberPresence(GroupList.Entry entry);

    /** Email support */
    void emailSupport(byte[] zip);

    /** Email support */
    void emailSupport(String freeId, byte[] zip);

    /** Set grant code */
    void setGrantCode(String username, Hashtable<String, String> idpMap, Hashtable<String,String> adfsMap);

    /** Set user token */
    void setAccessToken(String userToken, Hashtable<String, String> idpMap, Hashtable<String, String> adfsMap);

    /** Get version */
    String getVersion();

    void kickTransactionProcessor();

    /**
     * isFailure is true when the reported connect attempt failed, so successes and failures are
     * reported through one call.
     */
    void reportSocketConnectTime(boolean isFailure);

    void sendPing();

    Network.IpAddress getPrimaryIpAddress();
}
