/*
 * Persists a client's configuration in three kinds of file: the server-side Configuration, the
 * LocalConfiguration together with ServiceStates, and provisioning info. Each file is kept either
 * in an older Java-serialized layout, read field by field in a fixed order, or as JSON. JSON goes
 * through RealConfigurationParser for Configuration and ProvisionInfo and through Gson for the
 * local file, while FileStorage picks each target File. Methods that take no personality or
 * activation code resolve files from myPersonality, which is null until setMyPersonality runs.
 * Loading the local configuration compares its stored build stamp with buildNumber and, on
 * mismatch, zeroes the Configuration tokens and may reset the RealDb.
 */
package com.milalia.eptt.dispatchcommon.config;

import com.google.gson.Gson;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.FileStorage;
import com.milalia.eptt.dispatchcommon.RealDb;
import com.milalia.eptt.dispatchcommon.RealVoice;
import com.milalia.eptt.jcommon.Debugger;
import com.milalia.eptt.jcommon.RealConfigurationParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.OutputStreamWriter;

/**
 * Reads and writes the configuration, local configuration and provisioning files.
 */

public class ConfigurationFile {

    /**
     * Build stamp of the running program. writeLocalConfigJson stores it in the local config, and
     * both local loaders compare the stored stamp against it. It is null when built with the
     * two-argument constructor.
     */
    private String buildNumber = null;

    /**
     * Personality used by every method that takes no personality or activation code. It stays null
     * until setMyPersonality is called.
     */
    private String myPersonality = null;
    private FileStorage fileStorage = null;
    /**
     * Converts Configuration and ProvisionInfo to and from JSON. The local config JSON bypasses it
     * and uses Gson directly.
     */
    private RealConfigurationParser configurationParser = null;

    // classes

    private static final class LocalConfigJson {
        /**
         * Gson uses these field names as the top-level keys of the local config JSON, as in
         * {"localConfig": ..., "serviceStates": ...}. Renaming either field changes the file
         * format, and existing files would then load with that section null.
         */
        public LocalConfiguration localConfig;
        public ServiceStates serviceStates;
    }

    // ctor

    public ConfigurationFile(String buildNumber, FileStorage fs, RealConfigurationParser configurationParser) {
        // A null buildNumber is allowed, but the local loaders then count every stored stamp as a
        // mismatch, since equals(null) is false.
        this.buildNumber = buildNumber;
        this.fileStorage = fs;
        this.configurationParser = configurationParser;
    }

    /**
     * The service's form: its files are named by activation code, passed to each call.
     */
    public ConfigurationFile(FileStorage fs, RealConfigurationParser configurationParser) {
        // Delegates with a null buildNumber, so any local-config load through this instance takes
        // the version-mismatch path.
        this(null, fs, configurationParser);
    }

    public void setMyPersonality(String p) {
        myPersonality = p;
    }


    public void reset(String myPersonality) {
    }


    public String getRootConfigAbsoluteDir() {
        return this.fileStorage.getDefaultDebugDirectory().getAbsolutePath();
    }

    public String getConfigAbsoluteDir(String personality) {
        // A null personality yields null instead of a directory path, so callers must handle null.
        if (personality != null) {
            return this.fileStorage.getDebugDirectory(personality).getAbsolutePath();
        } else {
            return null;
        }
    }

    // Load a little of the config in order to determine the personality.
    public String getDefaultPersonality() {
        String str = null;
        ObjectInputStream configIn = null;

        try {
            // The personality file holds a Java-serialized String as its first object, and only
            // that object is read.
            FileInputStream fileIn = new FileInputStream(this.fileStorage.getPersonalityFile());
            try {
                configIn = new ObjectInputStream(fileIn);
            } catch (IOException e) {
                fileIn.close();
                throw e;
            }
            str = (String) configIn.readObject();
            Debug.debug1(32, "CF: defaultPersonality = ", str);
        } catch (Exception e) {
            // Not a problem. Just set defaultPersonality to null.
            Debug.debug1(2, "CF: ", e.toString());
            // Any failure returns null instead of throwing: a missing file, a bad header, or a
            // first object that is not a String (ClassCastException).
            str = null;
        } finally {
            if (configIn != null) {
                try {
                    configIn.close();
                } catch (Exception e) {
                    ;
                }
            }
        }
        return str;
    }

    ////////////////////////////////////////////////////////////////
    //
    // Xx -> JSON
    //
    ////////////////////////////////////////////////////////////////

    public void writeConfigurationJsonFile(Configuration config, LocalConfiguration localConfig, ServiceStates serviceStates) {
        // A null config writes nothing, not even the local config file.
        if (config == null) {
            return;
        }

        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            // FileOutputStream truncates the file when it opens it. The whole JSON text is then
            // written in a single call.
            fos = new FileOutputStream(this.getConfigJsonFile(myPersonality));
            osw = new OutputStreamWriter(fos);
            String jsonString = this.configurationParser.asJsonString(config);
            Debug.debug0(32, "CF: writeConfigurationFileJson: " + jsonString);
            osw.write(jsonString);
            osw.flush();
            osw.close();
        } catch (Exception e) {
            Debug.debug0(8, "CF: writeConfigurationFileJson: failure: " + e);
            Debugger.exception(e);
        }
        // This second close pass covers the case where an exception skipped the close above.
        // Closing an already closed stream has no effect.
        try {
	    	if (osw != null) {
                osw.close();
            }
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            Debug.exception(e);
        }
        // The local config is written even when the config write above failed, and it uses the
        // same myPersonality.
        this.writeLocalConfigJson(localConfig, serviceStates);
    }

    /**
     * The service's form: the file of the activation code the configuration holds as password.
     */
    public void writeConfigurationJsonFile(Configuration config) {
        if (config != null) {
            // The target file is chosen by config.password, which in the service form holds the
            // activation code. writeJsonFile replaces that file through a temporary file.
            this.writeJsonFile(this.getConfigJsonFile(config.password), this.configurationParser.asJsonString(config));
        }
    }

    public void writeProvisionConfig(String activationCode, Configuration.ProvisionInfo provisionInfo) {
        if (provisionInfo != null) {
            // This is the same temporary-file write, keyed by the activation code passed in. A
            // null provisionInfo writes nothing.
            this.writeJsonFile(this.getProvisionConfigFile(activationCode), this.configurationParser.asJsonString(provisionInfo));
        }
    }

    /**
     * Failures are only logged. The data is written to a temporary file first, so a failed write
     * leaves the existing file in place.
     */
    private void writeJsonFile(File file, String jsonString) {
        // For example, for a.json the data first goes to a.json.tmp in the same directory. The
        // rename below then stays within one directory.
        File tmpFile = new File(file.getPath() + ".tmp");
        try {
            // try-with-resources flushes and closes the writer before the rename, so the temporary
            // file is complete when it is moved.
            try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(tmpFile))) {
                Debug.debug0(32, "CF: writeJsonFile: " + jsonString);
                osw.write(jsonString);
            }
            // File.renameTo can fail on some platforms when the target already exists. In that
            // case the target is deleted and the rename retried once. Between that delete and the
            // second rename, no file exists under the final name.
            if (!tmpFile.renameTo(file)) {
                file.delete();
                if (!tmpFile.renameTo(file)) {
                    // This exception only routes a second failed rename to the log below. The .tmp
                    // file remains on disk.
                    throw new IOException("rename failed: " + tmpFile);
                }
            }
        } catch (Exception e) {
            Debug.debug0(8, "CF: writeJsonFile: failure: " + e);
            Debugger.exception(e);
        }
    }

    // Write LOCAL CONFIGURATION to JSON file.
    public void writeLocalConfigJson(LocalConfiguration localConfig, ServiceStates serviceStates) {
        // With no local config, nothing is written and only a log entry is made.
        if (localConfig == null) {
            Debug.debug0(1, "CF: null localConfig");
            return;
        }
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            fos = new FileOutputStream(this.getLocalConfigJsonFile(myPersonality));
            osw = new OutputStreamWriter(fos);
            // Stamping the running build number here is what lets the next load pass the version
            // check. As a side effect, the caller's localConfig is modified.
            localConfig.cfgBuildNumber = buildNumber;
            // If Gson fails, this is null. The write below then throws, and the catch logs the
            // failure.
            String jsonString = this.localConfigToJson(localConfig, serviceStates);
            // The content holds the password, so only its size is logged.
            Debug.debug0(32, "CF: writeLocalConfigJson: " + (jsonString != null ? jsonString.length() : 0) + " chars");
            osw.write(jsonString);
            osw.flush();
            osw.close();
        } catch (Exception e) {
            Debug.debug0(8, "CF: writeLocalConfigJson: failure: " + e);
            Debugger.exception(e);
        }
        try {
	    	if (osw != null) {
                osw.close();
            }
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            Debug.exception(e);
        }
    }

    // Write PROVISIONING CONFIGURATION to JSON file.
    public void writeProvisionConfig(Configuration.ProvisionInfo provisionInfo) {
        // A null provisionInfo writes nothing.
        if (provisionInfo == null) {
            return;
        }
        FileOutputStream fos = null;
        OutputStreamWriter osw = null;
        try {
            // Unlike the activation-code form, this writes directly into the file named by
            // myPersonality, truncating it on open rather than going through a temporary file.
            fos = new FileOutputStream(this.getProvisionConfigFile(myPersonality));
            osw = new OutputStreamWriter(fos);
            String jsonString = this.configurationParser.asJsonString(provisionInfo);
            Debug.debug0(32, "CF: writeProvisionConfig: " + jsonString);
            osw.write(jsonString);
            osw.flush();
            osw.close();
        } catch (Exception e) {
            Debug.debug0(8, "CF: writeProvisionConfig: failure: " + e);
            Debugger.exception(e);
        }
        try {
			if (osw != null) {
				osw.close();
			}
            if (fos != null) {
                fos.close();
            }
        } catch (IOException e) {
            Debug.exception(e);
        }
    }


    ////////////////////////////////////////////////////////////////
    //
    // JSON -> Xx
    //
    ////////////////////////////////////////////////////////////////

    public Configuration loadConfigurationFile(boolean prepCalled) {
        // Uses myPersonality as the personality.
        return this.loadConfigurationFile(myPersonality, prepCalled);
    }


    /**
     * The service's form: the JSON file only, and an empty Configuration when it cannot be read.
     */
    public Configuration loadConfigurationFile(String activationCode) {
        // Missing or unreadable JSON gives a new, empty Configuration, so this form never returns
        // null. There is no fallback to the serialized file.
        Configuration config = this.loadConfigurationJsonFile(activationCode);
        return config != null ? config : new Configuration();
    }

    public Configuration loadConfigurationFile(String personality, boolean prepCalled) {
        Configuration configIn;

        // JSON is consulted only when prepCalled is true. Otherwise, or when JSON loading returns
        // null, the serialized file is read instead.
        if (prepCalled) {
            configIn = this.loadConfigurationJsonFile(personality);
            if (configIn != null) {
                return configIn;
            }
        }

        configIn = new Configuration();
        ObjectInputStream configInStream = null;

        try {
            // The file is closed here if the stream header fails, because configInStream is still
            // null at that point.
            FileInputStream fi = new FileInputStream(this.getConfigFile(personality));
            try {
                configInStream = new ObjectInputStream(fi);
            } catch (IOException e) {
                fi.close();
                throw e;
            }

            // Fields must be read in the exact order they were serialized, since every readObject
            // advances the stream. Adding, removing or reordering any read, including the skipped
            // ones, shifts every later field.
            configIn.globalToken = (Integer) configInStream.readObject();
            Debug.debug1(32, "CF: configIn.globalToken: ", configIn.globalToken);

            configIn.serverName = (String) configInStream.readObject();
            Debug.debug1(32, "CF: configIn.serverName: ", configIn.serverName);

            configIn.serverPort = (Integer) configInStream.readObject();
            Debug.debug1(32, "CF: configIn.serverPort: ", configIn.serverPort);

            configIn.serverUrl = (String) configInStream.readObject();
            Debug.debug1(32, "CF: configIn.serverUrl: ", configIn.serverUrl);

            // Unused fields.
            configInStream.readObject();
            configInStream.readObject();
            configInStream.readObject();

            configIn.username = (String) configInStream.readObject();
            Debug.debug1(32, "CF: configIn.username: ", configIn.username);

            configIn.userToken = (Integer) configInStream.readObject();
            Debug.debug1(32, "CF: configIn.userToken: ", configIn.userToken);

            // A failure reading the two certificate strings is absorbed here. Both are set to null
            // and reading continues with the feature flags.
            try {
                configIn.certificate = (String) configInStream.readObject();
                Debug.debug1(32, "CF: configIn.certificate: ", configIn.certificate);

                configIn.certBundle = (String) configInStream.readObject();
                Debug.debug1(32, "CF: configIn.certBundle: ", configIn.certBundle);
            } catch (ClassNotFoundException | IOException e) {
                // Certificate fields may be missing.
                configIn.certificate = null;
                configIn.certBundle = null;
            }

            // Flags are copied by index. A stored array longer than featureKeys throws
            // ArrayIndexOutOfBoundsException, which is caught below and makes the whole result
            // null. A shorter array leaves the remaining flags untouched.
            boolean[] fkeyArray = (boolean[]) configInStream.readObject();
            if (fkeyArray != null) {
                for (int i = 0; i < fkeyArray.length; i++) {
                    configIn.featureKeys[i] = fkeyArray[i];
                }
            }
        } catch (FileNotFoundException ex) {
            configIn = null;
        } catch (IOException ex) {
            configIn = null;
            Debug.exception(ex);
        } catch (ClassNotFoundException ex) {
            configIn = null;
            Debug.exception(ex);
        } catch (ClassCastException ex) {
            configIn = null;
            Debug.exception(ex);
        } catch (ArrayIndexOutOfBoundsException ex) {
            configIn = null;
            Debug.exception(ex);
        }

        try {
            // The extra items follow the feature flags in the same stream and are read only when
            // the main part succeeded.
            if ((configInStream != null) && (configIn != null)) {
                // One object ahead of the int array is skipped to keep the stream aligned.
                configInStream.readObject();
                int[] k = (int[]) configInStream.readObject();

                if (k != null) {
                    // limit starts as the in-memory length with both offsets at 0, so equal
                    // lengths copy every entry index for index.
                    int limit = configIn.featureKeyInts.length;

                    int dstIndex = 0;
                    int srcIndex = 0;
                    if (limit != k.length) {
                        Debug.debug0(32, "CF: loadConfigurationFile: featureKeyInts length mismatch: " + personality + ": " + limit + " != " + k.length);
                        // Best guess: a shorter array comes from an older file format.
                        if (k.length <= 3) {
                            configIn.callPriority.use = 1;
                            dstIndex++;
                            limit = 3;
                        } else if (k.length <= 4) {
                            configIn.callPriority.use = (Integer) k[0];
                            configIn.featureKeyInts[4] = (Integer) 0;
                            srcIndex++;
                            limit = 3;
                        }
                    }

                    // For any other mismatched length, limit stays the in-memory length. A longer
                    // k copies only its first limit entries. A shorter k throws
                    // ArrayIndexOutOfBoundsException, and the defaults below are applied.
                    for (int i = 0; i < limit; i++) {
                        configIn.featureKeyInts[i + dstIndex] = (Integer) k[i + srcIndex];
                    }
                }

            }

        } catch (IOException ex) {
            // The configuration is kept, but the first three feature ints and the call priority
            // get defaults. Entries already copied at higher indices stay as copied.
            Debug.debug1(2, "CF: Fail reading extra configuration items: ", ex);
            Debug.exception(ex);
            this.setDefaultExtraConfigItems(configIn);
        } catch (ClassNotFoundException ex) {
            Debug.debug1(2, "CF: Fail reading extra configuration items: ", ex);
            Debug.exception(ex);
            this.setDefaultExtraConfigItems(configIn);
        } catch (ClassCastException ex) {
            Debug.debug1(2, "CF: Fail reading extra configuration items: ", ex);
            Debug.exception(ex);
            this.setDefaultExtraConfigItems(configIn);
        } catch (ArrayIndexOutOfBoundsException ex) {
            Debug.debug1(2, "CF: Fail reading extra configuration items: ", ex);
            Debug.exception(ex);
            this.setDefaultExtraConfigItems(configIn);
        }

        // Validation runs on every result, including one just defaulted. A null configIn is
        // ignored inside.
        this.validateExtraConfigItems(configIn);

        try {
            if (configInStream != null) {
                configInStream.close();
            }
        } catch (IOException ex) {
            // A failure closing the stream discards the loaded configuration, and null is
            // returned.
            configIn = null;
            Debug.exception(ex);
        }

        return configIn;
    }

    /*
     * Load the Configuration from file in JSON format.
     */
    public Configuration loadConfigurationJsonFile() {
        // Uses myPersonality as the personality.
        return this.loadConfigurationJsonFile(myPersonality);
    }

    public Configuration loadConfigurationJsonFile(String personality) {
        FileInputStream fis = null;
        Configuration configIn = new Configuration();
        StringBuilder sb = null;
        try {
            fis = new FileInputStream(this.getConfigJsonFile(personality));
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            sb = new StringBuilder();
            String line;
            // Line breaks are dropped when the lines are joined, which JSON parsing does not need.
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            fis.close();

            String jsonString = sb.toString();
            Debug.debug0(32, "CF: readConfigurationJsonFile: " + personality + ": " + jsonString);

            // Any exception here, including a parse failure, makes the method return null rather
            // than the empty Configuration created above.
            configIn = this.configurationParser.parseConfigurationFile(jsonString);
        } catch (Exception e) {
            Debug.debug0(32, "CF: readConfigurationJsonFile: failure: " + personality + ": " + e);
            configIn = null;
        }
        // This close covers paths where an exception skipped the close above.
        if (fis != null) {
            try {
	            fis.close();
            } catch (IOException e) {
                Debug.debug0(2, "CF: readConfigurationJsonFile: close failure: " + personality + ": " + e);
            }
        }
        return configIn;
    }

    /**
     * Read the serialized local configuration file.
     */
    public boolean loadLocalConfigurationFile(Configuration config, LocalConfiguration localConfig, ServiceStates serviceStates, RealDb rdb) {
        boolean success = false;
        ObjectInputStream configInStream = null;

        // Defaults are set before reading, so anything the file lacks keeps these values. The
        // empty cfgBuildNumber makes the version check below fail whenever the file is missing or
        // unreadable before that field. localConfig must be non-null.
        localConfig.audioSourceName = "";
        localConfig.audioTargetName = "";
        localConfig.locationIsDisabled = false;
        localConfig.cfgBuildNumber = "";
        localConfig.centerMapOnRemoteTalker = true;

        try {
            // The file is resolved from myPersonality.
            FileInputStream fi = new FileInputStream(this.getLocalConfigFile(myPersonality));
            try {
                configInStream = new ObjectInputStream(fi);
            } catch (IOException e) {
                fi.close();
                throw e;
            }

            // Skipped objects keep the stream aligned with the written order. As in
            // loadConfigurationFile, every read must match the writer's sequence exactly.
            configInStream.readObject();

            localConfig.password = (String) configInStream.readObject();
            Debug.debug1(32, "password: ", localConfig.password == null ? "null" : "***");

            configInStream.readObject();

            // The old do-not-disturb flag is read only for logging and is not stored.
            Debug.debug1(32, "oldDnd: ", ((Boolean) configInStream.readObject()).booleanValue());

            // Audio source
            localConfig.audioSourceName = (String) configInStream.readObject();
            Debug.debug1(32, "audioSourceName: ", localConfig.audioSourceName);
            // Audio target
            localConfig.audioTargetName = (String) configInStream.readObject();
            Debug.debug1(32, "audioTargetName: ", localConfig.audioTargetName);

            configInStream.readObject();

            // Base station location.
            localConfig.baseStationLat = (Double) configInStream.readObject();
            localConfig.baseStationLong = (Double) configInStream.readObject();
            Debug.debug1(32, "CF: baseStationLat: ", localConfig.baseStationLat);
            Debug.debug1(32, "CF: baseStationLong: ", localConfig.baseStationLong);

            // Location map setup.
            localConfig.mapLastCenterLat = (Double) configInStream.readObject();
            Debug.debug1(32, "CF: mapLastCenterLat: ", localConfig.mapLastCenterLat);
            localConfig.mapLastCenterLong = (Double) configInStream.readObject();
            Debug.debug1(32, "CF: mapLastCenterLong: ", localConfig.mapLastCenterLong);
            localConfig.mapLastZoom = (Integer) configInStream.readObject();
            Debug.debug1(32, "CF: mapLastZoom: ", localConfig.mapLastZoom);

            // Unused fields.
            configInStream.readObject();
            configInStream.readObject();
            configInStream.readObject();
            configInStream.readObject();
            configInStream.readObject();
            configInStream.readObject();
            configInStream.readObject();

            localConfig.volume = (Float) configInStream.readObject();
            Debug.debug1(32, "volume: ", localConfig.volume);

            localConfig.pan = (Float) configInStream.readObject();
            Debug.debug1(32, "volume: ", localConfig.pan);

            // audio recording
            localConfig.recordEnableTx = (Boolean) configInStream.readObject();
            Debug.debug1(32, "recordEnableTx: ", localConfig.recordEnableTx);
            localConfig.recordFormatTx = (Integer) configInStream.readObject();
            Debug.debug1(32, "recordFormatTx: ", localConfig.recordFormatTx);
            localConfig.recordHostTx = (String) configInStream.readObject();
            Debug.debug1(32, "recordHostTx: ", localConfig.recordHostTx);
            localConfig.recordPortTx = (Integer) configInStream.readObject();
            Debug.debug1(32, "recordPortTx: ", localConfig.recordPortTx);
            localConfig.recordEnableRx = (Boolean) configInStream.readObject();
            Debug.debug1(32, "recordEnableRx: ", localConfig.recordEnableRx);
            localConfig.recordFormatRx = (Integer) configInStream.readObject();
            Debug.debug1(32, "recordFormatRx: ", localConfig.recordFormatRx);
            localConfig.recordHostRx = (String) configInStream.readObject();
            Debug.debug1(32, "recordHostRx: ", localConfig.recordHostRx);
            localConfig.recordPortRx = (Integer) configInStream.readObject();
            Debug.debug1(32, "recordPortRx: ", localConfig.recordPortRx);

            localConfig.externalPttEnable = (Boolean) configInStream.readObject();
            Debug.debug1(32, "externalPttEnable: ", localConfig.externalPttEnable);

            localConfig.externalPttKeyCode = (Integer) configInStream.readObject();
            Debug.debug1(32, "externalPttKey: ", localConfig.externalPttKeyCode);
            localConfig.externalPttKeyShift = (Boolean) configInStream.readObject();
            Debug.debug1(32, "externalPttKeyShift: ", localConfig.externalPttKeyShift);
            localConfig.externalPttKeyCtrl = (Boolean) configInStream.readObject();
            Debug.debug1(32, "externalPttKeyCtrl: ", localConfig.externalPttKeyCtrl);
            localConfig.externalPttKeyAlt = (Boolean) configInStream.readObject();
            Debug.debug1(32, "externalPttKeyAlt: ", localConfig.externalPttKeyAlt);

            configInStream.readObject();

            localConfig.showCallEndReason = (Boolean) configInStream.readObject();
            Debug.debug1(32, "showCallEndReason: ", localConfig.showCallEndReason);

            // Disable capture of location data
            localConfig.locationIsDisabled = (Boolean) configInStream.readObject();
            Debug.debug1(32, "disableLocation: ", localConfig.locationIsDisabled);

            // cfgBuildNumber
            localConfig.cfgBuildNumber = (String) configInStream.readObject();
            Debug.debug3(32, "cfgBuildNumber: ", localConfig.cfgBuildNumber, ", buildNumber: ", buildNumber);

            // centerMapOnRemoteTalker
            localConfig.centerMapOnRemoteTalker = (Boolean) configInStream.readObject();
            Debug.debug1(32, "centerMapOnRemoteTalker: ", localConfig.centerMapOnRemoteTalker);

            localConfig.disableSpaceBar = (Boolean) configInStream.readObject();
            Debug.debug1(32, "disableSpaceBar: ", localConfig.disableSpaceBar);

            // success is set before the trailing reserved read. A file that ends after
            // disableSpaceBar therefore still counts as loaded, and the resulting EOF is only
            // logged.
            success = true;
            // Reserved field.
            configInStream.readObject();
        } catch (FileNotFoundException ex) {
            // The file may not exist.
        } catch (IOException ex) {
            Debug.exception(ex);
        } catch (ClassNotFoundException ex) {
            Debug.exception(ex);
        } catch (ClassCastException ex) {
            Debug.exception(ex);
        } finally {
            if (configInStream != null) {
                try {
                    configInStream.close();
                } catch (IOException ex) {
                    Debug.exception(ex);
                }
            }
        }

        // Don't trust configuration when version mismatch.
        if ((localConfig.cfgBuildNumber == null) || (localConfig.cfgBuildNumber.length() <= 0) ||
            (localConfig.cfgBuildNumber.equals(buildNumber) == false)) {
            // Any difference from buildNumber zeroes both tokens and resets the RealDb, so rdb
            // must be non-null here. An empty stamp from a missing file counts as a difference.
            // For example, a stored "500" against a running "501" takes this branch. The return
            // value still reflects only whether reading succeeded.
            Debug.debug3(8, "CF: Version number mismatch. Force config update. ",
                localConfig.cfgBuildNumber, " != ", buildNumber);
			// config may be null, in which case only the database reset happens.
			if (config != null) {
                config.userToken = 0;
                config.globalToken= 0;
            }
            rdb.reset();
        }

        return success;
    }

    public boolean loadLocalConfigurationFileJson(Configuration config, LocalConfiguration localConfig, ServiceStates serviceStates, RealDb rdb) {
        // These are the same defaults as in the serialized loader. A missing file or missing
        // localConfig section leaves cfgBuildNumber empty and triggers the mismatch branch.
        localConfig.audioSourceName = "";
        localConfig.audioTargetName = "";
        localConfig.locationIsDisabled = false;
        localConfig.cfgBuildNumber = "";
        localConfig.centerMapOnRemoteTalker = true;

        FileInputStream fis = null;
        StringBuilder sb = null;
        boolean success = false;
        try {
            // The file is resolved from myPersonality.
            fis = new FileInputStream(this.getLocalConfigJsonFile(myPersonality));
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            fis.close();

            String jsonString = sb.toString();
            // The content holds the password, so only its size is logged.
            Debug.debug0(32, "CF: readLocalConfigJson: " + myPersonality + ": " + jsonString.length() + " chars");

            // success is true only when the JSON has a localConfig section (see
            // jsonTolocalConfig).
            success = this.jsonTolocalConfig(jsonString, localConfig, serviceStates);

        } catch (Exception e) {
            Debug.debug0(32, "CF: readLocalConfigJson: failure: " + myPersonality + ": " + e);
        }
        if (fis != null) {
            try {
	            fis.close();
            } catch (IOException e) {
                Debug.debug0(32, "CF: readLocalConfigJson: close failure: " + myPersonality + ": " + e);
            }
        }

        // Don't trust configuration when version mismatch.
        if ((localConfig.cfgBuildNumber == null) || (localConfig.cfgBuildNumber.length() <= 0) ||
            (localConfig.cfgBuildNumber.equals(buildNumber) == false)) {
            // On any mismatch both tokens are zeroed. Whether the database is also reset depends
            // on the stored stamp below.
            Debug.debug3(8, "CF: Version number mismatch. Force config update. ",
                localConfig.cfgBuildNumber, " != ", buildNumber);
			if (config != null) {
                config.userToken = 0;
                config.globalToken= 0;
            }

            // Unlike the serialized loader, the database is reset only for older stamps. A stored
            // "498" resets it, while "502" against a running "503" only clears the tokens. A null,
            // empty or non-numeric stamp parses to 0 and also resets.
            int cfgVersion = 0;
            if (localConfig.cfgBuildNumber != null) {
                try {
                    cfgVersion = Integer.parseInt(localConfig.cfgBuildNumber);
                } catch (Exception e) {
                    cfgVersion = 0;
                }
            }
            if (cfgVersion < 501) {
                // Reset the database if the stored config predates build 501.
                rdb.reset();
            }
        }

        return success;
    }

    public Configuration.ProvisionInfo loadProvisionConfig() {
        // Uses myPersonality as the personality.
        return this.loadProvisionConfig(myPersonality);
    }

    public Configuration.ProvisionInfo loadProvisionConfig(String personality) {
        FileInputStream fis = null;
        Configuration.ProvisionInfo provisionInfo = null;
        StringBuilder sb = null;
        try {
            fis = new FileInputStream(this.getProvisionConfigFile(personality));
            InputStreamReader isr = new InputStreamReader(fis);
            BufferedReader bufferedReader = new BufferedReader(isr);
            sb = new StringBuilder();
            String line;
            while ((line = bufferedReader.readLine()) != null) {
                sb.append(line);
            }
            fis.close();

            String jsonString = sb.toString();
            Debug.debug0(32, "CF: readProvisionConfig: " + personality + ": " + jsonString);

            // Any failure, including a missing file, returns null. Otherwise the parser's result
            // is returned as is.
            provisionInfo = this.configurationParser.parseProvisionConfigFile(jsonString);

        } catch (Exception e) {
            Debug.debug0(32, "CF: readProvisionConfig: failure: " + personality + ": " + e);
        }
        if (fis != null) {
            try {
	            fis.close();
            } catch (IOException e) {
                Debug.debug0(32, "CF: readConfigurationJsonFile: close failure: " + personality + ": " + e);
            }
        }
        return provisionInfo;
    }

    public void setLocalConfigurationSettingsFromJson(Configuration configIn, LocalConfiguration localConfig, RealVoice voice) {
        if (configIn == null) {
            return;
        }
        Debug.debug1(8, "CF: setLocalConfigurationSettingsFromJson: ", myPersonality);

        // callVolume.use is divided by 100; for example, 40 becomes 0.4. A default volume below
        // that is raised to it and also applied through setVolume(0, ...). A higher volume is left
        // alone. voice must be non-null.
        float minVolume = configIn.defaultSoundProfile.callVolume.use / 100.0f;
        if (voice.getDefaultVolume() < minVolume) {
            voice.setDefaultVolume(minVolume);
            voice.setVolume(0, minVolume);
            Debug.debug1(8, "CF: raise volume to min: ", voice.getDefaultVolume());
        }
    }

    ////////////////////////////////////////////////////////////////
    // Other
    ////////////////////////////////////////////////////////////////

    private void setDefaultExtraConfigItems(Configuration configIn) {
        // This is called only when the extra items fail to load. featureKeyInts from index 3 on
        // are not touched.
        Debug.debug0(2, "CF: setDefaultExtraConfigItems: " + configIn);
        if (configIn != null) {
            // Default feature key values.
            configIn.featureKeyInts[0] = 0;
            configIn.featureKeyInts[1] = 255;
            configIn.featureKeyInts[2] = 10;
            configIn.callPriority.use = 1;
        }
    }

    // Ensure the newly loaded values are valid.
    private void validateExtraConfigItems(Configuration configIn) {
        // Each of the first seven featureKeyInts is replaced with what FeatureKeyInt.getValidValue
        // returns for its index, and only changed values are logged. The array must hold at least
        // seven entries.
        if (configIn != null) {
            for (int index = 0; index < 7; index++) {
                int originalValue = configIn.featureKeyInts[index];
                configIn.featureKeyInts[index] = FeatureKeyInt.getValidValue(index, configIn.featureKeyInts[index]);
                if (originalValue != configIn.featureKeyInts[index]) {
                    Debug.debug0(32, "CF: validateExtraConfigItems: FeatureKeyInt[" + index + "]: " + originalValue + " -> " + configIn.featureKeyInts[index]);
                }
            }
        }
    }

    private File getConfigFile(String personality) {
        return this.fileStorage.getConfigFile(personality);
    }

    private File getConfigJsonFile(String personality) {
        return this.fileStorage.getJsonConfigFile(personality);
    }

    private File getLocalConfigFile(String personality) {
        return this.fileStorage.getLocalConfigFile(myPersonality);
    }

    private File getLocalConfigJsonFile(String personality) {
        return this.fileStorage.getJsonLocalConfigFile(personality);
    }

    private File getProvisionConfigFile(String personality) {
        return this.fileStorage.getProvisionConfigFile(personality);
    }

    public void deleteOldLocalConfigFile() {
        // Delegates to FileStorage with myPersonality.
        this.fileStorage.deleteOldLocalConfigFile(myPersonality);
    }

    ////////////////////////////////////////////////////////////////
    // Private
    ////////////////////////////////////////////////////////////////

    private String localConfigToJson(LocalConfiguration localConfig, ServiceStates serviceStates) {
        // Wraps both objects so the file holds them under the LocalConfigJson keys. Returns null
        // if Gson throws.
        Gson gson = new Gson();
        LocalConfigJson lcj = new LocalConfigJson();
        lcj.localConfig = localConfig;
        lcj.serviceStates = serviceStates;
        try {
            return gson.toJson(lcj, LocalConfigJson.class);
        } catch (Exception e) {
            Debug.exception(e);
        }
        return null;
    }

    private boolean jsonTolocalConfig(String jsonString, LocalConfiguration localConfig, ServiceStates serviceStates) {
        boolean status = false;
        Gson gson = new Gson();
        LocalConfigJson lcj;
        try {
            // An empty string makes Gson return null, and the dereference below then throws. Like
            // malformed JSON, this is caught and the result is false.
            lcj = gson.fromJson(jsonString, LocalConfigJson.class);
            // Fields are copied one by one into the caller's object rather than replacing it, so
            // any field not listed keeps its current value. drawMapOnLeft is restored here,
            // although the serialized loader does not read it.
            if (lcj.localConfig != null) {
                localConfig.password = lcj.localConfig.password;
                Debug.debug1(32, "password: ", localConfig.password == null ? "null" : "***");
                // Audio source
                localConfig.audioSourceName = lcj.localConfig.audioSourceName;
                Debug.debug1(32, "audioSourceName: ", localConfig.audioSourceName);
                // Audio target
                localConfig.audioTargetName = lcj.localConfig.audioTargetName;
                Debug.debug1(32, "audioTargetName: ", localConfig.audioTargetName);
                // Base station location.
                localConfig.baseStationLat = lcj.localConfig.baseStationLat;
                localConfig.baseStationLong = lcj.localConfig.baseStationLong;
                Debug.debug1(32, "CF: baseStationLat: ", localConfig.baseStationLat);
                Debug.debug1(32, "CF: baseStationLong: ", localConfig.baseStationLong);
                // audio recording
                localConfig.recordEnableTx = lcj.localConfig.recordEnableTx;
                Debug.debug1(32, "recordEnableTx: ", localConfig.recordEnableTx);
                localConfig.recordFormatTx = lcj.localConfig.recordFormatTx;
                Debug.debug1(32, "recordFormatTx: ", localConfig.recordFormatTx);
                localConfig.recordHostTx = lcj.localConfig.recordHostTx;
                Debug.debug1(32, "recordHostTx: ", localConfig.recordHostTx);
                localConfig.recordPortTx = lcj.localConfig.recordPortTx;
                Debug.debug1(32, "recordPortTx: ", localConfig.recordPortTx);
                localConfig.recordEnableRx = lcj.localConfig.recordEnableRx;
                Debug.debug1(32, "recordEnableRx: ", localConfig.recordEnableRx);
                localConfig.recordFormatRx = lcj.localConfig.recordFormatRx;
                Debug.debug1(32, "recordFormatRx: ", localConfig.recordFormatRx);
                localConfig.recordHostRx = lcj.localConfig.recordHostRx;
                Debug.debug1(32, "recordHostRx: ", localConfig.recordHostRx);
                localConfig.recordPortRx = lcj.localConfig.recordPortRx;
                Debug.debug1(32, "recordPortRx: ", localConfig.recordPortRx);
                localConfig.externalPttEnable = lcj.localConfig.externalPttEnable;
                Debug.debug1(32, "externalPttEnable: ", localConfig.externalPttEnable);
                localConfig.externalPttKeyCode = lcj.localConfig.externalPttKeyCode;
                Debug.debug1(32, "externalPttKey: ", localConfig.externalPttKeyCode);
                localConfig.externalPttKeyShift = lcj.localConfig.externalPttKeyShift;
                Debug.debug1(32, "externalPttKeyShift: ", localConfig.externalPttKeyShift);
                localConfig.externalPttKeyCtrl = lcj.localConfig.externalPttKeyCtrl;
                Debug.debug1(32, "externalPttKeyCtrl: ", localConfig.externalPttKeyCtrl);
                localConfig.externalPttKeyAlt = lcj.localConfig.externalPttKeyAlt;
                Debug.debug1(32, "externalPttKeyAlt: ", localConfig.externalPttKeyAlt);
                localConfig.showCallEndReason = lcj.localConfig.showCallEndReason;
                Debug.debug1(32, "showCallEndReason: ", localConfig.showCallEndReason);
                localConfig.disableSpaceBar = lcj.localConfig.disableSpaceBar;
                Debug.debug1(32, "disableSpaceBar: ", localConfig.disableSpaceBar);
                // Disable capture of location data
                localConfig.locationIsDisabled = lcj.localConfig.locationIsDisabled;
                Debug.debug1(32, "disableLocation: ", localConfig.locationIsDisabled);
                // cfgBuildNumber
                localConfig.cfgBuildNumber = lcj.localConfig.cfgBuildNumber;
                Debug.debug3(32, "cfgBuildNumber: ", localConfig.cfgBuildNumber, ", buildNumber: ", buildNumber);
                // centerMapOnRemoteTalker
                localConfig.centerMapOnRemoteTalker = lcj.localConfig.centerMapOnRemoteTalker;
                Debug.debug1(32, "centerMapOnRemoteTalker: ", localConfig.centerMapOnRemoteTalker);
                localConfig.volume = lcj.localConfig.volume;
                Debug.debug1(32, "volume: ", localConfig.volume);
                localConfig.pan = lcj.localConfig.pan;
                Debug.debug1(32, "pan: ", localConfig.pan);
                // Location map setup.
                localConfig.mapLastCenterLat = lcj.localConfig.mapLastCenterLat;
                Debug.debug1(32, "CF: mapLastCenterLat: ", localConfig.mapLastCenterLat);
                localConfig.mapLastCenterLong = lcj.localConfig.mapLastCenterLong;
                Debug.debug1(32, "CF: mapLastCenterLong: ", localConfig.mapLastCenterLong);
                localConfig.mapLastZoom = lcj.localConfig.mapLastZoom;
                Debug.debug1(32, "CF: mapLastZoom: ", localConfig.mapLastZoom);
                localConfig.drawMapOnLeft = lcj.localConfig.drawMapOnLeft;
                Debug.debug1(32, "CF: drawMapOnLeft: ", localConfig.drawMapOnLeft);
                // status reflects only the localConfig section. The serviceStates section is
                // optional.
                status = true;
            }
            if (lcj.serviceStates != null) {
                // Only the dnd flag is taken from the stored service states.
                serviceStates.dnd = lcj.serviceStates.dnd;
                Debug.debug1(32, "serviceStates.dnd: ", serviceStates.dnd);
            }
        } catch (Exception e) {
            Debug.exception(e);
        }
        return status;
    }
}
