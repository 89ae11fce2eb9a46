/*
 * Converts between the app's Configuration object and the JSON configuration document by way of
 * private mirror classes whose field names are the JSON keys, so Gson maps them by name. Parsing
 * runs Gson into a JsonConfiguration, then a convert step copies each present section into a
 * Configuration, turning string ports and tokens into ints and named flags into the indexed
 * featureKeys and featureKeyInts arrays. A 'failure' section instead stops the copy and is
 * reported. Serialising runs the reverse convert and hands the mirror back to Gson. Failures go
 * both to the caller and to the ErrorListener given at construction, while exceptions are logged
 * and turned into null results.
 */
package com.milalia.eptt.jcommon;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.InstanceCreator;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.milalia.eptt.core.common.CallTimers;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.Configuration.BooleanParameter;
import com.milalia.eptt.core.common.Configuration.IntParameter;
import com.milalia.eptt.core.common.Configuration.QosInfo;
import com.milalia.eptt.core.common.Configuration.SoundProfile;
import com.milalia.eptt.core.common.Configuration.StringParameter;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.webservice.WebserviceFailureResponse;

import java.lang.reflect.Type;

public class RealConfigurationParser {
    /**
     * Built once in the constructor with the FeatureKeys creator registered, then shared by every
     * parse and serialise call; a Gson instance keeps no per-call state, so it can be reused.
     */
    private final Gson gson;
    /**
     * Receives the failures these methods produce, whether from a 'failure' section in the JSON or
     * from the 32767 fallback; it is called without a null check, so it must be supplied.
     */
    private final RealJsonParser.ErrorListener errorListener;

    /**
     * Shape of the JSON 'failure' object; convert turns code and details into a
     * WebserviceFailureResponse.Failure whose Details entry has the key "details".
     */
    static class Failure {
        int code;
        String details;
    }

    /**
     * Top-level mirror of the configuration document. Gson matches JSON keys to field names
     * verbatim, so ENCODING, clientInfo and the rest are the exact key spellings, and renaming a
     * field changes the format. Missing ints stay 0 and missing objects stay null, which is what
     * the null checks in convert rely on.
     */
    private static class JsonConfiguration {
        String ENCODING;
        int PROTOCOL_VERSION;
        int CONFIG_UPDATER_VERSION;
        ClientInfo clientInfo;
        VpInfo vpInfo;
        SettingsInfo settingsInfo;
        FeatureKeys featureKeys;
        String[] messageTemplates;
        ProvisionInfo provisionInfo;
        OauthConfig oauthConfig;
        QosInfo qosInfo;
        CallTimers[] callTimers;
        Failure failure;
    }

    /**
     * The clientInfo section. USERTOKEN, SERVERPORT and GLOBALTOKEN travel as strings and are
     * turned into ints by convert; on output they are written back with Integer.toString, so -1
     * round-trips as "-1".
     */
    private static class ClientInfo {
        String USERNAME;
        int USERID;
        String PASSWORD;
        String FIRSTNAME;
        String LASTNAME;
        int DEPARTMENTID;
        String DEPARTMENT;
        String CUSTOMER;
        String USERTOKEN;
        String SERVERNAME;
        String SERVERNAME_B;
        String SERVERPORT;
        String URL;
        String LISTURL;
        String CONFIGURL;
        String GLOBALTOKEN;
        String CUSTOMTILEURL;
        String MAPVIEWURL;
    }

    /**
     * The vpInfo section; on output it is created only when the certificate or the bundle is
     * non-null, and Gson leaves a null section out of the text.
     */
    private static class VpInfo {
        String CERTIFICATE;
        String CERTBUNDLE;
    }

    /**
     * The settingsInfo section. Each parameter is wrapped in a new parameter object in both
     * directions, while emergencyCall's four parameters are passed across as the same objects.
     */
    private static class SettingsInfo {
        BooleanParameter showAppOnPtt;
        BooleanParameter startOnPowerUp;
        BooleanParameter foregroundAppOnFlip;
        BooleanParameter closeOnFlip;
        BooleanParameter startCallWithSpeaker;
        BooleanParameter allowBluetooth;
        BooleanParameter activateDndInSilentMode;
        BooleanParameter activateDndInVibrateMode;
        IntParameter alertCallRingTime;
        BooleanParameter missedCallEndlessAlert;
        IntParameter callPriority;
        BooleanParameter foregroundAppOnIncomingCall;
        BooleanParameter enableSurveillanceCall;
        IntParameter surveillanceCallBrightness;
        BooleanParameter disableSoftPtt;
        IntParameter displayName;
        IntParameter defaultCalleeType;
        IntParameter defaultCalleeId;
        StringParameter appSwitcher;
        StringParameter requestToTalkTarget;
        BooleanParameter bluetoothAlwaysOn;
        IntParameter allowedScreenOrientations;
        BooleanParameter lockSplitScreenSlider;
        IntParameter dwellTimer;
        BooleanParameter blockPttStartWhenInBackground;
        BooleanParameter enablePushToReady;
        IntParameter idlePingTimeout;
        IntParameter satellitePrimingTimeout;
        EmergencyCall emergencyCall;
        SoundProfile defaultSoundProfile;
        SoundProfile headsetSoundProfile;
        SoundProfile emergencyInitiatorSoundProfile;
        SoundProfile emergencyReceiverSoundProfile;
    }

    /**
     * The featureKeys section as named flags. The field initialisers give the values used when a
     * key is absent, e.g. a document without FK_CLIENT_DEBUG_FILTER yields 31. FK_ALLOW_CALL_BLOCK
     * defaults to true, which is why the String parser checks for that key separately. convert
     * maps each flag to a fixed index of featureKeys or featureKeyInts.
     */
    static class FeatureKeys {
        boolean FK_REPORT_LOCATION;
        boolean FK_SHOW_MAP;
        boolean FK_ALLOW_USER_DEACTIVATE;
        boolean FK_ALLOW_LM_CONTACTS;
        boolean FK_ALLOW_LM_GROUPS;
        boolean FK_MESSAGING;
        boolean FK_ALLOW_LOCATION_DISABLE;
        boolean FK_FORCE_DUTY_MODE;
        boolean FK_SHOW_CONTACTS;
        boolean FK_SHOW_GROUPS;
        boolean FK_SHOW_RECENT;
        boolean FK_SHOW_SETTINGS;
        boolean FK_ALLOW_REFRESH;
        boolean FK_ALLOW_DND;
        boolean FK_LOC_TRACKING_ENABLED;
        boolean FK_SEND_DEBUG_LOG = false;
        boolean FK_ALLOW_CALL_BLOCK = true;
        boolean FK_SHOW_CHANNELS = false;
        boolean FK_SINGLE_CHANNEL_ISOLATION = false;
        boolean FK_DEFAULT_CALLEE_AUTO_SELECT = false;
        boolean FK_REPORT_LOCATION_CALL;
        boolean FK_REPORT_LOCATION_IDLE_PERIODIC;
        boolean FK_ALLOW_GROUP_MESSAGE_BLOCK;
        boolean FK_REQUEST_TO_TALK;
        boolean FK_SINGLE_CALL_TX_SELECT;
        boolean FK_ZONES;
        boolean FK_ZONES_AUTO_BLOCK;
        int FK_DEFAULT_VIEW;
        int FK_LOC_TRACKING_SAMPLE_PERIOD;
        int FK_LOC_TRACKING_REPORT_PERIOD;
        int FK_MESSAGE_PURGE_TIME = 0;
        int FK_CLIENT_DEBUG_FILTER = 31;
        int FK_CLIENT_SIDE_RECORDING = 0;
    }

    /**
     * The provisionInfo section embedded in the full configuration; parseProvisionConfigFile reads
     * a standalone document into Configuration.ProvisionInfo instead of this class.
     */
    static class ProvisionInfo {
        String configUrl;
        String deviceToken;
    }

    /**
     * The oauthConfig section; its three URLs are copied one by one into a fresh
     * Configuration.OauthConfig on parse and into a fresh instance of this class on output.
     */
    private static class OauthConfig {
        String oauthUrl;
        String accessUrl;
        String configUrl;
    }

    /**
     * Nested settingsInfo.emergencyCall object; when it is absent, parsing leaves the
     * Configuration's existing emergencyCall untouched.
     */
    private static class EmergencyCall {
        IntParameter groupId;
        IntParameter holdTimeStart;
        IntParameter holdTimeCancel;
        BooleanParameter initiateCall;
    }

    /**
     * Makes Gson construct FeatureKeys with new, so its field initialisers run and supply the
     * values for keys that are missing from the JSON.
     */
    private static class FeatureKeysInstanceCreator implements InstanceCreator<FeatureKeys> {

        @Override
        public FeatureKeys createInstance(Type type) {
            return new FeatureKeys();
        }
    }

    /**
     * Package-private; the Gson built here is the only one this parser uses, and the FeatureKeys
     * creator is its sole custom registration.
     */
    RealConfigurationParser(RealJsonParser.ErrorListener errorListener) {
        this.errorListener = errorListener;
        gson = new GsonBuilder()
                .registerTypeAdapter(FeatureKeys.class, new FeatureKeysInstanceCreator())
                .create();
    }

    /**
     * Fills the caller's configuration in place. Returns null on success, or otherwise the
     * failure, which the listener has already received. Null input, malformed JSON and input with
     * no JSON value all end with code 32767.
     */
    WebserviceFailureResponse.Failure parseConfigurationFile(Configuration configuration, String json) {
        try {
            // Null input is only logged here and falls through to the shared failure path below.
            if (json == null) {
                Debug.debug0(2, "parseConfigurationFile: NULL");
            } else {
                JsonConfiguration jsonConfiguration;
                // Gson returns null for empty or whitespace-only text, which also falls through. A
                // parsed document goes to convert with hasCallBlockKey true, so
                // FK_ALLOW_CALL_BLOCK is taken as parsed (true when the key is missing) and is
                // never copied from FK_ALLOW_DND.
                if ((jsonConfiguration = gson.fromJson(json, JsonConfiguration.class)) != null) {
                    // convert's result is returned as is: null once it has filled the
                    // configuration, or the document's own failure, which convert has already
                    // passed to the listener.
                    return convert(configuration, jsonConfiguration, true);
                }
            }
        } catch (JsonSyntaxException error) {
            // Only JsonSyntaxException is caught; any other exception, including one thrown inside
            // convert, reaches the caller.
            Debug.exception(error);
        }
        WebserviceFailureResponse.Failure failure;
        (failure = new WebserviceFailureResponse.Failure()).code = 32767;
        // The listener is told before the failure is returned, the same order convert uses for a
        // document failure.
        errorListener.setFailure(failure);

        return failure;
    }

    /**
     * Parses into a fresh Configuration and returns it. It returns null for null input, for text
     * Gson reads as no value, for a 'failure' section (reported to the listener) and for any
     * exception, which is logged. Unlike the overload above, it never reports 32767, and it
     * decides how FK_ALLOW_CALL_BLOCK is handled from a pre-scan of the raw tree.
     */
    public Configuration parseConfigurationFile(final String json) {
        if (json == null) {
            return null;
        }
        try {
            // Check whether the call-block key is present explicitly, since the parsed default can't tell
            boolean hasCallBlockKey = false;
            // Pre-scan of the raw tree. Any exception here, from malformed text, a top level that
            // is not an object or a featureKeys value that is not an object, is printed and leaves
            // hasCallBlockKey false, and the full parse below still runs.
            try {
                JsonElement parsedJson;
                if ((parsedJson = JsonParser.parseString(json)) != null) {
                    JsonObject jsonObject;
                    if ((jsonObject = parsedJson.getAsJsonObject()) != null) {
                        JsonObject featureKeys;
                        // A missing featureKeys member gives null, leaving hasCallBlockKey false;
                        // convert then skips the flags anyway, because the parsed featureKeys is
                        // also null.
                        if ((featureKeys = jsonObject.getAsJsonObject("featureKeys")) != null) {
                            // Example: featureKeys {"FK_ALLOW_DND": false} with no
                            // FK_ALLOW_CALL_BLOCK gives false here, so convert copies
                            // featureKeys[18] (false) into featureKeys[22] instead of using the
                            // default true.
                            hasCallBlockKey = featureKeys.has("FK_ALLOW_CALL_BLOCK");
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final JsonConfiguration jsonConfiguration;
            // Same Gson parse as the other overload; malformed text throws here and ends in the
            // outer catch with null.
            if ((jsonConfiguration = gson.fromJson(json, JsonConfiguration.class)) == null) {
                return null;
            }
            // A new Configuration, so anything convert leaves unset, such as listUrl when LISTURL
            // is absent, keeps Configuration's own initial value.
            final Configuration configuration = new Configuration();
            final WebserviceFailureResponse.Failure failure;
            // A null from convert means the configuration was filled without a document failure.
            if ((failure = convert(configuration, jsonConfiguration, hasCallBlockKey)) == null) {
                return configuration;
            } else {
                errorListener.setFailure(failure);
                return null;
            }
        } catch (Exception error) {
            // Any exception from the parse or from convert is logged and null is returned; nothing
            // reaches the listener in this case.
            Debug.exception(error);
        }
        return null;
    }

    /**
     * Reads a standalone provisioning document straight into Configuration.ProvisionInfo with
     * Gson, without convert; null input, text Gson reads as no value and any exception all give
     * null.
     */
    public Configuration.ProvisionInfo parseProvisionConfigFile(final String json) {
        if (json == null) {
            return null;
        }
        try {
            return gson.fromJson(json, Configuration.ProvisionInfo.class);
        } catch (Exception error) {
            Debug.exception(error);
        }
        return null;
    }

    /**
     * Serialises through the JsonConfiguration mirror, so the output uses the same keys the
     * parsers read. Every flag is a primitive and is always written, so re-reading this output
     * with the String parser finds FK_ALLOW_CALL_BLOCK and keeps featureKeys[22] as stored.
     * Exceptions from convert are not caught here; only Gson's are logged and turned into null.
     */
    public String asJsonString(final Configuration configuration) {
        final JsonConfiguration jsonConfiguration = convert(configuration);
        try {
            return gson.toJson(jsonConfiguration, JsonConfiguration.class);
        } catch (Exception error) {
            Debug.exception(error);
        }
        return null;
    }

    /**
     * Writes ProvisionInfo directly with Gson, the counterpart of parseProvisionConfigFile; Gson's
     * default settings leave null fields out of the text.
     */
    public String asJsonString(final Configuration.ProvisionInfo provisionInfo) {
        try {
            return gson.toJson(provisionInfo, Configuration.ProvisionInfo.class);
        } catch (Exception error) {
            Debug.exception(error);
        }
        return null;
    }

    /**
     * Copies a parsed document into configuration field by field and returns null when done.
     * Absent sections leave the matching Configuration fields as they were, so in the in-place
     * overload they keep earlier values. hasCallBlockKey affects only featureKeys[22].
     */
    private WebserviceFailureResponse.Failure convert(final Configuration configuration,
                           final JsonConfiguration jsonConfiguration, boolean hasCallBlockKey) {
        // A 'failure' section wins over everything else: nothing is copied, the listener gets the
        // failure and the caller gets it too.
        if (jsonConfiguration.failure != null) {
            WebserviceFailureResponse.Failure failure;
            (failure = new WebserviceFailureResponse.Failure()).set(jsonConfiguration.failure.code,
                    new WebserviceFailureResponse.Details("details", jsonConfiguration.failure.details));
            errorListener.setFailure(failure);
            return failure;
        }
        configuration.encoding = jsonConfiguration.ENCODING;
        if (configuration.encoding == null) {
            configuration.encoding = "iso-latin-1"; // default to ISO Latin-1
        }
        // A missing version key leaves these at 0, since the mirror fields are primitive ints.
        configuration.protocolVersion = jsonConfiguration.PROTOCOL_VERSION;
        configuration.configUpdaterVersion = jsonConfiguration.CONFIG_UPDATER_VERSION;
        // Without clientInfo, none of the account, server or token fields change, so the int
        // tokens are not reset to -1 either.
        if (jsonConfiguration.clientInfo != null) {
            configuration.username = jsonConfiguration.clientInfo.USERNAME;
            configuration.userId = jsonConfiguration.clientInfo.USERID;
            configuration.password = jsonConfiguration.clientInfo.PASSWORD;
            configuration.firstname = jsonConfiguration.clientInfo.FIRSTNAME;
            configuration.lastname = jsonConfiguration.clientInfo.LASTNAME;
            configuration.departmentId = jsonConfiguration.clientInfo.DEPARTMENTID;
            configuration.department = jsonConfiguration.clientInfo.DEPARTMENT;
            configuration.customer = jsonConfiguration.clientInfo.CUSTOMER;
            try {
                // Integer.parseInt also throws NumberFormatException on null, so an absent or
                // non-numeric USERTOKEN becomes -1. SERVERPORT and GLOBALTOKEN below are handled
                // the same way.
                configuration.userToken = Integer.parseInt(jsonConfiguration.clientInfo.USERTOKEN);
            } catch (NumberFormatException ignore) {
                configuration.userToken = -1;
            }
            configuration.serverName = jsonConfiguration.clientInfo.SERVERNAME;
            configuration.serverNameB = jsonConfiguration.clientInfo.SERVERNAME_B;
            try {
                configuration.serverPort = Integer.parseInt(jsonConfiguration.clientInfo.SERVERPORT);
            } catch (NumberFormatException ignore) {
                configuration.serverPort = -1;
            }
            configuration.serverUrl = jsonConfiguration.clientInfo.URL;
            // Unlike the other clientInfo strings, a missing LISTURL keeps the current listUrl
            // instead of writing null over it.
            if (jsonConfiguration.clientInfo.LISTURL != null) {
                configuration.listUrl = jsonConfiguration.clientInfo.LISTURL;
            }
            configuration.configUrl = jsonConfiguration.clientInfo.CONFIGURL;
            configuration.customTileUrl = jsonConfiguration.clientInfo.CUSTOMTILEURL;
            configuration.mapViewUrl = jsonConfiguration.clientInfo.MAPVIEWURL;
            try {
                configuration.globalToken = Integer.parseInt(jsonConfiguration.clientInfo.GLOBALTOKEN);
            } catch (NumberFormatException ignore) {
                configuration.globalToken = -1;
            }
        }
        // Both vpInfo fields are replaced only when the section exists, and then each is set from
        // it, null included.
        if (jsonConfiguration.vpInfo != null) {
            configuration.certificate = jsonConfiguration.vpInfo.CERTIFICATE;
            configuration.certBundle = jsonConfiguration.vpInfo.CERTBUNDLE;
        }
        // Flags map to fixed array slots that the reverse convert must match; featureKeys needs at
        // least 33 entries because index 32 is written. Slots 5, 6, 8, 15, 16 and 20 are neither
        // read nor written by this class, so they keep their prior values.
        if (jsonConfiguration.featureKeys != null) {
            configuration.featureKeys[0] = jsonConfiguration.featureKeys.FK_REPORT_LOCATION;
            configuration.featureKeys[1] = jsonConfiguration.featureKeys.FK_SHOW_MAP;
            configuration.featureKeys[2] = jsonConfiguration.featureKeys.FK_ALLOW_USER_DEACTIVATE;
            configuration.featureKeys[3] = jsonConfiguration.featureKeys.FK_ALLOW_LM_CONTACTS;
            configuration.featureKeys[4] = jsonConfiguration.featureKeys.FK_ALLOW_LM_GROUPS;
            configuration.featureKeys[7] = jsonConfiguration.featureKeys.FK_MESSAGING;
            configuration.featureKeys[9] = jsonConfiguration.featureKeys.FK_ALLOW_LOCATION_DISABLE;
            configuration.featureKeys[10] = jsonConfiguration.featureKeys.FK_FORCE_DUTY_MODE;
            configuration.featureKeys[11] = jsonConfiguration.featureKeys.FK_SHOW_CONTACTS;
            configuration.featureKeys[12] = jsonConfiguration.featureKeys.FK_SHOW_GROUPS;
            configuration.featureKeys[13] = jsonConfiguration.featureKeys.FK_SHOW_RECENT;
            configuration.featureKeys[14] = jsonConfiguration.featureKeys.FK_SHOW_SETTINGS;
            configuration.featureKeys[17] = jsonConfiguration.featureKeys.FK_ALLOW_REFRESH;
            configuration.featureKeys[18] = jsonConfiguration.featureKeys.FK_ALLOW_DND;
            configuration.featureKeys[19] = jsonConfiguration.featureKeys.FK_LOC_TRACKING_ENABLED;
            configuration.featureKeys[21] = jsonConfiguration.featureKeys.FK_SEND_DEBUG_LOG;
            // When the key was missing, or the pre-scan could not tell, call blocking follows the
            // DND flag already stored in slot 18 just above, so this step has to come after that
            // assignment.
            if (!hasCallBlockKey) {
                Debugger.w("RCP","FK_ALLOW_CALL_BLOCK not in config. Copy FK_ALLOW_DND setting");
                configuration.featureKeys[22] = configuration.featureKeys[18];
            } else {
                configuration.featureKeys[22] = jsonConfiguration.featureKeys.FK_ALLOW_CALL_BLOCK;
            }
            configuration.featureKeys[23] = jsonConfiguration.featureKeys.FK_SHOW_CHANNELS;
            configuration.featureKeys[24] = jsonConfiguration.featureKeys.FK_SINGLE_CHANNEL_ISOLATION;
            configuration.featureKeys[25] = jsonConfiguration.featureKeys.FK_DEFAULT_CALLEE_AUTO_SELECT;
            configuration.featureKeys[26] = jsonConfiguration.featureKeys.FK_REPORT_LOCATION_CALL;
            configuration.featureKeys[27] = jsonConfiguration.featureKeys.FK_REPORT_LOCATION_IDLE_PERIODIC;
            configuration.featureKeys[28] = jsonConfiguration.featureKeys.FK_ALLOW_GROUP_MESSAGE_BLOCK;
            configuration.featureKeys[29] = jsonConfiguration.featureKeys.FK_REQUEST_TO_TALK;
            configuration.featureKeys[30] = jsonConfiguration.featureKeys.FK_SINGLE_CALL_TX_SELECT;
            configuration.featureKeys[31] = jsonConfiguration.featureKeys.FK_ZONES;
            configuration.featureKeys[32] = jsonConfiguration.featureKeys.FK_ZONES_AUTO_BLOCK;

            // Integer keys go to featureKeyInts, which needs at least 7 entries; slot 3 is skipped
            // here and in the reverse convert, so it keeps its prior value.
            configuration.featureKeyInts[0] = jsonConfiguration.featureKeys.FK_DEFAULT_VIEW;
            configuration.featureKeyInts[1] = jsonConfiguration.featureKeys.FK_LOC_TRACKING_SAMPLE_PERIOD;
            configuration.featureKeyInts[2] = jsonConfiguration.featureKeys.FK_LOC_TRACKING_REPORT_PERIOD;
            configuration.featureKeyInts[4] = jsonConfiguration.featureKeys.FK_MESSAGE_PURGE_TIME;
            configuration.featureKeyInts[5] = jsonConfiguration.featureKeys.FK_CLIENT_DEBUG_FILTER;
            configuration.featureKeyInts[6] = jsonConfiguration.featureKeys.FK_CLIENT_SIDE_RECORDING;
        }
        // Each setting is wrapped in a new parameter object built from the parsed one; the whole
        // block is skipped when settingsInfo is absent.
        if (jsonConfiguration.settingsInfo != null) {
            configuration.showAppOnPtt = new BooleanParameter(jsonConfiguration.settingsInfo.showAppOnPtt);
            configuration.startOnPowerUp = new BooleanParameter(jsonConfiguration.settingsInfo.startOnPowerUp);
            configuration.foregroundAppOnFlip =
                    new BooleanParameter(jsonConfiguration.settingsInfo.foregroundAppOnFlip);
            configuration.closeOnFlip = new BooleanParameter(jsonConfiguration.settingsInfo.closeOnFlip);
            configuration.startCallWithSpeaker =
                    new BooleanParameter(jsonConfiguration.settingsInfo.startCallWithSpeaker);
            configuration.allowBluetooth = new BooleanParameter(jsonConfiguration.settingsInfo.allowBluetooth);
            configuration.activateDndInSilentMode =
                    new BooleanParameter(jsonConfiguration.settingsInfo.activateDndInSilentMode);
            configuration.activateDndInVibrateMode =
                    new BooleanParameter(jsonConfiguration.settingsInfo.activateDndInVibrateMode);
            configuration.alertCallRingTime = new IntParameter(jsonConfiguration.settingsInfo.alertCallRingTime);
            configuration.missedCallEndlessAlert =
                    new BooleanParameter(jsonConfiguration.settingsInfo.missedCallEndlessAlert);
            configuration.callPriority = new IntParameter(jsonConfiguration.settingsInfo.callPriority);
            configuration.foregroundAppOnIncomingCall =
                    new BooleanParameter(jsonConfiguration.settingsInfo.foregroundAppOnIncomingCall);
            configuration.enableSurveillanceCall =
                    new BooleanParameter(jsonConfiguration.settingsInfo.enableSurveillanceCall);
            configuration.surveillanceCallBrightness =
                    new IntParameter(jsonConfiguration.settingsInfo.surveillanceCallBrightness);
            configuration.disableSoftPtt = new BooleanParameter(jsonConfiguration.settingsInfo.disableSoftPtt);
            configuration.displayName = new IntParameter(jsonConfiguration.settingsInfo.displayName);
            configuration.defaultCalleeType = new IntParameter(jsonConfiguration.settingsInfo.defaultCalleeType);
            configuration.defaultCalleeId = new IntParameter(jsonConfiguration.settingsInfo.defaultCalleeId);
            configuration.appSwitcher = new StringParameter(jsonConfiguration.settingsInfo.appSwitcher);
            configuration.requestToTalkTarget = new StringParameter(jsonConfiguration.settingsInfo.requestToTalkTarget);
            configuration.bluetoothAlwaysOn = new BooleanParameter(jsonConfiguration.settingsInfo.bluetoothAlwaysOn);
            configuration.allowedScreenOrientations =
                    new IntParameter(jsonConfiguration.settingsInfo.allowedScreenOrientations);
            configuration.lockSplitScreenSlider =
                    new BooleanParameter(jsonConfiguration.settingsInfo.lockSplitScreenSlider);
            configuration.dwellTimer = new IntParameter(jsonConfiguration.settingsInfo.dwellTimer);
            configuration.blockPttStartWhenInBackground =
                    new BooleanParameter(jsonConfiguration.settingsInfo.blockPttStartWhenInBackground);
            configuration.enablePushToReady = new BooleanParameter(jsonConfiguration.settingsInfo.enablePushToReady);
            configuration.idlePingTimeout = new IntParameter(jsonConfiguration.settingsInfo.idlePingTimeout);
            configuration.satellitePrimingTimeout =
                    new IntParameter(jsonConfiguration.settingsInfo.satellitePrimingTimeout);
            // emergencyCall is replaced only when present, and its four parameters are the parsed
            // objects themselves, not new ones.
            if (jsonConfiguration.settingsInfo.emergencyCall != null) {
                configuration.emergencyCall = new Configuration.EmergencyCall();
                configuration.emergencyCall.groupId = jsonConfiguration.settingsInfo.emergencyCall.groupId;
                configuration.emergencyCall.holdTimeStart =
                        jsonConfiguration.settingsInfo.emergencyCall.holdTimeStart;
                configuration.emergencyCall.holdTimeCancel =
                        jsonConfiguration.settingsInfo.emergencyCall.holdTimeCancel;
                configuration.emergencyCall.initiateCall =
                        jsonConfiguration.settingsInfo.emergencyCall.initiateCall;
            }
            // The default and headset profiles are rebuilt even when the JSON lacks them, passing
            // null to the constructor, whereas the two emergency profiles below keep their current
            // value when missing.
            configuration.defaultSoundProfile = new SoundProfile(jsonConfiguration.settingsInfo.defaultSoundProfile);
            configuration.headsetSoundProfile = new SoundProfile(jsonConfiguration.settingsInfo.headsetSoundProfile);
            if (jsonConfiguration.settingsInfo.emergencyInitiatorSoundProfile != null) {
                configuration.emergencyInitiatorSoundProfile =
                        new SoundProfile(jsonConfiguration.settingsInfo.emergencyInitiatorSoundProfile);
            }
            if (jsonConfiguration.settingsInfo.emergencyReceiverSoundProfile != null) {
                configuration.emergencyReceiverSoundProfile =
                        new SoundProfile(jsonConfiguration.settingsInfo.emergencyReceiverSoundProfile);
            }
        }
        // The array is stored as parsed rather than copied, and is left alone when absent.
        if (jsonConfiguration.messageTemplates != null) {
            configuration.messageTemplates = jsonConfiguration.messageTemplates;
        }
        // Copied into a new Configuration.ProvisionInfo rather than sharing the parsed mirror.
        if (jsonConfiguration.provisionInfo != null) {
            configuration.provisionInfo = new Configuration.ProvisionInfo();
            configuration.provisionInfo.configUrl = jsonConfiguration.provisionInfo.configUrl;
            configuration.provisionInfo.deviceToken = jsonConfiguration.provisionInfo.deviceToken;
        }
        if (jsonConfiguration.oauthConfig != null) {
            configuration.oauthConfig = new Configuration.OauthConfig();
            configuration.oauthConfig.oauthUrl = jsonConfiguration.oauthConfig.oauthUrl;
            configuration.oauthConfig.accessUrl = jsonConfiguration.oauthConfig.accessUrl;
            configuration.oauthConfig.configUrl = jsonConfiguration.oauthConfig.configUrl;
        }
        // qosInfo is parsed straight into Configuration.QosInfo, yet its three values are still
        // copied into a fresh instance; the reverse convert instead passes the Configuration's
        // instance through.
        if (jsonConfiguration.qosInfo != null) {
            configuration.qosInfo = new QosInfo();
            configuration.qosInfo.signalingToS = jsonConfiguration.qosInfo.signalingToS;
            configuration.qosInfo.voiceToS = jsonConfiguration.qosInfo.voiceToS;
            configuration.qosInfo.jitterBufferDuration = jsonConfiguration.qosInfo.jitterBufferDuration;
        }
        // callTimers is parsed directly as CallTimers objects, and the array is stored as is.
        if (jsonConfiguration.callTimers != null) {
            configuration.callTimers = jsonConfiguration.callTimers;
        }
        return null;
    }

    /**
     * Builds the mirror for serialisation. clientInfo, featureKeys and settingsInfo are always
     * created; vpInfo, provisionInfo, oauthConfig and emergencyCall only when the Configuration
     * has them. The failure field stays null, so Gson writes no failure section.
     */
    private JsonConfiguration convert(final Configuration configuration) {
        JsonConfiguration jsonConfiguration;
        (jsonConfiguration = new JsonConfiguration()).ENCODING = configuration.encoding;
        jsonConfiguration.PROTOCOL_VERSION = configuration.protocolVersion;
        jsonConfiguration.CONFIG_UPDATER_VERSION = configuration.configUpdaterVersion;
        jsonConfiguration.clientInfo = new ClientInfo();
        jsonConfiguration.clientInfo.USERNAME = configuration.username;
        jsonConfiguration.clientInfo.USERID = configuration.userId;
        jsonConfiguration.clientInfo.PASSWORD = configuration.password;
        jsonConfiguration.clientInfo.FIRSTNAME = configuration.firstname;
        jsonConfiguration.clientInfo.LASTNAME = configuration.lastname;
        jsonConfiguration.clientInfo.DEPARTMENTID = configuration.departmentId;
        jsonConfiguration.clientInfo.DEPARTMENT = configuration.department;
        jsonConfiguration.clientInfo.CUSTOMER = configuration.customer;
        // Ints are written as strings to match the parser's parseInt, e.g. userToken -1 becomes
        // "-1" and reads back as -1.
        jsonConfiguration.clientInfo.USERTOKEN = Integer.toString(configuration.userToken);
        jsonConfiguration.clientInfo.SERVERNAME = configuration.serverName;
        jsonConfiguration.clientInfo.SERVERNAME_B = configuration.serverNameB;
        jsonConfiguration.clientInfo.SERVERPORT = Integer.toString(configuration.serverPort);
        jsonConfiguration.clientInfo.URL = configuration.serverUrl;
        jsonConfiguration.clientInfo.LISTURL = configuration.listUrl;
        jsonConfiguration.clientInfo.CONFIGURL = configuration.configUrl;
        jsonConfiguration.clientInfo.CUSTOMTILEURL = configuration.customTileUrl;
        jsonConfiguration.clientInfo.MAPVIEWURL = configuration.mapViewUrl;
        jsonConfiguration.clientInfo.GLOBALTOKEN = Integer.toString(configuration.globalToken);
        if (configuration.certificate != null || configuration.certBundle != null) {
            jsonConfiguration.vpInfo = new VpInfo();
            jsonConfiguration.vpInfo.CERTIFICATE = configuration.certificate;
            jsonConfiguration.vpInfo.CERTBUNDLE = configuration.certBundle;
        }
        // Created even when both arrays are null; the output then carries FeatureKeys' initialiser
        // defaults, e.g. FK_ALLOW_CALL_BLOCK true and FK_CLIENT_DEBUG_FILTER 31.
        jsonConfiguration.featureKeys = new FeatureKeys();
        if (configuration.featureKeys != null) {
            jsonConfiguration.featureKeys.FK_REPORT_LOCATION = configuration.featureKeys[0];
            jsonConfiguration.featureKeys.FK_SHOW_MAP = configuration.featureKeys[1];
            jsonConfiguration.featureKeys.FK_ALLOW_USER_DEACTIVATE = configuration.featureKeys[2];
            jsonConfiguration.featureKeys.FK_ALLOW_LM_CONTACTS = configuration.featureKeys[3];
            jsonConfiguration.featureKeys.FK_ALLOW_LM_GROUPS = configuration.featureKeys[4];
            jsonConfiguration.featureKeys.FK_MESSAGING = configuration.featureKeys[7];
            jsonConfiguration.featureKeys.FK_ALLOW_LOCATION_DISABLE = configuration.featureKeys[9];
            jsonConfiguration.featureKeys.FK_FORCE_DUTY_MODE = configuration.featureKeys[10];
            jsonConfiguration.featureKeys.FK_SHOW_CONTACTS = configuration.featureKeys[11];
            jsonConfiguration.featureKeys.FK_SHOW_GROUPS = configuration.featureKeys[12];
            jsonConfiguration.featureKeys.FK_SHOW_RECENT = configuration.featureKeys[13];
            jsonConfiguration.featureKeys.FK_SHOW_SETTINGS = configuration.featureKeys[14];
            jsonConfiguration.featureKeys.FK_ALLOW_REFRESH = configuration.featureKeys[17];
            jsonConfiguration.featureKeys.FK_ALLOW_DND = configuration.featureKeys[18];
            jsonConfiguration.featureKeys.FK_LOC_TRACKING_ENABLED = configuration.featureKeys[19];
            jsonConfiguration.featureKeys.FK_SEND_DEBUG_LOG = configuration.featureKeys[21];
            // Slot 22 is written whenever the array exists, so the output has an explicit
            // FK_ALLOW_CALL_BLOCK and a later String parse uses it instead of copying the DND
            // flag.
            jsonConfiguration.featureKeys.FK_ALLOW_CALL_BLOCK = configuration.featureKeys[22];
            jsonConfiguration.featureKeys.FK_SHOW_CHANNELS = configuration.featureKeys[23];
            jsonConfiguration.featureKeys.FK_SINGLE_CHANNEL_ISOLATION = configuration.featureKeys[24];
            jsonConfiguration.featureKeys.FK_DEFAULT_CALLEE_AUTO_SELECT = configuration.featureKeys[25];
            jsonConfiguration.featureKeys.FK_REPORT_LOCATION_CALL = configuration.featureKeys[26];
            jsonConfiguration.featureKeys.FK_REPORT_LOCATION_IDLE_PERIODIC = configuration.featureKeys[27];
            jsonConfiguration.featureKeys.FK_ALLOW_GROUP_MESSAGE_BLOCK = configuration.featureKeys[28];
            jsonConfiguration.featureKeys.FK_REQUEST_TO_TALK = configuration.featureKeys[29];
            jsonConfiguration.featureKeys.FK_SINGLE_CALL_TX_SELECT = configuration.featureKeys[30];
            jsonConfiguration.featureKeys.FK_ZONES = configuration.featureKeys[31];
            jsonConfiguration.featureKeys.FK_ZONES_AUTO_BLOCK = configuration.featureKeys[32];
        }
        if (configuration.featureKeyInts != null) {
            jsonConfiguration.featureKeys.FK_DEFAULT_VIEW = configuration.featureKeyInts[0];
            jsonConfiguration.featureKeys.FK_LOC_TRACKING_SAMPLE_PERIOD = configuration.featureKeyInts[1];
            jsonConfiguration.featureKeys.FK_LOC_TRACKING_REPORT_PERIOD = configuration.featureKeyInts[2];
            jsonConfiguration.featureKeys.FK_MESSAGE_PURGE_TIME = configuration.featureKeyInts[4];
            jsonConfiguration.featureKeys.FK_CLIENT_DEBUG_FILTER = configuration.featureKeyInts[5];
            jsonConfiguration.featureKeys.FK_CLIENT_SIDE_RECORDING = configuration.featureKeyInts[6];
        }
        // Unlike featureKeys, the settings are read without a null check on the Configuration
        // side; each is passed to a parameter constructor.
        jsonConfiguration.settingsInfo = new SettingsInfo();
        jsonConfiguration.settingsInfo.showAppOnPtt = new BooleanParameter(configuration.showAppOnPtt);
        jsonConfiguration.settingsInfo.startOnPowerUp = new BooleanParameter(configuration.startOnPowerUp);
        jsonConfiguration.settingsInfo.foregroundAppOnFlip = new BooleanParameter(configuration.foregroundAppOnFlip);
        jsonConfiguration.settingsInfo.closeOnFlip = new BooleanParameter(configuration.closeOnFlip);
        jsonConfiguration.settingsInfo.startCallWithSpeaker = new BooleanParameter(configuration.startCallWithSpeaker);
        jsonConfiguration.settingsInfo.allowBluetooth = new BooleanParameter(configuration.allowBluetooth);
        jsonConfiguration.settingsInfo.activateDndInSilentMode =
                new BooleanParameter(configuration.activateDndInSilentMode);
        jsonConfiguration.settingsInfo.activateDndInVibrateMode =
                new BooleanParameter(configuration.activateDndInVibrateMode);
        jsonConfiguration.settingsInfo.alertCallRingTime = new IntParameter(configuration.alertCallRingTime);
        jsonConfiguration.settingsInfo.missedCallEndlessAlert =
                new BooleanParameter(configuration.missedCallEndlessAlert);
        jsonConfiguration.settingsInfo.callPriority = new IntParameter(configuration.callPriority);
        jsonConfiguration.settingsInfo.foregroundAppOnIncomingCall =
                new BooleanParameter(configuration.foregroundAppOnIncomingCall);
        jsonConfiguration.settingsInfo.enableSurveillanceCall =
                new BooleanParameter(configuration.enableSurveillanceCall);
        jsonConfiguration.settingsInfo.surveillanceCallBrightness =
                new IntParameter(configuration.surveillanceCallBrightness);
        jsonConfiguration.settingsInfo.disableSoftPtt = new BooleanParameter(configuration.disableSoftPtt);
        jsonConfiguration.settingsInfo.displayName = new IntParameter(configuration.displayName);
        jsonConfiguration.settingsInfo.defaultCalleeType = new IntParameter(configuration.defaultCalleeType);
        jsonConfiguration.settingsInfo.defaultCalleeId = new IntParameter(configuration.defaultCalleeId);
        jsonConfiguration.settingsInfo.appSwitcher = new StringParameter(configuration.appSwitcher);
        jsonConfiguration.settingsInfo.requestToTalkTarget = new StringParameter(configuration.requestToTalkTarget);
        jsonConfiguration.settingsInfo.bluetoothAlwaysOn = new BooleanParameter(configuration.bluetoothAlwaysOn);
        jsonConfiguration.settingsInfo.allowedScreenOrientations =
                new IntParameter(configuration.allowedScreenOrientations);
        jsonConfiguration.settingsInfo.lockSplitScreenSlider =
                new BooleanParameter(configuration.lockSplitScreenSlider);
        jsonConfiguration.settingsInfo.dwellTimer = new IntParameter(configuration.dwellTimer);
        jsonConfiguration.settingsInfo.blockPttStartWhenInBackground =
                new BooleanParameter(configuration.blockPttStartWhenInBackground);
        jsonConfiguration.settingsInfo.enablePushToReady = new BooleanParameter(configuration.enablePushToReady);
        jsonConfiguration.settingsInfo.idlePingTimeout = new IntParameter(configuration.idlePingTimeout);
        jsonConfiguration.settingsInfo.satellitePrimingTimeout =
                new IntParameter(configuration.satellitePrimingTimeout);
        // All four sound profiles are wrapped here, including the two emergency ones that parsing
        // sets only when present.
        jsonConfiguration.settingsInfo.defaultSoundProfile = new SoundProfile(configuration.defaultSoundProfile);
        jsonConfiguration.settingsInfo.headsetSoundProfile = new SoundProfile(configuration.headsetSoundProfile);
        jsonConfiguration.settingsInfo.emergencyInitiatorSoundProfile =
                new SoundProfile(configuration.emergencyInitiatorSoundProfile);
        jsonConfiguration.settingsInfo.emergencyReceiverSoundProfile =
                new SoundProfile(configuration.emergencyReceiverSoundProfile);
        // Assigned even when null; Gson then leaves messageTemplates out of the text.
        jsonConfiguration.messageTemplates = configuration.messageTemplates;
        if (configuration.provisionInfo != null) {
            jsonConfiguration.provisionInfo = new ProvisionInfo();
            jsonConfiguration.provisionInfo.configUrl = configuration.provisionInfo.configUrl;
            jsonConfiguration.provisionInfo.deviceToken = configuration.provisionInfo.deviceToken;
        }
        if (configuration.oauthConfig != null) {
            jsonConfiguration.oauthConfig = new OauthConfig();
            jsonConfiguration.oauthConfig.oauthUrl = configuration.oauthConfig.oauthUrl;
            jsonConfiguration.oauthConfig.accessUrl = configuration.oauthConfig.accessUrl;
            jsonConfiguration.oauthConfig.configUrl = configuration.oauthConfig.configUrl;
        }
        // Shared with the Configuration rather than copied, as is callTimers below.
        jsonConfiguration.qosInfo = configuration.qosInfo;
        // emergencyCall is attached to the settingsInfo built above, and its parameters are the
        // Configuration's own objects, not copies.
        if (configuration.emergencyCall != null) {
            jsonConfiguration.settingsInfo.emergencyCall = new EmergencyCall();
            jsonConfiguration.settingsInfo.emergencyCall.groupId = configuration.emergencyCall.groupId;
            jsonConfiguration.settingsInfo.emergencyCall.holdTimeStart =
                    configuration.emergencyCall.holdTimeStart;
            jsonConfiguration.settingsInfo.emergencyCall.holdTimeCancel =
                    configuration.emergencyCall.holdTimeCancel;
            jsonConfiguration.settingsInfo.emergencyCall.initiateCall =
                    configuration.emergencyCall.initiateCall;
        }
        jsonConfiguration.callTimers = configuration.callTimers;
        return jsonConfiguration;
    }
}
