/*
 * Collects client diagnostics into an in-memory zip and hands it to an observer for sending to
 * support. start checks the contact details and builds a text report from the configuration, the
 * service states and observer-supplied status rows. It stores the report HTML-escaped in a new
 * LogfileUploader and runs that on its own thread. The worker zips the report, the configuration
 * files, the event and debug logs ordered by modification time, the list directory and an optional
 * app.zip, then passes the bytes and the server url to Observer.onEmailSupport. uploadActive
 * blocks overlapping uploads; it is set in start and cleared by start's early failures or by
 * finished and failed, which also report the outcome to the current observer.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;
import com.milalia.eptt.dispatchcommon.config.LocalConfiguration;
import com.milalia.eptt.jcommon.Debugger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.text.StringEscapeUtils;

public class SupportUploader {

    private static final String TAG = "SU";

    /**
     * True from the moment start accepts a request until finished or failed runs, or until one of
     * start's own checks rejects it; while set, start reports FAIL_BUSY.
     */
    private boolean uploadActive;

    /** The support observer. */
    private Observer observer;

    /** The email sending task. */
    private LogfileUploader uploaderTask;

    /**
     * Thread running uploaderTask; started once per accepted start call and not joined anywhere
     * here.
     */
    private Thread uploaderThread;

    /**
     * Key passed to fileStorage to locate the configuration files and the list directory; when
     * null, the four configuration files are left out of the zip.
     */
    private String myPersonality;

    /**
     * Prefixes the report subject and each section heading, for example "<brand> Service States:".
     */
    private String brandName;

    /**
     * Read when doSendDebug runs on the worker thread, so a setUrl call made before compression
     * ends also applies to the running upload.
     */
    private String url;

    private FileStorage fileStorage;

    /**
     * Set by every start call; together with a non-null rciZip it makes the worker add an app.zip
     * entry.
     */
    private boolean sentFromRci = false;

    /**
     * Bytes nested unchanged as app.zip; reset to null at each start, so a call without
     * zippedBytes never reuses the previous call's archive.
     */
    private byte[] rciZip;

    /**
     * Receives every outcome of an upload; callbacks after start come from the worker thread,
     * except the ones that cancel triggers.
     */
    public interface Observer {
        /**
         * Failure codes double as indexes into FAIL_STRS, so FAIL_MAX (6) selects "Unknown
         * failure.".
         */
        static final int FAIL_BUSY = 0;
        static final int FAIL_NULL_EMAIL_ADDRESS = 1;
        static final int FAIL_INVALID_EMAIL_ADDRESS = 2;
        static final int FAIL_INVALID_PHONE_NUMBER = 3;
        static final int FAIL_ZIP = 4;
        static final int FAIL_CANCELED = 5;
        static final int FAIL_MAX = 6;

        /**
         * Order must follow the code values 0 to 6; adding a code means adding its text at the
         * same index.
         */
        static final String[] FAIL_STRS = {
                "An operation is already in progress.",
                "The email address is empty.",
                "The email address format is invalid.",
                "The phone number format is invalid.",
                "The file compression was unsuccessful.",
                "The operation was cancelled.",
                "Unknown failure."
        };

        void onUploadStarted();

        /**
         * Called once, after the zip is closed, with Debugger's maximum debug file count rather
         * than a count of entries actually written.
         */
        void onUploadProgress(int numFiles);

        void onUploadFinished();

        void onUploadFailure(int reason);

        /**
         * Queried by getDebugInformation; a null result produces the line "Service States: null".
         */
        ServiceStates onGetServiceStates();

        /**
         * Each row is read as {label, value}; null rows are skipped and a null value prints the
         * label with an empty value.
         */
        String[][] onGetDebugInfo();

        /**
         * Gets the current url and the complete zip; this class sends nothing itself.
         */
        void onEmailSupport(String url, byte[] zipBytes);

    }

    public SupportUploader(String productName, String myPers, FileStorage fstorage, String serverURL) {
        brandName = productName;
        myPersonality = myPers;
        fileStorage = fstorage;
        url = serverURL;
    }

    public void setUrl(String serverURL) {
        url = serverURL;
    }

    /**
     * The observer is replaced before the busy check, so a FAIL_BUSY report and all later
     * callbacks of the running upload go to obv. When rciFlag is true the email and phone checks
     * are skipped.
     */
    public boolean start(boolean setSupportInfo, String email, String phone, String message, Observer obv, boolean rciFlag, byte[] zippedBytes) {
        sentFromRci = rciFlag;
        rciZip = null;
        if (zippedBytes != null) {
            rciZip = zippedBytes;
        }

        Debugger.i(TAG, "start: " + setSupportInfo + ", " + uploadActive);

        if (obv == null) {
            return false;
        }
        observer = obv;

        // Ensure the last uploadFile task has finished.
        if(!uploadActive) {
            uploadActive = true;

            // Ensure the email address is valid.
            if (setSupportInfo && !isValidEmail(email) && !rciFlag) {
                observer.onUploadFailure(Observer.FAIL_INVALID_EMAIL_ADDRESS);
                uploadActive = false;
                return false;
            }

            // isValidPhone accepts every value, so this branch does not fire.
            if (setSupportInfo && !isValidPhone(phone) && !rciFlag) {
                observer.onUploadFailure(Observer.FAIL_INVALID_PHONE_NUMBER);
                uploadActive = false;
                return false;
            }

            // Build up the debug info.
            uploaderTask = new LogfileUploader();
            // doBuildDebug returns false only when support info is requested, rciFlag is false and
            // email is null or empty.
            if (!doBuildDebug(setSupportInfo, email, phone, message, rciFlag)) {
                observer.onUploadFailure(Observer.FAIL_NULL_EMAIL_ADDRESS);
                uploaderTask = null;
                uploadActive = false;
                return false;
            }
            // Launch the upload thread.
            observer.onUploadStarted();
            uploaderThread = new Thread(uploaderTask);
            uploaderThread.start();
            return true;
        } else {
            observer.onUploadFailure(Observer.FAIL_BUSY);
            return false;
        }
    }

    /**
     * Also retargets callbacks from an upload already running; passing null silences them, since
     * finished and failed skip a null observer.
     */
    public void setObserver(Observer listener) {
        Debugger.i(TAG, "setObserver: " + listener);
        observer = listener;
    }

    public void cancel() {
        // Stops the task if one exists and sends FAIL_CANCELED at once. If the worker later
        // reaches done, it sees running cleared and reports FAIL_CANCELED a second time.
        Debugger.i(TAG, "cancel");
        if (uploaderTask != null) {
            uploaderTask.cancel();
        }
        // Try sending a cancelled event in case the thread never stops. There is no
        //   problem handling more than one cancelled event.
        failed(Observer.FAIL_CANCELED);

    }

    /**
     * Finalize the email message with device info.
     */
    private boolean doBuildDebug(
            boolean setSupportInfo, String email, String phone, String message, boolean rciFlag) {
        // Any request without support info, or from RCI, always succeeds; a missing email only
        // fails a support request.
        boolean succeeded = false;
        Debugger.s(TAG, "doBuildDebug: " + setSupportInfo + ", " + email + ", " + phone + ", " + message);
        if (!setSupportInfo || (email != null && email.length() > 0) || rciFlag) {
            String subject = null, body = null;
            Configuration config = ConfigurationHelper.getConfiguration();
            if(config != null) {
                // Example subject: "Subject: Acme PC Client Debug:alice@server1" when the brand is
                // "Acme", the username "alice" and the enterprise server "server1".
                subject = "Subject: " + brandName + " PC Client Debug:" +
                        config.username + "@" + ConfigurationHelper.getEnterpriseServerName();
            } else {
                subject = "Subject: " + brandName + " PC Client Debug:UNKNOWN@UNKNOWN";
            }
            body = subject;
            body += "\nproductName: " + brandName;
            // Email, phone and message lines are each added only when non-empty, so an empty field
            // leaves no label behind.
            if (email != null && email.length() > 0) {
               body += "\nEmail: " + email;
            }
            if (phone != null && phone.length() > 0) {
               body += "\nPhoneNumber: " + phone;
            }
            if (message != null && message.length() > 0) {
                body += "\nMessage: " + message;
            }
            body += "\n" + getDebugInformation();

            if (uploaderTask != null) {
                // The escaped text is what lands in mesg.txt, so "<" in a user message appears
                // there as "&lt;".
                uploaderTask.setMessage(StringEscapeUtils.escapeHtml4(body));
                Debugger.s(TAG, "doBuildDebug: support message: " + body);
                Debugger.s(TAG, "doBuildDebug: support message: " + StringEscapeUtils.escapeHtml4(body));
            }
            succeeded = true;
        }
        return succeeded;
    }

    /**
     * Runs on the worker thread from done; get() returns the zip stored by run, which is null when
     * compression failed.
     */
    private boolean doSendDebug() {

        byte[] zipBytes = null;
        if (uploaderTask != null) {
            zipBytes = uploaderTask.get();
        }
        Debugger.i(TAG, "doSendDebug: " + zipBytes + ", " + observer);

        // Hand the zip to the observer for sending.
        if (zipBytes != null && observer != null) {
            observer.onEmailSupport(url, zipBytes);
        }

        // The result depends only on the zip, so with a zip but no observer the upload is still
        // reported as finished.
        return zipBytes != null;
    }

    private void finished() {
        Debugger.i(TAG, "finished: " + observer);
        // The flag is cleared before the callback, so an observer may call start again from inside
        // onUploadFinished or onUploadFailure.
        uploadActive = false;
        if (observer != null) {
            observer.onUploadFinished();
        }
    }

    private void failed(int reason) {
        Debugger.w(TAG, "failed: " + reason + ", " + observer);
        uploadActive = false;
        if (observer != null) {
            observer.onUploadFailure(reason);
        }
    }

    /**
     * Gets default email debug message for uploading
     */
    public String getDebugInformation() {
        // The same observer supplies the service states and the status rows; without one both
        // sections report that no data is available.
        Configuration config = ConfigurationHelper.getConfiguration();
        LocalConfiguration localConfig = ConfigurationHelper.getLocalConfiguration();
        ServiceStates ss = null;
        String[][] debugInfo = null;
        if (observer != null) {
            ss = observer.onGetServiceStates();
            debugInfo = observer.onGetDebugInfo();
        }

        String ret = brandName + " PC Client v" + ClientVersion.getVersionStringHuman();
        if (config != null) {
            ret += "\n\n"+brandName+" Configuration:"
                    + "\nUsername: " + config.username
                    + "\nEnterprise Server: " + ConfigurationHelper.getEnterpriseServerName()
                    + "\nserverName: " + config.serverName
                    + "\nserverPort: " + config.serverPort
                    + "\nserverUrl: " + config.serverUrl
                    + "\nuserToken: " + config.userToken
                    + "\nglobalToken: " + config.globalToken
                    + "\ncertificate: " + config.certificate
                    + "\ncertbundle: " + config.certBundle
                    + "\nClient Build Number: " + ClientVersion.getBuildNumber()
                    + "\nConfiguration Build Number: " + localConfig.cfgBuildNumber
                    + "\nshowAppOnPtt: " + config.showAppOnPtt
                    + "\nstartOnPowerUp: " + config.startOnPowerUp
                    + "\nforegroundAppOnFlip: " + config.foregroundAppOnFlip
                    + "\ncloseOnFlip: " + config.closeOnFlip
                    + "\nstartCallWithSpeaker: " + config.startCallWithSpeaker
                    + "\nallowBluetooth: " + config.allowBluetooth
                    + "\nactivateDndInSilentMode: " + config.activateDndInSilentMode
                    + "\nactivateDndInVibrateMode: " + config.activateDndInVibrateMode
                    + "\nalertCallRingTime: " + config.alertCallRingTime
                    + "\nmissedCallEndlessAlert: " + config.missedCallEndlessAlert
                    + "\ncallPriority: " + config.callPriority
                    + "\nforegroundAppOnIncomingCall: " + config.foregroundAppOnIncomingCall
                    + "\nenableSurveillanceCall: " + config.enableSurveillanceCall
                    + "\nsurveillanceCallBrightness: " + config.surveillanceCallBrightness
                    + "\nblockPttStartWhenInBackground: " + config.blockPttStartWhenInBackground
                    + "\ndefaultSoundProfile: " + config.defaultSoundProfile
                    + "\nheadsetSoundProfile: " + config.headsetSoundProfile;

            // Adds a second callPriority line that spells out use/show/version, or "null" when the
            // field is null.
            ret += "\ncallPriority: " +
                    ((config.callPriority != null)?
                    config.callPriority.use+"/"+
                    config.callPriority.show+"/"+
                    config.callPriority.version : "null");

            // Each flag is labelled by FeatureKey.getName with the same index, so the loop bounds
            // must stay within both the name table and config.featureKeys.
            for (int i = 0; i < 26; i++) {
                ret += "\n" + FeatureKey.getName(i) + ": " + config.featureKeys[i];
            }

            for (int i = 0; i < 7; i++) {
                ret += "\n" + FeatureKeyInt.getName(i) + ": " + config.featureKeyInts[i];
            }
        } else {
            ret += "\n\n"+brandName+" Configuration: Unavailable.";
        }

        if (ss != null) {
            ret += "\n\n"+brandName+" Service States:"
            +"\nUser DnD Mode: " + ss.dnd
            +"\nSilent Mode: " + ss.silent
            +"\nLocation State: " + ss.location
            +"\nDuty Mode: " + ss.dutyMode;

        } else {
            ret += "\n\n"+brandName+" Service States: null";
        }

        // Stays "Unknown" if any step of the code-source lookup or the UTF-8 decode throws;
        // decoding turns escapes such as %20 into spaces.
        String path = "Unknown";
        try {
            path = URLDecoder.decode(SupportUploader.class.getProtectionDomain().getCodeSource().getLocation().getPath(), "UTF-8");
        } catch (Exception e) {
            Debugger.w(TAG, "getDebugInformation: " + e);
            Debugger.exception(e);
        }
        ret += "\n\nPlatform Build:"
                +"\nJava version " + System.getProperty("java.version")
                +"\njavafx.runtime.version " + ClientVersion.getJavaFXVersion()
                +"\nPlatform: " + ClientVersion.getPlatformString()
                +"\nConfigPath: " + fileStorage.getConfigPath()
                +"\nUserHomePath: " + fileStorage.getUserHomePath()
                +"\nAppPath: " + path
                +"\nFake hwid: " + ClientVersion.getHardwareId();

        if (debugInfo != null) {
            int length = debugInfo.length;
            ret += "\n\n"+brandName+" status information:";
            for (int i = 0; i < length; i++) {
                if (debugInfo[i] != null) {
                    // Entries without a value get an extra blank line before them.
                    ret += ((debugInfo[i][1] == null)? "\n" : "") + "\n" + debugInfo[i][0] + ": "
                            + ((debugInfo[i][1] == null)? "" : debugInfo[i][1]);
                }
            }

        } else {
            ret += "\n\nNo "+brandName+" status information available.";
        }

        ret += "\n\n--------------------------------------------------------\n\n";

        return ret;
    }

    /**
     * A task to zip the pc client debug output and hand it over for sending
     */
    private final class LogfileUploader implements Runnable {

        /**
         * Size of the read array and of the input buffer used by addFileToZipfile.
         */
        private static final int FILE_BUFFER = 8096;

        /**
         * Set on the caller's thread before the worker starts and written as mesg.txt; when null,
         * the zip has no mesg.txt entry.
         */
        private String message;

        /**
         * Assigned by run before done reads it through get; cleared again by cleanup.
         */
        private byte[] zip;

        /**
         * Volatile because cancel runs on the caller's thread while done checks the flag on the
         * worker thread.
         */
        private volatile boolean running = true;

        /**
         * Sets the message to write to the file attachment.
         */
        public final void setMessage(String mesg) {
            message = mesg;
        }

        public final void cancel() {
            // Only the first call logs; cleanup runs each time and drops the message and any zip.
            if (running) {
                running = false;
                Debugger.i(TAG, "stop: " + running);
            }
            cleanup();
        }

        @Override
        public final void run() {
            // The zip must be stored before done runs, because done reaches it through doSendDebug
            // and get.
            zip = doInBackground();
            done();
        }

        public final byte[] doInBackground() {
            // The zip file to send in the email.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            ZipOutputStream outStream = null;
            Debugger debugger = Debugger.getInstance();
            // Flushes pending log output to disk first, so the event and debug files read below
            // include the latest entries.
            debugger.flush(true);
            boolean isOK = false;

            try {
                // The archive is built entirely in memory inside bout; no zip file is written to
                // disk.
                outStream = new ZipOutputStream(new BufferedOutputStream(bout));

                // Write debug message.
                if (message != null) {
                    Debugger.i(TAG, "add mesg.txt to debug.zip");
                    ZipEntry mesg = new ZipEntry("mesg.txt");
                    outStream.putNextEntry(mesg);
                    // The entry is not closed here; the next putNextEntry closes it. getBytes uses
                    // the platform default charset.
                    outStream.write(message.getBytes());
                }

                // Write internal state of the preference file.
                if (myPersonality != null) {
                    addFileToZipfile(outStream, fileStorage.getLocalConfigFile(myPersonality));
                    addFileToZipfile(outStream, fileStorage.getConfigFile(myPersonality));
                    addFileToZipfile(outStream, fileStorage.getJsonConfigFile(myPersonality));
                    addFileToZipfile(outStream, fileStorage.getJsonLocalConfigFile(myPersonality));
                } else {
                    Debugger.w(TAG, "SU: Skipping config files for null personality");
                }

                // Write the debug files.
                int i;
                File file;

                // add event as the first ones in sorted order
                SortedMap<Long, File> sortedMap = new TreeMap<Long, File>();
                // Files are keyed by modification time so that the TreeMap yields them oldest
                // first.
                for (i = 0; i < debugger.getMaxEventFiles(); i++) {
                    file = debugger.getEventFile(i);
                    if (file.exists()) {
                        long key = file.lastModified();
                        // Equal timestamps are moved up until a free key is found: two files
                        // modified at 1000 get keys 1000 and 1001, so neither replaces the other.
                        while (sortedMap.containsKey(key)) {
                            key++;
                        }
                        sortedMap.put(key, file);
                    }
                }
                addFilesToZip(outStream, sortedMap, "event-");

                // add debug sorted by time
                sortedMap = new TreeMap<Long, File>();
                // Only debug file indexes 0 to 9 are checked, whatever Debugger's own maximum is.
                for (i = 0; i < 10; i++) {
                    file = debugger.getDebugFile(i);
                    if (file.exists()) {
                        long key = file.lastModified();
                        while (sortedMap.containsKey(key)) {
                            key++;
                        }
                        sortedMap.put(key, file);
                    }
                }
                addFilesToZip(outStream, sortedMap, "debug-");

                // Add the files in the list directory
                File listFile = fileStorage.getListFile(myPersonality);
                FileInputStream fileStream;
                BufferedInputStream buffInput;
                int data;
                // Entries keep their own file names. Bytes are copied one at a time; a read error
                // is logged and the loop moves to the next file. An IOException from opening a
                // file reaches the outer catch and makes the whole result null.
                if (listFile != null) {
                    File[] listFiles = listFile.listFiles();
                    if (listFiles != null) {
                        for (int x = 0; x < listFiles.length; x++) {
                            outStream.putNextEntry(new ZipEntry(listFiles[x].getName()));
                            fileStream = new FileInputStream(listFiles[x]);
                            buffInput = new BufferedInputStream(fileStream);
                            try {
                                data = buffInput.read();
                                while (data != -1) {
                                    outStream.write(data);
                                    data = buffInput.read();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Debugger.e(TAG, "Error adding " + listFiles[x].getName() + " to zip file: " + e);
                            } finally {
                                buffInput.close();
                                outStream.closeEntry();
                            }
                        }
                    }
                }

                // if sent from rci, add the app.zip file into support email
                if (sentFromRci && rciZip != null) {
                    outStream.putNextEntry(new ZipEntry("app.zip"));
                    outStream.write(rciZip);
                    outStream.closeEntry();
                }

                // Closing writes the zip's central directory and flushes the buffered stream into
                // bout; toByteArray would not give a complete archive without it.
                outStream.close();
                if (observer != null) {
                    // Reached only after the archive is complete, so the progress callback follows
                    // every entry.
                    observer.onUploadProgress(Debugger.getInstance().getMaxDebugFiles());
                }
                isOK = true;

            } catch (IOException e) {
                Debugger.e(TAG, "Error creating debug.zip: " + e);
                e.printStackTrace();
                if (outStream != null) {
                    try {
                        outStream.close();
                    } catch (Exception e2) {
                    }
                }
            }

            if (!isOK) {
                Debugger.e(TAG, "error creating debug.zip");
            }

            // Any IOException above makes the result null, which done reports as FAIL_ZIP.
            return isOK ? bout.toByteArray() : null;
        }

        /**
         * running is set when the task is created and cleared by cancel(), so a cancel before or
         * during compression is reported here as FAIL_CANCELED.
         */
        protected final void done() {
            Debugger.i(TAG, "finished compressing debug.zip: false");
            // A cleared flag means cancel ran during compression, so the zip is discarded and not
            // sent.
            if (running) {
                // Succeeded or failed, the upload is no longer running.
                running = false;
                if (doSendDebug()) {
                    finished();
                } else {
                    failed(Observer.FAIL_ZIP);
                }
            } else {
                // The task was cancelled.
                failed(Observer.FAIL_CANCELED);
            }
            // Runs after doSendDebug, so the observer already has the zip bytes before the
            // reference is dropped.
            cleanup();
        }

        /**
         * Null before run stores a result, after cleanup, or when compression failed.
         */
        public final byte[] get() {
            return zip;
        }

        /**
         * Missing or null files are skipped with a warning. Open or read errors are logged and not
         * passed on, so one bad configuration file does not stop the rest of the archive.
         */
        private void addFileToZipfile(ZipOutputStream outStream, File fileToAdd) {
            if (outStream != null && fileToAdd != null && fileToAdd.exists()) {
                Debugger.i(TAG, "addFileToZipfile: " + fileToAdd.getName());
                BufferedInputStream origin = null;
                try {
                    byte data[] = new byte[FILE_BUFFER];

                    FileInputStream fis = new FileInputStream(fileToAdd);
                    origin = new BufferedInputStream(fis, FILE_BUFFER);

                    ZipEntry entry = new ZipEntry(fileToAdd.getName());
                    outStream.putNextEntry(entry);
                    int count;

                    while((count = origin.read(data, 0, FILE_BUFFER)) != -1) {
                        outStream.write(data, 0, count);
                    }

                } catch (FileNotFoundException e) {
                    Debugger.w(TAG, "Fail addFileToZipfile: " + fileToAdd.getName() + ": " + e);
                    e.printStackTrace();
                } catch (IOException e) {
                    Debugger.w(TAG, "Fail addFileToZipfile: " + fileToAdd.getName() + ": " + e);
                    e.printStackTrace();
                }

                try {
                    if (origin != null) {
                        origin.close();
                    }
                } catch (IOException e) {
                    Debugger.w(TAG, "Fail addFileToZipfile: close: " + fileToAdd.getName());
                    e.printStackTrace();
                }
            } else {
                Debugger.w(TAG, "Skip addFileToZipfile: invalid: " + outStream + ", " + fileToAdd);
            }
        }

        /**
         * Entries are named by the prefix and a running index in map order, for example
         * event-0.txt for the oldest file. The index advances for every existing file even when
         * copying it fails, and files that no longer exist are skipped without using an index.
         */
        private void addFilesToZip(ZipOutputStream outStream, SortedMap<Long, File> sortedMap, String name) {
            int i = 0;
            for (Map.Entry<Long, File> filePair : sortedMap.entrySet()) {
                final File file = filePair.getValue();
                Debugger.i(TAG, "add " + name + i + ".txt to debug.zip: " + file.getName());
                if (file.exists()){
                    try {
                        // Add the file to zipOutputStream
                        try (BufferedInputStream origin = new BufferedInputStream(new FileInputStream(file), 8192)){
                            outStream.putNextEntry(new ZipEntry(name + i + ".txt"));
                            byte data[] = new byte[8192];
                            int count = 0;
                            // read returns -1 at end of file, which ends the loop; a read of 0
                            // bytes writes nothing.
                            while (count >= 0) {
                                count = origin.read(data);
                                if (count > 0) {
                                    outStream.write(data, 0, count);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Debugger.e(TAG, "Error adding " + name + i + ".txt to zip file");
                        } finally {
                            // The entry is closed even after a failed copy, so the next
                            // putNextEntry starts from a clean state.
                            try{outStream.closeEntry();}catch (Exception ex){}
                        }

                    } finally {
                        i++;
                    }
                }
            }
        }

        /**
         * Called by both cancel and done, in either order; clearing fields that are already null
         * has no effect.
         */
        private void cleanup() {
            message = null;
            zip = null;
        }
    }

    /**
     * Checks if an email address is valid.
     */
    private boolean isValidEmail(final String emailAddress) {
        // Stays false for null input or when parsing or validation throws an AddressException.
        boolean ret = false;

        try {
            if (emailAddress != null) {
                InternetAddress emailAddr = new InternetAddress(emailAddress);
                emailAddr.validate();
                ret = true;
            }
        } catch(final AddressException exc) {
            Debugger.s(TAG, "WARN: isValidEmail <"+emailAddress+"> "+exc);
            // empty so ret is still false.
        }

        return ret;
    }

    /**
     * Phone numbers are currently always accepted.
     */
    private boolean isValidPhone(final String phoneNumber) {
        return true;
    }

}
