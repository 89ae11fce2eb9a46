/*
 * Answers the remote-control requests defined by ClientControl by forwarding them to a single
 * DispatchRciApp, reading and writing its public fields such as fileStorage, platformInfo and
 * serviceStates. Many methods are one-line delegations to the app. The ones with logic build the
 * activation list from stored configuration files, apply service-state flags, pass support e-mail
 * data to the uploader and remove the crash file. No state is kept here besides the app reference.
 */
package com.milalia.eptt.dispatchrci;

import com.milalia.eptt.rci.ClientControl;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.ClientVersion;
import com.milalia.eptt.dispatchcommon.FileStorage;
import com.milalia.eptt.dispatchcommon.config.ConfigurationFile;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Eptt specific implementation of ClientControl.
 */
public class ApplicationManagerRCI implements ClientControl
{
	private DispatchRciApp app;

	public ApplicationManagerRCI(DispatchRciApp application)
	{
		app = application;
	}
	@Override
	public ArrayList getPersonalities()
	{
		// Reads the stored configuration files of each activation to gather the info.
		String[] activationCodes;
		FileStorage fileStorage = app.fileStorage;
		// A null listing yields an empty list. Otherwise each accepted code becomes one map:
		// activationCode, username and an optional customer for a user configuration, or
		// activationCode and deviceToken for a provisioning record.
		if ((activationCodes = fileStorage.listActivations()) != null)
		{
			ConfigurationFile cf = new ConfigurationFile(fileStorage, app.jsonParser.getConfigurationParser());
			ArrayList<HashMap> personalities = new ArrayList<>(activationCodes.length);
			for (int i = 0; i < activationCodes.length; i++)
			{
				// A code with a valid user configuration is never checked for provisioning; the
				// provisioning branch runs only when the user check fails.
				if (fileStorage.validateUserConfig(activationCodes[i]))
				{
					// Don't include the unused items... check if there is a user info in configFile.
					Configuration config;
					// loadConfigurationFile returns a default object instead of null when the file
					// cannot be read, so the username test is what drops unreadable or unused
					// entries.
					if ((config = cf.loadConfigurationFile(activationCodes[i])) != null && config.username != null)
					{
						Debug.debug1(32, "add user info ", activationCodes[i]);
						HashMap<String, String> props = new HashMap<>();
						props.put("activationCode", activationCodes[i]);
						props.put("username", config.username);
						if (config.customer != null)
						{
							props.put("customer", config.customer);
						}
						personalities.add(props);
					}
				}
				else if (fileStorage.validateProvisionConfig(activationCodes[i]))
				{
					// Don't include the unused items... check if there is a deviceToken in provisioning configFile.
					Configuration.ProvisionInfo info;
					if ((info = cf.loadProvisionConfig(activationCodes[i])) != null && info.deviceToken != null)
					{
						Debug.debug1(32, "add provision info ", activationCodes[i]);
						HashMap<String, String> props = new HashMap<>();
						props.put("activationCode", activationCodes[i]);
						props.put("deviceToken", info.deviceToken);
						personalities.add(props);
					}
				}
			}
			return personalities;
		}
		return new ArrayList<>();
	}

	@Override
	public int startPersonality(String activationCode, boolean startServices)
	{
		return app.startWithActivationCode(activationCode, startServices);
	}

	@Override
	public void setAppInfo(String brand, int version, String os, String osVer)
	{
		if (brand != null)
		{
			app.platformInfo.brand = brand;
			if (app.supportUploader != null)
			{
				// The brand is used for both the app name and the brand name.
				app.supportUploader.setAppAndBrandNames(brand, brand);
			}
		}
		// Zero or negative versions, like null strings, leave the stored value untouched, so
		// callers can update single fields.
		if (version > 0)
		{
			app.platformInfo.softwareVersion = version;
		}
		if (os != null)
		{
			app.platformInfo.os = os;
		}
		if (osVer != null)
		{
			app.platformInfo.osVer = osVer;
		}
	}

	@Override
	public void stop(boolean manual)
	{
		app.stop(manual);
	}

	@Override
	public void quit()
	{
		app.quit();
	}

	@Override
	public void configReset(String resetFlag)
	{
		app.configReset(resetFlag);
	}

	@Override
	public void setServiceStates(String dnd, String silent, String dutyMode, String location)
	{
		// The previous DND value is kept so that the call clearing below runs only on an off-to-on
		// change, not on every repeated call. Each argument must be non-null; any text other than
		// on, in any letter case, counts as off.
		int oldDnd = app.serviceStates.dnd;
		app.serviceStates.dnd = (dnd.equalsIgnoreCase("on")) ? 1 : 0;
		app.serviceStates.silent = (silent.equalsIgnoreCase("on")) ? 1 : 0;
		app.serviceStates.dutyMode = (dutyMode.equalsIgnoreCase("on")) ? 1 : 0;
		app.serviceStates.location = (location.equalsIgnoreCase("on")) ? 1 : 0;
		if (app.serviceStates.dnd != oldDnd)
		{
			Debug.event("SERVICE_STATE DND=%s", (app.serviceStates.dnd == 1) ? "ON" : "OFF");
			// Drop any incoming calls and peer terminate any that are active
			if (app.serviceStates.dnd == 1 && app.main != null && app.main.getCallManager() != null)
			{
				app.main.getCallManager().endAllCalls(2);
			}
		}
	}

	@Override
	public void emailSupport(byte[] zipBytes, String subject, String info1, String info2)
	{
		// Include the zip as local attachment or zipBytes param can be null if not available.
		boolean addZipAttachment = zipBytes != null && zipBytes.length > 0;

		// addZipAttachment only picks the Yes or No in this log line; zipBytes goes to the
		// uploader unchanged, null or empty included.
		Debug.debug7(8, "Do email support with app zip?", (addZipAttachment) ? "Yes" : "No",
				", phoneNumber=", (subject != null) ? subject : "(null)",
				", emailAddress=", (info1 != null) ? info1 : "(null)",
				", message=", (info2 != null) ? info2 : "(null)");

		// The uploader receives info1 before subject, the reverse of this method's parameter
		// order.
		app.supportUploader.start(true,
				info1,
				subject,
				info2,
				zipBytes,
				app.supportUploaderObserver);
	}

	@Override
	public int startEmergencyCall()
	{
		return app.startEmergencyCall();
	}

	@Override
	public void cancelEmergencyCall()
	{
		app.cancelEmergencyCall();
	}

	@Override
	public void setStorageArea(String storageArea)
	{
		// pass the new storage area to fileStorage.
		app.fileStorage.putConfigPath(storageArea);
		app.fileStorage.setStorageArea();
	}

	@Override
	public void setUseAltSocketProvider(boolean useIt)
	{
		// Ignored.
	}

	@Override
	public void setMultiselectIndexes(ArrayList indexes)
	{
		app.voice.setMultiselectIndexes(indexes);
	}

	@Override
	public Map getVersions()
	{
		// coreVersion is added only when the core exists, so the map holds one or two entries.
		HashMap<String, Object> map = new HashMap<>(2);
		map.put("serviceVersion", ClientVersion.getVersionString());
		if (app.main != null)
		{
			map.put("coreVersion", app.main.getVersion());
		}
		return map;
	}

	@Override
	public void clearCrash()
	{
		File crash;
		// Nothing happens when no crash file path is known or the file is absent; a failed delete
		// is only logged.
		if ((crash = app.fileStorage.getCrashFile()) != null && crash.exists())
		{
			if (crash.delete())
			{
				Debug.debug0(8, "Deleted crash file");
			}
			else
			{
				Debug.debug0(1, "Failed to delete crash file");
			}
		}
	}
}
