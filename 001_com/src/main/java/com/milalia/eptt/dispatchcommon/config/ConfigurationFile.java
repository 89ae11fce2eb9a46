/*
 * Persists each activation's user configuration and provisioning record as JSON files located
 * through FileStorage, and reads them back through RealConfigurationParser. Writes turn the object
 * into a JSON string and store it; loads read the whole file, join its lines and hand the text to
 * the parser. The read and write methods catch their own exceptions and only log them, so callers
 * see a failure only as a null or default result on load and not at all on save. The class holds
 * no state besides the two collaborators given to the constructor.
 */
package com.milalia.eptt.dispatchcommon.config;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.FileStorage;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealConfigurationParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class ConfigurationFile
{
	private FileStorage fileStorage = null;
	private RealConfigurationParser configurationParser = null;

	public ConfigurationFile(FileStorage fileStorage, RealConfigurationParser configurationParser)
	{
		this.fileStorage = fileStorage;
		this.configurationParser = configurationParser;
	}
	public String getRootConfigAbsoluteDir()
	{
		return fileStorage.getDefaultDebugDirectory().getAbsolutePath();
	}
	/**
	 * Returns null for a null activation code without asking FileStorage; otherwise returns the
	 * absolute path of that activation's debug directory.
	 */
	public String getConfigAbsoluteDir(String pActivationCode)
	{
		if (pActivationCode != null)
		{
			return fileStorage.getDebugDirectory(pActivationCode).getAbsolutePath();
		}
		return null;
	}

	/**
	 * Write the persistent user configuration file.
	 * @param pConfig
	 */
    public void writeConfigurationJsonFile(Configuration pConfig)
	{
		if (pConfig == null)
		{
			return;
		}
		FileOutputStream fOutputStream = null;
		OutputStreamWriter dos = null;
		try
		{
			// The JSON goes to a sibling file with a .tmp suffix first and reaches the real file
			// only by rename, so the real file is never opened for writing.
			File configFile = getConfigJsonFile(pConfig.password);
			File tmpFile = new File(configFile.getPath() + ".tmp");
			fOutputStream = new FileOutputStream(tmpFile);
			dos = new OutputStreamWriter(fOutputStream);

			// Serialize the configuration data object.
			String configJsonString = configurationParser.asJsonString(pConfig);
			Debug.debug0(32, "CF: writeConfigurationFileJson: " + configJsonString);
			dos.write(configJsonString);
			dos.flush();
			dos.close();
			// File.renameTo may fail on some platforms when the target already exists, so the old
			// file is deleted and the rename is tried once more; a second failure is thrown and
			// ends in the catch below.
			if (!tmpFile.renameTo(configFile))
			{
				configFile.delete();
				if (!tmpFile.renameTo(configFile))
					throw new IOException("rename failed: " + tmpFile);
			}
		}
		catch (Exception e)
		{
			// A failure is only logged and callers get no signal. The data is written to a temporary
			// file first, so a failed write leaves the existing file in place.
			Debug.debug0(8, "CF: writeConfigurationFileJson: failure: " + e);
			Debugger.exception(e);
		}
		// Runs on success and failure alike, closing any stream left open when an exception
		// skipped the close above; closing the already closed writer again has no effect.
		try
		{
			if (dos != null )
				dos.close();
			if (fOutputStream != null)
				fOutputStream.close();
		}
		catch (IOException e){Debug.exception(e);}
	}

	public void writeProvisionConfig(String pActivationCode, Configuration.ProvisionInfo pProvisionConfig)
	{
		if (pProvisionConfig == null)
		{
			return;
		}
		FileOutputStream fOutputStream = null;
		OutputStreamWriter dos = null;
		try
		{
			// Unlike the user configuration, this writes straight into the target file with no
			// temporary copy.
			fOutputStream = new FileOutputStream(getProvisionConfigFile(pActivationCode));
			dos = new OutputStreamWriter(fOutputStream);

			String configJsonString = configurationParser.asJsonString(pProvisionConfig);
			Debug.debug0(32, "CF: writeProvisionConfig: " + configJsonString);
			dos.write(configJsonString);
			dos.flush();
			dos.close();
		}
		catch (Exception e)
		{
			Debug.debug0(8, "CF: writeProvisionConfig: failure: " + e);
			Debugger.exception(e);
		}
		try
		{
			if (dos != null )
				dos.close();
			if (fOutputStream != null)
				fOutputStream.close();
		}
		catch (IOException e){Debug.exception(e);}
	}

	/**
	 * load the persistent configuration file
	 * @param pActivationCode
	 */
	public Configuration loadConfigurationFile(String pActivationCode)
	{
		// Never returns null: a missing or unparsable file yields a fresh default Configuration.
		Configuration config;
		if ((config = loadConfigurationJsonFile(pActivationCode)) != null)
			return config;
		else
			return new Configuration();
	}
    public Configuration loadConfigurationJsonFile(String pActivationCode)
	{
		FileInputStream fInputStream = null;
		Configuration configJson = new Configuration();
		try
		{
			fInputStream = new FileInputStream(getConfigJsonFile(pActivationCode));
			// Lines are joined with no separator because readLine drops line endings; JSON needs
			// no newlines between tokens, so the parsed result is the same.
			InputStreamReader FR = new InputStreamReader(fInputStream);
			BufferedReader dis = new BufferedReader(FR);
			StringBuilder sb = new StringBuilder();
			String aRecord = "";
			while( (aRecord  = dis.readLine()) != null)
			{
				 sb.append(aRecord);
			}
			fInputStream.close();
			String jsonString = sb.toString();
			Debug.debug0(32, "CF: readConfigurationJsonFile: " + pActivationCode + ": " + jsonString);
			configJson = configurationParser.parseConfigurationFile(jsonString);
		}
		catch (Exception e)
		{
			Debug.debug0(32, "CF: readConfigurationJsonFile: failure: " + pActivationCode + ": " + e);
			// Any failure, including a missing file or a parser exception, reaches the caller as
			// null.
			configJson = null;
		}
		if (fInputStream != null)
		{
			try{ fInputStream.close();}
			catch (IOException e)
			{
				Debug.debug0(2, "CF: readConfigurationJsonFile: close failure: " + pActivationCode + ": " + e);
			}
		}
		return configJson;
	}

	public Configuration.ProvisionInfo loadProvisionConfig(String pActivationCode)
	{
		FileInputStream fInputStream = null;
		// Stays null on any failure, so callers must check the result before using it.
		Configuration.ProvisionInfo config = null;
		try
		{
			fInputStream = new FileInputStream(getProvisionConfigFile(pActivationCode));
			InputStreamReader FR = new InputStreamReader(fInputStream);
			BufferedReader dis = new BufferedReader(FR);
			StringBuilder sb = new StringBuilder();
			String aRecord;
			while( (aRecord  = dis.readLine()) != null)
			{
				 sb.append(aRecord);
			}
			fInputStream.close();
			String jsonString = sb.toString();
			Debug.debug0(32, "CF: readProvisionConfig: " + pActivationCode + ": " + jsonString);
			config = configurationParser.parseProvisionConfigFile(jsonString);
		}
		catch (Exception e)
		{
			Debug.debug0(32, "CF: readProvisionConfig: failure: " + pActivationCode + ": " + e);
			config = null;
		}
		if (fInputStream != null)
		{
			try{ fInputStream.close();}
			catch (IOException e)
			{
				Debug.debug0(32, "CF: readConfigurationJsonFile: close failure: " + pActivationCode + ": " + e);
			}
		}
		return config;
	}

	private File getConfigJsonFile(String pActivationCode)
	{
		return fileStorage.getJsonConfigFile(pActivationCode);
	}

	private File getProvisionConfigFile(String pActivationCode)
	{
		return fileStorage.getProvisionConfigFile(pActivationCode);
	}
}
