/*
 * Holds one user's client settings: account and server fields, nested groups for provisioning,
 * OAuth, emergency calls and QoS, a set of versioned display and call settings, four sound
 * profiles and two feature-key arrays. Most settings are wrapped in Parameter subclasses, which
 * carry a version number and a show flag next to the value. The constructor gives the top-level
 * settings and the four sound profiles version 0 defaults. copyWithVersionCompare merges another
 * Configuration into this one. Plain fields are overwritten, while each versioned setting is
 * replaced only when the incoming version is strictly higher. isValid then checks that the fields
 * needed to reach the server are filled in.
 */
package com.milalia.eptt.core.common;

public final class Configuration {

    /**
     * Headset type codes 0 to 5, kept in SoundProfile.headsetType.use; every profile built by the
     * constructor starts at HEADSET_TYPE_NONE.
     */
    public static final int HEADSET_TYPE_TOGGLE = 0;
    public static final int HEADSET_TYPE_TWO_PULSE = 1;
    public static final int HEADSET_TYPE_DELAY = 2;
    public static final int HEADSET_TYPE_BLUETOOTH_SPP = 3;
    public static final int HEADSET_TYPE_BLUETOOTH_LE = 4;
    public static final int HEADSET_TYPE_NONE = 5;

    /**
     * Codes for newMessageAlert.use; the constructor starts it at NEW_MESSAGE_ALERT_DEFAULT.
     */
    public static final int NEW_MESSAGE_ALERT_DEFAULT = 0;
    public static final int NEW_MESSAGE_ALERT_ESCHAT = 1;
    public static final int NEW_MESSAGE_ALERT_CUSTOM = 2;

    /**
     * Codes for callPriority.use; the constructor starts it at CALL_PRIORITY_VOICE, value 2.
     */
    public static final int CALL_PRIORITY_NONE = 0;
    public static final int CALL_PRIORITY_PTT = 1;
    public static final int CALL_PRIORITY_VOICE = 2;
    public static final int CALL_PRIORITY_CURRENT = 3;

    /**
     * Codes for displayName.use; it defaults to DISPLAY_NAME_USERNAME, and that parameter starts
     * with show false.
     */
    public static final int DISPLAY_NAME_USERNAME = 0;
    public static final int DISPLAY_NAME_FIRST_SPACE_LAST = 1;
    public static final int DISPLAY_NAME_LAST_COMMA_FIRST = 2;
    public static final int DISPLAY_NAME_LAST_ONLY = 3;
    public static final int DISPLAY_NAME_FIRST_ONLY = 4;

    public static final int EMERGENCY_CALL_VISUAL_ELEMENT_NONE = 0;
    public static final int EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR = 1;
    public static final int EMERGENCY_CALL_VISUAL_ELEMENT_BACKGROUND = 2;

    /**
     * These orientation codes start at 1 rather than 0; allowedScreenOrientations defaults to the
     * portrait code.
     */
    public static final int ALLOWED_SCREEN_ORIENTATION_PORTRAIT = 1;
    public static final int ALLOWED_SCREEN_ORIENTATION_LANDSCAPE = 2;

    /**
     * The account, server, token and certificate fields below are plain values.
     * copyWithVersionCompare overwrites them from the source without any version check, even when
     * the source holds null or 0.
     */
    public String username;
    public int userId;
    public String password;
    public String encoding = "iso-latin-1"; // default encoding
    public String firstname;
    public String lastname;
    public int departmentId;
    public String department;
    public String customer;
    /**
     * isValid(true, ...) requires this and globalToken to be above 0; 0 or a negative value fails.
     */
    public int userToken;
    public String serverName;
    /**
     * Copied together with serverName in a merge, but isValid does not check it.
     */
    public String serverNameB;
    /**
     * isValid rejects 0 here; it does no range check beyond that, so a negative value passes.
     */
    public int serverPort;
    public String serverUrl;
    /**
     * Unlike the other URLs, a merge keeps the current listUrl when the source holds null. The
     * constructor gives it a non-null starting value.
     */
    public String listUrl;
    public String configUrl;
    public String customTileUrl;
    public String mapViewUrl;
    public int protocolVersion;
    public int configUpdaterVersion;
    public int globalToken;
    /**
     * Both start null, and a merge overwrites them with the source's values, including null.
     */
    public String certificate = null;
    public String certBundle = null;

    /**
     * Pair of provisioning strings. provisionInfo starts null, and copyWithVersionCompare neither
     * creates nor copies it.
     */
    public static class ProvisionInfo {
        public String configUrl = null;
        public String deviceToken = null;
    }

    public ProvisionInfo provisionInfo = null;

    /**
     * When the source has an OauthConfig, a merge replaces oauthConfig with a new object holding
     * the source's three strings. When the source's is null, the current object stays in place.
     */
    public static class OauthConfig {
        public String oauthUrl = null;
        public String accessUrl = null;
        public String configUrl = null;
    }

    public OauthConfig oauthConfig = null;

    /**
     * Every field is versioned and starts at version 0, so in a merge only incoming values of
     * version 1 or more replace them. holdTimeStart and holdTimeCancel both default to 3000 and
     * initiateCall to true.
     */
    public static final class EmergencyCall {
        public IntParameter groupId = new IntParameter(0, false, 0);
        public StringParameter groupName = new StringParameter(0, false, "");
        public IntParameter holdTimeStart = new IntParameter(0, false, 3000);
        public IntParameter holdTimeCancel = new IntParameter(0, false, 3000);
        public BooleanParameter initiateCall = new BooleanParameter(0, false, true);
    }

    /**
     * Null until a merge brings one in; a merge whose source has none sets this back to null.
     */
    public EmergencyCall emergencyCall = null;

    /**
     * Plain values that a merge copies wholesale, with no version compare; jitterBufferDuration
     * defaults to 320.
     */
    public static final class QosInfo {
        public int signalingToS = 0;
        public int voiceToS = 0;
        public int jitterBufferDuration = 320;
    }

    /**
     * Null until a merge brings one in; a source without QoS data leaves the current object
     * untouched.
     */
    public QosInfo qosInfo = null;

    /**
     * The constructor creates each of these versioned settings, and copyWithVersionCompare updates
     * them in place rather than reassigning them. Any code holding a reference to one of these
     * objects therefore sees merged changes.
     */
    public BooleanParameter showAppOnPtt;
    public BooleanParameter startOnPowerUp;
    public BooleanParameter foregroundAppOnFlip;
    public BooleanParameter closeOnFlip;
    public BooleanParameter hideTabsInCall;
    public BooleanParameter wholeScreenAsPtt;
    public BooleanParameter startCallWithSpeaker;
    public BooleanParameter allowBluetooth;
    public BooleanParameter activateDndInSilentMode;
    public BooleanParameter activateDndInVibrateMode;
    public IntParameter alertCallRingTime;
    public BooleanParameter missedCallEndlessAlert;
    public IntParameter callPriority;
    public BooleanParameter foregroundAppOnIncomingCall;
    public BooleanParameter pttToggle;
    public BooleanParameter enableSurveillanceCall;
    public IntParameter surveillanceCallBrightness;
    public IntParameter newMessageAlert;
    public IntParameter newMessageAlertTime;
    public BooleanParameter notifyForAllMissedCalls;
    public BooleanParameter notifyForAllNewMessages;
    public BooleanParameter disableSoftPtt;
    public IntParameter displayName;
    public StringParameter defaultCallee;
    public IntParameter defaultCalleeType;
    public IntParameter defaultCalleeId;
    public StringParameter appSwitcher;
    public BooleanParameter hideTabs;
    public StringParameter requestToTalkTarget;
    public BooleanParameter bluetoothAlwaysOn;
    public IntParameter allowedScreenOrientations;
    public BooleanParameter lockSplitScreenSlider;

    /**
     * A merge with a non-null source array builds a new array of the same length and copies the
     * String references into it. A null source array keeps the current one.
     */
    public String[] messageTemplates = null;

    public static final class SoundProfile {
        /**
         * Leaves every parameter field null. The Configuration constructor assigns them one by
         * one, and they must be non-null before copyWithVersionCompare calls methods on them.
         */
        SoundProfile() { }

        /**
         * Makes a deep copy: each parameter is a new object, so later changes to p's parameters do
         * not reach this profile. A null parameter in p becomes one with version 0, show false,
         * and use false or 0. p itself must not be null.
         */
        public SoundProfile(final SoundProfile p) {
            show = p.show;
            callVolume = new IntParameter(p.callVolume);
            ringOnIncomingCall = new BooleanParameter(p.ringOnIncomingCall);
            vibrateOnIncomingCall = new BooleanParameter(p.vibrateOnIncomingCall);
            toneGain = new IntParameter(p.toneGain);
            playGrantTone = new BooleanParameter(p.playGrantTone);
            vibrateOnGrant = new BooleanParameter(p.vibrateOnGrant);
            playTakenTone = new BooleanParameter(p.playTakenTone);
            playIdleTone = new BooleanParameter(p.playIdleTone);
            playDenyTone = new BooleanParameter(p.playDenyTone);
            playRevokeTone = new BooleanParameter(p.playRevokeTone);
            playCallLostTone = new BooleanParameter(p.playCallLostTone);
            playBusyBonk = new BooleanParameter(p.playBusyBonk);
            headsetType = new IntParameter(p.headsetType);
            wakeLock = new BooleanParameter(p.wakeLock);

            coloredElement = new IntParameter(p.coloredElement);
            flashVisualElement = new BooleanParameter(p.flashVisualElement);
            blinkLed = new BooleanParameter(p.blinkLed);
            blankScreen = new BooleanParameter(p.blankScreen);
            volumeBoost = new IntParameter(p.volumeBoost);
        }

        /**
         * A plain flag; merges copy it outright, without a version compare.
         */
        public boolean show;
        public IntParameter callVolume;
        public BooleanParameter ringOnIncomingCall;
        public BooleanParameter vibrateOnIncomingCall;
        public IntParameter toneGain;
        public BooleanParameter playGrantTone;
        public BooleanParameter vibrateOnGrant;
        public BooleanParameter playTakenTone;
        public BooleanParameter playIdleTone;
        public BooleanParameter playDenyTone;
        public BooleanParameter playRevokeTone;
        public BooleanParameter playCallLostTone;
        public BooleanParameter playBusyBonk;
        public IntParameter headsetType;
        public BooleanParameter wakeLock;

        public IntParameter coloredElement;
        public BooleanParameter flashVisualElement;
        public BooleanParameter blinkLed;
        public BooleanParameter blankScreen;
        public IntParameter volumeBoost;

        /**
         * Renders one line per field in the form name: version / show / use, for example
         * callVolume: 0 / true / 25 for the constructor's default profile.
         */
        @Override
        public String toString() {
            StringBuilder builder = new StringBuilder();
            builder.append("Show: ").append(show).append("\n");
            builder.append("callVolume: ").append(callVolume).append("\n");
            builder.append("ringOnIncomingCall: ").append(ringOnIncomingCall).append("\n");
            builder.append("vibrateOnIncomingCall: ").append(vibrateOnIncomingCall).append("\n");
            builder.append("toneGain: ").append(toneGain).append("\n");
            builder.append("playGrantTone: ").append(playGrantTone).append("\n");
            builder.append("vibrateOnGrant: ").append(vibrateOnGrant).append("\n");
            builder.append("playTakenTone: ").append(playTakenTone).append("\n");
            builder.append("playIdleTone: ").append(playIdleTone).append("\n");
            builder.append("playDenyTone: ").append(playDenyTone).append("\n");
            builder.append("playRevokeTone: ").append(playRevokeTone).append("\n");
            builder.append("playCallLostTone: ").append(playCallLostTone).append("\n");
            builder.append("playBusyBonk: ").append(playBusyBonk).append("\n");
            builder.append("headsetType: ").append(headsetType).append("\n");
            builder.append("wakeLock: ").append(wakeLock).append("\n");

            builder.append("coloredElement: ").append(coloredElement).append("\n");
            builder.append("flashVisualElement: ").append(flashVisualElement).append("\n");
            builder.append("blinkLed: ").append(blinkLed).append("\n");
            builder.append("blankScreen: ").append(blankScreen).append("\n");
            builder.append("volumeBoost: ").append(volumeBoost).append("\n");

            return builder.toString();
        }

        /**
         * Merges field by field. show is taken outright, and each parameter is replaced only when
         * p's copy has a strictly higher version. p must not be null, and neither may this
         * profile's own parameters, because their methods are called directly. A null parameter
         * inside p is skipped by the parameter's own null check.
         */
        public void copyWithVersionCompare(final SoundProfile p) {
            show = p.show;
            callVolume.copyWithVersionCompare(p.callVolume);
            ringOnIncomingCall.copyWithVersionCompare(p.ringOnIncomingCall);
            vibrateOnIncomingCall.copyWithVersionCompare(p.vibrateOnIncomingCall);
            toneGain.copyWithVersionCompare(p.toneGain);
            playGrantTone.copyWithVersionCompare(p.playGrantTone);
            vibrateOnGrant.copyWithVersionCompare(p.vibrateOnGrant);
            playTakenTone.copyWithVersionCompare(p.playTakenTone);
            playIdleTone.copyWithVersionCompare(p.playIdleTone);
            playDenyTone.copyWithVersionCompare(p.playDenyTone);
            playRevokeTone.copyWithVersionCompare(p.playRevokeTone);
            playCallLostTone.copyWithVersionCompare(p.playCallLostTone);
            playBusyBonk.copyWithVersionCompare(p.playBusyBonk);
            headsetType.copyWithVersionCompare(p.headsetType);
            wakeLock.copyWithVersionCompare(p.wakeLock);

            coloredElement.copyWithVersionCompare(p.coloredElement);
            flashVisualElement.copyWithVersionCompare(p.flashVisualElement);
            blinkLed.copyWithVersionCompare(p.blinkLed);
            blankScreen.copyWithVersionCompare(p.blankScreen);
            volumeBoost.copyWithVersionCompare(p.volumeBoost);
        }
    }

    /**
     * The constructor builds all four profiles with the same values, with two exceptions.
     * headsetSoundProfile uses toneGain 50 instead of 100, and both emergency profiles set
     * playCallLostTone to true.
     */
    public SoundProfile defaultSoundProfile;
    public SoundProfile headsetSoundProfile;
    public SoundProfile emergencyInitiatorSoundProfile;
    public SoundProfile emergencyReceiverSoundProfile;

    /**
     * Base of the versioned settings. version decides which value wins during a merge, and show is
     * a flag carried alongside the value.
     */
    public static class Parameter {
        /**
         * With a null argument the fields keep Java defaults, version 0 and show false, instead of
         * the call throwing.
         */
        public Parameter(final Parameter parameter) {
            if (parameter != null) {
                version = parameter.version;
                show = parameter.show;
            }
        }

        public Parameter(final int version, final boolean show) {
            this.version = version;
            this.show = show;
        }

        public int version;
        public boolean show;

        /**
         * Gives version / show, for example 0 / true; the subclasses append / use to this.
         */
        @Override
        public String toString() {
            return "" + version + " / " + show;
        }
    }

    public static class BooleanParameter extends Parameter {
        public BooleanParameter(final BooleanParameter parameter) {
            super(parameter);
            if (parameter != null) {
                use = parameter.use;
            }
        }

        public BooleanParameter(final int version, final boolean show, final boolean use) {
            super(version, show);
            this.use = use;
        }

        public boolean use;

        @Override
        public String toString() {
            return super.toString() + " / " + use;
        }

        /**
         * Replaces all three fields only when parameter.version is strictly greater. With local
         * version 0 and incoming version 2, the values are copied; with equal versions the local
         * values are kept, so a tie favours the receiver. A null argument changes nothing.
         */
        public void copyWithVersionCompare(final BooleanParameter parameter) {
            if (parameter != null && parameter.version > version) {
                version = parameter.version;
                show = parameter.show;
                use = parameter.use;
            }
        }
    }

    public static class IntParameter extends Parameter {
        public IntParameter(final IntParameter parameter) {
            super(parameter);
            if (parameter != null) {
                use = parameter.use;
            }
        }

        public IntParameter(final int version, final boolean show, final int use) {
            super(version, show);
            this.use = use;
        }

        public int use;

        @Override
        public String toString() {
            return super.toString() + " / " + use;
        }

        /**
         * Same strict rule as the boolean form. For example, local version 3 with use 25 against
         * incoming version 3 with use 40 keeps 25, while incoming version 4 gives 40.
         */
        public void copyWithVersionCompare(final IntParameter parameter) {
            if (parameter != null && parameter.version > version) {
                version = parameter.version;
                show = parameter.show;
                use = parameter.use;
            }
        }
    }

    public static class StringParameter extends Parameter {
        public StringParameter(final StringParameter parameter) {
            super(parameter);
            if (parameter != null) {
                use = parameter.use;
            }
        }

        public StringParameter(final int version, final boolean show, final String use) {
            super(version, show);
            this.use = use;
        }

        public String use;

        @Override
        public String toString() {
            return super.toString() + " / " + use;
        }

        /**
         * Same strict version rule; the String reference is assigned, and both parameters then
         * point to the same String.
         */
        public void copyWithVersionCompare(final StringParameter parameter) {
            if (parameter != null && parameter.version > version) {
                version = parameter.version;
                show = parameter.show;
                use = parameter.use;
            }
        }
    }

    /**
     * Fixed-size arrays. copyWithVersionCompare copies exactly 22 and 6 entries, so the arrays of
     * both this object and the source must hold at least that many.
     */
    public boolean featureKeys[] = null;
    public int featureKeyInts[] = null;

    public Configuration() {
        // Indices 8 and 20 are not assigned and stay at Java's default of false.
        featureKeys = new boolean[22];
        featureKeys[0] = true;
        featureKeys[1] = true;
        featureKeys[2] = true;
        featureKeys[3] = true;
        featureKeys[4] = true;
        featureKeys[5] = false;
        featureKeys[6] = false;
        featureKeys[7] = true;
        featureKeys[9] = false;
        featureKeys[10] = false;
        featureKeys[11] = true;
        featureKeys[12] = true;
        featureKeys[13] = true;
        featureKeys[14] = true;
        featureKeys[15] = false;
        featureKeys[16] = false;
        featureKeys[17] = true;
        featureKeys[18] = true;
        featureKeys[19] = false;
        featureKeys[21] = false;

        // Index 3 is not assigned and stays at 0.
        featureKeyInts = new int[6];
        featureKeyInts[0] = 0;
        featureKeyInts[1] = 255;
        featureKeyInts[2] = 10;
        featureKeyInts[4] = 0;
        featureKeyInts[5] = 31;

        // Every top-level setting starts at version 0, so in a merge any incoming value with a
        // positive version replaces it. The second argument sets show and the third sets the
        // starting value.
        showAppOnPtt = new BooleanParameter(0, true, true);
        startOnPowerUp = new BooleanParameter(0, false, true);
        foregroundAppOnFlip = new BooleanParameter(0, true, true);
        closeOnFlip = new BooleanParameter(0, true, false);
        hideTabsInCall = new BooleanParameter(0, true, false);
        wholeScreenAsPtt = new BooleanParameter(0, true, false);
        startCallWithSpeaker = new BooleanParameter(0, true, true);
        allowBluetooth = new BooleanParameter(0, true, false);
        activateDndInSilentMode = new BooleanParameter(0, true, false);
        activateDndInVibrateMode = new BooleanParameter(0, true, false);
        alertCallRingTime = new IntParameter(0, true, 30);
        missedCallEndlessAlert = new BooleanParameter(0, true, false);
        callPriority = new IntParameter(0, true, CALL_PRIORITY_VOICE);
        foregroundAppOnIncomingCall = new BooleanParameter(0, true, true);
        pttToggle = new BooleanParameter(0, true, false);
        enableSurveillanceCall = new BooleanParameter(0, true, false);
        surveillanceCallBrightness = new IntParameter(0, true, 50);
        newMessageAlert = new IntParameter(0, true, NEW_MESSAGE_ALERT_DEFAULT);
        newMessageAlertTime = new IntParameter(0, true, 1);
        notifyForAllMissedCalls = new BooleanParameter(0, true, true);
        notifyForAllNewMessages = new BooleanParameter(0, true, true);
        disableSoftPtt = new BooleanParameter(0, true, false);
        // displayName, appSwitcher and requestToTalkTarget start with show false, unlike their
        // neighbours.
        displayName = new IntParameter(0, false, DISPLAY_NAME_USERNAME);
        defaultCallee = new StringParameter(0, true, "");
        defaultCalleeType = new IntParameter(0, true, 0);
        defaultCalleeId = new IntParameter(0, true, 0);
        appSwitcher = new StringParameter(0, false, "");
        hideTabs = new BooleanParameter(0, true, false);
        requestToTalkTarget = new StringParameter(0, false, "");
        bluetoothAlwaysOn = new BooleanParameter(0, true, false);
        allowedScreenOrientations = new IntParameter(0, true, ALLOWED_SCREEN_ORIENTATION_PORTRAIT);
        lockSplitScreenSlider = new BooleanParameter(0, true, true);


        // Each profile is made with the no-argument constructor and then has every parameter
        // assigned. SoundProfile.copyWithVersionCompare relies on this, because it calls methods
        // on these fields.
        defaultSoundProfile = new SoundProfile();
        defaultSoundProfile.show = true;
        defaultSoundProfile.callVolume = new IntParameter(0, true, 25);
        defaultSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
        defaultSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        defaultSoundProfile.toneGain = new IntParameter(0, true, 100);
        defaultSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        defaultSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        defaultSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        defaultSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        defaultSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        defaultSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        defaultSoundProfile.playCallLostTone = new BooleanParameter(0, true, false);
        defaultSoundProfile.playBusyBonk = new BooleanParameter(0, true, false);
        defaultSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_NONE);
        defaultSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        // The four visual fields from here start with show false; volumeBoost after them is back
        // to show true.
        defaultSoundProfile.coloredElement = new IntParameter(0, false, 1);
        defaultSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
        defaultSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        defaultSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        defaultSoundProfile.volumeBoost = new IntParameter(0, true, 0);

        headsetSoundProfile = new SoundProfile();
        headsetSoundProfile.show = true;
        headsetSoundProfile.callVolume = new IntParameter(0, true, 25);
        headsetSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
        headsetSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        // The only difference from the default profile: toneGain 50 instead of 100.
        headsetSoundProfile.toneGain = new IntParameter(0, true, 50);
        headsetSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        headsetSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        headsetSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        headsetSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        headsetSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        headsetSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        headsetSoundProfile.playCallLostTone = new BooleanParameter(0, true, false);
        headsetSoundProfile.playBusyBonk = new BooleanParameter(0, true, false);
        headsetSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_NONE);
        headsetSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        headsetSoundProfile.coloredElement = new IntParameter(0, false, 1);
        headsetSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
        headsetSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        headsetSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        headsetSoundProfile.volumeBoost = new IntParameter(0, true, 0);

        emergencyInitiatorSoundProfile = new SoundProfile();
        emergencyInitiatorSoundProfile.show = true;
        emergencyInitiatorSoundProfile.callVolume = new IntParameter(0, true, 25);
        emergencyInitiatorSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        emergencyInitiatorSoundProfile.toneGain = new IntParameter(0, true, 100);
        emergencyInitiatorSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        emergencyInitiatorSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        emergencyInitiatorSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        emergencyInitiatorSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        // Both emergency profiles differ from the default only here, with playCallLostTone true.
        emergencyInitiatorSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.playBusyBonk = new BooleanParameter(0, true, false);
        emergencyInitiatorSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_NONE);
        emergencyInitiatorSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.coloredElement = new IntParameter(0, false, 1);
        emergencyInitiatorSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
        emergencyInitiatorSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        emergencyInitiatorSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        emergencyInitiatorSoundProfile.volumeBoost = new IntParameter(0, true, 0);

        emergencyReceiverSoundProfile = new SoundProfile();
        emergencyReceiverSoundProfile.show = true;
        emergencyReceiverSoundProfile.callVolume = new IntParameter(0, true, 25);
        emergencyReceiverSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        emergencyReceiverSoundProfile.toneGain = new IntParameter(0, true, 100);
        emergencyReceiverSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        emergencyReceiverSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        emergencyReceiverSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        emergencyReceiverSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.playBusyBonk = new BooleanParameter(0, true, false);
        emergencyReceiverSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_NONE);
        emergencyReceiverSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.coloredElement = new IntParameter(0, false, 1);
        emergencyReceiverSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
        emergencyReceiverSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        emergencyReceiverSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        emergencyReceiverSoundProfile.volumeBoost = new IntParameter(0, true, 0);

        // A non-null starting value. A later merge whose source holds a null listUrl keeps this
        // value.
        listUrl = "HACK";
    }

    /**
     * Merges c into this object in place. Identity, server, token and certificate fields are
     * overwritten outright, while each versioned setting follows the strict higher-version rule. c
     * must not be null, and its feature-key arrays and four sound profiles must not be null
     * either, because they are read directly.
     */
    public void copyWithVersionCompare(final Configuration c) {
        encoding = c.encoding;
        username = c.username;
        userId = c.userId;
        password = c.password;
        firstname = c.firstname;
        lastname = c.lastname;
        departmentId = c.departmentId;
        department = c.department;
        customer = c.customer;
        userToken = c.userToken;
        serverName = c.serverName;
        serverNameB = c.serverNameB;
        serverPort = c.serverPort;

        serverUrl = c.serverUrl;
        // Only a non-null listUrl replaces the current one.
        if (c.listUrl != null)
            listUrl = c.listUrl;
        configUrl = c.configUrl;

        customTileUrl = c.customTileUrl;
        mapViewUrl = c.mapViewUrl;
        protocolVersion = c.protocolVersion;
        configUpdaterVersion = c.configUpdaterVersion;
        globalToken = c.globalToken;

        certificate = c.certificate;
        certBundle = c.certBundle;

        // Copied element by element into the existing arrays, so anyone holding these array
        // references sees the new values.
        for (int i = 0 ; i < 22 ; ++i)
            featureKeys[i] = c.featureKeys[i];
        for (int i = 0 ; i < 6 ; ++i)
            featureKeyInts[i] = c.featureKeyInts[i];

        // When c has no OAuth block, the current one is kept rather than cleared.
        if (c.oauthConfig != null) {
            oauthConfig = new OauthConfig();
            oauthConfig.oauthUrl = c.oauthConfig.oauthUrl;
            oauthConfig.accessUrl = c.oauthConfig.accessUrl;
            oauthConfig.configUrl = c.oauthConfig.configUrl;
        }

        showAppOnPtt.copyWithVersionCompare(c.showAppOnPtt);
        startOnPowerUp.copyWithVersionCompare(c.startOnPowerUp);
        foregroundAppOnFlip.copyWithVersionCompare(c.foregroundAppOnFlip);
        closeOnFlip.copyWithVersionCompare(c.closeOnFlip);
        hideTabsInCall.copyWithVersionCompare(c.hideTabsInCall);
        wholeScreenAsPtt.copyWithVersionCompare(c.wholeScreenAsPtt);
        startCallWithSpeaker.copyWithVersionCompare(c.startCallWithSpeaker);
        allowBluetooth.copyWithVersionCompare(c.allowBluetooth);
        activateDndInSilentMode.copyWithVersionCompare(c.activateDndInSilentMode);
        activateDndInVibrateMode.copyWithVersionCompare(c.activateDndInVibrateMode);
        alertCallRingTime.copyWithVersionCompare(c.alertCallRingTime);
        missedCallEndlessAlert.copyWithVersionCompare(c.missedCallEndlessAlert);
        callPriority.copyWithVersionCompare(c.callPriority);
        foregroundAppOnIncomingCall.copyWithVersionCompare(c.foregroundAppOnIncomingCall);
        pttToggle.copyWithVersionCompare(c.pttToggle);
        enableSurveillanceCall.copyWithVersionCompare(c.enableSurveillanceCall);
        surveillanceCallBrightness.copyWithVersionCompare(c.surveillanceCallBrightness);
        newMessageAlert.copyWithVersionCompare(c.newMessageAlert);
        newMessageAlertTime.copyWithVersionCompare(c.newMessageAlertTime);
        notifyForAllMissedCalls.copyWithVersionCompare(c.notifyForAllMissedCalls);
        notifyForAllNewMessages.copyWithVersionCompare(c.notifyForAllNewMessages);
        disableSoftPtt.copyWithVersionCompare(c.disableSoftPtt);
        displayName.copyWithVersionCompare(c.displayName);
        defaultCallee.copyWithVersionCompare(c.defaultCallee);
        defaultCalleeType.copyWithVersionCompare(c.defaultCalleeType);
        defaultCalleeId.copyWithVersionCompare(c.defaultCalleeId);
        appSwitcher.copyWithVersionCompare(c.appSwitcher);
        hideTabs.copyWithVersionCompare(c.hideTabs);
        requestToTalkTarget.copyWithVersionCompare(c.requestToTalkTarget);
        bluetoothAlwaysOn.copyWithVersionCompare(c.bluetoothAlwaysOn);
        allowedScreenOrientations.copyWithVersionCompare(c.allowedScreenOrientations);
        lockSplitScreenSlider.copyWithVersionCompare(c.lockSplitScreenSlider);

        // A null source keeps the current templates; otherwise the new array holds the same String
        // references as c's.
        if (c.messageTemplates != null) {
            final int length = c.messageTemplates.length;
            messageTemplates = new String[length];
            for (int i = 0 ; i < length ; ++i)
                messageTemplates[i] = c.messageTemplates[i];
        }

        // A missing local EmergencyCall is created with version 0 parameters. Because copying
        // needs a strictly higher version, a source groupId of version 0 with use 7 is not copied,
        // while version 1 is. A source without emergency data clears the local block.
        if (c.emergencyCall != null) {
            if (emergencyCall == null)
                emergencyCall = new EmergencyCall();
            // groupId is re-created if it has been set to null, so the call below has a target;
            // the other four fields get no such check.
            if (emergencyCall.groupId == null) {
                emergencyCall.groupId = new IntParameter(0, false, 0);
            }
            emergencyCall.groupId.copyWithVersionCompare(c.emergencyCall.groupId);
            emergencyCall.groupName.copyWithVersionCompare(c.emergencyCall.groupName);
            emergencyCall.holdTimeStart.copyWithVersionCompare(c.emergencyCall.holdTimeStart);
            emergencyCall.holdTimeCancel.copyWithVersionCompare(c.emergencyCall.holdTimeCancel);
            emergencyCall.initiateCall.copyWithVersionCompare(c.emergencyCall.initiateCall);
        } else {
            emergencyCall = null;
        }

        // Unlike emergencyCall, a missing source QosInfo leaves the local one unchanged. Present
        // values are copied without any version compare.
        if (c.qosInfo != null) {
            if (qosInfo == null)
                qosInfo = new QosInfo();
            qosInfo.signalingToS = c.qosInfo.signalingToS;
            qosInfo.voiceToS = c.qosInfo.voiceToS;
            qosInfo.jitterBufferDuration = c.qosInfo.jitterBufferDuration;
        }

        // Each profile merges in place, so references to these profiles stay valid. c's profiles
        // must be non-null because their show field is read directly.
        defaultSoundProfile.copyWithVersionCompare(c.defaultSoundProfile);
        headsetSoundProfile.copyWithVersionCompare(c.headsetSoundProfile);
        emergencyInitiatorSoundProfile.copyWithVersionCompare(c.emergencyInitiatorSoundProfile);
        emergencyReceiverSoundProfile.copyWithVersionCompare(c.emergencyReceiverSoundProfile);
    }

    /**
     * Checks the user and server fields only, without the token and userId checks.
     */
    public boolean isValid() {
        return isValid(false, false);
    }

    /**
     * Adds the token checks when includeTokens is true; userId is still not checked.
     */
    public boolean isValid(final boolean includeTokens) {
        return isValid(includeTokens, false);
    }

    /**
     * Returns false at the first failed check. Strings fail on null or empty, serverPort fails on
     * 0, and with includeTokens both tokens must be above 0. isPv12 adds the userId check: userId
     * 0 makes the result false only when isPv12 is true.
     */
    public boolean isValid(final boolean includeTokens, final boolean isPv12) {

        if (isPv12 && userId == 0)
            return false;
        if (username == null || username.length() == 0)
            return false;
        if (serverName == null || serverName.length() == 0)
            return false;
        if (serverPort == 0)
            return false;
        if (serverUrl == null || serverUrl.length() == 0)
            return false;

        if (includeTokens) {
            if (globalToken <= 0)
                return false;
            if (userToken <= 0)
                return false;
        }

        return true;
    }
}
