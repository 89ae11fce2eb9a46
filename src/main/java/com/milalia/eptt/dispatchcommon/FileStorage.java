/*
 * Finds a base directory from user preferences, falling back to the PUBLIC environment variable or
 * the user's home, and creates an "eschat" storage area under it. It then hands out File objects
 * inside that area: per-activation folders named by the activation code, and per-user folders
 * named "<agency>-<moid>". Most of the path getters create their folder on demand, and all of them
 * depend on storageArea, which only the constructor or setStorageArea sets. A lock file holding
 * the JVM's pid marks an activation as in use. The reset methods delete known file names, and the
 * personality methods reuse the same folder layout.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.config.LocalConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.prefs.Preferences;

public class FileStorage {

    /**
     * Preference key under this class's package node; getConfigPath reads the base path from it
     * and putConfigPath writes it.
     */
    private static final String CFG_PATH = "cfg_path_2";
    private static final String EPTT = "eschat";
    /**
     * Stored under LocalConfiguration's package node, not under FileStorage's, so it lives apart
     * from CFG_PATH.
     */
    private static final String DEFAULT_PERSONALITY = "defaultActivationCode";
    /**
     * Null until setStorageArea runs, and set back to null if that method catches an exception;
     * new File(null, child) then resolves child against the working directory.
     */
    private File storageArea = null;

    /**
     * Reads the path and writes it straight back, so a first run stores the fallback default; on
     * Windows the stored copy is lowercased. If the write fails, the storage area is never set and
     * storageArea stays null.
     */
    public FileStorage() {
        String config = getConfigPath();
        if (putConfigPath(config)) {
            if (!setStorageArea()) {
                Debug.debug0(1, "Fail FileStorage: setStorageArea");
                Debug.debug1(32, "ERROR: Fail FileStorage: setStorageArea: ", config);
            }
        } else {
            Debug.debug0(1, "Fail FileStorage: putConfigPath");
            Debug.debug1(32, "ERROR: Fail FileStorage: putConfigPath: ", config);
        }

        Debug.debug0(4, "FileStorage: path set");
        // Reads the preferences again, so on Windows this logs the lowercased stored value.
        Debug.debug1(32, "STATE: FileStorage: path set: ", getConfigPath());
    }

    /**
     * Builds <configPath>/eschat with a single-level mkdir. rc becomes false only when an
     * exception is caught; a false result from mkdir, for example when the parent is missing,
     * still returns true and keeps the uncreated path.
     */
    public boolean setStorageArea() {
        File fd = null;
        boolean rc = true;
        String dEpttPath = getConfigPath() + File.separator + EPTT;

        try {
            fd = new File(dEpttPath);
            if (!fd.isDirectory()) {
                fd.mkdir();
            }
        } catch (Exception e) {
            fd = null;
            rc = false;
            Debug.debug1(2, "Fail loadStorageArea: ", e.getClass());
            Debug.debug3(32, "Fail loadStorageArea: ", dEpttPath, ", ", e);
            Debug.exception(e);
        }
        storageArea = fd;

        Debug.debug1(8, "loadStorageArea: ", storageArea);
        Debug.debug3(32, "loadStorageArea: ", dEpttPath, ", ", storageArea);

        return rc;
    }

    /**
     * Returns the names of immediate subdirectories, and null when listFiles fails (for example
     * when the area is missing). The "<agency>-<moid>" user folders are siblings of the activation
     * folders, so a name like "12-34" appears here as well.
     */
    public String[] listActivations() {
        String[] rv = null;
        File [] dirs = storageArea.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        if (dirs != null) {
            rv = new String[dirs.length];
            for (int i = 0; i < dirs.length; i++) {
                rv[i] = dirs[i].getName();
            }
        }

        return rv;
    }

    /**
     * Same directory filter as listActivations, returning File objects; null under the same
     * conditions.
     */
    public File[] getActivationFiles() {
        File[] dirs = storageArea.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.isDirectory();
            }
        });
        return dirs;
    }

    /**
     * Looking the file up runs checkAndGetActivationDir, so even a failed check creates an empty
     * activation folder.
     */
    public boolean validateUserConfig(String activationCode) {
        File file = getJsonConfigFile(activationCode);
        if (file == null || !file.exists()) {
            Debug.debug1(8, "no JSON config file for code ", Debug.beSensitive(activationCode));
            return false;
        }
        return true;
    }

    /**
     * The activation folder is created if missing before the File is returned; the file itself is
     * not created.
     */
    public File getJsonConfigFile(String activationCode) {
        File dir = checkAndGetActivationDir(activationCode);
        return new File(dir, "eptt.config.json");
    }

    /**
     * With agency 12 and moid 34 this gives <storageArea>/12-34/callhistory.db, creating the 12-34
     * folder first.
     */
    public File getHistoryDbFile(int chatagencyid, int moid) {
        File dir = checkAndGetUserFileDir(chatagencyid, moid);
        return new File(dir, "callhistory.db");
    }

    public File getMessageDbFile(int chatagencyid, int moid) {
        File dir = checkAndGetUserFileDir(chatagencyid, moid);
        return new File(dir, "messages.db");
    }

    public File getMessageDbJournalFile(int chatagencyid, int moid) {
        File dir = checkAndGetUserFileDir(chatagencyid, moid);
        return new File(dir, "messages.db-journal");
    }

    public File getListFile(int chatagencyid, int moid) {
        File dir = checkAndGetUserFileDir(chatagencyid, moid);
        return new File(dir, "listcache");
    }

    public File getRecordingFile(int chatagencyid, int moid) {
        File dir = checkAndGetUserFileDir(chatagencyid, moid);
        return new File(dir, "recording");
    }

    public File getKeyFile(String activationCode) {
        File dir = checkAndGetActivationDir(activationCode);
        return new File(dir, "eptt.key");
    }

    public File getAppConfigFile(int chatagencyid, int moid) {
        File dir = checkAndGetUserFileDir(chatagencyid, moid);
        return new File(dir, "app.config");
    }

    /**
     * Placed directly in the storage area root, not in any activation or user folder.
     */
    public File getCrashFile() {
        return new File(storageArea, "crash.txt");
    }

    public boolean validateProvisionConfig(String activationCode) {
        File file = getProvisionConfigFile(activationCode);
        if (file == null || !file.exists()) {
            Debug.debug1(8, "no provision config for code ", Debug.beSensitive(activationCode));
            return false;
        }
        return true;
    }

    public File getProvisionConfigFile(String activationCode) {
        File dir = checkAndGetActivationDir(activationCode);
        return new File(dir, "eptt.provision.config");
    }

    /**
     * Removes the provisioning config, the key and the JSON config, then the lock file. Delete
     * results are ignored, and the activation folder itself stays in place, created if it did not
     * exist.
     */
    public void deviceReset(String activationCode) {
        File file = getProvisionConfigFile(activationCode);
        if (file != null) {
            file.delete();
        }

        file = getKeyFile(activationCode);
        if (file != null) {
            file.delete();
        }

        file = getJsonConfigFile(activationCode);
        if (file != null) {
            file.delete();
        }

        unlockActivation(activationCode);
    }

    /**
     * Clears the JSON config in the activation folder and the databases and app config in the user
     * folder. listcache and recording files are kept, and the activation lock is left as it is.
     */
    public void userReset(String activationCode, int chatagencyid, int moid) {
        File file = getJsonConfigFile(activationCode);
        if (file != null) {
            file.delete();
        }

        file = getHistoryDbFile(chatagencyid, moid);
        if (file != null) {
            file.delete();
        }

        file = getMessageDbFile(chatagencyid, moid);
        if (file != null) {
            file.delete();
        }

        file = getMessageDbJournalFile(chatagencyid, moid);
        if (file != null) {
            file.delete();
        }

        file = getAppConfigFile(chatagencyid, moid);
        if (file != null) {
            file.delete();
        }
    }

    public void deleteUserConfig(String activationCode) {
        File file = getJsonConfigFile(activationCode);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * The storage area root serves as the debug folder when no activation is known.
     */
    public File getDefaultDebugDirectory() {
        return storageArea;
    }

    public File getDebugDirectory(String activationCode) {
        return checkAndGetActivationDir(activationCode);
    }

    /**
     * The lock is the file's existence. createNewFile is atomic, so when two processes both pass
     * the exists() check only one creates the file and the other returns false. The winner writes
     * its pid as decimal text.
     */
    public boolean lockActivation(String activationCode) {
        boolean rc = false;
        long pid = getPid();

        File dir = checkAndGetActivationDir(activationCode);
        File file = new File(dir, "eptt.lock");
        if (file.exists()) {
            // activation is already locked
            return rc;
        }

        FileWriter fw = null;
        try {
            if (!file.createNewFile()) {
                // activation is already locked
                return rc;
            }
            fw = new FileWriter(file);
            fw.write(String.valueOf(pid));
            fw.flush();
            // Reached only after a successful write and flush; if the write throws, the new file
            // stays on disk and isActivationLocked still reports true.
            rc = true;
        } catch (Exception e) {
            Debug.debug1(8, "Fail lockActivation: ", e.getClass());
            Debug.debug3(32, "Fail lockActivation: ", activationCode, ": ", e);
        } finally {
            try {
                if (fw != null) {
                    fw.close();
                }
            } catch (Exception e) {
                Debug.debug1(8, "Fail lockActivation: close: ", e.getClass());
                Debug.debug3(32, "Fail lockActivation: close: ", activationCode, ": ", e);
            }
        }

        return rc;
    }

    /**
     * Deletes the lock whichever process wrote it; the stored pid is never read here.
     */
    public void unlockActivation(String activationCode) {
        File dir = checkAndGetActivationDir(activationCode);
        File file = new File(dir, "eptt.lock");
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Checks existence only, so a lock left behind by a process that has exited still counts as
     * locked.
     */
    public boolean isActivationLocked(String activationCode) {
        File dir = checkAndGetActivationDir(activationCode);
        File file = new File(dir, "eptt.lock");
        if (file.exists()) {
            return true;
        }

        return false;
    }

    /**
     * The runtime bean name is commonly "pid@host", so "4812@host" yields 4812. The result is -1
     * if the bean or its name is null, and a non-numeric prefix makes Long.valueOf throw
     * NumberFormatException.
     */
    public long getPid() {
        long pid = -1;
        RuntimeMXBean rb = ManagementFactory.getRuntimeMXBean();
        if (rb != null) {
            String name = rb.getName();
            if (name != null) {
                pid = Long.valueOf(name.split("@")[0]);
            }
        }
        Debug.debug1(8, "FS: PID: ", pid);
        return pid;
    }

    /**
     * Returns the stored preference, or getPublicPath() when the key is absent or the preferences
     * throw.
     */
    public String getConfigPath() {
        Debug.debug1(2, "getConfigPath: UserHome: ", getPublicPath());
        String path;
        try {
            Preferences pref = Preferences.userNodeForPackage(FileStorage.class);
            path = pref.get(CFG_PATH, getPublicPath());
            if (path == null) {
                path = getPublicPath();
            }
        } catch (Exception e) {
            Debug.debug1(1, "Fail getConfigPath: ", e);
            Debug.exception(e);
            path = getPublicPath();
        }
        Debug.debug1(2, "getConfigPath: Using: ", path);
        return path;
    }

    /**
     * Lowercases on Windows before storing; flush pushes the value to the backing store. A null
     * configPath throws inside the try, so the method returns false.
     */
    public boolean putConfigPath(String configPath) {
        boolean rc = true;
        try {
            Preferences pref = Preferences.userNodeForPackage(FileStorage.class);
            if (RealUtil.IS_WINDOWS) {
                pref.put(CFG_PATH, configPath.toLowerCase());
            } else {
                pref.put(CFG_PATH, configPath);
            }
            pref.flush();
            Debug.debug1(4, "putConfigPath: path: ", configPath);
        } catch (Exception e) {
            rc = false;
            Debug.debug3(1, "Fail putConfigPath: ", configPath, ": ", e);
            Debug.exception(e);
        }

        return rc;
    }

    /**
     * Returns the PUBLIC environment variable as an absolute, normalized path, or user.home when
     * the variable is unset.
     */
    public static String getPublicPath() {
        String publicPath = System.getenv("PUBLIC");

        if (publicPath != null) {
            Path path = Paths.get(publicPath);
            Path absolutePath = path.toAbsolutePath().normalize();
            return absolutePath.toString();
        } else {
            Debug.debug0(1, "PUBLIC environment variable not found. This code may not be running on Windows or the variable is missing.");
            return System.getProperty("user.home");
        }
    }

    /**
     * Recurses into subdirectories and deletes files. Only the deletion of f itself decides the
     * result, and it fails if any child could not be removed.
     */
    public boolean delete(File f) {
        if (f.isDirectory()) {
            File[] children = f.listFiles();
            if (children != null) {
                for (File c : children) {
                    if (c.isDirectory()) {
                        delete(c);
                    } else {
                        c.delete();
                    }
                }
            }
            return f.delete();
        } else {
            return f.delete();
        }
    }

    // The desktop program keeps one folder per personality under the same storage area, and its
    // own file names inside it.

    public File getPersonalityFile() {
        // Sits in the storage area root, beside the activation folders.
        return new File(storageArea, "personality.config");
    }

    public void removePersonalityFile() {
        File file = getPersonalityFile();
        if (file != null) {
            file.delete();
        }
    }

    /**
     * A null fileName removes the key instead of storing it.
     */
    public void setDefaultPersonality(final String fileName) {
        try {
            Preferences prefs = Preferences.userNodeForPackage(LocalConfiguration.class);
            if (fileName != null) {
                prefs.put(DEFAULT_PERSONALITY, fileName);
            } else {
                prefs.remove(DEFAULT_PERSONALITY);
            }
            prefs.flush();
        } catch (Exception e) {
            Debug.debug3(1, "Fail setDefaultPersonality: ", fileName, ": ", e);
            Debug.exception(e);
        }
    }

    /**
     * When the key is unset this returns the user's home path rather than null; null comes back
     * only when the preferences throw.
     */
    public String getDefaultPersonality() {
        try {
            Preferences prefs = Preferences.userNodeForPackage(LocalConfiguration.class);
            return prefs.get(DEFAULT_PERSONALITY, getUserHomePath());
        } catch (Exception e) {
            Debug.debug1(1, "Fail getDefaultPersonality: ", e);
            Debug.exception(e);
            return null;
        }
    }

    /**
     * Personalities and activations share one folder layout, so this is the same list, user
     * folders included.
     */
    public String[] listPersonalities() {
        return listActivations();
    }

    public File[] getPersonalityFiles() {
        return getActivationFiles();
    }

    /**
     * Requires both a main config (JSON, else legacy eptt.config) and a local config (JSON, else
     * legacy). The first lookup creates the folder through getJsonConfigFile even when validation
     * fails.
     */
    public boolean validatePersonality(final String fileName) {
        File file;
        file = getJsonConfigFile(fileName);
        if (file == null || !file.exists()) {
            Debug.debug1(8, "no JSON config file for personality ", fileName);
            file = getConfigFile(fileName);
            if (file == null || !file.exists()) {
                Debug.debug1(8, "no config file for personality ", fileName);
                return false;
            }
        }
        file = getJsonLocalConfigFile(fileName);
        if (file == null || !file.exists()) {
            Debug.debug1(8, "no JSON local config file for personality ", fileName);
            file = getLocalConfigFile(fileName);
            if (file == null || !file.exists()) {
                Debug.debug1(8, "no local config file for personality ", fileName);
                return false;
            }
        }
        return true;
    }

    /**
     * This and the other name-based getters below join the path directly and, unlike the
     * activation getters, never create the folder.
     */
    public File getConfigFile(final String fileName) {
        return new File(storageArea, fileName + File.separator +  "eptt.config");
    }

    public File getHistoryFile(final String fileName) {
        return new File(storageArea, fileName + File.separator + "callhistory");
    }

    /**
     * The same file name as getHistoryDbFile(int, int), but inside the personality folder instead
     * of the "<agency>-<moid>" folder.
     */
    public File getHistoryDbFile(final String fileName) {
        return new File(storageArea, fileName + File.separator + "callhistory.db");
    }

    public File getMessageDbFile(final String fileName) {
        return new File(storageArea, fileName + File.separator + "messages.db");
    }

    public File getListFile(final String fileName) {
        return new File(storageArea, fileName + File.separator + "listcache");
    }

    public File getRecordingFile(final String fileName) {
        return new File(storageArea, fileName + File.separator + "recording");
    }

    public File getLocalConfigFile(final String fileName) {
        return new File(storageArea, fileName + File.separator + "eptt.local.config");
    }

    public File getJsonLocalConfigFile(final String fileName) {
        return new File(storageArea, fileName + File.separator + "eptt.local.config.json");
    }

    public void deleteOldLocalConfigFile(final String fileName) {
        File file = getLocalConfigFile(fileName);
        if (file != null) {
            file.delete();
        }
    }

    /**
     * Always deletes the legacy config, history, databases and legacy local config; deleteJson
     * also removes the JSON configs and provisioning config. eptt.key is never touched here, and
     * the lock is released last.
     */
    public void reset(final String fileName, final boolean deleteJson) {
        File file = getConfigFile(fileName);
        if (file != null) {
            file.delete();
        }
        file = getHistoryFile(fileName);
        if (file != null) {
            file.delete();
        }
        file = getHistoryDbFile(fileName);
        if (file != null) {
            file.delete();
        }
        file = getMessageDbFile(fileName);
        if (file != null) {
            file.delete();
        }
        file = getLocalConfigFile(fileName);
        if (file != null) {
            file.delete();
        }
        if (deleteJson) {
            // getJsonConfigFile and getProvisionConfigFile create the folder if it is missing, so
            // a reset can leave an empty folder behind.
            file = getJsonConfigFile(fileName);
            if (file != null) {
                file.delete();
            }
            file = getJsonLocalConfigFile(fileName);
            if (file != null) {
                file.delete();
            }
            file = getProvisionConfigFile(fileName);
            if (file != null) {
                file.delete();
            }
        }
        unlockPersonality(fileName);
    }

    /**
     * Personalities lock through the same eptt.lock file as activations.
     */
    public boolean lockPersonality(final String personality) {
        return lockActivation(personality);
    }

    public void unlockPersonality(final String personality) {
        unlockActivation(personality);
    }

    public String getUserHomePath() {
        return System.getProperty("user.home");
    }

    public boolean deleteDir(final File dir) {
        return delete(dir);
    }

    /**
     * The code is used as one relative path segment under storageArea. mkdir is single-level and
     * its result is ignored, so the File is returned whether or not the folder exists.
     */
    private File checkAndGetActivationDir(String activationCode) {
        File dir = new File(storageArea, activationCode);

        if (!dir.isDirectory()) {
            dir.mkdir();
        }

        return dir;
    }

    /**
     * The folder name joins both ids with a hyphen, so agency -1 and moid 5 give "-1-5"; as above,
     * the mkdir result is ignored.
     */
    private File checkAndGetUserFileDir(int chatagencyid, int moid) {
        File dir = new File(storageArea, chatagencyid + "-" + moid);

        if (!dir.isDirectory()) {
            dir.mkdir();
        }

        return dir;
    }
}
