package com.milalia.eptt.dispatchcommon;

import com.milalia.eptt.core.platform.Debug;
import com.milalia.eptt.core.platform.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.OutputStream;
import java.rmi.dgc.VMID;
import java.util.Base64;
import java.util.Enumeration;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A real implementation of Util
 *
 */
public class RealUtil implements Util {
	/** Operating System ID */
	public final static String OS = System.getProperty("os.name");
	/** True if running on Windows OS*/
	public final static boolean IS_WINDOWS = OS != null ? OS.startsWith("Windows") : false;

	private java.util.Timer timerMgr = new java.util.Timer();
	private Vector runningQueue = new Vector();
	private Observer observer = null;

	/**
	 * Schedule a timer to expire later.
	 *
	 * @param timer   Timer object
	 * @param timems  expiration period in ms
	 * @return true if successful
	 */
	public boolean scheduleTimer(Timer timer, long timems) {
		// One lock on runningQueue makes the find, cancel, add and schedule steps atomic with
		// respect to an expiring task removing itself.
		synchronized(runningQueue) {
			InternalTimerTask timerTask;

			// check to see if a timer is already outstanding
			if ((timerTask = findInternalTimer(timer)) != null) {
				timerTask.cancel();
				runningQueue.removeElement(timerTask);
			}

			// A TimerTask can be scheduled only once, so every call builds a new task. Any earlier
			// task for the same Timer has been cancelled above, so only one expiry is ever pending
			// per Timer.
			timerTask = new InternalTimerTask(this, timer);
			runningQueue.addElement(timerTask);
			timerMgr.schedule(timerTask, timems);
		}
		return true;
	}

	/**
	 * Cancel the specified timer.
	 *
	 * @param timer  A Timer to cancel
	 */
	public void cancelTimer(Timer timer) {
		synchronized(runningQueue) {
			InternalTimerTask timerTask = findInternalTimer(timer);

			if (timerTask != null) {
				timerTask.cancel();
				runningQueue.removeElement(timerTask);
			}
		}
	}

	/**
	 * Return true if the specified timer is running.
	 *
	 * @param timer  A Timer to test
	 */
	public boolean isTimerRunning(Timer timer) {
		synchronized(runningQueue) {
			if (findInternalTimer(timer) == null) {
				return false;
			} else {
				return true;
			}
		}
	}

	/**
	 * Return the system time in ms.
	 *
	 * @return long  system time in ms
	 */
	public long getTimeMs() {
		return System.currentTimeMillis();
	}

	/**
	 * Register an observer for Timer callbacks.
	 *
	 * @param observer   An observer for Timer callbacks
	 */
	public void registerObserver(Observer observer) {
		this.observer = observer;
	}

	/**
	 * Search the list of timers
	 *
	 * @param timer A timer object to search for
	 * @return the task holding the timer object, or null if it is not in the list
	 */
	private InternalTimerTask findInternalTimer(Timer timer) {
		InternalTimerTask timerTask = null;
		Enumeration elements = runningQueue.elements();

		while (elements.hasMoreElements()) {
			timerTask = (InternalTimerTask)elements.nextElement();
			// Timers are matched by identity, not equals().
			if (timerTask.timer == timer)
				return timerTask;
			timerTask = null;
		}
		return timerTask;
	}

	/**
	 * Private inner class representing the active Timer.  The Timer
	 * object given to us that we have to notify on expiration is
	 * contained in here.
	 */
	private final class InternalTimerTask extends TimerTask {
		private RealUtil util = null;
		public Timer timer = null;

		/**
		 * Constructor
		 *
		 * @param util   Reference to RealUtil
		 * @param timer  Timer to notify on expiration
		 */
		public InternalTimerTask(RealUtil util, Timer timer) {
			this.util = util;
			this.timer = timer;
		}
		/**
		 * Run the timer task and clean up resources
		 */
		public final void run() {
			// indicate that the TimerTask is no longer active
			synchronized(runningQueue) {
				// Removed before the callback, so isTimerRunning reports false inside it and the
				// observer may reschedule the same Timer.
				util.runningQueue.removeElement(this);
			}
			Debug.debug1(8, "RU: Expiring ", timer);
			// Runs on the java.util.Timer thread, outside the lock. Until a core registers its
			// observer (the service's keep-alive runs before login), the timer expires here.
			if (observer != null)
				observer.timerExpired(timer);
			else
				timer.expired();
		}
	}

	/**
	 * @param buf   Array of bytes to dump
	 * @return      A hex representation of the buffer contents
	 */
	public static String hexDump(byte[] buf) {
		StringBuffer sb = new StringBuffer();
		String digits = "0123456789abcdef";
		int b;

		for (int i = 0; i != buf.length; i++) {
			// The mask maps negative bytes to 0..255 so both digit indexes stay in 0..15. For
			// example, (byte)0xA5 gives "a5", in lowercase.
			b = buf[i] & 0xff;
			sb.append(digits.charAt(b >> 4));
			sb.append(digits.charAt(b & 0x0f));
		}
		return sb.toString();
	}

	/**
	 * Extract a file from the JAR to the file system.
	 *
	 * @param source  Name of the file to extract
	 * @param dest    Name of file destination
	 */
	public static void extractFile(String source, String dest) {
		Class rvClass;
		int len;

		try {
			rvClass = RealVoice.class;
			File file = new File(dest);
			try (InputStream is = rvClass.getResourceAsStream(source);
					OutputStream os = new FileOutputStream(file)) {
				byte buf[] = new byte[8192];

				// The loop stops when read returns -1 at end of stream.
				while ((len = is.read(buf)) > 0)
					os.write(buf, 0, len);
			}
		} catch (Exception e) {
			Debug.exception(e);
		}
	}

	private static void extractLibrary(String destDir, String os, String arch, String libName, String pid) {
		// The resource layout is /<os>/<arch>/<lib>. For example, /Linux/amd64/libx.so is written
		// to <tmpdir>/<pid>-libx.so.
		String src  = "/" + os + "/" + arch + "/" + libName;
		String dest = destDir + "/" + pid + "-" + libName;

		Debug.debug0(8, "RU: extractLibrary: " + src + " from " + destDir + "/" + pid + "-" + libName);

		extractFile(src, dest);
	}

	/**
	 * Load the JNI Library.
	 *
	 * @param  libName  native library
	 * @return     true if successful
	 */
	public static boolean loadLibrary(String libName) {
		String pwd    = System.getProperty("java.io.tmpdir");
		String os     = OS;
		String arch   = System.getProperty("os.arch");
		VMID vmid = new VMID();
		// The first 16 characters of this JVM's VMID prefix the extracted file name.
		String pid    = vmid.toString().substring(0, 16);

		Debug.debug1(8, "PWD: ", pwd);
		Debug.debug1(8, "OS: ", os);
		Debug.debug1(8, "ARCH: ", arch);
		Debug.debug1(8, "VMID: ", pid);

		if (os.equals("Linux")) {
			String libFile = pwd + "/" + pid + "-" + libName + ".so";
			extractLibrary(pwd, os, arch, libName + ".so", pid);
			try {
				System.load(libFile);
			} catch (Throwable t) {
				Debug.debug1(1, "RU: Fail loadLibrary: System.load: ", t);
				t.printStackTrace();
				return false;
			}
		} else if (os.startsWith("Mac")) {
			// Mac and Windows use fixed folder names here, while Linux uses os.name as returned.
			extractLibrary(pwd, "MacOS", arch, libName + ".dylib", pid);
			try {
				System.load(pwd + "/" + pid + "-" + libName + ".dylib");
			} catch (Throwable t) {
				Debug.debug1(1, "RU: Fail loadLibrary: System.load: ", t);
				t.printStackTrace();
				return false;
			}
		} else if (os.startsWith("Windows")) {
			extractLibrary(pwd, "Windows", arch, libName + ".dll", pid);
			try {
				System.load(pwd + "/" + pid + "-" + libName + ".dll");
			} catch (Throwable t) {
				Debug.debug1(1, "RU: Fail loadLibrary: System.load: ", t);
				t.printStackTrace();
				return false;
			}
		}
		// An OS matching none of the branches loads nothing but still reports true.
		return true;
	}
	
	public static void deleteTmpFiles() {
		File[] files;
		try {
		    String path = System.getProperty("java.io.tmpdir");

		    File folder = new File(path);
		    //***** delete the extracted native libraries in the temp directory **
		    files = folder.listFiles( new FilenameFilter() 
		    {
		        public boolean accept( File dir, String name )
		        {
		        	// Names ending in either DLL match, whatever pid prefix they carry.
		        	return name.matches(".*libjnivp.dll" + "|.*libopus.dll");
		        }
		    } );
		    for (File file : files)
		    {
		    	Debug.debug1(8, "File to delete name = ", file);
		        // If the file cannot be deleted now, for example because it is still loaded,
		        // deletion is retried at JVM exit.
		        if (!file.delete()) {
		        	System.err.println("Can't remove " + file.getAbsolutePath() + "try deleteOnExit()");
		            // may not be able to delete it, so mark it to be deleted when the JVM
		            // terminates properly
		            file.deleteOnExit();
		        }   
		    }
		} catch (SecurityException e) {
			Debug.debug0(8, "Failed to delete the file access denied ");
			e.printStackTrace();
		}
	}

	@Override
	public String base64Encode(byte[] bytesImg) {
		// Uses the URL-safe alphabet ('-' and '_' instead of '+' and '/'), with '=' padding.
		return Base64.getUrlEncoder().encodeToString(bytesImg);
	}
}
