/*
 * Holds one client's complete settings as public mutable fields: identity and server endpoints,
 * feature flags, versioned behaviour parameters, emergency, QoS and call-timer data, and four
 * sound profiles. The constructor fills in built-in defaults, and every versioned parameter starts
 * at version 0. New data arrives as a second Configuration and is merged into the live one by
 * copyWithVersionCompare. That merge copies identity fields and feature flags outright, but takes
 * each versioned parameter only if its version is higher and its value passes any range given. The
 * isValid overloads then report whether enough connection data is present for the set to be used.
 */
package com.milalia.eptt.core.common;

import com.milalia.eptt.core.platform.Debug;

public final class Configuration {
    /**
     * Identity and server fields carry no version: copyWithVersionCompare overwrites them
     * outright, so a null or 0 in the incoming set clears the value here, with listUrl as the only
     * exception.
     */
    public String username = null;
    public int userId = 0;
    public String firstname = null;
    public String lastname = null;
    public int departmentId = 0;
    public String department = null;
    public String customer = null;
    /**
     * copyWithVersionCompare never assigns this field, so it keeps whatever was set directly on
     * this instance.
     */
    public int customerId = 0;
    public String password = null;
    public String serverName = null;
    public String serverNameB = null;
    /**
     * isValid treats 0 as missing, so a fresh instance is invalid until a real port is set.
     */
    public int serverPort = 0;
    /**
     * Like customerId, this is not assigned by copyWithVersionCompare and survives every merge
     * unchanged.
     */
    public int tlsServerPort = 0;
    public String serverUrl = null;
    /**
     * Merged only when the incoming value is non-null, so a set without a list URL leaves the
     * current one in place.
     */
    public String listUrl = null;
    public String configUrl = null;
    public String mapViewUrl = null;
    public String customTileUrl = null;
    public int protocolVersion = 0;
    public int configUpdaterVersion = 0;
    /**
     * isValid(true, ...) requires both userToken and globalToken to be above 0, so the default 0
     * fails that check.
     */
    public int userToken = 0;
    public int globalToken = 0;
    public String certificate = null;
    public String certBundle = null;

    public static class ProvisionInfo {
        public String configUrl = null;
        public String deviceToken = null;
    }

    /**
     * Not read by copyWithVersionCompare; it stays null unless some caller assigns it directly.
     */
    public ProvisionInfo provisionInfo = null;

    public static class OauthConfig {
        public String oauthUrl = null;
        public String accessUrl = null;
        public String configUrl = null;
    }

    /**
     * Replaced by a fresh copy whenever the incoming set has one; an incoming null leaves the
     * current object as it is.
     */
    public OauthConfig oauthConfig = null;
    /**
     * Overwritten unconditionally on merge, so an incoming null replaces this default with null.
     */
    public String encoding = "iso-latin-1";
    /**
     * The array sizes 33 and 7 are tied to the fixed lengths passed to System.arraycopy in
     * copyWithVersionCompare. Changing one without the other throws ArrayIndexOutOfBoundsException
     * or leaves trailing entries uncopied.
     */
    public boolean[] featureKeys = new boolean[FeatureKey.NUM_FEATURE_KEYS];
    public int[] featureKeyInts = new int[7];

    /**
     * Values 0 through 3 are the only ones callPriority accepts on merge; its default use of 2 is
     * the VOICE value.
     */
    public static final int CALL_PRIORITY_NONE = 0;
    public static final int CALL_PRIORITY_PTT = 1;
    public static final int CALL_PRIORITY_VOICE = 2;
    public static final int CALL_PRIORITY_CURRENT = 3;

    /**
     * displayName accepts only 0 through 4 on merge; for example an incoming 5 is dropped and the
     * old value and version stay.
     */
    public static final int DISPLAY_NAME_USERNAME = 0;
    public static final int DISPLAY_NAME_FIRST_SPACE_LAST = 1;
    public static final int DISPLAY_NAME_LAST_COMMA_FIRST = 2;
    public static final int DISPLAY_NAME_LAST_ONLY = 3;
    public static final int DISPLAY_NAME_FIRST_ONLY = 4;

    /**
     * Each sound profile's headsetType must lie in 0 through 5 to be merged; NONE (5) is the
     * default for all four profiles.
     */
    public static final int HEADSET_TYPE_TOGGLE = 0;
    public static final int HEADSET_TYPE_TWO_PULSE = 1;
    public static final int HEADSET_TYPE_DELAY = 2;
    public static final int HEADSET_TYPE_BLUETOOTH_SPP = 3;
    public static final int HEADSET_TYPE_BLUETOOTH_LE = 4;
    public static final int HEADSET_TYPE_NONE = 5;

    /**
     * coloredElement in each sound profile is range-checked against 0 through 2; STATUS_BAR is its
     * default.
     */
    public static final int EMERGENCY_CALL_VISUAL_ELEMENT_NONE = 0;
    public static final int EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR = 1;
    public static final int EMERGENCY_CALL_VISUAL_ELEMENT_BACKGROUND = 2;
    /**
     * These are bit values, and the merge accepts 1 through 3, that is PORTRAIT|LANDSCAPE: 1 is
     * portrait, 2 is landscape, 3 is both, while 0 or 4 is rejected.
     */
    public static final int ALLOWED_SCREEN_ORIENTATION_PORTRAIT = 1;
    public static final int ALLOWED_SCREEN_ORIENTATION_LANDSCAPE = 2;
    public static final int DWELL_TIMER_DEFAULT = 0;
    /**
     * These bounds gate qosInfo.jitterBufferDuration on merge; for example 30 or 12000 is ignored,
     * while 320 is also the QosInfo default.
     */
    public static final int JITTER_BUFFER_MILLISECONDS_MIN = 40;
    public static final int JITTER_BUFFER_MILLISECONDS_MAX = 10000;
    public static final int JITTER_BUFFER_MILLISECONDS_DEFAULT = 320;

    /**
     * Base of every versioned setting: version decides whether a merge takes the incoming value,
     * and only a strictly higher version wins. For example, a local version 2 against an incoming
     * version 2 keeps the local value.
     */
    public static class Parameter {
        public int version;
        public boolean show;

        Parameter(int version, boolean show) {
            this.version = version;
            this.show = show;
        }

        /**
         * With a null argument the fields keep Java defaults (version 0, show false), which lets
         * SoundProfile's copy constructor accept profiles whose parameters are still null.
         */
        Parameter(Parameter other) {
            if (other != null) {
                this.version = other.version;
                this.show = other.show;
            }
        }

        @Override
        public String toString() {
            return version + " / " + show;
        }
    }

    public static class BooleanParameter extends Parameter {
        public boolean use;

        BooleanParameter(int version, boolean show, boolean use) {
            super(version, show);
            this.use = use;
        }

        public BooleanParameter(BooleanParameter other) {
            super(other);
            if (other != null) {
                this.use = other.use;
            }
        }

        @Override
        public String toString() {
            return super.toString() + " / " + use;
        }

        /**
         * Takes version, show and use together, so the three never mix values from different
         * versions; a null argument or an equal or lower version changes nothing.
         */
        void copyWithVersionCompare(BooleanParameter other) {
            if (other != null && other.version > this.version) {
                this.version = other.version;
                this.show = other.show;
                this.use = other.use;
            }
        }

    }

    public static class IntParameter extends Parameter {
        public int use;

        IntParameter(int version, boolean show, int use) {
            super(version, show);
            this.use = use;
        }

        public IntParameter(IntParameter other) {
            super(other);
            if (other != null) {
                this.use = other.use;
            }
        }

        @Override
        public String toString() {
            return super.toString() + " / " + use;
        }

        void copyWithVersionCompare(IntParameter other) {
            if (other != null && other.version > this.version) {
                this.version = other.version;
                this.show = other.show;
                this.use = other.use;
            }
        }

        /**
         * The range test runs before the version test and reads other.use directly, so other must
         * not be null. With range 0..100, an incoming use of 150 at version 9 is rejected, and the
         * old version stays, so a later valid value at version 3 can still be accepted.
         */
        void copyWithVersionCompareAndRangeCheck(IntParameter other, int min, int max) {
            if (other.use >= min && other.use <= max) {
                copyWithVersionCompare(other);
            }
        }

    }

    public static class StringParameter extends Parameter {
        public String use;

        StringParameter(int version, boolean show, String use) {
            super(version, show);
            this.use = use;
        }

        public StringParameter(StringParameter other) {
            super(other);
            if (other != null) {
                this.use = other.use;
            }
        }

        @Override
        public String toString() {
            return super.toString() + " / " + use;
        }

        /**
         * Same strict version rule as the other types; use may legitimately be null or empty,
         * since no content check is made.
         */
        void copyWithVersionCompare(StringParameter other) {
            if (other != null && other.version > this.version) {
                this.version = other.version;
                this.show = other.show;
                this.use = other.use;
            }
        }

    }

    /**
     * Top-level versioned settings, all at version 0, so any incoming version of 1 or more
     * replaces a default, subject to the range checks in copyWithVersionCompare.
     */
    public BooleanParameter showAppOnPtt = new BooleanParameter(0, true, true);
    public BooleanParameter startOnPowerUp = new BooleanParameter(0, false, true);
    public BooleanParameter foregroundAppOnFlip = new BooleanParameter(0, true, true);
    public BooleanParameter closeOnFlip = new BooleanParameter(0, true, false);
    public BooleanParameter startCallWithSpeaker = new BooleanParameter(0, true, true);
    public BooleanParameter allowBluetooth = new BooleanParameter(0, true, false);
    public BooleanParameter activateDndInSilentMode = new BooleanParameter(0, true, false);
    public BooleanParameter activateDndInVibrateMode = new BooleanParameter(0, true, false);
    public IntParameter alertCallRingTime = new IntParameter(0, true, 30);
    public BooleanParameter missedCallEndlessAlert = new BooleanParameter(0, true, false);
    public IntParameter callPriority = new IntParameter(0, true, 2);
    public BooleanParameter foregroundAppOnIncomingCall = new BooleanParameter(0, true, true);
    public BooleanParameter enableSurveillanceCall = new BooleanParameter(0, true, false);
    public IntParameter surveillanceCallBrightness = new IntParameter(0, true, 50);
    public BooleanParameter disableSoftPtt = new BooleanParameter(0, true, false);
    public IntParameter displayName = new IntParameter(0, false, DISPLAY_NAME_USERNAME);
    public IntParameter defaultCalleeType = new IntParameter(0, true, 0);
    public IntParameter defaultCalleeId = new IntParameter(0, true, 0);
    public StringParameter appSwitcher =  new StringParameter( 0, false, "");
    public StringParameter requestToTalkTarget =  new StringParameter( 0, false, "");
    public BooleanParameter bluetoothAlwaysOn = new BooleanParameter(0, true, false);
    public IntParameter allowedScreenOrientations = new IntParameter(0, true, 1);
    public BooleanParameter lockSplitScreenSlider = new BooleanParameter(0, true, true);
    public IntParameter dwellTimer = new IntParameter(0, true, 0);
    public BooleanParameter blockPttStartWhenInBackground = new BooleanParameter(0, true, false);
    public BooleanParameter enablePushToReady = new BooleanParameter(0, true, false);
    public IntParameter idlePingTimeout = new IntParameter(0, true, 120);
    public IntParameter satellitePrimingTimeout = new IntParameter(0, true, 3);
    /**
     * Plain ints with no version, and copyWithVersionCompare does not assign them, so merges leave
     * them untouched.
     */
    public int adhocIdleAlertTimeout = 0;
    public int adhocIdleBargeTimeout = 0;
    /**
     * On merge this is replaced by a new array of the same length whenever the incoming array is
     * non-null; a null incoming array keeps the current templates.
     */
    public String [] messageTemplates = null;

    /**
     * Field initializers give every emergency parameter version 0 and show false, so a new
     * instance is ready for version-compared merging without further setup.
     */
    public static final class EmergencyCall {
        public IntParameter groupId = new IntParameter(0, false, 0);
        public IntParameter holdTimeStart = new IntParameter(0, false, 3000);
        public IntParameter holdTimeCancel = new IntParameter(0, false, 3000);
        public BooleanParameter initiateCall = new BooleanParameter(0, false, true);
        public StringParameter select = new StringParameter(0, false, "Configured Group");
    }

    /**
     * Null until a merge brings emergency data; a later merge whose incoming set has no emergency
     * block sets it back to null.
     */
    public EmergencyCall emergencyCall = null;

    /**
     * The merge range-checks each field on its own: ToS values must lie in 0 through 255 and the
     * jitter duration in 40 through 10000 ms. A bad value therefore skips only that field.
     */
    public static final class QosInfo {
        public int signalingToS = 0;
        public int voiceToS = 0;
        public int jitterBufferDuration = JITTER_BUFFER_MILLISECONDS_DEFAULT;
    }

    /**
     * Created on the first merge that carries QoS data; an incoming null leaves the existing
     * object untouched and never clears it.
     */
    public QosInfo qosInfo = null;

    /**
     * Merged as a new array holding the same element references as the incoming one, so the
     * CallTimers objects themselves are shared, not cloned.
     */
    public CallTimers[] callTimers = null;

    /**
     * Copied outright on merge, including null.
     */
    public String platformUserTunables = null;

    /**
     * The no-arg constructor leaves every parameter field null; copyWithVersionCompare
     * dereferences each of them, so all fields must be assigned first, as the Configuration
     * constructor does for its four profiles.
     */
    public static final class SoundProfile {
        public boolean show;
        public BooleanParameter ringOnIncomingCall;
        public BooleanParameter vibrateOnIncomingCall;
        public BooleanParameter vibrateOnGrant;
        public BooleanParameter playChannelSounds;
        public IntParameter toneGain;
        public IntParameter callVolume;
        public BooleanParameter playReadyTone;
        public BooleanParameter playGrantTone;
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
        public IntParameter ringGain;

        SoundProfile() {
        }

        /**
         * Builds a deep copy by cloning each parameter. other itself must be non-null, but any of
         * its parameters may be null and then becomes a version-0 parameter with show false.
         */
        public  SoundProfile(SoundProfile other) {
            this.show = other.show;
            this.ringOnIncomingCall = new BooleanParameter(other.ringOnIncomingCall);
            this.vibrateOnIncomingCall = new BooleanParameter(other.vibrateOnIncomingCall);
            this.vibrateOnGrant = new BooleanParameter(other.vibrateOnGrant);
            this.playChannelSounds = new BooleanParameter(other.playChannelSounds);
            this.toneGain = new IntParameter(other.toneGain);
            this.callVolume = new IntParameter(other.callVolume);
            this.playReadyTone = new BooleanParameter(other.playReadyTone);
            this.playGrantTone = new BooleanParameter(other.playGrantTone);
            this.playTakenTone = new BooleanParameter(other.playTakenTone);
            this.playIdleTone = new BooleanParameter(other.playIdleTone);
            this.playDenyTone = new BooleanParameter(other.playDenyTone);
            this.playRevokeTone = new BooleanParameter(other.playRevokeTone);
            this.playCallLostTone = new BooleanParameter(other.playCallLostTone);
            this.playBusyBonk = new BooleanParameter(other.playBusyBonk);
            this.headsetType = new IntParameter(other.headsetType);
            this.wakeLock = new BooleanParameter(other.wakeLock);
            this.coloredElement = new IntParameter(other.coloredElement);
            this.flashVisualElement = new BooleanParameter(other.flashVisualElement);
            this.blinkLed = new BooleanParameter(other.blinkLed);
            this.blankScreen = new BooleanParameter(other.blankScreen);
            this.volumeBoost = new IntParameter(other.volumeBoost);
            this.ringGain = new IntParameter(other.ringGain);
        }

        @Override
        public final String toString() {
            // Lists one parameter per line as "name: version / show / use", for example "toneGain:
            // 0 / true / 100"; a null parameter prints as "null".
            return  "Show: " + show + '\n' +
                    "callVolume: " + callVolume + '\n' +
                    "ringOnIncomingCall: " + ringOnIncomingCall + '\n' +
                    "vibrateOnIncomingCall: " + vibrateOnIncomingCall + '\n' +
                    "toneGain: " + toneGain + '\n' +
                    "playGrantTone: " + playGrantTone + '\n' +
                    "vibrateOnGrant: " + vibrateOnGrant + '\n' +
                    "playTakenTone: " + playTakenTone + '\n' +
                    "playIdleTone: " + playIdleTone + '\n' +
                    "playDenyTone: " + playDenyTone + '\n' +
                    "playRevokeTone: " + playRevokeTone + '\n' +
                    "playCallLostTone: " + playCallLostTone + '\n' +
                    "playBusyBonk: " + playBusyBonk + '\n' +
                    "headsetType: " + headsetType + '\n' +
                    "wakeLock: " + wakeLock + '\n' +
                    "coloredElement: "+ coloredElement + '\n' +
                    "flashVisualElement: "+ flashVisualElement + '\n' +
                    "blinkLed: "+ blinkLed + '\n' +
                    "blankScreen: "+ blankScreen + '\n' +
                    "volumeBoost: " + volumeBoost + '\n' +
                    "ringGain: " + ringGain + '\n' +
                    "playChannelSounds: " + playChannelSounds + '\n' +
                    "playReadyTone: " + playReadyTone + '\n';
        }

        /**
         * show has no version and is copied outright; every other field follows its own version
         * rule. The integer fields are also range-checked, and volumeBoost alone allows up to 120.
         * Both profiles must have all fields assigned.
         */
        final void copyWithVersionCompare(SoundProfile other) {
            this.show = other.show;
            this.ringOnIncomingCall.copyWithVersionCompare(other.ringOnIncomingCall);
            this.vibrateOnIncomingCall.copyWithVersionCompare(other.vibrateOnIncomingCall);
            this.vibrateOnGrant.copyWithVersionCompare(other.vibrateOnGrant);
            this.playChannelSounds.copyWithVersionCompare(other.playChannelSounds);
            this.toneGain.copyWithVersionCompareAndRangeCheck(other.toneGain, 0, 100);
            this.callVolume.copyWithVersionCompareAndRangeCheck(other.callVolume, 0, 100);
            this.playReadyTone.copyWithVersionCompare(other.playReadyTone);
            this.playGrantTone.copyWithVersionCompare(other.playGrantTone);
            this.playTakenTone.copyWithVersionCompare(other.playTakenTone);
            this.playIdleTone.copyWithVersionCompare(other.playIdleTone);
            this.playDenyTone.copyWithVersionCompare(other.playDenyTone);
            this.playRevokeTone.copyWithVersionCompare(other.playRevokeTone);
            this.playCallLostTone.copyWithVersionCompare(other.playCallLostTone);
            this.playBusyBonk.copyWithVersionCompare(other.playBusyBonk);
            this.headsetType.copyWithVersionCompareAndRangeCheck(other.headsetType, HEADSET_TYPE_TOGGLE, HEADSET_TYPE_NONE);
            this.wakeLock.copyWithVersionCompare(other.wakeLock);
            this.coloredElement.copyWithVersionCompareAndRangeCheck(other.coloredElement, EMERGENCY_CALL_VISUAL_ELEMENT_NONE, EMERGENCY_CALL_VISUAL_ELEMENT_BACKGROUND);
            this.flashVisualElement.copyWithVersionCompare(other.flashVisualElement);
            this.blinkLed.copyWithVersionCompare(other.blinkLed);
            this.blankScreen.copyWithVersionCompare(other.blankScreen);
            this.volumeBoost.copyWithVersionCompareAndRangeCheck(other.volumeBoost, 0, 120);
            this.ringGain.copyWithVersionCompareAndRangeCheck(other.ringGain, 0, 100);
        }
    }

    /**
     * These are allocated empty here, and the constructor then assigns every parameter of all
     * four.
     */
    public SoundProfile defaultSoundProfile = new SoundProfile();
    public SoundProfile headsetSoundProfile = new SoundProfile();
    public SoundProfile emergencyInitiatorSoundProfile = new SoundProfile();
    public SoundProfile emergencyReceiverSoundProfile = new SoundProfile();
    // END OF CONFIGURATION PARAMETER SET DEFINTION

    public Configuration() {
        // default feature key settings
        featureKeys[0] = true;
        // Together with index 0, the entries set true here are the defaults; any index this block
        // never assigns, such as 5, 6 or 8, keeps Java's default false.
        featureKeys[1] = true;
        featureKeys[2] = true;
        featureKeys[3] = true;
        featureKeys[4] = true;
        featureKeys[7] = true;
        featureKeys[9] = false;
        featureKeys[10] = false;
        featureKeys[11] = true;
        featureKeys[12] = true;
        featureKeys[13] = true;
        featureKeys[14] = true;
        featureKeys[17] = true;
        featureKeys[18] = true;
        featureKeys[19] = false;
        featureKeys[21] = false;
        featureKeys[22] = true;
        featureKeys[23] = false;
        featureKeys[24] = false;
        featureKeys[25] = false;
        // Index 3 is never assigned and stays 0.
        featureKeyInts[0] = 5;
        featureKeyInts[1] = 255;
        featureKeyInts[2] = 10;
        featureKeyInts[4] = 0;
        featureKeyInts[5] = 31;
        featureKeyInts[6] = 0;

        // Every profile parameter starts at version 0, so the first incoming version of 1 or more
        // within range replaces it.
        defaultSoundProfile.show = true;
        defaultSoundProfile.callVolume = new IntParameter(0, true, 25);
        defaultSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, false);
        defaultSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        defaultSoundProfile.toneGain = new IntParameter(0, true, 100);
        defaultSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        defaultSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        defaultSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        defaultSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        defaultSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        defaultSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        defaultSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
        defaultSoundProfile.playBusyBonk = new BooleanParameter(0, true, true);
        defaultSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_NONE);
        defaultSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        defaultSoundProfile.coloredElement = new IntParameter(0, false, EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR);
        defaultSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
        defaultSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        defaultSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        defaultSoundProfile.volumeBoost = new IntParameter(0, true, 0);
        defaultSoundProfile.ringGain = new IntParameter(0, true, 100);
        defaultSoundProfile.playChannelSounds = new BooleanParameter(0, true, true);
        defaultSoundProfile.playReadyTone = new BooleanParameter(0, true, true);

        // The only differences from the default profile are toneGain and ringGain, both set to 50
        // instead of 100.
        headsetSoundProfile.show = true;
        headsetSoundProfile.callVolume = new IntParameter(0, true, 25);
        headsetSoundProfile.ringOnIncomingCall = new BooleanParameter(0, true, false);
        headsetSoundProfile.vibrateOnIncomingCall = new BooleanParameter(0, true, false);
        headsetSoundProfile.toneGain = new IntParameter(0, true, 50);
        headsetSoundProfile.playGrantTone = new BooleanParameter(0, true, true);
        headsetSoundProfile.vibrateOnGrant = new BooleanParameter(0, true, false);
        headsetSoundProfile.playTakenTone = new BooleanParameter(0, true, false);
        headsetSoundProfile.playIdleTone = new BooleanParameter(0, true, false);
        headsetSoundProfile.playDenyTone = new BooleanParameter(0, true, true);
        headsetSoundProfile.playRevokeTone = new BooleanParameter(0, true, true);
        headsetSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
        headsetSoundProfile.playBusyBonk = new BooleanParameter(0, true, true);
        headsetSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_NONE);
        headsetSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        headsetSoundProfile.coloredElement = new IntParameter(0, false, EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR);
        headsetSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
        headsetSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        headsetSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        headsetSoundProfile.volumeBoost = new IntParameter(0, true, 0);
        headsetSoundProfile.ringGain = new IntParameter(0, true, 50);
        headsetSoundProfile.playChannelSounds = new BooleanParameter(0, true, true);
        headsetSoundProfile.playReadyTone = new BooleanParameter(0, true, true);

        // This differs from the default profile only in ringOnIncomingCall, which starts true
        // here.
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
        emergencyInitiatorSoundProfile.playCallLostTone = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.playBusyBonk = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_NONE);
        emergencyInitiatorSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.coloredElement = new IntParameter(0, false, EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR);
        emergencyInitiatorSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
        emergencyInitiatorSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        emergencyInitiatorSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        emergencyInitiatorSoundProfile.volumeBoost = new IntParameter(0, true, 0);
        emergencyInitiatorSoundProfile.ringGain = new IntParameter(0, true, 100);
        emergencyInitiatorSoundProfile.playChannelSounds = new BooleanParameter(0, true, true);
        emergencyInitiatorSoundProfile.playReadyTone = new BooleanParameter(0, true, true);

        // Its defaults are identical to the emergency initiator profile.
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
        emergencyReceiverSoundProfile.playBusyBonk = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.headsetType = new IntParameter(0, true, HEADSET_TYPE_NONE);
        emergencyReceiverSoundProfile.wakeLock = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.coloredElement = new IntParameter(0, false, EMERGENCY_CALL_VISUAL_ELEMENT_STATUS_BAR);
        emergencyReceiverSoundProfile.flashVisualElement = new BooleanParameter(0, false, true);
        emergencyReceiverSoundProfile.blinkLed = new BooleanParameter(0, false, true);
        emergencyReceiverSoundProfile.blankScreen = new BooleanParameter(0, false, false);
        emergencyReceiverSoundProfile.volumeBoost = new IntParameter(0, true, 0);
        emergencyReceiverSoundProfile.ringGain = new IntParameter(0, true, 100);
        emergencyReceiverSoundProfile.playChannelSounds = new BooleanParameter(0, true, true);
        emergencyReceiverSoundProfile.playReadyTone = new BooleanParameter(0, true, true);
    }

    /*
     * used to accept new configuration data from the server, that means overwriting our own data
     * with entries in the second new configuration pointed to by the 'other' parameter. Parameters
     * are only taken over when their version number is newer than ours.
     */
    public final void copyWithVersionCompare(Configuration other) {
        // other must be non-null, with its sound profiles and versioned parameters assigned,
        // because they are read without checks. The block that follows copies identity fields
        // whatever they hold.
        this.encoding = other.encoding;
        this.username = other.username;
        this.userId = other.userId;
        this.password = other.password;
        this.firstname = other.firstname;
        this.lastname = other.lastname;
        this.departmentId = other.departmentId;
        this.department = other.department;
        this.customer = other.customer;
        this.userToken = other.userToken;
        this.serverName = other.serverName;
        this.serverNameB = other.serverNameB;
        this.serverPort = other.serverPort;
        this.serverUrl = other.serverUrl;
        if (other.listUrl != null) {
            this.listUrl = other.listUrl;
        }
        this.configUrl = other.configUrl;
        this.customTileUrl = other.customTileUrl;
        this.mapViewUrl = other.mapViewUrl;
        this.protocolVersion = other.protocolVersion;
        this.configUpdaterVersion = other.configUpdaterVersion;
        this.globalToken = other.globalToken;
        this.certificate = other.certificate;
        this.certBundle = other.certBundle;
        // All 33 flags and 7 ints are overwritten regardless of any version, so the server set
        // always wins here. The lengths must match the array sizes declared for featureKeys and
        // featureKeyInts.
        System.arraycopy(other.featureKeys, 0, this.featureKeys, 0, FeatureKey.NUM_FEATURE_KEYS);
        System.arraycopy(other.featureKeyInts, 0, this.featureKeyInts, 0, 7);
        // single channel isolation requires call blocking to be on
        if (other.featureKeys[24]) {
            // The test reads the incoming flags and only then forces index 22 on in this set,
            // after the arraycopy; other itself is left unchanged.
            if (!other.featureKeys[22]) {
                Debug.debug(2, "CONF: Single channel isolation on but call blocking off. Turn on.");
                this.featureKeys[22] = true;
            }
        }
        // A new object is built instead of sharing other's, so later changes to other.oauthConfig
        // do not appear here.
        if (other.oauthConfig != null) {
            this.oauthConfig = new OauthConfig();
            this.oauthConfig.oauthUrl = other.oauthConfig.oauthUrl;
            this.oauthConfig.accessUrl = other.oauthConfig.accessUrl;
            this.oauthConfig.configUrl = other.oauthConfig.configUrl;
        }
        // Each parameter is merged on its own, so one rejected value does not stop the others.
        this.showAppOnPtt.copyWithVersionCompare(other.showAppOnPtt);
        this.startOnPowerUp.copyWithVersionCompare(other.startOnPowerUp);
        this.foregroundAppOnFlip.copyWithVersionCompare(other.foregroundAppOnFlip);
        this.closeOnFlip.copyWithVersionCompare(other.closeOnFlip);
        this.startCallWithSpeaker.copyWithVersionCompare(other.startCallWithSpeaker);
        this.allowBluetooth.copyWithVersionCompare(other.allowBluetooth);
        this.activateDndInSilentMode.copyWithVersionCompare(other.activateDndInSilentMode);
        this.activateDndInVibrateMode.copyWithVersionCompare(other.activateDndInVibrateMode);
        // Accepts -1 or any non-negative ring time, so an incoming -5 is dropped.
        this.alertCallRingTime.copyWithVersionCompareAndRangeCheck(other.alertCallRingTime, -1, Integer.MAX_VALUE);
        this.missedCallEndlessAlert.copyWithVersionCompare(other.missedCallEndlessAlert);
        this.callPriority.copyWithVersionCompareAndRangeCheck(other.callPriority, CALL_PRIORITY_NONE, CALL_PRIORITY_CURRENT);
        this.foregroundAppOnIncomingCall.copyWithVersionCompare(other.foregroundAppOnIncomingCall);
        this.enableSurveillanceCall.copyWithVersionCompare(other.enableSurveillanceCall);
        this.surveillanceCallBrightness.copyWithVersionCompareAndRangeCheck(other.surveillanceCallBrightness, 0, 100);
        this.disableSoftPtt.copyWithVersionCompare(other.disableSoftPtt);
        this.displayName.copyWithVersionCompareAndRangeCheck(other.displayName, DISPLAY_NAME_USERNAME, DISPLAY_NAME_FIRST_ONLY);
        // Callee type and id are merged as a pair. The pair is considered when either has a newer
        // version, and it is accepted only if type is 0 or 1 and the id is non-negative.
        if (other.defaultCalleeType.version > this.defaultCalleeType.version ||
                other.defaultCalleeId.version > this.defaultCalleeId.version) {
            // we only accept the item if all the components indicated by 'use' have a value we like
            if ((other.defaultCalleeType.use == 0 || other.defaultCalleeType.use == 1) &&
                    other.defaultCalleeId.use >= 0) {
                // Both halves are copied as a unit, including versions. With local type version 5,
                // incoming type version 3 and incoming id version 6, the type version becomes 3.
                this.defaultCalleeType.show = other.defaultCalleeType.show;
                this.defaultCalleeType.use = other.defaultCalleeType.use;
                this.defaultCalleeType.version = other.defaultCalleeType.version;
                this.defaultCalleeId.show = other.defaultCalleeId.show;
                this.defaultCalleeId.use = other.defaultCalleeId.use;
                this.defaultCalleeId.version = other.defaultCalleeId.version;
            }
        }
        this.appSwitcher.copyWithVersionCompare(other.appSwitcher);
        this.requestToTalkTarget.copyWithVersionCompare(other.requestToTalkTarget);
        this.bluetoothAlwaysOn.copyWithVersionCompare(other.bluetoothAlwaysOn);
        // The upper bound evaluates to 3, the mask of both orientations.
        this.allowedScreenOrientations.copyWithVersionCompareAndRangeCheck(other.allowedScreenOrientations, ALLOWED_SCREEN_ORIENTATION_PORTRAIT, (ALLOWED_SCREEN_ORIENTATION_PORTRAIT|ALLOWED_SCREEN_ORIENTATION_LANDSCAPE));
        this.lockSplitScreenSlider.copyWithVersionCompare(other.lockSplitScreenSlider);
        // Rejects only negative values; 0 is the documented default.
        this.dwellTimer.copyWithVersionCompareAndRangeCheck(other.dwellTimer, 0, Integer.MAX_VALUE);
        this.blockPttStartWhenInBackground.copyWithVersionCompare(other.blockPttStartWhenInBackground);
        this.enablePushToReady.copyWithVersionCompare(other.enablePushToReady);
        // These two take any incoming value with a newer version, because no range check is
        // applied.
        this.idlePingTimeout.copyWithVersionCompare(other.idlePingTimeout);
        this.satellitePrimingTimeout.copyWithVersionCompare(other.satellitePrimingTimeout);
        // The new array holds the same String references, and a null incoming array keeps the
        // current templates.
        if (other.messageTemplates != null) {
            int len = other.messageTemplates.length;
            this.messageTemplates = new String[len];
            System.arraycopy(other.messageTemplates, 0, this.messageTemplates, 0, len);
        }
        if (other.emergencyCall != null) {
            if (this.emergencyCall == null) {
                this.emergencyCall = new EmergencyCall();
            }
            // Recreated at version 0 if absent, so any incoming groupId with version 1 or more and
            // a non-negative value is accepted.
            if (this.emergencyCall.groupId == null) {
                this.emergencyCall.groupId = new IntParameter(0,false, 0);
            }
            this.emergencyCall.groupId.copyWithVersionCompareAndRangeCheck(other.emergencyCall.groupId, 0, Integer.MAX_VALUE);
            // Hold times must lie in 0 through 10000 to be taken, for example 3000 passes and
            // 15000 is dropped.
            this.emergencyCall.holdTimeStart.copyWithVersionCompareAndRangeCheck(other.emergencyCall.holdTimeStart, 0, 10000);
            this.emergencyCall.holdTimeCancel.copyWithVersionCompareAndRangeCheck(other.emergencyCall.holdTimeCancel, 0, 10000);
            this.emergencyCall.initiateCall.copyWithVersionCompare(other.emergencyCall.initiateCall);
            this.emergencyCall.select.copyWithVersionCompare(other.emergencyCall.select);
        }
        else {
            // Unlike qosInfo and oauthConfig, an incoming set without emergency data clears the
            // local block.
            this.emergencyCall = null;
        }
        if (other.qosInfo != null) {
            if (this.qosInfo == null) {
                this.qosInfo = new QosInfo();
            }
            // Each ToS byte is accepted only in 0 through 255, independently of the other ToS
            // field and the jitter duration.
            if (other.qosInfo.signalingToS >= 0 && other.qosInfo.signalingToS <= 255) {
                this.qosInfo.signalingToS = other.qosInfo.signalingToS;
            }
            if (other.qosInfo.voiceToS >= 0 && other.qosInfo.voiceToS <= 255) {
                this.qosInfo.voiceToS = other.qosInfo.voiceToS;
            }
            if (other.qosInfo.jitterBufferDuration >= JITTER_BUFFER_MILLISECONDS_MIN &&
                    other.qosInfo.jitterBufferDuration <= JITTER_BUFFER_MILLISECONDS_MAX) {
                this.qosInfo.jitterBufferDuration = other.qosInfo.jitterBufferDuration;
            }
        }
        // The array is replaced whenever the incoming one is non-null; the element objects are
        // shared with other.
        if (other.callTimers != null) {
            int len = other.callTimers.length;
            this.callTimers = new CallTimers[len];
            System.arraycopy(other.callTimers, 0, this.callTimers, 0, len);
        }
        this.platformUserTunables = other.platformUserTunables;

        // All four profiles are merged field by field; none is replaced as a whole.
        this.defaultSoundProfile.copyWithVersionCompare(other.defaultSoundProfile);
        this.headsetSoundProfile.copyWithVersionCompare(other.headsetSoundProfile);
        this.emergencyInitiatorSoundProfile.copyWithVersionCompare(other.emergencyInitiatorSoundProfile);
        this.emergencyReceiverSoundProfile.copyWithVersionCompare(other.emergencyReceiverSoundProfile);
    }

    /*
     * helpers that check if the configuration set has the mandatory user, server and port
     * information, optionally also the internal access tokens and the user id
     */
    public final boolean isValid() {
        // Requires only username, serverName, serverPort and serverUrl; tokens and userId are not
        // checked.
        return isValid(false, false);
    }

    public final boolean isValid(boolean mustHaveInternalToken) {
        return isValid(mustHaveInternalToken, false);
    }

    /**
     * rc only ever goes from true to false, so every requested check applies. For example, userId
     * 0 with mustHaveUserId true fails even when all server fields are present.
     */
    public final boolean isValid(boolean mustHaveInternalToken, boolean mustHaveUserId) {
        boolean rc = true;
        if (mustHaveUserId) {
            if (this.userId == 0) {
                rc = false;
            }
        }
        // Only the first missing item among username, serverName, serverPort and serverUrl is
        // tested; the result is false either way.
        if (this.username == null || this.username.length() == 0) {
            rc = false;
        }
        else if (this.serverName == null || this.serverName.length() == 0) {
            rc = false;
        }
        else if (this.serverPort == 0) {
            rc = false;
        }
        else if (this.serverUrl == null || this.serverUrl.length() == 0) {
            rc = false;
        }
        if (mustHaveInternalToken) {
            // Both tokens must be strictly positive, so a negative token fails just as 0 does.
            if (this.globalToken <= 0 || this.userToken <= 0) {
                rc = false;
            }
        }
        return rc;
    }
}
