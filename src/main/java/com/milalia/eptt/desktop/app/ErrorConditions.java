/*
 * Tracks a fixed table of user-visible error and notice entries, one per ErrorInfoId, and tells
 * registered observers whenever entries are set or cleared. Core error codes arrive through
 * error() and are sorted into four shared core entries, with localized text and remedy looked up
 * in the resource bundle; voice, server-connection and UI events set or clear their own dedicated
 * entries. Every state change goes through set or clear, which keep errorCount equal to the number
 * of entries whose set flag is true, and observers learn of changes through errorUpdate. Session
 * state changes clear the core entries that wait for authentication or idle, and processing-delay
 * reports are rate-limited before they raise an entry. The static lookup methods read the bundle
 * stored by the constructor.
 */
package com.milalia.eptt.desktop.app;

import com.milalia.eptt.core.common.ErrorCode;
import com.milalia.eptt.core.common.SessionState;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.RealVoice;
import com.milalia.eptt.jcommon.RealNetwork;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.ResourceBundle;

/**
 * Keeps track of error conditions
 */

public class ErrorConditions extends MainObserverNull {
    /**
     * Length in milliseconds (one minute) of the sliding window over which processing-delay
     * reports are counted.
     */
    private static final long PROCESSING_DELAY_WINDOW = 60000;
    /**
     * Threshold for the window: a report raises an entry only when the window then holds more than
     * this many, so the 11th report within a minute is the first to do so.
     */
    private static final int MAX_PROCESSING_DELAY_EVENTS = 10;
    /**
     * Observers are called in insertion order; LinkedList allows duplicates, so an observer
     * inserted twice is called twice and remove takes out only its first occurrence.
     */
    private LinkedList<ErrorConditionsObserver> observerList;
    /**
     * Number of entries whose set flag is true; only set and clear change it, and each does so
     * only on an actual transition of that flag.
     */
    private int errorCount;
    /**
     * Static, so it is shared by all instances and replaced by each constructor call; the static
     * lookup methods need at least one instance to have been built first, or rb is still null.
     */
    private static ResourceBundle rb;
    /**
     * Times in milliseconds of processing-delay reports inside the current window, oldest first,
     * because each new time is appended at the end.
     */
    private ArrayList<Long> processingDelayTimestamps;
    /**
     * Indexed by ErrorInfoId ordinal, so errorInfo[id.ordinal()] is the entry for id.
     */
    private ErrorInfo[] errorInfo;

    /**
     * id names the single entry that changed, or is null when sessionStateChange reports a change
     * without naming which core entry it cleared.
     */
    public interface ErrorConditionsObserver {
        public void errorUpdate(ErrorInfoId id);
    }

    /**
     * rb is stored before initErrorInfo runs, so the static lookups work as soon as construction
     * finishes; the timestamp list starts at capacity 10 but can briefly hold 11 before it is
     * emptied.
     */
    public ErrorConditions(ResourceBundle _rb) {
        this.observerList = new LinkedList<ErrorConditionsObserver>();
        this.processingDelayTimestamps = new ArrayList<Long>(MAX_PROCESSING_DELAY_EVENTS);
        DebugExceptionHandler.setErrorHandler(this);
        errorCount = 0;
        rb = _rb;
        initErrorInfo(rb);
    }

    /**
     * The same list is walked by errorUpdate, so observers should be added or removed outside an
     * errorUpdate callback.
     */
    public void insertObserver(ErrorConditionsObserver errorObserver) {
        this.observerList.add(errorObserver);
    }

    public void removeObserver(ErrorConditionsObserver errorObserver) {
        this.observerList.remove(errorObserver);
    }

    /**
     * Counts entries currently set, not error events: setting an entry that is already set does
     * not raise it.
     */
    public int getSetErrorCount() {
        return errorCount;
    }

    /**
     * Equals the number of ErrorInfoId values, because initErrorInfo builds one entry per value.
     */
    public int getErrorInfoCount() {
        return errorInfo.length;
    }

    /**
     * Valid indexes run from 0 to getErrorInfoCount() - 1 and match ErrorInfoId ordinals; anything
     * else throws ArrayIndexOutOfBoundsException.
     */
    public ErrorInfo getErrorInfo(int errorInfoIndex) {
        return errorInfo[errorInfoIndex];
    }

    /**
     * The clearable test runs first, so an entry built with clearable false is never touched here;
     * observers hear of it only if clear actually flipped the flag.
     */
    public void clearError(ErrorInfo errorInfo) {
        if (errorInfo.clearable && clear(errorInfo))
            errorUpdate(errorInfo.id);
    }

    /**
     * Leaves text, description and extra untouched, so a later set without new text shows the
     * previous details; it does not notify, leaving that to the caller.
     */
    private boolean clear(ErrorInfo info) {
        boolean changed = false;
        if (info.set) {
            info.set = false;
            errorCount--;
            changed = true;
        }
        return changed;
    }

    /**
     * Reaching AUTHENTICATING clears the network entry and reaching IDLE clears the idle entry;
     * the flag collects both outcomes so observers get one null notification at most.
     */
    @Override
    public void sessionStateChange(int state) {
        boolean makeCallbacks = false;

        if (state == SessionState.AUTHENTICATING) {
            if (clear(errorInfo[ErrorInfoId.CORE_CLEAR_ON_NETWORK_ERROR.ordinal()]))
                makeCallbacks = true;
        }

        if (state == SessionState.IDLE) {
            if (clear(errorInfo[ErrorInfoId.CORE_CLEAR_ON_IDLE_ERROR.ordinal()]))
                makeCallbacks = true;
        }

        if (makeCallbacks)
            errorUpdate(null);
    }

    /**
     * Routes a core error code to one of the four core entries, replacing that entry's text,
     * remedy and extra with those of this code.
     */
    @Override
    public void error(int coreError, String extra) {

        Debug.debug1(8, "EC coreError=", coreError);

        // Processing-delay reports go to the rate limiter instead of raising an entry directly;
        // the early return skips the lookups and routing below.
        if (coreError == ErrorCode.PROCESSING_DELAY_EXCEEDED) {
            handleProcessingDelayExceeded();
            return;
        }

        // Both lookups happen before routing; the remedy can be null for codes absent from
        // getUserVisibleRemedy, and that null then becomes the entry's description.
        String userVisibleError = getUserVisibleError(coreError);
        String userVisibleRemedy = getUserVisibleRemedy(coreError);

        if (coreError == ErrorCode.NETWORK_FAILURE
                || coreError == ErrorCode.NETWORK_TIMEOUT) {
            // If there was a network problem, we knock out all
            // error messages that require a 'stopped/idle'
            // condition to clear.
            clear(errorInfo[ErrorInfoId.CORE_CLEAR_ON_IDLE_ERROR.ordinal()]);
            set(ErrorInfoId.CORE_CLEAR_ON_NETWORK_ERROR, userVisibleError, userVisibleRemedy, extra);

        } else {
            // Codes listed here wait for an idle session to clear; the fatal group is permanent;
            // every other code, including unknown numbers, lands in the one user-clearable entry.
            switch (coreError) {
                case ErrorCode.AUTH_FAILURE:
                case ErrorCode.SERVER_BUSY:
                case ErrorCode.CONFIG_UPDATE_FAILURE_BUSY:
                case ErrorCode.CONFIG_UPDATE_FAILURE_TIMEOUT:
                case ErrorCode.STARTUP_FAILURE:
                case ErrorCode.UPDATE_SERVICE_STATE_FAILURE:
                case ErrorCode.UNTRUSTED:
                case ErrorCode.KEY_AGREE_FAILED:
                case ErrorCode.SECURITY_ERROR:
                case ErrorCode.SERVER_AUTH_FAILURE:
                case ErrorCode.SET_ENTRY_DND_FAILURE:
                case ErrorCode.SERVER_UNTRUSTED:
                case ErrorCode.LIST_SYNC_FAILURE:
                case ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL:
                case ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND:
                case ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED:
                case ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED:
                case ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH:
                case ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED:
                case ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID:
                case ErrorCode.CONFIG_UPDATE_FAILURE_USER_NOT_FOUND:
                case ErrorCode.CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING:
                case ErrorCode.SERVER_TOO_OLD:
                case ErrorCode.CONFIG_UPDATE_FAILURE_SECURITY_ERROR:
                case ErrorCode.CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR:
                case ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT:
                case ErrorCode.SERVER_CERTIFICATE_NAME_MISMATCH:
                case ErrorCode.SERVER_CERTIFICATE_EXPIRED:
                case ErrorCode.SERVER_CERTIFICATE_BAD:
                case ErrorCode.CONFIG_UPDATE_FAILURE_CODE_EXPIRED:
                case ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT:
                    // The network and idle entries exclude each other: this path clears the
                    // network entry and the network path clears the idle entry, so after error()
                    // at most one of them is set.
                    clear(errorInfo[ErrorInfoId.CORE_CLEAR_ON_NETWORK_ERROR.ordinal()]);
                    set(ErrorInfoId.CORE_CLEAR_ON_IDLE_ERROR, userVisibleError, userVisibleRemedy, extra);
                    break;

                // The permanent entry is built non-clearable and is not cleared by
                // sessionStateChange or setErrorState, so once set it stays set for the life of
                // this object.
                case ErrorCode.SOFTWARE_INVALID:
                case ErrorCode.FATAL_ERROR:
                case ErrorCode.VP_REQUIRED:
                case ErrorCode.VP_INTERNAL_ERROR:
                    set(ErrorInfoId.CORE_PERMANANET_ERRORS, userVisibleError, userVisibleRemedy, extra);
                    break;

                // For an unknown code such as 999 the text becomes the bundle's "error" string
                // followed by ":999"; since all such codes share one entry, only the latest one's
                // text is kept.
                default:
                    set(ErrorInfoId.CORE_USER_CLEARABLE_ERRORS, userVisibleError, userVisibleRemedy, extra);
                    break;
            }
        }
    }

    /**
     * Failure events set their entry with a null extra, keeping the text and description built in
     * initErrorInfo; cleared events use clearError, which works because all three voice entries
     * are clearable.
     */
    public void voiceError(int sessionId, RealVoice.Error error) {
        Debug.debug3(8, "EC voiceError[", sessionId, "]=", error);
        switch (error) {
        case VOICE_FORMAT_NOT_SUPPORTED:
            set(ErrorInfoId.VOICE_FORMAT_NOT_SUPPORTED, null);
            break;
        case RECORDER_OPEN_FAILURE:
            set(ErrorInfoId.VOICE_RECORDER_OPEN_FAILURE, null);
            break;
        case PLAYER_OPEN_FAILURE:
            set(ErrorInfoId.VOICE_PLAYER_OPEN_FAILURE, null);
            break;
        case RECORDER_ERROR_CLEARED:
            // A recorder recovery clears both the recorder and format entries, each clearError
            // sending its own notification when that entry was set.
            clearError(errorInfo[ErrorInfoId.VOICE_RECORDER_OPEN_FAILURE.ordinal()]);
            clearError(errorInfo[ErrorInfoId.VOICE_FORMAT_NOT_SUPPORTED.ordinal()]);
            break;
        case PLAYER_ERROR_CLEARED:
            clearError(errorInfo[ErrorInfoId.VOICE_PLAYER_OPEN_FAILURE.ordinal()]);
            break;
        default:
            break;
        }
    }

    /**
     * Only logs; no entry changes and no observer is notified.
     */
    public void networkError(RealNetwork.Error error) {
        Debug.debug1(8, "EC networkError=", error);
    }

    /**
     * The version number becomes the entry's extra as a decimal string, so 42 is stored as "42".
     */
    public void softwareUpgradeAvailable(int recommendedVersion) {
        Debug.debug1(8, "EC softwareUpgradeAvailable=", recommendedVersion);
        set(ErrorInfoId.SOFTWARE_UPGRADE_AVAILABLE, String.valueOf(recommendedVersion));
    }

    public void setServerConnectionState(boolean serverConnected) {
        // Inverted on purpose: a connected server clears the entry and a lost connection sets it.
        setErrorState(ErrorInfoId.DISCONNECTED_FROM_SERVER, !serverConnected);
    }

    public void setNewMessage(boolean isMessageWaiting) {
        setErrorState(ErrorInfoId.NEW_MESSAGE, isMessageWaiting);
    }

    public void setGogMisconfiguration(boolean isMisconfigured) {
        setErrorState(ErrorInfoId.GOG_MISCONFIGURATION, isMisconfigured);
    }

    /**
     * A failure stores the address as extra; recovery goes through setErrorState, which clears the
     * flag but keeps the last address in extra.
     */
    public void setGogFailure(boolean isGogFailure, String address) {
        if (isGogFailure) {
            set(ErrorInfoId.GOG_FAILURE, address);
        }
        else {
            setErrorState(ErrorInfoId.GOG_FAILURE, isGogFailure);
        }
    }

    public void setTooManyContacts(boolean error) {
        setErrorState(ErrorInfoId.TOO_MANY_CONTACTS_SELECTED, error);
    }

    public void setInvalidContactSelection(boolean error) {
        setErrorState(ErrorInfoId.INVALID_CONTACT_SELECTION, error);
    }

    /**
     * Only sets the entry; because it is clearable, it goes away through clearError.
     */
    public void setMissedCall() {
        setErrorState(ErrorInfoId.MISSED_CALL, true);
    }

    /**
     * setErrorState bypasses the clearable flag, so false clears this entry directly whether or
     * not a user cleared it.
     */
    public void setConfigUpdateFailureCodeExpired(boolean expired) {
        setErrorState(ErrorInfoId.CONFIG_UPDATE_FAILURE_CODE_EXPIRED, expired);
    }

    /**
     * Like setMissedCall, this only sets; clearing relies on clearError because the entry is
     * clearable.
     */
    public void setEmergencyError() {
        setErrorState(ErrorInfoId.EMERGENCY_ERROR, true);
    }

    /**
     * Single path for boolean-style conditions: true sets the entry with a null extra, overwriting
     * any earlier extra; false clears it and notifies only if it had been set.
     */
    private void setErrorState(ErrorInfoId id, boolean isError) {
        // Logs every call except a false for the two contact-selection entries.
        if (isError || (id != ErrorInfoId.TOO_MANY_CONTACTS_SELECTED &&
                        id != ErrorInfoId.INVALID_CONTACT_SELECTION)) {
            // Suppress some verbose diagnostics
            Debug.debug3(8, "EC setErrorState: ", id, "=", isError);
        }

        if (isError) {
            set(id, null);
        }
        else {
            // Clearing an error does not change error text or description
            if (clear(errorInfo[id.ordinal()]))
                errorUpdate(id);
        }
    }

    // private methods
    private void set(ErrorInfoId id, String extra) {
        // Standard way of setting an error.
        errorInfo[id.ordinal()].extra = extra;

        // Count only on a false-to-true transition so repeated sets of the same id do not inflate
        // errorCount; observers are still told each time because extra may have changed.
        if (!errorInfo[id.ordinal()].set) {
            errorCount++;
            errorInfo[id.ordinal()].set = true;
        }

        errorUpdate(id);
    }

    /**
     * Overwrites text and description, so after the first core error routed to an entry its
     * initErrorInfo defaults are gone for good; later sets keep whatever text the last core error
     * left.
     */
    private void set(ErrorInfoId id, String text, String description, String extra) {
        // More complicated way of setting an error where the real reason
        // is available and can be somewhat more helpful to the user.
        errorInfo[id.ordinal()].text = text;
        errorInfo[id.ordinal()].description = description;
        errorInfo[id.ordinal()].extra = extra;

        // Same transition rule as the two-argument set, keeping errorCount equal to the number of
        // set entries.
        if (!errorInfo[id.ordinal()].set) {
            errorCount++;
            errorInfo[id.ordinal()].set = true;
        }

        errorUpdate(id);
    }

    /**
     * Calls observers synchronously on the caller's thread; an observer that inserts or removes
     * observers from inside its callback makes the iterator throw ConcurrentModificationException.
     */
    private void errorUpdate(ErrorInfoId id) {
        ListIterator<ErrorConditionsObserver> errorObserverList =
            this.observerList.listIterator(0);

        while (errorObserverList.hasNext()) {
            ErrorConditionsObserver errorObserver = errorObserverList.next();
            errorObserver.errorUpdate(id);
        }
    }
    
    /* Processing delay is more of a warning than an error.  So if
     * it occurs only infrequently, then simply ignore this error.
     * But if it occurs more than 10 times in a minute, then it is pretty serious.
     */
    
    private void handleProcessingDelayExceeded() {
  
        // One clock reading serves both for purging and as the new timestamp, so the new report is
        // always inside the window it is counted in.
        long currentTime = System.currentTimeMillis();
        boolean purgeOldEvents = false;
        // Purges from the front only: the list is oldest first, so the first timestamp still
        // inside the window ends the loop and everything after it is kept.
        while (purgeOldEvents == false && !processingDelayTimestamps.isEmpty()) {
            long firstTime = processingDelayTimestamps.get(0);
            long elapsedTime = currentTime - firstTime;
            // Strictly greater, so a report exactly 60000 ms old still counts.
            if (elapsedTime > PROCESSING_DELAY_WINDOW)
                processingDelayTimestamps.remove(0);
            else
                purgeOldEvents = true;
        }
        // The current report counts toward the total, so with 10 reports already in the last
        // minute this one makes count 11.
        processingDelayTimestamps.add(currentTime);
        int count = processingDelayTimestamps.size();
        
        // Example: with count 11 the list is emptied and the entry is set with extra "Count: 11";
        // emptying means ten more reports are needed before the next one can raise it again.
        if (count > MAX_PROCESSING_DELAY_EVENTS) {
            processingDelayTimestamps.clear();
            String userVisibleError =  getUserVisibleError(47);
            String userVisibleRemedy =  getUserVisibleRemedy(47);
            String extra = "Count: "+ count;
            set(ErrorInfoId.CORE_USER_CLEARABLE_ERRORS, userVisibleError, userVisibleRemedy, extra);
        }            
    }


    /**
     * No space or separator is added, so a prefix "P" and message "M" give "P(M)"; a missing key
     * makes getString throw MissingResourceException.
     */
    public static String getUserVisibleConfigUpdateError(boolean isProvision, int coreError) {
        String prefix;

        if (isProvision)
            prefix = rb.getString("provisionFailure");
        else
            prefix = rb.getString("configUpdateFailure");

        return prefix + "(" + getUserVisibleError(coreError) + ")";
    }

    /**
     * Each listed code maps to its own bundle key; any other code gets the generic "error" string
     * with ":" and the number appended, so unknown codes still yield readable text.
     */
    public static String getUserVisibleError(int coreError) {
        String errorMsg;

        switch (coreError) {

        case ErrorCode.AUTH_FAILURE:
            errorMsg = rb.getString("errorAuthFailure");
            break;

        case ErrorCode.SERVER_BUSY:
            errorMsg = rb.getString("errorServerBusy");
            break;

        case ErrorCode.SOFTWARE_INVALID:
            errorMsg = rb.getString("errorSoftwareInvalid");
            break;

        case ErrorCode.NETWORK_TIMEOUT:
            errorMsg = rb.getString("errorNetworkTimeout");
            break;

        case ErrorCode.NETWORK_FAILURE:
            errorMsg = rb.getString("errorNetworkFailure");
            break;

        case ErrorCode.FILESYSTEM_FULL:
            errorMsg = rb.getString("errorFilesystemFull");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_BUSY:
            errorMsg = rb.getString("errorConfigUpdateFailureBusy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_TIMEOUT:
            errorMsg = rb.getString("errorConfigUpdateFailureTimeout");
            break;

        case ErrorCode.STARTUP_FAILURE:
            errorMsg = rb.getString("errorStartupFailure");
            break;

        case ErrorCode.UPDATE_SERVICE_STATE_FAILURE:
            errorMsg = rb.getString("errorUpdateServiceStateFailure");
            break;

        case ErrorCode.UPDATE_PRESENCE_FAILURE:
            errorMsg = rb.getString("errorUpdatePresenceFailure");
            break;

        case ErrorCode.GET_GROUP_MEMBER_PRESENCE_FAILURE:
            errorMsg = rb.getString("errorGetGroupMemberPresenceFailure");
            break;

        case ErrorCode.ORIGINATE_ADHOC_CALL_FAILURE:
            errorMsg = rb.getString("errorOriginateAdhocCallFailure");
            break;

        case ErrorCode.ORIGINATE_GROUP_CALL_FAILURE:
            errorMsg = rb.getString("errorOriginateGroupCallFailure");
            break;

        case ErrorCode.FATAL_ERROR:
            errorMsg = rb.getString("errorFatal");
            break;

        case ErrorCode.NETWORK_OFFLINE:
            errorMsg = rb.getString("errorNetworkOffline");
            break;

        case ErrorCode.UNTRUSTED:
            errorMsg = rb.getString("errorUntrusted");
            break;

        case ErrorCode.KEY_AGREE_FAILED:
            errorMsg = rb.getString("errorKeyAgreeFailed");
            break;

        case ErrorCode.VP_REQUIRED:
            errorMsg = rb.getString("errorVpRequired");
            break;

        case ErrorCode.SECURITY_ERROR:
            errorMsg = rb.getString("errorSecurity");
            break;

        case ErrorCode.SERVER_AUTH_FAILURE:
            errorMsg = rb.getString("errorServerAuthFailure");
            break;

        case ErrorCode.ANSWER_CALL_FAILURE:
            errorMsg = rb.getString("errorAnswerCallFailure");
            break;

        case ErrorCode.SET_ENTRY_DND_FAILURE:
            errorMsg = rb.getString("errorSetEntryDndFailue");
            break;

        case ErrorCode.SERVER_UNTRUSTED:
            errorMsg = rb.getString("errorServerUntrusted");
            break;

        case ErrorCode.OPERATION_NOT_ALLOWED:
            errorMsg = rb.getString("errorOperationNotAllowed");
            break;

        case ErrorCode.LOCATION_MANAGEMENT_FAILURE:
            errorMsg = rb.getString("errorLocationManagementFailure");
            break;

        case ErrorCode.MAX_CALL_LIMIT:
            errorMsg = rb.getString("errorMaxCallLimit");
            break;

        case ErrorCode.CALL_INVALID:
            errorMsg = rb.getString("errorCallInvalid");
            break;

        case ErrorCode.LIST_SYNC_FAILURE:
            errorMsg = rb.getString("errorListSyncFailure");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL:
            errorMsg = rb.getString("errorConfigUpdateFailureInternal");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND:
            errorMsg = rb.getString("errorConfigUpdateFailureDeviceNotFound");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED:
            errorMsg = rb.getString("errorConfigUpdateFailureDeviceNotTrusted");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED:
            errorMsg = rb.getString("errorConfigUpdateFailurePublicKeyRequired");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH:
            errorMsg = rb.getString("errorConfigUpdateFailurePublicKeyMismatch");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED:
            errorMsg = rb.getString("errorConfigUpdateFailureAccessTokenRequired");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID:
            errorMsg = rb.getString("errorConfigUpdateFailureAccessTokenInvalid");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_USER_NOT_FOUND:
            errorMsg = rb.getString("errorConfigUpdateFailureUserNotFound");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING:
            errorMsg = rb.getString("errorConfigUpdateFailureUniqueNameMissing");
            break;

        case ErrorCode.PROCESSING_DELAY_EXCEEDED:
            errorMsg = rb.getString("errorProcessingDelayExceeded");
            break;

        case ErrorCode.SERVER_TOO_OLD:
            errorMsg = rb.getString("errorServerTooOld");
            break;

        case ErrorCode.FEATURE_NOT_SUPPORTED:
            errorMsg = rb.getString("errorFeatureNotSupported");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_SECURITY_ERROR:
            errorMsg = rb.getString("errorConfigUpdateFailureSecurity");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR:
            errorMsg = rb.getString("errorConfigUpdateFailureSslHandshake");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT:
            errorMsg = rb.getString("errorConfigUpdateFailureGeneralTransient");
            break;

        case ErrorCode.SERVER_CERTIFICATE_NAME_MISMATCH:
            errorMsg = rb.getString("errorServerCertificateNameMismatch");
            break;

        case ErrorCode.SERVER_CERTIFICATE_EXPIRED:
            errorMsg = rb.getString("errorServerCertificateExpired");
            break;

        case ErrorCode.SERVER_CERTIFICATE_BAD:
            errorMsg = rb.getString("errorServerCertificateBad");
            break;

        case ErrorCode.VP_INTERNAL_ERROR:
            errorMsg = rb.getString("errorVpInternalError");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_CODE_EXPIRED:
            errorMsg = rb.getString("configUpdateFailureCodeExpired");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT:
            errorMsg = rb.getString("errorConfigUpdateFailureGeneralPermanent");
            break;
            
        default:
            errorMsg = rb.getString("error") + ":" + coreError;
            break;
        }
        return errorMsg;
    }

    /**
     * remedy starts as null and stays null for codes not listed, such as OPERATION_NOT_ALLOWED or
     * any unknown number; several codes share the generic keys below.
     */
    public static String getUserVisibleRemedy(int coreError) {
        String remedy = null;

        switch (coreError) {

        case ErrorCode.AUTH_FAILURE:
            remedy = rb.getString("errorAuthFailureRemedy");
            break;

        case ErrorCode.SERVER_BUSY:
            remedy = rb.getString("errorServerBusyRemedy");
            break;

        case ErrorCode.SOFTWARE_INVALID:
            remedy = rb.getString("errorSoftwareInvalidRemedy");
            break;

        case ErrorCode.NETWORK_TIMEOUT:
        case ErrorCode.NETWORK_FAILURE:
        case ErrorCode.NETWORK_OFFLINE:
            remedy = rb.getString("remedyCheckNetworkTryAgainContactSupport");
            break;

        case ErrorCode.FILESYSTEM_FULL:
            remedy = rb.getString("errorFilesystemFullRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_BUSY:
        case ErrorCode.CONFIG_UPDATE_FAILURE_TIMEOUT:
        case ErrorCode.UPDATE_SERVICE_STATE_FAILURE:
        case ErrorCode.SET_ENTRY_DND_FAILURE:
        case ErrorCode.LIST_SYNC_FAILURE:
            remedy = rb.getString("remedyResolveItselfOrContactSupport");
            break;

        case ErrorCode.STARTUP_FAILURE:
            remedy = rb.getString("errorStartupFailureRemedy");
            break;

        case ErrorCode.UPDATE_PRESENCE_FAILURE:
        case ErrorCode.GET_GROUP_MEMBER_PRESENCE_FAILURE:
        case ErrorCode.KEY_AGREE_FAILED:
        case ErrorCode.SECURITY_ERROR:
        case ErrorCode.SERVER_AUTH_FAILURE:
        case ErrorCode.ANSWER_CALL_FAILURE:
        case ErrorCode.LOCATION_MANAGEMENT_FAILURE:
        case ErrorCode.CALL_INVALID:
        case ErrorCode.CONFIG_UPDATE_FAILURE_INTERNAL:
        case ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL_TRANSIENT:
        case ErrorCode.VP_INTERNAL_ERROR:
            remedy = rb.getString("remedyTryAgainOrContactSupport");
            break;

        case ErrorCode.ORIGINATE_ADHOC_CALL_FAILURE:
            remedy = rb.getString("errorOriginateAdhocCallFailureRemedy");
            break;

        case ErrorCode.ORIGINATE_GROUP_CALL_FAILURE:
            remedy = rb.getString("errorOriginateGroupCallFailureRemedy");
            break;

        case ErrorCode.FATAL_ERROR:
            remedy = rb.getString("errorFatalRemedy");
            break;

        case ErrorCode.UNTRUSTED:
            remedy = rb.getString("errorUntrustedRemedy");
            break;

        case ErrorCode.VP_REQUIRED:
            remedy = rb.getString("errorVpRequiredRemedy");
            break;

        case ErrorCode.SERVER_UNTRUSTED:
            remedy = rb.getString("errorServerUntrustedRemedy");
            break;

        case ErrorCode.MAX_CALL_LIMIT:
            remedy = rb.getString("errorMaxCallLimitRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_FOUND:
            remedy = rb.getString("errorConfigUpdateFailureDeviceNotFoundRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_DEVICE_NOT_TRUSTED:
            remedy = rb.getString("errorConfigUpdateFailureDeviceNotTrustedRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_REQUIRED:
            remedy = rb.getString("errorConfigUpdateFailurePublicKeyRequiredRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_PUBLIC_KEY_MISMATCH:
            remedy = rb.getString("errorConfigUpdateFailurePublicKeyMismatchRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_REQUIRED:
            remedy = rb.getString("errorConfigUpdateFailureAccessTokenRequiredRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_ACCESS_TOKEN_INVALID:
            remedy = rb.getString("errorConfigUpdateFailureAccessTokenInvalidRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_USER_NOT_FOUND:
            remedy = rb.getString("errorConfigUpdateFailureUserNotFoundRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_UNIQUE_NAME_MISSING:
            remedy = rb.getString("errorConfigUpdateFailureUniqueNameMissingRemedy");
            break;

        case ErrorCode.PROCESSING_DELAY_EXCEEDED:
            remedy = rb.getString("errorProcessingDelayExceededRemedy");
            break;

        case ErrorCode.SERVER_TOO_OLD:
            remedy = rb.getString("errorServerTooOldRemedy");
            break;

        case ErrorCode.FEATURE_NOT_SUPPORTED:
            remedy = rb.getString("errorFeatureNotSupportedRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_SECURITY_ERROR:
            remedy = rb.getString("errorConfigUpdateFailureSecurityRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_SSL_HANDSHAKE_ERROR:
        case ErrorCode.SERVER_CERTIFICATE_BAD:
            remedy = rb.getString("errorConfigUpdateFailureSslHandshakeRemedy");
            break;

        case ErrorCode.SERVER_CERTIFICATE_NAME_MISMATCH:
            remedy = rb.getString("errorServerCertificateNameMismatchRemedy");
            break;

        case ErrorCode.SERVER_CERTIFICATE_EXPIRED:
            remedy = rb.getString("errorServerCertificateExpiredRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_CODE_EXPIRED:
            remedy = rb.getString("configUpdateFailureCodeExpiredRemedy");
            break;

        case ErrorCode.CONFIG_UPDATE_FAILURE_GENERAL_PERMANENT:
            remedy = rb.getString("errorConfigUpdateFailureGeneralPermanentRemedy");
            break;
        }

        return remedy;
    }

    /**
     * Public mutable record for one entry: id and clearable are fixed at construction, while text,
     * description, extra and set are changed by the outer class's set and clear.
     */
    public static class ErrorInfo {

        public final ErrorInfoId id;
        public String text;
        public String description;
        public final boolean clearable;
        public String extra;
        public boolean set;

        /**
         * Leaves description null, so an entry built this way has no remedy until a set supplies
         * one.
         */
        ErrorInfo(ErrorInfoId id, String text, boolean clearable) {
            this.id = id;
            this.text = text;
            this.clearable = clearable;
            this.extra = null;
            this.description = null;
            this.set = false;
        }

        /**
         * Does not assign extra, so it keeps Java's default of null, the same starting value as
         * the other constructor.
         */
        ErrorInfo(ErrorInfoId id, String text, boolean clearable, String description) {
            this.id = id;
            this.text = text;
            this.clearable = clearable;
            this.description = description;
            this.set = false;
        }
    }

    /**
     * The four CORE_ values are shared slots that many core codes write into, so each holds only
     * the most recent code routed there; the remaining values each stand for one specific
     * condition.
     */
    public enum ErrorInfoId {
        CORE_CLEAR_ON_NETWORK_ERROR, // Cleared when network is restored
        CORE_CLEAR_ON_IDLE_ERROR, // Cleared when the session goes idle
        CORE_PERMANANET_ERRORS, // No auto resolve. These are fatal errors mostly.
        CORE_USER_CLEARABLE_ERRORS, // Auto set & clear but user may clear too.

        VOICE_FORMAT_NOT_SUPPORTED,
        VOICE_RECORDER_OPEN_FAILURE,
        VOICE_PLAYER_OPEN_FAILURE,

        SOFTWARE_UPGRADE_AVAILABLE,

        DISCONNECTED_FROM_SERVER,

        NEW_MESSAGE,

        GOG_MISCONFIGURATION,
        GOG_FAILURE,

        TOO_MANY_CONTACTS_SELECTED,
        INVALID_CONTACT_SELECTION,

        MISSED_CALL,

        CONFIG_UPDATE_FAILURE_CODE_EXPIRED,

        EMERGENCY_ERROR
    }

    /**
     * Every bundle lookup runs at construction, so a missing key makes the constructor throw
     * MissingResourceException; descriptions built with + are joined without any separator.
     */
    private void initErrorInfo(ResourceBundle rb) {

        // The order of the ErrorInfo list below must match the order of the
        // values() of the enum ErrorInfoId.

        errorInfo = new ErrorInfo[] {
                new ErrorInfo(ErrorInfoId.CORE_CLEAR_ON_NETWORK_ERROR,
                        rb.getString("errorNetworkFailure"),
                        false,
                        rb.getString("remedyCheckNetworkTryAgainContactSupport")),
                new ErrorInfo(ErrorInfoId.CORE_CLEAR_ON_IDLE_ERROR,
                        rb.getString("errorAuthFailure"),
                        false,
                        rb.getString("errorAuthFailureRemedy")),
                new ErrorInfo(ErrorInfoId.CORE_PERMANANET_ERRORS,
                        rb.getString("errorFatal"),
                        false,
                        rb.getString("errorFatalRemedy")),
                new ErrorInfo(ErrorInfoId.CORE_USER_CLEARABLE_ERRORS,
                        rb.getString("error"),
                        true,
                        rb.getString("contactAdministrator")),

                new ErrorInfo(ErrorInfoId.VOICE_FORMAT_NOT_SUPPORTED,
                        rb.getString("voiceFormatError"),
                        true,
                        rb.getString("voiceFormatNotSupport") + rb.getString("audioHelp")),
                new ErrorInfo(ErrorInfoId.VOICE_RECORDER_OPEN_FAILURE,
                        rb.getString("voiceRecorderError"),
                        true,
                        rb.getString("youCantTalk") + rb.getString("audioHelp")),
                new ErrorInfo(ErrorInfoId.VOICE_PLAYER_OPEN_FAILURE,
                        rb.getString("voicePlayerError"),
                        true,
                        rb.getString("youCantHear") + rb.getString("audioHelp")),

                new ErrorInfo(ErrorInfoId.SOFTWARE_UPGRADE_AVAILABLE,
                        rb.getString("softwareUpdateRecommended"),
                        false,
                        rb.getString("clickToDownload")),

                new ErrorInfo(ErrorInfoId.DISCONNECTED_FROM_SERVER,
                        rb.getString("emptyString"),
                        false,
                        rb.getString("disconnectedFromServer")),

                new ErrorInfo(ErrorInfoId.NEW_MESSAGE,
                        rb.getString("newMessageAvailable"),
                        true,
                        rb.getString("clickMessageToView")),

                new ErrorInfo(ErrorInfoId.GOG_MISCONFIGURATION,
                        rb.getString("deptOfGroupsMisconfigured"),
                        true,
                        rb.getString("deptOfGroupsConfigHelp") + rb.getString("contactAdministrator")),
                new ErrorInfo(ErrorInfoId.GOG_FAILURE,
                        rb.getString("deptOfGroupsFailure"),
                        true,
                        rb.getString("contactAdministrator")),

                new ErrorInfo(ErrorInfoId.TOO_MANY_CONTACTS_SELECTED,
                        rb.getString("tooManyContacts"),
                        false,
                        rb.getString("tooManyContactsDescription")),

                new ErrorInfo(ErrorInfoId.INVALID_CONTACT_SELECTION,
                        rb.getString("invalidContactSelection"),
                        false,
                        String.format(rb.getString("invalidContactSelectionDescription"),
                                      rb.getString("brandName"))),

                new ErrorInfo(ErrorInfoId.MISSED_CALL,
                              rb.getString("missedCall"),
                              true,
                              rb.getString("missedCallClickToSee")),

                new ErrorInfo(ErrorInfoId.CONFIG_UPDATE_FAILURE_CODE_EXPIRED,
                              rb.getString("configUpdateFailureCodeExpired"),
                              true,
                              rb.getString("configUpdateFailureCodeExpiredRemedy")),

                new ErrorInfo(ErrorInfoId.EMERGENCY_ERROR,
                              rb.getString("emergencyError"),
                              true,
                              rb.getString("emergencyErrorRemedy"))
        };
    }
}
