/*
 * Keeps process-wide static copies of the loaded user configuration and provisioning record so
 * that setup and update code can reach them without passing them around. Callers store the records
 * with the setters, then use the helpers that read or change the stored configuration: server-name
 * extraction, applying the debug filter from the feature keys, and the sound-profile toggles.
 * While no configuration is stored, these helpers do nothing or return an empty name. The toggles
 * change the stored object in place and write nothing to disk.
 */
package com.milalia.eptt.dispatchcommon.config;

import com.milalia.eptt.core.api.Main;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.jcommon.Debugger;

/**
 * Holds the loaded configuration for use in setup and updates.
 */
public class ConfigurationHelper
{
	/**
	 * Static and unsynchronized, so every caller in the process shares the same instance.
	 */
	private static com.milalia.eptt.core.common.Configuration config;
	private static Configuration.ProvisionInfo provisionConfig;


	public static final void setConfiguration(Configuration c)
	{
		config = c;
	}

	public static final void setProvisionConfig(Configuration.ProvisionInfo c)
	{
		provisionConfig = c;
	}

	public static final com.milalia.eptt.core.common.Configuration getConfiguration()
	{
		return config;
	}

	public static final Configuration.ProvisionInfo getProvisionConfig()
	{
		return provisionConfig;
	}

	public static final String getEnterpriseServerName()
	{
		return getEnterpriseServerName(config);
	}

	/**
	 * Starts from serverName and replaces it with the first path segment of serverUrl when one can
	 * be found. The slash search starts at index 8 to step past the two slashes after a scheme
	 * such as https: (indexes 6 and 7), so start is the slash after the host and end is the next
	 * slash; the text between them is returned. If serverUrl is null or has too few slashes,
	 * serverName is returned as it is, which may itself be null.
	 */
	public static final String getEnterpriseServerName(com.milalia.eptt.core.common.Configuration pConfig)
	{
		String name = "";
		if (pConfig != null)
		{
			name = pConfig.serverName;
			String url;
			int start;
			int end;
			if ((url = pConfig.serverUrl) != null && (start = url.indexOf('/', 8)) > 0 && (end = url.indexOf('/', start + 1)) > 0)
			{
				name = url.substring(start + 1, end);
			}
		}
		return name;
	}

	public static final void processFeatureKeys(Main pCore)
	{

		if (config == null)
		{
			Debug.debug0(1, "Fail processFeatureKeys: config null");
			return;
		}

		// Process any debug filter change from the feature keys
		Debug.debug1(1, "Set debug filter=", config.featureKeyInts[5]);
		// Element 5 of featureKeyInts carries the debug filter, so the array must hold at least
		// six entries.
		Debugger.setFilter(config.featureKeyInts[5]);
	}

	public static final void setSettingsFromJson()
	{
		if (config == null)
		{
			return;
		}
		// Apply the default sound profile from the JSON configuration.
		if (config.defaultSoundProfile.ringOnIncomingCall != null) setRingOnIncomingCall(config.defaultSoundProfile.ringOnIncomingCall.use);
		if (config.defaultSoundProfile.playGrantTone != null) setPlayGrantTone(config.defaultSoundProfile.playGrantTone.use);
		if (config.defaultSoundProfile.playTakenTone != null) setPlayTakenTone(config.defaultSoundProfile.playTakenTone.use);
		if (config.defaultSoundProfile.playIdleTone != null) setPlayIdleTone(config.defaultSoundProfile.playIdleTone.use);
		if (config.defaultSoundProfile.playDenyTone != null) setPlayDenyTone(config.defaultSoundProfile.playDenyTone.use);
		if (config.defaultSoundProfile.playRevokeTone != null) setPlayRevokeTone(config.defaultSoundProfile.playRevokeTone.use);
		if (config.defaultSoundProfile.playCallLostTone != null) setPlayCallLostTone(config.defaultSoundProfile.playCallLostTone.use);
		if (config.defaultSoundProfile.playBusyBonk != null) setPlayBusyBonk(config.defaultSoundProfile.playBusyBonk.use);
	}

	public static final void setRingOnIncomingCall(boolean pValue)
	{
		if (config == null)
		{
			return;
		}
		setBooleanValue(config.defaultSoundProfile.ringOnIncomingCall, pValue);
	}

	public static final void setPlayGrantTone(boolean pValue)
	{
		if (config == null)
		{
			return;
		}
		setBooleanValue(config.defaultSoundProfile.playGrantTone, pValue);
	}

	public static final void setPlayTakenTone(boolean pValue)
	{
		if (config == null)
		{
			return;
		}
		setBooleanValue(config.defaultSoundProfile.playTakenTone, pValue);
	}

	public static final void setPlayIdleTone(boolean pValue)
	{
		if (config == null)
		{
			return;
		}
		setBooleanValue(config.defaultSoundProfile.playIdleTone, pValue);
	}

	public static final void setPlayDenyTone(boolean pValue)
	{
		if (config == null)
		{
			return;
		}
		setBooleanValue(config.defaultSoundProfile.playDenyTone, pValue);
	}

	public static final void setPlayRevokeTone(boolean pValue)
	{
		if (config == null)
		{
			return;
		}
		setBooleanValue(config.defaultSoundProfile.playRevokeTone, pValue);
	}

	public static final void setPlayCallLostTone(boolean pValue)
	{
		if (config == null)
		{
			return;
		}
		setBooleanValue(config.defaultSoundProfile.playCallLostTone, pValue);
	}

	public static final void setPlayBusyBonk(boolean pValue)
	{
		if (config == null)
		{
			return;
		}
		setBooleanValue(config.defaultSoundProfile.playBusyBonk, pValue);
	}

	private static final void setBooleanValue(Configuration.BooleanParameter pParam, boolean pValue)
	{
		// The parameter may be missing from the profile.
		if (pParam != null)
		{
			pParam.use = pValue;
		}
	}
}
