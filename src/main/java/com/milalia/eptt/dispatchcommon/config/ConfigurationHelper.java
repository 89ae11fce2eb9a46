/*
 * Keeps process-wide static references to the shared Configuration, its provision info, the
 * LocalConfiguration and a RealVoice, and offers getters plus setters that write single values
 * into them. Callers install the objects first through setConfiguration and setProvisionConfig.
 * Every setter checks the object it touches for null and quietly does nothing when it is missing,
 * so calls made before installation are lost rather than failing. Sound and ring settings go into
 * Configuration parameter objects through two private helpers that also skip null parameters.
 * Volume and pan are written both to the local configuration and straight to the voice.
 */
package com.milalia.eptt.dispatchcommon.config;

import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.PlatformInfo;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.RealVoice;
import com.milalia.eptt.jcommon.Debugger;

public class ConfigurationHelper {

    /**
     * Static, so one configuration is seen by the whole process; null until setConfiguration runs.
     */
    private static Configuration config = null;
    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    private static Configuration.ProvisionInfo provisionConfig = null;

    private static LocalConfiguration localConfig = null;

    private static RealVoice voice = null;

    /**
     * Replaces all three references at once; passing null for any of them turns the matching
     * setters into no-ops.
     */
    public static final void setConfiguration(Configuration newConf, LocalConfiguration newLocalConf, RealVoice newVoice) {
        config = newConf;
        localConfig = newLocalConf;
        voice = newVoice;
    }

    /**
     * The service's form: it keeps no local configuration and plays through its own voice.
     */
    public static final void setConfiguration(Configuration newConf) {
        // Only config is replaced; localConfig and voice keep whatever an earlier three-argument
        // call stored, or stay null.
        config = newConf;
    }

    public static final void setProvisionConfig(Configuration.ProvisionInfo newProvConf) {
        provisionConfig = newProvConf;
    }

    public static final LocalConfiguration getLocalConfiguration() {
        return localConfig;
    }

    public static final Configuration getConfiguration() {
        return config;
    }

    public static final Configuration.ProvisionInfo getProvisionConfig() {
        return provisionConfig;
    }

    public static final String getEnterpriseServerName() {
        return getEnterpriseServerName(config);
    }

    public static final String getEnterpriseServerName(Configuration conf) {
        String serverName = "";
        if (conf != null) {
            serverName = conf.serverName;
            String serverUrl;
            if ((serverUrl = conf.serverUrl) != null) {
                //format is 'https://<servername>/foo'
                int firstIndex;
                if ((firstIndex = serverUrl.indexOf('/', 8)) > 0) {
                    int secondIndex;
                    if ((secondIndex = serverUrl.indexOf('/', firstIndex + 1)) > 0) {
                        serverName = serverUrl.substring(firstIndex + 1, secondIndex);
                    }
                }
            }
        }
        return serverName;
    }

    // keeps the audio config
    public static final void setAudioConfig(String newAudioSourceName, String newAudioTargetName) {
        // Ignored when no LocalConfiguration is installed, as after the one-argument
        // setConfiguration.
        if (localConfig != null) {
            localConfig.audioSourceName = newAudioSourceName;
            localConfig.audioTargetName = newAudioTargetName;
        }
    }

    // applies the debug filter from the feature keys
    public static final void processFeatureKeys(Main main, PlatformInfo platformInfo) {
        // The filter comes from the sixth entry of featureKeyInts, so that array must hold at
        // least six values. Debugger.create resets the filter to 255, so this only lasts if it
        // runs after create.
        if (config != null) {
            Debug.debug1(1, "Set debug filter=", config.featureKeyInts[5]);
            Debugger.setFilter(config.featureKeyInts[5]);
        } else {
            Debug.debug0(1, "Fail processFeatureKeys: config null");
        }
    }

    public static final void processFeatureKeys(Main main) {
        processFeatureKeys(main, null);
    }

    /**
     * Writes each parameter's current use value back through its own setter. defaultSoundProfile
     * must be non-null; a sound parameter missing from it is skipped.
     */
    public static final void setSettingsFromJson()
    {
        if (config != null)
        {
            if (config.defaultSoundProfile.ringOnIncomingCall != null) setRingOnIncomingCall(config.defaultSoundProfile.ringOnIncomingCall.use);
            if (config.defaultSoundProfile.playGrantTone != null) setPlayGrantTone(config.defaultSoundProfile.playGrantTone.use);
            if (config.defaultSoundProfile.playTakenTone != null) setPlayTakenTone(config.defaultSoundProfile.playTakenTone.use);
            if (config.defaultSoundProfile.playIdleTone != null) setPlayIdleTone(config.defaultSoundProfile.playIdleTone.use);
            if (config.defaultSoundProfile.playDenyTone != null) setPlayDenyTone(config.defaultSoundProfile.playDenyTone.use);
            if (config.defaultSoundProfile.playRevokeTone != null) setPlayRevokeTone(config.defaultSoundProfile.playRevokeTone.use);
            if (config.defaultSoundProfile.playBusyBonk != null) setPlayBusyBonk(config.defaultSoundProfile.playBusyBonk.use);
            // alertCallRingTime and foregroundAppOnIncomingCall are dereferenced without a null
            // check, so both must be present whenever config is.
            setAlertRingTime(config.alertCallRingTime.use);
            setForegroundAppOnCall(config.foregroundAppOnIncomingCall.use);
        }
    }

    public static final void setRingOnIncomingCall(boolean value)
    {
        if (config != null)
        {
            setBooleanValue(config.defaultSoundProfile.ringOnIncomingCall, value);
        }
    }

    public static final void setPlayGrantTone(boolean value)
    {
        if (config != null)
        {
            setBooleanValue(config.defaultSoundProfile.playGrantTone, value);
        }
    }

    public static final void setPlayTakenTone(boolean value)
    {
        if (config != null)
        {
            setBooleanValue(config.defaultSoundProfile.playTakenTone, value);
        }
    }

    public static final void setPlayIdleTone(boolean value)
    {
        if (config != null)
        {
            setBooleanValue(config.defaultSoundProfile.playIdleTone, value);
        }
    }

    public static final void setPlayDenyTone(boolean value)
    {
        if (config != null)
        {
            setBooleanValue(config.defaultSoundProfile.playDenyTone, value);
        }
    }

    public static final void setPlayRevokeTone(boolean value)
    {
        if (config != null)
        {
            setBooleanValue(config.defaultSoundProfile.playRevokeTone, value);
        }
    }

    public static final void setPlayCallLostTone(boolean value)
    {
        if (config != null)
        {
            setBooleanValue(config.defaultSoundProfile.playCallLostTone, value);
        }
    }

    public static final void setPlayBusyBonk(boolean value)
    {
        if (config != null)
        {
            setBooleanValue(config.defaultSoundProfile.playBusyBonk, value);
        }
    }

    public static final void setAlertRingTime(int value)
    {
        if (config != null)
        {
            setIntValue(config.alertCallRingTime, value);
        }
    }

    public static final void setMinCallVolume(float value)
    {
        if (config != null)
        {
            // Scales by 100 and truncates toward zero, so 0.75 is stored as 75 and 0.999 as 99,
            // not 100.
            setIntValue(config.defaultSoundProfile.callVolume, (int)(value * 100));
        }
    }

    public static final void setInUseCallVolume(float value)
    {
        Debug.debug1(8, "CH: setInUseCallVolume: ", value);
        // Stored in LocalConfiguration and, separately, pushed to the voice as its default and
        // through setVolume(0, value). This way the voice gets the value at once; each target is
        // updated only if installed.
        if (localConfig != null)
        {
            localConfig.volume = value;
        }
        if (voice != null)
        {
            voice.setDefaultVolume(value);
            voice.setVolume(0, value);
        }
    }

    public static final void setPan(float newPan) {
        // Same two-target pattern as setInUseCallVolume: LocalConfiguration and the voice are each
        // updated only if present.
        if (localConfig != null) {
            localConfig.pan = newPan;
        }
        if (voice != null) {
            voice.setDefaultPan(newPan);
            voice.setPan(0, newPan);
        }
    }

    public static final void setForegroundAppOnCall(boolean value)
    {
        if (config != null)
        {
            setBooleanValue(config.foregroundAppOnIncomingCall, value);
        }
    }

    public static final boolean isLocationDisabled() {
        // True only when the tenth featureKeys entry and the local flag are both set; a missing
        // config or LocalConfiguration yields false.
        if (config != null && config.featureKeys[9] && localConfig != null && localConfig.locationIsDisabled) {
            return true;
        }
        return false;
    }

    public static final void setCenterMapOnRemoteTalker(boolean centerMapOnRemoteTalker) {
        if (localConfig != null) {
            localConfig.centerMapOnRemoteTalker = centerMapOnRemoteTalker;
        }
    }

    private static final void setBooleanValue(Configuration.BooleanParameter booleanParameter, boolean value)
    {
        // A parameter absent from the configuration is skipped, so setting it never creates one.
        if (booleanParameter != null)
        {
            booleanParameter.use = value;
        }
    }

    private static final void setIntValue(Configuration.IntParameter intParameter, int value)
    {
        if (intParameter != null)
        {
            intParameter.use = value;
        }
    }
}
