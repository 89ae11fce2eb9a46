/*
 * Gathers a support debug bundle and hands it to an observer. start checks the email and phone and
 * builds an HTML-escaped summary message and a long diagnostic text. It then runs a
 * LogfileUploader on a new thread. That thread writes these texts, crash, config and list files,
 * event and debug logs and an optional app zip into an in-memory zip. When the thread ends, done
 * passes the bytes and the url to the observer's onEmailSupport and reports finish or failure. The
 * uploadActive flag blocks a second start until the first one ends.
 */
package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.common.CallEndReason;
import com.milalia.eptt.core.common.CallHistEntry;
import com.milalia.eptt.core.common.Configuration;
import com.milalia.eptt.core.common.FeatureKey;
import com.milalia.eptt.core.common.FeatureKeyInt;
import com.milalia.eptt.core.common.ServiceStates;
import com.milalia.eptt.dispatchcommon.config.ConfigurationHelper;
import com.milalia.eptt.jcommon.Debugger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.text.StringEscapeUtils;

/**
 * One instance serves one upload at a time; observer, appZip and uploaderTask are replaced on each
 * successful start.
 */
public class SupportUploader {
		
    /**
     * mesg.txt and info.txt are entry names inside the zip; debug.zip appears only in log lines,
     * since the zip is kept in memory and never written under that name.
     */
    private static final String TAG = "SU", ZIP_FILENAME = "debug.zip", MESG_FILENAME = "mesg.txt", INFO_FILENAME = "info.txt";
	
	// Observer for completion of the file upload.
	public interface Observer {
	    // Upload began successfully.
	    void onUploadStarted();

	    // Upload failure.
	    int FAIL_BUSY = 0;
	    int FAIL_INVALID_MESSAGE = 1;
	    int FAIL_INVALID_EMAIL_ADDRESS = 2;
	    int FAIL_INVALID_PHONE_NUMBER = 3;
	    int FAIL_ZIP = 4;
	    int FAIL_CANCELED = 5;
	    /**
	     * Indexed by the FAIL_ codes, so each text sits at its code's position; the entry at index
	     * FAIL_MAX is the generic text.
	     */
	    String[] FAIL_STRS = {
	        "An operation is already in progress.",
	        "The message is invalid.",
	        "The email address format is invalid.",
	        "The phone number format is invalid.",
	        "The file compression was unsuccessful.",
	        "The operation was cancelled.",
	        "Unknown failure."
	    };
	    int FAIL_MAX = 6;
	    void onUploadFailure(int reason);
	    
	    // Upload progress
	    void onUploadProgress(int logfiles);
	    
	    // Upload completion.
	    void onUploadFinished();
	    
	    // Hands the finished debug zip over for sending to support.
	    void onEmailSupport(String url, byte[] zip);
	    
	    // Get service states
	    ServiceStates onGetServiceStates();
	    
	    // Get Applet Debug Info
	    String[][] onGetDebugInfo();
	    
	    // Get Message Db Info
	    MessageDatabaseInfo onGetMessageDbInfo();
	    
	    // Get Call History
	    LinkedList onGetCallHistory();
	}
	
	/**
	 * The imei is stored as the activation code, which later picks the provision and JSON config
	 * files for the zip; with a null code those two files are skipped.
	 */
	public SupportUploader(String productName, String brandName, String imei, FileStorage fileStorage, String url) {
		appName = productName;
		this.brandName = brandName; 
		myActivationCode = imei;
		this.FileStorage = fileStorage;
		this.url = url;
	}
	
	/**
	 * The desktop's form: the brand also names the product, and the personality stands where the
	 * activation code does.
	 */
	public SupportUploader(String brandName, String personality, FileStorage fileStorage, String url) {
		this(brandName, brandName, personality, fileStorage, url);
	}

	/**
	 * These names go into the subject, the summary and the diagnostic text, so a change applies
	 * from the next start.
	 */
	public void setAppAndBrandNames(String productName, String brandName) {
		appName = productName;
		this.brandName = brandName;
	}
	
	/**
	 * url is read only when the zip is done, so a change made during an upload still reaches that
	 * upload.
	 */
	public void setUrl(String url) {
		this.url = url;
	}
	
	// Upload your debug logs.
    public boolean start(boolean hasEmail, String sEmailTo, String userPhoneNumber, String sMesg, byte[] appZip, Observer observer)
    {
        // Returns true only when the worker thread was started; every false path except a null
        // observer also calls onUploadFailure.
        Debugger.i(TAG, "start: " + hasEmail + ", " + uploadActive);
        if (observer == null) {
        	return false;
        }
        
        // The observer is stored before the busy check, so a start call made during an upload
        // replaces the running upload's observer and that new observer receives FAIL_BUSY.
        this.observer = observer;
	        
        if (!uploadActive) {
        	// The flag is raised before validation, and each early return below clears it again so
        	// that a rejected request does not block the next one.
        	uploadActive = true;
        	// A null or empty address is allowed; only a non-empty address must pass isValidEmail,
        	// and only when hasEmail is set.
        	if (hasEmail && sEmailTo != null &&  sEmailTo.length() > 0 &&  !isValidEmail(sEmailTo)) {
        		// Tell the observer of an invalid email address.
        		observer.onUploadFailure(Observer.FAIL_INVALID_EMAIL_ADDRESS);
        		uploadActive = false;	        		
        		return false;
        	}

        	if (hasEmail && userPhoneNumber != null &&  userPhoneNumber.length() > 0 &&  !isValidPhone(userPhoneNumber)) {
        		// Tell the observer of an invalid phone number.
        		observer.onUploadFailure(Observer.FAIL_INVALID_PHONE_NUMBER);
        		uploadActive = false;	        		
        		return false;
        	}

        	// The task must exist before doBuildDebug, which stores the escaped texts in it;
        	// without the task the texts would not reach the zip.
        	uploaderTask = new LogfileUploader();
	            
            // doBuildDebug fails only when hasEmail is set and both address and message are empty;
            // for example hasEmail true, sEmailTo "" and sMesg null ends here with
            // FAIL_INVALID_MESSAGE.
            if (!doBuildDebug(hasEmail, sEmailTo, userPhoneNumber, sMesg, appZip))
            {
                observer.onUploadFailure(Observer.FAIL_INVALID_MESSAGE);
                uploaderTask = null;
                uploadActive = false;	    	
                return false;
            }

            // A null, empty or unreadable appZip is dropped here, so the worker adds an app.zip
            // entry only for bytes that passed isValidZip.
            if (isValidZip(appZip))
            	this.appZip = appZip;
            else
            	this.appZip = null;
            
            // Called on the caller's thread before the worker starts, so it comes before the
            // callbacks that the worker makes.
            observer.onUploadStarted();
            uploaderThread = new Thread(uploaderTask);
            uploaderThread.start();
            return true;
        } else {
            // The busy path leaves uploadActive and the running task untouched, so the current
            // upload goes on.
            observer.onUploadFailure(Observer.FAIL_BUSY);
            return false;
        }
    }
    
    /**
     * The desktop's form, with the observer before the zip. rciFlag changes nothing here.
     */
    public boolean start(boolean hasEmail, String sEmailTo, String userPhoneNumber, String sMesg, Observer observer, boolean rciFlag, byte[] appZip)
    {
        return start(hasEmail, sEmailTo, userPhoneNumber, sMesg, appZip, observer);
    }

    /**
     * Each callback reads this field when it fires, so replacing the observer during an upload
     * redirects the later progress, finish and failure calls; with null they are skipped.
     */
    public void setObserver (Observer obs) {
    	Debugger.i(TAG, "setObserver: " + obs);
    	observer = obs;
    }
    
    /**
     * The thread is not interrupted. Clearing the task's running flag makes done report
     * FAIL_CANCELED instead of sending the zip. failed clears uploadActive at once, and
     * FAIL_CANCELED is reported even when no task was ever created.
     */
    public void cancel () {
    	Debugger.i(TAG, "cancel");
    	if (uploaderTask != null)
    		uploaderTask.cancel();
    	failed(Observer.FAIL_CANCELED);	    	
    }
    
    private boolean doBuildDebug(boolean hasEmail, String sEmailTo, String userPhoneNumber, String sMesg, byte[] appZip)
    {
    	Debugger.s(TAG, "doBuildDebug: " + hasEmail +", " +  sEmailTo + ", " + userPhoneNumber + ", " + sMesg);

    	// This is the only failing case: hasEmail with neither address nor message. Without
    	// hasEmail, or with either value present, the build goes on even when every input is null.
    	if (hasEmail && (sEmailTo == null || sEmailTo.length() <= 0) && (sMesg == null || sMesg.length() <= 0)) {
    		return false;
    	}
    	
    	String subjectStr;
    	Configuration config = ConfigurationHelper.getConfiguration();

    	// For example, brand X, username u and server s give the subject "X PC Client Service
    	// Debug:u@s".
    	subjectStr = brandName + " PC Client Service Debug:";

    	if (config != null) 
    		subjectStr = subjectStr + config.username + "@" + ConfigurationHelper.getEnterpriseServerName();
    	else
    		subjectStr = subjectStr + "UNKNOWN@UNKNOWN";
    	
    	// "(null)" stays when there is no observer or it returns no states; a dnd value of 1 shows
    	// On and any other value shows Off.
    	String dndState = "(null)";
    	ServiceStates state = null;
    	if (observer != null) {
    		state = observer.onGetServiceStates();
    		
    		if (state != null) {
    			dndState = state.dnd == 1 ? "On" : "Off";
    		}
    	} 
    	
    	String msg;
    	msg = "Subject: " + subjectStr;
    	
    	if (config != null) {
    		msg = msg + "\nCustomer: " + config.customer;
    		msg = msg + "\nDepartment: " + config.department;
    	}
		msg = msg + "\nproductName: " + appName;
		msg = msg + "\nbrandName: " + brandName;
		msg = msg + "\nOSVersion: " + ClientVersion.getPlatformString();
    	msg = msg + "\nService Version: " + ClientVersion.getVersionString();
		msg = msg + "\nCore Version: 3.9.0.3679";
		msg = msg + "\nServiceStates: DnD:" + dndState;
	
	    // Phone, email and message lines are added only for non-empty values, and the message line
	    // ends with its own newline.
	    if (userPhoneNumber != null && userPhoneNumber.length() > 0) {
	    	msg += "\nPhone Number: " + userPhoneNumber;
	    }
	    
	    if (sEmailTo != null && sEmailTo.length() > 0) {
	    	msg += "\nEmail: " + sEmailTo;
	    }
	    
	    if (sMesg != null && sMesg.length() > 0) {
	    	msg += "\nMessage: "+ sMesg +"\n";
	    }
	    
	    // getDebugInformation also calls onGetDebugInfo, onGetMessageDbInfo and onGetCallHistory
	    // on the observer, all on the caller's thread before the worker starts.
	    String debugInfo = getDebugInformation();
	    if (uploaderTask != null) {
	    	// Both texts are HTML-escaped before they are stored, so mesg.txt and info.txt contain
	    	// entities such as &lt; and &amp;.
	    	uploaderTask.setMessage(StringEscapeUtils.escapeHtml4(msg), StringEscapeUtils.escapeHtml4(debugInfo));
	        Debugger.s(TAG, "doBuildDebug: support message: " + msg);
        }
     
        // true is returned whether or not a task took the texts.
        return true;
    }
    
    /**
     * Success only means the worker produced bytes; with a null observer the zip is not handed on,
     * yet true is still returned and done reports finished.
     */
    private boolean doSendDebug() {
    	byte[] zip = null;
    	if (uploaderTask != null)
    		zip = uploaderTask.get();

    	Debugger.i(TAG, "doSendDebug: " + zip + ", " + observer);
    	
	    if (zip != null && observer != null) {
	    	observer.onEmailSupport(url, zip);
	    }
	
	    if (zip != null) 
	    	return true;
	    else
	    	return false;
    }
    
    /**
     * uploadActive is cleared before the callback, so the observer may call start again from
     * onUploadFinished; failed below does the same.
     */
    private void finished() 
    {

    	Debugger.i(TAG, "finished: " + observer);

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
	 * A new instance is made for each start; it holds the texts, runs once on its own thread and
	 * keeps the zip bytes until done has handed them on and cleanup drops them.
	 */
	private final class LogfileUploader implements Runnable {
	    
	    private String message, info;
	    private byte[] zip;
	    /**
	     * volatile, so a cancel made on the caller's thread is seen by done on the worker thread.
	     */
	    private volatile boolean running = true;
	    private static final int FILE_BUFFER = 8096;

	    public LogfileUploader() {
	    }

	    public final void setMessage(String message, String info) {
	        this.message = message;
	        this.info = info;
	    }

	    /**
	     * cleanup runs even when running is already false, so a second cancel only repeats the
	     * clearing of the texts.
	     */
	    public final void cancel() {
	    	if (running) {
	    		running = false;
	    		Debugger.i(TAG, "stop: "+ running);
	    	}
	    	cleanup();
	    }

		@Override
		public final void run() {
			// The bytes are stored in zip before done runs, because doSendDebug reads them back
			// through get; a null result means zipping failed.
			zip = doInBackground();
			done();
		}
		
	    /**
	     * Entry order is fixed: mesg.txt, info.txt, crash file, provision and JSON configs, app
	     * config, list directory files, event logs, debug logs, then app.zip. Returns the bytes,
	     * or null if an IOException escapes, which done reports as FAIL_ZIP.
	     */
	    private byte[] doInBackground() {
	        final int MAX_DEBUG_FILES = 10;
	    	ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
	        Debugger debugger = Debugger.getInstance();
	        debugger.flush(true);
	        ZipOutputStream zipFile = null;
	        boolean success = false;
	        try {
	            // Output passes through a buffer, so byteStream holds the complete zip only after
	            // zipFile.close() flushes it and writes the central directory; toByteArray is
	            // therefore read after close.
	            zipFile = new ZipOutputStream(new BufferedOutputStream(byteStream));
	            ZipEntry zipEntry;
	            if (message != null) {
	                Debugger.i(TAG, "add " + MESG_FILENAME + " to " + ZIP_FILENAME);
	                // This entry is not closed explicitly; the next putNextEntry call closes the
	                // open entry. getBytes uses the platform default charset.
	                zipFile.putNextEntry(zipEntry = new ZipEntry(MESG_FILENAME));
	                zipFile.write(message.getBytes());
	            }            
	            if (info != null) {
	                Debugger.i(TAG, "add " + INFO_FILENAME + " to " + ZIP_FILENAME);
	                zipFile.putNextEntry(zipEntry = new ZipEntry(INFO_FILENAME));
	                zipFile.write(info.getBytes());
	            }
	            
		        File crashfile = null;
				// The crash file is deleted after it is added, so a later bundle does not carry it
				// again; a failed delete is only logged.
				crashfile = FileStorage.getCrashFile();
                if (crashfile != null && crashfile.exists()) {
                	addFileToZipfile(zipFile, crashfile);
                	if (crashfile.delete()) {
                		Debugger.i(TAG, "Deleted crash file");
                	} else {
                    	Debugger.e(TAG, "Failed to delete crash file");                		
                	}
                }
                
                // addFileToZipfile also skips a null or missing file, so either config file may be
                // absent without error.
                if (myActivationCode != null) {
                    addFileToZipfile(zipFile, FileStorage.getProvisionConfigFile(myActivationCode));
                    addFileToZipfile(zipFile, FileStorage.getJsonConfigFile(myActivationCode));
                } else {
                    Debugger.w(TAG, "SU: Skipping config files for null personality");
                }
                
                Configuration config = ConfigurationHelper.getConfiguration();
                if (config != null) {
                    addFileToZipfile(zipFile, FileStorage.getAppConfigFile(config.customerId, config.userId));

                    // listFiles returns null when the path is not a readable directory, which
                    // skips the loop.
                    File listdir = FileStorage.getListFile(config.customerId, config.userId);
                    if (listdir != null) {
                        File[] list = listdir.listFiles();
                        if (list != null) {
                            for (int j = 0; j < list.length; j++) {
                                // An exception from opening a file or from putNextEntry leaves the
                                // whole try and makes the zip fail, while a read error below is
                                // only logged and keeps the bytes copied so far.
                                BufferedInputStream s = new BufferedInputStream(new FileInputStream(list[j]));
                                try {
                                    zipFile.putNextEntry(zipEntry = new ZipEntry(list[j].getName()));
                                } catch (IOException e) {
                                    s.close();
                                    throw e;
                                }
                                try {
                                    int read = s.read();
                                    while (read != -1) {
                                        zipFile.write(read);
                                        read = s.read();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Debugger.e(TAG, "Error adding "
                                            + list[j].getName() + " to " + ZIP_FILENAME + ": " + e);                                                        
                                } finally {
                                    s.close();
                                    zipFile.closeEntry();
                                }
                            }
                        }
                    }
                }

                // Keyed by last-modified time, so the files are added oldest first and event-0 is
                // the oldest. A file whose timestamp is already taken gets the next free key.
                SortedMap<Long, File> eventFiles = new TreeMap<>();
	            // For example, files with times 5000, 5000 and 5001 met in that order get keys
	            // 5000, 5001 and 5002.
	            for (int j = 0; j < debugger.getMaxEventFiles(); j++) {
	                File file = debugger.getEventFile(j);
	                if (file.exists()) {
	                    long key = file.lastModified();
	                    while (eventFiles.containsKey(key)) {
	                        key++;
	                    }
	                    eventFiles.put(key, file);
	                }
	            }
	            addFilesToZip(zipFile, eventFiles, "event-");

	            SortedMap<Long, File> debugFiles = new TreeMap<>();
                // Debug files are limited to the local count of 10, while event files use the
                // debugger's own count.
                for (int j = 0; j < MAX_DEBUG_FILES; j++) {
                    File file = debugger.getDebugFile(j);
                    if (file.exists()) {
                        long key = file.lastModified();
                        while (debugFiles.containsKey(key)) {
                            key++;
                        }
                        debugFiles.put(key, file);
                    }
                }
                addFilesToZip(zipFile, debugFiles, "debug-");

	            // This reads the outer appZip set in start, which is null unless the caller's
	            // bytes passed isValidZip.
	            if (appZip != null) {
	            	Debugger.i(TAG, "Add app.zip length="+appZip.length);
	            	zipFile.putNextEntry(zipEntry = new ZipEntry("app.zip"));
	            	zipFile.write(appZip);
	            	zipFile.closeEntry();
	            }

	            zipFile.close();
	            if (observer != null) {
	            	// The value passed is the debugger's maximum debug file count, not the number
	            	// of files added, and this is the only progress call.
	            	observer.onUploadProgress(Debugger.getInstance().getMaxDebugFiles());
	            }
	            success = true;
	        } catch (IOException e) {
	        	Debugger.e(TAG, "Error creating " + ZIP_FILENAME + ": " + e);
	        	e.printStackTrace();
		        // On failure the stream is closed only to release it; success stays false, so the
		        // partial bytes are never returned.
		        if (zipFile != null) {
	                try {
	                    zipFile.close();
	                } catch (Exception ex) {
	                    // tried to close, oh well.
	                }
		        }
	        }
	        
		    if (success) {
		    	return byteStream.toByteArray();
		    } else {
            	Debugger.e(TAG, "error creating " + ZIP_FILENAME);
		    	return null;
		    }
	    }

	    /**
	     * j counts files that exist when reached, including ones whose copy failed, so the names
	     * follow the map's oldest-first order; three files give debug-0.txt, debug-1.txt and
	     * debug-2.txt.
	     */
	    private void addFilesToZip(ZipOutputStream zipFile, SortedMap<Long, File> files, String prefix) {
	        int j = 0;
	        ZipEntry zipEntry;
	        BufferedInputStream s;
	        for (Map.Entry<Long, File> iter : files.entrySet()) {
	            File curFile = iter.getValue();
                Debugger.i(TAG, "add " + prefix + j + ".txt to " + ZIP_FILENAME + ": " + curFile.getName());
                if (curFile.exists()) {
                    s = null;
                    try {
                        s = new BufferedInputStream(new FileInputStream(curFile), 8192);
                        zipFile.putNextEntry(zipEntry = new ZipEntry(prefix + j + ".txt"));
                        byte[] fbuffer = new byte[8192];
                        int count = 0;
                        // A read of -1 ends the loop, and a read of zero bytes writes nothing.
                        while (count >= 0) {
                            count = s.read(fbuffer);
                            if (count > 0) {
                                zipFile.write(fbuffer, 0, count);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        Debugger.e(TAG, "Error adding " + prefix + j + ".txt to " + ZIP_FILENAME);
                    } finally {
                        if (s != null) {
                            try {
                                s.close();
                            } catch (IOException e) {
                                // tried to close, oh well.
                            }
                        }
                        // Closing in finally ends a partly written entry before the next file is
                        // added.
                        try {
                            zipFile.closeEntry();
                        } catch (Exception e) {
                            // tried to close, oh well.
                        }
                    }

                    j++;
                }
            }
	    }

		protected final void done() {
			Debugger.i(TAG, "finished compressing " + ZIP_FILENAME + ": false");
			// running is set when the task is created and cleared by cancel(), so a zip that
			// finishes after a cancel is reported as cancelled and never handed to the observer.
			if (running) {
				running = false;
				
				// doSendDebug returns false only when get gives null, which is reported as
				// FAIL_ZIP.
				boolean sendSuccess = doSendDebug();
				if (sendSuccess) {
					finished();
				} else {
					failed(Observer.FAIL_ZIP);
				}
			} else {
				failed(Observer.FAIL_CANCELED);
			}

			// Runs after the observer has been called, so the texts and the zip reference are
			// dropped only once they have been handed on.
			cleanup();
		}
		
		public final byte[] get() {
			return zip;
		}
		
		/**
		 * Errors are logged and never thrown, so one unreadable file leaves out only that file.
		 * The entry is not closed here; the next putNextEntry or the final close ends it.
		 */
		private void addFileToZipfile (ZipOutputStream zipFile, File file) {
			BufferedInputStream input = null;
			if (zipFile == null || file == null || !file.exists()) {
				Debugger.w(TAG, "Skip addFileToZipfile: invalid: " + zipFile + ", " + (file != null ? file.getName() : null));
				return;
			}
			
			Debugger.i(TAG, "addFileToZipfile: " + file.getName());
			try {
				byte data[] = new byte[FILE_BUFFER];
				int count;
				input = new BufferedInputStream(new FileInputStream(file), FILE_BUFFER);
				ZipEntry entry = new ZipEntry(file.getName());
	            zipFile.putNextEntry(entry);

				while ((count = input.read(data, 0, FILE_BUFFER)) != -1) {
					zipFile.write(data, 0, count);
				}
			} catch (FileNotFoundException e) {
				Debugger.w(TAG, "Fail addFileToZipfile: " + file.getName() + ": " + e);
				e.printStackTrace();
			} catch (IOException e) {
				Debugger.w(TAG, "Fail addFileToZipfile: " + file.getName() + ": " + e);
				e.printStackTrace();
			}
			
			try {
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				Debugger.w(TAG, "Fail addFileToZipfile: close: " + file.getName());
				e.printStackTrace();
			}
		}

		/**
		 * running is left as it is, so after cleanup the task can still tell a cancel from a
		 * normal finish.
		 */
		private void cleanup() {
			message = null;
			info = null;
			zip = null;
		}
	}
	
	/**
	 * Returns plain text; doBuildDebug escapes it before it is stored as info.txt. The observer is
	 * queried only when one is set.
	 */
	public String getDebugInformation()
	{
		String[][] debugInfo = null;
		String msg;
        Configuration config = ConfigurationHelper.getConfiguration();
        
        if (observer != null) {
        	debugInfo = observer.onGetDebugInfo();
   		}

		msg = brandName + " PC Client" + " v" + ClientVersion.getVersionStringHuman();

		if (config != null) {		
	    	msg = msg + "\n\n" + brandName + " Configuration:";
	        msg = msg + "\nUsername: " + config.username;
			msg = msg + "\nEnterprise Server: " + ConfigurationHelper.getEnterpriseServerName();
	        msg = msg + "\nserverName: " + config.serverName;
	        msg = msg + "\nserverPort: " + config.serverPort;
	        msg = msg + "\nserverUrl: " + config.serverUrl;
	        msg = msg + "\nuserToken: " + config.userToken;
	        msg = msg + "\nglobalToken: " + config.globalToken;
	        msg = msg + "\ncertificate: " + config.certificate;
			msg = msg + "\ncertbundle: " + config.certBundle;
			msg = msg + "\nClient Build Number: " + ClientVersion.getBuildNumber();
			msg = msg + "\nshowAppOnPtt: " + config.showAppOnPtt;
			msg = msg + "\nstartOnPowerUp: " + config.startOnPowerUp;
			msg = msg + "\nforegroundAppOnFlip: " + config.foregroundAppOnFlip;
			msg = msg + "\ncloseOnFlip: " + config.closeOnFlip;
			msg = msg + "\nstartCallWithSpeaker: " + config.startCallWithSpeaker;
			msg = msg + "\nallowBluetooth: " + config.allowBluetooth;
			msg = msg + "\nactivateDndInSilentMode: " + config.activateDndInSilentMode;
			msg = msg + "\nactivateDndInVibrateMode: " + config.activateDndInVibrateMode;
			msg = msg + "\nalertCallRingTime: " + config.alertCallRingTime;
			msg = msg + "\nmissedCallEndlessAlert: " + config.missedCallEndlessAlert;
			msg = msg + "\ncallPriority: " + config.callPriority;
			msg = msg + "\nforegroundAppOnIncomingCall: " + config.foregroundAppOnIncomingCall;
			msg = msg + "\nenableSurveillanceCall: " + config.enableSurveillanceCall;
			msg = msg + "\nsurveillanceCallBrightness: " + config.surveillanceCallBrightness;
			msg = msg + "\nblockPttStartWhenInBackground: " + config.blockPttStartWhenInBackground;
			msg = msg + "\ndefaultSoundProfile: " + config.defaultSoundProfile;
			msg = msg + "\nheadsetSoundProfile: " + config.headsetSoundProfile;
			msg = msg + "\ncallPriority: " + (config.callPriority != null ? config.callPriority.use + "/" + config.callPriority.show + "/" + config.callPriority.version : "null");
			
			// The loops read indexes 0 to 32 of featureKeys and 0 to 6 of featureKeyInts, so those
			// arrays must have at least 33 and 7 slots.
			for (int i=0; i < 33; i++) {
				msg = msg + "\n" + FeatureKey.getName(i) + ": " + config.featureKeys[i];
			}

			for (int i=0; i < 7; i++) {
				msg = msg + "\n" + FeatureKeyInt.getName(i) + ": " + config.featureKeyInts[i];
			}			
		}  else {
			msg = msg + "\n\n" + brandName + " Configuration: Unavailable.";
		}
		
		String codePath = null;
		try { 
			// The code source location is a URL path in which characters such as spaces are
			// percent-encoded, so it is decoded; any failure, including a null code source, gives
			// "Unknown".
			codePath = SupportUploader.class.getProtectionDomain().getCodeSource().getLocation().getPath();
			codePath = URLDecoder.decode(codePath, "UTF-8");
		} catch (Exception e) {
			Debugger.w(TAG, "getDebugInformation: " + e);
			Debugger.exception(e);
			codePath = "Unknown";
		}
		
		String platformJavaVer = System.getProperty("java.version"); 
		String platformName = ClientVersion.getPlatformString();
		String configPath = FileStorage.getConfigPath();
		String publicPath = FileStorage.getPublicPath();
		String hwid = ClientVersion.getHardwareId();
		msg = msg + "\n\nPlatform Build:";
		msg = msg + "\nJava version " + platformJavaVer;
		msg = msg + "\nPlatform: " + platformName;
		msg = msg + "\nConfigPath: " + configPath;
		msg = msg + "\nPublicPath: " + publicPath;
		msg = msg + "\nAppPath: " + codePath;
		msg = msg + "\nFake hwid: " + hwid;

		if (debugInfo != null) {
			int size = debugInfo.length;
			msg = msg + "\n\n" + brandName + " status information:";
			for (int i=0; i < size; i++) {
				if (debugInfo[i] == null) {
					continue; // Skip.
				}
				
				// A row with a null value becomes a heading with a blank line before it: {"Net",
				// null} adds "\n\nNet: " while {"State", "up"} adds "\nState: up". Null rows are
				// skipped.
				msg = msg + (debugInfo[i][1] == null ? "\n":"") + "\n" + debugInfo[i][0] + ": " + (debugInfo[i][1] != null ? debugInfo[i][1] :"");
			}
		} else {
			msg = msg + "\n\nNo " + brandName + " status information available.";
		}
		
		if (observer != null) {
			MessageDatabaseInfo msgdbInfo = observer.onGetMessageDbInfo();
			if (msgdbInfo != null) {
				msg = msg + "\n\nMessage Database:";
				msg = msg +  "\nMetadata Count: "+ msgdbInfo.metadataCount;
				msg = msg +  "\nMessage Count: "+ msgdbInfo.messageCount;
				msg = msg +  "\nReceivers Count: "+ msgdbInfo.receiversCount;
				msg = msg +  "\nImage Count: "+ msgdbInfo.imageCount;
			}
			
			LinkedList callHistEntries = observer.onGetCallHistory();
			if (callHistEntries != null) {
				msg = msg + "\n\nCall History:";
				msg = msg +  "\nCall count: "+ callHistEntries.size();
				Iterator callHistIter = callHistEntries.iterator();
				for (; callHistIter.hasNext(); ) {
					// Every element is cast to RealCallHistory.RealCallHistEntry, so a list
					// holding any other type throws ClassCastException here.
					CallHistEntry curEntry = (RealCallHistory.RealCallHistEntry)callHistIter.next();
					// The timestamp is a long in seconds, so the multiplication does not
					// overflow. For example, 1,000,000,000 s becomes 1,000,000,000,000 ms,
					// which is past the int limit of 2,147,483,647.
					msg = msg +  "\nCall id=" + curEntry.voiceRecorderUuid 
							+ ", date=" + new Date(curEntry.timestamp*1000)
							+ ", dur=" + curEntry.duration + " sec, type=" + curEntry.callType
							+ ", end=" + CallEndReason.getName(curEntry.endReason)
							+ ", missed=" + curEntry.missed
							+ ", mo=" + curEntry.mobileOriginated
							+ ", orig=" + (curEntry.originator != null ? curEntry.originator.username + "(" + curEntry.originator.userId + ")" : "null");					
				}
			}			
		}
		
		msg = msg + "\n";	
		
		return msg;
	}
	
	/**
	 * Null gives false; an AddressException from parsing or from validate is logged and also gives
	 * false.
	 */
	private boolean isValidEmail(String email) {
		boolean retVal = false;
		try {
        	if (email != null) {
		    	InternetAddress emailAddr = new InternetAddress(email);
		    	emailAddr.validate();
		    	retVal = true;
        	}
		} catch (AddressException ax) {
            Debugger.s(TAG, "WARN: isValidEmail <" + email + "> " + ax);
		}

		return retVal;
	}
	
	private boolean isValidPhone(String phone) {
		boolean retVal = true;
		// TODO: some validation.
		return retVal;
	}
	
	/**
	 * Null or empty input is rejected at once; otherwise the array counts as valid unless reading
	 * its entries throws an IOException.
	 */
	private boolean isValidZip(byte[] zipArray) {
		if (zipArray == null || zipArray.length == 0) {
			return false;
		}
		
		boolean valid = false;
		ZipInputStream zin = null;
		try {
			zin = new ZipInputStream(new ByteArrayInputStream(zipArray));
	
			ZipEntry ze = null;  
			while ((ze = zin.getNextEntry()) != null) {  
				// Iterate all entries.  
				zin.closeEntry();
			}
			valid = true;
		} catch (IOException e) {
			Debugger.w(TAG, "Invalid zip: " + e.getMessage());
		} finally {
			try { zin.close(); } catch (IOException e) {}
		}
		
		return valid;
	}

    
    private LogfileUploader uploaderTask;
    private Thread uploaderThread;
    /**
     * Set in start and cleared by finished, failed and start's early returns; while set, start
     * answers FAIL_BUSY.
     */
    private boolean uploadActive;
    /**
     * Named like its type; in expressions the name resolves to this field, so
     * FileStorage.getCrashFile() and the like are calls on the instance given to the constructor.
     */
    private FileStorage FileStorage;
	/**
	 * myActivationCode holds the imei or personality passed to the constructor and picks the
	 * provision and JSON config files.
	 */
	private String url, brandName, appName, myActivationCode;
	private Observer observer;
	/**
	 * Set in start only for bytes that passed isValidZip, otherwise null; the worker reads it when
	 * it adds app.zip.
	 */
	private byte[] appZip;
}
