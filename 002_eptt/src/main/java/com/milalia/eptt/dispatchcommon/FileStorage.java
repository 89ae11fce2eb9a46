/*
 * Keeps a per-user directory tree of "personalities". The constructor reads a base path from
 * java.util.prefs, falling back to the user.home property, then writes it back and creates an
 * "eptt" subdirectory under it as storageArea. Each file accessor only builds a path of the form
 * storageArea/<name>/<fixed file name> and does not touch the disk, so setStorageArea must have
 * run before accessors, listings or locks are used. A personality is a subdirectory.
 * validatePersonality checks its config files, reset deletes them, and a lock file holding the
 * process id marks it as in use.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.dispatchcommon.config.LocalConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.prefs.Preferences;

public class FileStorage {

    /**
     * Stays null until setStorageArea runs, and is set back to null if that method catches an
     * exception; with a null parent, java.io.File resolves each child path against the working
     * directory.
     */
    private File storageArea = null;

    /**
     * Both keys live in the preferences node of LocalConfiguration's package, which all preference
     * reads and writes here share.
     */
    private static final String CFG_PATH = "cfg_path";
    private static final String DEFAULT_PERSONALITY = "defaultActivationCode";

    public FileStorage() {
        // Writing the value just read back persists the user.home default on first run; on Windows
        // it is stored lowercased. The "path set" logs below run whether or not either step
        // failed.
        String cfgPath = getConfigPath();
        if (putConfigPath(cfgPath)) {
            if (!setStorageArea()) {
                Debug.debug0(1, "Fail FileStorage: setStorageArea");
                Debug.debug1(32, "ERROR: Fail FileStorage: setStorageArea: ", cfgPath);
            }
        } else {
            Debug.debug0(1, "Fail FileStorage: putConfigPath");
            Debug.debug1(32, "ERROR: Fail FileStorage: putConfigPath: ", cfgPath);
        }
        Debug.debug0(4, "FileStorage: path set");
        Debug.debug1(32, "STATE: FileStorage: path set: ", getConfigPath());
    }

    /**
     * Re-reads the stored path instead of taking an argument, so calling putConfigPath and then
     * this method moves storageArea to the new location. It returns false only when an exception
     * is thrown; the result of mkdir is not inspected.
     */
    public boolean setStorageArea() {
        boolean retval = true;
        String path = getConfigPath();
        // For example, a stored path of /home/u gives /home/u/eptt; mkdir creates only this last
        // level, so the parent must already exist.
        String path2 = path + File.separator + "eptt";
        File store = null;
        try {
            store = new File(path2);
            if (!store.isDirectory()) {
                store.mkdir();
            }
        } catch (Exception e) {
            Debug.debug1(2, "Fail loadStorageArea: ", e.getClass());
            Debug.debug3(32, "Fail loadStorageArea: ",
                         path2, ", ", e);
            Debug.exception(e);
            store = null;
            retval = false;
        }
        storageArea = store;
        Debug.debug1(8, "loadStorageArea: ", storageArea);
        Debug.debug3(32, "loadStorageArea: ", path2, ", ", storageArea);
        return retval;
    }

    /**
     * Sits directly in storageArea rather than inside a personality subdirectory, so the directory
     * filters in listPersonalities skip it.
     */
    public File getPersonalityFile() {
        return new File(storageArea, "personality.config");
    }

    public void removePersonalityFile() {
        File file = getPersonalityFile();
        if (file != null) {
            // The delete result is ignored, so a missing file is not an error.
            file.delete();
        }
    }

    /**
     * Passing null removes the key, after which getDefaultPersonality falls back to its default;
     * flush pushes the change to the backing store immediately.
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

    public String getDefaultPersonality() {
        try {
            Preferences prefs = Preferences.userNodeForPackage(LocalConfiguration.class);
            // With no stored key this returns the user.home path, not a personality name; null is
            // returned only when preference access throws.
            return prefs.get(DEFAULT_PERSONALITY, getUserHomePath());
        } catch (Exception e) {
            Debug.debug1(1, "Fail getDefaultPersonality: ", e);
            Debug.exception(e);
            return null;
        }
    }

    /**
     * Only subdirectories count. With entries a/, b/ and personality.config the result is {"a",
     * "b"}, in whatever order File.listFiles gives. null, not an empty array, comes back when
     * storageArea cannot be listed.
     */
    public String[] listPersonalities() {
        File[] files = storageArea.listFiles(new FileFilter() {
            public boolean accept(final File file) {
                return file.isDirectory();
            }
        });

        if (files != null) {
            String[] array = new String[files.length];
            for (int i = 0; i < files.length; ++i) {
                array[i] = files[i].getName();
            }
            return array;
        }
        return null;
    }

    /**
     * Same directory filter as listPersonalities but returns the File objects, and is null under
     * the same conditions.
     */
    public File[] getPersonalityFiles() {
        File[] files = storageArea.listFiles(new FileFilter() {
            public boolean accept(final File file) {
                return file.isDirectory();
            }
        });
        return files;
    }

    /**
     * Both the main config and the local config must exist, each in either JSON or plain form, and
     * JSON is checked first. For example, eptt.config.json plus eptt.local.config gives true,
     * while eptt.config alone fails at the local step.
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
     * For personality "a" this is storageArea/a/eptt.config; the other getters follow the same
     * pattern with their own file names.
     */
    public File getConfigFile(final String fileName) {
        return new File(storageArea, fileName + File.separator +  "eptt.config");
    }

    public File getJsonConfigFile(final String fileName) {
        return new File(storageArea, fileName + File.separator +  "eptt.config.json");
    }

    public File getHistoryFile(final String fileName) {
        return new File(storageArea, fileName + File.separator + "callhistory");
    }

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

    public File getKeyFile(final String fileName) {
        return new File(storageArea, fileName + File.separator + "eptt.key");
    }

    public File getLocalConfigFile(final String fileName) {
        return new File(storageArea, fileName + File.separator + "eptt.local.config");
    }

    public File getJsonLocalConfigFile(final String fileName) {
        return new File(storageArea, fileName + File.separator + "eptt.local.config.json");
    }

    /**
     * Removes only the plain local config and leaves eptt.local.config.json in place.
     */
    public void deleteOldLocalConfigFile(final String fileName) {
        File file = getLocalConfigFile(fileName);
        if (file != null) {
            file.delete();
        }
    }

    public File getProvisionConfigFile(final String fileName) {
        return new File(storageArea, fileName + File.separator + "eptt.provision.config");
    }

    /**
     * Always removes the plain config, both history files, the message database and the plain
     * local config. JSON and provision configs go only when deleteJson is true. The list cache,
     * recording and key files and the directory itself stay. The lock is dropped last whoever
     * holds it.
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
     * Returns storageArea itself, which may be null after a failed setStorageArea.
     */
    public File getDefaultDebugDirectory() {
        return storageArea;
    }

    /**
     * Creates only the single personality level, so storageArea must exist. The directory is
     * returned whether or not mkdir succeeded.
     */
    public File getDebugDirectory(final String fileName) {
        File dir = new File(storageArea, fileName);
        if (!dir.isDirectory()) {
            dir.mkdir();
        }
        return dir;
    }

    /**
     * Returns false if a lock file already exists, if createNewFile loses a race to another
     * process, or if creation or writing throws, for example when the personality directory is
     * missing. The PID is written so the holder can be identified.
     */
    public boolean lockPersonality(final String personality) {
        FileWriter w = null;
        boolean retval = false;
        long myPid = getPid();
        File lockFile = new File(storageArea, personality + File.separator + "eptt.lock");

        // The PID inside an existing lock is not read, so a lock left by an ended process blocks
        // until unlockPersonality or reset removes it.
        if (lockFile.exists()) {
            return false;
        }

        try {
            if (!lockFile.createNewFile()) {
                return false;
            }
            w = new FileWriter(lockFile);
            w.write(String.valueOf(myPid));
            w.flush();
            retval = true;
        } catch (Exception e) {
            Debug.debug1(8, "Fail lockPersonality: ", e.getClass());
            Debug.debug3(32, "Fail lockPersonality: ",
                         personality, ": ", e);
        } finally {
            if (w != null) {
                try {
                    w.close();
                } catch (Exception e) {
                    Debug.debug1(8, "Fail lockPersonality: close: ", e.getClass());
                    Debug.debug3(32, "Fail lockPersonality: close: ",
                                 personality, ": ", e);
                }
            }
        }
        return retval;
    }

    /**
     * Deletes without comparing the stored PID, so any caller can release any lock.
     */
    public void unlockPersonality(final String personality) {
        File lockFile = new File(storageArea, personality + File.separator + "eptt.lock");
        if (lockFile.exists()) {
            lockFile.delete();
        }
    }

    /**
     * Checks presence only; the lock's contents are ignored.
     */
    public boolean isPersonalityLocked(final String personality) {
        File file = new File(storageArea, personality + File.separator + "eptt.lock");
        if (file.exists()) {
           return true;
        }
        return false;
    }

    /**
     * Parses the RuntimeMXBean name, which is commonly "pid@host": "4242@box" yields 4242. It
     * stays -1 when the bean or the name is null. A non-numeric prefix throws
     * NumberFormatException, which is not caught here or in lockPersonality.
     */
    public long getPid() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        String processName = null;
        long pid = -1L;
        if (runtime != null) {
            processName = runtime.getName();
            if (processName != null) {
                pid = Long.valueOf(processName.split("@")[0]);
            }
        }
        Debug.debug1(8, "FS: PID: ", pid);

        return pid;
    }

    /**
     * Order of preference: the stored cfg_path, else user.home, and user.home again if preference
     * access throws.
     */
    public String getConfigPath() {
        String path;
        String user = getUserHomePath();
        Debug.debug1(2, "getConfigPath: UserHome: ", user);
        try {
            Preferences prefs = Preferences.userNodeForPackage(LocalConfiguration.class);
            path = prefs.get(CFG_PATH, getUserHomePath());
            if (path == null) {
                path = getUserHomePath();
            }
        } catch (Exception e) {
            Debug.debug1(1, "Fail getConfigPath: ", e);
            Debug.exception(e);
            path = getUserHomePath();
        }
        Debug.debug1(2, "getConfigPath: Using: ", path);
        return path;
    }

    public boolean putConfigPath(final String path) {
        boolean retval = true;
        try {
            Preferences prefs = Preferences.userNodeForPackage(LocalConfiguration.class);
            if (RealUtil.IS_WINDOWS) {
                prefs.put(CFG_PATH, path.toLowerCase());
            } else {
                prefs.put(CFG_PATH, path);
            }
            prefs.flush();
            Debug.debug1(4, "putConfigPath: path: ", path);
        } catch (Exception e) {
            Debug.debug3(1, "Fail putConfigPath: ", path, ": ", e);
            Debug.exception(e);
            retval = false;
        }
        return retval;
    }

    public String getUserHomePath() {
        return System.getProperty("user.home");
    }

    /*
     * Recursively deletes the given directory and its contents.
     */
    public boolean deleteDir(final File dir) {
        // Children are removed depth-first so each directory is empty before its own delete.
        // Failures on children are not collected; they show only as the final delete on a
        // non-empty directory returning false.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            if (files != null) {
                for (File file: files) {
                    if (file.isDirectory()) {
                        deleteDir(file);
                    } else {
                        file.delete();
                    }
                }
            }
        } else {
            dir.delete();
        }
        return dir.delete();
    }
}
